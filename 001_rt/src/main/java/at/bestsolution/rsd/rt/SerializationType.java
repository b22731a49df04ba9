/*
 * Marker interface with no members, used by Serializer to tag its serialization kind.
 */
package at.bestsolution.rsd.rt;

public interface SerializationType {

}
