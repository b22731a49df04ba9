/*
 * Handle with a single dispose method for releasing a subscription.
 */
package at.bestsolution.rsd.rt;

public interface Subscription {
	public void dispose();
}
