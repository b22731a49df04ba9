/*
 * Wraps client-side EJB calls in OpenTracing spans. Before a call, preInvokation picks a trace
 * provider from the ranked registry, or the global tracer when none is registered. It starts a
 * client span as a child of any active span and activates it. It then hands the span context, as a
 * string map, and the provider id to the call context, and pushes scope and span onto a per-thread
 * stack. process later pops the newest entry, closing the scope and finishing the span, so the two
 * calls must pair up on the same thread.
 */
package at.bestsolution.rsd.rt.client.ejb.opentracing;

import at.bestsolution.rsd.rt.client.ejb.EJBCallInterceptor;
import at.bestsolution.rsd.rt.client.ejb.EJBResultInterceptor;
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
public class OpenTracingClientEJBInterceptor implements EJBCallInterceptor, EJBResultInterceptor {
	private static class ActiveScope {
		Scope scope;
		Span span;

		public ActiveScope(Scope scope, Span span) {
			this.scope = scope;
			this.span = span;
		}

	}

	/**
	 * Per-thread stack: push and poll both work at the head, so nested calls on one thread unwind
	 * innermost first.
	 */
	private static final ThreadLocal<Deque<ActiveScope>> ACTIVE_SCOPE = ThreadLocal.withInitial(() -> {
		return new ArrayDeque<>();
	});

	private String getTraceProviderId() {
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.provider.id", String.class).orElse("jaeger");
	}

	/**
	 * Orders providers by descending rank, so the set's first entry has the highest rank; e.g.
	 * ranks 10 and 0 give compare(10,0)*-1 = -1, putting 10 first.
	 */
	static class SortEntry implements Comparable<SortEntry> {
		private final int rank;
		private final TraceProvider tracer;

		public SortEntry(int rank, TraceProvider tracer) {
			this.rank = rank;
			this.tracer = tracer;
		}

		@Override
		public int compareTo(SortEntry o) {
			// Greatest rank == lowest number
			int result = Integer.compare(rank, o.rank) * -1;
			if (result == 0 && tracer != o.tracer) {
				// keep providers with equal rank apart so none is dropped from the set
				result = Integer.compare(System.identityHashCode(tracer), System.identityHashCode(o.tracer));
			}
			return result;
		}
	}

	/**
	 * Only touched from the synchronized methods below.
	 */
	TreeSet<SortEntry> reg = new TreeSet<>();

	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, policyOption = ReferencePolicyOption.GREEDY)
	public synchronized void registerTraceProvider(TraceProvider tracer, Map<String, Object> properties) {
		// A missing ranking counts as 0; a value that is not an Integer makes the cast throw.
		Integer value = (Integer) properties.getOrDefault("service.ranking", 0);
		this.reg.add(new SortEntry(value, tracer));
	}

	public synchronized void unregisterTraceProvider(TraceProvider tracer) {
		// Matches by identity and drops every entry holding this provider.
		this.reg.removeIf(e -> e.tracer == tracer);
	}

	public synchronized TraceProvider getActiveTracer() {
		if (this.reg.isEmpty()) {
			// Fallback when no provider is registered, delegating to the global tracer.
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
		if (providerId != null) {
			// A provider whose id matches the configured one wins over rank; among several
			// matches, the highest-ranked comes first.
			Optional<TraceProvider> provider = this.reg.stream().map(e -> e.tracer).filter(p -> providerId.equals(p.getId())).findFirst();
			if (provider.isPresent()) {
				return provider.get();
			}
		}

		// No id match, so the highest-ranked provider is used.
		return this.reg.iterator().next().tracer;
	}

	@Override
	public String name() {
		return "Opentracing-Interceptor";
	}

	@Override
	public boolean preInvokation(EJBCallInterceptor.CallContext context) {
		try {
			TraceProvider provider = getActiveTracer();
			Tracer tracer = provider.getTracer();
			// Expects "bean#method"; a value without "#" throws here, is caught below, and no span
			// is pushed.
			Tracer.SpanBuilder spanBuilder = tracer.buildSpan(context.getMethod().split("#")[1]);
			spanBuilder = spanBuilder.withTag(Tags.COMPONENT.getKey(), "ejb");
			spanBuilder = spanBuilder.withTag("ejb.bean", context.getMethod().split("#")[0]);
			spanBuilder = spanBuilder.withTag(Tags.SPAN_KIND.getKey(), "client");


			Span activeSpan = tracer.activeSpan();
			if (activeSpan != null) {
				spanBuilder = spanBuilder.asChildOf(activeSpan.context());
			}

			Span span = spanBuilder.start();
			Scope scope = tracer.activateSpan(span);

			SpanContext ctx = span.context();
			Map<String, String> map = new HashMap<>();

			// The carrier is only written to, so iterating it is not supported.
			tracer.inject(ctx, Format.Builtin.TEXT_MAP, new TextMap() {
				@Override
				public void put(String key, String value) {
					map.put(key, value);
				}

				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					throw new IllegalStateException();
				}
			});
			context.setProperty("__rsd_trace-span-context", map);
			context.setProperty("__rsd_trace-provider-id", provider.getId());

			// Pushed last, so a failure in any earlier step leaves the stack unchanged.
			ACTIVE_SCOPE.get().push(new ActiveScope(scope, span));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		// Returns true even when tracing setup failed.
		return true;
	}

	@Override
	public Object process(EJBResultInterceptor.ResultContext context, Object result) {
		// poll yields null on an empty stack, for example after a failed preInvokation, and then
		// nothing is closed.
		ActiveScope activeScope = ACTIVE_SCOPE.get().poll();

		if (activeScope != null) {
			activeScope.scope.close();
			activeScope.span.finish();
		}
		return result;
	}

}
