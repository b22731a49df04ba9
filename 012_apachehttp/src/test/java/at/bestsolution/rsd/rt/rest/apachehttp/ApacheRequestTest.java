/*
 * Drives ApacheRequestFactory requests against an in-process HTTP server and checks what reached
 * it through the last recorded headers and body. The first test covers query parameters and
 * cookies, form, JSON and multipart bodies, asynchronous calls, error statuses and response
 * headers. The second wraps requests in RemoteMethodInvocation to check that call interceptors add
 * headers or veto the call, and that result interceptors change or recover the result. Both tests
 * share the server, started once per class, and the static lastHeaders and lastBody fields, so
 * each assertion reads them right after the request it checks.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.FileStream;
import at.bestsolution.rsd.rt.InterceptorRegistry;
import at.bestsolution.rsd.rt.RSDException;
import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;
import at.bestsolution.rsd.rt.interceptor.RemoteResultInterceptor;
import at.bestsolution.rsd.rt.rest.RemoteMethodInvocation;
import at.bestsolution.rsd.rt.rest.Request;
import at.bestsolution.rsd.rt.rest.ResponseStream;
import at.bestsolution.rsd.rt.util.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/** A JDK HTTP server on 127.0.0.1 plays the remote service: it answers with the request's method and URI */
class ApacheRequestTest {
	static HttpServer server;
	static String url;
	/**
	 * volatile because the server's handler thread writes these fields while the test thread reads
	 * them after execute returns.
	 */
	static volatile Headers lastHeaders;
	static volatile String lastBody;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system choose a free port, which is read back into url after the server
		// has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastHeaders = exchange.getRequestHeaders();
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// /missing answers 404 with body nope, /created answers 201 and every other path 200;
			// each response carries two X-Custom values and a Content-Disposition, for the header
			// and file-name checks.
			boolean missing = exchange.getRequestURI().getPath().equals("/missing");
			byte[] answer = (missing ? "nope" : exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Custom", "v");
			exchange.getResponseHeaders().add("X-Custom", "w");
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=f.txt");
			// The status and exact body length must be sent before the body is written.
			exchange.sendResponseHeaders(missing ? 404 : exchange.getRequestURI().getPath().equals("/created") ? 201 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static ApacheRequestFactory factory() {
		ApacheRequestFactory factory = new ApacheRequestFactory();
		factory.setHttpExecutor(new DefaultHttpExecutor());
		return factory;
	}

	static String text(ResponseStream response) {
		return IOHelper.newString(response.getContent());
	}

	@Test
	void requests() throws Exception {
		ApacheRequestFactory f = factory();
		Request get = f.get(url + "/p");
		get.addParameter("q", "a b");
		// Cookies are joined into one Cookie header in the order added; the null-valued cookie is
		// left out and the number is written as text.
		get.addCookie("a", 1);
		get.addCookie("none", null);
		get.addCookie("b", "x");
		// The space in the parameter value is form-encoded as +.
		assertEquals("GET /p?q=a+b", text(get.execute()));
		assertEquals(List.of("a=1; b=x"), lastHeaders.get("Cookie"));
		// For POST, PUT and PATCH the parameters travel as a form body, not in the query string,
		// so only the path comes back in the answer.
		for (Request r : List.of(f.post(url + "/p"), f.put(url + "/p"), f.patch(url + "/p"))) {
			r.addParameter("x", "1");
			assertTrue(text(r.execute()).endsWith(" /p"));
			assertEquals("x=1", lastBody);
		}
		Request delete = f.delete(url + "/p");
		// DELETE puts its parameters in the query string, as GET does.
		delete.addParameter("x", 1);
		assertEquals("DELETE /p?x=1", text(delete.execute()));

		DefaultHttpExecutor executor = new DefaultHttpExecutor();
		// With the flag set to true these requests send JSON; all three fit in a List of
		// ApachePostRequest, so the put and patch classes extend it.
		for (ApachePostRequest json : List.of(new ApachePostRequest(executor, url + "/j", true), new ApachePutRequest(executor, url + "/j", true), new ApachePatchRequest(executor, url + "/j", true))) {
			// Registration gives each parameter's type and list flag: l is a list, so its two
			// values become one JSON array, while s and n stay single values.
			json.registerType("s", String.class, false);
			json.registerType("n", int.class, false);
			json.registerType("l", String.class, true);
			json.addParameter("s", "a\"b");
			json.addParameter("n", 3);
			json.addParameter("l", "x");
			json.addParameter("l", "y");
			assertTrue(text(json.execute()).endsWith(" /j"));
			assertTrue(lastHeaders.getFirst("Content-Type").startsWith("application/json"));
			// The body is written with tab indentation and the quote inside s escaped, which these
			// exact contains checks depend on.
			assertTrue(lastBody.contains("\t\"s\": \"a\\\"b\""), lastBody);
			assertTrue(lastBody.contains("\t\"n\": 3"), lastBody);
			assertTrue(lastBody.contains("\t\"l\": [\n\t\t\"x\",\n\t\t\"y\"\n\t]"), lastBody);
		}

		for (Request multipart : List.of(f.postMultipart(url + "/m"), f.patchMultipart(url + "/m"))) {
			multipart.addParameter("t", "text");
			// The file part carries its file name in its own part header, next to the plain text
			// part t.
			multipart.addParameter("file", FileStream.from(new ByteArrayInputStream("bytes".getBytes(StandardCharsets.UTF_8)), "f.bin"));
			assertTrue(text(multipart.execute()).endsWith(" /m"));
			assertTrue(lastBody.contains("name=\"file\"; filename=\"f.bin\""), lastBody);
			assertTrue(lastBody.contains("bytes"));
			assertTrue(lastBody.contains("name=\"t\"") && lastBody.contains("text"));
		}

		// call() runs the request asynchronously and yields a Future of the response.
		assertEquals("GET /c", text(f.get(url + "/c").call().get(5, TimeUnit.SECONDS)));
		// A 201 status is accepted like 200.
		assertEquals("POST /created", text(f.post(url + "/created").execute()));

		// A 404 surfaces as an IllegalStateException whose cause is an RSDException holding the
		// status code and the body text.
		IllegalStateException failure = assertThrows(IllegalStateException.class, () -> f.get(url + "/missing").execute());
		RSDException cause = (RSDException) failure.getCause();
		assertEquals("nope", cause.errorText());
		assertEquals(404, cause.errorCode());

		ResponseStream response = f.get(url + "/h").execute();
		// The lookup uses a lower-case name against the sent X-Custom, and the two values come
		// back joined with a comma and a space.
		assertEquals("v, w", response.headers().get("x-custom"));
		// The file name is taken from Content-Disposition and the mime type from Content-Type,
		// with the response body as the stream.
		FileStream file = ResponseStream.toFileStream(response);
		assertEquals("f.txt", file.filename());
		assertEquals(Optional.of("text/plain"), file.mimeType());
		assertEquals("GET /h", IOHelper.newString(file.getStream()));
	}

	@Test
	void remoteCallWithInterceptors() {
		// Interceptors stay in effect until unregistered, so the order of the register and
		// unregister calls below decides each outcome.
		InterceptorRegistry registry = new InterceptorRegistry();
		registry.registerRemoteCallInterceptor(new RemoteCallInterceptor() {
			@Override
			public String name() {
				return "properties";
			}

			@Override
			public boolean preInvokation(CallContext context) {
				// Properties set before the call arrive as request headers; the map value is sent
				// as JSON text, as the check on m shows.
				context.setProperty("p", "v");
				context.setProperty("m", Map.of("k", "v"));
				return true;
			}
		});
		// Appends ! to the result text, giving GET /r! below.
		RemoteResultInterceptor changing = (context, result, exception) -> result + "!";
		registry.registerRemoteResultInterceptor(changing);
		assertEquals("GET /r!", RemoteMethodInvocation.wrap("Svc#m", factory().get(url + "/r"), registry).invoke(ApacheRequestTest::text));
		assertEquals("v", lastHeaders.getFirst("p"));
		assertEquals("{\"k\" : \"v\"}", lastHeaders.getFirst("m"));

		registry.unregisterRemoteResultInterceptor(changing);
		// With the result interceptor removed, the 404 from /missing stays an
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> RemoteMethodInvocation.wrap("Svc#m", factory().get(url + "/missing"), registry).invoke(ApacheRequestTest::text));
		// an interceptor that vetoes the call keeps it from the server
		RemoteCallInterceptor veto = new RemoteCallInterceptor() {
			@Override
			public String name() {
				return "veto";
			}

			@Override
			public boolean preInvokation(CallContext context) {
				return false;
			}
		};
		registry.registerRemoteCallInterceptor(veto);
		// Cleared so that the assertNull afterwards shows the vetoed request never reached the
		// server.
		lastHeaders = null;
		assertThrows(IllegalStateException.class, () -> RemoteMethodInvocation.wrap("Svc#m", factory().get(url + "/r"), registry).invoke(ApacheRequestTest::text));
		assertNull(lastHeaders);
		registry.unregisterRemoteCallInterceptor(veto);
		registry.registerRemoteResultInterceptor((context, result, exception) -> {
			// recovered() marks the failure as handled, so invoke returns this value instead of
			// throwing for the 404.
			context.recovered();
			return "recovered";
		});
		assertEquals("recovered", RemoteMethodInvocation.wrap("Svc#m", factory().get(url + "/missing"), registry).invoke(ApacheRequestTest::text));
	}
}
