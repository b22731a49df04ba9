/*
 * Builds an HTTP PATCH, either with a JSON body through ApachePostRequest's serializer or with a
 * UTF-8 form body. The JSON path works because the parent builds its request through newRequest,
 * which this class overrides to return a PATCH.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.rest.Request;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.utils.URIBuilder;

public class ApachePatchRequest extends ApachePostRequest implements Request {
	/**
	 * A separate copy of the flag is needed because the parent's field is private; both hold the
	 * same constructor value.
	 */
	private final boolean useJSON;

	public ApachePatchRequest(HttpExecutor httpExecutor,String endpoint, boolean useJSON) {
		super(httpExecutor,endpoint, useJSON);
		this.useJSON = useJSON;
	}

	@Override
	protected org.apache.http.client.fluent.Request createRequest() throws URISyntaxException {
		if( useJSON ) {
			return super.createRequest();
		}
		final URIBuilder builder = new URIBuilder(endpoint);
		Form form = Form.form();
		for( Consumer<BiConsumer<String, String>> param : parameters ) {
			param.accept(form::add);
		}
		return org.apache.http.client.fluent.Request.Patch(builder.build()).bodyForm(form.build(), StandardCharsets.UTF_8);
	}

	@Override
	protected org.apache.http.client.fluent.Request newRequest(URI uri) {
		return org.apache.http.client.fluent.Request.Patch(uri);
	}
}
