package at.bestsolution.rsd.rt.rpc;

/**
 * The answer to an {@link RPCRequestMessage}
 *
 * @param requestId the id of the request answered
 * @param data      the result, or the error text of an error response
 * @param message   the text sent
 */
public record RPCResponseMessage(String requestId, String data, String message) {
}
