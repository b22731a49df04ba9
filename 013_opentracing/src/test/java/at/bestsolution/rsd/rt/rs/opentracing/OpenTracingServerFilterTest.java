/*
 * Deploys a JAX-RS resource together with OpenTracingServerFilter on an Undertow server and
 * inspects the spans collected by a shared MockTracer, which Services hands out through a
 * TraceProvider. Three requests check three cases. A span context passed in the
 * __rsd_trace-span-context header becomes the parent of the server span. @Traced can rename an
 * operation or switch tracing off. The test also checks the tags a server span carries.
 */
package at.bestsolution.rsd.rt.rs.opentracing;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.ServiceProviderSystem;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;
import at.bestsolution.rsd.rt.opentracing.Traced;

import io.opentracing.Tracer;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.junit.jupiter.api.Test;

class OpenTracingServerFilterTest {
	static final MockTracer TRACER = new MockTracer();

	/** The caller's environment: hands in the test's trace provider */
	public static class Services implements ServiceProviderSystem {
		@Override
		public <S> List<S> lookupServices(Class<S> type) {
			// The one provider is returned for any requested type; the cast succeeds only when
			// that type is TraceProvider or a supertype of it.
			return List.of(type.cast(new TraceProvider() {
				@Override
				public String getId() {
					return "jaeger";
				}

				@Override
				public Tracer getTracer() {
					return TRACER;
				}
			}));
		}
	}

	@Path("/r")
	public static class Resource {
		@GET
		@Path("plain")
		public String plain() {
			return "plain";
		}

		@GET
		@Path("named")
		@Traced(operationName = "custom")
		public String named() {
			return "named";
		}

		@GET
		@Path("off")
		@Traced(false)
		public String off() {
			return "off";
		}
	}

	public static class App extends Application {
		@Override
		public Set<Class<?>> getClasses() {
			return Set.of(Resource.class, OpenTracingServerFilter.class);
		}
	}

	@Test
	void tracesResources() throws Exception {
		int port;
		// The socket only finds a free port and is closed again, so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		UndertowJaxrsServer server = new UndertowJaxrsServer().setHostname("127.0.0.1").setPort(port).start();
		try {
			server.deploy(App.class);
			HttpClient client = HttpClient.newHttpClient();
			// The header carries the caller's trace and span ids as JSON; the server span
			// continues trace 5 with span 6 as its parent.
			HttpRequest withContext = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/r/plain"))
					.header("__rsd_trace-span-context", "{\"traceid\":\"5\",\"spanid\":\"6\"}").build();
			assertEquals("plain", client.send(withContext, HttpResponse.BodyHandlers.ofString()).body());
			// The tracer is shared, so indices count the finished spans from this method's
			// requests in order.
			MockSpan span = TRACER.finishedSpans().get(0);
			assertEquals("plain", span.operationName());
			assertEquals(5, span.context().traceId());
			assertEquals(6, span.parentId());
			assertEquals(Map.of("component", "rest", "rest.bean", Resource.class.getName(), "span.kind", "server"), span.tags());

			client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/r/named")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("custom", TRACER.finishedSpans().get(1).operationName());
			// Without a context header the span starts a new trace, and its parent id is 0.
			assertEquals(0, TRACER.finishedSpans().get(1).parentId());

			assertEquals("off", client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/r/off")).build(), HttpResponse.BodyHandlers.ofString()).body());
			// Still two spans: @Traced(false) makes the filter skip the off method.
			assertEquals(2, TRACER.finishedSpans().size());
		} finally {
			server.stop();
		}
	}
}
