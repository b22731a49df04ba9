package at.bestsolution.rsd.rt.delta;

import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.LongUnaryOperator;

/**
 * Represents a long value of a field in a delta. Delta long values are nullable.
 */
public interface LongValue extends Value<Long> {

	/**
	 * @return a LongValue that is UNDEFINED
	 */
	public static LongValue UNDEFINED() {
		return LongValueImpl.UNDEFINED;
	}

	/**
	 * @return a LongValue that is NULL
	 */
	public static LongValue NULL() {
		return LongValueImpl.NULL;
	}

	/**
	 * Factory to create a new LongValue
	 * @param value the long
	 * @return a LongValue
	 */
	public static LongValue of( long value ) {
		return LongValueImpl.of(value);
	}

	/**
	 * @return The long value of this LongValue
	 * @throws IllegalStateException if this {@link LongValue} is {@link LongValue#isUndefined()} or {@link LongValue#isNull()}
	 */
	public long longValue();

	/**
	 * @param op a mapping function that transforms long to long
	 * @return a new {@link LongValue} with the mapped value
	 */
	public LongValue map( LongUnaryOperator op );

	/**
	 * @param op a mapping function that transforms long to anything else
	 * @return a new {@link Value} with the mapped value
	 */
	public <T> Value<T> mapToObj( LongFunction<? extends T> op );

	/**
	 * @param action a LongConsumer to consume the value if this is not undefined or null
	 */
	public void ifPresent( LongConsumer action );
	/**
	 * @param nullValue the value passed to action if this is null
	 * @param action a LongConsumer to consume nullValue if this is null or the long value if this is not undefined or null
	 */
	public void ifDefined( long nullValue, LongConsumer action );
}
