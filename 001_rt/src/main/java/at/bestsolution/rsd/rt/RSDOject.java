package at.bestsolution.rsd.rt;

/**
 * This interface is implemented by all RSD objects. It can be used to
 * determine at runtime whether a value is an RSD object.
 */
public interface RSDOject {
}
