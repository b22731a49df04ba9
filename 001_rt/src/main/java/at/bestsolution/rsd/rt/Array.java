/*
 * Defines a read-only indexed sequence with primitive-backed variants for double, long and int,
 * plus a Builder contract. Static factories send zero-length input to shared empty singletons and
 * other input to implementation classes. Null-tolerant static helpers wrap the instance
 * deepHashCode and deepEquals methods, and toArray supplies a Collector for streams.
 */
package at.bestsolution.rsd.rt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collector;
import java.util.stream.Stream;

public interface Array<T> extends Iterable<T> {
	public interface DoubleArray extends Array<Double> {
		double getAsDouble(int index);
		double[] toDoubleArray();
		public int deepHashCode();
		/**
		 * A null array hashes to 0, so optional fields need no separate null check.
		 */
		static public int computeDeepHashCode(final DoubleArray obj) {
			if( obj == null ) return 0;
			return obj.deepHashCode();
		}
		public boolean deepEquals(final DoubleArray obj);
		/**
		 * Identical references, including two nulls, are equal, and a null a is unequal; otherwise
		 * a.deepEquals decides, so it must handle a null b.
		 */
		static public boolean computeDeepEquals(final DoubleArray a, final DoubleArray b) {
			if (a == b) return true;
			if (a == null) return false;
			return a.deepEquals(b);
		}
		/**
		 * Empty input returns the shared empty instance; otherwise DoubleArrayImpl copies the
		 * array, so later writes by the caller don't show through.
		 */
		static public DoubleArray of(final double... array) {
			if( array.length == 0) {
				return emptyDouble();
			}
			return new DoubleArrayImpl(array);
		}
	}
	public interface LongArray extends Array<Long> {
		long getAsLong(int index);
		long[] toLongArray();
		public int deepHashCode();
		static public int computeDeepHashCode(final LongArray obj) {
			if( obj == null ) return 0;
			return obj.deepHashCode();
		}
		public boolean deepEquals(final LongArray obj);
		static public boolean computeDeepEquals(final LongArray a, final LongArray b) {
			if (a == b) return true;
			if (a == null) return false;
			return a.deepEquals(b);
		}
		static public LongArray of(final long... array) {
			if( array.length == 0) {
				return emptyLong();
			}
			return new LongArrayImpl(array);
		}
	}
	public interface IntArray extends Array<Integer> {
		int getAsInt(int index);
		int[] toIntArray();
		public int deepHashCode();
		static public int computeDeepHashCode(final IntArray obj) {
			if( obj == null ) return 0;
			return obj.deepHashCode();
		}
		public boolean deepEquals(final IntArray obj);
		static public boolean computeDeepEquals(final IntArray a, final IntArray b) {
			if (a == b) return true;
			if (a == null) return false;
			return a.deepEquals(b);
		}
		static public IntArray of(final int... array) {
			if( array.length == 0) {
				return emptyInt();
			}
			return new IntArrayImpl(array);
		}
	}
	public interface Builder<T> {
		public Builder<T> add(int index, T item);
		public Builder<T> addMany(int index, List<T> items);
		public Builder<T> remove(T item);
		public Builder<T> removeMany(List<T> items);
		public Array<T> build();
	}
	public int length();
	public boolean isEmpty();
	public <S> S[] toArray(S[] target);
	public T get(int index);
	public Stream<T> stream();

	public int deepHashCode(ToIntFunction<T> function);
	static public <T> int computeDeepHashCode(final Array<T> obj,final ToIntFunction<T> function) {
		if( obj == null ) return 0;
		return obj.deepHashCode(function);
	}

    public boolean deepEquals(Array<T> array, BiPredicate<T,T> function);
	static public <T> boolean computeDeepEquals(Array<T> a, Array<T> b, final BiPredicate<T,T> function) {
    	if (a == b) return true;
    	if (a == null) return false;
    	return a.deepEquals(b, function);
    }

    /**
     * Puts each rendered element on its own line, indented by four spaces and separated by a
     * comma; two elements a and b give "[\n    a, \n    b\n]" and an empty array gives "[\n\n]".
     */
    default public String toString(Function<T,String> function) {
    	StringBuilder b = new StringBuilder("[\n");
    	for (int i = 0; i < length() ; i++ ) {
    		b.append("    " + function.apply(get(i)));
    		if (i+1 < length()) {
    			b.append(", \n");
    		}
    	}
    	b.append("\n]");
    	return b.toString();
    }


	public <R> List<R> mapTo(Function<T,R> map);

	/**
	 * Fills a new mutable ArrayList through get, so changes to the list don't reach this array.
	 */
	default public List<T> toList() {
		List<T> rv = new ArrayList<>(length());
		for( int i = 0; i < length(); i++ ) {
			rv.add(get(i));
		}
		return rv;
	}

	/**
	 * The unchecked cast works for every T because the shared instance holds no elements.
	 */
	static public <T> Array<T> empty() {
		return (Array<T>) EmptyArray.SELF;
	}

	static public DoubleArray emptyDouble() {
		return EmptyDoubleArray.SELF;
	}

	static public IntArray emptyInt() {
		return EmptyIntArray.SELF;
	}

	static public LongArray emptyLong() {
		return EmptyLongArray.SELF;
	}
	
	@Deprecated
	static public <T> Array<T> from(List<T> array) {
		return of(array);
	}

	@Deprecated
	static public <T> Array<T> from(T[] array) {
		return of(array);
	}
	
	@Deprecated
	static public DoubleArray from(double[] array) {
		return DoubleArray.of(array);
	}
	
	static public <T> Collector<T, ?, Array<T>> toArray() {
		return new ArrayCollector<>(); 
	}
	
	/**
	 * Goes through the varargs factory, so an empty list also yields the shared empty instance.
	 */
	static public <T> Array<T> of(List<T> array) {
		return of((T[]) array.toArray());
	}
	
	/**
	 * ArrayImpl receives the varargs array with its flag set to true, whereas ArrayCollector
	 * passes false for an array built from a list.
	 */
	static public <T> Array<T> of(T... array) {
		if (array.length == 0) {
			return Array.empty();
		}
		return new ArrayImpl(array, true);
	}
}
