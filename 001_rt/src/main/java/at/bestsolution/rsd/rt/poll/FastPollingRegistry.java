/*
 * Runs each registered remote poll call repeatedly on a shared pool of four daemon threads,
 * starting at once and waiting a fixed delay after each run ends. Each subscription keeps its own
 * state marker: the marker one poll returns is passed into the next call (null the first time),
 * and each result item goes to the consumer. A live-subscription counter lets disposing the last
 * subscription shut the pool down, and the next registration builds a new pool.
 */
package at.bestsolution.rsd.rt.poll;

import at.bestsolution.rsd.rt.Subscription;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

class FastPollingRegistry implements PollingRegistry {
	private ScheduledExecutorService executorService;
	private final AtomicLong activeSubscriptions = new AtomicLong(0);
	private static long POLLING_TIMEOUT;
	static {
		try {
			// The delay in milliseconds is read once, when the class loads; a value that does not
			// parse as a long falls back to 1000.
			POLLING_TIMEOUT = Long.valueOf(System.getProperty("rsd.fastpolling.frequency","1000"));
		} catch( Throwable t) {
			POLLING_TIMEOUT = 1000;
		}
	}

	private final long delay;

	public FastPollingRegistry() {
		this.delay = POLLING_TIMEOUT;
	}

	public FastPollingRegistry(long frequence) {
		this.delay = frequence;
	}

	/**
	 * A null executor means no pool is running; dispose sets it back to null, so a later call
	 * creates a fresh pool.
	 */
	private synchronized ScheduledExecutorService getOrCreateExecutor() {
		if(!isExecutorRunning()) {
			executorService = Executors.newScheduledThreadPool(4, task -> {
				Thread t = new Thread(task);
				t.setDaemon(true);
				t.setName(getClass().getSimpleName() + "-" + t.getName());
				return t;
			});
		}

		return executorService;
	}



	public synchronized <T> Subscription register(Function<String, PollResult<T>> remoteCall, Consumer<T> consumer) {
		getOrCreateExecutor();
		AtomicReference<String> stateMarker = new AtomicReference<>();
		ScheduledFuture<?> future = getOrCreateExecutor().scheduleWithFixedDelay(() -> {
			try {
				PollResult<T> result = remoteCall.apply(stateMarker.get());
				// The marker is saved before consumers run, so the next poll goes on from the new
				// marker even if a consumer throws.
				stateMarker.set(result.stateMarker());
				result.result().forEach(consumer::accept);
			} catch (RuntimeException e) {
				// a failed poll must not cancel the subscription
				e.printStackTrace();
			}
		}, 0, delay, TimeUnit.MILLISECONDS);
		return new SelfRemovingSubscription(future);
	}

	@Override
	public synchronized Subscription registerVoid(Function<String, PollResult<Void>> remoteCall, Runnable consumer) {
		AtomicReference<String> stateMarker = new AtomicReference<>();
		ScheduledFuture<?> future = getOrCreateExecutor().scheduleWithFixedDelay(() -> {
			try {
				PollResult<Void> result = remoteCall.apply(stateMarker.get());
				stateMarker.set(result.stateMarker());
				// Item values are ignored; the runnable fires once per returned item.
				result.result().forEach(event -> consumer.run());
			} catch (RuntimeException e) {
				// a failed poll must not cancel the subscription
				e.printStackTrace();
			}
		}, 0, delay, TimeUnit.MILLISECONDS);
		return new SelfRemovingSubscription(future);
	}

	boolean isExecutorRunning() {
		return executorService != null;
	}

	class SelfRemovingSubscription implements Subscription {
		private final ScheduledFuture<?> future;

		public SelfRemovingSubscription(ScheduledFuture<?> future) {
			this.future = future;
			activeSubscriptions.incrementAndGet();
		}

		@Override
		public void dispose() {
			synchronized (FastPollingRegistry.this) {
				// Repeated dispose calls do nothing, so the counter drops only once per
				// subscription; cancel(false) lets a poll already running finish.
				if(!future.isCancelled()) {
					future.cancel(false);
					// With two subscriptions, the first dispose takes the count from 2 to 1 and
					// keeps the pool; the second takes it to 0 and shuts the pool down.
					if(activeSubscriptions.decrementAndGet() == 0) {
						executorService.shutdown();
						executorService = null;
					}
				}
			}
		}
	}
}
