/*
 * Builds an HTTP DELETE with no body: every parameter goes into the URI query string. Headers,
 * cookies and sending come from BaseApacheRequest.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import java.net.URISyntaxException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

public class ApacheDeleteRequest extends BaseApacheRequest {

	public ApacheDeleteRequest(HttpExecutor httpExecutor,String endpoint) {
		super(httpExecutor,endpoint);
	}

	@Override
	protected Request createRequest() throws URISyntaxException {
		final URIBuilder builder = new URIBuilder(endpoint);
		// Each deferred parameter feeds its name and string value to addParameter, so a repeated
		// name gives repeated query keys.
		for( Consumer<BiConsumer<String, String>> param : parameters ) {
			param.accept(builder::addParameter);
		}

		return Request.Delete(builder.build());
	}

}
