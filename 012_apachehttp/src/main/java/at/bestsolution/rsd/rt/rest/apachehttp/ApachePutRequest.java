package at.bestsolution.rsd.rt.rest.apachehttp;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;

public class ApachePutRequest extends BaseApacheRequest {

	private final boolean useJSON;

	public ApachePutRequest(HttpExecutor httpExecutor, String endpoint,boolean useJSON) {
		super(httpExecutor, endpoint);
		this.useJSON = useJSON;
	}

	@Override
	protected Request createRequest() throws URISyntaxException {
		final URIBuilder builder = new URIBuilder(endpoint);
		Form form = Form.form();
		for( Consumer<BiConsumer<String, String>> param : parameters ) {
			param.accept(form::add);
		}
		return Request.Put(builder.build()).bodyForm(form.build(), StandardCharsets.UTF_8);
	}

}
