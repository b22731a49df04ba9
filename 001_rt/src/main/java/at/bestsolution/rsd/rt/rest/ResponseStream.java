/*
 * Wraps a response's content as a FileStream, taking the MIME type from content-type, or
 * application/octet-stream if that header is absent, and the filename from content-disposition.
 */
package at.bestsolution.rsd.rt.rest;

import at.bestsolution.rsd.rt.FileStream;

import java.io.InputStream;
import java.util.Map;

public interface ResponseStream {
	public Map<String, String> headers();
	public InputStream getContent();
	
	static FileStream toFileStream(ResponseStream stream) {
		String mimeType = stream.headers().getOrDefault("content-type", "application/octet-stream");
		
		String filename = "";
		String dispoHeader = stream.headers().get("content-disposition");
		int idx;
		if (dispoHeader != null && (idx = dispoHeader.indexOf("filename=")) != -1) {
			// For attachment; filename="a.txt"; x=1, this yields a.txt; without the header, the
			// filename stays empty.
			filename = dispoHeader.substring(idx + "filename=".length()).split(";")[0].trim().replace("\"", "");
		}
		
		return FileStream.from(stream.getContent(), filename, mimeType);
	}
}
