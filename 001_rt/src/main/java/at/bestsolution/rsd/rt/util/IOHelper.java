/*
 * Reads an input stream fully into one string, with UTF-8 as the default charset.
 */
package at.bestsolution.rsd.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class IOHelper {
	public static String newString(InputStream inputStream) {
		return newString(inputStream, StandardCharsets.UTF_8);
	}
	
	public static String newString(InputStream inputStream, Charset charset) {
		InputStreamReader r = new InputStreamReader(inputStream, charset);
		// Reads in 1024-char chunks until read returns -1; only the len chars filled by each call
		// are appended.
		char[] buffer = new char[1024];
		StringBuilder target = new StringBuilder();
		int len;
		try {
			while ((len = r.read(buffer)) != -1) {
				target.append(buffer, 0, len);
			}
		} catch (IOException e) {
			// IOException is rethrown unchecked so callers need no throws clause.
			throw new IllegalStateException(e);
		}
		return target.toString();
	}
}
