/*
 * Wraps each JAX-RS resource call in an OpenTracing server span that is opened by the request
 * filter and ended by the response filter. The request filter reads @Traced from the class and
 * then the method to decide whether to trace and which operation name to use. It picks a
 * TraceProvider once and may continue a parent span from a request header. It then stores the
 * span, its scope and its context as request properties, which the response filter reads back to
 * close the scope and finish the span.
 */
package at.bestsolution.rsd.rt.rs.opentracing;

import at.bestsolution.rsd.rt.ServiceProviderSystem;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;
import at.bestsolution.rsd.rt.opentracing.Traced;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMap;
import io.opentracing.tag.Tags;
import io.opentracing.util.GlobalTracer;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.eclipse.microprofile.config.ConfigProvider;

@Provider
public class OpenTracingServerFilter implements ContainerRequestFilter, ContainerResponseFilter {
	@Context
	ResourceInfo resourceInfo;

	public final static String SPAN_CONTEXT = "__opentracing_span_context";
	public final static String SPAN_SCOPE = "__opentracing_span_scope";
	public final static String SPAN = "__opentracing_span";
	
	/**
	 * Volatile so the double-checked locking in getActiveTraceProvider publishes a fully built
	 * provider to other threads.
	 */
	private volatile TraceProvider traceProvider;

	private String getTraceProviderId() {
		// Without the config key the provider with id "jaeger" is preferred.
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.provider.id", String.class).orElse("jaeger");
	}
	
	/**
	 * Resolves the provider once. It takes the first ServiceProviderSystem from ServiceLoader and
	 * then prefers the TraceProvider whose id matches the configured one, else the first listed,
	 * else a wrapper around GlobalTracer; iterator().next() throws if no ServiceProviderSystem is
	 * registered.
	 */
	private TraceProvider getActiveTraceProvider() {
		TraceProvider localTraceProvider = traceProvider;
		if( localTraceProvider == null ) {
			synchronized (this) {
				// Read again under the lock because another thread may have set the field between
				// the first check and acquiring the lock.
				localTraceProvider = traceProvider;
				if( localTraceProvider == null ) {
					ServiceProviderSystem serviceProviderSystem = ServiceLoader.load(ServiceProviderSystem.class).iterator().next();
					List<TraceProvider> serviceList = serviceProviderSystem.lookupServices(TraceProvider.class); 
					if (!serviceList.isEmpty()) {
						String providerId = getTraceProviderId();
						Optional<TraceProvider> provider = serviceList.stream().filter( pr -> providerId.equals(pr.getId())).findFirst();
						if( provider.isPresent() ) {
							traceProvider = localTraceProvider = provider.get();
						} else {
							traceProvider = localTraceProvider = serviceList.get(0);
						}
					} else {
						// no registered provider: fall back to the global tracer
						traceProvider = localTraceProvider = new TraceProvider() {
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
					
				}
			}
		}
		return localTraceProvider;
	}

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		Method method = resourceInfo.getResourceMethod();

		Class<?> owner = resourceInfo.getResourceClass();

		// Without any @Traced annotation, every resource method is traced under its Java method
		// name.
		boolean shouldTrace = true;
		String operationName = "";
		if (owner.isAnnotationPresent(Traced.class)) {
			Traced annotation = owner.getAnnotation(Traced.class);
			shouldTrace = annotation.value();
			operationName = annotation.operationName();
		}

		// A method annotation replaces both values taken from the class annotation, so it can
		// switch tracing back on or off for a single method.
		if (method.isAnnotationPresent(Traced.class)) {
			Traced annotation = method.getAnnotation(Traced.class);
			shouldTrace = annotation.value();
			operationName = annotation.operationName();
		}

		if (shouldTrace) {
			if (operationName == null || operationName.trim().isEmpty()) {
				operationName = method.getName();
			}

			// Any failure, including provider lookup, is only printed; the request proceeds
			// untraced and the response filter then finds no scope.
			try {
				initTraceCall(getActiveTraceProvider(), operationName, resourceInfo, requestContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void initTraceCall(TraceProvider traceProvider, String operationName, ResourceInfo resourceInfo,
			ContainerRequestContext context) throws Exception {
		Tracer.SpanBuilder spanBuilder = traceProvider.getTracer().buildSpan(operationName);
		spanBuilder = spanBuilder.withTag(Tags.COMPONENT.getKey(), "rest");
		spanBuilder = spanBuilder.withTag("rest.bean", resourceInfo.getResourceClass().getName());

		spanBuilder = spanBuilder.withTag(Tags.SPAN_KIND.getKey(), "server");

		// The provider turns this header into a key/value map, which extract reads through a
		// read-only TextMap; put throws because extraction never writes.
		String spanContextHeader = context.getHeaderString("__rsd_trace-span-context");
		if (spanContextHeader != null) {
			Map<String, String> spanContext = traceProvider.spanContextMap(spanContextHeader);

			SpanContext parentContext = traceProvider.getTracer().extract(Format.Builtin.TEXT_MAP, new TextMap() {
				@Override
				public void put(String key, String value) {
					throw new IllegalStateException("Only called when injecting");
				}

				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					return spanContext.entrySet().iterator();
				}
			});

			spanBuilder = spanBuilder.asChildOf(parentContext);
		}

		Span span = spanBuilder.start();
		context.setProperty(SPAN, span);

		// Activating makes the span current on this thread while the resource method runs, so
		// spans started there become its children.
		Scope scope = traceProvider.getTracer().activateSpan(span);
		context.setProperty(SPAN_SCOPE, scope);

		context.setProperty(SPAN_CONTEXT, span.context());
	}

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
			throws IOException {
		// The scope is closed before the span is finished; a missing scope means tracing was
		// skipped or failed, so nothing is finished.
		Scope scope = (Scope) requestContext.getProperty(SPAN_SCOPE);
		if (scope != null) {
			scope.close();

			Span span = (Span) requestContext.getProperty(SPAN);
			if (span != null) {
				span.finish();
			}
		}
	}
}
