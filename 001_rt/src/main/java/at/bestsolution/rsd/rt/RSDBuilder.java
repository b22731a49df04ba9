/*
 * Contract for builders that produce one value of type T via build.
 */
package at.bestsolution.rsd.rt;

public interface RSDBuilder<T> {
	T build();
}
