/*
 * Wraps intercepted EJB calls in OpenTracing server spans. wrap reads Traced from the class and
 * method to decide whether to trace and how to name the operation. traceCall then starts a span,
 * made a child of any propagated context map in the invocation data. The tracer is resolved once
 * per interceptor instance and cached in a shared field.
 */
package at.bestsolution.rsd.rt.server.ejb.opentracing;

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

import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.eclipse.microprofile.config.ConfigProvider;

@Traced
@Interceptor
public class OpenTracingServerInterceptor {

	/**
	 * Key under which the new span's context is placed in the invocation context data, so the
	 * called bean and later interceptors can read it.
	 */
	public static final String SPAN_CONTEXT = "__opentracing_span_context";

	/**
	 * Volatile so the double-checked lazy initialisation in getActiveTracer publishes the fully
	 * resolved tracer to other threads.
	 */
	private volatile Tracer tracer;

	private String getTraceProviderId() {
		// Falls back to the id "jaeger" when the config key is absent.
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.provider.id", String.class).orElse("jaeger");
	}

	private Tracer getActiveTracer() {
		Tracer localTracer = tracer;
        if (localTracer == null) {
            synchronized (this) {
                localTracer = tracer;
                if (localTracer == null) {
                    // Uses the first ServiceProviderSystem found by ServiceLoader; if none is
                    // registered, next() throws NoSuchElementException.
                    ServiceProviderSystem serviceProviderSystem = ServiceLoader.load(ServiceProviderSystem.class).iterator().next();
                    List<TraceProvider> serviceList = serviceProviderSystem.lookupServices(TraceProvider.class);
                    if( ! serviceList.isEmpty() ) {
                        final String providerId = getTraceProviderId();
                        // Example: with providers [zipkin, jaeger] and no config, jaeger is
                        // chosen; with an unknown configured id, zipkin (the first) is used
                        // instead.
                        Optional<TraceProvider> provider = serviceList.stream().filter(pr -> providerId.equals(pr.getId())).findFirst();
                        if (provider.isPresent()) {
                            tracer = localTracer = provider.get().getTracer();
                        } else {
                            tracer = localTracer = serviceList.get(0).getTracer();
                        }
                    } else {
                        tracer = localTracer = GlobalTracer.get();
                    }
                }
            }
        }
        return localTracer;
	}

	@AroundInvoke
	public Object wrap(InvocationContext context) throws Exception {
		Method method = context.getMethod();
		Class<?> owner = method.getDeclaringClass();

		boolean shouldTrace = true;
		String operationName = "";

		if (owner.isAnnotationPresent(Traced.class)) {
			Traced annotation = owner.getAnnotation(Traced.class);
			shouldTrace = annotation.value();
			operationName = annotation.operationName();
		}

		// Checked after the class annotation, so a method-level Traced overrides it, e.g.
		// Traced(false) on the class with Traced on the method still traces.
		if (method.isAnnotationPresent(Traced.class)) {
			Traced annotation = method.getAnnotation(Traced.class);
			shouldTrace = annotation.value();
			operationName = annotation.operationName();
		}

		if (shouldTrace) {
			// A blank operation name from either annotation falls back to the Java method name.
			if( operationName == null || operationName.trim().isEmpty() ) {
				operationName = method.getName();
			}

			return traceCall(getActiveTracer(), operationName, context);
		} else {
			return context.proceed();
		}

	}

	private static Object traceCall(Tracer tracer, String operationName, InvocationContext context) throws Exception {
		Tracer.SpanBuilder spanBuilder = tracer.buildSpan(operationName);
		spanBuilder = spanBuilder.withTag(Tags.COMPONENT.getKey(), "ejb");
		spanBuilder = spanBuilder.withTag("ejb.bean", context.getMethod().getDeclaringClass().getName());
		spanBuilder = spanBuilder.withTag(Tags.SPAN_KIND.getKey(), "server");

		// A map under this key holds the caller's propagated span context; without one the span
		// starts as a root.
		Object object = context.getContextData().get("__rsd_trace-span-context");

		if (object instanceof Map) {
			final Map<String, String> spanContext = (Map<String, String>) object;
			SpanContext parentContext = tracer.extract(Format.Builtin.TEXT_MAP, new TextMap() {

				@Override
				public void put(String key, String value) {
					// extract only iterates the carrier, so put is never expected here.
					throw new IllegalStateException("Only called when injecting");
				}

				@Override
				public Iterator<Map.Entry<String, String>> iterator() {
					return spanContext.entrySet().iterator();
				}
			});

			spanBuilder = spanBuilder.asChildOf(parentContext);
		} else {
			System.err.println("ROOT SPAN CREATED");
		}

		Span span = spanBuilder.start();

		// The scope closes before the finally block finishes the span, even when proceed throws.
		try (Scope scope = tracer.activateSpan(span)) {
			context.getContextData().put(SPAN_CONTEXT, span.context());
			return context.proceed();
		} finally {
			span.finish();
		}

	}

}
