package at.bestsolution.rsd.rt.rpc;

import java.util.Map;

/**
 * A call of a remote method
 *
 * @param id        the unique id the response refers to
 * @param method    the method called
 * @param parameters the parameters of the call
 * @param message   the text sent
 */
public record RPCRequestMessage(String id, String method, Map<String, String> parameters, String message) {
}
