package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;

/**
 * Value change for {@link Integer} values
 */
public class IntValueChange implements ValueChange<Integer>, Serializable {
	private static final long serialVersionUID = 1L;
	public Integer value;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public Integer value() {
		return value;
	}

}
