/*
 * Wraps an Object array behind the read-only Array interface, where each accessor reads the
 * wrapped array by index. The stream, iterator and list views and both equality paths all work on
 * that one array. The constructor decides whether the array is shared with the caller or copied,
 * so later changes by the caller show through only when no copy was made.
 */
package at.bestsolution.rsd.rt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Elements are stored untyped and cast to O on the way out, so type safety rests on what the
 * creator passed in.
 */
final class ArrayImpl<O> implements Array<O>, Serializable {
	private static final long serialVersionUID = 1L;

	private Object[] array;

	/**
	 * With copy false the caller's array is kept as is, so the caller must not change it
	 * afterwards.
	 */
	ArrayImpl(Object[] array, boolean copy) {
		if( copy ) {
			this.array = new Object[array.length];
			System.arraycopy(array, 0, this.array, 0, array.length);
		} else {
			this.array = array;
		}
	}

	@Override
	public int length() {
		return array.length;
	}

	@Override
	public boolean isEmpty() {
		return array.length == 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public O get(int index) {
		return (O) array[index];
	}

	@SuppressWarnings("unchecked")
	@Override
	public <S> S[] toArray(S[] target) {
		// A target of exactly the right length is filled and returned; any other length, shorter
		// or longer, gets a fresh array of the target's runtime type sized to this array, e.g. a
		// String[10] target for 3 elements yields a new String[3].
		if (target.length == array.length) {
			System.arraycopy(array, 0, target, 0, target.length);
			return target;
		}
		return (S[]) Arrays.copyOf(array,array.length,target.getClass());
	}

	@Override
	public Stream<O> stream() {
		// The spliterator is sequential and reports IMMUTABLE and ORDERED, so the stream visits
		// elements in index order.
		return StreamSupport.stream(Spliterators.spliterator(array, Spliterator.IMMUTABLE
				| Spliterator.ORDERED), false);
	}

	@Override
	public <R> List<R> mapTo(Function<O, R> map) {
		List<R> rv = new ArrayList<>(array.length);
		for (int i = 0; i < array.length; i++) {
			rv.add(map.apply(get(i)));
		}
		// Each element is mapped eagerly in index order, and the caller gets a read-only list.
		return Collections.unmodifiableList(rv);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<O> toList() {
		// The list is a separate, changeable copy, so edits to it do not reach this array.
		return new ArrayList<>(Arrays.asList((O[])array));
	}

	@Override
	public int deepHashCode(ToIntFunction<O> function) {
		final int prime = 31;
		int result = 1;
		for (int i = 0; i < array.length; i++) {
			result += prime * result + function.applyAsInt(get(i));
		}
		return result;
	}

	@Override
	public boolean deepEquals(Array<O> obj, BiPredicate<O, O> function) {
		if (obj == null || obj.length() != length()) {
			return false;
		}
		for (int i = 0; i < array.length; i++) {
			// The other array's element is passed first and this array's element second.
			if (!function.test(obj.get(i), get(i)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.deepHashCode hashes nested arrays by content.
		result = prime * result + Arrays.deepHashCode(array);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (obj instanceof ArrayImpl) {
			ArrayImpl<?> other = (ArrayImpl<?>) obj;
			return Arrays.equals(array, other.array);
		} else if( obj instanceof Array ) {
			final Array<?> other = (Array<?>) obj;
			if( length() == other.length()) {
				// Any other Array is compared by taking an Object[] copy of its elements.
				return Arrays.equals(this.array, other.toArray(new Object[0]));
			}
		}
		return false;
	}

	@Override
	public Iterator<O> iterator() {
		return new Iterator<O>() {
			private int idx = 0;
			@Override
			public boolean hasNext() {
				return idx < array.length;
			}

			@Override
			public O next() {
				if( idx >= array.length  ) {
					throw new NoSuchElementException();
				}
				return get(idx++);
			}
		};
	}
}
