/*
 * Deprecated contract for anything that exposes a single numeric error code.
 */
package at.bestsolution.rsd.rt;

@Deprecated
public interface ErrorCode {
	int code();
}
