/*
 * Message templates for filter parse errors; every constant except FILTER_TERMINATED_ABRUBTLY
 * takes a single %s argument, shown inside double quotes, so they are meant for String.format with
 * the offending text.
 */
package at.bestsolution.rsd.rt.util.internal;

public class Msg {
	public static final String FILTER_TERMINATED_ABRUBTLY = "Filter ended abruptly";
	public static final String FILTER_TRAILING_CHARACTERS = "Extraneous trailing characters at \"%s\"";
	public static final String FILTER_MISSING_LEFTPAREN = "Missing ''('' at \"%s\"";
	public static final String FILTER_MISSING_RIGHTPAREN = "Missing '')'' at \"%s\"";
	public static final String FILTER_INVALID_OPERATOR = "Invalid operator at \"%s\"";
	public static final String FILTER_MISSING_ATTR = "Missing attr at \"%s\"";
	public static final String FILTER_INVALID_VALUE = "Invalid value at \"%s\"";
	public static final String FILTER_MISSING_VALUE = "Missing value at \"%s\"";
	
}
