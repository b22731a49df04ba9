/*
 * Collects the ServiceLookup instances that OSGi declarative services injects, groups them by
 * their service-type property, and hands out a composite lookup that queries them. Lookups are
 * added and removed at runtime under a lock on the shared map. Each resolution reads a configured
 * order of service types, tries those groups in that order, then falls back to every group.
 */
package at.bestsolution.rsd.rt.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.microprofile.config.ConfigProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(service = ServiceLookupRegistry.class)
public class ServiceLookupRegistry {
	public static final String LOOKUP_ORDER_CONFIG_KEY = "rsd.service.lookup.order";

	/**
	 * With a greedy dynamic reference of at least one, the component activates only once a lookup
	 * exists, and later lookups are bound as they appear. A lookup without a type property is
	 * filed under "no-key".
	 */
	@Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerServiceLookup(ServiceLookup lookup, Map<String, Object> properties) {
		synchronized (lookups) {
			List<ServiceLookup> list = lookups.computeIfAbsent(
					(String) properties.getOrDefault(ServiceLookup.SERVICE_TYPE, "no-key"), key -> new CopyOnWriteArrayList<>());
			list.add(lookup);
		}
	}

	/**
	 * computeIfAbsent means removing a lookup of an unknown type leaves an empty list in the map.
	 */
	public void unregisterServiceLookup(ServiceLookup lookup, Map<String, Object> properties) {
		synchronized (lookups) {
			List<ServiceLookup> list = lookups.computeIfAbsent(
					(String) properties.getOrDefault(ServiceLookup.SERVICE_TYPE, "no-key"), key -> new CopyOnWriteArrayList<>());
			list.remove(lookup);
		}
	}

	private Map<String, List<ServiceLookup>> lookups = new ConcurrentHashMap<>();

	public ServiceLookup getServiceLookup() {
		return new ServiceLookupImpl();
	}
	
	/**
	 * findFirst short-circuits the lazy stream, so lookups after the first one that yields a
	 * service are never called.
	 */
	private <S> Optional<S> getService(List<ServiceLookup> list, Class<S> clazz) {
		return list.stream()
				.map(l -> l.lookupService(clazz))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst();
	}

	class ServiceLookupImpl implements ServiceLookup {
		@Override
		public <S> Optional<S> lookupService(Class<S> clazz) {
			// The config is read on every call, so a changed order takes effect at once; without
			// it, EJB is tried before REST.
			String[] serviceTypes = ConfigProvider.getConfig()
					.getOptionalValue(LOOKUP_ORDER_CONFIG_KEY, String[].class)
					.orElse(new String[]{EJB_TYPE, REST_TYPE});
			
			for(String serviceType : serviceTypes) {
				Optional<S> serviceOpt = getService(lookups.getOrDefault(serviceType, Collections.emptyList()), clazz);
				if (serviceOpt.isPresent()) {
					return serviceOpt;
				}
			}
			
			// Else take everything...
			for(Map.Entry<String, List<ServiceLookup>> e : lookups.entrySet()) {
				Optional<S> serviceOpt = getService(e.getValue(), clazz);
				if (serviceOpt.isPresent()) {
					return serviceOpt;
				}
			}
			return Optional.empty();
		}
	}
}
