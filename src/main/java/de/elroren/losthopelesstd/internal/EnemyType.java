/*
 * Lists every enemy kind with fixed model, body, combat and economy stats, and derives per-wave
 * values from them. healthAt and capacityAt scale with wavesSinceFirst, which counts waves after
 * the first, while costAt scales with the raw wave number. firstWaveAt returns one of two unlock
 * waves per type depending on whether the version is at least 6, and EnemyGroup builds its own
 * unlock waves on it. Role tests compare this with a single constant, except isAirborne, which
 * reads the flag, and isGroundInfantry, which combines three tests.
 */
package de.elroren.losthopelesstd.internal;

import java.util.Locale;

/**
 * Enemy kinds and their stats. The shorter constructor passes airborne false; DRONE and
 * BOMBER_DRONE use the longer one with an airborne flag after damageTint.
 */
public enum EnemyType {
  /**
   * Argument order: name, model, body width, lift, depth, damageTint, [airborne], health, health per
   * wave, speed, armor, cost, cost per wave, ranged, attack range (0 = melee), damage, interval,
   * HQ damage, stealthy, special range, blast damage, HQ blast damage.
   */
  CRAWLER("Crawler", "models/enemy.vox", 0.62f, 0.0f, 0.72f, false, 42, 18, 0.90f, 0.07f, 7, 1,
      false, 0.0f, 18.0f, 0.48f, 25, false, 0f, 0f, 0),
  /**
   * Follows the shorter constructor; ranged is false and attack range 0, so it fights in melee.
   */
  RIOTER("Rioter", "models/enemies/rioter.vox", 0.58f, 0.0f, 0.72f, true,
      36, 14, 0.86f, 0.055f, 6, 1, false, 0f, 16f, 0.55f, 25, false, 0f, 0f, 0),
  PUNK("Punk", "models/enemies/punk.vox", 0.56f, 0.0f, 0.74f, true,
      30, 12, 0.98f, 0.065f, 8, 1, true, 1.65f, 13f, 1.05f, 25, false, 0f, 0f, 0),
  PARAMILITARY("Paramilitary", "models/enemies/paramilitary.vox", 0.60f, 0.0f, 0.76f, true,
      50, 18, 0.74f, 0.045f, 10, 2, true, 2.65f, 8.0f, 0.42f, 40, false, 0f, 0f, 0),
  /**
   * Health 235 plus 34 per wave, the second-highest base health after SIEGE_WALKER.
   */
  BULWARK("Bulwark", "models/enemies/bulwark.vox", 0.63f, 0.0f, 0.76f, true,
      235, 34, 0.36f, 0.00f, 20, 3, true, 1.18f, 10f, 0.74f, 32, false, 0f, 0f, 0),
  /**
   * The extra true after damageTint is the airborne flag; only this and BOMBER_DRONE set it.
   */
  DRONE("Drone", "models/enemies/drone.vox", 0.58f, 1.15f, 0.88f, true, true,
      34, 10, 1.08f, 0.055f, 11, 2, false, 0f, 14f, 0.55f, 28, false, 0f, 0f, 0),
  TRANSPORTER("Transporter", "models/enemies/transporter.vox", 0.86f, 0.0f, 0.68f, true,
      150, 26, 0.58f, 0.025f, 18, 3, false, 0f, 2f, 1.55f, 18, false, 0f, 0f, 0),
  /**
   * The only constant that is stealthy or has nonzero special range, blast damage and HQ blast
   * damage.
   */
  ASSASSIN("Assassin", "models/enemies/assassin.vox", 0.55f, 0.0f, 0.72f, true,
      26, 10, 1.22f, 0.075f, 12, 2, false, 0f, 20f, 0.50f, 100, true, 1.35f, 82f, 60),
  FIELD_MEDIC("Field Medic", "models/enemies/field_medic.vox", 0.60f, 0.0f, 0.76f, false,
      42, 14, 0.76f, 0.00f, 14, 2, true, 1.80f, 5.0f, 1.10f, 20, false, 0f, 0f, 0),
  /**
   * Not ranged yet given an attack range of 0.95, so isRanged and a zero attackRange are separate
   * tests; SABOTEUR and SIEGE_WALKER are the same.
   */
  SHIELDBEARER("Shieldbearer", "models/enemies/shieldbearer.vox", 0.63f, 0.0f, 0.76f, false,
      120, 24, 0.50f, 0.00f, 18, 3, false, 0.95f, 12.0f, 1.00f, 30, false, 0f, 0f, 0),
  DISRUPTOR("Disruptor", "models/enemies/disruptor.vox", 0.60f, 0.0f, 0.76f, false,
      68, 18, 0.70f, 0.00f, 18, 3, true, 2.10f, 5.0f, 0.80f, 25, false, 0f, 0f, 0),
  SABOTEUR("Saboteur", "models/enemies/saboteur.vox", 0.60f, 0.0f, 0.76f, false, 76, 17, 0.82f,
      0f, 22, 3, false, 1.35f, 24f, 1.10f, 24, false, 0f, 0f, 0),
  /**
   * Ranged false with attack range 2.6 and a 4.8-second interval; the second airborne constant.
   */
  BOMBER_DRONE("Bomber Drone", "models/enemies/bomber_drone.vox", 0.82f, 1.45f, 0.88f, false, true,
      100, 20, 0.60f, 0.00f, 26, 4, false, 2.6f, 28f, 4.8f, 28, false, 0f, 0f, 0),
  /**
   * The only ground constant with a nonzero body lift.
   */
  SIEGE_WALKER("Siege Walker", "models/enemies/siege_walker.vox", 1.00f, 0.10f, 0.94f, false,
      390, 38, 0.30f, 0.00f, 45, 5, false, 7.5f, 48f, 7.5f, 48, false, 0f, 0f, 0);

  public final String displayName;
  public final String modelPath;
  public final float bodyWidth;
  /**
   * Nonzero only for DRONE, BOMBER_DRONE and SIEGE_WALKER.
   */
  public final float bodyLift;
  public final float bodyDepth;
  public final boolean damageTint;
  public final boolean airborne;
  /**
   * baseHealth and healthPerWave are read only through healthAt.
   */
  private final float baseHealth;
  private final float healthPerWave;
  public final float speed;
  private final float armor;
  /**
   * Read only through costAt.
   */
  private final int baseCost;
  private final int costPerWave;
  private boolean ranged;
  public final float attackRange;
  public final float shotDamage;
  public final float fireInterval;
  public final int hqDamage;
  public final boolean stealthy;
  public final float specialRange;

  public final float blastDamage;
  public final int hqBlastDamage;

  EnemyType(String displayName, String modelPath, float bodyWidth, float bodyLift,
            float bodyDepth, boolean damageTint, float baseHealth, float healthPerWave,
            float speed, float armor, int baseCost, int costPerWave, boolean ranged,
            float attackRange, float shotDamage, float fireInterval, int hqDamage,
            boolean stealthy, float specialRange, float blastDamage, int hqBlastDamage) {
    // Delegates with airborne false; every constant except DRONE and BOMBER_DRONE comes through
    // here.
    this(displayName, modelPath, bodyWidth, bodyLift, bodyDepth, damageTint, false, baseHealth,
        healthPerWave, speed, armor, baseCost, costPerWave, ranged, attackRange, shotDamage,
        fireInterval, hqDamage, stealthy, specialRange, blastDamage, hqBlastDamage);
  }

  EnemyType(String displayName, String modelPath, float bodyWidth, float bodyLift,
            float bodyDepth, boolean damageTint, boolean airborne, float baseHealth,
            float healthPerWave, float speed, float armor, int baseCost, int costPerWave,
            boolean ranged, float attackRange, float shotDamage, float fireInterval,
            int hqDamage, boolean stealthy, float specialRange, float blastDamage,
            int hqBlastDamage) {
    this.displayName = displayName;
    this.modelPath = modelPath;
    this.bodyWidth = bodyWidth;
    this.bodyLift = bodyLift;
    this.bodyDepth = bodyDepth;
    this.damageTint = damageTint;
    this.airborne = airborne;
    this.baseHealth = baseHealth;
    this.healthPerWave = healthPerWave;
    this.speed = speed;
    this.armor = armor;
    this.baseCost = baseCost;
    this.costPerWave = costPerWave;
    this.ranged = ranged;
    this.attackRange = attackRange;
    this.shotDamage = shotDamage;
    this.fireInterval = fireInterval;
    this.hqDamage = hqDamage;
    this.stealthy = stealthy;
    this.specialRange = specialRange;
    this.blastDamage = blastDamage;
    this.hqBlastDamage = hqBlastDamage;
  }

  /** Attack range; 0 means melee. */
  public final float attackRange() {
    return attackRange;
  }

  /** Damage per attack. */
  public final float shotDamage() {
    return shotDamage;
  }

  /** Seconds between attacks. */
  public final float fireInterval() {
    return fireInterval;
  }

  public final String getDescription() {
    // A constant without a case gets the generic text instead of an exception, unlike firstWaveAt.
    return switch (this) {
      case CRAWLER -> "Light melee attacker.";
      case RIOTER -> "Close-range assault infantry.";
      case PUNK -> "Throws incendiary explosives.";
      case PARAMILITARY -> "Rifle infantry; fires while moving.";
      case BULWARK -> "Heavy armor and a short-range flamer.";
      case DRONE -> "Fast flyer; ignores bridges.";
      case TRANSPORTER -> "Deploys additional enemy infantry.";
      case ASSASSIN -> "Fast attacker with a deadly blast.";
      case FIELD_MEDIC -> "Restores nearby allies' health.";
      case SHIELDBEARER -> "Blocks most damage from the front.";
      case DISRUPTOR -> "EMP temporarily disables nearby towers.";
      case SABOTEUR -> "Jetpack raider targets your economy.";
      case BOMBER_DRONE -> "Drops delayed area bombs from above.";
      case SIEGE_WALKER -> "Armored walker with long-range shells.";
      default -> "Hostile unit detected.";
    };
  }

  public final String getTip() {
    return switch (this) {
      case CRAWLER -> "Keep it away from your HQ.";
      case RIOTER -> "Engage before it reaches melee range.";
      case PUNK -> "Spread out; stop it at range.";
      case PARAMILITARY -> "Use range and concentrated fire.";
      case BULWARK -> "Exploit its slow speed; keep distance.";
      case DRONE -> "Cover direct air approaches.";
      case TRANSPORTER -> "Destroy it before it deploys its cargo.";
      case ASSASSIN -> "Focus fire before it gets close.";
      case FIELD_MEDIC -> "Focus the medic before its escorts.";
      case SHIELDBEARER -> "Flank it or use explosive damage.";
      case DISRUPTOR -> "Keep it outside EMP range.";
      case SABOTEUR -> "Guard extractors and power plants.";
      case BOMBER_DRONE -> "Move units out of marked impact zones.";
      case SIEGE_WALKER -> "Use heavy weapons or get inside range.";
      default -> "Select the unit for detailed intel.";
    };
  }

  public final String partPath(BodyPart part) {
    // Lowercasing with Locale.ROOT keeps the file name independent of the default locale; PUNK
    // with LEFT_ARM gives models/enemies/parts/punk_arm_left.vox.
    return "models/enemies/parts/" + name().toLowerCase(Locale.ROOT) + "_" + part.partName + ".vox";
  }

  public final float healthAt(int wave) {
    // Wave 1 and below give base health; RIOTER at wave 5 gets 36 + 4 × 14 × 0.72 = 76.32.
    return baseHealth + wavesSinceFirst(wave) * healthPerWave * 0.72f;
  }

  public final int costAt(int wave) {
    // Uses the raw wave, not wavesSinceFirst: CRAWLER at wave 1 costs 7 + 1 × 1 = 8, and wave 0
    // gives the base cost.
    return baseCost + wave * costPerWave;
  }

  public final int firstWaveAt(int version) {
    // Only two levels, version 6 and up or below it; CRAWLER and RIOTER stay at 1. Every constant
    // has a case, so the default throws only for a new one.
    return switch (this) {
      case CRAWLER, RIOTER -> 1;
      case PUNK -> version >= 6 ? 4 : 3;
      case PARAMILITARY -> version >= 6 ? 7 : 5;
      case BULWARK -> version >= 6 ? 25 : 17;
      case DRONE -> version >= 6 ? 10 : 7;
      case TRANSPORTER -> version >= 6 ? 22 : 15;
      case ASSASSIN -> version >= 6 ? 16 : 11;
      case FIELD_MEDIC -> version >= 6 ? 19 : 13;
      case SHIELDBEARER -> version >= 6 ? 13 : 9;
      case DISRUPTOR -> version >= 6 ? 29 : 20;
      case SABOTEUR -> version >= 6 ? 33 : 23;
      case BOMBER_DRONE -> version >= 6 ? 37 : 26;
      case SIEGE_WALKER -> version >= 6 ? 42 : 30;
      default -> throw new IllegalStateException("Missing first wave for " + this);
    };
  }

  public static int wavesSinceFirst(int wave) {
    // Clamps to 0 so wave 0 or a negative wave never lowers health or capacity below base.
    return Math.max(0, wave - 1);
  }

  public final boolean isGroundInfantry() {
    // True for every non-airborne constant except TRANSPORTER and SIEGE_WALKER, so BULWARK and
    // SHIELDBEARER count as infantry.
    return !isAirborne() && !isTransporter() && !isSiegeWalker();
  }

  /**
   * Reads the stored flag rather than comparing constants, so airborne status comes only from the
   * longer constructor.
   */
  public final boolean isAirborne() {
    return airborne;
  }

  public final boolean isTransporter() {
    return this == TRANSPORTER;
  }

  public final int capacityAt(int wave) {
    // Integer division adds one seat every three waves: wave 1 gives 3, wave 10 gives 3 + 9 / 3 =
    // 6, and from wave 13 on the cap of 7 holds; other types get 0.
    return isTransporter() ? Math.min(7, 3 + wavesSinceFirst(wave) / 3) : 0;
  }

  public final boolean isMedic() {
    return this == FIELD_MEDIC;
  }

  public final boolean isShieldbearer() {
    return this == SHIELDBEARER;
  }

  /**
   * Disruptors reuse the medic's heal values with their own range, interval and cooldown; every
   * other type gets 0.
   */
  public final float healRange() {
    // FIELD_MEDIC returns 2.5 and DISRUPTOR 2.7; the two tests never both hold.
    return isMedic() ? 2.5f : isDisruptor() ? 2.7f : 0f;
  }

  public final float healInterval() {
    // Same split as healRange: 0.90 for FIELD_MEDIC, 1.40 for DISRUPTOR, 0 otherwise.
    return isMedic() ? 0.90f : isDisruptor() ? 1.40f : 0f;
  }

  public final float healCooldown() {
    // 6 for FIELD_MEDIC, 9 for DISRUPTOR, 0 for all others.
    return isMedic() ? 6f : isDisruptor() ? 9f : 0f;
  }

  public final boolean isDisruptor() {
    return this == DISRUPTOR;
  }

  public final boolean isSaboteur() {
    return this == SABOTEUR;
  }

  public final boolean isBomberDrone() {
    return this == BOMBER_DRONE;
  }

  public final boolean isSiegeWalker() {
    return this == SIEGE_WALKER;
  }

  /**
   * Reads the constructor flag; it does not look at attackRange.
   */
  public final boolean isRanged() {
    return ranged;
  }
}
