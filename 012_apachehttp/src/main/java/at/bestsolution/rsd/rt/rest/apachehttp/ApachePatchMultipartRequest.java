/*
 * Builds a PATCH request with a UTF-8 multipart body. FileStream values become binary file parts,
 * and every other parameter becomes a text part. addParameter sorts values into these two groups,
 * and createRequest later reads both to assemble the body.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.FileStream;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class ApachePatchMultipartRequest extends BaseApacheRequest {
	/**
	 * Keyed by part name, so a second FileStream under the same name replaces the first.
	 */
	private Map<String, FileStream> fileStreams = new HashMap<>();

	public ApachePatchMultipartRequest(HttpExecutor httpExecutor,String endpoint) {
		super(httpExecutor,endpoint);
	}

	@Override
	public void addParameter(String name, Object value) {
		if( value instanceof FileStream) {
			fileStreams.put(name, (FileStream)value);
		} else {
			super.addParameter(name, value);
		}
	}

	@Override
	protected Request createRequest() throws URISyntaxException {
		final URIBuilder builder = new URIBuilder(endpoint);

		MultipartEntityBuilder bodyBuilder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8).setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		for( Map.Entry<String, FileStream> e : fileStreams.entrySet() ) {
			// Each file part uses the generic binary content type and the FileStream's own
			// filename.
			bodyBuilder.addBinaryBody(e.getKey(), e.getValue().getStream(), ContentType.DEFAULT_BINARY, e.getValue().filename());
		}
		for( Consumer<BiConsumer<String, String>> p : parameters ) {
			p.accept(bodyBuilder::addTextBody);
		}
		// The URI is the bare endpoint with no query string, because all non-file values travel in
		// the body.
		return Request.Patch(builder.build()).body(bodyBuilder.build());
	}

}
