/*
 * Checks that RestServiceLookup builds REST services from a registered description and factory,
 * and that ServiceLookupRegistry combines lookups of several kinds. The REST lookup gives the
 * factory a base URL built from the description. The registry asks its lookups in the configured
 * order.
 */
package at.bestsolution.rsd.rt.client.rest;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.client.ServiceLookup;
import at.bestsolution.rsd.rt.client.ServiceLookupRegistry;
import at.bestsolution.rsd.rt.client.rest.internal.RestServiceLookup;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RestServiceLookupTest {
	interface PersonService {
		String url();
	}

	@Test
	void lookup() {
		RestServiceLookup rest = new RestServiceLookup();
		// The description pairs "crm" with PersonService; the expected base URL combines them,
		// with the service name in lower case.
		rest.registerRegisterService(new SimpleRestServiceDescription("crm", PersonService.class) {
		});
		rest.registerRegisterFactory(new RestServiceFactory() {
			@Override
			public Set<Class<?>> serviceTypes() {
				return Set.of(PersonService.class);
			}

			@Override
			public <T> T createService(Class<T> serviceType, String baseUrl) {
				// The created service just returns the base URL it was built with, so the check
				// can read that URL back.
				return serviceType.cast((PersonService) () -> baseUrl);
			}
		});
		ServiceLookup ejb = new ServiceLookup() {
			@Override
			public <S> Optional<S> lookupService(Class<S> clazz) {
				return Optional.of(clazz.cast((PersonService) () -> "ejb"));
			}
		};

		ServiceLookupRegistry registry = new ServiceLookupRegistry();
		registry.registerServiceLookup(ejb, Map.of(ServiceLookup.SERVICE_TYPE, ServiceLookup.EJB_TYPE));
		registry.registerServiceLookup(rest, Map.of(ServiceLookup.SERVICE_TYPE, ServiceLookup.REST_TYPE));
		// rsd.service.lookup.order puts rest before ejb
		assertEquals("http://127.0.0.1:8080/crm-rest-war/rest/personservice", registry.getServiceLookup().lookupService(PersonService.class).get().url());
		// A type that no factory names gives an empty Optional.
		assertTrue(rest.lookupService(String.class).isEmpty());

		registry.unregisterServiceLookup(ejb, Map.of(ServiceLookup.SERVICE_TYPE, ServiceLookup.EJB_TYPE));
		// With the EJB lookup removed, only REST remains, and it knows no Runnable.
		assertTrue(registry.getServiceLookup().lookupService(Runnable.class).isEmpty());
	}
}
