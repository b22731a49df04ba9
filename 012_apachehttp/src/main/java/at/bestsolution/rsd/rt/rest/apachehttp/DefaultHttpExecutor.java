/*
 * OSGi component that accepts every endpoint and resource and runs the Apache fluent request
 * directly, returning its response.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import java.io.IOException;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.osgi.service.component.annotations.Component;

@Component
public class DefaultHttpExecutor implements HttpExecutor {

	@Override
	public boolean test(String endpoint, String resource) {
		return true;
	}

	@Override
	public Response execute(Request request) throws IOException {
		// Any IOException from the request reaches the caller unchanged.
		return request.execute();
	}
}
