/*
 * Boolean member of the delta value family, built from four shared singletons instead of a stored
 * field. TRUE and FALSE extend this class and return a fixed Boolean from getValue, which
 * booleanValue unboxes. NULL and UNDEFINED instead extend the generic null and undefined bases,
 * and their booleanValue throws. ifPresent runs its action only for TRUE and FALSE, while
 * ifDefined also runs it for NULL, passing the caller's fallback.
 */
package at.bestsolution.rsd.rt.delta;

import at.bestsolution.rsd.rt.util.BooleanConsumer;

public abstract class BooleanValueImpl extends ValueImpl<Boolean> implements BooleanValue {
	@Override
	public boolean booleanValue() {
		return getValue();
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public boolean isUndefined() {
		return false;
	}

	/**
	 * Package-visible shared instances; each boolean state is one of these four, so no per-value
	 * allocation takes place.
	 */
	static BooleanValue TRUE = new TrueBooleanValueImpl();
	static BooleanValue FALSE = new FalseBooleanValueImpl();
	static BooleanValue NULL = new NullBooleanValueImpl();
	static BooleanValue UNDEFINED = new UndefinedBooleanValueImpl();

	static final class TrueBooleanValueImpl extends BooleanValueImpl {

		@Override
		protected Boolean getValue() {
			return Boolean.TRUE;
		}

		@Override
		public void ifDefined(boolean nullValue, BooleanConsumer action) {
			action.accept(true);
		}

		@Override
		public void ifPresent(BooleanConsumer action) {
			action.accept(true);
		}
	};

	static final class FalseBooleanValueImpl extends BooleanValueImpl {

		@Override
		protected Boolean getValue() {
			return Boolean.FALSE;
		}

		@Override
		public void ifDefined(boolean nullValue, BooleanConsumer action) {
			action.accept(false);
		}

		@Override
		public void ifPresent(BooleanConsumer action) {
			action.accept(false);
		}
	};

	static final class UndefinedBooleanValueImpl extends UndefinedValueImpl<Boolean> implements BooleanValue {
		@Override
		public boolean booleanValue() {
			throw new IllegalStateException("Value is undefined");
		}

		@Override
		public void ifDefined(boolean nullValue, BooleanConsumer action) {
			// NOOP
		}

		@Override
		public void ifPresent(BooleanConsumer action) {
			// NOOP
		}
	};

	static final class NullBooleanValueImpl extends NullValueImpl<Boolean> implements BooleanValue {
		@Override
		public boolean booleanValue() {
			throw new IllegalStateException("Value is NULL");
		}

		@Override
		public void ifDefined(boolean nullValue, BooleanConsumer action) {
			action.accept(nullValue);
		}

		@Override
		public void ifPresent(BooleanConsumer action) {
			// NOOP
		}
	};

}
