package at.bestsolution.rsd.rt.client;

import at.bestsolution.rsd.rt.rpc.RPCRequestMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class InvokationUtil {
	/**
	 * Sends the request and waits for its response
	 *
	 * @param request           the request
	 * @param sender            sends the text of the request
	 * @param timeout           the time in ms to wait for the response
	 * @param responseConverter converts the data of the response
	 * @param registerHandler   registers for a request id the handler of (data,
	 *                          errorText)
	 * @param unregisterHandler removes the handler of a request id
	 * @return the converted data
	 */
	public static <O> O invoke(RPCRequestMessage request, Consumer<String> sender, long timeout, Function<String, O> responseConverter, BiConsumer<String, BiConsumer<String, String>> registerHandler, Consumer<String> unregisterHandler) {
		CompletableFuture<String> response = new CompletableFuture<>();
		registerHandler.accept(request.id(), (data, errorText) -> {
			if (errorText != null) {
				response.completeExceptionally(new IllegalStateException(errorText));
			} else {
				response.complete(data);
			}
		});
		try {
			sender.accept(request.message());
			return responseConverter.apply(response.get(timeout, TimeUnit.MILLISECONDS));
		} catch (ExecutionException e) {
			throw (IllegalStateException) e.getCause();
		} catch (InterruptedException | TimeoutException e) {
			throw new IllegalStateException(e);
		} finally {
			unregisterHandler.accept(request.id());
		}
	}
}
