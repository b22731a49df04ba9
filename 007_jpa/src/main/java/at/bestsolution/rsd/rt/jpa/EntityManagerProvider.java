/*
 * Hands callers an EntityManager without fixing how it is obtained.
 */
package at.bestsolution.rsd.rt.jpa;

import javax.persistence.EntityManager;

@Deprecated
public interface EntityManagerProvider {
	public EntityManager getEntityManager();
}
