package at.bestsolution.rsd.rt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

final class DoubleArrayImpl implements Array.DoubleArray, Serializable {
    private static final long serialVersionUID = 1L;

    private double[] array;

    public DoubleArrayImpl(double[] array) {
        // Copying here keeps later changes to the caller's array from showing through.
        this.array = Arrays.copyOf(array, array.length);
    }

    @Override
    public int length() {
        return array.length;
    }

    @Override
    public boolean isEmpty() {
        return array.length == 0;
    }

    /**
     * Each call boxes the primitive into a new or cached Double.
     */
    @Override
    public Double get(int index) {
        return array[index];
    }

    @Override
    public double getAsDouble(int index) {
        return array[index];
    }

    @Override
    public double[] toDoubleArray() {
        // A copy is returned, so callers cannot reach the internal array.
        return Arrays.copyOf(array, array.length);
    }

    @Override
    public int deepHashCode() {
        // Unlike hashCode, this is the plain Arrays.hashCode without the extra factor of 31.
        return Arrays.hashCode(array);
    }

    @Override
    public int deepHashCode(ToIntFunction<Double> function) {
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < array.length; i++) {
            result += prime * result + function.applyAsInt(array[i]);
        }
        return result;
    }

    @Override
    public boolean deepEquals(DoubleArray obj) {
        if( obj == null ) {
            return false;
        }

        if( obj instanceof DoubleArrayImpl ) {
            // Arrays.equals on doubles compares bit patterns, so NaN equals NaN while 0.0 and -0.0
            // differ.
            return Arrays.equals(this.array, ((DoubleArrayImpl)obj).array);
        } else {
            // Other DoubleArray implementations are compared through a copy of their primitive
            // values.
            return Arrays.equals(this.array, obj.toDoubleArray());
        }
    }

    @Override
    public boolean deepEquals(Array<Double> obj, BiPredicate<Double, Double> function) {
        if (obj == null || obj.length() != length()) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            // The other array's element comes first in the predicate call, matching the order used
            // by ArrayImpl.
            if (!function.test(obj.get(i), array[i]))
                return false;
        }
        return true;
    }

    @Override
    public <S> S[] toArray(S[] target) {
        // The target's component type must accept Double, for example Object[] or Double[], or
        // storing a value throws ArrayStoreException.
        if (target.length == array.length) {
            // primitives have to be boxed one by one
            for (int i = 0; i < array.length; i++) {
                ((Object[]) target)[i] = array[i];
            }
            return target;
        }
        @SuppressWarnings("unchecked")
        S[] rv = (S[]) java.lang.reflect.Array.newInstance(target.getClass().getComponentType(), array.length);
        for (int i = 0; i < array.length; i++) {
            ((Object[]) rv)[i] = array[i];
        }
        return rv;
    }

    @Override
    public Stream<Double> stream() {
        // Values are boxed as the stream pulls them, not in advance.
        return DoubleStream.of(array).mapToObj(Double::valueOf);
    }

    @Override
    public <R> List<R> mapTo(Function<Double, R> map) {
        List<R> rv = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; i++) {
            rv.add(map.apply(array[i]));
        }
        return Collections.unmodifiableList(rv);
    }

    @Override
    public Iterator<Double> iterator() {
        return new Iterator<Double>() {
            private int idx = 0;
            @Override
            public boolean hasNext() {
                return idx < array.length;
            }

            @Override
            public Double next() {
                if( idx >= array.length  ) {
                    throw new NoSuchElementException();
                }
                // The index advances after the read, so each value is returned once.
                return array[idx++];
            }
        };
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(array);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The checks run from the most specific type to the least, and a length mismatch in either
		// later branch falls through to false.
		if (obj instanceof DoubleArrayImpl) {
			DoubleArrayImpl other = (DoubleArrayImpl) obj;
			return Arrays.equals(array, other.array);
		} else if( obj instanceof DoubleArray ) {
			final DoubleArray other = (DoubleArray) obj;
			if( length() == other.length()) {
				return Arrays.equals(this.array, other.toDoubleArray());
			}
		} else if( obj instanceof Array<?> ) {
			final Array<?> other = (Array<?>) obj;
			if( length() == other.length()) {
				// Both sides become Object[] of boxed values, so the comparison uses Double.equals
				// element by element.
				return Arrays.equals(this.toArray(new Object[0]), other.toArray(new Object[0]));
			}
		}
		return false;
	}
}
