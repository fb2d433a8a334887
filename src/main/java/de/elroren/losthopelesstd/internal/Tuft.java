/*
 * Animated jagged strand from base to tip whose points are displaced sideways along bendDir, a
 * horizontal direction perpendicular to the strand, and up or down by hash-style noise. Every
 * noise input includes quantizedTime, so the shape changes in steps of 1/58 s as the public time
 * field advances, while getFade falls to zero at lifetime. The seed mixes the endpoints, kind and
 * an extra offset, so strands from identical inputs look the same. Callers can sample the
 * centreline with getPoint or walk getSegmentCount pieces with isVisible, getSegmentPoint,
 * getLeafPoint and getJitter.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class Tuft {
    public final Vector3 base = new Vector3();
    public final Vector3 tip = new Vector3();
    private final Vector3 bendDir = new Vector3();
    /**
     * Clamped to be non-negative; a higher kind increases sag and lifetime and decreases
     * thickness.
     */
    public final int kind;
    public final float seed;
    public final float lifetime;
    public final float scale;
    public final float bend;
    /**
     * A value of −1 from the public constructor selects the default count in getSegmentCount.
     */
    private final int segments;
    public float time;

    public Tuft(Vector3 base, Vector3 tip, int kind) {
        this(base, tip, kind, 1f, 1f, -1, 0f, 1f);
    }

    public static Tuft create(Vector3 base, Vector3 tip, float seed) {
        // Builds a kind 0 strand with scale 0.62 and 4 segments, and a lifetime of 0.34 × 0.95 =
        // 0.323.
        return new Tuft(base, tip, 0, 0.62f, 0.42f, 4, seed, 0.95f);
    }

    private Tuft(Vector3 base, Vector3 tip, int kind, float scale, float bend, int segments, float seed, float lifetimeScale) {
        this.base.set(base);
        this.tip.set(tip);
        this.kind = Math.max(0, kind);
        this.scale = MathUtils.clamp(scale, 0.1f, 1.4f);
        this.bend = MathUtils.clamp(bend, 0f, 1.25f);
        this.segments = segments;
        this.seed = base.x * 19.17f + base.z * 37.31f + tip.x * 11.43f + tip.z * 5.91f
                + kind * 13.7f + seed;
        // 0.34 for kind 0, plus 0.03 per kind capped at +0.12, times the clamped lifetimeScale.
        // It is always above 0.11, so getFade never divides by zero.
        this.lifetime = (kind == 0 ? 0.34f : 0.34f + Math.min(0.12f, kind * 0.03f)) * MathUtils.clamp(lifetimeScale, 0.35f, 1.35f);
        this.bendDir.set(tip).sub(base);
        if (this.bendDir.len2() <= 0.0001f) this.bendDir.set(1f, 0f, 0f);
        else {
            // (z, 0, −x) is the horizontal perpendicular of the base-to-tip vector; a vertical
            // strand or identical endpoints fall back to the x axis.
            this.bendDir.set(this.bendDir.z, 0f, -this.bendDir.x);
            if (this.bendDir.len2() <= 0.0001f) this.bendDir.set(1f, 0f, 0f);
            else this.bendDir.nor();
        }
    }

    /**
     * Steps 0 to 12 span the strand, and steps 0 and 12 return the exact endpoints without noise.
     */
    public final Vector3 getPoint(int step, Vector3 out) { return pointOnCurve(MathUtils.clamp(step / 12f, 0f, 1f), step, out); }

    public final int getSegmentCount() { return segments > 0 ? segments : kind == 0 ? 9 : 4; }

    /**
     * The base factor ranges from 0.62 to 1.34 and is cut to 34% whenever the noise value is at
     * most −0.34.
     */
    public final float getFlutter() { return (0.62f + Math.abs(MathUtils.sin(seed + time * 113f)) * 0.72f) * (noise(seed * 0.37f + quantizedTime() * 13.91f) > -0.34f ? 1f : 0.34f); }

    /**
     * A piece is shown when its noise is above −0.58, which is 79% of the noise range.
     */
    public final boolean isVisible(int piece) { return noise(seed + piece * 19.31f + quantizedTime() * 7.17f) > -0.58f; }

    public final float getJitter(int piece) { return 0.22f + Math.abs(noise(seed + piece * 23.19f + quantizedTime() * 5.43f)) * 0.78f; }

    public final Vector3 getSegmentPoint(int piece, Vector3 out) {
        float jitter = noise(seed + piece * 17.37f + quantizedTime() * 8.67f) * 0.1f;
        // With 4 segments, piece 0 sits at 0.2 ± 0.1, kept between 0.08 and 0.92; the +11 offset
        // gives segment points noise phases distinct from those of getPoint.
        float t = MathUtils.clamp((piece + 1f) / (getSegmentCount() + 1f) + jitter, 0.08f, 0.92f);
        return pointOnCurve(t, piece + 11, out);
    }

    public final Vector3 getLeafPoint(int piece, Vector3 out) {
        getSegmentPoint(piece, out);
        float phase = seed + piece * 31.13f + quantizedTime() * 9.29f;
        float side = noise(phase);
        float widthScale = (kind == 0 ? 1f : 0.62f) * scale;
        // The sideways reach is between 0.09 and 0.27 times widthScale, and kinds other than 0
        // narrow it to 62%.
        float sideReach = (0.09f + Math.abs(noise(phase * 1.41f)) * 0.18f) * widthScale;
        out.mulAdd(bendDir, side * sideReach);
        out.y += noise(phase * 0.93f) * 0.14f * scale + 0.025f * widthScale;
        return out;
    }

    private Vector3 pointOnCurve(float t, int seedOffset, Vector3 out) {
        // Endpoints and beyond are a plain lerp, so the strand stays pinned at base and tip.
        if (t <= 0f || t >= 1f) return out.set(base).lerp(tip, t);
        float quantizedTime = quantizedTime();
        // The displacement weight is 0 at both ends and 1 in the middle.
        float waveScale = MathUtils.sin(t * MathUtils.PI);
        float phase = seed + seedOffset * 37.77f + quantizedTime * 17.37f;
        float sag = 0.115f + kind * 0.018f;
        float pull = 0.42f;
        float tipNoise = noise(phase + 91.4f);
        float sideNoise = 0.68f + Math.abs(MathUtils.sin(seed * 0.71f + seedOffset * 8.11f + time * 171f)) * 0.56f;
        float amount = 0.045f;
        // Noise also slides the point slightly along the strand, never closer than 0.025 to either
        // end.
        float pathT = MathUtils.clamp(t + tipNoise * amount * waveScale * scale, 0.025f, 0.975f);
        out.set(base).lerp(tip, pathT);
        float wave = sag * waveScale * scale;
        out.mulAdd(bendDir, (noise(phase) + noise(phase + 29.17f) * pull) * wave * sideNoise);
        out.y += noise(phase + 61.83f) * wave * 1.85f;
        return out;
    }

    /**
     * Counts 1/58 s ticks, holding noise inputs constant within each tick.
     */
    private float quantizedTime() { return MathUtils.floor(time * 58f); }

    /** Pseudozufallswert im Bereich [-1, 1) aus einem Eingabewert. */
    private static float noise(float value) {
        float raw = MathUtils.sin(value) * 43758.547f;
        // raw reaches about ±43758, past the -16384 floor that MathUtils.floor handles.
        return (raw - (float) Math.floor(raw)) * 2f - 1f;
    }

    /**
     * Reaches 0 when time equals lifetime.
     */
    public final float getFade() { return MathUtils.clamp(1f - time / lifetime, 0f, 1f); }

    /**
     * kind 0 gives 1, kind 1 gives 0.46, kind 2 gives 0.36, and kinds 3 and above hit the 0.28
     * floor, all times scale.
     */
    public final float getThickness() { return (kind == 0 ? 1f : Math.max(0.28f, 0.56f - kind * 0.1f)) * scale; }
}
