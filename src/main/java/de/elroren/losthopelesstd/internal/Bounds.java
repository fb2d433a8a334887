/*
 * Holds three clamped extents, each at least 0.001, built from a voxel model whose depth and
 * height are passed swapped.
 */
package de.elroren.losthopelesstd.internal;

public final class Bounds {
    private final float width;
    public final float height;
    public final float depth;

    public Bounds(VoxModelLoader.VoxModel model) {
        this(model.width, model.depth, model.height);
    }

    private Bounds(float width, float height, float depth) {
        this.width = Math.max(0.001f, width);
        this.height = Math.max(0.001f, height);
        this.depth = Math.max(0.001f, depth);
    }
}
