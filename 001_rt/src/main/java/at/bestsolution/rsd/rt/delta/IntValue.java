package at.bestsolution.rsd.rt.delta;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/**
 * Represents an int value of a field in a delta. Delta int values are nullable.
 */
public interface IntValue extends Value<Integer> {

	/**
	 * @return an IntValue that is UNDEFINED
	 */
	public static IntValue UNDEFINED() {
		return IntValueImpl.UNDEFINED;
	}

	/**
	 * @return an IntValue that is NULL
	 */
	public static IntValue NULL() {
		return IntValueImpl.NULL;
	}

	/**
	 * Factory to create a new IntValue
	 * @param value the int
	 * @return an IntValue
	 */
	public static IntValue of( int value ) {
		return IntValueImpl.of(value);
	}

	/**
	 * @return The int value of this IntValue
	 * @throws IllegalStateException if this {@link IntValue} is {@link IntValue#isUndefined()} or {@link IntValue#isNull()}
	 */
	public int intValue();

	/**
	 * @param op a mapping function that transforms int to int
	 * @return a new {@link IntValue} with the mapped value
	 */
	public IntValue map( IntUnaryOperator op );

	/**
	 * @param op a mapping function that transforms int to anything else
	 * @return a new {@link Value} with the mapped value
	 */
	public <T> Value<T> mapToObj( IntFunction<? extends T> op );

	/**
	 * @param action an IntConsumer to consume the value if this is not undefined or null
	 */
	public void ifPresent( IntConsumer action );

	/**
	 * @param nullValue the value passed to action if this is null
	 * @param action an IntConsumer to consume nullValue if this is null or the integer value if this is not undefined or null
	 */
	public void ifDefined( int nullValue, IntConsumer action );
}
