/*
 * Creates a request for a URL per HTTP verb, with separate multipart variants for POST and PATCH.
 */
package at.bestsolution.rsd.rt.rest;

public interface RequestFactory {
	public Request get(String url);
	public Request patchMultipart(String url);
	public Request patch(String url);
	public Request put(String url);
	public Request post(String url);
	public Request postMultipart(String url);
	public Request delete(String url);
}
