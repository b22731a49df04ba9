/*
 * Checks Array and its int, long and double variants for construction, equality, hashing and list
 * views, and checks Ref for parsing and printing its id@etag text form. Each check builds values
 * with the static factories and compares them with each other, so equality must hold across
 * different factory paths and between primitive and boxed implementations.
 */
package at.bestsolution.rsd.rt;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.Array.DoubleArray;
import at.bestsolution.rsd.rt.Array.IntArray;
import at.bestsolution.rsd.rt.Array.LongArray;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class ArrayRefTest {
	@Test
	void arrays() {
		Array<String> a = Array.of(List.of("a", "b"));
		assertEquals(Array.of("a", "b"), a);
		assertEquals(a, Stream.of("a", "b").collect(Array.toArray()));
		// The empty factories are compared with assertSame, so each empty variant must be one
		// shared instance, not just an equal one.
		assertSame(Array.empty(), Array.of());
		assertSame(Array.emptyInt(), IntArray.of());
		assertSame(Array.emptyLong(), LongArray.of());
		assertSame(Array.emptyDouble(), DoubleArray.of());
		assertEquals(List.of("A", "B"), a.mapTo(String::toUpperCase));
		assertEquals(List.of("a", "b"), a.toList());
		// The list from toList accepts set, yet get(0) still returns "a" afterwards, so changing
		// that list must not reach the array.
		a.toList().set(0, "x");
		assertEquals("a", a.get(0));
		assertTrue(Array.computeDeepEquals(a, Array.of("a", "b"), String::equals));
		assertEquals(Array.computeDeepHashCode(Array.of("a", "b"), String::hashCode), a.deepHashCode(String::hashCode));

		IntArray i = IntArray.of(1, 2);
		assertTrue(IntArray.computeDeepEquals(i, IntArray.of(1, 2)));
		// A null operand makes computeDeepEquals return false rather than throw; the matching hash
		// helper returns 0 for null.
		assertFalse(IntArray.computeDeepEquals(null, i));
		assertEquals(IntArray.of(1, 2).deepHashCode(), IntArray.computeDeepHashCode(i));
		assertEquals(0, IntArray.computeDeepHashCode(null));
		assertTrue(LongArray.computeDeepEquals(LongArray.of(3L), LongArray.of(3L)));
		assertEquals(LongArray.of(3L).deepHashCode(), LongArray.computeDeepHashCode(LongArray.of(3L)));
		assertTrue(DoubleArray.computeDeepEquals(DoubleArray.of(.5), DoubleArray.of(.5)));
		assertFalse(DoubleArray.of(.5).deepEquals(DoubleArray.of(.6)));

		// equal across implementations
		assertEquals(Array.of(1, 2), i);
		// Equality holds in both directions: a boxed Array of 1 and 2 and an IntArray of 1 and 2
		// are equal whichever one is asked.
		assertEquals(i, Array.of(1, 2));
		assertEquals(List.of(1, 2), i.toList());
		assertEquals(3, i.stream().mapToInt(Integer::intValue).sum());
		assertArrayEquals(new Integer[] { 1, 2 }, i.toArray(new Integer[0]));

		Iterator<String> it = a.iterator();
		it.next();
		it.next();
		// Once both elements have been read, the next call must throw NoSuchElementException.
		assertThrows(NoSuchElementException.class, it::next);
	}

	@Test
	void refs() {
		// "7@3" splits at the @ into id "7" and etag "3"; with no @ the etag is null, and asString
		// then prints only the id.
		Ref<String> r = Ref.fromString(String.class, "7@3");
		assertEquals("7", r.id());
		assertEquals("3", r.etag());
		assertEquals("7@3", Ref.asString(r));
		Ref<String> noEtag = Ref.fromString(String.class, "7");
		assertNull(noEtag.etag());
		assertEquals("7", Ref.asString(noEtag));
		assertTrue(Ref.computeDeepEquals(r, Ref.of(String.class, "7", "3")));
		assertFalse(r.deepEquals(noEtag));
		assertEquals(Ref.of(String.class, "7", "3").deepHashCode(), Ref.computeDeepHashCode(r));
		// toString puts the simple type name before the id@etag text in parentheses, giving
		// "String(7@3)"; a null ref gives null.
		assertEquals("String(7@3)", Ref.toString(r));
		assertNull(Ref.toString(null));
	}
}
