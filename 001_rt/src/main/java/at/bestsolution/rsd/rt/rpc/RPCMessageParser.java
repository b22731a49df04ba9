/*
 * Reads JSON text with the id, method and parameters keys, or the requestId, data and error keys,
 * back into message records, and keeps the original text in each record.
 */
package at.bestsolution.rsd.rt.rpc;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

/**
 * Reads the JSON text of RPC messages
 */
public class RPCMessageParser {
	public RPCRequestMessage request(String message) {
		JsonObject o = read(message);
		Map<String, String> parameters = new HashMap<>();
		JsonObject params = o.getJsonObject("parameters");
		if (params != null) {
			// getString with a null default gives null for parameters that are JSON null or not
			// strings, so nulls from the builder survive a round trip.
			params.keySet().forEach(k -> parameters.put(k, params.getString(k, null)));
		}
		// A missing or non-string id makes getString throw, while a missing method becomes null.
		return new RPCRequestMessage(o.getString("id"), o.getString("method", null), parameters, message);
	}

	public RPCResponseMessage response(String message) {
		JsonObject o = read(message);
		// an error response without a text is still an error
		String error = o.containsKey("error") ? o.getString("error", "") : null;
		return new RPCResponseMessage(o.getString("requestId"), o.getString("data", null), error, message);
	}

	private static JsonObject read(String message) {
		// Text that is not a JSON object makes readObject throw, and the reader is closed in
		// either case.
		try (JsonReader reader = Json.createReader(new StringReader(message))) {
			return reader.readObject();
		}
	}
}
