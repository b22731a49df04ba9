package at.bestsolution.rsd.rt.delta;

import java.io.Serializable;

/**
 * Value change for {@link Double} values
 */
public class DoubleValueChange implements ValueChange<Double>, Serializable {
	private static final long serialVersionUID = 1L;
	public Double value;

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ValueChange#value()
	 */
	@Override
	public Double value() {
		return value;
	}

}
