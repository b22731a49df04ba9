/*
 * Wraps the value given at construction; isUndefined and isNull always report false, and getValue
 * returns that value.
 */
package at.bestsolution.rsd.rt.delta;

final class ObjectValueImpl<T> extends ValueImpl<T> {
	private final T value;

	ObjectValueImpl(T value) {
		this.value = value;
	}

	@Override
	public boolean isUndefined() {
		return false;
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	protected T getValue() {
		return value;
	}
}
