/*
 * Holds ISO text in the public value field and parses it lazily into a LocalDateTime, cached in
 * time.
 */
package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Value change for {@link LocalDateTime} values
 */
public class LocalDateTimeValueChange implements ValueChange<LocalDateTime>, Serializable {
	private static final long serialVersionUID = 1L;
	public String value;
	private LocalDateTime time;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public LocalDateTime value() {
		// Parses only once; a null value returns null, and malformed text throws
		// DateTimeParseException.
		if( value != null && time == null ) {
			this.time = LocalDateTime.parse(value);
		}
		return time;
	}

}
