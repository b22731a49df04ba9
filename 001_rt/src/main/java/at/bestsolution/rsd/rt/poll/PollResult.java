/*
 * Pairs one poll's items with the state marker to pass into the next poll.
 */
package at.bestsolution.rsd.rt.poll;

import at.bestsolution.rsd.rt.Array;

public interface PollResult<T> {
  String stateMarker();
  Array<T> result();

  @SafeVarargs
  static <T> PollResult<T> of(String stateMarker, T...result) {
    return new PollResultImpl<>(stateMarker, result);
  }
}
