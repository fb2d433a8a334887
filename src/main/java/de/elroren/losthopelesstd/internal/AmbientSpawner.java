/*
 * Spawns ambient billboard effects on timers: smoke and debris at random terrain cells, smoke and
 * sometimes debris over a wounded combatant, and lightning around the ambient-fear cell while glow
 * is shown. update runs four separate countdowns each frame. Each countdown subtracts delta and,
 * once it reaches zero, adds a new interval and emits at most one effect. Every position goes
 * through the shared scratch vector spawnPoint, so randomPointAt returns a copy. Call reset before
 * the first update so the first firings are staggered.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

public final class AmbientSpawner {

    /**
     * Side length of the square cell grid that random spots are drawn from; columns and rows run
     * from 0 to 125.
     */
    private static final int GRID = 126;

    private final Vector3 spawnPoint = new Vector3();
    private float smokeTimer;
    private float debrisTimer;
    private float woundedTimer;
    public float pulseTimer;

    /**
     * Randomises the first delays so smoke, debris and wounded effects don't start in step; the
     * pulse starts at zero so it fires on the first update that shows glow.
     */
    public void reset() {
        smokeTimer = MathUtils.random(0.18f, 0.82f);
        debrisTimer = MathUtils.random(0.34f, 1.35f);
        woundedTimer = MathUtils.random(0.12f, 0.42f);
        pulseTimer = 0f;
    }

    public void update(
        float delta,
        TileMap map,
        List<Combatant> combatants,
        GridCell ambientFear,
        boolean showGlow,
        BillboardRenderer billboards
    ) {
        // A non-positive delta also skips everything, so a paused frame leaves every timer
        // unchanged.
        if (delta <= 0f || map == null || billboards == null) {
            return;
        }
        updateSmokeEffect(delta, map, billboards);
        updateDebrisEffect(delta, map, billboards);
        updateWoundedEffect(delta, combatants, billboards);
        updatePulseEffect(delta, ambientFear, showGlow, billboards);
    }

    private void updateSmokeEffect(float delta, TileMap map, BillboardRenderer billboards) {
        smokeTimer -= delta;
        if (smokeTimer > 0f) {
            return;
        }
        // The interval is added rather than assigned so any overshoot carries over; after a long
        // frame the timer can still be at or below zero and fire again on the next update, but
        // never more than once per update.
        smokeTimer += MathUtils.random(0.59040004f, 1.2709999f);
        // If no valid cell is found, the interval is still used up and this cycle spawns nothing.
        if (findRandomSpot(map, 0.04f, 0.22f, spawnPoint)) {
            billboards.addSmoke(spawnPoint);
        }
    }

    private void updateDebrisEffect(float delta, TileMap map, BillboardRenderer billboards) {
        debrisTimer -= delta;
        if (debrisTimer > 0f) {
            return;
        }
        debrisTimer += MathUtils.random(0.945f, 2.2275f);
        if (findRandomSpot(map, 0.10f, 0.46f, spawnPoint)) {
            billboards.addDebris(spawnPoint);
        }
    }

    private void updateWoundedEffect(float delta, List<Combatant> combatants, BillboardRenderer billboards) {
        // The timer stops at zero while there are no combatants, so units that appear later
        // start with one firing and then one every 0.42 s.
        woundedTimer = Math.max(0f, woundedTimer - delta);
        if (woundedTimer > 0f || combatants == null || combatants.isEmpty()) {
            return;
        }
        woundedTimer += 0.42f;
        // Scanning starts at a random index and wraps around, so a different wounded unit can be
        // picked each time; only the first match gets an effect.
        int start = MathUtils.random(combatants.size() - 1);
        for (int i = 0; i < combatants.size(); i++) {
            Combatant unit = combatants.get((start + i) % combatants.size());
            if (unit == null || !unit.isAlive() || unit.getMaxHealth() <= 0f) {
                continue;
            }
            float current = unit.getHealth();
            float ratio = current / unit.getMaxHealth();
            // Units at 68% health or more are skipped. Example: 30 of 100 health gives ratio 0.3
            // and damage 0.7, so smoke spawns and, because 0.7 > 0.48, debris follows with
            // probability 0.7; at 10 of 100 the chance is clamped to 0.72.
            if (ratio >= 0.68f) {
                continue;
            }
            float damage = 1f - ratio;
            spawnPoint.set(TileMap.toWorld(unit.getGridX(), unit.getGridY(), MathUtils.random(0.48f, 0.95f)));
            spawnPoint.x += MathUtils.random(-0.24f, 0.24f);
            spawnPoint.z += MathUtils.random(-0.24f, 0.24f);
            billboards.addSmoke(spawnPoint);
            if (damage > 0.48f && MathUtils.randomBoolean(MathUtils.clamp(damage, 0.18f, 0.72f))) {
                billboards.addDebris(spawnPoint);
            }
            return;
        }
    }

    private void updatePulseEffect(float delta, GridCell ambientFear, boolean showGlow, BillboardRenderer billboards) {
        if (!showGlow || ambientFear == null) {
            // Resetting to zero while hidden makes the first frame with glow shown fire at once.
            pulseTimer = 0f;
            return;
        }
        pulseTimer -= delta;
        if (pulseTimer > 0f) {
            return;
        }
        // Lightning fires at most once every 0.2 s while glow is shown.
        pulseTimer += 0.2f;
        Vector3 center = randomPointAt(ambientFear.column, ambientFear.row, 0.05f, 0.38f);
        billboards.addLightning(center);
    }

    private boolean findRandomSpot(TileMap map, float minHeight, float maxHeight, Vector3 target) {
        // Tries up to 18 random cells and skips cells without terrain and bridge cells; returns
        // false if every try misses.
        for (int i = 0; i < 18; i++) {
            int column = MathUtils.random(GRID - 1);
            int row = MathUtils.random(GRID - 1);
            if (!map.hasTerrain(column, row) || map.isBridge(column, row)) {
                continue;
            }
            target.set(randomPointAt(column, row, minHeight, maxHeight));
            return true;
        }
        return false;
    }

    /**
     * Picks a world point over the cell at a random height in the given range, moved up to 0.38
     * sideways on x and z; it writes the shared spawnPoint and returns a copy, so an earlier
     * result a caller holds is not changed.
     */
    public Vector3 randomPointAt(int column, int row, float minHeight, float maxHeight) {
        spawnPoint.set(TileMap.toWorld(column, row, MathUtils.random(minHeight, maxHeight)));
        spawnPoint.x += MathUtils.random(-0.38f, 0.38f);
        spawnPoint.z += MathUtils.random(-0.38f, 0.38f);
        return new Vector3(spawnPoint);
    }
}
