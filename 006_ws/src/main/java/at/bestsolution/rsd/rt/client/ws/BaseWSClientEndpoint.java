/*
 * Sends RPC requests over a WebSocket session and routes each incoming response to a handler
 * registered under its request id. sendMessage and sendVoidMessage build a request and pass it to
 * InvokationUtil.invoke, together with the send, register and unregister callbacks.
 * receivedMessage parses each text frame, looks up the handler by requestId and gives it the
 * response data and error. The session is only stored by onWebSocketConnect, so sends rely on that
 * having run first.
 */
package at.bestsolution.rsd.rt.client.ws;

import at.bestsolution.rsd.rt.client.InvokationUtil;
import at.bestsolution.rsd.rt.rpc.RPCMessageBuilder;
import at.bestsolution.rsd.rt.rpc.RPCMessageParser;
import at.bestsolution.rsd.rt.rpc.RPCRequestMessage;
import at.bestsolution.rsd.rt.rpc.RPCResponseMessage;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.inject.Inject;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.eclipse.fx.core.log.FluentLogger;
import org.eclipse.fx.core.log.LoggerCreator;

public class BaseWSClientEndpoint {

	private RPCMessageBuilder								messageBuilder;
	private RPCMessageParser								messageParser;

	private FluentLogger									logger;

	private Session											session;

	/**
	 * Synchronized because sending threads add and remove entries while receivedMessage reads
	 * them, and these calls may come from different threads.
	 */
	private final Map<String, BiConsumer<String, String>>	responseHandlers	= Collections
			.synchronizedMap(new HashMap<>());

	protected static final long									DEFAULT_TIMEOUT		= 10_000;
	/**
	 * Always yields null, so a void call ignores whatever data the response carries.
	 */
	private final static Function<String,Void>				VOID_CONVERTER		= s -> null;
	
	@Inject
	public void setRPCMessageBuilder(RPCMessageBuilder messageBuilder) {
		this.messageBuilder = messageBuilder;
	}

	@Inject
	public void setRPCMessageParser(RPCMessageParser messageParser) {
		this.messageParser = messageParser;
	}

	protected FluentLogger getLogger() {
		if (logger == null) {
			// Created on first use from the runtime class, so log lines name the concrete endpoint
			// subclass.
			logger = FluentLogger.of(LoggerCreator.createLogger(getClass()));
		}
		return logger;
	}

	private void sendText(String text) {
		try {
			this.session.getBasicRemote().sendText(text);
		} catch (IOException e) {
			// Wraps the checked IOException so this method fits the send callback handed to
			// invoke.
			throw new RuntimeException(e);
		}
	}

	private RPCRequestMessage createRequestMessage(String methodId, Map<String, String> parameters) {
		return messageBuilder.request(methodId, parameters);
	}

	private void registerResponseHandler(String id, BiConsumer<String, String> responseHandler) {
		this.responseHandlers.put(id, responseHandler);
	}

	private void unregisterResponseHandler(String id) {
		this.responseHandlers.remove(id);
	}
	
	protected <O> O sendMessage(long timeout, String methodId, Map<String, String> parameters, Function<String,O> responseConverter) {
		return InvokationUtil.invoke(createRequestMessage(methodId, parameters),
				this::sendText,
				timeout,
				responseConverter,
				this::registerResponseHandler,
				this::unregisterResponseHandler
			);
	}
	
	/**
	 * Same path as sendMessage, but the converted result is discarded.
	 */
	protected void sendVoidMessage(long timeout, String methodId, Map<String, String> parameters) {
		InvokationUtil.invoke(createRequestMessage(methodId, parameters),
				this::sendText,
				timeout,
				VOID_CONVERTER,
				this::registerResponseHandler,
				this::unregisterResponseHandler
			);
	}

	@OnOpen
	public final void onWebSocketConnect(Session session) {
		this.session = session;
	}

	@OnMessage
	public final void receivedMessage(String message) {
		RPCResponseMessage response = messageParser.response(message);

		BiConsumer<String, String> consumer = responseHandlers.get(response.requestId());

		// No handler exists when the id was never registered or was already unregistered, for
		// example after a timeout; the response is logged and dropped.
		if (consumer == null) {
			getLogger().atWarning().log("Could not find receiver for '%s'. Maybe it already timed out.", response.requestId());
			return;
		}

		// Both strings go to the handler as they are; telling success from error is left to the
		// handler.
		consumer.accept(response.data(), response.error());
	}

}
