/*
 * Checks the builder-factory component and the polling registry.
 * BuilderFactoryComponent.getInstance returns the component that the nested Services class hands
 * out, and that component answers builder requests from the factories registered on it.
 * PollingRegistry keeps calling a poll function with the marker from the previous result and
 * delivers each result's events in order. Polling stops after dispose, and a failed poll does not
 * stop it.
 */
package at.bestsolution.rsd.rt;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.poll.PollResult;
import at.bestsolution.rsd.rt.poll.PollingRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RegistryTest {
	/** The caller's environment: hands in the component as DS would */
	public static class Services implements ServiceProviderSystem {
		/**
		 * A single shared component, so getInstance and the checks see the same object.
		 */
		static final BuilderFactoryComponent COMPONENT = new BuilderFactoryComponent();

		@Override
		public <S> List<S> lookupServices(Class<S> type) {
			// Only a request for BuilderFactoryComponent gets the instance; every other type gets
			// an empty list.
			return type == BuilderFactoryComponent.class ? List.of(type.cast(COMPONENT)) : List.of();
		}
	}

	static class Person {
	}

	static class PersonBuilder {
	}

	/**
	 * Names Person as the built type and PersonBuilder as the builder type; the asserts inside
	 * check that the component passes on exactly the requested class.
	 */
	static class PersonFactory implements BuilderFactory {
		@Override
		public Set<Class<?>> types() {
			return Set.of(Person.class);
		}

		@Override
		public Set<Class<?>> builderTypes() {
			return Set.of(PersonBuilder.class);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T createBuilder(Class<?> builderType) {
			assertEquals(PersonBuilder.class, builderType);
			return (T) new PersonBuilder();
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T createBuilderForType(Class<?> type) {
			assertEquals(Person.class, type);
			return (T) new PersonBuilder();
		}
	}

	@Test
	void builders() {
		BuilderFactoryComponent component = BuilderFactoryComponent.getInstance();
		assertSame(Services.COMPONENT, component);
		BuilderFactory factory = new PersonFactory(), other = new PersonFactory();
		component.registerBuilderFactory(factory);
		assertTrue(component.hasBuilder(PersonBuilder.class));
		assertTrue(component.hasBuilderForType(Person.class));
		assertInstanceOf(PersonBuilder.class, component.createBuilder(PersonBuilder.class));
		assertInstanceOf(PersonBuilder.class, component.createBuilderForType(Person.class));
		// A class that no registered factory names gives IllegalArgumentException rather than
		// null.
		assertThrows(IllegalArgumentException.class, () -> component.createBuilder(String.class));
		assertThrows(IllegalArgumentException.class, () -> component.createBuilderForType(String.class));
		// a second factory for the same types keeps them when the first goes
		component.registerBuilderFactory(other);
		component.unregisterBuilderFactory(factory);
		assertTrue(component.hasBuilderForType(Person.class));
		component.unregisterBuilderFactory(other);
		// Once the last factory is gone, both lookups report false.
		assertFalse(component.hasBuilder(PersonBuilder.class));
		assertFalse(component.hasBuilderForType(Person.class));
	}

	@Test
	void polling() throws Exception {
		PollingRegistry registry = PollingRegistry.createDefaultPolling(20);
		List<String> markers = Collections.synchronizedList(new ArrayList<>());
		AtomicInteger calls = new AtomicInteger();
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Each poll records the marker it got and returns a result with marker "m" plus the call
		// count and two events, which go to received in order.
		Subscription subscription = registry.register(marker -> {
			markers.add(String.valueOf(marker));
			int i = calls.incrementAndGet();
			return PollResult.of("m" + i, "a" + i, "b" + i);
		}, received::add);
		// The first poll yields a1 and b1; a2 shows that a second poll ran without being asked.
		assertEquals("a1", received.poll(5, TimeUnit.SECONDS));
		assertEquals("b1", received.poll(5, TimeUnit.SECONDS));
		assertEquals("a2", received.poll(5, TimeUnit.SECONDS));
		subscription.dispose();
		// The first poll gets a null marker, printed as "null", and the second gets m1, the marker
		// returned by the first.
		assertEquals(List.of("null", "m1"), markers.subList(0, 2));
		// The first wait lets any poll that is already running finish; after that the call count
		// must not change.
		Thread.sleep(60);
		int afterDispose = calls.get();
		Thread.sleep(100);
		assertEquals(afterDispose, calls.get());

		// a failed poll does not end the subscription, and a poll without an event runs nothing
		AtomicInteger polls = new AtomicInteger();
		List<Integer> runAt = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch runs = new CountDownLatch(2);
		// The first poll throws, the second returns only a marker, and every later poll returns a
		// marker with one null Void event.
		Subscription voidSubscription = registry.registerVoid(marker -> switch (polls.incrementAndGet()) {
			case 1 -> throw new IllegalStateException("offline");
			case 2 -> PollResult.of("v");
			default -> PollResult.of("v", (Void) null);
		}, () -> {
			runAt.add(polls.get());
			runs.countDown();
		});
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		voidSubscription.dispose();
		// The runnable first runs at poll 3: the failure at poll 1 and the event-less result at
		// poll 2 ran nothing.
		assertEquals(List.of(3, 4), runAt.subList(0, 2));
	}
}
