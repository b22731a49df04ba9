/*
 * Typed reference to a resource identified by an id and an optional etag. Refs are compared and
 * hashed through deepEquals and deepHashCode over type, id and etag rather than through equals.
 */
package at.bestsolution.rsd.rt;

import java.util.Objects;

public interface Ref<T> {
	String id();
	String etag();
	Class<T> _type();
	
	default int deepHashCode() {
		int result = 1;
		result = 31 * result + Objects.hashCode(this._type());
		result = 31 * result + Objects.hashCode(this.id());
		result = 31 * result + Objects.hashCode(this.etag());
		return result;
	}
	
	static <T> int computeDeepHashCode(Ref<T> obj) {
		if( obj == null ) {
			return 0;
		} else {
			return obj.deepHashCode();
		}
	}

	default boolean deepEquals(Ref<T> obj) {
		if( obj == null ) return false;
		return
				Objects.equals(this._type(), obj._type()) &&
				Objects.equals(this.id(), obj.id()) &&
				Objects.equals(this.etag(), obj.etag());
	}
	
	static <T> boolean computeDeepEquals(Ref<T> a, Ref<T> b) {
		// Identical references, including two nulls, are equal. A null first argument is unequal,
		// and a null second argument is rejected by deepEquals.
		if( a == b ) return true;
		if( a == null ) return false;
		return a.deepEquals(b);
	}
	
	static <T> Ref<T> of(Class<T> type, String id) {
		return new RefImpl<>(type, id);
	}
	
	static <T> Ref<T> of(Class<T> type, String id, String etag) {
		return new RefImpl<>(type, id, etag);
		
	}
	
	static String toString(Ref<?> ref) {
		if( ref == null ) {
			return null;
		} else {
			return ref._type().getSimpleName() + "(" + asString(ref) + ")";
		}
	}
	
	static String asString(Ref<?> ref) {
		if (ref.etag() == null) {
			return ref.id();
		}
		else {
			return ref.id() + "@" + ref.etag();
		}
		
	}
	
	static <T> Ref<T> fromString(Class<T> clazz, String value) {
		// Splits at the first '@' so that asString output parses back: "42@7" gives id "42" and
		// etag "7", while "42" gives id "42" with a null etag.
		int idx = value.indexOf('@');
		if (idx < 0) {
			return Ref.of(clazz, value);
		}
		else {
			return Ref.of(clazz, value.substring( 0, idx), value.substring(idx+1));
		}
	}
}
