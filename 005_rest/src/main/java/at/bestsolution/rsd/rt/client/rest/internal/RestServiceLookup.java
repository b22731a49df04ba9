/*
 * Builds client proxies for service interfaces by pairing an endpoint path and a factory
 * registered for the same interface, both supplied dynamically through OSGi references.
 * lookupService creates a proxy on first request, using the matching factory and the configured
 * base URL, and caches it per interface. Unregistering a description or a factory drops the cached
 * proxy, so the next lookup rebuilds it or returns empty.
 */
package at.bestsolution.rsd.rt.client.rest.internal;

import at.bestsolution.rsd.rt.client.ServiceLookup;
import at.bestsolution.rsd.rt.client.rest.RestServiceDescription;
import at.bestsolution.rsd.rt.client.rest.RestServiceFactory;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.microprofile.config.ConfigProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(property={"service.type:String=rest"})
public class RestServiceLookup implements ServiceLookup {
	
	private final Map<Class<?>,String> map = new ConcurrentHashMap<>();
	private final Map<Class<?>,RestServiceFactory> factoryMap = new ConcurrentHashMap<>();
	private final Map<Class<?>,Object> serviceCache = new ConcurrentHashMap<>();
	private final String host;
	
	public RestServiceLookup() {
		// The base URL comes from the MicroProfile Config key and falls back to localhost port
		// 8080; it is read once, at construction.
		this.host = ConfigProvider.getConfig().getOptionalValue("rsd.rest.url", String.class).orElse("http://localhost:8080");
	}

	@Override
	public <S> Optional<S> lookupService(Class<S> clazz) {
		// computeIfAbsent stores nothing when createService returns null, so a missing endpoint or
		// factory gives an empty Optional and is retried on the next call.
		return Optional.ofNullable(
				clazz.cast(serviceCache.computeIfAbsent(clazz, this::createService))
		);
	}

	private <S> S createService(Class<S> clazz) {
		final RestServiceFactory factory = factoryMap.get(clazz);
		final String endpoint = map.get(clazz);
		if( factory != null && endpoint != null) {
			return factory.createService(clazz, host + "/" + endpoint);
		} else {
			return null;
		}
	}
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerRegisterService(RestServiceDescription restService) {
		synchronized (map) {
			map.put(restService.type(), restService.endpoint());
		}
	}
	
	public void unregisterRegisterService(RestServiceDescription restService) {
		synchronized (map) {
			map.remove(restService.type());
			// Dropping the cached proxy makes the next lookup use whatever description is
			// registered then.
			serviceCache.remove(restService.type());
		}
	}
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerRegisterFactory(RestServiceFactory restService) {
		synchronized (factoryMap) {
			for( Class<?> cl : restService.serviceTypes()) {
				// A later factory that lists the same interface replaces the earlier mapping.
				factoryMap.put(cl, restService);
			}
		}
	}
	
	public void unregisterRegisterFactory(RestServiceFactory restService) {
		synchronized (factoryMap) {
			for( Class<?> cl : restService.serviceTypes()) {
				factoryMap.remove(cl);
				serviceCache.remove(cl);
			}
		}
	}


}
