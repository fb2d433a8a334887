/*
 * Catalogue of every placeable structure, each with short code, display name, build time, optional
 * weapon, menu category, cost and role flags. Towers carry a TurretType and no cost of their own,
 * so getCost falls back to the weapon's price. Buildings carry no weapon but an explicit
 * BuildingCosts entry. Shorter constructors chain to the full one, filling each omitted flag with
 * false, so a constant lists only flags up to the last one it sets.
 */
package de.elroren.losthopelesstd.internal;

public enum BuildingType {
    /**
     * The five-argument constructor leaves cost null and every flag false, so getCost for each
     * tower returns weapon.cost.
     */
    MG_TOWER("MG", "MG", 3f, TurretType.MG, Category.TOWERS),
    CANNON_TOWER("CN", "Cannon", 5.5f, TurretType.CANNON, Category.TOWERS),
    MORTAR_TOWER("MT", "Mortar", 6.2f, TurretType.MORTAR, Category.TOWERS),
    ROCKET_TOWER("RK", "Rocket", 6.0f, TurretType.ROCKET, Category.TOWERS),
    TESLA_TOWER("TS", "Tesla", 5.0f, TurretType.TESLA, Category.TOWERS),
    FLAMETHROWER_TOWER("FL", "Flamethrower", 4.5f, TurretType.FLAMETHROWER, Category.TOWERS),
    REPAIR_TOWER("RP", "Repair", 4.5f, TurretType.REPAIR, Category.TOWERS),
    SLOW_TOWER("SL", "Slow", 4.8f, TurretType.SLOW, Category.TOWERS),
    LASER_TOWER("LS", "Laser", 6.0f, TurretType.LASER, Category.TOWERS),
    /**
     * The eight-argument form sets producesResources (true here) and trainsUnits; the later flags
     * stay false.
     */
    EXTRACTOR("EXT", "Extractor", 4f, null, Category.BUILDINGS, BuildingCosts.EXTRACTOR_COST, true, false),
    BARRACKS("BRK", "Barracks", 6.5f, null, Category.BUILDINGS, BuildingCosts.BARRACKS_COST, false, true),
    /**
     * Ten arguments reach isFactory; both weapons factories set only that flag.
     */
    WEAPONS_FACTORY("SWF", "Small Weapons Factory", 7.5f, null, Category.BUILDINGS, BuildingCosts.WEAPONS_FACTORY_COST, false, false, false, true),
    LARGE_WEAPONS_FACTORY("LWF", "Large Weapons Factory", 22f, null, Category.BUILDINGS, BuildingCosts.LARGE_WEAPONS_FACTORY_COST, false, false, false, true),
    /**
     * Nine arguments end at isCommandPost, which is true only for COMMAND_POST.
     */
    COMMAND_POST("CMD", "Command Post", 7f, null, Category.BUILDINGS, BuildingCosts.COMMAND_POST_COST, false, false, true),
    /**
     * All eleven arguments are given, so isPowerSource can be set; POWER_PLANT is the only
     * constant that does.
     */
    POWER_PLANT("PWR", "Power Plant", 6f, null, Category.BUILDINGS, BuildingCosts.POWER_PLANT_COST, false, false, false, false, true),
    HERO_COMMAND("ELT", "Elite Command", 24f, null, Category.BUILDINGS, BuildingCosts.HERO_COMMAND_COST, false, false),
    HELIPORT("HLP", "Heliport", 12f, null, Category.BUILDINGS, BuildingCosts.HELIPORT_COST, false, false),
    INFANTRY_COMMAND("ICM", "Infantry Command", 12f, null, Category.BUILDINGS, BuildingCosts.INFANTRY_COMMAND_COST, false, false),
    VEHICLE_COMMAND("VCT", "Vehicle Control", 16f, null, Category.BUILDINGS, BuildingCosts.VEHICLE_COMMAND_COST, false, false);

    private final String shortCode;
    public final String displayName;
    public final float buildTime;
    public final TurretType weapon;
    public final Category category;
    private final ResourceCost cost;  // null for towers (use weapon.cost)
    public final boolean producesResources;
    public final boolean trainsUnits;
    public final boolean isCommandPost;
    public final boolean isFactory;
    public final boolean isPowerSource;

    /**
     * Each shorter constructor passes false or null for what it omits and delegates one step up,
     * ending at the full constructor below.
     */
    BuildingType(String shortCode, String displayName, float buildTime, TurretType weapon, Category category) {
        this(shortCode, displayName, buildTime, weapon, category, null, false, false);
    }

    BuildingType(String shortCode, String displayName, float buildTime, TurretType weapon, Category category,
                 ResourceCost cost, boolean producesResources, boolean trainsUnits) {
        this(shortCode, displayName, buildTime, weapon, category, cost, producesResources, trainsUnits, false);
    }

    BuildingType(String shortCode, String displayName, float buildTime, TurretType weapon, Category category,
                 ResourceCost cost, boolean producesResources, boolean trainsUnits, boolean isCommandPost) {
        this(shortCode, displayName, buildTime, weapon, category, cost, producesResources, trainsUnits, isCommandPost, false);
    }

    BuildingType(String shortCode, String displayName, float buildTime, TurretType weapon, Category category,
                 ResourceCost cost, boolean producesResources, boolean trainsUnits, boolean isCommandPost,
                 boolean isFactory) {
        this(shortCode, displayName, buildTime, weapon, category, cost, producesResources, trainsUnits, isCommandPost, isFactory, false);
    }

    BuildingType(String shortCode, String displayName, float buildTime, TurretType weapon, Category category,
                 ResourceCost cost, boolean producesResources, boolean trainsUnits, boolean isCommandPost,
                 boolean isFactory, boolean isPowerSource) {
        this.shortCode = shortCode;
        this.displayName = displayName;
        this.buildTime = buildTime;
        this.weapon = weapon;
        this.category = category;
        this.cost = cost;
        this.producesResources = producesResources;
        this.trainsUnits = trainsUnits;
        this.isCommandPost = isCommandPost;
        this.isFactory = isFactory;
        this.isPowerSource = isPowerSource;
    }

    public String getDisplayName() { return displayName; }

    /**
     * An explicit cost wins; otherwise the weapon's cost is used. Every constant has one or the
     * other: towers have a weapon, buildings have a cost.
     */
    public ResourceCost getCost() {
        return cost != null ? cost : weapon.cost;
    }

    public boolean producesResources() { return producesResources; }

    public boolean trainsUnits() { return trainsUnits; }

    public boolean isCommandPost() { return isCommandPost; }

    /**
     * Unlike isCommandPost, this is an identity check on two constants rather than a stored flag,
     * so COMMAND_POST answers false here.
     */
    public boolean isCommandUnit()  { return this == INFANTRY_COMMAND || this == VEHICLE_COMMAND; }

    public boolean isFactory() { return isFactory; }
    
    public boolean isPowerSource() { return isPowerSource; }
    
    public boolean isHeroCommand() { return this == HERO_COMMAND; }

    public boolean isHeliport()    { return this == HELIPORT; }

    /**
     * True exactly for the nine tower constants, since every BUILDINGS entry passes a null weapon.
     */
    public boolean hasWeapon() { return weapon != null; }

    public TurretType getWeapon() { return weapon; }
}
