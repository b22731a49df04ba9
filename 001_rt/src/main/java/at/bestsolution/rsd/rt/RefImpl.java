/*
 * Plain immutable Ref holding a type, an id and an etag. It overrides neither equals nor hashCode,
 * so comparing by value goes through deepEquals, and its toString leaves out the etag.
 */
package at.bestsolution.rsd.rt;

class RefImpl<O> implements Ref<O> {
	private final Class<O> type;
	private final String id;
	private final String etag;
	
	public RefImpl(Class<O> type, String id) {
		this(type, id, null);
	}
	
	public RefImpl(Class<O> type, String id, String etag) {
		this.type = type;
		this.id = id;
		this.etag = etag;
	}
	
	@Override
	public String id() {
		return id;
	}
	
	@Override
	public String etag() {
		return etag;
	}
	
	@Override
	public Class<O> _type() {
		return type;
	}
	
	@Override
	public String toString() {
		return "RefImpl [type=" + type + ", id=" + id + "]";
	}
}
