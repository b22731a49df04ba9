/*
 * Deprecated id-and-etag carrier whose String accessors cast the raw _id and _etag values, failing
 * with ClassCastException on non-String values.
 */
package at.bestsolution.rsd.rt;

@Deprecated
public interface Delta {

    public static interface DeltaBuilder<T extends Delta> {
        public T build(String id, String etag );
    }

    default public String id() {
        return (String) _id();
    };
    @Deprecated
    Object _id();

    default public String etag() {
        return (String) _etag();
    };
    @Deprecated
    Object _etag();
}
