/*
 * Holds a present int for the delta value family, plus singleton null and undefined variants of
 * IntValue. The factory of is package-private, and map builds its results through IntValue.of. The
 * variants short-circuit: map returns the same singleton, mapToObj gives Value.NULL() or
 * Value.UNDEFINED(), and intValue throws IllegalStateException. ifPresent runs only for a present
 * value, while ifDefined also runs for null with the caller's fallback.
 */
package at.bestsolution.rsd.rt.delta;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

public final class IntValueImpl extends ValueImpl<Integer> implements IntValue {
	private int value;

	/**
	 * @param value
	 * @return a IntValue containing value
	 */
	static IntValue of(int value) {
		return new IntValueImpl(value);
	}

	private IntValueImpl(int value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.IntValue#intValue()
	 */
	@Override
	public int intValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.IntValue#map(java.util.function.IntUnaryOperator)
	 */
	@Override
	public IntValue map(IntUnaryOperator op) {
		// For example, map(i -> i + 1) on 41 yields a value holding 42. An overflowing result
		// wraps as in plain int arithmetic.
		return IntValue.of(op.applyAsInt(value));
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.IntValue#mapToObj(java.util.function.IntFunction)
	 */
	@Override
	public <T> Value<T> mapToObj(IntFunction<? extends T> op) {
		T rv = op.apply(value);
		// A null result from the function becomes Value.NULL() instead of a value wrapping null.
		return rv == null ? Value.NULL() : Value.of(rv);
	}


	@Override
	protected Integer getValue() {
		return value;
	}

	static final IntValue UNDEFINED = new UndefinedIntValueImpl();
	static final IntValue NULL = new NullIntValueImpl();

	static class UndefinedIntValueImpl extends UndefinedValueImpl<Integer> implements IntValue {
		@Override
		public int intValue() {
			throw new IllegalStateException("Value is undefined");
		}
		@Override
		public IntValue map(IntUnaryOperator op) {
			// Undefined stays undefined and the operator is never called.
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(IntFunction<? extends T> op) {
			return Value.UNDEFINED();
		}
		@Override
		public void ifPresent(IntConsumer action) {
			// NOOP
		}
		@Override
		public void ifDefined(int nullValue, IntConsumer action) {
			// NOOP
		}
	};

	static class NullIntValueImpl extends NullValueImpl<Integer> implements IntValue {
		@Override
		public int intValue() {
			throw new IllegalStateException("Value is null");
		}
		@Override
		public IntValue map(IntUnaryOperator op) {
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(IntFunction<? extends T> op) {
			return Value.NULL();
		}
		@Override
		public void ifPresent(IntConsumer action) {
			// NOOP
		}
		@Override
		public void ifDefined(int nullValue, IntConsumer action) {
			// Null counts as defined here: ifDefined(0, a) calls a.accept(0) with the fallback.
			action.accept(nullValue);
		}
	};

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public boolean isUndefined() {
		return false;
	}

	@Override
	public void ifPresent(IntConsumer action) {
		action.accept(value);
	}

	@Override
	public void ifDefined(int nullValue, IntConsumer action) {
		action.accept(value);
	}
}
