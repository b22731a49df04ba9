/*
 * An immutable, Serializable pairing of a state marker string with an Array of results built from
 * varargs.
 */
package at.bestsolution.rsd.rt.poll;

import at.bestsolution.rsd.rt.Array;

import java.io.Serializable;

final class PollResultImpl<T> implements PollResult<T>, Serializable {
  /**
   * A fixed serialVersionUID keeps earlier serialized instances readable as long as the field
   * layout stays compatible.
   */
  private static final long serialVersionUID = 7831007434991967133L;
  private final String stateMarker;
  private final Array<T> result;

  @SafeVarargs
  public PollResultImpl(String stateMarker, T...result) {
    this.stateMarker = stateMarker;
    this.result = Array.of(result);
  }

  @Override
  public String stateMarker() {
    return stateMarker;
  }

  @Override
  public Array<T> result() {
    return result;
  }
}
