package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class Segment {
    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();
    public final float lifetime;
    private final float seed;
    public float age;

    /**
     * lifetime is at least 0.12, so getArc never divides by zero.
     */
    public Segment(Vector3 start, Vector3 end, float lifetime) {
        this.start.set(start);
        this.end.set(end);
        this.lifetime = Math.max(0.12f, lifetime);
        // The seed comes from the endpoints, so each segment flickers with its own phase.
        seed = start.x * 18.73f + start.z * 41.19f + end.x * 7.41f + end.z * 13.57f;
    }

    public final Vector3 getStart(Vector3 out) { return out.set(start); }

    public final Vector3 getEnd(Vector3 out) { return out.set(end); }

    /**
     * Rises from 0 to 1 and back to 0 over lifetime seconds of age, then stays at 0.
     */
    public final float getArc() { return MathUtils.sin(MathUtils.clamp(age / lifetime, 0f, 1f) * MathUtils.PI); }

    /**
     * Ranges from 0.44 to 1.0.
     */
    public final float getFlicker() { return 0.72f + MathUtils.sin(age * 38f + seed) * 0.28f; }
}
