package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;

/**
 * Value change for {@link Boolean} values
 */
public class BooleanValueChange implements ValueChange<Boolean>, Serializable {
	private static final long serialVersionUID = 1L;
	public Boolean value;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public Boolean value() {
		return value;
	}

}
