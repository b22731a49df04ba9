/*
 * Serves RPC over a WebSocket by parsing each text message into a request, passing it to the
 * subclass's dispatch, and sending the result back as a response tagged with the request id. Every
 * reply goes through the session stored when the connection opens, so it must open before messages
 * arrive. Subclasses supply dispatch and the serialization of object results.
 */
package at.bestsolution.rsd.rt.server.ws;

import at.bestsolution.rsd.rt.Delta;
import at.bestsolution.rsd.rt.RSDOject;
import at.bestsolution.rsd.rt.rpc.RPCMessageBuilder;
import at.bestsolution.rsd.rt.rpc.RPCMessageParser;
import at.bestsolution.rsd.rt.rpc.RPCRequestMessage;

import java.io.IOException;
import java.util.Map;

import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

public abstract class BaseWSEndpoint {
	private final RPCMessageParser parser;
	private final RPCMessageBuilder messageBuilder;
	private Session session;

	public BaseWSEndpoint(RPCMessageParser parser, RPCMessageBuilder messageBuilder) {
		this.parser = parser;
		this.messageBuilder = messageBuilder;
	}

	@OnOpen
	public final void onWebSocketConnect(Session session) {
		this.session = session;
	}

	@OnMessage
	public final void receivedMessage(String message) {
		// Parsing happens outside the try, so a malformed message gets no error response and the
		// exception leaves this method.
		final RPCRequestMessage request = this.parser.request(message);
		try {
			final Object value = dispatch(request.method(), request.parameters());

			// Void.class marks a method without a return value
			if( value == Void.class ) {
				session.getBasicRemote().sendText(messageBuilder.response(request.id(), "").message());
			}
			else if( value == null ) {
				session.getBasicRemote().sendText(messageBuilder.response(request.id(), "null").message());
			}
			else if( value instanceof Number || value instanceof CharSequence ) {
				session.getBasicRemote().sendText(messageBuilder.response(request.id(), value+"").message());
			}
			else {
				if( value instanceof RSDOject ) {
					session.getBasicRemote().sendText(messageBuilder.response(request.id(), serializeReturnValue(request.method(), (RSDOject) value)).message());
				}
				else {
					// Any other value is cast to Delta; both casts still reach the single
					// Object-typed serializeReturnValue.
					session.getBasicRemote().sendText(messageBuilder.response(request.id(), serializeReturnValue(request.method(), (Delta) value)).message());
				}
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
			try {
				// A failure in dispatch, serialization or sending is answered with an error
				// response carrying the throwable's message, which may be null.
				session.getBasicRemote().sendText(messageBuilder.responseError(request.id(), t.getMessage()).message());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected abstract Object dispatch(String method, Map<String, String> parameters);

	protected abstract String serializeReturnValue(String method, Object value);
}
