/*
 * Builds an HTTP PUT. With JSON on, it reuses ApachePostRequest's serializer through the
 * newRequest override; with JSON off, it sends the parameters as a UTF-8 form body.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

public class ApachePutRequest extends ApachePostRequest {

	/**
	 * A separate copy of the flag is needed because the parent's field is private.
	 */
	private final boolean useJSON;

	public ApachePutRequest(HttpExecutor httpExecutor, String endpoint,boolean useJSON) {
		super(httpExecutor, endpoint, useJSON);
		this.useJSON = useJSON;
	}

	@Override
	protected Request createRequest() throws URISyntaxException {
		if( useJSON ) {
			return super.createRequest();
		}
		final URIBuilder builder = new URIBuilder(endpoint);
		Form form = Form.form();
		// In form mode nothing goes into the query string; every value goes into the body.
		for( Consumer<BiConsumer<String, String>> param : parameters ) {
			param.accept(form::add);
		}
		return Request.Put(builder.build()).bodyForm(form.build(), StandardCharsets.UTF_8);
	}

	@Override
	protected Request newRequest(URI uri) {
		return Request.Put(uri);
	}

}
