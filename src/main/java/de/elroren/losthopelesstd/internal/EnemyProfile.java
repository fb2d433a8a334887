/*
 * Bundles an enemy's model with its body and hitbox sizes, anchor offsets, a collision radius
 * derived from the hitbox, and an AnimationTuning chosen by type. The constructor tests siege
 * walker, then bomber drone, then airborne before the per-type switch, so those types never reach
 * it.
 */
package de.elroren.losthopelesstd.internal;

/**
 * Presentation data for one enemy: size, collision box, animation tuning, and damage tint.
 */
public final class EnemyProfile {
  public final EnemyType type;
  public final EnemyModel model;
  public final float bodyWidth;
  public final float bodyHeight;
  public final float bodyDepth;
  public final float hitWidth;
  public final float hitDepth;
  public final float anchorOffsetX;
  public final float anchorOffsetZ;
  public final float radius;
  /** Per-type animation tuning. */
  public final AnimationTuning animation;
  /** Whether damage tints the model. */
  public final boolean damageTint;

  public EnemyProfile(EnemyType type, EnemyModel model, float bodyWidth, float bodyHeight,
               float bodyDepth, float hitWidth, float hitDepth, float anchorOffsetX,
               float anchorOffsetZ, boolean damageTint) {
    this.type = type;
    this.model = model;
    this.bodyWidth = bodyWidth;
    this.bodyHeight = bodyHeight;
    this.bodyDepth = bodyDepth;
    this.hitWidth = hitWidth;
    this.hitDepth = hitDepth;
    this.anchorOffsetX = anchorOffsetX;
    this.anchorOffsetZ = anchorOffsetZ;
    // Uses the hitbox, not the body: hitWidth 0.6 and hitDepth 0.8 give 0.4.
    radius = Math.max(hitWidth, hitDepth) * 0.5f;
    if (type.isSiegeWalker()) {
      animation =
          new AnimationTuning(1.35f, 0.008f, 0.6f, 0.4f, 0.055f, -2.2f, 0.008f, 0, 0, 0, 0);
    } else if (type.isBomberDrone()) {
      animation = new AnimationTuning(0f, 0f, 0f, 0f, 0.025f, -1.5f, 0.018f, 0.85f, 0.035f, 2.2f, 1.2f);
    } else if (type.isAirborne()) {
      // Among the shown constants only DRONE lands here.
      animation = new AnimationTuning(0, 0, 0, 0, 0.04f, -3, 0.025f, 1.65f, 0.075f, 5.2f, 2.8f);
    } else
      animation = switch (type) {
        case RIOTER -> new AnimationTuning(4.2f, 0.03f, 3.8f, 2.6f, 0.05f, -4.2f, 0.035f, 0, 0, 0,
            0);
        case PARAMILITARY, FIELD_MEDIC, DISRUPTOR, SABOTEUR -> new AnimationTuning(4.5f, 0.026f, 2.8f,
            2.0f, 0.038f, -2.8f, 0.028f, 0, 0, 0, 0);
        case SHIELDBEARER, BULWARK -> new AnimationTuning(2.35f, 0.014f, 1.4f, 1.0f, 0.028f, -1.6f,
            0.02f, 0, 0, 0, 0);
        case PUNK -> new AnimationTuning(4.8f, 0.034f, 4.8f, 3.2f, 0.058f, -5.0f, 0.04f, 0, 0, 0, 0);
        case ASSASSIN -> new AnimationTuning(5.6f, 0.024f, 5.4f, 3.8f, 0.07f, -6.0f, 0.045f, 0, 0, 0,
            0);
        case TRANSPORTER -> new AnimationTuning(2.1f, 0.01f, 0.9f, 0.7f, 0.02f, -1.2f, 0.02f, 0, 0,
            0, 0);
        // Among the shown constants only CRAWLER falls through to this default.
        default -> new AnimationTuning(3.7f, 0.028f, 3.2f, 2.2f, 0.045f, -3.6f, 0.032f, 0, 0, 0,
            0);
      };
    // Taken from the argument, not from the type, so the two can differ.
    this.damageTint = damageTint;
  }

  /** Collision radius: half of the larger hitbox extent. */
  public final float getRadius() {
    return radius;
  }
}
