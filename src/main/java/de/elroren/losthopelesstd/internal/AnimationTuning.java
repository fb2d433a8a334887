package de.elroren.losthopelesstd.internal;

/**
 * Per-type animation values for an enemy model. Ground types set the four walk values and leave
 * the four hover values zero; airborne types do the reverse. Frequencies are in cycles per
 * second, bob and shift in world units, sway, lean and pitch in degrees.
 */
public final class AnimationTuning {
  public final float walkFrequency;
  public final float walkBob;
  /** Roll amplitude while walking. */
  public final float walkSway;
  /** Pitch amplitude while walking. */
  public final float walkLean;
  /** How far a swing shifts the body back along its facing. */
  public final float swingShift;
  /** Pitch added at the height of a swing. */
  public final float swingPitch;
  /** Extra scale at the height of a flinch, e.g. 0.03 grows the model by 3 percent. */
  public final float flinchScale;
  public final float hoverFrequency;
  public final float hoverBob;
  /** Roll amplitude while hovering. */
  public final float hoverSwayX;
  /** Pitch amplitude while hovering. */
  public final float hoverSwayZ;

  public AnimationTuning(float walkFrequency, float walkBob, float walkSway, float walkLean,
                         float swingShift, float swingPitch, float flinchScale,
                         float hoverFrequency, float hoverBob, float hoverSwayX,
                         float hoverSwayZ) {
    this.walkFrequency = walkFrequency;
    this.walkBob = walkBob;
    this.walkSway = walkSway;
    this.walkLean = walkLean;
    this.swingShift = swingShift;
    this.swingPitch = swingPitch;
    this.flinchScale = flinchScale;
    this.hoverFrequency = hoverFrequency;
    this.hoverBob = hoverBob;
    this.hoverSwayX = hoverSwayX;
    this.hoverSwayZ = hoverSwayZ;
  }
}
