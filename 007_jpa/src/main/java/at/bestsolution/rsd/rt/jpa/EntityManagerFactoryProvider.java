/*
 * Hands callers an EntityManagerFactory; each implementation decides where it comes from.
 */
package at.bestsolution.rsd.rt.jpa;

import javax.persistence.EntityManagerFactory;

@Deprecated
public interface EntityManagerFactoryProvider {
	public EntityManagerFactory getEntityManagerFactory();
}
