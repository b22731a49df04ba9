/*
 * A three-state value that is undefined, null, or holding an object. Shared singletons represent
 * the undefined and null states, and map and mapToInt carry that state through each
 * transformation.
 */
package at.bestsolution.rsd.rt.delta;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public interface Value<T> {
	static <T> Value<T> UNDEFINED() {
	 	return ValueImpl.UNDEFINED;
	}
	static <T> Value<T> NULL() {
		return ValueImpl.NULL;
	}

	static <T> Value<T> of(T value) {
		// A null argument folds into the shared NULL instance, so of() never returns an undefined
		// value.
		if( value == null ) {
			return NULL();
		}
		return new ObjectValueImpl<>(value);
	}

	<U> Value<U> map(Function<T,U> mapper);
	IntValue mapToInt(ToIntFunction<T> mapper);

	void ifPresent(Consumer<T> action);
	void ifDefined(Consumer<T> action);

	T value();
	boolean isUndefined();
	boolean isDefined();
	boolean isNull();
	boolean isNotNull();
}
