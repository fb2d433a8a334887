/*
 * Keeps a bunker's health against a fixed maximum of 145.6, which is also its starting health.
 * Damage lowers the health, and at zero or below it is pinned to 0 and the bunker is marked dead.
 * After that, heal, hitTest, render and both wireframe calls do nothing. Nothing in the class sets
 * alive back to true. The model is placed at groundHeight, while copyPosition reports a fixed
 * height.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A bunker on a grid tile with fixed maximum health and a level that only ever rises.
 */
public final class Bunker implements Combatant {
    private static final float MAX_HEALTH = 145.6F;

    private final Vector3 position;
    private final ModelInstance instance;
    private int gridX;
    private int gridY;
    private float health = MAX_HEALTH;
    public int level = 1;
    public boolean alive = true;

    public Bunker(int gridX, int gridY, Vector3 position, Model model, float groundHeight) {
        this.gridX = gridX;
        this.gridY = gridY;
        // Copies the vector, so changing the caller's Vector3 later does not move the bunker. The
        // model's height comes from groundHeight, not from position.y.
        this.position = new Vector3(position);
        this.instance = new ModelInstance(model);
        this.instance.transform.setToTranslation(this.position.x, groundHeight, this.position.z);
    }

    @Override
    public int getGridX() {
        return gridX;
    }

    @Override
    public int getGridY() {
        return gridY;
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
        return MAX_HEALTH;
    }

    /**
     * Keeps the higher of the two values: raiseLevel(1) at level 3 leaves 3, and raiseLevel(4) at
     * level 2 gives 4. Health and MAX_HEALTH are not touched.
     */
    public void raiseLevel(int lvl) {
        level = Math.max(level, lvl);
    }

    @Override
    public void copyPosition(Vector3 result) {
        // Uses a fixed height of 1.05 whatever position.y or groundHeight were.
        result.set(position.x, 1.05F, position.z);
    }

    @Override
    public void damage(float amount) {
        health -= amount;
        // Any health at or below zero counts as destroyed and is stored as exactly 0.
        if (health <= 0.0F) {
            health = 0.0F;
            alive = false;
        }
    }

    @Override
    public void heal(float amount) {
        if (!alive || amount <= 0.0F) {
            return;
        }
        // Example: health 140 healed by 10 gives min(145.6, 150) = 145.6.
        health = Math.min(MAX_HEALTH, health + amount);
    }

    @Override
    public boolean hitTest(Ray ray, Vector3 intersection) {
        if (!alive) {
            return false;
        }
        return RayPicker.intersect(instance, ray, intersection);
    }

    @Override
    public void render(TintedModelBatch modelBatch, Environment environment) {
        if (alive) {
            modelBatch.render(instance, environment);
        }
    }

    @Override
    public void addToBatch(WireframeRenderer batch) {
        if (alive) {
            batch.drawSilhouette(instance);
        }
    }

    @Override
    public void addToOverlay(WireframeRenderer overlayBatch) {
        if (alive) {
            overlayBatch.drawEdges(instance);
        }
    }
}
