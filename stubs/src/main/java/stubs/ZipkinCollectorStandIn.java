/*
 * Stand-in for a Zipkin collector, for tests and tries on this machine: the
 * JDK's HTTP server on 127.0.0.1 takes POST /api/v2/spans and prints each
 * span's name and traceId.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

public class ZipkinCollectorStandIn implements AutoCloseable {
	private final HttpServer server;
	private final BlockingQueue<String> spans = new LinkedBlockingQueue<>();

	private ZipkinCollectorStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v2/spans", exchange -> {
			try (InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
				if (!"POST".equals(exchange.getRequestMethod())) {
					exchange.sendResponseHeaders(405, -1);
					return;
				}
				List<Span> received = SpanBytesDecoder.JSON_V2.decodeList(in.readAllBytes());
				// answered before the spans are shown, so a closing test does not cut the answer off
				exchange.sendResponseHeaders(202, -1);
				for (Span span : received) {
					String line = span.name() + " " + span.traceId();
					System.out.println(line);
					spans.add(line);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** @param port the HTTP port, 0 for any free one */
	public static ZipkinCollectorStandIn start(int port) throws IOException {
		return new ZipkinCollectorStandIn(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** @return "name traceId" of each span received, in order */
	public BlockingQueue<String> spans() {
		return spans;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		ZipkinCollectorStandIn collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 9411);
		System.out.println("Zipkin collector stand-in listening on http://127.0.0.1:" + collector.port() + "/api/v2/spans");
	}
}
