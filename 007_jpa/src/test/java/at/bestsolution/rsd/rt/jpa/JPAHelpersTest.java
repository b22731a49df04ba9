/*
 * Exercises BaseJPAHandler end to end against the persistence unit "rsd-test". Rows are stored
 * through each runWithEntityManagerVoid overload, and named queries are loaded from queries.xml
 * and run through the PersonQueries object. LDAP filter strings are then turned into JPQL
 * where-clauses by JQLCriteriaSupport and executed. A handler built from a factory provider closes
 * the manager it hands out, while one built on a given EntityManager hands back that same, still
 * open manager. The steps share one database, so each count and name list depends on the rows
 * stored before it.
 */
package at.bestsolution.rsd.rt.jpa;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.util.LdapFilterSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.junit.jupiter.api.Test;

class JPAHelpersTest {
	/** What generated code supplies: the named queries of an entity */
	record PersonQueries(EntityManager em) {
		List<Person> byCity(String city) {
			return em.createNamedQuery("Person.byCity", Person.class).setParameter("city", city).getResultList();
		}
	}

	static class PersonHandler extends BaseJPAHandler<PersonQueries> {
		PersonHandler(EntityManagerFactoryProvider provider) {
			// PersonQueries::new is how the base class wraps an EntityManager into the query
			// object that runNamedQuery and runWithBoth pass to their callbacks.
			super(provider, PersonQueries::new);
		}

		PersonHandler(EntityManager em) {
			super(em, PersonQueries::new);
		}
	}

	/**
	 * The persist runs in its own committed transaction, so the row is visible to later calls that
	 * run on a different EntityManager.
	 */
	static void persist(EntityManager em, Person person) {
		em.getTransaction().begin();
		em.persist(person);
		em.getTransaction().commit();
	}

	static String names(List<Person> people) {
		return people.stream().map(p -> p.name).collect(Collectors.joining(","));
	}

	/**
	 * Each attribute is prefixed with the alias p, and age values become Integer so they bind to
	 * the int column; all other values stay strings.
	 */
	static QueryPart part(String filter) {
		JQLCriteriaSupport.Criteria criteria = JQLCriteriaSupport.fromLdapExpression(LdapFilterSupport.parse(filter),
				column -> "p." + column, (key, value) -> key.equals("age") ? Integer.valueOf(value) : value);
		return new QueryPart(criteria.criteriaClause, new HashMap<>(criteria.values));
	}

	/**
	 * Named parameters are bound from the map by name, and ordering by id makes the joined names
	 * comparable with fixed strings.
	 */
	static String select(PersonHandler handler, QueryPart part) {
		return names(handler.runWithEntityManager(em -> {
			TypedQuery<Person> query = em.createQuery("select p from Person p where " + part.queryPart + " order by p.id", Person.class);
			part.parameterValues.forEach(query::setParameter);
			return query.getResultList();
		}));
	}

	@Test
	void jpaHelpers() {
		PersonHandler handler = new PersonHandler(new SimpleEntityManagerFactoryProvider("rsd-test"));
		handler.runWithEntityManagerVoid(em -> persist(em, new Person(1, "Anna", 35, "Wien")));
		// Each overload hands its leading arguments to the callback ahead of the EntityManager;
		// ids 1 to 5 stay distinct because they are the primary key.
		handler.runWithEntityManagerVoid(new Person(2, "Alex", 40, "Graz"), (p, em) -> persist(em, p));
		handler.runWithEntityManagerVoid(3L, (id, em) -> persist(em, new Person(id, "Andi", 20, "Linz")));
		handler.runWithEntityManagerVoid(4L, "Bert", (id, name, em) -> persist(em, new Person(id, name, 50, "Wien")));
		handler.runWithEntityManagerVoid("Anton", 31, (name, age, em) -> persist(em, new Person(5, name, age, "Linz")));
		EntityManager used = handler.runWithEntityManager(em -> {
			assertEquals(5L, em.createQuery("select count(p) from Person p", Long.class).getSingleResult());
			return em;
		});
		// The returned manager is closed once the callback has ended, because this handler was
		// built from a provider.
		assertFalse(used.isOpen());

		// Later named-query calls depend on this load having run first.
		handler.runWithEntityManagerVoid(em -> NamedQueriesLoader.initializedNamedQueries(getClass().getClassLoader(), em, getClass().getResource("/queries.xml")));
		assertEquals("Anna,Bert", names(handler.runNamedQuery(q -> q.byCity("Wien"))));
		@SuppressWarnings("unchecked")
		List<Person> all = handler.runWithBoth((em, q) -> em.createNamedQuery("Person.all").getResultList());
		assertEquals("Anna,Alex,Andi,Bert,Anton", names(all));

		// Trace: A* becomes LIKE with A%, age keeps >=, and the negation becomes !=. Anna (35,
		// Wien) and Anton (31, Linz) pass; Alex fails on city Graz and Andi on age 20.
		QueryPart part = part("(&(name=A*)(age>=30)(!(city=Graz)))");
		assertEquals("(p.name LIKE :name AND p.age>=:age AND p.city!=:city)", part.queryPart);
		assertEquals(Map.of("name", "A%", "age", 30, "city", "Graz"), part.parameterValues);
		assertThrows(UnsupportedOperationException.class, () -> part.parameterValues.clear());
		assertEquals("Anna,Anton", select(handler, part));

		// Carl has a null city, so the presence filter city=* leaves him out and its negation
		// selects only him.
		handler.runWithEntityManagerVoid(em -> persist(em, new Person(6, "Carl", 60, null)));
		assertEquals("Alex,Bert", select(handler, part("(|(name=Alex)(name=Bert))")));
		assertEquals("Anna,Alex,Andi,Bert,Anton", select(handler, part("(city=*)")));
		assertEquals("Carl", select(handler, part("(!(city=*))")));

		// A manager from outside the handler is used as given and not closed by it, hence the
		// explicit close at the end.
		EntityManager own = handler.getEntityManagerFactory().createEntityManager();
		PersonHandler onManager = new PersonHandler(own);
		assertSame(own, onManager.runWithEntityManager(em -> em));
		assertEquals("Andi,Anton", names(onManager.runNamedQuery(q -> q.byCity("Linz"))));
		assertTrue(own.isOpen());
		own.close();
	}
}
