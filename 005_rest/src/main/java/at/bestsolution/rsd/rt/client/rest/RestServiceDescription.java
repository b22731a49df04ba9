/*
 * Describes a REST service by its Java type and endpoint path.
 */
package at.bestsolution.rsd.rt.client.rest;

public interface RestServiceDescription {
	Class<?> type();
	
	String endpoint();
}
