/*
 * A two-tier factory building that stands on the grid and can take damage and be healed with a
 * fixed maximum health. Level 1 uses the small model and level 2 or above the large one. The
 * constructor picks the model from the large flag, and upgrade swaps to the large model while
 * keeping the current placement. canAccept matches a unit's factory tier to the building's tier.
 * Once health reaches zero, alive turns false, and picking, rendering and both wireframe passes
 * skip the building.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class FactoryBuilding implements Combatant {
    private int gridX;
    private int gridY;
    private final Vector3 position;
    private ModelInstance instance;
    /**
     * Kept so that upgrade can later replace a small instance with a large one.
     */
    private final Model largeModel;
    private float health = 166.4f;
    public int level = 1;
    public boolean alive = true;

    public FactoryBuilding(int gridX, int gridY, Vector3 position, Model smallModel, Model largeModel,
                           float baseOffset, boolean large) {
        this.gridX = gridX;
        this.gridY = gridY;
        // The position is copied, so the caller may reuse its vector afterwards.
        this.position = new Vector3(position);
        this.largeModel = largeModel;
        this.level = large ? 2 : 1;
        instance = new ModelInstance(large ? largeModel : smallModel);
        // The height comes from baseOffset rather than from position.y.
        instance.transform.setToTranslation(this.position.x, baseOffset, this.position.z);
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
        // Must stay equal to the starting health set in the field initializer, since heal caps at
        // this value.
        return 166.4f;
    }

    public boolean isLarge() {
        return level >= 2;
    }

    public BuildingType getType() {
        return isLarge() ? BuildingType.LARGE_WEAPONS_FACTORY : BuildingType.WEAPONS_FACTORY;
    }

    public boolean canAccept(Unit unit) {
        // Because > binds tighter than ==, this compares two booleans. A large building accepts
        // only units with factoryTier above 1, and a small building accepts only units with
        // factoryTier of 1 or less. Both also need hasFactory.
        return unit.hasFactory() && isLarge() == unit.factoryTier > 1;
    }

    public void upgrade(int newLevel) {
        // The model is swapped only when crossing from small to large. Copying the transform keeps
        // the building in place.
        if (!isLarge() && newLevel >= 2) {
            ModelInstance replacement = new ModelInstance(largeModel);
            replacement.transform.set(instance.transform);
            instance = replacement;
        }
        // Level never goes down. For example, upgrade(1) on a level 2 building leaves it at 2.
        level = Math.max(level, newLevel);
    }

    @Override
    public void copyPosition(Vector3 destination) {
        // The reported height is a fixed 1, whatever the model.
        destination.set(position.x, 1f, position.z);
    }

    @Override
    public void damage(float amount) {
        health -= amount;
        // Health is floored at 0, and the building is marked dead the first time it gets there.
        if (health <= 0f) {
            health = 0f;
            alive = false;
        }
    }

    @Override
    public void heal(float amount) {
        if (!alive || amount <= 0f) {
            return;
        }
        // Healing is capped at the maximum. For example, 160 plus 10 gives 166.4.
        health = Math.min(getMaxHealth(), health + amount);
    }

    @Override
    public boolean hitTest(Ray ray, Vector3 hit) {
        if (!alive) {
            return false;
        }
        return RayPicker.intersect(instance, ray, hit);
    }

    @Override
    public void render(TintedModelBatch batch, Environment environment) {
        if (alive) {
            batch.render(instance, environment);
        }
    }

    @Override
    public void addToBatch(WireframeRenderer batch) {
        if (alive) {
            batch.drawSilhouette(instance);
        }
    }

    @Override
    public void addToOverlay(WireframeRenderer overlay) {
        if (alive) {
            overlay.drawEdges(instance);
        }
    }
}
