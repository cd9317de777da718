package app.motion;

/**
 * Keeps no state; the constructor accepts its three arguments and discards them.
 */
public class MotionSpec {

  /**
   * Creates an empty MotionSpec.
   */
  public MotionSpec(int intValue, float firstValue, float secondValue) {}
}
