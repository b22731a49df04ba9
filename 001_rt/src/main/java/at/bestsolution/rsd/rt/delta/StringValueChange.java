/*
 * Serializable string change whose public field value is returned by value().
 */
package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;

public class StringValueChange implements ValueChange<String>, Serializable {
	private static final long serialVersionUID = 1L;
	public String value;
	@Override
	public String value() {
		return value;
	}
}
