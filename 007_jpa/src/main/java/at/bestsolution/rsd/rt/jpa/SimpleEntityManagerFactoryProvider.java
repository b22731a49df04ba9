/*
 * Builds one EntityManagerFactory for a named persistence unit when constructed and returns that
 * same instance on every call.
 */
package at.bestsolution.rsd.rt.jpa;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

@Deprecated
public class SimpleEntityManagerFactoryProvider implements EntityManagerFactoryProvider {
	private EntityManagerFactory entityManagerFactory;

	/**
	 * The factory is built eagerly, once per provider instance.
	 */
	public SimpleEntityManagerFactoryProvider(String persistenceUnitName) {
		entityManagerFactory = Persistence.createEntityManagerFactory(persistenceUnitName);
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactory;
	}

}
