/*
 * Helpers for building indented text: shared separators, format strings for property lines, and
 * rules that choose how completely a value is shown.
 */
package at.bestsolution.rsd.rt.util;

import at.bestsolution.rsd.rt.Array;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class StringUtil {
	public enum Completeness {
		MINIMAL,MEDIUM, MAX
	}

	public static final String COMMA = ", "; //$NON-NLS-1$
	public static final String IDENT = "    "; //$NON-NLS-1$

	public static final String DOUBLE_COLON = " : ";

	public static final TriFunction<Object, Object, String, Completeness> MAX_COMPLETE = (obj, val, attr) -> Completeness.MAX;

	/**
	 * Ignores the object and attribute: an Array value gets MEDIUM, anything else MINIMAL.
	 */
	public static final TriFunction<Object, Object, String, Completeness> DEFAULT_COMPLETE = (obj, val, attr) -> {
		if( val instanceof Array ) {
			return Completeness.MEDIUM;
		} else {
			return Completeness.MINIMAL;
		}
	};

	public static final String PROPERTY_FORMAT_WITH_IDENT = IDENT + "%s" //$NON-NLS-1$
	+ DOUBLE_COLON + "%s"; //$NON-NLS-1$

	public static final String PROPERTY_FORMAT = "%s" //$NON-NLS-1$
	+ DOUBLE_COLON + "%s"; //$NON-NLS-1$

	/**
	 * Indents every line except the first and ends each with a newline, so "a\nb" becomes "a\n
	 * b\n"; null or empty input yields an empty string.
	 */
	public static String identAllLines(String value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		}

		StringBuilder rv = new StringBuilder(value.length());
		BufferedReader r = new BufferedReader(new StringReader(value));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				// Tests the builder rather than a line counter, so only the first line stays
				// unindented, even when it is empty.
				if (rv.length() > 0) {
					rv.append(IDENT);
				}

				rv.append(line);
				rv.append("\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		return rv.toString();
	}
}
