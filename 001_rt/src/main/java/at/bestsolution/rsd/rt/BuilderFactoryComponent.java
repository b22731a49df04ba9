/*
 * Keeps two registries of builder factories, one keyed by builder class and one keyed by the type
 * a builder produces, and creates builders by looking a class up in them. OSGi Declarative
 * Services fill and drain the registries through the register and unregister methods as factories
 * come and go. Code outside the component model reaches the single instance through getInstance.
 */
package at.bestsolution.rsd.rt;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(service = BuilderFactoryComponent.class)
public class BuilderFactoryComponent {
    private Map<Class<?>,BuilderFactory> typeMap = new ConcurrentHashMap<>();
    private Map<Class<?>,BuilderFactory> builderTypeMap = new ConcurrentHashMap<>();

    private volatile static BuilderFactoryComponent instance;
    /**
     * Double-checked locking on the volatile field means the service lookup runs at most once; the
     * first ServiceProviderSystem found by ServiceLoader supplies the first
     * BuilderFactoryComponent it lists.
     */
    static public BuilderFactoryComponent getInstance() {
        if( instance == null ) {
            synchronized (BuilderFactoryComponent.class) {
                if( instance == null ) {
                    ServiceProviderSystem providerSystem = ServiceLoader.load(ServiceProviderSystem.class).iterator().next();
                    instance = providerSystem.lookupServices(BuilderFactoryComponent.class).get(0);
                }
            }
        }
        return instance;
    }

    /**
     * A factory registered later for a class already present replaces the earlier mapping.
     */
    @Reference(cardinality=ReferenceCardinality.MULTIPLE,policy=ReferencePolicy.DYNAMIC,policyOption=ReferencePolicyOption.GREEDY)
    public void registerBuilderFactory(BuilderFactory factory) {
        synchronized (builderTypeMap) {
            factory.builderTypes().forEach(t -> {
                builderTypeMap.put(t,factory);
            });
        }
        synchronized (typeMap) {
            factory.types().forEach(t -> {
                typeMap.put(t,factory);
            });
        }
    }

    /**
     * remove(key, factory) drops a mapping only while it still points to this factory, so a
     * factory that has since replaced it stays registered.
     */
    public void unregisterBuilderFactory(BuilderFactory factory) {
        synchronized (builderTypeMap) {
            factory.builderTypes().forEach(k -> {
                builderTypeMap.remove(k, factory);
            });
        }
        synchronized (typeMap) {
            factory.types().forEach(k -> {
                typeMap.remove(k, factory);
            });
        }
    }
    

    public boolean hasBuilder(Class<?> clazz) {
        return builderTypeMap.containsKey(clazz);
    }

    public boolean hasBuilderForType(Class<?> clazz) {
    	return typeMap.containsKey(clazz);
    }

    /**
     * Classes no factory has claimed raise IllegalArgumentException rather than returning null.
     */
    public <T> T createBuilder(Class<T> clazz) {
        BuilderFactory factory = builderTypeMap.get(clazz);
        if( factory != null ) {
            return factory.createBuilder(clazz);
        } else {
            throw new IllegalArgumentException("The builder '" + clazz + "' is not known.");
        }
    }

	/**
	 * T is not tied to clazz, so the result type is whatever the caller's assignment infers.
	 */
	public <T> T createBuilderForType(Class<?> clazz) {
        BuilderFactory factory = typeMap.get(clazz);
        if( factory != null ) {
            return factory.createBuilderForType(clazz);
        } else {
            throw new IllegalArgumentException("No builder for '" + clazz + "' is found");
        }
    }
}
