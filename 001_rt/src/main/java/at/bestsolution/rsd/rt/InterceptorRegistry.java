/*
 * Keeps the current call and result interceptors as an OSGi Declarative Services component. The
 * runtime binds and unbinds each matching service through the register/unregister pairs. Callers
 * visit call interceptors with forEachCallInterceptor, and processResult passes a result through
 * every result interceptor in turn. Both lists are copy-on-write, so a bind or unbind can happen
 * while another thread iterates, and the iterating thread keeps working on the list as it was when
 * iteration began.
 */
package at.bestsolution.rsd.rt;

import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;
import at.bestsolution.rsd.rt.interceptor.RemoteResultInterceptor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component(service = InterceptorRegistry.class)
public class InterceptorRegistry {
	private CopyOnWriteArrayList<RemoteResultInterceptor> resultInterceptors = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<RemoteCallInterceptor> callInterceptors = new CopyOnWriteArrayList<>();
	
	/**
	 * Dynamic, multiple and greedy: every matching service is bound, including ones registered
	 * later, and the unbind method is found by putting "un" in front of this method's name.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerRemoteCallInterceptor(RemoteCallInterceptor interceptor) {
		callInterceptors.add(interceptor);
	}
	
	public void unregisterRemoteCallInterceptor(RemoteCallInterceptor interceptor) {
		callInterceptors.remove(interceptor);
	}
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerRemoteResultInterceptor(RemoteResultInterceptor interceptor) {
		resultInterceptors.add(interceptor);
	}
	
	public void unregisterRemoteResultInterceptor(RemoteResultInterceptor interceptor) {
		resultInterceptors.remove(interceptor);
	}
	
	public void forEachCallInterceptor(Consumer<RemoteCallInterceptor> consumer) {
		callInterceptors.forEach(consumer);
	}
	
	/**
	 * Each interceptor gets the previous one's output and the same throwable, in list order, and
	 * with no interceptors the value comes back unchanged. The cast is unchecked, so a wrongly
	 * typed return only shows up at the caller.
	 */
	public <T> T processResult(T value, Throwable t, RemoteResultInterceptor.ResultContext context) {
		T localVal = value;
		for( RemoteResultInterceptor i : resultInterceptors ) {
			localVal = (T) i.process(context, localVal, t);
		}
		return localVal;
	}
}
