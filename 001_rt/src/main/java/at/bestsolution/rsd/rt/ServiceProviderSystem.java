/*
 * Single lookup that returns the list of services available for a given class.
 */
package at.bestsolution.rsd.rt;

import java.util.List;

public interface ServiceProviderSystem {
	public <S> List<S> lookupServices(Class<S> resourceClass);
}
