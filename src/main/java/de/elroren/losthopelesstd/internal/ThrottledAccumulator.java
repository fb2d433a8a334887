/*
 * Sums non-negative amounts and hands out the whole sum at most once per 0.12 cooldown, counted
 * down by each take interval, unless a burst is allowed.
 */
package de.elroren.losthopelesstd.internal;

public final class ThrottledAccumulator {
    private float pending;
    private float cooldown;

    public final void accumulate(float value) {
        pending += Math.max(0f, value);
    }

    public final float take(float interval, boolean allowBurst) {
        cooldown = Math.max(0f, cooldown - Math.max(0f, interval));
        if (pending <= 0f || cooldown > 0f && !allowBurst) return 0f;
        float taken = pending;
        pending = 0f;
        cooldown = 0.12f;
        return taken;
    }

    public final void reset() {
        pending = 0f;
        cooldown = 0f;
    }
}
