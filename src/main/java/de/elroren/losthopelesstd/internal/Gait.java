package de.elroren.losthopelesstd.internal;

/**
 * The walk or drive animation of one unit type, as Soldier.updateModelPose reads it. frequency is
 * in cycles per second, bobHeight is the vertical bob before the model scale is applied, and
 * rollAmount and pitchAmount are the body sway in degrees.
 */
public final class Gait {
    public final float frequency;
    public final float bobHeight;
    public final float rollAmount;
    public final float pitchAmount;

    public Gait(float frequency, float bobHeight, float rollAmount, float pitchAmount) {
        this.frequency = frequency;
        this.bobHeight = bobHeight;
        this.rollAmount = rollAmount;
        this.pitchAmount = pitchAmount;
    }
}
