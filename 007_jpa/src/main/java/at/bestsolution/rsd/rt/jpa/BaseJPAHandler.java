/*
 * Runs callbacks against a JPA EntityManager obtained in one of two modes, and can also hand them
 * a helper of type N built from that manager. Constructors given a factory or factory provider
 * store only the factory provider, and those given a manager or manager provider store only the
 * manager provider, leaving the other field null. Each run method checks which field is set. In
 * factory mode it creates a fresh manager per call and closes it in a finally block, even when the
 * callback throws. Otherwise it passes the provided manager on and never closes it, so its
 * lifecycle stays with the caller.
 */
package at.bestsolution.rsd.rt.jpa;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

@Deprecated
public abstract class BaseJPAHandler<N> {
	private final EntityManagerFactoryProvider entityManagerFactoryProvider;

	private final EntityManagerProvider entityManagerProvider;

	/**
	 * Builds the N passed to runNamedQuery and runWithBoth; it is applied once per call, to
	 * whichever manager that call uses.
	 */
	private final Function<EntityManager, N> namedQueryManagerFactory;

	public BaseJPAHandler(EntityManagerFactoryProvider entityManagerFactoryProvider,
			Function<EntityManager, N> namedQueryManagerFactory
			) {
		this.entityManagerFactoryProvider = entityManagerFactoryProvider;
		this.entityManagerProvider = null;
		this.namedQueryManagerFactory = namedQueryManagerFactory;
	}

	public BaseJPAHandler(EntityManagerFactory entityManagerFactory,
			Function<EntityManager, N> namedQueryManagerFactory
			) {
		// Wraps the fixed factory in a provider so this constructor shares the factory-provider
		// mode and its code paths.
		this(new EntityManagerFactoryProvider() {
			@Override
			public EntityManagerFactory getEntityManagerFactory() {
				return entityManagerFactory;
			}
		}, namedQueryManagerFactory);
	}

	public BaseJPAHandler(EntityManagerProvider entityManagerProvider,
			Function<EntityManager, N> namedQueryManagerFactory
			) {
		this.entityManagerFactoryProvider = null;
		this.entityManagerProvider = entityManagerProvider;
		this.namedQueryManagerFactory = namedQueryManagerFactory;
	}

	public BaseJPAHandler(EntityManager entityManager,
			Function<EntityManager, N> namedQueryManagerFactory
			) {
		// Wraps one fixed manager, so every call in this mode reuses that same instance and none
		// of them closes it.
		this(new EntityManagerProvider() {
			@Override
			public EntityManager getEntityManager() {
				return entityManager;
			}
		}, namedQueryManagerFactory);
	}


	/**
	 * Callback for two values plus the manager, used by the three-argument
	 * runWithEntityManagerVoid overload.
	 */
	public static interface BiObjectConsumer<U, V> {
		public void accept(U u, V v, EntityManager em);
	}

	/**
	 * Dereferences the factory provider, which the manager-based constructors leave null.
	 */
	protected final EntityManagerFactory getEntityManagerFactory() {
		return entityManagerFactoryProvider.getEntityManagerFactory();
	}

	/**
	 * In factory mode the manager is closed by the time the result reaches the caller, so the
	 * result must not need an open manager.
	 */
	protected final <T> T runWithEntityManager(Function<EntityManager, T> function) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				return function.apply(em);
			} finally {
				em.close();
			}
		} else {
			return function.apply(entityManagerProvider.getEntityManager());
		}
	}

	protected final void runWithEntityManagerVoid(Consumer<EntityManager> action) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				action.accept(em);
			} finally {
				em.close();
			}
		} else {
			action.accept(entityManagerProvider.getEntityManager());
		}
	}

	protected final <V> void runWithEntityManagerVoid(V value, BiConsumer<V, EntityManager> action) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				action.accept(value, em);
			} finally {
				em.close();
			}
		} else {
			action.accept(value, entityManagerProvider.getEntityManager());
		}
	}

	/**
	 * Unlike java.util.function.LongConsumer, this also receives the manager alongside the
	 * primitive long.
	 */
	@FunctionalInterface
	public static interface LongConsumer {
		public void accept(long a, EntityManager em);
	}

	protected final void runWithEntityManagerVoid(long l, LongConsumer action) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				action.accept(l, em);
			} finally {
				em.close();
			}
		} else {
			action.accept(l, entityManagerProvider.getEntityManager());
		}
	}

	@FunctionalInterface
	public static interface LongObjectConsumer<T> {
		public void accept(long l, T value, EntityManager em);
	}

	protected final <V> void runWithEntityManagerVoid(long l, V value, LongObjectConsumer<V> action) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				action.accept(l, value, em);
			} finally {
				em.close();
			}
		} else {
			action.accept(l, value, entityManagerProvider.getEntityManager());
		}
	}

	protected final <U,V> void runWithEntityManagerVoid(U u, V v, BiObjectConsumer<U, V> action) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				action.accept(u, v, em);
			} finally {
				em.close();
			}
		} else {
			action.accept(u, v, entityManagerProvider.getEntityManager());
		}
	}

	/**
	 * The helper is built from the same manager that is closed afterwards, so in factory mode it
	 * is only usable inside the callback.
	 */
	protected final <T> T runNamedQuery(Function<N, T> function) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			try {
				return function.apply(namedQueryManagerFactory.apply(em));
			} finally {
				em.close();
			}
		} else {
			return function.apply(namedQueryManagerFactory.apply(entityManagerProvider.getEntityManager()));
		}
	}

	/**
	 * The callback gets both the manager and a helper built from that same manager, so both work
	 * within one persistence context.
	 */
	protected final <T> T runWithBoth(BiFunction<EntityManager, N, T> function) {
		if( entityManagerFactoryProvider != null ) {
			EntityManager em = getEntityManagerFactory().createEntityManager();
			N namedQuery = namedQueryManagerFactory.apply(em);
			try {
				return function.apply(em, namedQuery);
			} finally {
				em.close();
			}
		} else {
			EntityManager em = entityManagerProvider.getEntityManager();
			N namedQuery = namedQueryManagerFactory.apply(em);
			return function.apply(em, namedQuery);
		}
	}
}
