/*
 * Holds a present long for the delta value family, plus singleton null and undefined variants of
 * LongValue. Instances come from the public of factory, and map and mapToObj derive new values
 * from the held long. The variants short-circuit: map returns the same singleton, mapToObj yields
 * Value.NULL() or Value.UNDEFINED(), and longValue throws IllegalStateException. ifPresent acts
 * only on a present value; ifDefined also acts on null with the caller's fallback.
 */
package at.bestsolution.rsd.rt.delta;

import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.LongUnaryOperator;

public final class LongValueImpl extends ValueImpl<Long> implements LongValue {
	private final long value;

	/**
	 * @param value
	 * @return a LongValue containing value
	 */
	public static LongValue of(long value) {
		return new LongValueImpl(value);
	}

	private LongValueImpl(long value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.LongValue#longValue()
	 */
	@Override
	public long longValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.LongValue#map(java.util.function.LongUnaryOperator)
	 */
	@Override
	public LongValue map(LongUnaryOperator op) {
		// Builds a new present value via LongValue.of. For example, map(l -> l * 1000) on 5 yields
		// 5000, and overflow wraps as in plain long arithmetic.
		return LongValue.of(op.applyAsLong(value));
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.LongValue#mapToObj(java.util.function.LongFunction)
	 */
	@Override
	public <T> Value<T> mapToObj(LongFunction<? extends T> op) {
		T rv = op.apply(value);
		// A null result from the function becomes Value.NULL() instead of a value wrapping null.
		return rv == null ? Value.NULL() : Value.of(rv);
	}


	@Override
	protected Long getValue() {
		return value;
	}

	static final LongValue UNDEFINED = new UndefinedLongValueImpl();
	static final LongValue NULL = new NullLongValueImpl();

	static class UndefinedLongValueImpl extends UndefinedValueImpl<Long> implements LongValue {
		@Override
		public long longValue() {
			throw new IllegalStateException("Value is undefined");
		}
		@Override
		public LongValue map(LongUnaryOperator op) {
			// Undefined stays undefined and the operator is never called.
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(LongFunction<? extends T> op) {
			return Value.UNDEFINED();
		}

		@Override
		public void ifDefined(long nullValue, LongConsumer action) {
			// NOOP
		}

		@Override
		public void ifPresent(LongConsumer action) {
			// NOOP
		}
	};

	static class NullLongValueImpl extends NullValueImpl<Long> implements LongValue {
		@Override
		public long longValue() {
			throw new IllegalStateException("Value is null");
		}
		@Override
		public LongValue map(LongUnaryOperator op) {
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(LongFunction<? extends T> op) {
			return Value.NULL();
		}

		@Override
		public void ifDefined(long nullValue, LongConsumer action) {
			// Null counts as defined here: ifDefined(-1L, a) calls a.accept(-1L).
			action.accept(nullValue);
		}

		@Override
		public void ifPresent(LongConsumer action) {
			// NOOP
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
	public void ifDefined(long nullValue, LongConsumer action) {
		action.accept(value);
	}

	@Override
	public void ifPresent(LongConsumer action) {
		action.accept(value);
	}
}
