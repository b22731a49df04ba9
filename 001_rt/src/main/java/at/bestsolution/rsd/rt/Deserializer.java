/*
 * Reads a single T or an Array of T from a stream in the format given by serializationType(), with
 * a class-keyed parameter lookup.
 */
package at.bestsolution.rsd.rt;

import java.io.InputStream;
import java.util.function.Function;

public interface Deserializer<T> {
	public SerializationType serializationType();
	public Class<T> type();
	public Array<T> deserializeArray(Function<Class<?>, Object> parameterProvider, InputStream input);
	public T deserialize(Function<Class<?>, Object> parameterProvider, InputStream input);
}
