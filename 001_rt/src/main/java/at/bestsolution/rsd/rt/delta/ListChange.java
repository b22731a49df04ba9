/*
 * Describes a list edit as groups of additions and groups of removals, with separate element and
 * key types. Builder collects groups in call order, and build wraps them in Array instances inside
 * ListChangeImpl. ofAdditions and ofRemovals are one-group shortcuts. An index of -1 marks a group
 * without a position, which that group's index() reports as empty.
 */
package at.bestsolution.rsd.rt.delta;

import at.bestsolution.rsd.rt.Array;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

public interface ListChange<O, K> {

	public interface Add<T> {
		public OptionalInt index();
		public Array<T> elements();
	}

	public interface Remove<T> {
		public OptionalInt index();
		public Array<T> elements();
	}

	public static <O,K> ListChange<O,K> EMPTY() {
		// Shared raw-typed singleton, returned unchecked for any O and K.
		return ListChangeImpl.EMPTY;
	}

	@SafeVarargs
	public static <O,K> ListChange<O,K> ofAdditions( O ...elements) {
		return new Builder<O,K>().append(elements).build();
	}

	@SafeVarargs
	public static <O,K> ListChange<O,K> ofRemovals( K ...elements) {
		return new Builder<O,K>().remove(elements).build();
	}


	public Array<Add<O>> additions();
	public Array<Remove<K>> removals();

	/**
	 * @return true if the change is empty (no additions, no removals)
	 */
	public boolean isEmpty();

	public static class Builder<O,K> {
		private List<Add<O>> additions;
		private List<Remove<K>> removals;

		public Builder() {
			this.additions = new ArrayList<>();
			this.removals = new ArrayList<>();
		}

		@SafeVarargs
		public final Builder<O,K> insert(int idx, O...elements) {
			this.additions.add(new ListChangeImpl.AddImpl<O>(idx, elements));
			return this;
		}

		public final Builder<O,K> insert(int idx, Array<O> elements) {
			this.additions.add(new ListChangeImpl.AddImpl<O>(idx, elements));
			return this;
		}

		@SafeVarargs
		public final Builder<O,K> append(O...elements) {
			// append stores index -1, so index() on this group returns OptionalInt.empty().
			this.additions.add(new ListChangeImpl.AddImpl<O>(-1, elements));
			return this;
		}

		public final Builder<O,K> append(Array<O> elements) {
			this.additions.add(new ListChangeImpl.AddImpl<O>(-1, elements));
			return this;
		}

		@SafeVarargs
		public final Builder<O,K> remove(K...elements) {
			// Removals by key alone carry no position; remove(int, ...) records one instead.
			this.removals.add(new ListChangeImpl.RemoveImpl<>(-1, elements));
			return this;
		}

		public final Builder<O,K> remove(Array<K> elements) {
			this.removals.add(new ListChangeImpl.RemoveImpl<>(-1, elements));
			return this;
		}

		@SafeVarargs
		public final Builder<O,K> remove(int index, K...elements) {
			this.removals.add(new ListChangeImpl.RemoveImpl<>(index, elements));
			return this;
		}

		public final Builder<O,K> remove(int index, Array<K> elements) {
			this.removals.add(new ListChangeImpl.RemoveImpl<>(index, elements));
			return this;
		}

		public ListChange<O,K> build() {
			// Groups keep their call order. For example, append(a).remove(k) gives one addition
			// group and one removal group.
			return new ListChangeImpl<O,K>(Array.of(this.additions), Array.of(this.removals));
		}
	}

}
