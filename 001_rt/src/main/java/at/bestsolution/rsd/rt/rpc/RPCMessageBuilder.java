/*
 * Writes request and response messages as JSON text and returns each in a message record along
 * with the values it was built from. Every request gets a new random UUID as its id. String values
 * that are null become JSON null, because the builder's add would otherwise throw a
 * NullPointerException.
 */
package at.bestsolution.rsd.rt.rpc;

import java.util.Map;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

/**
 * Writes the JSON text of RPC messages
 */
public class RPCMessageBuilder {
	public RPCRequestMessage request(String method, Map<String, String> parameters) {
		String id = UUID.randomUUID().toString();
		JsonObjectBuilder params = Json.createObjectBuilder();
		parameters.forEach((k, v) -> add(params, k, v));
		// This gives text such as {"id":"…","method":"find","parameters":{"q":"x"}}, where null
		// parameter values are written as null.
		JsonObjectBuilder message = add(Json.createObjectBuilder().add("id", id), "method", method).add("parameters", params);
		return new RPCRequestMessage(id, method, parameters, message.build().toString());
	}

	public RPCResponseMessage response(String requestId, String data) {
		// A normal response has the requestId and data keys but no error key, and the parser reads
		// that as no error.
		return new RPCResponseMessage(requestId, data, null, add(Json.createObjectBuilder().add("requestId", requestId), "data", data).build().toString());
	}

	public RPCResponseMessage responseError(String requestId, String errorText) {
		// An error response writes no data key, so on parsing its data comes back null.
		return new RPCResponseMessage(requestId, null, errorText, add(Json.createObjectBuilder().add("requestId", requestId), "error", errorText).build().toString());
	}

	private static JsonObjectBuilder add(JsonObjectBuilder builder, String name, String value) {
		return value == null ? builder.addNull(name) : builder.add(name, value);
	}
}
