/*
 * Gathers stream elements into an ArrayList, merges partial lists from parallel streams and wraps
 * the final list's contents in an ArrayImpl.
 */
package at.bestsolution.rsd.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

class ArrayCollector<T> implements Collector<T, List<T>, Array<T>> {
	/**
	 * With no characteristics declared, streams always call the finisher and keep encounter order.
	 */
	final static Set<Characteristics> CHARACTERISTICS = Collections.emptySet();
		
	@Override
	public Supplier<List<T>> supplier() {
		return ArrayCollector::internalSupplier;
	}

	@Override
	public BiConsumer<List<T>, T> accumulator() {
		return ArrayCollector::internalAccumulator;
	}

	@Override
	public BinaryOperator<List<T>> combiner() {
		return ArrayCollector::internalCombiner;
	}

	@Override
	public Function<List<T>, Array<T>> finisher() {
		return ArrayCollector::internalFinisher;
	}
	
	@Override
	public Set<Characteristics> characteristics() {
		return CHARACTERISTICS;
	};
	
	private final static <T> List<T> internalSupplier() {
		return new ArrayList<>();
	}
	
	private final static <T> void internalAccumulator(List<T> list, T item) {
		list.add(item);
	}
	
	/**
	 * Appends right onto left so merged parallel results stay in encounter order.
	 */
	private final static <T> List<T> internalCombiner(List<T> left, List<T> right) {
		left.addAll(right);
		return left;
	}
	
	/**
	 * Unlike Array.of, an empty stream yields a zero-length ArrayImpl here, not the shared empty
	 * instance.
	 */
	private final static <T> Array<T> internalFinisher(List<T> list) {
		return new ArrayImpl<>(list.toArray(), false);
	}
	

}
