package at.bestsolution.rsd.rt.delta;

import at.bestsolution.rsd.rt.util.BooleanConsumer;

/**
 * Represents a boolean value of a field in a delta. Delta boolean values are nullable.
 */
public interface BooleanValue extends Value<Boolean> {

	/**
	 * @return a BooleanValue that is TRUE
	 */
	public static BooleanValue TRUE() {
		return BooleanValueImpl.TRUE;
	}

	/**
	 * @return a BooleanValue that is FALSE
	 */
	public static BooleanValue FALSE() {
		return BooleanValueImpl.FALSE;
	}

	/**
	 * @return a BooleanValue that is NULL
	 */
	public static BooleanValue NULL() {
		return BooleanValueImpl.NULL;
	}

	/**
	 * @return a BooleanValue that is UNDEFINED
	 */
	public static BooleanValue UNDEFINED() {
		return BooleanValueImpl.UNDEFINED;
	}

	/**
	 * Factory to create a BooleanValue
	 * @param value the boolean
	 * @return the {@link BooleanValue}
	 */
	public static BooleanValue of( boolean value ) {
		return value ? TRUE() : FALSE();
	}

	/**
	 * @return The boolean value of this BooleanValue
	 * @throws IllegalStateException if this {@link BooleanValue} is {@link BooleanValue#isUndefined()} or {@link BooleanValue#isNull()}
	 */
	public boolean booleanValue();

	/**
	 * @param action a BooleanConsumer to consume the value if this is not undefined or null
	 */
	public void ifPresent( BooleanConsumer action );
	/**
	 * @param nullValue the value passed to action if this is null
	 * @param action a BooleanConsumer to consume nullValue if this is null or the boolean value if this is not undefined or null
	 */
	public void ifDefined( boolean nullValue, BooleanConsumer action );
}
