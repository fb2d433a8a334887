/*
 * Fixed building and unit-tier prices, each built once at class load by the ResourceCost
 * factories. BuildingType passes the structure costs to its building constants, while towers take
 * their price from their weapon instead.
 */
package de.elroren.losthopelesstd.internal;

public final class BuildingCosts {

    // Structures
    public static final ResourceCost HELIPORT_COST             = ResourceCost.ofWithEnergy(320, 32, 28, 16, 18, 2);
    public static final ResourceCost HERO_COMMAND_COST         = ResourceCost.ofWithEnergy(850, 90, 100, 35, 80, 35);
    public static final ResourceCost EXTRACTOR_COST            = ResourceCost.ofResources(30, 10, 2, 0, 4);
    public static final ResourceCost BARRACKS_COST             = ResourceCost.ofResources(85, 12, 10, 0, 12);
    public static final ResourceCost WEAPONS_FACTORY_COST       = ResourceCost.ofResources(130, 18, 18, 4, 18);
    public static final ResourceCost LARGE_WEAPONS_FACTORY_COST = ResourceCost.ofWithEnergy(310, 40, 48, 14, 34, 3);
    public static final ResourceCost COMMAND_POST_COST         = ResourceCost.ofResources(110, 18, 14, 2, 16);
    public static final ResourceCost POWER_PLANT_COST          = ResourceCost.ofResources(95, 14, 16, 2, 12);
    public static final ResourceCost INFANTRY_COMMAND_COST     = ResourceCost.ofResources(150, 20, 18, 0, 20);
    public static final ResourceCost VEHICLE_COMMAND_COST      = ResourceCost.ofResources(220, 28, 35, 8, 24);

    /**
     * ofResources sets energy to 0, so these tiers cost gold and physical resources only; gold
     * rises from 260 (LOW) through 380 (MEDIUM) and 440 (HIGH) to 640 (TOP).
     */
    public static final ResourceCost UNIT_COST_LOW = ResourceCost.ofResources(260, 36, 32, 4, 32);
    public static final ResourceCost UNIT_COST_HIGH = ResourceCost.ofResources(440, 60, 58, 10, 52);
    public static final ResourceCost UNIT_COST_MEDIUM = ResourceCost.ofResources(380, 48, 60, 18, 40);
    public static final ResourceCost UNIT_COST_TOP = ResourceCost.ofResources(640, 80, 100, 32, 68);
}
