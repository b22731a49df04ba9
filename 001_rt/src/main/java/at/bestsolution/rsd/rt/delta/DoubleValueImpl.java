/*
 * Holds a present double for the delta value family, plus singleton null and undefined variants of
 * the DoubleValue interface. Instances come from of, and map or mapToObj derive new values from
 * the held double. The two variants short-circuit: map returns the same singleton, mapToObj yields
 * the generic Value null or undefined, and doubleValue throws IllegalStateException. ifPresent
 * acts only on a present value; ifDefined also acts on null, using the supplied fallback.
 */
package at.bestsolution.rsd.rt.delta;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

public final class DoubleValueImpl extends ValueImpl<Double> implements DoubleValue {
	private final double value;

	/**
	 * @param value
	 * @return a DoubleValue containing value
	 */
	public static DoubleValue of(double value) {
		return new DoubleValueImpl(value);
	}

	private DoubleValueImpl(double value) {
		this.value = value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.DoubleValue#doubleValue()
	 */
	@Override
	public double doubleValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.DoubleValue#map(java.util.function.DoubleUnaryOperator)
	 */
	@Override
	public DoubleValue map(DoubleUnaryOperator op) {
		// Wraps the operator result in a new present value via DoubleValue.of. For example, map(d
		// -> d * 2) on 1.5 yields a value holding 3.0.
		return DoubleValue.of(op.applyAsDouble(value));
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.DoubleValue#mapToObj(java.util.function.DoubleFunction)
	 */
	@Override
	public <T> Value<T> mapToObj(DoubleFunction<? extends T> op) {
		T rv = op.apply(value);
		// A null result from the function becomes Value.NULL() instead of a value wrapping null.
		return rv == null ? Value.NULL() : Value.of(rv);
	}


	@Override
	protected Double getValue() {
		return value;
	}

	static final DoubleValue UNDEFINED = new UndefinedDoubleValueImpl();
	static final DoubleValue NULL = new NullDoubleValueImpl();

	static class UndefinedDoubleValueImpl extends UndefinedValueImpl<Double> implements DoubleValue {
		@Override
		public double doubleValue() {
			throw new IllegalStateException("Value is undefined");
		}
		@Override
		public DoubleValue map(DoubleUnaryOperator op) {
			// Undefined stays undefined: the operator is never invoked.
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(DoubleFunction<? extends T> op) {
			return Value.UNDEFINED();
		}
		@Override
		public void ifPresent(DoubleConsumer action) {
			// NOOP
		}
		@Override
		public void ifDefined(double nullValue, DoubleConsumer action) {
			// NOOP
		}
	};

	static class NullDoubleValueImpl extends NullValueImpl<Double> implements DoubleValue {
		@Override
		public double doubleValue() {
			throw new IllegalStateException("Value is null");
		}
		@Override
		public DoubleValue map(DoubleUnaryOperator op) {
			return this;
		}
		@Override
		public <T> Value<T> mapToObj(DoubleFunction<? extends T> op) {
			return Value.NULL();
		}
		@Override
		public void ifPresent(DoubleConsumer action) {
			// NOOP
		}
		@Override
		public void ifDefined(double nullValue, DoubleConsumer action) {
			// Null is treated as defined: the action gets nullValue, so ifDefined(0.0, a) calls
			// a.accept(0.0).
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
	public void ifPresent(DoubleConsumer action) {
		action.accept(value);
	}

	@Override
	public void ifDefined(double nullValue, DoubleConsumer action) {
		action.accept(value);
	}
}
