/*
 * Supplies an OpenTracing Tracer under a string id, plus a helper that turns a flat JSON object of
 * strings into a span context map.
 */
package at.bestsolution.rsd.rt.opentracing;

import io.opentracing.Tracer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public interface TraceProvider {
	public String getId();
	public Tracer getTracer();

	public default Map<String,String> spanContextMap(String jsonString) {
		try(JsonReader reader = Json.createReader(new StringReader(jsonString))) {
			JsonObject jsonObject = reader.readObject();
			Map<String,String> map = new HashMap<>(jsonObject.size());

			// Every value is cast to JsonString, so a number, boolean, null, array or nested
			// object value throws ClassCastException.
			jsonObject.entrySet().forEach(e -> map.put(e.getKey(), ((JsonString) e.getValue()).getString()));

			return map;
		}
	}
}
