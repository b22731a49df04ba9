/*
 * Turns the endpoint and the stored parameters into a fluent GET request, with every parameter
 * sent in the query string.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.rest.Request;

import java.net.URISyntaxException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.utils.URIBuilder;

public class ApacheGetRequest extends BaseApacheRequest implements Request {

	public ApacheGetRequest(HttpExecutor httpExecutor,String endpoint) {
		super(httpExecutor,endpoint);
	}

	@Override
	protected org.apache.http.client.fluent.Request createRequest() throws URISyntaxException {
		final URIBuilder builder = new URIBuilder(endpoint);
		for( Consumer<BiConsumer<String, String>> param : parameters ) {
			// Each stored parameter is a callback; handing it addParameter makes it append its
			// name/value pairs to the URI.
			param.accept(builder::addParameter);
		}

		return org.apache.http.client.fluent.Request.Get(builder.build());
	}
}
