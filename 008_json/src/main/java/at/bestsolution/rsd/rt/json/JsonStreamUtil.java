/*
 * Converts the RSD runtime types (plain values, java.time values, Value wrappers, refs, deltas and
 * list changes) to and from JSON through the javax.json streaming API. Read pulls events from a
 * JsonParser, and each method consumes exactly the events of one value, so callers can chain them
 * key by key. Write emits the matching shapes through a JsonGenerator, so output from one side
 * parses on the other. Keyed writers leave out a null or undefined property, while unkeyed writers
 * used inside arrays write JSON null, and the Value readers turn that null back into an explicit
 * NULL state.
 */
package at.bestsolution.rsd.rt.json;

import at.bestsolution.rsd.rt.Array;
import at.bestsolution.rsd.rt.Delta;
import at.bestsolution.rsd.rt.RSDBuilder;
import at.bestsolution.rsd.rt.Ref;
import at.bestsolution.rsd.rt.delta.BooleanValue;
import at.bestsolution.rsd.rt.delta.DoubleValue;
import at.bestsolution.rsd.rt.delta.IntValue;
import at.bestsolution.rsd.rt.delta.ListChange;
import at.bestsolution.rsd.rt.delta.LongValue;
import at.bestsolution.rsd.rt.delta.Value;
import at.bestsolution.rsd.rt.delta.ValueChange;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParser.Event;

@SuppressWarnings("deprecation")
public class JsonStreamUtil {
	/**
	 * Key names shared by reader and writer: ID and ETAG identify delta objects, ID_REF and ETAG
	 * make up a ref object, and VALUE is the single key of a value-change wrapper.
	 */
	static final String ID = "id";
	static final String ID_REF = "idRef";
	static final String ETAG = "etag";
	static final String VALUE = "value";
	
	/**
	 * Every reader expects the parser to sit just before the value, usually right after its
	 * KEY_NAME event. The keyName argument is used only to build error messages.
	 */
	@SuppressWarnings("deprecation")
	public static class Read {
		
		/**
		 * Consumes one event. If that event opens an object or array, the parser skips to the
		 * matching end. A scalar value is already fully consumed by the single next() call, so
		 * either way the parser ends up after the whole value.
		 */
		public static void skipSubtree(JsonParser parser) {
			var next = parser.next();
			if( next == JsonParser.Event.START_OBJECT ) {
				parser.skipObject();
			} else if( next == JsonParser.Event.START_ARRAY ) {
				parser.skipArray();
			}
		}
		
		/**
		 * Accepts only a JSON string or null. Null gives empty, and a string gives its text. Any
		 * other event, or end of input, throws. The offending event has already been consumed by
		 * then.
		 */
		public static Optional<String> readString(String keyName, JsonParser parser) {
			Event e = null;
			// The assignment inside the condition runs only when hasNext() is true. At end of
			// input e stays null and the else branch throws.
			if( parser.hasNext() && ( ( e = parser.next() ) == Event.VALUE_NULL || e == Event.VALUE_STRING ) ) {
				if( e == Event.VALUE_NULL ) {
					return Optional.empty();
				} else {
					return Optional.of( parser.getString() );
				}
			} else {
				throw new IllegalStateException(String.format("Property '%s' is not a String", keyName));
			}
		}
		
		/**
		 * Same event rules as readString, but a JSON null becomes Value.NULL() rather than an
		 * absent result, so the caller can tell an explicit null from a key that never appeared.
		 */
		public static Value<String> readValueString(String keyName, JsonParser parser) {
			Event e = null;
			if( parser.hasNext() && ( ( e = parser.next() ) == Event.VALUE_NULL || e == Event.VALUE_STRING ) ) {
				if( e == Event.VALUE_NULL ) {
					return Value.NULL();
				} else {
					return Value.of(parser.getString());
				}
			} else {
				throw new IllegalStateException(String.format("Property '%s' is not a String", keyName));
			}
		}

		/**
		 * The date and time readers reuse the string readers and parse the text with the java.time
		 * parse method. Null passes through as empty or NULL, and text that does not parse makes
		 * parse throw a DateTimeParseException.
		 */
		public static Optional<LocalDate> readLocalDate(String keyName, JsonParser parser) {
			return readString(keyName, parser).map(LocalDate::parse);
		}

		public static Value<LocalDate> readValueLocalDate(String keyName, JsonParser parser) {
			return readValueString(keyName, parser).map(LocalDate::parse);
		}

		public static Optional<LocalTime> readLocalTime(String keyName, JsonParser parser) {
			return readString(keyName, parser).map(LocalTime::parse);
		}

		public static Value<LocalTime> readValueLocalTime(String keyName, JsonParser parser) {
			return readValueString(keyName, parser).map(LocalTime::parse);
		}

		public static Optional<LocalDateTime> readLocalDateTime(String keyName, JsonParser parser) {
			return readString(keyName, parser).map(LocalDateTime::parse);
		}

		public static Value<LocalDateTime> readValueLocalDateTime(String keyName, JsonParser parser) {
			return readValueString(keyName, parser).map(LocalDateTime::parse);
		}

		public static Optional<ZonedDateTime> readZonedDateTime(String keyName, JsonParser parser) {
			return readString(keyName, parser).map(ZonedDateTime::parse);
		}

		/**
		 * Maps VALUE_TRUE and VALUE_FALSE to a present Boolean and VALUE_NULL to empty. A number,
		 * a string, an object or end of input falls through to the throw below.
		 */
		public static Optional<Boolean> readBoolean(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_TRUE || event == Event.VALUE_FALSE || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_TRUE) {
					return Optional.of(Boolean.TRUE);
				} else if( event == Event.VALUE_FALSE) {
					return Optional.of(Boolean.FALSE);
				} else if(event == Event.VALUE_NULL) {
					return Optional.empty();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a boolean", keyName));
		}

		/**
		 * Same three accepted events as readBoolean, mapped onto the BooleanValue constants TRUE,
		 * FALSE and NULL.
		 */
		public static BooleanValue readValueBoolean(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_TRUE || event == Event.VALUE_FALSE || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_TRUE) {
					return BooleanValue.TRUE();
				} else if( event == Event.VALUE_FALSE) {
					return BooleanValue.FALSE();
				} else if(event == Event.VALUE_NULL) {
					return BooleanValue.NULL();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a boolean", keyName));
		}

		/**
		 * Uses getInt, which under the JSON-P contract converts through BigDecimal.intValue. A
		 * fractional number such as 1.9 therefore reads as 1, and a too-large number loses its
		 * high-order bits instead of throwing.
		 */
		public static OptionalInt readInt(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return OptionalInt.of(parser.getInt());
				} else if(event == Event.VALUE_NULL) {
					return OptionalInt.empty();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a int", keyName));
		}

		public static IntValue readValueInt(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return IntValue.of(parser.getInt());
				} else if(event == Event.VALUE_NULL) {
					return IntValue.NULL();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a int", keyName));
		}

		/**
		 * Long counterpart of readInt, using getLong with the same truncating conversion.
		 */
		public static OptionalLong readLong(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return OptionalLong.of(parser.getLong());
				} else if(event == Event.VALUE_NULL) {
					return OptionalLong.empty();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a long", keyName));
		}

		public static LongValue readValueLong(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return LongValue.of(parser.getLong());
				} else if(event == Event.VALUE_NULL) {
					return LongValue.NULL();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a long", keyName));
		}

		/**
		 * JsonParser has no double getter, so the number goes through
		 * getBigDecimal().doubleValue(). For example, 2.5 gives 2.5, and an integral 3 gives 3.0.
		 */
		public static OptionalDouble readDouble(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return OptionalDouble.of(parser.getBigDecimal().doubleValue());
				} else if(event == Event.VALUE_NULL) {
					return OptionalDouble.empty();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a double", keyName));
		}

		public static DoubleValue readValueDouble(String keyName, JsonParser parser) {
			Event event = null;
			if( parser.hasNext() && ( ( event = parser.next() ) == Event.VALUE_NUMBER || event == Event.VALUE_NULL )  ) {
				if( event == Event.VALUE_NUMBER) {
					return DoubleValue.of(parser.getBigDecimal().doubleValue());
				} else if(event == Event.VALUE_NULL) {
					return DoubleValue.NULL();
				}
			}
			throw new IllegalStateException(String.format("Property '%s' is not a double", keyName));
		}

		
		/**
		 * Reads one ref object inside an array. readArray has already consumed its START_OBJECT,
		 * so this loop starts at the first key. It collects idRef and etag until END_OBJECT. For
		 * example, {"idRef":"a","etag":"7"} becomes Ref.of(clazz, "a", "7"). A missing or null
		 * idRef throws, while a missing or null etag leaves etag null.
		 */
		public static <T> Ref<T> readRefArrayElement(String keyName, Class<T> clazz, JsonParser parser) {
			Event e;
			String idRef = null;
			String etag = null;
			while (parser.hasNext()) {
			    switch ( (e = parser.next()) ) {
			    case END_OBJECT: {
			    	if( idRef == null ) {
			    		throw new IllegalStateException("Ref needs an idRef-Attribute");
			    	} else {
			    		return Ref.of(clazz, idRef, etag);
			    	}
			    }
			    case KEY_NAME:
			    	if( ID_REF.equals( parser.getString() )) {
			    		// readString consumes the value event that follows the key, so the next
			    		// loop iteration sees the following key or the closing END_OBJECT.
			    		idRef = readString(ID_REF, parser).orElseThrow( () -> new IllegalStateException("idRef must not be null"));
			    	} else if( ETAG.equals(parser.getString()) ) {
			    		etag = readString(ETAG, parser).orElse(null);
			    	}
			    	break;
			    default:
					break;
				}
			    
			}
			throw new IllegalStateException(String.format("Invalid ref definition for property '%s'", keyName));
		}

		/**
		 * Reads a keyed ref property. The first event decides the outcome: JSON null gives empty.
		 * Otherwise that event is taken as the object start, and the keys are read with the same
		 * idRef and etag rules as readRefArrayElement.
		 */
		public static <T> Optional<Ref<T>> readRef(String keyName, Class<T> clazz, JsonParser parser) {
			Event e;
			if( !parser.hasNext() ) {
				throw new IllegalStateException(String.format("Invalid state for property '%s'", keyName));
			}

			e = parser.next();
			if( e == Event.VALUE_NULL ) {
				return Optional.empty();
			}
			
			String idRef = null;
			String etag = null;
			while (parser.hasNext()) {
			    switch ( (e = parser.next()) ) {
			    case END_OBJECT:
			    	if( idRef == null ) {
			    		throw new IllegalStateException("Ref needs an idRef-Attribute");
			    	} else {
			    		return Optional.of( Ref.of(clazz, idRef, etag) );
			    	}
			    // This case has no break and falls into default, which only breaks, so the result
			    // matches readRefArrayElement's loop.
			    case KEY_NAME:
			    	if( ID_REF.equals( parser.getString() )) {
			    		idRef = readString(ID_REF, parser).orElseThrow( () -> new IllegalStateException("idRef must not be null"));
			    	} else if( ETAG.equals(parser.getString()) ) {
			    		etag = readString(ETAG, parser).orElse(null);
			    	}
			    default:
					break;
				}
			    
			}
			throw new IllegalStateException(String.format("Invalid ref definition for property '%s'", keyName));
		}

		/**
		 * Reads a {"value": ...} wrapper in two layers. The outer Optional is empty when the
		 * wrapper property itself is JSON null. The inner Optional is whatever valueHandler
		 * returns for the value, which for the Optional readers above is empty when the value is
		 * null. An object without a value key throws at END_OBJECT.
		 */
		public static <T> Optional<Optional<T>> readValueChangeObject(String keyName, JsonParser parser, BiFunction<String, JsonParser, Optional<T>> valueHandler) {
			Event e;
			// The variable starts as Java null rather than Optional.empty() to mark that the value
			// key has not been seen yet, which keeps a missing key apart from a null value.
			Optional<T> value = null;
			while (parser.hasNext()) {
			    switch ( (e = parser.next()) ) {
			    case END_OBJECT:
			    	if( value != null ) {
						return Optional.of(value);
					} else {
						throw new IllegalStateException(String.format("Invalid ChangeValue object for %s", keyName));
					}
			    case KEY_NAME:
			    	if( VALUE.equals(parser.getString()) ) {
			    		// valueHandler consumes the value's own events, so a VALUE_NULL reaching
			    		// this switch is normally the wrapper itself being null.
			    		value = valueHandler.apply(keyName, parser);
			    	}
			    	break;
			    case VALUE_NULL:
			    	return Optional.empty();
			    default:
					break;
			    }
			}
			throw new IllegalStateException(String.format("Invalid ChangeValue object for %s", keyName));
		}
		
		/**
		 * Reads an array whose elements are all objects, or a null property, which gives empty.
		 * START_ARRAY creates the list, and each START_OBJECT is handed to valueHandler, which
		 * must consume through that element's END_OBJECT. An empty [] gives a present empty list.
		 * Scalar elements, null elements and nested arrays throw.
		 */
		public static <T> Optional<List<T>> readArray(String name, JsonParser parser, Function<JsonParser, T> valueHandler) {
			List<T> rv = null;
			Event e;
			while (parser.hasNext()) {
			    switch ( (e = parser.next()) ) {
			    case START_ARRAY:
					// A second START_ARRAY while the list already exists can only be an array
					// nested inside this one.
					if (rv != null) {
						throw new IllegalStateException(String.format("Invalid sublist in %s", name));
					}
					rv = new ArrayList<>();
					break;
				case END_ARRAY:
					return Optional.of(rv);
				case START_OBJECT: {
					if (rv != null) {
						rv.add( valueHandler.apply(parser));
					} else {
						throw new IllegalStateException(String.format("Invalid multi-value property %s", name));
					}
					break;
				}
				case VALUE_NULL:
					if( rv == null ) {
						return Optional.empty();
					} else {
						throw new IllegalStateException(String.format("Null objects not allowed in list of '%s'", name));
					}
				default:
					throw new IllegalStateException(String.format("Invalid multi-value property %s", name)); 
			    }
			}
			return Optional.of(rv);
		}
		
		/**
		 * Same array walk for string elements, returned as a String[]. Unlike readArray,
		 * VALUE_NULL throws even before START_ARRAY, so a null property is an error here rather
		 * than an empty result.
		 */
		public static Optional<String[]> readStringArray(String name, JsonParser parser) {
			List<String> rv = null;
			Event e;
			while (parser.hasNext()) {
			    switch ( (e = parser.next() ) ) {
			    case START_ARRAY:
					if (rv != null) {
						throw new IllegalStateException(String.format("Invalid sublist in %s", name));
					}
					rv = new ArrayList<>();
					break;
				case END_ARRAY:
					return Optional.of(rv.toArray(new String[0]));
				case VALUE_STRING: {
					if (rv != null) {
						rv.add(parser.getString());
					} else {
						throw new IllegalStateException(String.format("Invalid multi-value property %s", name));
					}
					break;
				}
				case START_OBJECT:
					throw new IllegalStateException(String.format("Objects not allowed in list of '%s'", name));
				case VALUE_NULL:
					throw new IllegalStateException(String.format("Null objects not allowed in list of '%s'", name));
				default:
					throw new IllegalStateException(String.format("Invalid multi-value property %s", name)); 
			    }
			}
			return Optional.of(rv.toArray(new String[0]));
		}

		/**
		 * Number elements are collected boxed through BigDecimal and then unboxed into a primitive
		 * array. For example, [1, 2.5] gives {1.0, 2.5}. Null, object and string elements throw.
		 */
		public static Optional<double[]> readDoubleArray(String name, JsonParser parser) {
			List<Double> rv = null;
			Event e;
			while (parser.hasNext()) {
			    switch ( (e = parser.next() ) ) {
			    case START_ARRAY:
					if (rv != null) {
						throw new IllegalStateException(String.format("Invalid sublist in %s", name));
					}
					rv = new ArrayList<>();
					break;
				case END_ARRAY:
					return Optional.of(rv.stream().mapToDouble(Double::doubleValue).toArray());
				case VALUE_NUMBER: {
					if (rv != null) {
						rv.add( parser.getBigDecimal().doubleValue());
					} else {
						throw new IllegalStateException(String.format("Invalid multi-value property %s", name));
					}
					break;
				}
				case START_OBJECT:
					throw new IllegalStateException(String.format("Objects not allowed in list of '%s'", name));
				case VALUE_NULL:
					throw new IllegalStateException(String.format("Null objects not allowed in list of '%s'", name));
				default:
					throw new IllegalStateException(String.format("Invalid multi-value property %s", name)); 
			    }
			}
			return Optional.of(rv.stream().mapToDouble(Double::doubleValue).toArray());
		}

		/**
		 * Int elements come from getInt, so the same truncation as readInt applies to each entry.
		 */
		public static Optional<int[]> readIntArray(String name, JsonParser parser) {
			List<Integer> rv = null;
			Event e;
			while (parser.hasNext()) {
			    switch ( (e = parser.next() ) ) {
			    case START_ARRAY:
					if (rv != null) {
						throw new IllegalStateException(String.format("Invalid sublist in %s", name));
					}
					rv = new ArrayList<>();
					break;
				case END_ARRAY:
					return Optional.of(rv.stream().mapToInt(Integer::intValue).toArray());
				case VALUE_NUMBER: {
					if (rv != null) {
						rv.add( parser.getInt() );
					} else {
						throw new IllegalStateException(String.format("Invalid multi-value property %s", name));
					}
					break;
				}
				case START_OBJECT:
					throw new IllegalStateException(String.format("Objects not allowed in list of '%s'", name));
				case VALUE_NULL:
					throw new IllegalStateException(String.format("Null objects not allowed in list of '%s'", name));
				default:
					throw new IllegalStateException(String.format("Invalid multi-value property %s", name)); 
			    }
			}
			return Optional.of(rv.stream().mapToInt(Integer::intValue).toArray());
		}

		/**
		 * Long counterpart of readIntArray, with each element taken through getLong.
		 */
		public static Optional<long[]> readLongArray(String name, JsonParser parser) {
			List<Long> rv = null;
			Event e;
			while (parser.hasNext()) {
			    switch ( (e = parser.next() ) ) {
			    case START_ARRAY:
					if (rv != null) {
						throw new IllegalStateException(String.format("Invalid sublist in %s", name));
					}
					rv = new ArrayList<>();
					break;
				case END_ARRAY:
					return Optional.of(rv.stream().mapToLong(Long::longValue).toArray());
				case VALUE_NUMBER: {
					if (rv != null) {
						rv.add( parser.getLong() );
					} else {
						throw new IllegalStateException(String.format("Invalid multi-value property %s", name));
					}
					break;
				}
				case START_OBJECT:
					throw new IllegalStateException(String.format("Objects not allowed in list of '%s'", name));
				case VALUE_NULL:
					throw new IllegalStateException(String.format("Null objects not allowed in list of '%s'", name));
				default:
					throw new IllegalStateException(String.format("Invalid multi-value property %s", name)); 
			    }
			}
			return Optional.of(rv.stream().mapToLong(Long::longValue).toArray());
		}

		/**
		 * Reads a delta object, whether the parser sits before or after its START_OBJECT, since
		 * that event is accepted and ignored. The id and etag keys are captured here and passed to
		 * builder.build at END_OBJECT. Every other key is handed to propertyHandler, which must
		 * consume that key's value. A JSON null property gives empty, and a null id throws. A
		 * missing id key reaches build as null.
		 */
		public static <T extends Delta> Optional<T> readDelta(JsonParser parser, BiConsumer<JsonParser, String> propertyHandler, Delta.DeltaBuilder<T> builder) {
			var e = Event.START_OBJECT;

			String id = null;
			String etag = null;
			
			while (parser.hasNext()) {
			    switch (e = parser.next()) {
			    case END_OBJECT:
			    	return Optional.of( builder.build(id, etag) );
			    case KEY_NAME:
			    	if( ID.equals(parser.getString()) ) {
			    		id = JsonStreamUtil.Read.readString(ID, parser).orElseThrow( () -> new IllegalStateException("A delta object has to have an ID"));
			    	} else if( ETAG.equals(parser.getString()) ) {
			    		etag = JsonStreamUtil.Read.readString(ETAG, parser).orElse(null);
			    	} else {
			    		propertyHandler.accept(parser, parser.getString());
			    	}
			    	break;
			    case VALUE_NULL:
			    	return Optional.empty();
			    case START_OBJECT:
			    	break;
			    default:
			    	throw new IllegalStateException("Unsupported event");
			    }
			}
			throw new IllegalStateException("Unsupported event");
		}
		
		/**
		 * Plain-object reader without id or etag handling. The builder is asked to build only at
		 * END_OBJECT, so propertyHandler is expected to feed it as each key arrives. JSON null
		 * gives empty, and any other stray event throws with its name in the message.
		 */
		@Deprecated
		public static <T> Optional<T> readRSDObject(JsonParser parser, BiConsumer<JsonParser, String> propertyHandler, RSDBuilder<T> builder) {
			while (parser.hasNext()) {
			    Event e;
			    switch (e = parser.next()) {
			    case END_OBJECT:
			    	return Optional.of(builder.build());
			    case KEY_NAME:
			    	propertyHandler.accept(parser, parser.getString());
			    	break;
			    case VALUE_NULL:
			    	return Optional.empty();
			    case START_OBJECT:
			    	break;
			    default:
					throw new IllegalStateException(String.format("Unsupported event '%s'", e));
			    }
			}
			throw new IllegalStateException("Unsupported event");
		}
		
		/**
		 * Same loop as readRSDObject, but the result comes from a Supplier. The supplier is called
		 * only after every property has passed through propertyHandler, so it can return the state
		 * the handler filled in.
		 */
		public static <T> Optional<T> readObject(JsonParser parser, BiConsumer<JsonParser, String> propertyHandler, Supplier<T> builder) {
			while (parser.hasNext()) {
			    Event e;
			    switch (e = parser.next()) {
			    case END_OBJECT:
			    	return Optional.of(builder.get());
			    case KEY_NAME:
			    	propertyHandler.accept(parser, parser.getString());
			    	break;
			    case VALUE_NULL:
			    	return Optional.empty();
			    case START_OBJECT:
			    	break;
			    default:
					throw new IllegalStateException(String.format("Unsupported event '%s'", e));
			    }
			}
			throw new IllegalStateException("Unsupported event");
		}
		
		/**
		 * Reads {"additions":[...],"removals":[...]}, with either key optional and in any order,
		 * and adds each entry to one builder. An unknown key throws, and a first event that is not
		 * an object start throws. If input ends before the closing brace, EMPTY() is returned
		 * instead of the partly filled builder.
		 */
		public static <O> ListChange<O, Ref<O>> readObjectListChange(JsonParser parser, Function<JsonParser, O> valueHandler, Class<?> clazz) {
			ListChange.Builder<O, Ref<O>> b = new ListChange.Builder<>();
			Event e = parser.next();
			if( e == Event.START_OBJECT ) {
			    while (parser.hasNext()) {
					// The handlers consume whole arrays, so only keys and the closing brace are
					// expected here. The switch has no default, so any other event is ignored.
					switch (parser.next()) {
					case KEY_NAME: {
						var key = parser.getString();
						if ("additions".equals(key)) {
							handleAdditions(parser, b, valueHandler);
						} else if ("removals".equals(key)) {
							handleRemovals(parser, b, clazz);
						} else {
							throw new IllegalStateException(String.format("Unknown list change '%s'", key));
						}
						break;
					}
					case END_OBJECT:
						return b.build();
					}
				}
				return ListChange.EMPTY();
			} else {
				throw new IllegalStateException("Change object not started");
			}
		}

		/**
		 * Consumes the removals array, entry by entry. Each entry is {"index"?: n, "elements":
		 * [refs]}. START_OBJECT resets the per-entry state, and END_OBJECT records it. For
		 * example, {"index":2,"elements":[{"idRef":"x"}]} becomes b.remove(2, [ref x]), and the
		 * same entry without index becomes b.remove([ref x]).
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static <O> void handleRemovals(JsonParser parser, ListChange.Builder<O, Ref<O>> b, Class<?> clazz) {
			// -1 stands for "no index", so an explicit index of -1 in the JSON is treated the same
			// as an absent one.
			int idx = -1;
			Array<Ref<O>> elements = Array.empty();
			while( parser.hasNext() ) {
				switch( parser.next() ) {
				case START_OBJECT: {
					idx = -1;
					elements = Array.empty();
					break;
				}
				case KEY_NAME: {
					String key = parser.getString();
					if( "index".equals(key) ) {
						if( parser.next() == Event.VALUE_NUMBER ) {
							idx = parser.getInt();
						} else {
							throw new IllegalStateException("Add index must be a number");
						}
					} else if( "elements".equals(key) ) {
						// The raw List cast is needed because readRefArrayElement is typed by a
						// Class<?> and yields refs of a captured type, not Ref<O>. A null elements
						// array becomes an empty Array.
						elements = Array.of( (List) readArray("elements", parser, p -> readRefArrayElement(key, clazz, p)).orElse(Collections.emptyList()));
					} else {
						throw new IllegalStateException(String.format("Unknown Remove-Attribute %s", key));
					}
					break;
				}
				// Ref objects and the elements array are consumed inside readArray. That makes
				// every END_OBJECT and END_ARRAY reaching this switch belong to a removal entry or
				// to the removals array itself.
				case END_OBJECT: {
					if( idx == -1 ) {
						b.remove(elements);
					} else {
						b.remove(idx, elements);
					}
					break;
				}
				case END_ARRAY: {
					return;
				}
				default:
					break;
				}
			}
		}

		/**
		 * Additions counterpart of handleRemovals. Elements are decoded by valueHandler instead of
		 * as refs. An entry without an index is appended, and one with an index is inserted at it.
		 * For example, {"index":0,"elements":[{...}]} becomes b.insert(0, [element]).
		 */
		private static <O> void handleAdditions(JsonParser parser, ListChange.Builder<O, Ref<O>> b, Function<JsonParser, O> valueHandler) {
			int idx = -1;
			Array<O> elements = Array.empty();
			while( parser.hasNext() ) {
				switch( parser.next() ) {
				case START_OBJECT: {
					idx = -1;
					elements = Array.empty();
					break;
				}
				case KEY_NAME: {
					var key = parser.getString();
					if( "index".equals(key) ) {
						if( parser.next() == Event.VALUE_NUMBER ) {
							idx = parser.getInt();
						} else {
							throw new IllegalStateException("Add index must be a number");
						}
					} else if( "elements".equals(key) ) {
						elements = Array.of( readArray("elements", parser, valueHandler).orElse(Collections.emptyList()) );
					} else {
						throw new IllegalStateException(String.format("Unknown Add-Attribute %s", key));
					}
					break;
				}
				case END_OBJECT: {
					if( idx == -1 ) {
						b.append(elements);
					} else {
						b.insert(idx, elements);
					}
					break;
				}
				case END_ARRAY: {
					return;
				}
				default:
					break;
				}
			}
		}

	}
	

	/**
	 * Keyed writers for object types write nothing when given null. Unkeyed writers, used for
	 * array elements, write JSON null so that positions are kept. Value-typed writers map three
	 * states: undefined writes nothing, NULL writes "key":null, and a set value writes
	 * "key":value. Date and time values are written with toString, whose ISO text the Read parse
	 * methods accept.
	 */
	@SuppressWarnings("deprecation")
	public static class Write {
		/**
		 * A null value leaves the key out entirely, so a reader sees it as absent rather than as
		 * JSON null.
		 */
		public static void writeString(String keyName, String value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(keyName, value);
			}
		}

		/**
		 * For example, an undefined value writes nothing, Value.NULL() writes "k":null, and
		 * Value.of("a") writes "k":"a". isNull is checked only after isDefined.
		 */
		public static void writeValueString(String keyName, Value<String> value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.value());
				}
			}
		}

		/**
		 * Unkeyed form for array elements, where null must still take a slot, so it writes JSON
		 * null.
		 */
		public static void writeString(String value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(value);
			} else {
				generator.writeNull();
			}
		}

		public static void writeLocalDate(String keyName, LocalDate value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(keyName, value.toString());
			}
		}

		public static void writeValueLocalDate(String keyName, Value<LocalDate> value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.value().toString());
				}
			}
		}

		public static void writeLocalDate(LocalDate value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(value.toString());
			} else {
				generator.writeNull();
			}
		}

		public static void writeLocalTime(String keyName, LocalTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(keyName, value.toString());
			}
		}

		public static void writeValueLocalTime(String keyName, Value<LocalTime> value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.value().toString());
				}
			}
		}

		public static void writeLocalTime(LocalTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(value.toString());
			} else {
				generator.writeNull();
			}
		}

		public static void writeLocalDateTime(String keyName, LocalDateTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(keyName, value.toString());
			}
		}

		public static void writeValueLocalDateTime(String keyName, Value<LocalDateTime> value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.value().toString());
				}
			}
		}

		public static void writeLocalDateTime(LocalDateTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(value.toString());
			} else {
				generator.writeNull();
			}
		}

		public static void writeZonedDateTime(String keyName, ZonedDateTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(keyName, value.toString());
			}
		}

		public static void writeValueZonedDateTime(String keyName, Value<ZonedDateTime> value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.value().toString());
				}
			}
		}

		public static void writeZonedDateTime(ZonedDateTime value, JsonGenerator generator) {
			if( value != null ) {
				generator.write(value.toString());
			} else {
				generator.writeNull();
			}
		}

		/**
		 * A primitive has no null state, so the key is always written.
		 */
		public static void writeBoolean(String keyName, boolean value, JsonGenerator generator) {
			generator.writeKey(keyName);
			generator.write(value);
		}

		public static void writeValueBoolean(String keyName, BooleanValue value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.booleanValue());
				}
			}
		}

		/**
		 * Boxed form: the key appears only when the value is non-null, and the value is
		 * auto-unboxed for write(boolean). The Integer, Long and Double overloads below follow the
		 * same rule.
		 */
		public static void writeBoolean(String keyName, Boolean value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				generator.write(value);
			}
		}

		public static void writeBoolean(boolean value, JsonGenerator generator) {
			generator.write(value);
		}

		public static void writeInt(String keyName, int value, JsonGenerator generator) {
			generator.writeKey(keyName);
			generator.write(value);
		}

		public static void writeValueInt(String keyName, IntValue value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.intValue());
				}
			}
		}

		public static void writeInt(String keyName, Integer value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				generator.write(value);
			}
		}

		public static void writeInt(int value, JsonGenerator generator) {
			generator.write(value);
		}

		public static void writeLong(String keyName, long value, JsonGenerator generator) {
			generator.writeKey(keyName);
			generator.write(value);
		}

		public static void writeValueLong(String keyName, LongValue value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.longValue());
				}
			}
		}

		public static void writeLong(String keyName, Long value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				generator.write(value);
			}
		}

		public static void writeLong(long value, JsonGenerator generator) {
			generator.write(value);
		}

		/**
		 * Under the JSON-P contract, write(double) throws NumberFormatException for NaN or
		 * infinity, because JSON has no literal for them.
		 */
		public static void writeDouble(String keyName, double value, JsonGenerator generator) {
			generator.writeKey(keyName);
			generator.write(value);
		}

		public static void writeValueDouble(String keyName, DoubleValue value, JsonGenerator generator) {
			if( value.isDefined() ) {
				if( value.isNull() ) {
					generator.writeNull(keyName);
				} else {
					generator.write(keyName, value.doubleValue());
				}
			}
		}

		public static void writeDouble(String keyName, Double value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				generator.write(value);
			}
		}

		public static void writeDouble(double value, JsonGenerator generator) {
			generator.write(value);
		}

		/**
		 * Writes {"idRef":id} plus "etag" only when it is non-null, which is the shape readRef and
		 * readRefArrayElement accept. A null ref writes JSON null so that ref arrays keep their
		 * positions.
		 */
		public static void writeRef(Ref<?> value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeStartObject();
				generator.write(ID_REF, value.id());
				if( value.etag() != null ) {
					generator.write(ETAG, value.etag());
				}
				generator.writeEnd();
			} else {
				generator.writeNull();
			}

		}

		/**
		 * Keyed form: a null ref writes nothing, so the property is absent. It never writes JSON
		 * null.
		 */
		public static void writeRef(String keyName, Ref<?> value, JsonGenerator generator) {
			if( value != null ) {
				generator.writeStartObject(keyName);
				generator.write(ID_REF, value.id());
				if( value.etag() != null ) {
					generator.write(ETAG, value.etag());
				}
				generator.writeEnd();
			}

		}
		
		/**
		 * Mirror of readValueChangeObject. An empty Optional writes nothing, a null inner value
		 * writes {"value":null}, and otherwise valueHandler writes the value right after the key.
		 * That handler must therefore emit exactly one JSON value.
		 */
		public static <T> void writeValueChangeObject(String keyName, Optional<ValueChange<T>> value, BiConsumer<T, JsonGenerator> valueHandler, JsonGenerator generator) {
			if( value.isPresent() ) {
				generator.writeStartObject(keyName);
				if( value.get().value() != null ) {
					generator.writeKey(VALUE);
					valueHandler.accept(value.get().value(), generator);
				} else {
					generator.writeNull(VALUE);
				}
				generator.writeEnd();
			}
		}

		/**
		 * Writes id and etag before the other properties, leaving out whichever is null, then lets
		 * propertiesHandler add keyed properties before the object is closed. A null delta writes
		 * nothing at all, unlike writeObject, which writes JSON null.
		 */
		public static <T extends Delta> void writeDeltaObject(T value, BiConsumer<T, JsonGenerator> propertiesHandler, JsonGenerator generator) {
			if( value != null ) {
				generator.writeStartObject();
				if( value.id() != null ) {
					generator.write(ID, value.id());
				}
				if( value.etag() != null ) {
					generator.write(ETAG, value.etag());
				}
				propertiesHandler.accept(value, generator);
				generator.writeEnd();
			}
		}

		/**
		 * The key is written only for a non-null value, so the JSON null branch of the unkeyed
		 * overload is never reached from here.
		 */
		public static <T> void writeObject(String keyName, T value, BiConsumer<T, JsonGenerator> propertiesHandler, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				writeObject(value, propertiesHandler, generator);
			}
		}

		/**
		 * propertiesHandler runs between the start and end of the object and must write only keyed
		 * members. A null value becomes JSON null.
		 */
		public static <T> void writeObject(T value, BiConsumer<T, JsonGenerator> propertiesHandler, JsonGenerator generator) {
			if( value != null ) {
				generator.writeStartObject();
				propertiesHandler.accept(value, generator);
				generator.writeEnd();
			} else {
				generator.writeNull();
			}
		}
		
		

		/**
		 * Mirror of readObjectListChange. It always writes an object, which is {} when both
		 * sections are empty, and a section is written only when it has entries. Each entry gets
		 * "index" only when one is present, which the reader treats as append or positionless
		 * removal. objSerializer must write the whole additions elements array itself.
		 */
		public static <O> void writeObjectListChange(ListChange<O, Ref<O>> change, BiConsumer<Array<O>, JsonGenerator> objSerializer, JsonGenerator writer) {
			writer.writeStartObject();
			if( !change.additions().isEmpty() ) {
			writer.writeKey("additions");
				writer.writeStartArray();
				change.additions().forEach( add -> {
					writer.writeStartObject();
					add.index().ifPresent( idx -> writer.write("index", idx) );
					writer.writeKey("elements");
					objSerializer.accept(add.elements(), writer);
					writer.writeEnd();
				});
				writer.writeEnd();
			}
			if( !change.removals().isEmpty() ) {
				writer.writeKey("removals");
				writer.writeStartArray();
				change.removals().forEach( remove -> {
					writer.writeStartObject();
					remove.index().ifPresent( idx -> writer.write("index", idx) );
					writer.writeKey("elements");
					writer.writeStartArray();
					// Removal elements are written as a ref array through the unkeyed writeRef,
					// matching the ref objects that handleRemovals reads back.
					remove.elements().forEach(ref -> {
						writeRef(ref, writer);
					});
					// The first writeEnd closes the elements array and the second closes the
					// removal entry object.
					writer.writeEnd();
					writer.writeEnd();
				});
				writer.writeEnd();
			}
			writer.writeEnd();
		}

		/**
		 * For a null array the key is left out. The unkeyed overload would write nothing for null
		 * either, and a bare key would leave the generator waiting for a value.
		 */
		public static <T> void writeArray(String keyName, Array<T> value, BiConsumer<T, JsonGenerator> propertiesHandler, JsonGenerator generator) {
			if( value != null ) {
				generator.writeKey(keyName);
				writeArray(value, propertiesHandler, generator);
			}
		}

		/**
		 * Each element is written by propertiesHandler, which must emit exactly one JSON value per
		 * element. A null array writes nothing rather than JSON null.
		 */
		public static <T> void writeArray(Array<T> value, BiConsumer<T, JsonGenerator> propertiesHandler, JsonGenerator generator) {
			if( value != null ) {
				generator.writeStartArray();
				
				value.forEach(v -> {
					propertiesHandler.accept(v, generator);
				});
				
				generator.writeEnd();
			}
		}

	}
}
