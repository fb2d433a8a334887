/*
 * Fixed table of tower kinds, where each constant's stats come through one of four shorthand
 * constructors that delegate to the full one and fill omitted stats with set values. Per-tier
 * queries clamp the tier to 1..3. getReloadTime divides the base reload by a tier multiplier, and
 * tierModelPath derives a barrel model file name. muzzleOffset reads muzzle positions from a
 * per-type static table picked by offsetTable, falling back to the constant's own default offsets.
 * AmmoType holds the int codes stored in ammoType.
 */
package de.elroren.losthopelesstd.internal;

public enum TurretType {
    /**
     * MG and CANNON use the projectile-model form: after the cost come range, reload time, damage,
     * projectile speed, tail, puff, effect duration and min and max pitch, so MG gets range 3.05,
     * reload 0.12 and damage 5.5.
     */
    MG("MG", "MG", ResourceCost.ofResources(35, 6, 2, 0, 0), 3.05f, 0.12f, 5.5f, 28f, 0.38f, 0.62f, 0.34f,
            -35f, 50f, "models/turrets/mg_barrel.vox", "models/projectiles/mg_round.vox", 0.0078f, 0.4453f, 0.4844f),
    CANNON("CN", "Cannon", ResourceCost.ofResources(80, 4, 10, 2, 5), 6.35f, 1.35f, 72f, 48f, 0.76f, 1.08f, 0.48f,
            -24f, 44f, "models/turrets/cannon_barrel.vox", "models/projectiles/cannon_shell.vox", 0.0078f, 0.4766f, 0.4844f),
    /**
     * MORTAR, FLAMETHROWER, SLOW, REPAIR and LASER use the long form, which adds a head height
     * offset after effect duration and an ammo code, pitch and spin speed after the barrel path;
     * MORTAR's pitch limits are both 0, with pitch 0 and spin speed 0.86.
     */
    MORTAR("MT", "Mortar", ResourceCost.ofResources(105, 8, 12, 4, 8), 6.8f, 2.05f, 58f, 4.4f, 0.28f, 0.95f, 0.34f, -0.04f,
            0f, 0f, "models/turrets/mortar_barrel.vox", AmmoType.MORTAR, 0f, 0.86f, 0.0078f, 0.6406f, 0.2891f),
    /**
     * ROCKET takes every stat from the two-path form's defaults and is the only turret whose
     * launchSpeed differs from projectileSpeed and whose acceleration and smokeTrail are nonzero.
     */
    ROCKET("RK", "Rocket", ResourceCost.ofWithEnergy(120, 8, 14, 8, 6, 1), "models/turrets/rocket_barrel.vox", "models/projectiles/rocket_missile.vox", 0.0078f, 0.5078f, 0.4844f),
    /**
     * Range 3.45, reload 0.18, damage 4.2, zero projectile speed, tail and puff, effect duration
     * 0.12, pitch limits -30 to 38, pitch 38 and spin speed 0.58.
     */
    FLAMETHROWER("FL", "Flamethrower", ResourceCost.ofResources(65, 10, 5, 6, 2), 3.45f, 0.18f, 4.2f, 0f, 0f, 0f, 0.12f,
            -0.035f, -30f, 38f, "models/turrets/flamethrower_barrel.vox", AmmoType.FLAME, 38f, 0.58f, 0.0078f, 0.4375f, 0.4844f),
    /**
     * The fifth argument is an int ammo code rather than a String path, so this resolves to the
     * short form and not the two-path form used by ROCKET.
     */
    TESLA("TS", "Tesla", ResourceCost.ofWithEnergy(115, 8, 16, 8, 4, 2), "models/turrets/tesla_barrel.vox", AmmoType.TESLA, 0.0078f, 0.5547f, 0.4844f),
    /**
     * SLOW deals 0 damage, and 0.42 and 2.65 are its pitch and spin speed, the last two floats
     * before the offsets.
     */
    SLOW("SL", "Slow", ResourceCost.ofWithEnergy(95, 12, 10, 5, 4, 1), 4.65f, 2.15f, 0f, 0f, 0f, 0f, 0.72f,
            -0.045f, -8f, 16f, "models/turrets/slow_barrel.vox", AmmoType.SLOW, 0.42f, 2.65f, 0.0078f, 0.5156f, 0.4844f),
    /**
     * Range 4.25, reload 0.55, damage 11, puff and effect duration 0.42, and pitch limits -34 to
     * 46.
     */
    REPAIR("RP", "Repair", ResourceCost.ofWithEnergy(90, 10, 8, 3, 8, 1), 4.25f, 0.55f, 11f, 0f, 0f, 0.42f, 0.42f,
            -0.04f, -34f, 46f, "models/turrets/repair_barrel.vox", AmmoType.REPAIR, 0f, 0f, 0.0078f, 0.5078f, 0.4844f),
    LASER("LS", "Laser", ResourceCost.ofWithEnergy(145, 10, 18, 6, 6, 3), 6.1f, 0.38f, 22f, 0f, 0f, 0f, 0.16f,
            -0.04f, -42f, 62f, "models/turrets/laser_barrel.vox", AmmoType.LASER, 0f, 0f, 0.0f, 0.453125f, 0.5f);

    // Per tier (index 1..3) a flat list of x, y, z triples, one triple per muzzle.
    private static final float[][] machineGunMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.4453f, 0.4844f},
            new float[]{-0.0703f, 0.4453f, 0.4844f, 0.0859f, 0.4453f, 0.4844f},
            new float[]{-0.1484f, 0.4453f, 0.4844f, 0.0078f, 0.4453f, 0.4844f, 0.1641f, 0.4453f, 0.4844f}
    };
    /**
     * In each table the tier-1 row repeats the default offsets passed to that constant, and tier N
     * lists N muzzles spread along x.
     */
    private static final float[][] cannonMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.4766f, 0.4844f},
            new float[]{-0.0859f, 0.4766f, 0.4844f, 0.1016f, 0.4766f, 0.4844f},
            new float[]{-0.1797f, 0.4766f, 0.4844f, 0.0078f, 0.4766f, 0.4844f, 0.1953f, 0.4766f, 0.4844f}
    };
    private static final float[][] mortarMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.6406f, 0.2891f},
            new float[]{-0.0781f, 0.6406f, 0.2891f, 0.0938f, 0.6406f, 0.2891f},
            new float[]{-0.1641f, 0.6406f, 0.2891f, 0.0078f, 0.6406f, 0.2891f, 0.1797f, 0.6406f, 0.2891f}
    };
    private static final float[][] rocketMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.5078f, 0.4844f},
            new float[]{-0.1016f, 0.5078f, 0.4844f, 0.1172f, 0.5078f, 0.4844f},
            new float[]{-0.1953f, 0.5078f, 0.4844f, 0.0078f, 0.5078f, 0.4844f, 0.2109f, 0.5078f, 0.4844f}
    };
    private static final float[][] flamethrowerMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.4375f, 0.4844f},
            new float[]{-0.0625f, 0.4453f, 0.4844f, 0.0781f, 0.4453f, 0.4844f},
            new float[]{-0.1328f, 0.4375f, 0.4844f, 0.0078f, 0.4375f, 0.4844f, 0.1484f, 0.4375f, 0.4844f}
    };
    private static final float[][] teslaMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.5547f, 0.4844f},
            new float[]{-0.0703f, 0.5547f, 0.4844f, 0.0859f, 0.5547f, 0.4844f},
            new float[]{-0.1484f, 0.5547f, 0.4844f, 0.0078f, 0.5547f, 0.4844f, 0.1641f, 0.5547f, 0.4844f}
    };
    private static final float[][] slowMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.5156f, 0.4844f},
            new float[]{-0.0703f, 0.5156f, 0.4844f, 0.0859f, 0.5156f, 0.4844f},
            new float[]{-0.1484f, 0.5156f, 0.4844f, 0.0078f, 0.5156f, 0.4844f, 0.1641f, 0.5156f, 0.4844f}
    };
    private static final float[][] repairMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0078f, 0.5078f, 0.4844f},
            new float[]{-0.0703f, 0.5078f, 0.4844f, 0.0859f, 0.5078f, 0.4844f},
            new float[]{-0.1484f, 0.5078f, 0.4844f, 0.0078f, 0.5078f, 0.4844f, 0.1641f, 0.5078f, 0.4844f}
    };
    private static final float[][] laserMuzzleOffsets = new float[][]{
            new float[0],
            new float[]{0.0f, 0.453125f, 0.5f},
            new float[]{-0.09375f, 0.453125f, 0.5f, 0.09375f, 0.453125f, 0.5f},
            new float[]{-0.1875f, 0.453125f, 0.5f, 0.0f, 0.453125f, 0.5f, 0.1875f, 0.453125f, 0.5f}
    };

    private final String shortCode;
    public final String displayName;
    public final ResourceCost cost;
    public final float range;
    private final float reloadTime;
    public final float damage;
    public final float projectileSpeed;
    public final float launchSpeed;
    public final float acceleration;
    public final float smokeTrail;
    public final float tailLength;
    public final float puffLength;
    public final float effectDuration;
    public final float headHeightOffset;
    public final float minPitch;
    public final float maxPitch;
    public final String barrelModelPath;
    private final String projectileModelPath;
    /**
     * Holds one of the AmmoType codes; the forms without an ammo argument store PROJECTILE.
     */
    public final int ammoType;
    public final float pitch;
    public final float spinSpeed;
    public final float chainRange;
    public final int chainJumps;
    /**
     * Flat x, y, z triples, used only when the per-type table has no usable row for the clamped
     * tier.
     */
    private final float[] defaultMuzzleOffsets;

    /**
     * Short form with built-in stats. The projectile model path stays null, and it is the only
     * form that sets chainRange 1.65 and chainJumps 3.
     */
    TurretType(String shortCode, String displayName, ResourceCost cost, String barrelModelPath, int ammoType, float... defaultMuzzleOffsets) {
        // The defaults here are range 4.85, reload 0.72, damage 30, effect duration 0.18, head
        // height offset -0.05 and pitch limits -28 to 42, and every speed, trail and length value
        // is 0.
        this(shortCode, displayName, cost, 4.85f, 0.72f, 30f, 0f, 0f, 0f, 0f, 0f, 0f, 0.18f, -0.05f, -28f, 42f, barrelModelPath, null, ammoType, 0f, 0f, 1.65f, 3, defaultMuzzleOffsets);
    }

    /**
     * Long form without launchSpeed or projectile model. The projectile model path stays null, and
     * chainRange and chainJumps are 0.
     */
    TurretType(String shortCode, String displayName, ResourceCost cost, float range, float reloadTime, float damage, float projectileSpeed,
               float tailLength, float puffLength, float effectDuration, float headHeightOffset, float minPitch, float maxPitch,
               String barrelModelPath, int ammoType, float pitch, float spinSpeed, float... defaultMuzzleOffsets) {
        // projectileSpeed is passed twice, so launchSpeed equals it, while acceleration and
        // smokeTrail are 0.
        this(shortCode, displayName, cost, range, reloadTime, damage, projectileSpeed, projectileSpeed, 0f, 0f, tailLength, puffLength,
                effectDuration, headHeightOffset, minPitch, maxPitch, barrelModelPath, null, ammoType, pitch, spinSpeed, 0f, 0, defaultMuzzleOffsets);
    }

    /**
     * Form with a projectile model; ammoType is fixed to AmmoType.PROJECTILE and headHeightOffset to 0.
     */
    TurretType(String shortCode, String displayName, ResourceCost cost, float range, float reloadTime, float damage, float projectileSpeed,
               float tailLength, float puffLength, float effectDuration, float minPitch, float maxPitch,
               String barrelModelPath, String projectileModelPath, float... defaultMuzzleOffsets) {
        // As in the long form, launchSpeed copies projectileSpeed, and acceleration, smokeTrail,
        // pitch and spin speed are 0.
        this(shortCode, displayName, cost, range, reloadTime, damage, projectileSpeed, projectileSpeed, 0f, 0f, tailLength, puffLength,
                effectDuration, 0f, minPitch, maxPitch, barrelModelPath, projectileModelPath, AmmoType.PROJECTILE, 0f, 0f, 0f, 0, defaultMuzzleOffsets);
    }

    /**
     * Two-path form with built-in stats: range 6.95, reload 1.55, damage 92, projectile speed 54,
     * launch speed 13.5, acceleration 44 and smoke trail 0.82, with ammo type PROJECTILE and chain
     * values 0.
     */
    TurretType(String shortCode, String displayName, ResourceCost cost, String barrelModelPath, String projectileModelPath, float... defaultMuzzleOffsets) {
        this(shortCode, displayName, cost, 6.95f, 1.55f, 92f, 54f, 13.5f, 44f, 0.82f, 0.78f, 1.46f, 0.82f,
                0.02f, -42f, 62f, barrelModelPath, projectileModelPath, AmmoType.PROJECTILE, 0f, 0f, 0f, 0, defaultMuzzleOffsets);
    }

    /**
     * Every other constructor ends here, and arguments are stored as given with no range checks.
     */
    TurretType(String shortCode, String displayName, ResourceCost cost, float range, float reloadTime, float damage, float projectileSpeed,
               float launchSpeed, float acceleration, float smokeTrail, float tailLength, float puffLength, float effectDuration,
               float headHeightOffset, float minPitch, float maxPitch, String barrelModelPath, String projectileModelPath,
               int ammoType, float pitch, float spinSpeed, float chainRange, int chainJumps, float... defaultMuzzleOffsets) {
        this.shortCode = shortCode;
        this.displayName = displayName;
        this.cost = cost;
        this.range = range;
        this.reloadTime = reloadTime;
        this.damage = damage;
        this.projectileSpeed = projectileSpeed;
        this.launchSpeed = launchSpeed;
        this.acceleration = acceleration;
        this.smokeTrail = smokeTrail;
        this.tailLength = tailLength;
        this.puffLength = puffLength;
        this.effectDuration = effectDuration;
        this.headHeightOffset = headHeightOffset;
        this.minPitch = minPitch;
        this.maxPitch = maxPitch;
        this.barrelModelPath = barrelModelPath;
        this.projectileModelPath = projectileModelPath;
        this.ammoType = ammoType;
        this.pitch = pitch;
        this.spinSpeed = spinSpeed;
        this.chainRange = chainRange;
        this.chainJumps = chainJumps;
        this.defaultMuzzleOffsets = defaultMuzzleOffsets;
    }

    /**
     * Divides by 1, 1.5 or 2 for tiers 1, 2 and 3, so MG reloads in 0.12, 0.08 and 0.06;
     * out-of-range tiers are clamped first.
     */
    public final float getReloadTime(int tier) {
        return reloadTime / tierMultiplier(tier);
    }

    /**
     * Inserts "_tier_N" before the last ".vox", so "models/turrets/mg_barrel.vox" at tier 2
     * becomes "models/turrets/mg_barrel_tier_2.vox". Without ".vox", the suffix and ".vox" are
     * appended. The tier is clamped to 1..3.
     */
    public final String tierModelPath(int tier) {
        int safeTier = clampTier(tier);
        // The match is case-sensitive, so a path ending in ".VOX" gets "_tier_N.vox" appended
        // after it.
        int index = barrelModelPath.lastIndexOf(".vox");
        if (index < 0) {
            return barrelModelPath + "_tier_" + safeTier + ".vox";
        }
        return barrelModelPath.substring(0, index)
                + "_tier_"
                + safeTier
                + barrelModelPath.substring(index);
    }

    public final boolean isAntiAir() {
        return this == MG || this == ROCKET || this == LASER;
    }

    /**
     * Axis 0, 1 and 2 pick x, y and z, and muzzleIndex wraps with floorMod, so at MG tier 3 index
     * 4 reads muzzle 1 (x 0.0078) and index -1 reads muzzle 2; with no full triple available the
     * result is (0, 0, 0.45).
     */
    final float muzzleOffset(int tier, int muzzleIndex, int axis) {
        float[] offsets = muzzleOffsetsFor(tier);
        if (offsets.length < 3) {
            return axis == 2 ? 0.45f : 0f;
        }
        int triples = offsets.length / 3;
        int index = Math.floorMod(muzzleIndex, triples) * 3 + axis;
        return offsets[index];
    }

    private float[] muzzleOffsetsFor(int tier) {
        float[][] table = offsetTable();
        int safeTier = clampTier(tier);
        // Row 0 of each table is empty and never chosen, because the tier is clamped to at least
        // 1, and rows shorter than one triple fall through to the defaults.
        if (table.length > safeTier && table[safeTier].length >= 3) {
            return table[safeTier];
        }
        return defaultMuzzleOffsets;
    }

    private float[][] offsetTable() {
        // The switch has no default, so a new constant fails to compile until it gets a table case
        // here.
        return switch (this) {
            case MG -> machineGunMuzzleOffsets;
            case CANNON -> cannonMuzzleOffsets;
            case MORTAR -> mortarMuzzleOffsets;
            case ROCKET -> rocketMuzzleOffsets;
            case FLAMETHROWER -> flamethrowerMuzzleOffsets;
            case TESLA -> teslaMuzzleOffsets;
            case SLOW -> slowMuzzleOffsets;
            case REPAIR -> repairMuzzleOffsets;
            case LASER -> laserMuzzleOffsets;
        };
    }

    private static int clampTier(int tier) {
        // A tier of 0 or below becomes 1, and anything above 3 becomes 3.
        return Math.max(1, Math.min(tier, 3));
    }

    private static float tierMultiplier(int tier) {
        // Adds 0.5 per tier above 1, giving 1.0, 1.5 and 2.0.
        return 1f + (clampTier(tier) - 1) * 0.5f;
    }

    /**
     * The fire mode stored in ammoType; Tower2 picks its firing branch by it. PROJECTILE is a homing
     * shell, MORTAR a lobbed shell, FLAME a damage cone, TESLA a chain, SLOW an aura pulse, REPAIR a
     * heal of the weakest ally and LASER a hitscan beam.
     */
    public static final class AmmoType {
        /**
         * These are plain int codes, so the constructors accept any int as an ammo type without
         * checking it.
         */
        public static final int PROJECTILE = 0;
        public static final int MORTAR = 1;
        public static final int FLAME = 2;
        public static final int TESLA = 3;
        public static final int SLOW = 4;
        public static final int REPAIR = 5;
        public static final int LASER = 6;
    }
}
