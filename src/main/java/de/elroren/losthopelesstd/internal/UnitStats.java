/*
 * Holds the display stats of either a building type or a unit, depending on which constructor
 * built it, and leaves the other null. Category, name and cost are read from whichever one is set.
 * Level counts are clamped to zero or more and split between base and turret.
 */
package de.elroren.losthopelesstd.internal;

public final class UnitStats {
    public final BuildingType building;
    public final Unit unit;
    public final String name;
    public final float range;
    public final boolean flying;
    public final boolean armored;
    public final boolean upgradable;
    public final int totalLevels;
    public final int startLevel;
    public final int baseLevels;
    public final int turretLevels;

    public Category getCategory() {
        // Any stats built for a unit report the UNITS category.
        return building == null ? Category.UNITS : building.category;
    }

    public String getName() {
        // Returns the building's or unit's displayName, not the name field.
        return building == null ? unit.displayName : building.displayName;
    }

    public UnitStats(BuildingType building, String name, float range, boolean flying, boolean armored, boolean upgradable, int startLevel, int baseLevels, int turretLevels) {
        this.building = building;
        this.unit = null;
        this.name = name;
        this.range = range;
        this.flying = flying;
        this.armored = armored;
        this.upgradable = upgradable;
        // Negative counts become 0; the total is base plus turret, so 3 base and 2 turret levels
        // give 5.
        this.startLevel = Math.max(0, startLevel);
        this.baseLevels = Math.max(0, baseLevels);
        this.turretLevels = Math.max(0, turretLevels);
        this.totalLevels = this.baseLevels + this.turretLevels;
    }

    public UnitStats(Unit unit, String name, float range, boolean flying, boolean armored, boolean upgradable, int levels) {
        this.building = null;
        this.unit = unit;
        this.name = name;
        this.range = range;
        this.flying = flying;
        this.armored = armored;
        this.upgradable = upgradable;
        this.totalLevels = Math.max(0, levels);
        this.startLevel = 0;
        // an upgradable unit reserves one of its levels for the turret
        this.turretLevels = upgradable && totalLevels > 0 ? 1 : 0;
        // With levels 4, an upgradable unit gets 1 turret and 3 base levels; a unit that is not
        // upgradable gets 4 base levels; levels 0 gives 0 of each.
        this.baseLevels = totalLevels - turretLevels;
    }

    public ResourceCost getStats() {
        // Reads the unit's cost field, or asks the building type through getCost.
        return building == null ? unit.cost : building.getCost();
    }
}
