/*
 * Bundles mutable pulse fields; getPulse turns the phase into a cosine wave between 0 and 1.
 */
package de.elroren.losthopelesstd.internal;

/** Reusable timed pulse state. */
public final class Pulse {
    public float remaining;
    public float level;
    public float phase;
    public boolean triggered;

    public boolean isActive() { return remaining > 0f; }
    /**
     * Phase 0 gives 1 and phase 0.5 gives 0, with one full cycle per unit of phase.
     */
    public float getPulse() { return 0.5f + 0.5f * (float)Math.cos(phase * Math.PI * 2.0); }

    public void reset() {
        remaining = 0f;
        level = 0f;
        phase = 0f;
        triggered = false;
    }
}
