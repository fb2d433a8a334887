/*
 * Models a turret with a fixed maximum health of 124.8, which is also its starting health. Health
 * and death work as in Bunker: at zero or below, health is pinned to 0 and alive turns false. From
 * then on the turret reports 0 shots, is never in range, and cannot be healed, picked or drawn.
 * Range is checked on the ground plane only, against a squared radius. targetPoint works out where
 * shots aim on an enemy. reload holds the volley timer.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A turret on a grid tile with fixed maximum health that engages enemies within a fixed
 * horizontal radius.
 */
public final class Turret implements Combatant {
    private static final float MAX_HEALTH = 124.799995F;

    public final int gridX;
    public final int gridY;
    private final Vector3 position;
    private final ModelInstance instance;
    private float health = MAX_HEALTH;
    public boolean alive = true;
    /** Seconds until the next volley; GameWorld counts it down while the turret is operational. */
    public float reload;

    public Turret(int gridX, int gridY, Vector3 position, Model model, float groundHeight) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.position = new Vector3(position);
        this.instance = new ModelInstance(model);
        // Copies the given position. The model stands at groundHeight rather than at position.y.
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

    public int shotCount() {
        // A destroyed turret fires nothing, and a live one fires 3 shots.
        return alive ? 3 : 0;
    }

    /** Horizontal range check; the height difference is ignored. */
    public boolean isInRange(Enemy enemy) {
        if (!alive || enemy == null) {
            return false;
        }
        float dx = position.x - enemy.position.x;
        float dz = position.z - enemy.position.z;
        // Compares squared distances, so no square root is needed; 21.6225 is 4.65 squared.
        // Example: an enemy 3 by 3.5 away (21.25) is in range, while one 4 by 2.5 away (22.25) is
        // not.
        return dx * dx + dz * dz <= 21.622501F;
    }

    /** Aim point on the enemy: slightly above its top height, but never below 0.74. */
    public static Vector3 targetPoint(Enemy enemy) {
        // Example: a top height of 0.3 gives max(0.74, 0.48) = 0.74, and 1.0 gives 1.18. A new
        // vector is created on each call.
        return new Vector3(enemy.position.x, Math.max(0.74F, enemy.getTopHeight() + 0.18F), enemy.position.z);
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

    @Override
    public void copyPosition(Vector3 result) {
        // Uses a fixed height of 1.16 whatever position.y or groundHeight were.
        result.set(position.x, 1.16F, position.z);
    }

    @Override
    public void damage(float amount) {
        health -= amount;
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
        // Example: health 120 healed by 10 is capped at 124.8.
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
