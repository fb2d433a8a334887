/*
 * Storage for frame timing: two sample arrays of MAX_SAMPLES longs each, and count, start and end
 * arrays with one slot per Layer. The per-layer arrays are sized from Layer.values(), so adding a
 * layer grows them with it.
 */
package de.elroren.losthopelesstd.internal;

public final class FrameProfiler {

    private static final int MAX_SAMPLES = 2048;

    public enum Layer {
        PICKING,
        SIMULATION,
        AUDIO_LIGHTING,
        BACKDROP,
        SCENE,
        OVERLAYS,
        PARTICLES,
        TRACERS,
        LABELS,
        HUD,
        ICONS
    }

    private final long[] slotsA = new long[MAX_SAMPLES];
    private final long[] slotsB = new long[MAX_SAMPLES];
    /**
     * These arrays are indexed by Layer ordinal, so reordering Layer changes which slot each layer
     * uses.
     */
    private final long[] layerCounts = new long[Layer.values().length];
    private final long[] layerStarts = new long[layerCounts.length];
    private final long[] layerEnds = new long[layerCounts.length];
    public boolean isDirty;
    private String debugText = "";
}
