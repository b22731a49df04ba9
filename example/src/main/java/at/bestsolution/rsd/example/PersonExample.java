/*
 * Starts a local HTTP server that answers requests on /person with a fixed JSON array. It then
 * calls that server through the library's request factory, reads the people from the response
 * stream and prints them. The server is stopped in finally whether or not the call succeeds.
 */
package at.bestsolution.rsd.example;

import at.bestsolution.rsd.rt.InterceptorRegistry;
import at.bestsolution.rsd.rt.json.JsonStreamUtil;
import at.bestsolution.rsd.rt.rest.RemoteMethodInvocation;
import at.bestsolution.rsd.rt.rest.Request;
import at.bestsolution.rsd.rt.rest.apachehttp.ApacheRequestFactory;
import at.bestsolution.rsd.rt.rest.apachehttp.DefaultHttpExecutor;

import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.json.Json;
import javax.json.stream.JsonParser;

import com.sun.net.httpserver.HttpServer;

/**
 * The library's example: a remote person service answers on 127.0.0.1, and
 * the client calls it as generated client code does.
 */
public class PersonExample {
	record Person(String name, int age) {
	}

	public static void main(String[] args) throws Exception {
		// the server's part: GET /person?filter=... answers a JSON array of people
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/person", exchange -> {
			byte[] body = "[{\"name\":\"Ada\",\"age\":36},{\"name\":\"Alan\",\"age\":41}]".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length sent is the byte count of the UTF-8 body.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		try {
			// the client's part, as generated code does it
			ApacheRequestFactory requestFactory = new ApacheRequestFactory();
			requestFactory.setHttpExecutor(new DefaultHttpExecutor());
			InterceptorRegistry registry = new InterceptorRegistry();

			Request request = requestFactory.get("http://127.0.0.1:" + server.getAddress().getPort() + "/person");
			// The handler does not read the filter, so both people come back.
			request.addParameter("filter", "(name=A*)");
			// The converter parses the response content as a JSON stream, and orElse gives an
			// empty list when readArray returns no value.
			List<Person> people = RemoteMethodInvocation.<List<Person>>wrap("PersonService#list", request, registry).invoke(stream -> {
				try (JsonParser parser = Json.createParser(new InputStreamReader(stream.getContent(), StandardCharsets.UTF_8))) {
					return JsonStreamUtil.Read.readArray("people", parser, PersonExample::readPerson).orElse(List.of());
				}
			});
			people.forEach(p -> System.out.println(p.name() + " (" + p.age() + ")"));
		} finally {
			server.stop(0);
		}
	}

	private static Person readPerson(JsonParser parser) {
		// One-element arrays let the lambda below store values, since captured locals must be
		// effectively final.
		String[] name = new String[1];
		int[] age = new int[1];
		// The handler stores each known key, and the supplier builds the Person from what was
		// stored. A missing name stays null and a missing age stays 0.
		return JsonStreamUtil.Read.readObject(parser, (p, key) -> {
			if ("name".equals(key)) {
				name[0] = JsonStreamUtil.Read.readString(key, p).orElse(null);
			} else if ("age".equals(key)) {
				age[0] = JsonStreamUtil.Read.readInt(key, p).orElse(0);
			} else {
				// Unknown keys skip their whole value, including any nested objects or arrays.
				JsonStreamUtil.Read.skipSubtree(p);
			}
		}, () -> new Person(name[0], age[0])).get();
	}
}
