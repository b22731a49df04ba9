/*
 * Checks the delta value wrappers and the ListChange builder. A wrapper is in one of three states:
 * a present value, NULL or UNDEFINED. Mapping keeps NULL and UNDEFINED as they are, and each
 * callback runs only in the states its name allows. Reading a value where there is none throws
 * IllegalStateException. ListChange records additions and removals, each with or without an index.
 */
package at.bestsolution.rsd.rt;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.delta.BooleanValue;
import at.bestsolution.rsd.rt.delta.DoubleValue;
import at.bestsolution.rsd.rt.delta.IntValue;
import at.bestsolution.rsd.rt.delta.ListChange;
import at.bestsolution.rsd.rt.delta.LocalDateValueChange;
import at.bestsolution.rsd.rt.delta.LongValue;
import at.bestsolution.rsd.rt.delta.Value;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

class DeltaTest {
	@Test
	void values() {
		Value<String> v = Value.of("ab");
		assertEquals(2, v.map(String::length).value());
		assertEquals(2, v.mapToInt(String::length).intValue());
		// Value.of(null) collapses into the shared NULL instance instead of a present value that
		// holds null.
		assertSame(Value.NULL(), Value.of(null));
		assertNull(Value.NULL().value());
		// UNDEFINED has no value at all, so value() throws, while NULL returns null.
		assertThrows(IllegalStateException.class, () -> Value.UNDEFINED().value());
		assertTrue(Value.<String>UNDEFINED().map(String::length).isUndefined());
		assertTrue(Value.<String>NULL().mapToInt(String::length).isNull());

		List<Object> seen = new ArrayList<>();
		v.ifPresent(seen::add);
		Value.NULL().ifPresent(seen::add);
		Value.NULL().ifDefined(seen::add);
		Value.UNDEFINED().ifDefined(seen::add);
		// ifPresent ran only for "ab", and ifDefined ran for NULL with null but not for UNDEFINED,
		// so the list holds "ab" and then null.
		assertEquals(Arrays.asList("ab", null), seen);

		seen.clear();
		// The primitive ifDefined takes the value to pass on when the state is NULL: here -1 goes
		// to the consumer, UNDEFINED passes nothing, and a present 3 passes 3.
		IntValue.NULL().ifDefined(-1, seen::add);
		IntValue.UNDEFINED().ifDefined(-2, seen::add);
		IntValue.of(3).ifDefined(-1, seen::add);
		LongValue.NULL().ifDefined(-1L, seen::add);
		DoubleValue.NULL().ifDefined(-1.5, seen::add);
		BooleanValue.NULL().ifDefined(true, seen::add);
		BooleanValue.UNDEFINED().ifDefined(true, seen::add);
		// NULL has nothing present, so this adds nothing; the expected list holds only the five
		// values from the ifDefined calls.
		IntValue.NULL().ifPresent((int i) -> seen.add(i));
		assertEquals(List.of(-1, 3, -1L, -1.5, true), seen);

		assertEquals("6", IntValue.of(3).map((int i) -> i * 2).mapToObj(Integer::toString).value());
		assertEquals("4", LongValue.of(4).mapToObj(Long::toString).value());
		assertTrue(IntValue.NULL().mapToObj(Integer::toString).isNull());
		assertTrue(DoubleValue.UNDEFINED().mapToObj(Double::toString).isUndefined());
		// A primitive NULL has no int to give, so intValue throws just as value() does for
		// UNDEFINED.
		assertThrows(IllegalStateException.class, () -> IntValue.NULL().intValue());

		LocalDateValueChange change = new LocalDateValueChange();
		// The field holds ISO text, and value() parses it into a LocalDate.
		change.value = "2024-02-29";
		assertEquals(LocalDate.of(2024, 2, 29), change.value());
	}

	@Test
	void listChanges() {
		// insert records index 2 with two elements, append and remove without an index record an
		// empty OptionalInt, and remove(1, "e") records index 1; each side keeps the order of the
		// calls.
		ListChange<String, String> change = new ListChange.Builder<String, String>()
				.insert(2, "a", "b").append("c").remove("d").remove(1, "e").build();
		assertFalse(change.isEmpty());
		assertEquals(OptionalInt.of(2), change.additions().get(0).index());
		assertEquals(List.of("a", "b"), change.additions().get(0).elements().toList());
		assertEquals(OptionalInt.empty(), change.additions().get(1).index());
		assertEquals(OptionalInt.empty(), change.removals().get(0).index());
		assertEquals(OptionalInt.of(1), change.removals().get(1).index());
		assertEquals(List.of("e"), change.removals().get(1).elements().toList());

		// The one-sided factories fill one list and leave the other empty.
		ListChange<String, Integer> additions = ListChange.ofAdditions("x");
		assertEquals(List.of("x"), additions.additions().get(0).elements().toList());
		assertTrue(additions.removals().isEmpty());
		ListChange<String, Integer> removals = ListChange.ofRemovals(7);
		assertEquals(List.of(7), removals.removals().get(0).elements().toList());
		assertTrue(ListChange.EMPTY().isEmpty());
	}
}
