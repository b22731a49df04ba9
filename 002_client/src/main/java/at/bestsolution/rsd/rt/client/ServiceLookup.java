/*
 * Declares a typed service lookup that returns an implementation of a requested class, or nothing.
 */
package at.bestsolution.rsd.rt.client;

import java.util.Optional;

public interface ServiceLookup {
	public static final String SERVICE_TYPE = "service.type";
	
	public static final String EJB_TYPE = "ejb";
	public static final String REST_TYPE = "rest";
	
	/**
	 * The type parameter S ties the result's type to the class passed in.
	 */
	public <S> Optional<S> lookupService(Class<S> clazz);
}
