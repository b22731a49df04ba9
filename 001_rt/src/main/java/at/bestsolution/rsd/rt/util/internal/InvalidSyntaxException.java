package at.bestsolution.rsd.rt.util.internal;

/**
 * Thrown when an LDAP filter can not be read
 */
public class InvalidSyntaxException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidSyntaxException(String message) {
		super(message);
	}
}
