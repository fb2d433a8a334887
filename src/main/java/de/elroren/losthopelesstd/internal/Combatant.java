package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A structure on a grid tile with health that can be picked by a ray, damaged, healed and drawn.
 */
public interface Combatant {
    int getGridX();

    int getGridY();

    boolean isAlive();

    float getHealth();

    float getMaxHealth();

    /** Writes the structure's reference point into {@code result}. */
    void copyPosition(Vector3 result);

    /**
     * Once health reaches 0, isAlive() turns false and stays false, since heal skips dead
     * structures.
     */
    void damage(float amount);

    void heal(float amount);

    /**
     * Dead structures report no hit.
     */
    boolean hitTest(Ray ray, Vector3 intersection);

    void render(TintedModelBatch modelBatch, Environment environment);

    /** Adds the shape as a silhouette to the wireframe batch. */
    void addToBatch(WireframeRenderer batch);

    /** Adds the contours as a line network to the overlay. */
    void addToOverlay(WireframeRenderer batch);
}
