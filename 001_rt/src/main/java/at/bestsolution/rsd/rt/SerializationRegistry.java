/*
 * OSGi component that collects serializers and deserializers and groups them by the Java type each
 * one reports. The service runtime calls the register methods dynamically for every matching
 * service. Each type gets its own list, created on first use. The unregister methods take one
 * given instance out of its type's list.
 */
package at.bestsolution.rsd.rt;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component
public class SerializationRegistry {
    /**
     * Keyed by type(). The synchronized wrapper makes computeIfAbsent atomic, so two concurrent
     * registrations for one type share a single list.
     */
    private final Map<Class<?>,List<Serializer<?>>> typeSerializers = Collections.synchronizedMap(new HashMap<>());
    private final Map<Class<?>,List<Deserializer<?>>> typeDeserializers = Collections.synchronizedMap(new HashMap<>());

    public SerializationRegistry() {
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public void registerSerializer(Serializer<?> serializer) {
        // CopyOnWriteArrayList lets readers iterate while services come and go. Registering the
        // same instance twice adds a second entry.
        typeSerializers.computeIfAbsent(serializer.type(), v -> new CopyOnWriteArrayList<>()).add(serializer);
    }

    public void unregisterSerializer(Serializer<?> serializer) {
        List<Serializer<?>> list = typeSerializers.get(serializer.type());
        if( list != null ) {
            // remove drops one matching entry per call; an emptied list stays in the map.
            list.remove(serializer);
        }
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
    public void registerDeserializer(Deserializer<?> serializer) {
        typeDeserializers.computeIfAbsent(serializer.type(), v -> new CopyOnWriteArrayList<>()).add(serializer);
    }

    public void unregisterDeserializer(Deserializer<?> serializer) {
        List<Deserializer<?>> list = typeDeserializers.get(serializer.type());
        if( list != null ) {
            list.remove(serializer);
        }
    }
}
