/*
 * A short-lived line effect between an origin point and a target point that fades out as its
 * public age nears lifetime. Both ends shift by the same drift vector, scaled by progress, and the
 * drift is derived from the endpoint coordinates, so the same endpoints always drift alike. Colour
 * and upward surge depend on whether the squared endpoint distance exceeds 0.75.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

public final class Puff {
    private final Vector3 origin = new Vector3();
    private final Vector3 target = new Vector3();
    private final Vector3 drift = new Vector3();
    public final float lifetime;
    public final float red;
    public final float green;
    public final float blue;
    public float age;

    public Puff(Vector3 origin, Vector3 target, float lifetime) {
        this.origin.set(origin);
        this.target.set(target);
        // The lifetime floor of 0.03 keeps every age / lifetime division finite.
        this.lifetime = Math.max(0.03f, lifetime);
        boolean wide = origin.dst2(target) > 0.75f;
        red = wide ? 1f : 0.95f;
        green = wide ? 0.50f : 0.68f;
        blue = wide ? 0.12f : 0.28f;
        float seed = origin.x * 12.9898f + origin.z * 78.233f + target.x * 3.17f;
        // The sideways drift on x and z stays within ±0.055, while the upward drift is a fixed
        // 0.16 or 0.1.
        float side = (float) Math.sin(seed) * 0.055f;
        float surge = wide ? 0.16f : 0.1f;
        float crossSide = (float) Math.cos(seed * 0.73f) * 0.055f;
        drift.set(side, surge, crossSide);
    }

    public final Vector3 getOrigin(Vector3 out) { return out.set(origin); }

    public final Vector3 getTarget(Vector3 out) { return out.set(target); }

    public final float getAlpha() {
        float t = Math.min(1f, age / lifetime);
        // Alpha eases to zero; halfway through, it is 0.5^1.25 ≈ 0.42.
        return (float) Math.pow(1f - t, 1.25f);
    }

    public final float getGlow() {
        float t = Math.min(1f, age / lifetime);
        // Glow is gone once progress passes about 0.357 (1 / 2.8).
        return Math.max(0f, 1f - t * 2.8f);
    }

    public final Vector3 getCurrentPos(Vector3 out) {
        float t = Math.min(1f, age / lifetime);
        return out.set(origin).mulAdd(drift, t);
    }

    public final Vector3 getDriftedTarget(Vector3 out) {
        float t = Math.min(1f, age / lifetime);
        return out.set(target).mulAdd(drift, t);
    }
}
