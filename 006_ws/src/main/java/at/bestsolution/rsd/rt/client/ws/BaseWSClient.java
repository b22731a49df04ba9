package at.bestsolution.rsd.rt.client.ws;

import at.bestsolution.rsd.rt.rpc.RPCMessageBuilder;
import at.bestsolution.rsd.rt.rpc.RPCMessageParser;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.websocket.DeploymentException;
import javax.websocket.WebSocketContainer;

public abstract class BaseWSClient<T extends BaseWSClientEndpoint> {

	private WebSocketContainer container;

	private String						endpointHost;
	private String						endpointPath;
	private RPCMessageBuilder			messageBuilder;
	private RPCMessageParser			messageParser;
	/**
	 * Volatile so the unsynchronized read at the top of getEndpoint sees an endpoint that has been
	 * fully set by another thread.
	 */
	private volatile T					endpoint;

	@Inject
	public void setWebSocketContainer(WebSocketContainer container) {
		this.container = container;
	}

	@Inject
	public void setEndpointHost(@Named("endpointHost") String endpointHost) {
		this.endpointHost = endpointHost;
	}

	@Inject
	public void setEndpointPath(@Named("endpointPath") String endpointPath) {
		this.endpointPath = endpointPath;
	}

	@Inject
	public void setRPCMessageBuilder(RPCMessageBuilder messageBuilder) {
		this.messageBuilder = messageBuilder;
	}

	protected RPCMessageBuilder getMessageBuilder() {
		return messageBuilder;
	}

	@Inject
	public void setRPCMessageParser(RPCMessageParser messageParser) {
		this.messageParser = messageParser;
	}

	protected RPCMessageParser getMessageParser() {
		return messageParser;
	}
	
	protected abstract T createEndpoint();

	public T getEndpoint() {

		// Optimistic lock
		T ep = this.endpoint;
		if (ep != null) {
			return ep;
		}

		synchronized (this) {

			// Checked again inside the lock because another thread may have connected while this
			// one waited; without this check a second connection would be opened.
			if (this.endpoint == null) {

				T localEndpoint = createEndpoint();

				try {
					this.container.connectToServer(localEndpoint, URI.create("ws://" + this.endpointHost + "/" + this.endpointPath));
					// Assigned only after connectToServer succeeds, so a failed connect leaves the
					// field null and the next call tries again.
					this.endpoint = localEndpoint;
				} catch (DeploymentException | IOException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		return this.endpoint;
	}

}
