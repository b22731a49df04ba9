/*
 * The base implementation of Value, with two stateless singletons for the undefined and null
 * cases. Every shared operation branches on isUndefined and isNull first and only calls getValue
 * for the remaining state. Subclasses decide just those two flags and getValue.
 */
package at.bestsolution.rsd.rt.delta;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;

abstract class ValueImpl<T> implements Value<T> {
	/**
	 * These are raw-typed instances shared by every type parameter; Value.UNDEFINED() and NULL()
	 * hand them out with unchecked conversion.
	 */
	final static Value UNDEFINED = new UndefinedValueImpl<>();
	final static Value NULL = new NullValueImpl<>();

	static class UndefinedValueImpl<T> extends ValueImpl<T> {
		@Override
		public final boolean isUndefined() {
			return true;
		}

		@Override
		public final boolean isNull() {
			return false;
		}

		@Override
		protected final T getValue() {
			throw new IllegalStateException("Value is undefined");
		}
	}
	static class NullValueImpl<T> extends ValueImpl<T> {
		@Override
		public final boolean isUndefined() {
			return false;
		}

		@Override
		public final boolean isNull() {
			return true;
		}

		@Override
		protected final T getValue() {
			return null;
		}
	}

	protected abstract T getValue();

	@Override
	public <U> Value<U> map(Function<T, U> map) {
		// The state carries through without calling map. If map returns null, Value.of turns the
		// result into NULL, so Value.of("a").map(s -> null).isNull() is true.
		if( isUndefined() ) {
			return Value.UNDEFINED();
		} else if( isNull() ) {
			return Value.NULL();
		} else {
			return Value.of(map.apply(value()));
		}
	}

	@Override
	public IntValue mapToInt(ToIntFunction<T> mapper) {
		if( isUndefined() ) {
			return IntValue.UNDEFINED();
		} else if( isNull() ) {
			return IntValue.NULL();
		} else {
			return IntValue.of(mapper.applyAsInt(getValue()));
		}
	}

	@Override
	public void ifPresent(Consumer<T> action) {
		// This runs only for a defined, non-null value, whereas ifDefined also runs the action for
		// NULL and passes it null.
		if( isDefined() && isNotNull() ) {
			action.accept(getValue());
		}
	}

	@Override
	public void ifDefined(Consumer<T> action) {
		if( isDefined() ) {
			action.accept(getValue());
		}
	}

	@Override
	public T value() {
		// Reading an undefined value throws; reading NULL returns null.
		if( isUndefined() ) {
			throw new IllegalStateException("Value is undefined");
		} else {
			return getValue();
		}
	}

	@Override
	public boolean isNotNull() {
		return !isNull();
	}

	@Override
	public boolean isDefined() {
		return !isUndefined();
	}

	@Override
	public String toString() {
		if( isUndefined() ) {
			return "Value(undefined)";
		} else if( isNull() ) {
			return "Value(null)";
		} else {
			return String.format("Value(%s)", getValue());
		}
	}
}
