/*
 * Models a command post of one of two kinds, infantry or vehicle, with a level from 1 to 3.
 * Maximum health is worked out from the kind and the level each time it is asked for. Because of
 * that, setLevel rescales health to keep its fraction, and the constructor sets health only after
 * level and kind are known. Cost tables, upgrade cost entries and upgrade times are all chosen by
 * kind and target level. Changing the level also recolors the model's trim and rank materials,
 * which are found by material id.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A command post, either for infantry or for vehicles, available in three ranks. Health,
 * costs and the rank colors follow the current rank.
 */
public final class CommandPost implements Combatant {
    /**
     * Indexed by level minus 1 in costForLevel. That method clamps the level to 1..3 first, so the
     * three entries always cover it.
     */
    private static final int[] infantryCosts = {30, 60, 100};
    private static final int[] vehicleCosts = {12, 24, 40};

    private final Vector3 position;
    private final ModelInstance instance;
    public final boolean vehicle;
    private final float aimOffsetX;
    private int gridX;
    private int gridY;
    public int level = 1;
    private float health;
    public boolean alive = true;

    public CommandPost(int gridX, int gridY, Vector3 position, Model model, boolean vehicle) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.position = new Vector3(position);
        this.vehicle = vehicle;
        this.aimOffsetX = 0.0F;
        this.instance = new ModelInstance(model);
        this.instance.transform.setToTranslation(this.position.x, 0.0F, this.position.z);
        // getMaxHealth reads level and vehicle, so this must come after both are set. level is
        // already 1 from its initializer, which gives a full level-1 health.
        this.health = getMaxHealth();
        applyRankColors();
    }

    @Override
    public int getGridX() {
        return gridX;
    }

    @Override
    public int getGridY() {
        return gridY;
    }

    public BuildingType commandType() {
        return vehicle ? BuildingType.VEHICLE_COMMAND : BuildingType.INFANTRY_COMMAND;
    }

    public int costForLevel(int targetLevel) {
        // Out-of-range levels are clamped. Example: costForLevel(0) uses index 0 (30 infantry, 12
        // vehicle), and costForLevel(5) uses index 2 (100, 40).
        int safe = Math.max(1, Math.min(3, targetLevel));
        return vehicle ? vehicleCosts[safe - 1] : infantryCosts[safe - 1];
    }

    public int currentCost() {
        // A destroyed post reports a cost of 0.
        return alive ? costForLevel(level) : 0;
    }

    public boolean canUpgrade() {
        return alive && level < 3;
    }

    /** Cost entry for reaching {@code targetLevel} 2 or 3; {@code null} for any other level. */
    public ResourceCost unitForLevel(int targetLevel) {
        if (targetLevel == 2) {
            return vehicle ? BuildingCosts.UNIT_COST_MEDIUM : BuildingCosts.UNIT_COST_LOW;
        }
        if (targetLevel == 3) {
            return vehicle ? BuildingCosts.UNIT_COST_TOP : BuildingCosts.UNIT_COST_HIGH;
        }
        return null;
    }

    /** Cost entry of the next upgrade step; {@code null} when no upgrade is possible. */
    public ResourceCost nextUnit() {
        // At level 3 canUpgrade is false, so this gives null. At level 1 it gives the level-2
        // entry for this post's kind.
        return canUpgrade() ? unitForLevel(level + 1) : null;
    }

    /** Upgrade time in seconds for reaching {@code targetLevel}; 0 for levels other than 2 and 3. */
    public float upgradeTime(int targetLevel) {
        if (targetLevel == 2) {
            return vehicle ? 26.0F : 20.0F;
        }
        if (targetLevel == 3) {
            return vehicle ? 40.0F : 32.0F;
        }
        return 0.0F;
    }

    public float nextUpgradeTime() {
        return canUpgrade() ? upgradeTime(level + 1) : 0.0F;
    }

    public void setLevel(int targetLevel) {
        // The health fraction is taken before level changes, so the post keeps it. Example: an
        // infantry post at level 1 has max 156. At 78 health (0.5), setLevel(2) gives a max of
        // 218.4 and health 109.2.
        float ratio = health / getMaxHealth();
        level = Math.max(1, Math.min(3, targetLevel));
        health = ratio * getMaxHealth();
        applyRankColors();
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
        // Base 130, times 1.55 for vehicles or 1.2 for infantry, plus 40% per level above 1.
        // Example: a level-3 vehicle post gives 130 × 1.55 × 1.8 = 362.7.
        return 130.0F * (vehicle ? 1.55F : 1.2F) * (1.0F + 0.4F * (level - 1));
    }

    @Override
    public void copyPosition(Vector3 result) {
        result.set(position.x, 1.22F, position.z);
    }

    @Override
    public void damage(float amount) {
        // Ignores calls on a dead post, and amounts that are zero, negative or NaN. Health floors
        // at 0, and alive follows health, so the post turns dead exactly when health reaches 0.
        if (!alive || amount <= 0.0F || Float.isNaN(amount)) {
            return;
        }
        health = Math.max(0.0F, health - amount);
        alive = health > 0.0F;
    }

    @Override
    public void heal(float amount) {
        if (!alive || amount <= 0.0F || Float.isNaN(amount)) {
            return;
        }
        health = Math.min(getMaxHealth(), health + amount);
    }

    @Override
    public boolean hitTest(Ray ray, Vector3 result) {
        if (!alive) {
            return false;
        }
        return RayPicker.intersect(instance, ray, result);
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

    /** Colors the trim and lights the rank markers up to the current rank. */
    private void applyRankColors() {
        // Level 3 and level 2 pick their trim color by level alone. Only at level 1 does the color
        // depend on the kind.
        Color trim = Color.valueOf(
                level == 3 ? "e7c96a" : level == 2 ? "a7c6cb" : vehicle ? "cfa15b" : "779c78");
        for (Material material : instance.materials) {
            if ("command-trim".equals(material.id)) {
                material.set(ColorAttribute.createDiffuse(trim));
            }
            for (int i = 1; i <= 3; i++) {
                if (("command-rank-" + i).equals(material.id)) {
                    // Rank marker i lights only when i is at most the level. At level 2, markers 1
                    // and 2 get the trim color and a 35% emissive glow, and marker 3 turns dark
                    // with black emission. new Color copies trim because mul changes the color it
                    // is called on, and trim is still needed for the diffuse.
                    boolean active = i <= level;
                    material.set(ColorAttribute.createDiffuse(
                            active ? trim : Color.valueOf("283234")));
                    material.set(ColorAttribute.createEmissive(
                            active ? new Color(trim).mul(0.35F) : Color.BLACK));
                }
            }
        }
    }
}
