/*
 * Serializable holder behind ListChange that stores the addition and removal groups as given and
 * returns them unchanged. AddImpl and RemoveImpl each keep an index and an element Array, built
 * from either a plain array or an Array. A negative index means the group has no position. isEmpty
 * and toString both check whether both group arrays are empty.
 */
package at.bestsolution.rsd.rt.delta;

import at.bestsolution.rsd.rt.Array;

import java.io.Serializable;
import java.util.OptionalInt;

class ListChangeImpl<O,K> implements ListChange<O,K>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Raw-typed shared empty change; ListChange.EMPTY returns it for any type arguments.
	 */
	static final ListChangeImpl EMPTY = new ListChangeImpl(Array.empty(), Array.empty());

	private final Array<Add<O>> additions;
	private final Array<Remove<K>> removals;

	public ListChangeImpl(Array<Add<O>> additions, Array<Remove<K>> removals) {
		this.additions = additions;
		this.removals = removals;
	}

	/* (non-Javadoc)
	 * @see at.bestsolution.rsd.rt.delta.ListChange#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return additions.isEmpty() && removals.isEmpty();
	}

	@Override
	public Array<Add<O>> additions() {
		return additions;
	}

	@Override
	public Array<Remove<K>> removals() {
		return removals;
	}

	public String toString() {
		// An empty change prints as ListChange(empty) instead of listing two empty arrays.
		if( additions.isEmpty() && removals.isEmpty() ) {
			return "ListChange(empty)";
		} else {
			return String.format("ListChange(additions: %s, removals: %s)", additions, removals);
		}
	}

	public static class AddImpl<O> implements Add<O>, Serializable {
		private static final long serialVersionUID = 1L;
		private final int index;
		private final Array<O> elements;

		/**
		 * Plain arrays are wrapped through Array.of, so both constructors end with an Array field.
		 */
		public AddImpl(int index, O[] elements) {
			this.index = index;
			this.elements = Array.of(elements);
		}

		public AddImpl(int index, Array<O> elements) {
			this.index = index;
			this.elements = elements;
		}

		@Override
		public Array<O> elements() {
			return elements;
		}

		@Override
		public OptionalInt index() {
			// Any negative index, not just -1, maps to empty. For example, 3 gives
			// OptionalInt.of(3) and -5 gives empty.
			return index < 0 ? OptionalInt.empty() : OptionalInt.of(index);
		}
	}

	public static class RemoveImpl<O> implements Remove<O>, Serializable {
		private static final long serialVersionUID = 1L;
		private final int index;
		private final Array<O> elements;

		public RemoveImpl(int index, O[] elements) {
			this.index = index;
			this.elements = Array.of(elements);
		}

		public RemoveImpl(int index, Array<O> elements) {
			this.index = index;
			this.elements = elements;
		}

		@Override
		public Array<O> elements() {
			return elements;
		}

		@Override
		public OptionalInt index() {
			return index < 0 ? OptionalInt.empty() : OptionalInt.of(index);
		}
	}

}
