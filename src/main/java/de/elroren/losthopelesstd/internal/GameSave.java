/*
 * Holds a plain snapshot of a game session for libGDX Json: public fields, nested record types for
 * each saved entity kind, and lists that start empty. recenterGrid moves every stored grid
 * coordinate so the grid center becomes 63, treating an unset center of 0 as 45. Buildings, loot
 * crates, control-group heliports, the active wave spawn and the targets of jetpack and siege
 * states are shifted. Free-floating x/y/z positions are not shifted.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;

public class GameSave {
    /**
     * Defaults to 1 when the loaded data does not set it.
     */
    public int version = 1;

    /**
     * A value of 0 is read by recenterGrid as center 45; after that call it is always 63.
     */
    public int gridCenter;

    public String runId;
    public boolean practiceRun;
    public long seed;
    public MapSettings worldGeneration;
    public int gold;
    public int hqHealth;
    public int hqReinforcementTier;
    public int hqDefenseTier;
    public String hqUpgradeAction;
    public float hqUpgradeRemainingTime;
    public int wave;
    public int spawnedThisWave;
    public int totalThisWave;
    public int waveGateWave;
    public int waveGateTotal;
    public float spawnTimer;
    public float spawnInterval;
    public int waveFormationVersion;
    public float currentWaveSpawnDuration;
    public float nextWaveTimer;
    public boolean waveRunning;
    public boolean waveLogicStarted;
    public boolean waveGateStatusShown;
    /**
     * May be null; shiftGridPoint ignores a null point.
     */
    public GridPoint activeWaveSpawn;
    public String gameSpeed;
    public int[] enemyKillCounts;
    public String[] discoveredEnemyTypes;

    public ArrayList<ResourceStock> resources = new ArrayList<ResourceStock>();
    public ArrayList<Building> buildings = new ArrayList<Building>();
    public ArrayList<ConstructionOrder> constructionOrders = new ArrayList<ConstructionOrder>();
    public ArrayList<UnitTrainingOrder> unitTrainingOrders = new ArrayList<UnitTrainingOrder>();
    public ArrayList<Enemy> enemies = new ArrayList<Enemy>();
    public ArrayList<Shell.Snapshot> enemyBombs = new ArrayList<Shell.Snapshot>();
    public ArrayList<Unit> units = new ArrayList<Unit>();
    public ArrayList<ControlGroup> controlGroups = new ArrayList<ControlGroup>();
    public ArrayList<HeroStrike> heroStrikes = new ArrayList<HeroStrike>();
    public ArrayList<LootCrate> lootCrates = new ArrayList<LootCrate>();

    public static final class ResourceStock {
        public String type;
        public int amount;
    }

    public static class GridPoint {
        public int gridX;
        public int gridZ;
    }

    public static final class Building {
        public String kind;
        public String turretType;
        public int gridX;
        public int gridZ;
        public float health;
        public int baseLevel;
        public int turretLevel;
        public int extractorLevel;
        public boolean primary;
        public String resourceType;
        public String targetPriority;
        public String upgradeAction;
        public float upgradeRemainingTime;
        public float disruptionRemaining;
        public float disruptionResistanceRemaining;
        public Fighter.Snapshot heliport;
    }

    public static final class ConstructionOrder {
        public String type;
        public float remainingTime;
        public boolean readyAnnounced;
    }

    public static final class UnitTrainingOrder {
        public String type;
        public float remainingTime;
        public int queuedCount;
        public boolean readyAnnounced;
    }

    public static final class ControlGroup {
        public int slot;
        public int[] unitIndices;
        public ArrayList<GridPoint> heliports = new ArrayList<GridPoint>();
    }

    public static final class Enemy {
        public String type;
        public int wave;
        public float x;
        public float y;
        public float z;
        public float health;
        /**
         * Boxed so the value can be absent (null) rather than defaulting to 0.
         */
        public Float facingAngle;
        public float healingReceived;
        public float healingLockout;
        public float abilityCooldown;
        public float empRemaining;
        public int squadId;
        public int squadSlot;
        public Weapon.AttackState jetpack;
        public float bombingCooldown;
        public Turret2.State siege;
    }

    public static final class Unit {
        public String type;
        public String rank;
        public String behavior;
        public float x;
        public float y;
        public float z;
        public float health;
        public float damageDealt;
        public float supportProvided;
        public float healingCooldown;
        public float heroCooldown;
    }

    public static final class HeroStrike {
        public String heroType;
        public float x;
        public float z;
        public float age;
        public float damageTime;
        public boolean impacted;
        /**
         * Boxed so the value can be absent (null) rather than defaulting to 0.
         */
        public Float shieldRemaining;
    }

    public static final class LootCrate {
        public int gridX;
        public int gridZ;
        public String rewardType;
        public String resourceType;
        public int resourceAmount;
        public int goldAmount;
        public String unitType;
        public int unitCount;
        public int hqRepairAmount;
        public int unitHealAmount;
    }

    /**
     * Calling this twice is harmless: the first call sets gridCenter to 63, so any later call
     * finds an offset of 0.
     */
    public final void recenterGrid() {
        // A missing grid center counts as 45; everything is moved so the center ends up at 63.
        int offset = 63 - (gridCenter == 0 ? 45 : gridCenter);
        // For example, with gridCenter 45 the offset is 18, and a building at (10, 12) moves to
        // (28, 30). With gridCenter 63 nothing moves.
        if (offset != 0) {
            shiftGridPoint(activeWaveSpawn, offset);
            // Each list and each entry is checked for null, so partly filled save data is shifted
            // without throwing.
            if (buildings != null) {
                for (Building building : buildings) {
                    if (building == null) {
                        continue;
                    }
                    building.gridX += offset;
                    building.gridZ += offset;
                }
            }
            if (lootCrates != null) {
                for (LootCrate crate : lootCrates) {
                    if (crate == null) {
                        continue;
                    }
                    crate.gridX += offset;
                    crate.gridZ += offset;
                }
            }
            if (controlGroups != null) {
                for (ControlGroup group : controlGroups) {
                    if (group == null || group.heliports == null) {
                        continue;
                    }
                    for (GridPoint heliport : group.heliports) {
                        shiftGridPoint(heliport, offset);
                    }
                }
            }
            if (enemies != null) {
                for (Enemy enemy : enemies) {
                    if (enemy == null) {
                        continue;
                    }
                    // Jetpack and siege targets are moved only when hasTarget is set; target
                    // values that are not in use stay as loaded.
                    if (enemy.jetpack != null && enemy.jetpack.hasTarget) {
                        enemy.jetpack.targetX += offset;
                        enemy.jetpack.targetZ += offset;
                    }
                    if (enemy.siege != null && enemy.siege.hasTarget) {
                        enemy.siege.targetX += offset;
                        enemy.siege.targetZ += offset;
                    }
                }
            }
        }
        // Set even when the offset was 0, so the stored center always reads 63 afterwards.
        gridCenter = 63;
    }

    private static void shiftGridPoint(GridPoint point, int offset) {
        if (point == null) {
            return;
        }
        point.gridX += offset;
        point.gridZ += offset;
    }
}
