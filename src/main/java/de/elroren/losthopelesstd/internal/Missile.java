/*
 * Holds copies of a start and end point, a duration of at least 0.06 seconds, and an elapsed time
 * and phase number that callers advance.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class Missile {
  private final Vector3 startPosition, endPosition;
  public final float duration;
  public float elapsed;
  int phase;

  public Missile(Vector3 start, Vector3 end, float duration) {
    startPosition = new Vector3(start);
    endPosition = new Vector3(end);
    this.duration = Math.max(0.06f, duration);
  }

  public boolean isPhaseOne() {
    return phase == 1;
  }

  public boolean isPhaseTwo() {
    return phase == 2;
  }

  public boolean isPhaseThree() {
    return phase == 3;
  }

  public boolean isPhaseFour() {
    return phase == 4;
  }

  public boolean isPhaseFive() {
    return phase == 5;
  }

  public Vector3 getStartPosition(Vector3 out) {
    return out.set(startPosition);
  }

  public Vector3 getEndPosition(Vector3 out) {
    return out.set(endPosition);
  }

  public float getEasedProgress() {
    // Falls as a square from 1 at launch to 0 at the end, so halfway through gives 0.25.
    float linear = MathUtils.clamp(1 - elapsed / duration, 0, 1);
    return linear * linear;
  }
}
