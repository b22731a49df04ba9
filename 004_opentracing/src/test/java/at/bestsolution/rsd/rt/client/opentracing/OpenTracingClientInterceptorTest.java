/*
 * Checks the REST client interceptor against a local HTTP server, and checks how it chooses among
 * several trace providers. The server records the span-context header and answers 200 for /ok and
 * 500 for anything else, so one call succeeds and one fails. The interceptor is registered for
 * both calls and results on the same InterceptorRegistry that RemoteMethodInvocation.wrap is
 * given.
 */
package at.bestsolution.rsd.rt.client.opentracing;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.InterceptorRegistry;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;
import at.bestsolution.rsd.rt.rest.RemoteMethodInvocation;
import at.bestsolution.rsd.rt.rest.apachehttp.ApacheRequestFactory;
import at.bestsolution.rsd.rt.rest.apachehttp.DefaultHttpExecutor;

import io.opentracing.Tracer;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class OpenTracingClientInterceptorTest {
	static TraceProvider provider(String id, Tracer tracer) {
		return new TraceProvider() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public Tracer getTracer() {
				return tracer;
			}
		};
	}

	@Test
	void tracesRestCalls() throws Exception {
		AtomicReference<String> spanContextHeader = new AtomicReference<>();
		// Port 0 lets the system pick a free port, which is read back later through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			spanContextHeader.set(exchange.getRequestHeaders().getFirst("__rsd_trace-span-context"));
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
			exchange.close();
		});
		server.start();
		try {
			MockTracer tracer = new MockTracer();
			OpenTracingClientInterceptor interceptor = new OpenTracingClientInterceptor();
			interceptor.registerTraceProvider(provider("mock", tracer), Map.of());
			InterceptorRegistry registry = new InterceptorRegistry();
			registry.registerRemoteCallInterceptor(interceptor);
			registry.registerRemoteResultInterceptor(interceptor);
			ApacheRequestFactory factory = new ApacheRequestFactory();
			factory.setHttpExecutor(new DefaultHttpExecutor());
			String url = "http://127.0.0.1:" + server.getAddress().getPort();

			// wrap runs the request with the registry's interceptors, and invoke maps the response
			// with the given function, here to "done".
			assertEquals("done", RemoteMethodInvocation.wrap("Svc#load", factory.get(url + "/ok"), registry).invoke(r -> "done"));
			MockSpan span = tracer.finishedSpans().get(0);
			assertEquals("load", span.operationName());
			assertEquals(Map.of("component", "rest", "rest.bean", "Svc", "span.kind", "client"), span.tags());
			// The header carries the span context as JSON text whose traceid and spanid keys match
			// the finished span.
			assertTrue(spanContextHeader.get().contains("\"traceid\" : \"" + span.context().traceId() + "\""), spanContextHeader.get());
			assertTrue(spanContextHeader.get().contains("\"spanid\" : \"" + span.context().spanId() + "\""), spanContextHeader.get());

			// The 500 answer makes invoke throw IllegalStateException, and the span is still
			// finished with the tag error set to true.
			assertThrows(IllegalStateException.class, () -> RemoteMethodInvocation.wrap("Svc#fail", factory.get(url + "/fail"), registry).invoke(r -> "never"));
			MockSpan failed = tracer.finishedSpans().get(1);
			assertEquals("fail", failed.operationName());
			assertEquals(true, failed.tags().get("error"));
		} finally {
			// stop(0) closes the server without waiting.
			server.stop(0);
		}
	}

	@Test
	void choosesTheProvider() {
		// rsd.opentracing.provider.id is zipkin in the test's configuration
		OpenTracingClientInterceptor byId = new OpenTracingClientInterceptor();
		byId.registerTraceProvider(provider("jaeger", new MockTracer()), Map.of());
		byId.registerTraceProvider(provider("zipkin", new MockTracer()), Map.of());
		// When several providers are registered, the configured id decides, not the order of
		// registration.
		assertEquals("zipkin", byId.getActiveTracer().getId());

		OpenTracingClientInterceptor byRank = new OpenTracingClientInterceptor();
		byRank.registerTraceProvider(provider("low", new MockTracer()), Map.of("service.ranking", 1));
		byRank.registerTraceProvider(provider("high", new MockTracer()), Map.of("service.ranking", 5));
		// With no matching id, the highest service.ranking wins; once it is unregistered, the next
		// highest takes over.
		assertEquals("high", byRank.getActiveTracer().getId());
		byRank.unregisterTraceProvider(byRank.getActiveTracer());
		assertEquals("low", byRank.getActiveTracer().getId());
	}
}
