/*
 * Sends one finished span through the Jaeger tracer to a local agent started on port 0 and asked
 * for its real port, then waits up to 20 seconds for the agent to report the span's operation name
 * and trace id. The host and port system properties are set before getTracer runs. spanContextMap
 * is checked turning a traceparent header into an uber-trace-id entry, while other keys pass
 * through unchanged.
 */
package at.bestsolution.rsd.rt.opentracing.jaeger;

import static org.junit.jupiter.api.Assertions.*;

import io.opentracing.Span;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.JaegerAgentStandIn;

class JaegerTracingProviderTest {
	@Test
	void spansReachTheAgent() throws Exception {
		JaegerTracingProvider provider = new JaegerTracingProvider();
		try (JaegerAgentStandIn agent = JaegerAgentStandIn.start(0)) {
			System.setProperty("rsd.opentracing.jaeger.host", "127.0.0.1");
			System.setProperty("rsd.opentracing.jaeger.port", String.valueOf(agent.port()));
			Span span = provider.getTracer().buildSpan("loadPerson").start();
			span.finish();
			assertEquals("loadPerson " + span.context().toTraceId(), agent.spans().poll(20, TimeUnit.SECONDS));
		}
		assertEquals(Map.of("uber-trace-id", "000000000000000056ccf0a9b3094eff:a5ab9d23d1a5bc24:0:1", "other", "x"),
				provider.spanContextMap("{\"traceparent\":\"00-000000000000000056ccf0a9b3094eff-a5ab9d23d1a5bc24-01\",\"other\":\"x\"}"));
	}
}
