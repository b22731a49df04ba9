/*
 * Reads named fields from a RESTEasy multipart form map, where each name maps to a list of parts
 * and only the first part is read. The typed readers go through the string reader, return their
 * default (0, false or null) when the field is absent, and otherwise parse with the standard
 * wrapper parsers, so malformed text throws their runtime exceptions. The stream reader takes the
 * first part's body as a stream and a file name from its Content-Disposition header. I/O failures
 * are rethrown as IllegalStateException.
 */
package at.bestsolution.rsd.rt.rs.resteasy;

import at.bestsolution.rsd.rt.FileStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;

public class MultiPartUtil {
	/**
	 * Returns null for a missing name or an empty list; otherwise the first part's whole body as
	 * text.
	 */
	public static String extractParameter(Map<String, List<InputPart>> data, String parameterName) {
		List<InputPart> parts = data.get(parameterName);
		if (parts == null || parts.isEmpty()) {
			return null;
		}

		try {
			return parts.get(0).getBodyAsString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Quotes are stripped so the name fits inside a quoted header value; for example, a"b.txt
	 * becomes ab.txt.
	 */
	public static String encodeFilenameForHeader(String filename) {
		if (filename == null) {
			return "unknown";
		}
		return filename.replace("\"", "");
	}

	public static <T> T extractParameter(Map<String, List<InputPart>> data, String parameterName, Function<String, T> converter) {
		return extractParameter(data, parameterName,converter, null);
	}
	
	public static <T> T extractParameter(Map<String, List<InputPart>> data, String parameterName, Function<String, T> converter, T defaultValue) {
		String rv = extractParameter(data, parameterName);
		// The converter runs only on present values; the default is returned unconverted.
		return rv == null ? defaultValue : converter.apply(rv);
	}

	public static int extractIntParameter(Map<String, List<InputPart>> data, String parameterName) {
		return extractIntParameter(data, parameterName, 0);
	}
	
	public static int extractIntParameter(Map<String, List<InputPart>> data, String parameterName, int defaultValue) {
		String rv = extractParameter(data, parameterName);
		return rv == null ? defaultValue : Integer.parseInt(rv);
	}

	public static double extractDoubleParameter(Map<String, List<InputPart>> data, String parameterName) {
		return extractDoubleParameter(data,parameterName,0);
	}
	
	public static double extractDoubleParameter(Map<String, List<InputPart>> data, String parameterName, double defaultValue) {
		String rv = extractParameter(data, parameterName);
		return rv == null ? defaultValue : Double.parseDouble(rv);
	}
	
	public static long extractLongParameter(Map<String, List<InputPart>> data, String parameterName) {
		return extractLongParameter(data, parameterName, 0);
	}
	
	public static long extractLongParameter(Map<String, List<InputPart>> data, String parameterName, long defaultValue) {
		String rv = extractParameter(data, parameterName);
		return rv == null ? defaultValue : Long.parseLong(rv);
	}
	
	public static boolean extractBooleanParameter(Map<String, List<InputPart>> data, String parameterName) {
		return extractBooleanParameter(data,parameterName,false);
	}

	public static boolean extractBooleanParameter(Map<String, List<InputPart>> data, String parameterName, boolean defaultValue) {
		String rv = extractParameter(data, parameterName);
		return rv == null ? defaultValue : Boolean.parseBoolean(rv);
	}
	
	public static FileStream extractStreamParameter(Map<String, List<InputPart>> data, String parameterName) {
		List<InputPart> parts = data.get(parameterName);
		if (parts == null || parts.isEmpty()) {
			return null;
		}

		InputPart p = parts.get(0);
		InputStream stream;
		try {
			stream = p.getBody(InputStream.class, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		
		// Without this header or a filename attribute, the method returns null even though the
		// body stream was already obtained.
		String contentHeader = p.getHeaders().getFirst("Content-Disposition");
		
		if (contentHeader != null) {
			String[] headerParts = contentHeader.split(";");
			for (String part : headerParts) {
				// This also matches filename*, so whichever of the two attributes comes first
				// wins.
				if (part.trim().startsWith("filename")) {
					String val = part.substring(part.indexOf('=') + 1).trim();
					if (val.startsWith("\"")) {
						val = val.substring(1);
					}

					if (val.endsWith("\"")) {
						val = val.substring(0, val.length()-1);
					}

					if (part.trim().startsWith("filename*")) {
						// extended value: charset'language'percent-encoded name
						int charsetEnd = val.indexOf('\'');
						// For UTF-8''a+b%20c.txt, the charset is the text before the first
						// apostrophe and the name is the text after the second. Plus signs become
						// %2B first so URLDecoder keeps them rather than turning them into spaces,
						// giving "a+b c.txt".
						val = URLDecoder.decode(val.substring(val.indexOf('\'', charsetEnd + 1) + 1).replace("+", "%2B"), Charset.forName(val.substring(0, charsetEnd)));
					}
					
					return FileStream.from(stream,val);
				}
			}
		}

		return null;
	}
}
