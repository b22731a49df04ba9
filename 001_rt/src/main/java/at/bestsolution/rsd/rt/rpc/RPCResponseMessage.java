package at.bestsolution.rsd.rt.rpc;

/**
 * The answer to an {@link RPCRequestMessage}
 *
 * @param requestId the id of the request answered
 * @param data      the result
 * @param error     the error text of an error response, null in a normal
 *                  response
 * @param message   the text sent
 */
public record RPCResponseMessage(String requestId, String data, String error, String message) {
}
