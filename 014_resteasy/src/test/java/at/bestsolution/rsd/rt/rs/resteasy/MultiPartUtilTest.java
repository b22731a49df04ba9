/*
 * Posts and patches one multipart form through the Apache request factory to a RESTEasy resource
 * on Undertow. There read() pulls every part out with MultiPartUtil and joins the results with |
 * into the response body. The expected string thus records, for each extract method, the value of
 * a present part and the result for an absent one. An absent part gives null for object-returning
 * calls, 0 or 0.0 for primitive ones, or the given default. The test ends by checking that
 * encodeFilenameForHeader drops quotes and gives unknown for null.
 */
package at.bestsolution.rsd.rt.rs.resteasy;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.FileStream;
import at.bestsolution.rsd.rt.rest.Request;
import at.bestsolution.rsd.rt.rest.apachehttp.ApacheRequestFactory;
import at.bestsolution.rsd.rt.rest.apachehttp.DefaultHttpExecutor;
import at.bestsolution.rsd.rt.util.IOHelper;

import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Application;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.plugins.server.undertow.UndertowJaxrsServer;
import org.junit.jupiter.api.Test;

class MultiPartUtilTest {
	@Path("/form")
	public static class FormResource {
		@POST
		public String post(MultipartFormDataInput input) {
			return read(input.getFormDataMap());
		}

		@PATCH
		public String patch(MultipartFormDataInput input) {
			return read(input.getFormDataMap());
		}

		/**
		 * Trace of the expected string: t gives text and missing null; n parsed gives 3, missing
		 * parsed null, with default 7; int 3 and absent 0; long 4 and default 9; double 1.5 and
		 * absent 0.0; boolean true and default true; then f.bin:bytes and null for a missing
		 * stream.
		 */
		private static String read(Map<String, List<InputPart>> data) {
			FileStream file = MultiPartUtil.extractStreamParameter(data, "file");
			return String.join("|", MultiPartUtil.extractParameter(data, "t"), String.valueOf(MultiPartUtil.extractParameter(data, "missing")),
					"" + MultiPartUtil.extractParameter(data, "n", Integer::valueOf), "" + MultiPartUtil.extractParameter(data, "missing", Integer::valueOf),
					"" + MultiPartUtil.extractParameter(data, "missing", Integer::valueOf, 7),
					"" + MultiPartUtil.extractIntParameter(data, "n"), "" + MultiPartUtil.extractIntParameter(data, "missing"),
					"" + MultiPartUtil.extractLongParameter(data, "l"), "" + MultiPartUtil.extractLongParameter(data, "missing", 9L),
					"" + MultiPartUtil.extractDoubleParameter(data, "d"), "" + MultiPartUtil.extractDoubleParameter(data, "missing"),
					"" + MultiPartUtil.extractBooleanParameter(data, "b"), "" + MultiPartUtil.extractBooleanParameter(data, "missing", true),
					file.filename() + ":" + IOHelper.newString(file.getStream()), String.valueOf(MultiPartUtil.extractStreamParameter(data, "nofile")));
		}
	}

	public static class App extends Application {
		@Override
		public Set<Class<?>> getClasses() {
			return Set.of(FormResource.class);
		}
	}

	@Test
	void readsMultipartForms() throws Exception {
		int port;
		// The socket only finds a free port and is closed again, so the server can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		UndertowJaxrsServer server = new UndertowJaxrsServer().setHostname("127.0.0.1").setPort(port).start();
		try {
			server.deploy(App.class);
			ApacheRequestFactory factory = new ApacheRequestFactory();
			factory.setHttpExecutor(new DefaultHttpExecutor());
			String url = "http://127.0.0.1:" + port + "/form";
			// Both verbs reach the same read() on the server, so both must give the same string.
			for (Request request : List.of(factory.postMultipart(url), factory.patchMultipart(url))) {
				request.addParameter("t", "text");
				// Numbers and booleans are sent as text and parsed back on the server by the
				// extract methods.
				request.addParameter("n", 3);
				request.addParameter("l", 4L);
				request.addParameter("d", 1.5);
				request.addParameter("b", true);
				request.addParameter("file", FileStream.from(new ByteArrayInputStream("bytes".getBytes(StandardCharsets.UTF_8)), "f.bin"));
				assertEquals("text|null|3|null|7|3|0|4|9|1.5|0.0|true|true|f.bin:bytes|null", IOHelper.newString(request.execute().getContent()));
			}
		} finally {
			server.stop();
		}
		assertEquals("ab.txt", MultiPartUtil.encodeFilenameForHeader("a\"b.txt"));
		assertEquals("unknown", MultiPartUtil.encodeFilenameForHeader(null));
	}
}
