/*
 * Holds the state every request kind shares (parameters, declared types, headers and cookies) and
 * runs the send cycle. Subclasses implement only createRequest, which turns the parameter list
 * into a fluent request. invokeRequest then adds headers and cookies, passes the request to the
 * HttpExecutor, and returns a ResponseStream or throws. execute runs this on the caller's thread;
 * call runs it asynchronously.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.RSDException;
import at.bestsolution.rsd.rt.rest.Request;
import at.bestsolution.rsd.rt.rest.ResponseStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Response;
import org.apache.http.util.EntityUtils;

public abstract class BaseApacheRequest implements Request {
	protected final String endpoint;
	/**
	 * Holds a parameter's declared Java type and its list flag; the JSON serializer uses them to
	 * choose quoting and arrays.
	 */
	public static class TypeInfo {
		final Class<?> clazz;
		final boolean multi;
		public TypeInfo(Class<?> clazz, boolean multi) {
			this.clazz = clazz;
			this.multi = multi;
		}
	}
	/**
	 * Each entry is deferred: it receives a sink and feeds its name and string value to it. The
	 * same list can therefore fill a query string, a form, multipart text parts or a JSON map.
	 */
	protected final List<Consumer<BiConsumer<String,String>>> parameters = new ArrayList<>();
	protected final Map<String,TypeInfo> typeInfo = new HashMap<>();
	private Map<String,String> headerMap = new HashMap<>();
	private final List<String> cookies = new ArrayList<>();
	private final HttpExecutor httpExecutor;

	public BaseApacheRequest(HttpExecutor httpExecutor, String endpoint) {
		this.endpoint = endpoint;
		this.httpExecutor = httpExecutor;
	}

	public void registerType(String name, Class<?> type, boolean list) {
		typeInfo.put(name, new TypeInfo(type, list));
	}

	/**
	 * Null values are skipped. Others are stored as name=value and later joined with "; " into a
	 * single Cookie header, for example a=1; b=2.
	 */
	public void addCookie(String name, Object value) {
		if( value != null ) {
			cookies.add(name + "=" + value);
		}
	}

	public void setHeader(String name, String value) {
		headerMap.put(name, value);
	}

	@Override
	public void addParameter(String name, Object value) {
		if( value != null ) {
			this.parameters.add(keyValue->{
				keyValue.accept(name, Objects.toString(value));
			});
		}
	}

	@Override
	public void addParameter(String name, Consumer<OutputStream> writer) {
		// The writer runs again each time the list is consumed, and its bytes are decoded as
		// UTF-8.
		this.parameters.add(keyValue->{
			try(ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
				writer.accept(stream);
				stream.flush();
				keyValue.accept(name, new String(stream.toByteArray(), StandardCharsets.UTF_8));
			} catch( IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Override
	public CompletableFuture<ResponseStream> call() {
		return CompletableFuture.supplyAsync(this::invokeRequest);
	}

	@Override
	public CompletableFuture<ResponseStream> call(Executor executor) {
		return CompletableFuture.supplyAsync(this::invokeRequest,executor);
	}

	@Override
	public ResponseStream execute(){
		return invokeRequest();
	}

	private ResponseStream invokeRequest() {
		try {
			final org.apache.http.client.fluent.Request request = createRequest();
			for( Map.Entry<String, String> e : headerMap.entrySet() ) {
				request.addHeader(e.getKey(), e.getValue());
			}
			if( ! cookies.isEmpty() ) {
				request.addHeader("Cookie", String.join("; ", cookies));
			}

			final Response resp = httpExecutor.execute(request);

			HttpResponse httpResponse = resp.returnResponse();
			// Integer division by 100 keeps only the status class. 204 gives 2 and passes. 404
			// gives 4 and fails, with the reason phrase as the message and an RSDException cause
			// holding the status code and body text.
			if( httpResponse.getStatusLine().getStatusCode() / 100 != 2 ) {
				HttpEntity entity = httpResponse.getEntity();
				RSDException ex = new RSDException(httpResponse.getStatusLine().getStatusCode(), entity != null ? EntityUtils.toString(entity) : "");
				throw new IllegalStateException(httpResponse.getStatusLine().getReasonPhrase(),ex);
			}

			// Response headers are collected only when the supplier is called. A repeated header
			// name has its values joined with a comma, so two Set-Cookie values a and b become "a,
			// b".
			return new ApacheResponseStream(httpResponse.getEntity(), ()->Stream.of(httpResponse.getAllHeaders()).collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (a, b) -> a + ", " + b)));
		} catch (URISyntaxException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected abstract org.apache.http.client.fluent.Request createRequest() throws URISyntaxException;

}
