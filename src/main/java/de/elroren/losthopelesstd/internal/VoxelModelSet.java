/*
 * Groups a TurretType layout with per-level models and a scale, and passes reload time and muzzle
 * offset queries through to the layout.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Model;

public final class VoxelModelSet {
    public final TurretType layout;
    private final Model[] models;
    public final float scale;

    public VoxelModelSet(TurretType layout, Model[] models, float scale) {
        this.layout = layout;
        this.models = models;
        this.scale = scale;
    }

    /**
     * The level is clamped to 1 to 3 before indexing, so the array needs at least 4 entries. Level
     * 0 gives models[1], level 7 gives models[3], and a null slot falls back to models[1].
     */
    public final Model getModel(int level) {
        int safeLevel = clampIndex(level);
        Model model = models[safeLevel];
        if (model == null) {
            model = models[1];
        }
        return model;
    }

    public final float getScale() {
        return scale;
    }

    public final float getReloadTime(int level) {
        return layout.getReloadTime(level);
    }

    /**
     * These getters pass axis 0 for X, 1 for Y and 2 for Z to muzzleOffset.
     */
    public final float getMuzzleX(int level, int muzzleIndex) {
        return layout.muzzleOffset(level, muzzleIndex,0);
    }

    public final float getMuzzleY(int level, int muzzleIndex) {
        return layout.muzzleOffset(level, muzzleIndex,1);
    }

    public final float getMuzzleZ(int level, int muzzleIndex) {
        return layout.muzzleOffset(level, muzzleIndex,2);
    }

    private static int clampIndex(int level) {
        return Math.max(1, Math.min(level, 3));
    }
}
