/*
 * Holds ISO text in the public value field and parses it lazily into a LocalDate, cached in date.
 */
package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Value change for {@link LocalDate} values
 */
public class LocalDateValueChange implements ValueChange<LocalDate>, Serializable {
	private static final long serialVersionUID = 1L;
	public String value;
	private LocalDate date;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public LocalDate value() {
		// Parses only once; a null value returns null, and malformed text throws
		// DateTimeParseException.
		if( value != null && date == null ) {
			this.date = LocalDate.parse(value);
		}
		return date;
	}

}
