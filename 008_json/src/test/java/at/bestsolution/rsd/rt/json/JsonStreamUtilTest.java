/*
 * Round-trips one JSON object through JsonStreamUtil. Every Write helper emits a property under a
 * short key, then the text is parsed back with Read, where read() picks the matching Read helper
 * by key. The results go into a TreeMap, so the final string comes out in key order. Nested
 * objects, object arrays and list changes go through writeName and readName, which both handle an
 * object holding a single name property. A second test checks that Read reports a wrongly typed
 * value, or a null element in an object array, with IllegalStateException.
 */
package at.bestsolution.rsd.rt.json;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.Array;
import at.bestsolution.rsd.rt.Delta;
import at.bestsolution.rsd.rt.Ref;
import at.bestsolution.rsd.rt.delta.BooleanValue;
import at.bestsolution.rsd.rt.delta.DoubleValue;
import at.bestsolution.rsd.rt.delta.IntValue;
import at.bestsolution.rsd.rt.delta.ListChange;
import at.bestsolution.rsd.rt.delta.LongValue;
import at.bestsolution.rsd.rt.delta.Value;
import at.bestsolution.rsd.rt.delta.ValueChange;
import at.bestsolution.rsd.rt.json.JsonStreamUtil.Read;
import at.bestsolution.rsd.rt.json.JsonStreamUtil.Write;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;

import org.junit.jupiter.api.Test;

class JsonStreamUtilTest {
	/**
	 * Built by readDelta from the two values it reads; its record toString gives the Item[_id=5,
	 * _etag=e1] text checked in the round trip.
	 */
	record Item(Object _id, Object _etag) implements Delta {
	}

	private static void nameProperty(String name, JsonGenerator g) {
		Write.writeString("name", name, g);
	}

	private static void writeName(String name, JsonGenerator g) {
		Write.writeObject(name, JsonStreamUtilTest::nameProperty, g);
	}

	/**
	 * A one-element array holds the name because the lambda cannot assign a local variable; the
	 * supplier then returns it as the object's result.
	 */
	private static String readName(JsonParser p) {
		String[] name = new String[1];
		return Read.readObject(p, (parser, key) -> name[0] = Read.readString(key, parser).get(), () -> name[0]).get();
	}

	/**
	 * Each result is turned into a plain value whose toString is stable; value wrappers such as
	 * the one from readValueInt are kept and print as Value(null) when null.
	 */
	private static Object read(String key, JsonParser p) {
		switch (key) {
		case "s": return Read.readString(key, p).get();
		case "d": return Read.readLocalDate(key, p).get();
		case "dt": return Read.readLocalDateTime(key, p).get();
		case "i": return Read.readInt(key, p).getAsInt();
		case "l": return Read.readLong(key, p).getAsLong();
		case "db": return Read.readDouble(key, p).getAsDouble();
		case "b": return Read.readBoolean(key, p).get();
		case "vs": return Read.readValueString(key, p).value();
		case "vi": return Read.readValueInt(key, p);
		case "vd": return Read.readValueDouble(key, p).doubleValue();
		case "vb": return Read.readValueBoolean(key, p).booleanValue();
		case "vl": return Read.readValueLong(key, p);
		case "r": return Ref.toString(Read.readRef(key, String.class, p).get());
		case "sa": return Arrays.asList(Read.readStringArray(key, p).get());
		case "ia": return Arrays.toString(Read.readIntArray(key, p).get());
		case "la": return Arrays.toString(Read.readLongArray(key, p).get());
		case "da": return Arrays.toString(Read.readDoubleArray(key, p).get());
		case "oa": return Read.readArray(key, p, JsonStreamUtilTest::readName).get();
		case "nested": return readName(p);
		// Properties other than the delta's own, such as the written extra, are skipped here, so
		// only _id and _etag reach the Item.
		case "delta": return Read.readDelta(p, (parser, k) -> Read.skipSubtree(parser), Item::new).get();
		case "change": return Read.readValueChangeObject(key, p, Read::readString).get();
		case "list": {
			ListChange<String, Ref<String>> change = Read.readObjectListChange(p, JsonStreamUtilTest::readName, String.class);
			// Reports the first addition's index and elements plus the first removed reference;
			// the index comes back as an OptionalInt, as the expected OptionalInt[0] shows.
			return change.additions().get(0).index() + " " + change.additions().get(0).elements().toList() + " " + Ref.toString(change.removals().get(0).elements().get(0));
		}
		default: throw new IllegalArgumentException(key);
		}
	}

	@Test
	void writeAndReadBack() {
		StringWriter out = new StringWriter();
		try (JsonGenerator g = Json.createGenerator(out)) {
			Write.writeObject("root", (self, gen) -> {
				Write.writeString("s", "text", gen);
				Write.writeLocalDate("d", LocalDate.of(2024, 2, 29), gen);
				Write.writeLocalDateTime("dt", LocalDateTime.of(2024, 1, 2, 3, 4), gen);
				Write.writeInt("i", 1, gen);
				Write.writeLong("l", 2L, gen);
				Write.writeDouble("db", 1.5, gen);
				Write.writeBoolean("b", true, gen);
				Write.writeValueString("vs", Value.of("v"), gen);
				Write.writeValueInt("vi", IntValue.NULL(), gen);
				// vl is missing from the expected string, so an undefined LongValue writes no
				// property at all, while a null one writes Value(null).
				Write.writeValueLong("vl", LongValue.UNDEFINED(), gen);
				Write.writeValueDouble("vd", DoubleValue.of(2.5), gen);
				Write.writeValueBoolean("vb", BooleanValue.FALSE(), gen);
				// Ref.toString prints this reference back as String(7@3).
				Write.writeRef("r", Ref.of(String.class, "7", "3"), gen);
				Write.writeArray("sa", Array.of("a", "b"), Write::writeString, gen);
				Write.writeArray("ia", Array.of(1, 2), Write::writeInt, gen);
				Write.writeArray("la", Array.of(3L), Write::writeLong, gen);
				Write.writeArray("da", Array.of(.5), Write::writeDouble, gen);
				Write.writeArray("oa", Array.of("x", "y"), JsonStreamUtilTest::writeName, gen);
				Write.writeObject("nested", "inner", JsonStreamUtilTest::nameProperty, gen);
				// writeDeltaObject writes an object without a key of its own, so the key goes on
				// the generator first; writeObjectListChange below works the same way.
				gen.writeKey("delta");
				Write.writeDeltaObject(new Item("5", "e1"), (item, g2) -> Write.writeString("extra", "skipped", g2), gen);
				Write.writeValueChangeObject("change", Optional.of(ValueChange.of("c")), Write::writeString, gen);
				gen.writeKey("list");
				// One insertion of z at index 0 and one removal of the reference with id 9; the
				// elements are written as an array of name objects.
				Write.writeObjectListChange(new ListChange.Builder<String, Ref<String>>().insert(0, "z").remove(Ref.of(String.class, "9")).build(),
						(elements, g2) -> Write.writeArray(elements, JsonStreamUtilTest::writeName, g2), gen);
			}, g);
		}

		// TreeMap keeps the keys sorted, so the expected string does not depend on the write
		// order.
		Map<String, Object> read = new TreeMap<>();
		JsonParser parser = Json.createParser(new StringReader(out.toString()));
		Read.readObject(parser, (p, key) -> read.put(key, read(key, p)), () -> read);
		assertEquals("{b=true, change=Optional[c], d=2024-02-29, da=[0.5], db=1.5, delta=Item[_id=5, _etag=e1], dt=2024-01-02T03:04, i=1, ia=[1, 2], l=2, la=[3], "
				+ "list=OptionalInt[0] [z] String(9), nested=inner, oa=[x, y], r=String(7@3), s=text, sa=[a, b], "
				+ "vb=false, vd=2.5, vi=Value(null), vs=v}", read.toString());
	}

	@Test
	void refusesWrongInput() {
		// Two next() calls step over the object start and the key s; the value after the key is a
		// number, which readString refuses with the message checked here.
		JsonParser number = Json.createParser(new StringReader("{\"s\":1}"));
		number.next();
		number.next();
		assertEquals("Property 's' is not a String", assertThrows(IllegalStateException.class, () -> Read.readString("s", number)).getMessage());

		// A null element after a valid name object is refused, and the message names the array's
		// key.
		JsonParser nullElement = Json.createParser(new StringReader("[{\"name\":\"x\"},null]"));
		assertEquals("Null objects not allowed in list of 'oa'",
				assertThrows(IllegalStateException.class, () -> Read.readArray("oa", nullElement, JsonStreamUtilTest::readName)).getMessage());
	}
}
