/*
 * A ring effect around a fixed centre, driven by the public age field against lifetime. A normal
 * ring grows while its pulse rises and falls once, whereas a steady ring keeps its full radius and
 * its pulse never drops below 0.45.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class Ripple {
    private final Vector3 center = new Vector3();
    private final float maxRadius;
    public final float lifetime;
    public float age;
    public boolean pulsing;
    public boolean steady;

    public Ripple(Vector3 center, float maxRadius, float lifetime) {
        this.center.set(center);
        this.maxRadius = Math.max(0.1f, maxRadius);
        // These floors keep the radius visible and age / lifetime finite.
        this.lifetime = Math.max(0.16f, lifetime);
    }

    public static Ripple create(Vector3 center, float maxRadius, float lifetime, boolean steady) {
        Ripple ripple = new Ripple(center, maxRadius, lifetime);
        ripple.pulsing = true;
        ripple.steady = steady;
        return ripple;
    }

    public final Vector3 getCenter(Vector3 out) { return out.set(center); }

    public final float getRadius() {
        if (steady) return maxRadius;
        float t = MathUtils.clamp(age / lifetime, 0f, 1f);
        // The radius grows linearly from 12% to 100% of maxRadius; at half the lifetime it is 0.56
        // × maxRadius.
        return maxRadius * (0.12f + t * 0.88f);
    }

    public final float getPulse() {
        float t = MathUtils.clamp(age / lifetime, 0f, 1f);
        float pulse = MathUtils.sin(t * MathUtils.PI);
        // A steady pulse spans 0.45 to 1 instead of 0 to 1.
        return steady ? 0.45f + pulse * 0.55f : pulse;
    }
}
