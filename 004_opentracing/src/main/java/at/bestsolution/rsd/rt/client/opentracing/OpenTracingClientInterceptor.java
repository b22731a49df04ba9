/*
 * Wraps each remote call in a client tracing span, opened before the call and closed when its
 * result arrives. preInvokation picks a registered TraceProvider, starts a span as a child of any
 * active one, activates it, injects its context into a string map, stores that map and the
 * provider id as call properties, and pushes scope and span onto a per-thread stack. process pops
 * that entry, closes the scope, records any error and finishes the span. The two hooks must pair
 * up on the same thread, and the provider registry is shared state guarded by locking on itself.
 */
package at.bestsolution.rsd.rt.client.opentracing;

import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;
import at.bestsolution.rsd.rt.interceptor.RemoteResultInterceptor;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;
import io.opentracing.tag.Tags;
import io.opentracing.util.GlobalTracer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

import org.eclipse.microprofile.config.ConfigProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

@Component
public class OpenTracingClientInterceptor implements
		RemoteCallInterceptor,RemoteResultInterceptor {
	private static class ActiveScope {
		Scope scope;
		Span span;
		public ActiveScope(Scope scope, Span span) {
			this.scope = scope;
			this.span = span;
		}
	}
	/**
	 * push adds at the head and poll removes from the head, so nested calls unwind last-in
	 * first-out.
	 */
	private static final ThreadLocal<Deque<ActiveScope>> ACTIVE_SCOPE = ThreadLocal.withInitial(() -> new ArrayDeque<>());
	
	/**
	 * Falls back to "jaeger" when the config key is absent.
	 */
	private String getTraceProviderId() {
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.provider.id", String.class)
			.orElse("jaeger");
	}
	
	private static class OrderedItem implements Comparable<OrderedItem> {
		private final int rank;
		private final TraceProvider provider;
		public OrderedItem(TraceProvider provider, int rank) {
			this.provider = provider;
			this.rank = rank;
		}

		/**
		 * Example: this rank 5 against rank 0 gives Integer.compare(0, 5) = -1, so the higher rank
		 * sorts first and becomes reg.first().
		 */
		@Override
		public int compareTo(OrderedItem o) {
			// greatest rank first, equal ranks kept apart so none is dropped from the set
			int result = Integer.compare(o.rank, rank);
			if (result == 0 && provider != o.provider) {
				result = Integer.compare(System.identityHashCode(provider), System.identityHashCode(o.provider));
			}
			return result;
		}
	}

	private final TreeSet<OrderedItem> reg = new TreeSet<>();
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public void registerTraceProvider(TraceProvider tracer, Map<String, Object> properties) {
		synchronized (reg) {
			// A missing ranking counts as 0; a present value is cast to int.
			reg.add(new OrderedItem(tracer, (int)properties.getOrDefault("service.ranking",0)));
		}
	}
	
	public void unregisterTraceProvider(TraceProvider tracer) {
		synchronized (reg) {
			// Matches by identity, so every entry holding this exact provider object is removed.
			reg.removeIf(item -> item.provider == tracer);
		}
	}
	
	/**
	 * With nothing registered, a fallback over GlobalTracer with id "<unknown>" is returned;
	 * otherwise the first provider whose id equals the configured one, else the highest-ranked.
	 */
	public TraceProvider getActiveTracer() {
		synchronized (reg) {
			if( reg.isEmpty() ) {
				return new TraceProvider() {

					@Override
					public Tracer getTracer() {
						return GlobalTracer.get();
					}

					@Override
					public String getId() {
						return "<unknown>";
					}
					
				};
			}
			String providerId = getTraceProviderId();
			if( providerId != null ) {
				Optional<TraceProvider> p = reg.stream().map(item -> item.provider).filter(tp -> providerId.equals(tp.getId())).findFirst();
				if( p.isPresent() ) {
					return p.get();
				}
			}
			return reg.first().provider;
		}
	}

	@Override
	public String name() {
		return "Opentracing-Interceptor";
	}

	@Override
	public boolean preInvokation(CallContext context) {
		try {
			TraceProvider provider = getActiveTracer();
			Tracer tracer = provider.getTracer();
			// Expects "bean#method"; without '#' index 1 throws, the catch below swallows it, and
			// nothing is pushed for this call.
			Tracer.SpanBuilder spanBuilder = tracer.buildSpan(context.getMethod().split("#")[1]);
			spanBuilder = spanBuilder.withTag(Tags.COMPONENT.getKey(), context.getComponentType());
			spanBuilder = spanBuilder.withTag(context.getComponentType() + ".bean", context.getMethod().split("#")[0]);
			spanBuilder = spanBuilder.withTag(Tags.SPAN_KIND.getKey(), "client");

			Span activeSpan = tracer.activeSpan();
			if (activeSpan != null) {
				spanBuilder.asChildOf(activeSpan);
			}

			Span span = spanBuilder.start();
			Scope scope = tracer.activateSpan(span);
			SpanContext ctx = span.context();

			Map<String, String> map = new HashMap<>();

			// The carrier only collects entries through put; iterator is not needed for injecting.
			tracer.inject(ctx, Format.Builtin.TEXT_MAP, new TextMap() {

				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					throw new IllegalStateException();
				}

				@Override
				public void put(String key, String value) {
					map.put(key, value);
				}

			});

			// The map and provider id travel with the call context for whatever reads these keys
			// downstream.
			context.setProperty("__rsd_trace-span-context", map);
			context.setProperty("__rsd_trace-provider-id", provider.getId());
			ACTIVE_SCOPE.get().push(new ActiveScope(scope, span));
		} catch (Throwable t) {
			// Failures are printed and swallowed, and true is still returned, so tracing never
			// stops the call.
			t.printStackTrace();
		}
		return true;
	}

	@Override
	public Object process(ResultContext context, Object result, Throwable t) {
		// An empty stack gives null, so the result passes through unchanged.
		ActiveScope activeScope = ACTIVE_SCOPE.get().poll();
		
		if( activeScope != null ) {
			// Closing the scope first deactivates the span on this thread before it is finished.
			activeScope.scope.close();
			
			Span span = activeScope.span;
			
			if( t != null ) {
				// A thrown error marks the span and logs the throwable and its message as an
				// "error" event.
				Tags.ERROR.set(span,true);
				Map<String,Object> errorEvent = new HashMap<>();
				errorEvent.put("event", "error");
				errorEvent.put("error.object", t);
				errorEvent.put("message", t.getMessage());
				span.log(errorEvent);
			}
			
			span.finish();
		}
		
		return result;
	}
}
