/*
 * An OSGi component that creates one request object per HTTP method, all sharing the HttpExecutor
 * the framework injects. Whether POST, PUT and PATCH send JSON or form bodies is fixed once for
 * the whole JVM by a system property.
 */
package at.bestsolution.rsd.rt.rest.apachehttp;

import at.bestsolution.rsd.rt.rest.Request;
import at.bestsolution.rsd.rt.rest.RequestFactory;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

@Component
public class ApacheRequestFactory implements RequestFactory {

	private HttpExecutor httpExecutor;

	/**
	 * The reference is mandatory, so the component activates only once an executor is bound;
	 * unsetHttpExecutor clears the field.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	public void setHttpExecutor(HttpExecutor httpExecutor) {
		this.httpExecutor = httpExecutor;
	}

	public void unsetHttpExecutor(HttpExecutor httpExecutor) {
		this.httpExecutor = null;
	}


	private static final String TRANSFER_TYPE_FORM = "FORM";
	private static final String TRANSFER_TYPE_JSON = "JSON";
	/**
	 * Read once at class load. Only the exact value JSON turns on JSON bodies, so json or any
	 * other value means form encoding.
	 */
	private static final String TRANSFER_TYPE = System.getProperty("rsd.rest-transfer-type",TRANSFER_TYPE_FORM);

	public Request get(String url) {
		return new ApacheGetRequest(httpExecutor,url);
	}

	@Override
	public Request patch(String url) {
		return new ApachePatchRequest(httpExecutor,url, TRANSFER_TYPE.equals(TRANSFER_TYPE_JSON));
	}

	@Override
	public Request post(String url) {
		return new ApachePostRequest(httpExecutor,url, TRANSFER_TYPE.equals(TRANSFER_TYPE_JSON));
	}

	@Override
	public Request delete(String url) {
		return new ApacheDeleteRequest(httpExecutor,url);
	}

	@Override
	public Request patchMultipart(String url) {
		return new ApachePatchMultipartRequest(httpExecutor,url);
	}

	@Override
	public Request postMultipart(String url) {
		return new ApachePostMultipartRequest(httpExecutor,url);
	}

	@Override
	public Request put(String url) {
		return new ApachePutRequest(httpExecutor, url, TRANSFER_TYPE.equals(TRANSFER_TYPE_JSON));
	}

}
