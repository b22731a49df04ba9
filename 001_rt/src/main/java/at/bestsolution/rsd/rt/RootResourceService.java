/*
 * CRUD contract for a resource collection keyed by K, with search-based listing.
 */
package at.bestsolution.rsd.rt;

public interface RootResourceService<T,K> {
	Array<T> list(String search);
	T get(K id);
	T create(T value);
	T update(K id, T value);
	void delete(K id);
}
