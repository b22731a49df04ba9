/*
 * Callback taking a primitive boolean, so no boxing is needed.
 */
package at.bestsolution.rsd.rt.util;

public interface BooleanConsumer {
	public void accept(boolean value);
}
