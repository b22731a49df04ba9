/*
 * Contract for writing a single value, or an Array of values of type(), to an OutputStream.
 */
package at.bestsolution.rsd.rt;

import java.io.OutputStream;

public interface Serializer<T> {
    public SerializationType serializationType();
    public Class<T> type();

    void serializeArray(Array<T> elements, OutputStream stream);
    void serialize(T value, OutputStream stream);
}
