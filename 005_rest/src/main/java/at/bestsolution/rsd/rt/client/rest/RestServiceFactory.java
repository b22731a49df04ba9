/*
 * Lists supported service types and creates an instance of one for a base URL.
 */
package at.bestsolution.rsd.rt.client.rest;

import java.util.Set;

public interface RestServiceFactory {
	Set<Class<?>> serviceTypes();

	<T> T createService(Class<T> serviceType, String baseUrl);
}
