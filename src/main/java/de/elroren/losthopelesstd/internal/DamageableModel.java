/*
 * A combatant at a grid lane and slot, holding one model instance translated to its base position
 * and a health pool capped at 136.5. damage lowers health and marks it dead at zero; after that
 * heal does nothing, hitTest reports no hit, and render and both wireframe calls draw nothing.
 * computeSlotPosition derives positions around the base from a lane offset table, a front or back
 * side and a support ratio.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class DamageableModel implements Combatant {
    private int lane, slot;
    /**
     * X offsets for computeSlotPosition, indexed 0 to 3 after clamping.
     */
    private static final float[] lanePitches = { -0.102f, -0.023f, 0.055f, 0.133f };
    private final Vector3 basePosition;
    /**
     * Starts at the value getMaxHealth returns.
     */
    private float health = 136.5f;
    private final float baseHeight;
    private final ModelInstance modelInstance;
    /**
     * Public and writable; changing it directly leaves health as it is.
     */
    public boolean alive = true;
    public DamageableModel(int lane, int slot, Vector3 basePos, Model model, float baseHeight) {
        this.lane = lane;
        this.slot = slot;
        // Copied, so later changes to the caller's vector do not move this model.
        this.basePosition = new Vector3(basePos);
        this.modelInstance = new ModelInstance(model);
        this.baseHeight = baseHeight;
        // The height comes from baseHeight; basePos.y is not used for the transform.
        modelInstance.transform.setToTranslation(basePosition.x, baseHeight, basePosition.z);
    }

    @Override
    public int getGridX() {
        return lane;
    }

    @Override
    public int getGridY() {
        return slot;
    }

    public int getRenderFlags() {
        // 8 while alive, 0 once dead; no other value is returned.
        return alive ? 8 : 0;
    }

    public static int getLanePitchCount() {
        return lanePitches.length;
    }

    public void computeSlotPosition(int laneIndex, boolean front, float supportRatio, Vector3 out) {
        int safeIndex = MathUtils.clamp(laneIndex, 0, lanePitches.length - 1);
        // Example: laneIndex 5 clamps to 3 (offset 0.133) and supportRatio 0.5 gives 0.665 above
        // baseHeight. front puts z 0.25 ahead of the base, otherwise 0.25 behind.
        float supportHeight = MathUtils.lerp(0.54f, 0.79f, MathUtils.clamp(supportRatio, 0f, 1f));
        float y = baseHeight + supportHeight;
        float z = basePosition.z + (front ? 0.25f : -0.25f);
        out.set(basePosition.x + lanePitches[safeIndex], y, z);
    }
    @Override
    public boolean isAlive() {
        return alive;
    }
    @Override
    public float getHealth() {
        return health;
    }
    @Override
    public float getMaxHealth() {
        return 136.5f;
    }
    @Override
    public void copyPosition(Vector3 out) {
        // Uses a fixed height of 1.12, not baseHeight.
        out.set(basePosition.x, 1.12f, basePosition.z);
    }
    @Override
    public void damage(float amount) {
        // Neither alive nor the sign is checked. A negative amount raises health with no cap, and
        // damage after death still ends at 0.
        health -= amount;
        if (health <= 0) {
            health = 0;
            alive = false;
        }
    }
    @Override
    public void heal(float amount) {
        if (!alive || amount <= 0f) return;
        // Example: at 130 health, heal 10 gives min(136.5, 140) = 136.5.
        health = Math.min(136.5f, health + amount);
    }
    @Override
    public boolean hitTest(Ray ray, Vector3 hit) {
        // Dead models never register a hit; out is written only when RayPicker reports one.
        return alive && RayPicker.intersect(modelInstance, ray, hit);
    }
    @Override
    public void render(TintedModelBatch target, Environment env) {
        if (alive) target.render(modelInstance, env);
    }
    @Override
    public void addToBatch(WireframeRenderer batch) {
        if (alive) batch.drawSilhouette(modelInstance);
    }
    @Override
    public void addToOverlay(WireframeRenderer overlay) {
        if (alive) overlay.drawEdges(modelInstance);
    }
}
