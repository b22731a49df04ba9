/*
 * Int array backed by a private int[] that is copied on construction and copied again by
 * toIntArray, so neither the caller's input array nor any returned array shares storage with it.
 * Boxed views such as get, stream, iterator, mapTo and toArray box each element with
 * Integer.valueOf on demand. Equality compares the raw int arrays first. It then falls back to
 * toIntArray for other IntArray implementations and to boxed Object arrays for any other Array.
 */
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
import java.util.stream.IntStream;
import java.util.stream.Stream;

final class IntArrayImpl implements Array.IntArray, Serializable {

	private static final long serialVersionUID = 1L;

	private int[] array;
	
	public IntArrayImpl(int[] array) {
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
	
	@Override
	public Integer get(int index) {
		return array[index];
	}
	
	@Override
	public int getAsInt(int index) {
		return array[index];
	}
	
	@Override
	public int[] toIntArray() {
		return Arrays.copyOf(array, array.length);
	}
	
	@Override
	public int deepHashCode() {
		return Arrays.hashCode(array);
	}
	
	@Override
	public int deepHashCode(ToIntFunction<Integer> function) {
		int result = 1;
		
		for (int i = 0; i < array.length; i++) {
			result += 31 * result + function.applyAsInt(array[i]);
		}
		
		return result;
	}
	
	@Override
	public boolean deepEquals(IntArray obj) {
		if( obj == null ) return false;
		if (obj instanceof IntArrayImpl) {
			return Arrays.equals(array, ((IntArrayImpl) obj).array);
		} else {
			return Arrays.equals(array, obj.toIntArray());
		}
	}
	
	@Override
	public boolean deepEquals(Array<Integer> obj, BiPredicate<Integer, Integer> function) {
		// Lengths must match first. The predicate is then called with the other array's element
		// first and this array's element second, and the loop stops at the first mismatch.
		if( obj != null && obj.length() == length() ) {
			for (int i = 0; i < array.length; i++) {
				if( ! function.test(obj.get(i), array[i]) ) {
					return false;
				}
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <S> S[] toArray(S[] target) {
		// The target is reused only when its length equals this array's length exactly. A longer
		// or shorter target gets a new array of its component type instead. That component type
		// must accept Integer, or the store throws ArrayStoreException.
		if( target.length == array.length ) {
			// elements are boxed one by one, a primitive array can't be copied into a reference array
			for (int i = 0; i < array.length; i++) {
				target[i] = (S) Integer.valueOf(array[i]);
			}
			return target;
		} else {
			S[] rv = (S[]) java.lang.reflect.Array.newInstance(target.getClass().getComponentType(), array.length);
			for (int i = 0; i < array.length; i++) {
				rv[i] = (S) Integer.valueOf(array[i]);
			}
			return rv;
		}
	}
	
	@Override
	public Stream<Integer> stream() {
		return IntStream.of(array).mapToObj(Integer::valueOf);
	}
	
	@Override
	public <R> List<R> mapTo(Function<Integer, R> map) {
		List<R> rv = new ArrayList<>(array.length);
		
		for (int i = 0; i < array.length; i++) {
			rv.add(map.apply(array[i]));
		}
		
		return Collections.unmodifiableList(rv);
	}
	
	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			private int idx = 0;
			
			@Override
			public boolean hasNext() {
				return idx < array.length;
			}
			
			@Override
			public Integer next() {
				if( idx >= array.length ) {
					throw new NoSuchElementException();
				}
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
		if (obj instanceof IntArrayImpl) {
			IntArrayImpl other = (IntArrayImpl) obj;
			return Arrays.equals(array, other.array);
		} else if (obj instanceof IntArray ) {
			IntArray other = (IntArray) obj;
			if( length() == other.length() ) {
				return Arrays.equals(array, other.toIntArray());
			}
		} else if( obj instanceof Array ) {
			// Other element types are compared as boxed Object arrays using element equals. An
			// array of Long values holding the same numbers is therefore unequal, since an Integer
			// never equals a Long.
			Array<?> other = (Array<?>) obj;
			if( length() == other.length() ) {
				return Arrays.equals(toArray(new Object[0]), other.toArray(new Object[0]));
			}
		}
		
		return false;
	}
}
