/*
 * Holds one finished run's statistics and its score. The score splits into combat points (waves
 * and kills) and economy points (gold, stockpiled resources, surviving buildings and units, and
 * queued production). fromRun reads a GameSave, clamps negative counts to zero, and skips null,
 * unknown or dead entries. It prices buildings, units and orders through costScore, scaled by
 * level or rank. computeScore returns only the combat part, from a wave and a kill-count array.
 */
package de.elroren.losthopelesstd.internal;

import de.elroren.losthopeless2.config.BuildInfo;

/** Score snapshot of one run. */
public final class HighscoreEntry {
    /**
     * Cached once; kill-count arrays line up by index with this array.
     */
    private static final EnemyType[] enemyTypes = EnemyType.values();

    public int version = 1;
    public String runId;
    public String build;
    public long completedAt;
    public long seed;
    public int mapSize;
    public int wave;
    public long kills;
    public int gold;
    public int buildings;
    public int units;
    public boolean practice;
    public long wavePoints;
    public long killPoints;
    public long goldPoints;
    public long resourcePoints;
    public long buildingPoints;
    public long unitPoints;
    public long productionPoints;
    public RunReport report;

    public HighscoreEntry() {}

    /** Returns the stored map size as display text. */
    public String describeMapSize() {
        // For example 64 gives "64 X 64"; zero or a negative value means no size was stored.
        return mapSize > 0 ? mapSize + " X " + mapSize : "NOT RECORDED";
    }

    public long getTotalPoints() { return getCombatPoints() + getEconomyPoints(); }
    public long getCombatPoints() { return wavePoints + killPoints; }
    public long getEconomyPoints() { return goldPoints + resourcePoints + buildingPoints + unitPoints + productionPoints; }

    public static long computeScore(int wave, int[] killsByEnemy) {
        return waveScore(wave) + killScore(killsByEnemy);
    }

    private static long waveScore(int wave) {
        // Gives 1,000 points per wave; negative waves count as zero.
        return Math.max(0, wave) * 1_000L;
    }

    private static long killScore(int[] killsByEnemy) {
        long score = 0L;
        if (killsByEnemy != null) {
            // Only indexes present in both arrays count, so extra entries on either side are
            // ignored.
            for (int index = 0; index < Math.min(enemyTypes.length, killsByEnemy.length); index++) {
                EnemyType type = enemyTypes[index];
                long kills = Math.max(0, killsByEnemy[index]);
                // Each kill is worth ten times the enemy's cost at level 0, and at least 10; for
                // example 3 kills of a cost-5 enemy give 150.
                score += kills * Math.max(1, type.costAt(0)) * 10L;
            }
        }
        return score;
    }

    public static HighscoreEntry fromRun(GameSave save) {
        HighscoreEntry entry = new HighscoreEntry();
        entry.runId = save.runId;
        entry.build = BuildInfo.VERSION;
        entry.completedAt = System.currentTimeMillis();
        entry.seed = save.seed;
        // Falls back to the medium size when the save has no world generation data.
        entry.mapSize = save.worldGeneration == null ? MapSettings.MEDIUM_MAP_SIZE : save.worldGeneration.mapSize;
        entry.wave = Math.max(0, save.wave);
        entry.gold = Math.max(0, save.gold);
        entry.practice = save.practiceRun;
        // Passes the raw wave, which waveScore clamps the same way as entry.wave.
        entry.wavePoints = waveScore(save.wave);
        entry.killPoints = killScore(save.enemyKillCounts);
        entry.goldPoints = entry.gold;
        if (save.enemyKillCounts != null) {
            for (int index = 0; index < Math.min(enemyTypes.length, save.enemyKillCounts.length); index++) {
                long kills = Math.max(0, save.enemyKillCounts[index]);
                entry.kills += kills;
            }
        }
        if (save.resources != null) {
            for (GameSave.ResourceStock stock : save.resources) {
                Resource resource = stock == null ? null : parseEnum(Resource.class, stock.type);
                if (resource == null || resource == Resource.ENERGY) continue;
                // Each stocked unit of any resource except energy gives two points.
                entry.resourcePoints += (long)Math.max(0, stock.amount) * 2L;
            }
        }
        if (save.buildings != null) {
            for (GameSave.Building building : save.buildings) {
                if (building == null || !Float.isFinite(building.health) || building.health <= 0f) continue;
                ResourceCost cost;
                if ("TOWER".equals(building.kind)) {
                    TurretType tower = parseEnum(TurretType.class, building.turretType);
                    cost = tower == null ? null : tower.cost;
                } else {
                    BuildingType type = parseEnum(BuildingType.class, building.kind);
                    // Non-tower kinds whose type has a weapon are skipped, as are unknown kinds.
                    cost = type == null || type.hasWeapon() ? null : type.getCost();
                }
                if (cost == null) continue;
                entry.buildings++;
                // Towers add their base and turret levels above one; extractors use extractorLevel
                // and other buildings use baseLevel.
                int level = "TOWER".equals(building.kind)
                    ? Math.max(0, building.baseLevel - 1) + Math.max(0, building.turretLevel - 1)
                    : Math.max(0, ("EXTRACTOR".equals(building.kind) ? building.extractorLevel : building.baseLevel) - 1);
                // The multiplier is (4 + level) / 4, with level capped at 20: a cost score of 100
                // at level 2 gives 100 * 6 / 4 = 150, and the cap is six times the cost.
                entry.buildingPoints += costScore(cost) * (4L + Math.min(20, level)) / 4L;
            }
        }
        if (save.units != null) {
            for (GameSave.Unit unit : save.units) {
                if (unit == null || !Float.isFinite(unit.health) || unit.health <= 0f) continue;
                Unit unitType = parseEnum(Unit.class, unit.type);
                if (unitType == null) continue;
                Rank rank = parseEnum(Rank.class, unit.rank);
                entry.units++;
                // Each rank ordinal adds a quarter of the cost; an unknown rank counts as ordinal
                // 0.
                entry.unitPoints += costScore(unitType.cost) * (4L + (rank == null ? 0 : rank.ordinal())) / 4L;
            }
        }
        if (save.constructionOrders != null) {
            for (GameSave.ConstructionOrder order : save.constructionOrders) {
                BuildingType type = order == null ? null : parseEnum(BuildingType.class, order.type);
                if (type != null) entry.productionPoints += costScore(type.getCost());
            }
        }
        if (save.unitTrainingOrders != null) {
            for (GameSave.UnitTrainingOrder training : save.unitTrainingOrders) {
                Unit unitType = training == null ? null : parseEnum(Unit.class, training.type);
                // Queued training counts the unit cost once per queued unit, and at least once.
                if (unitType != null) entry.productionPoints += costScore(unitType.cost) * Math.max(1, training.queuedCount);
            }
        }
        return entry;
    }

    private static long costScore(ResourceCost cost) {
        // Gold counts once and every non-energy resource counts twice, so 50 gold plus 10 of one
        // resource gives 70.
        long score = cost.gold;
        for (Resource resource : Resource.values()) {
            if (resource != Resource.ENERGY) score += (long)cost.getAmount(resource) * 2L;
        }
        return score;
    }

    private static <Type extends Enum<Type>> Type parseEnum(Class<Type> type, String value) {
        try {
            // A null or unknown name gives null instead of throwing.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }
}
