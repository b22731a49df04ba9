/*
 * Holds ISO text in the public value field and parses it lazily into a LocalTime, cached in time.
 */
package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;
import java.time.LocalTime;

/**
 * Value change for {@link LocalTime} values
 */
public class LocalTimeValueChange implements ValueChange<LocalTime>, Serializable {
	private static final long serialVersionUID = 1L;
	public String value;
	private LocalTime time;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public LocalTime value() {
		// Parses only once; a null value returns null, and malformed text throws
		// DateTimeParseException.
		if( value != null && time == null ) {
			this.time = LocalTime.parse(value);
		}
		return time;
	}

}
