/*
 * CRUD contract for child resources addressed by a parent string and a key of type K.
 */
package at.bestsolution.rsd.rt;

public interface SubResourceService<T,K> {
    Array<T> list(String parent, String filter);
    T get(String parent, K idKey);
    T create(String parent, T value);
    T update(String parent, K idKey, T value);
    void delete(String parent, K idKey);
}
