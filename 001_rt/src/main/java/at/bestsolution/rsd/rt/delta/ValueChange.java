/*
 * A read-only holder of a changed value. of wraps any value, including null, in a private local
 * class.
 */
package at.bestsolution.rsd.rt.delta;

public interface ValueChange<T> {
	public T value();

	static <T> ValueChange<T> of(T value) {
		class ValueChangeImpl<O> implements ValueChange<O> {
			private O value;

			public ValueChangeImpl(O value) {
				this.value = value;
			}

			public O value() {
				return value;
			}
		}

		return new ValueChangeImpl<T>(value);
	}
}
