/*
 * Exposes an Apache HttpEntity as a ResponseStream. The body is read straight from the entity,
 * while headers are fetched from the supplier only when first asked for and then cached.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.rest.ResponseStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;

public class ApacheResponseStream implements ResponseStream {

	private final HttpEntity entity;
	private Map<String, String> header;
	private final Supplier<Map<String, String>> headerSupplier;

	public ApacheResponseStream(HttpEntity entity, Supplier<Map<String, String>> headerSupplier) {
		this.entity = entity;
		this.headerSupplier = headerSupplier;
	}

	@Override
	public Map<String, String> headers() {
		// After the first successful call the supplier is not asked again, and later calls return
		// the same unmodifiable map.
		if (header == null) {
			final Map<String, String> headerMap = headerSupplier.get();
			// Keys are lower-cased, so two headers differing only in case would make toMap throw
			// IllegalStateException.
			header = Collections
					.unmodifiableMap(headerMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toLowerCase(), e -> e.getValue())));
		}

		return header;
	}

	@Override
	public InputStream getContent() {
		try {
			return entity.getContent();
		} catch (UnsupportedOperationException | IOException e) {
			// Checked failures are wrapped as unchecked because getContent declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
	}

}
