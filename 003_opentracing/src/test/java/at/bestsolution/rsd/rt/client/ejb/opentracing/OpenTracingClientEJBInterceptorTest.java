/*
 * Checks that the EJB client interceptor starts a span in preInvokation and finishes it in
 * process. preInvokation stores the provider id and the span context as call properties. process
 * returns the result unchanged and finishes the span, whose name and tags come from the
 * CallContext.
 */
package at.bestsolution.rsd.rt.client.ejb.opentracing;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.client.ejb.EJBResultInterceptor;
import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;

import io.opentracing.Tracer;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OpenTracingClientEJBInterceptorTest {
	@Test
	void tracesEjbCalls() {
		MockTracer tracer = new MockTracer();
		// The service.ranking property of 0 is passed in together with the provider.
		OpenTracingClientEJBInterceptor interceptor = new OpenTracingClientEJBInterceptor();
		interceptor.registerTraceProvider(new TraceProvider() {
			@Override
			public String getId() {
				return "jaeger";
			}

			@Override
			public Tracer getTracer() {
				return tracer;
			}
		}, Map.of("service.ranking", 0));

		// the test plays the EJB client that calls the interceptor
		Map<String, Object> properties = new HashMap<>();
		interceptor.preInvokation(new RemoteCallInterceptor.CallContext() {
			@Override
			public String getComponentType() {
				return "ejb";
			}

			@Override
			public void setProperty(String name, Object property) {
				properties.put(name, property);
			}

			@Override
			public String getMethod() {
				return "Bean#method";
			}
		});
		// No span is finished before the result arrives.
		assertEquals("jaeger", properties.get("__rsd_trace-provider-id"));
		assertTrue(tracer.finishedSpans().isEmpty());

		assertEquals("result", interceptor.process(new EJBResultInterceptor.ResultContext() {
		}, "result"));
		MockSpan span = tracer.finishedSpans().get(0);
		// The operation name is the part after # in "Bean#method", and the ejb.bean tag is the
		// part before it.
		assertEquals("method", span.operationName());
		assertEquals(Map.of("component", "ejb", "ejb.bean", "Bean", "span.kind", "client"), span.tags());
		// The span context property is a map of the trace id and the span id, both as strings.
		assertEquals(Map.of("traceid", String.valueOf(span.context().traceId()), "spanid", String.valueOf(span.context().spanId())), properties.get("__rsd_trace-span-context"));
	}
}
