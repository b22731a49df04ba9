package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;

/**
 * Value change for {@link Long} values
 */
public class LongValueChange implements ValueChange<Long>, Serializable {
	private static final long serialVersionUID = 1L;
	public Long value;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public Long value() {
		return value;
	}

}
