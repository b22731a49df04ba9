package at.bestsolution.rsd.rt.delta;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;

/**
 * Represents a double value of a field in a delta. Delta double values are nullable.
 */
public interface DoubleValue extends Value<Double> {

	/**
	 * @return a DoubleValue that is UNDEFINED
	 */
	public static DoubleValue UNDEFINED() {
		return DoubleValueImpl.UNDEFINED;
	}

	/**
	 * @return a DoubleValue that is NULL
	 */
	public static DoubleValue NULL() {
		return DoubleValueImpl.NULL;
	}

	/**
	 * Factory to create a new DoubleValue
	 * @param value the double
	 * @return a DoubleValue
	 */
	public static DoubleValue of( double value ) {
		return DoubleValueImpl.of(value);
	}

	/**
	 * @return The double value of this DoubleValue
	 * @throws IllegalStateException if this {@link DoubleValue} is {@link DoubleValue#isUndefined()} or {@link DoubleValue#isNull()}
	 */
	public double doubleValue();

	/**
	 * @param op a mapping function that transforms double to double
	 * @return a new {@link DoubleValue} with the mapped value
	 */
	public DoubleValue map( DoubleUnaryOperator op );

	/**
	 * @param op a mapping function that transforms double to anything else
	 * @return a new {@link Value} with the mapped value
	 */
	public <T> Value<T> mapToObj( DoubleFunction<? extends T> op );

	/**
	 * @param action a DoubleConsumer to consume the value if this is not undefined or null
	 */
	public void ifPresent( DoubleConsumer action );

	/**
	 * @param nullValue the value passed to action if this is null
	 * @param action a DoubleConsumer to consume nullValue if this is null or the double value if this is not undefined or null
	 */
	public void ifDefined( double nullValue, DoubleConsumer action );
}
