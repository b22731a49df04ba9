/*
 * Sends one finished span through the Zipkin tracer to a local collector started on port 0 and
 * asked for its real port, then waits up to 20 seconds for the collector to report the span's
 * operation name and trace id. The host and port system properties are set before getTracer runs.
 * spanContextMap is checked turning an uber-trace-id into a traceparent, with the 16-digit trace
 * id left-padded with zeros to 32 digits.
 */
package at.bestsolution.rsd.rt.opentracing.zipkin;

import static org.junit.jupiter.api.Assertions.*;

import io.opentracing.Span;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.ZipkinCollectorStandIn;

class ZipkinTracingProviderTest {
	@Test
	void spansReachTheCollector() throws Exception {
		ZipkinTracingProvider provider = new ZipkinTracingProvider();
		try (ZipkinCollectorStandIn collector = ZipkinCollectorStandIn.start(0)) {
			System.setProperty("rsd.opentracing.zipkin.host", "127.0.0.1");
			System.setProperty("rsd.opentracing.zipkin.port", String.valueOf(collector.port()));
			Span span = provider.getTracer().buildSpan("loadperson").start();
			span.finish();
			assertEquals("loadperson " + span.context().toTraceId(), collector.spans().poll(20, TimeUnit.SECONDS));
		}
		assertEquals(Map.of("traceparent", "00-000000000000000066e531cda843402f-8bdd7c268d33210d-01"), provider.spanContextMap("{\"uber-trace-id\":\"66e531cda843402f:8bdd7c268d33210d:1:1\"}"));
	}
}
