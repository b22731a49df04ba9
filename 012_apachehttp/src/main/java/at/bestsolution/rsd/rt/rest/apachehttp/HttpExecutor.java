/*
 * Sends a prepared fluent request; BaseApacheRequest passes every request it builds to execute.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import java.io.IOException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;

public interface HttpExecutor {
	boolean test(String endpoint, String resource);
	Response execute(Request request) throws IOException;
}
