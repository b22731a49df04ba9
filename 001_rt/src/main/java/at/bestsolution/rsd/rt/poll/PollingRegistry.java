package at.bestsolution.rsd.rt.poll;

import at.bestsolution.rsd.rt.Subscription;

import java.util.function.Consumer;
import java.util.function.Function;

public interface PollingRegistry {
	<T> Subscription register(Function<String, PollResult<T>> remoteCall, Consumer<T> consumer);
	Subscription registerVoid(Function<String, PollResult<Void>> remoteCall, Runnable consumer);

	static PollingRegistry createDefaultPolling() {
		return new FastPollingRegistry();
	}
	/**
	 * Create a PollingRegistry with a custom fixed delay as frequency
	 * @param frequence Delay between poll calls in ms
	 * @return PollingRegistry
	 */
	static PollingRegistry createDefaultPolling(long frequence) {
		return new FastPollingRegistry(frequence);
	}
}
