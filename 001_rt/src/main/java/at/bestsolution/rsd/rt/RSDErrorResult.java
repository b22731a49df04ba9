/*
 * Serializable, mutable holder pairing a status code, a long error code and an error text, all set
 * through the one constructor.
 */
package at.bestsolution.rsd.rt;

import java.io.Serializable;

public class RSDErrorResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public int statusCode;
	public long errorCode;
	public String errorText;
	
	public RSDErrorResult(int statusCode, long errorCode, String errorText) {
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.errorText = errorText;
	}
}
