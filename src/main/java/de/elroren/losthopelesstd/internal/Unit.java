/*
 * Holds the fixed roster of trainable units. Each entry carries its cost, combat stats, model path
 * and weapon layout, and the methods derive from these the category, production building, squad
 * size, capacity, super weapon and support values. Three chained constructors take the entries:
 * the two shorter ones fill in defaults and delegate to the full one, which derives the category
 * and clamps some values. For part layout, WEAPON is answered from the unit's own fields and every
 * other part is passed to UnitCategory. UnitCategory gives infantry values from PartStats and 0
 * for vehicles.
 */
package de.elroren.losthopelesstd.internal;

import java.util.Locale;

public enum Unit {
    /**
     * An entry with five values before the stat block and nothing after hitsAir uses the short
     * constructor, so its weapon and muzzle layout come from that constructor's defaults. Here
     * upkeep is 1 and the tier is 0, so the unit is infantry trained at the Barracks.
     */
    RIFLEMAN("Rifleman", "RF", "models/units/rifleman.vox",
            ResourceCost.ofResources(18, 3, 1, 0, 0), 1,
            2.2f, 42f, 1.18f, 0.72f, 0.13f, 3.65f, 4.5f, 0.58f, 18f, 0.34f, 0f, false),
    GRENADIER("Grenadier", "GR", "models/units/grenadier.vox",
            ResourceCost.ofResources(28, 4, 2, 1, 0), 1,
            3.4f, 46f, 1.04f, 0.74f, 0.14f, 4.15f, 19f, 1.35f, 4.9f, 0.24f, 0.76f, false),
    /**
     * Twenty-six arguments select the constructor without a tier: upkeep 2 and infantry. The nine
     * trailing values set its own weapon offset, width and spread, its muzzle position, launch
     * speed 3.4, acceleration 18 and smokeTrail 0.86.
     */
    BAZOOKA("Bazooka", "BZ", "models/units/bazooka.vox",
            ResourceCost.ofResources(48, 6, 8, 3, 1), 2,
            5.0f, 44f, 0.98f, 0.66f, 0.13f, 5.4f, 32f, 1.65f, 12.8f, 0.68f, 0f, true,
            5f / 64f, 31f / 64f, 17f / 64f,
            5f / 64f, 34f / 64f, 41f / 64f,
            3.4f, 18f, 0.86f),
    /**
     * PartStats.scale(17f) is 17/64, the same unit as the fractions next to it.
     */
    SNIPER("Sniper", "SN", "models/units/sniper.vox",
            ResourceCost.ofResources(72, 7, 9, 1, 2), 3,
            7.2f, 38f, 1.08f, 0.66f, 0.12f, 8.2f, 58f, 2.35f, 62f, 0.82f, 0f, false,
            0f, 23f / 64f, PartStats.scale(17f),
            0f, 24f / 64f, PartStats.scale(40f),
            62f, 0f, 0.12f),
    /**
     * Range and damage of 0 make hasRangedDamage false; this unit's work comes from the repair
     * getters.
     */
    MECHANIC("Mechanic", "MC", "models/units/mechanic.vox",
            ResourceCost.ofResources(64, 8, 6, 2, 5), 3,
            6.4f, 48f, 1f, 0.7f, 0.13f, 0f, 0f, 0.9f, 0f, 0.34f, 0f, false,
            0f, 23f / 64f, PartStats.scale(13f),
            0f, 24f / 64f, PartStats.scale(26f),
            0f, 0f, 0f),
    /**
     * The 1 after upkeep is the factory tier, which makes this a vehicle; the numbers after it
     * start at trainingTime.
     */
    LIGHT_BUGGY("Light Buggy", "LB", "models/units/light_buggy.vox",
            ResourceCost.ofResources(62, 10, 8, 5, 2), 0, 1,
            6.0f, 84f, 1.86f, 0.82f, 0.25f, 4.8f, 6.5f, 0.22f, 28f, 0.48f, 0f, false,
            0f, 0f, 0f, 0f, 0.28f, 0.29f, 28f, 0f, 0.18f),
    MEDIC("Medic", "MD", "models/units/medic.vox",
            ResourceCost.ofResources(44, 6, 3, 1, 2), 2,
            4.8f, 40f, 1.12f, 0.7f, 0.13f, 0f, 0f, 1.2f, 0f, 0.34f, 0f, false,
            0f, 23f / 64f, PartStats.scale(13f),
            0f, 24f / 64f, PartStats.scale(26f),
            0f, 0f, 0f),

    /**
     * No factory tier here: 55 is trainingTime, so this entry is infantry with tier 0.
     */
    VANGUARD("Vanguard", "VG", "models/units/vanguard.vox",
            ResourceCost.ofResources(1800, 130, 160, 65, 40), 0,
            55, 420, 0.94f, 0.86f, 0.18f, 5.8f, 52, 1.2f, 12, 0.65f, 1.15f, true,
            5f / 64f, 31f / 64f, 17f / 64f,
            5f / 64f, 34f / 64f, 41f / 64f,
            12, 0, 0f),
    ION_WARDEN("Ion Warden", "IW", "models/units/ion_warden.vox",
            ResourceCost.ofResources(2200, 150, 180, 50, 55), 0,
            65, 340, 1.08f, 0.82f, 0.17f, 6.8f, 44, 1.05f, 48, 0.82f, 0f, true,
            0f, 23f / 64f, PartStats.scale(15f),
            0f, 24f / 64f, PartStats.scale(37f),
            48, 0f, 0f),
    /**
     * Short form again: trainingTime 70, with weapon and muzzle layout taken from the defaults
     * even though this unit has a super weapon.
     */
    BASTION("Bastion", "BS", "models/units/bastion.vox",
            ResourceCost.ofResources(2000, 160, 200, 45, 70), 0,
            70, 620, 0.86f, 0.9f, 0.19f, 3.8f, 6, 1.1f, 30, 0.5f, 0f, true),
    SPECTRE("Spectre", "SP", "models/units/spectre.vox",
            ResourceCost.ofResources(2100, 140, 130, 80, 35), 0,
            60, 280, 1.3f, 0.76f, 0.13f, 8.5f, 72, 1.9f, 60, 1.2f, 0f, true,
            0f, 23f / 64f, PartStats.scale(17f),
            0f, 24f / 64f, PartStats.scale(40f),
            60, 0f, 0f),

    /**
     * The pair 0, 2 is upkeep 0 and factory tier 2, picked by the 27-argument constructor. Tier 2
     * gives VEHICLE, the Large Weapons Factory, capacity 2 and squad size 3.
     */
    BATTLE_TANK("Battle Tank", "BT", "models/units/battle_tank.vox",
            ResourceCost.ofResources(240, 30, 45, 18, 12), 0,
            2, 18f, 320, 0.92f, 0.86f, 0.34f, 6.3f, 44, 1.65f, 36, 0.7f, 0f, false,
            0f, 0f, 0f,
            0f, 0.46f, 0.6875f,
            36, 0f, 0f),
    /**
     * launchSpeed 3 and acceleration 20 are set apart from projectileSpeed 12; the short form
     * would instead copy projectileSpeed into launchSpeed.
     */
    ROCKET_CARRIER("Rocket Carrier", "RC", "models/units/rocket_carrier.vox",
            ResourceCost.ofResources(210, 28, 30, 22, 8), 0,
            2, 16f, 170, 1.08f, 0.84f, 0.3f, 7.1f, 48, 2.4f, 12, 0.55f, 1f, true,
            0f, 0f, 0f,
            -0.148f, 0.5156f, 0.3281f,
            3f, 20, 0.65f),
    /**
     * Tier 3 still maps to the Large Weapons Factory and squad size 3, because both checks only
     * test for a tier above 1.
     */
    SIEGE_ARTILLERY("Siege Artillery", "SA", "models/units/siege_artillery.vox",
            ResourceCost.ofResources(380, 45, 65, 30, 20), 0,
            3, 28f, 200, 0.72f, 0.86f, 0.34f, 10f, 95, 4.5f, 6, 0.28f, 1.65f, false,
            0f, 0f, 0f,
            0f, 0.75f, 0.75f,
            6, 0f, 0f),
    EMBER("Ember", "EM", "models/units/ember.vox",
            ResourceCost.ofResources(2300, 170, 155, 100, 45), 0,
            70, 480, 0.96f, 0.86f, 0.18f, 3.6f, 14, 0.22f, 30, 0.5f, 0f, false,
            0f, 23f / 64f, PartStats.scale(15f),
            0f, 24f / 64f, PartStats.scale(36f),
            30, 0f, 0f),
    POLARIS("Polaris", "PL", "models/units/polaris.vox",
            ResourceCost.ofResources(2400, 175, 185, 70, 60), 0,
            75, 360, 1.1f, 0.82f, 0.17f, 6.5f, 32, 1.1f, 48, 0.8f, 0f, true,
            0f, 23f / 64f, PartStats.scale(15f),
            0f, 24f / 64f, PartStats.scale(36f),
            48, 0f, 0f),
    /**
     * Tier 1 gives the Small Weapons Factory, capacity 1 and squad size 1.
     */
    LIGHT_MOTORCYCLE("Light Motorcycle", "LM", "models/units/light_motorcycle.vox",
            ResourceCost.ofResources(38, 6, 5, 3, 1), 0,
            1, 4.0f, 38f, 2.65f, 0.82f, 0.19f, 3.8f, 3f, 0.42f, 28f, 0.28f, 0f, false,
            0f, 0f, 0f,
            0.140625f, 0.390625f, 0.4375f,
            28f, 0f, 0f);

    public final String displayName;
    public final String code;
    public final String modelPath;
    /**
     * Derived in the constructor from factoryTier and never passed in.
     */
    public final UnitCategory category;
    public final ResourceCost cost;
    /**
     * For infantry this is also the capacity; vehicles report their tier instead.
     */
    public final int upkeep;
    /** 0 = infantry; above 0 = vehicle factory tier */
    public final int factoryTier;
    public final float trainingTime;
    public final float health;
    public final float moveSpeed;
    public final float modelScale;
    public final float bodyRadius;
    public final float range;
    public final float damage;
    public final float reloadTime;
    public final float projectileSpeed;
    public final float tailLength;
    public final float blastRadius;
    public final boolean hitsAir;
    /**
     * Read only for ModelPart.WEAPON; the layout of every other part comes from the category.
     */
    private final float weaponOffset;
    private final float weaponWidth;
    private final float weaponSpread;
    public final float muzzleX;
    public final float muzzleY;
    public final float muzzleZ;
    /**
     * Short-form entries copy projectileSpeed into this field.
     */
    public final float launchSpeed;
    public final float acceleration;
    public final float smokeTrail;

    /**
     * Short form for entries with seventeen arguments. It also fixes the muzzle at 0, 24/64,
     * 29/64.
     */
    Unit(String displayName, String code, String modelPath, ResourceCost cost, int upkeep,
         float trainingTime, float health, float moveSpeed, float modelScale, float bodyRadius, float range,
         float damage, float reloadTime, float projectileSpeed, float tailLength, float blastRadius,
         boolean hitsAir) {
        // Defaults are tier 0 (infantry), weapon offset 0, width 23/64 and spread 10/64, with
        // launchSpeed taken from projectileSpeed; acceleration and smokeTrail are 0.
        this(displayName, code, modelPath, cost, upkeep, 0, trainingTime, health, moveSpeed, modelScale,
                bodyRadius, range, damage, reloadTime, projectileSpeed, tailLength, blastRadius, hitsAir,
                0f, 23f / 64f, 10f / 64f, 0f, 24f / 64f, 29f / 64f, projectileSpeed, 0f, 0f);
    }

    /**
     * Form without a tier. An entry whose upkeep is followed directly by trainingTime lands here,
     * since an int in the trainingTime slot widens to float. Such entries always get tier 0 and
     * are therefore infantry.
     */
    Unit(String displayName, String code, String modelPath, ResourceCost cost, int upkeep,
         float trainingTime, float health, float moveSpeed, float modelScale, float bodyRadius, float range,
         float damage, float reloadTime, float projectileSpeed, float tailLength, float blastRadius,
         boolean hitsAir,
         float weaponOffset, float weaponWidth, float weaponSpread,
         float muzzleX, float muzzleY, float muzzleZ, float launchSpeed, float acceleration, float smokeTrail) {
        this(displayName, code, modelPath, cost, upkeep, 0, trainingTime, health, moveSpeed, modelScale,
                bodyRadius, range, damage, reloadTime, projectileSpeed, tailLength, blastRadius, hitsAir,
                weaponOffset, weaponWidth, weaponSpread, muzzleX, muzzleY, muzzleZ, launchSpeed, acceleration, smokeTrail);
    }

    /**
     * Full form and the only constructor that assigns fields; the other two reach it with tier 0.
     */
    Unit(String displayName, String code, String modelPath, ResourceCost cost, int upkeep,
         int factoryTier,
         float trainingTime, float health, float moveSpeed, float modelScale, float bodyRadius, float range,
         float damage, float reloadTime, float projectileSpeed, float tailLength, float blastRadius,
         boolean hitsAir,
         float weaponOffset, float weaponWidth, float weaponSpread,
         float muzzleX, float muzzleY, float muzzleZ, float launchSpeed, float acceleration, float smokeTrail) {
        this.displayName = displayName;
        this.code = code;
        this.modelPath = modelPath;
        // Tests the raw tier, so a negative tier also gives INFANTRY, which agrees with clamping
        // the stored tier to 0.
        this.category = factoryTier > 0 ? UnitCategory.VEHICLE : UnitCategory.INFANTRY;
        this.cost = cost;
        // Upkeep, tier, launch speed, acceleration and smokeTrail are clamped to 0 or more, and
        // trainingTime to at least 0.01, so a zero or negative entry value never reaches those
        // fields; the other stats are stored as given.
        this.upkeep = Math.max(0, upkeep);
        this.factoryTier = Math.max(0, factoryTier);
        this.trainingTime = Math.max(0.01f, trainingTime);
        this.health = health;
        this.moveSpeed = moveSpeed;
        this.modelScale = modelScale;
        this.bodyRadius = bodyRadius;
        this.range = range;
        this.damage = damage;
        this.reloadTime = reloadTime;
        this.projectileSpeed = projectileSpeed;
        this.tailLength = tailLength;
        this.blastRadius = blastRadius;
        this.hitsAir = hitsAir;
        this.weaponOffset = weaponOffset;
        this.weaponWidth = weaponWidth;
        this.weaponSpread = weaponSpread;
        this.muzzleX = muzzleX;
        this.muzzleY = muzzleY;
        this.muzzleZ = muzzleZ;
        this.launchSpeed = Math.max(0f, launchSpeed);
        this.acceleration = Math.max(0f, acceleration);
        this.smokeTrail = Math.max(0f, smokeTrail);
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final ResourceCost getCost() {
        return cost;
    }

    public final int getUpkeep() {
        return upkeep;
    }

    public final int getFactoryTier() {
        return factoryTier;
    }

    public final boolean hasFactory() {
        return factoryTier > 0;
    }

    /**
     * The super-weapon check runs first, so elite units go to Elite Command before tiers are
     * looked at. For example, SIEGE_ARTILLERY (tier 3) gets Large, LIGHT_BUGGY (tier 1) gets
     * Small, and MEDIC (tier 0) gets Barracks.
     */
    public final String getFactoryName() {
        if (hasSuperWeapon()) return "Elite Command";
        if (hasFactory()) return factoryTier > 1 ? "Large Weapons Factory" : "Small Weapons Factory";
        return "Barracks";
    }

    /**
     * True for exactly the six units mapped in getSuperWeapon. Vehicles that have a name in
     * getSuperWeaponName still return false here.
     */
    public final boolean hasSuperWeapon() {
        return getSuperWeapon() != null;
    }

    /**
     * Every unit not listed gets null, and hasSuperWeapon relies on that.
     */
    public final SpecialAbility getSuperWeapon() {
        return switch (this) {
            case VANGUARD -> SpecialAbility.NUCLEAR_STRIKE;
            case ION_WARDEN -> SpecialAbility.ION_BEAM;
            case BASTION -> SpecialAbility.SHIELD_DOME;
            case SPECTRE -> SpecialAbility.EMP_PULSE;
            case EMBER -> SpecialAbility.FIRESTORM;
            case POLARIS -> SpecialAbility.WHITEOUT;
            default -> null;
        };
    }

    /**
     * Names ten units: the six with super weapons plus four vehicles. Every other unit,
     * LIGHT_BUGGY included, gets the empty string.
     */
    public final String getSuperWeaponName() {
        return switch (this) {
            case VANGUARD -> "Plasma Cannon";
            case ION_WARDEN -> "Ion Rifle";
            case BASTION -> "Breach Shotgun";
            case SPECTRE -> "Gauss Rifle";
            case BATTLE_TANK -> "Armor-Piercing Cannon";
            case ROCKET_CARRIER -> "Explosive Rockets";
            case SIEGE_ARTILLERY -> "Siege Howitzer";
            case EMBER -> "Flame Lance";
            case POLARIS -> "Cryo Lance";
            case LIGHT_MOTORCYCLE -> "Light Machine Gun";
            default -> "";
        };
    }

    /**
     * Elite entries format their current stats, with damage and reload time scaled by factors from
     * Rank.HEROIC. Locale.ROOT keeps the decimal separator a dot in every locale, and %% prints a
     * literal percent sign. The vehicle entries are fixed text, so their numbers do not follow
     * changes to the enum values.
     */
    public final String getSuperWeaponDescription() {
        return switch (this) {
            case VANGUARD -> String.format(Locale.ROOT, "PLASMA CANNON: %.0f DAMAGE / RADIUS %.2f / RANGE %.1f / %.2fS; HITS GROUND AND AIR, NO FRIENDLY FIRE", damage * Rank.HEROIC.healthScale, blastRadius, range, reloadTime * Rank.HEROIC.reloadScale);
            case ION_WARDEN -> String.format(Locale.ROOT, "ION RIFLE: %.0f DAMAGE / RANGE %.1f / %.2fS; PIERCES UP TO 3 ENEMIES AND FRONT SHIELDS, -25%% DAMAGE PER PENETRATION", damage * Rank.HEROIC.healthScale, range, reloadTime * Rank.HEROIC.reloadScale);
            case BASTION -> String.format(Locale.ROOT, "BREACH SHOTGUN: 7 X %.1f DAMAGE / RANGE %.1f / %.2fS; SHORT-RANGE PELLET SPREAD, NO FRIENDLY FIRE", damage * Rank.HEROIC.healthScale, range, reloadTime * Rank.HEROIC.reloadScale);
            case SPECTRE -> String.format(Locale.ROOT, "GAUSS RIFLE: %.0f DAMAGE / RANGE %.1f / %.2fS; PRECISE ARMOR-PIERCING SHOT, HITS GROUND AND AIR", damage * Rank.HEROIC.healthScale, range, reloadTime * Rank.HEROIC.reloadScale);
            case BATTLE_TANK -> "BATTLE TANK: ARMORED ASSAULT VEHICLE; ARMOR-PIERCING CANNON; 25% DAMAGE REDUCTION; LARGE FACTORY TIER 2; GROUND TARGETS";
            case ROCKET_CARRIER -> "ROCKET CARRIER: LONG-RANGE EXPLOSIVE ROCKETS; SPLASH DAMAGE TO GROUND AND AIR; LARGE FACTORY TIER 2";
            case SIEGE_ARTILLERY -> "SIEGE ARTILLERY: RANGE 10 HOWITZER WITH LARGE BLAST RADIUS; SLOW AND VULNERABLE WITHOUT ESCORT; LARGE FACTORY TIER 3; GROUND TARGETS";
            case EMBER -> String.format(Locale.ROOT, "FLAME LANCE: %.1f DAMAGE / RANGE %.1f / %.2fS; 44-DEGREE CONE HITS ALL GROUND ENEMIES, NO FRIENDLY FIRE", damage * Rank.HEROIC.healthScale, range, reloadTime * Rank.HEROIC.reloadScale);
            case POLARIS -> String.format(Locale.ROOT, "CRYO LANCE: %.0f DAMAGE / RANGE %.1f / %.2fS; SLOWS ONE GROUND OR AIR TARGET BY 40%% FOR 2.5S", damage * Rank.HEROIC.healthScale, range, reloadTime * Rank.HEROIC.reloadScale);
            case LIGHT_MOTORCYCLE -> "LIGHT MOTORCYCLE: FAST, FRAGILE RECON VEHICLE; LIGHT MG: 3 DAMAGE / RANGE 3.8 / 0.42S; SMALL WEAPONS FACTORY; GROUND TARGETS ONLY";
            default -> "";
        };
    }

    /**
     * Vehicles count their tier and infantry count their upkeep. BATTLE_TANK gives 2, RIFLEMAN 1,
     * and the elite infantry 0 because their upkeep is 0.
     */
    public final int getCapacity() {
        return hasFactory() ? factoryTier : upkeep;
    }

    public final float getTrainingTime() {
        return trainingTime;
    }

    public final String modelPathFor(ModelPart part) {
        // Lowercasing with Locale.ROOT keeps the file name the same in every locale.
        // SIEGE_ARTILLERY, for example, yields models/units/parts/siege_artillery_ followed by the
        // part's partName and .vox.
        return "models/units/parts/" + name().toLowerCase(Locale.ROOT) + "_" + part.partName + ".vox";
    }

    /**
     * WEAPON uses this unit's own field; any other part of a vehicle gets 0, because VEHICLE has
     * no PartStats.
     */
    public final float offsetOf(ModelPart part) {
        return part == ModelPart.WEAPON ? weaponOffset : category.offsetOf(part);
    }

    /**
     * Same split as offsetOf: the unit's weapon width for WEAPON, the category's width for the
     * rest.
     */
    public final float widthOf(ModelPart part) {
        return part == ModelPart.WEAPON ? weaponWidth : category.widthOf(part);
    }

    public final float spreadOf(ModelPart part) {
        return part == ModelPart.WEAPON ? weaponSpread : category.spreadOf(part);
    }

    /**
     * No weapon override here, so WEAPON goes to the category like every other part and infantry
     * returns 0 for it. Limbs return their negative bound height, taken from the model's binding
     * or from the PartStats defaults.
     */
    public final float offsetWith(ModelPart part, UnitModel model) {
        return category.offsetWith(part, model);
    }

    public final boolean isInfantry() {
        return category == UnitCategory.INFANTRY;
    }

    public final boolean isVehicle() {
        return category == UnitCategory.VEHICLE;
    }

    /**
     * Checks run in order: super weapon, then the buggy, then tier. ROCKET_CARRIER (tier 2) gets
     * 3, LIGHT_MOTORCYCLE (tier 1) gets 1, and plain infantry (tier 0) gets 1.
     */
    public final int getSquadSize() {
        if (hasSuperWeapon()) return 5;
        if (this == LIGHT_BUGGY) return 2;
        return factoryTier > 1 ? 3 : 1;
    }

    /**
     * Only BAZOOKA and VANGUARD use the shoulder pose; every other unit, vehicles included, gets
     * RIFLE.
     */
    public final WeaponPose getWeaponClass() {
        return switch (this) {
            case BAZOOKA, VANGUARD -> WeaponPose.SHOULDER;
            default -> WeaponPose.RIFLE;
        };
    }

    /**
     * Range and damage must both be positive. MECHANIC and MEDIC have both at 0, so they return
     * false.
     */
    public final boolean hasRangedDamage() {
        return range > 0f && damage > 0f;
    }

    public final boolean isMechanic() {
        return this == MECHANIC;
    }

    public final boolean isMedic() {
        return this == MEDIC;
    }

    /**
     * True for exactly MECHANIC and MEDIC, the two units whose heal or repair getters return
     * non-zero values.
     */
    public final boolean isSupport() {
        return isMechanic() || isMedic();
    }

    /**
     * Healing values are constants for the medic and 0 for every other unit, so a non-medic never
     * heals even if these getters are called on it.
     */
    public final float getHealRange() {
        return isMedic() ? 2.60f : 0f;
    }

    public final float getHealCooldown() {
        return isMedic() ? 6.0f : 0f;
    }

    public final float getHealAmount() {
        return isMedic() ? 1.2f : 0f;
    }

    /**
     * Repair values follow the same pattern: constants for the mechanic, 0 for every other unit.
     */
    public final float getRepairRate() {
        return isMechanic() ? 3.25f : 0f;
    }

    public final float getRepairCooldown() {
        return isMechanic() ? 6.0f : 0f;
    }

    public final float getRepairAmount() {
        return isMechanic() ? 0.82f : 0f;
    }
}
