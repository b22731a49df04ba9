/*
 * Runs WebSocket RPC round trips between a server endpoint in an embedded server and a client
 * wired by setters. It checks plain values, null, void, RSD objects, server failures and a
 * timeout. The client endpoint sends a method name with parameters and waits for the response to
 * that request. It then converts the response data with the function it was given.
 */
package at.bestsolution.rsd.rt.client.ws;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.RSDOject;
import at.bestsolution.rsd.rt.rpc.RPCMessageBuilder;
import at.bestsolution.rsd.rt.rpc.RPCMessageParser;
import at.bestsolution.rsd.rt.server.ws.BaseWSEndpoint;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.junit.jupiter.api.Test;

class WebSocketRpcTest {
	/** What generated server code does: dispatch by method name */
	@ServerEndpoint("/rpc")
	public static class PersonEndpoint extends BaseWSEndpoint {
		public PersonEndpoint() {
			super(new RPCMessageParser(), new RPCMessageBuilder());
		}

		@Override
		protected Object dispatch(String method, Map<String, String> parameters) {
			switch (method) {
			case "echo": return parameters.get("text");
			case "number": return 42;
			case "nothing": return null;
			case "void": return Void.class;
			case "person": return new RSDOject() {
			};
			case "slow":
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return "late";
			case "broken": throw new IllegalArgumentException();
			default: throw new IllegalStateException("unknown " + method);
			}
		}

		@Override
		protected String serializeReturnValue(String method, Object value) {
			return "{\"name\":\"Ada\"}";
		}
	}

	@ClientEndpoint
	public static class PersonClientEndpoint extends BaseWSClientEndpoint {
	}

	public static class PersonClient extends BaseWSClient<PersonClientEndpoint> {
		@Override
		protected PersonClientEndpoint createEndpoint() {
			// The endpoint gets the client's builder and parser, so client and server use the same
			// message format.
			PersonClientEndpoint endpoint = new PersonClientEndpoint();
			endpoint.setRPCMessageBuilder(getMessageBuilder());
			endpoint.setRPCMessageParser(getMessageParser());
			return endpoint;
		}
	}

	@Test
	void remoteCalls() throws Exception {
		int port;
		// Closing the socket frees the port again for the server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Server server = new Server("127.0.0.1", port, "/ws", null, PersonEndpoint.class);
		server.start();
		List<LogRecord> warnings = new CopyOnWriteArrayList<>();
		// Collects the client endpoint's log records so that the warning for the late answer can
		// be counted.
		Logger.getLogger(PersonClientEndpoint.class.getName()).addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				warnings.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		try {
			// what a DI container does
			PersonClient client = new PersonClient();
			client.setWebSocketContainer(ContainerProvider.getWebSocketContainer());
			client.setEndpointHost("127.0.0.1:" + port);
			client.setEndpointPath("ws/rpc");
			client.setRPCMessageBuilder(new RPCMessageBuilder());
			client.setRPCMessageParser(new RPCMessageParser());

			PersonClientEndpoint endpoint = client.getEndpoint();
			// getEndpoint creates the endpoint once and then returns the same one.
			assertSame(endpoint, client.getEndpoint());
			long timeout = BaseWSClientEndpoint.DEFAULT_TIMEOUT;
			// Quotes and a newline come back unchanged, so the message format must escape them.
			assertEquals("a \"quoted\"\nline", endpoint.sendMessage(timeout, "echo", Map.of("text", "a \"quoted\"\nline"), s -> s));
			assertEquals(Integer.valueOf(42), endpoint.sendMessage(timeout, "number", Map.of(), Integer::valueOf));
			// A null result arrives as the text "null".
			assertEquals("null", endpoint.sendMessage(timeout, "nothing", Map.of(), s -> s));
			assertEquals("{\"name\":\"Ada\"}", endpoint.sendMessage(timeout, "person", Map.of(), s -> s));
			endpoint.sendVoidMessage(timeout, "void", Map.of());
			// a failure on the server fails the call, with or without a message, at once
			assertEquals("unknown missing", assertThrows(IllegalStateException.class, () -> endpoint.sendMessage(timeout, "missing", Map.of(), s -> s)).getMessage());
			IllegalStateException broken = assertThrows(IllegalStateException.class, () -> endpoint.sendVoidMessage(timeout, "broken", Map.of()));
			// An exception without a message gives an empty message and no cause.
			assertEquals("", broken.getMessage());
			assertNull(broken.getCause());

			// The 100 ms timeout runs out before the 500 ms sleep ends, and the cause is the
			// TimeoutException.
			IllegalStateException timedOut = assertThrows(IllegalStateException.class, () -> endpoint.sendMessage(100, "slow", Map.of(), s -> s));
			assertInstanceOf(TimeoutException.class, timedOut.getCause());
			// the late answer finds no handler any more
			Thread.sleep(1000);
			// There is exactly one warning, for the late slow answer, because its handler was
			// removed after the timeout.
			assertEquals(1, warnings.size());
			assertTrue(warnings.get(0).getMessage().startsWith("Could not find receiver"));
		} finally {
			server.stop();
		}
	}
}
