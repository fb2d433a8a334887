/*
 * Tracks one hero's special ability at a ground point. The ability charges for its delay, then
 * deals damage either once or spread over its duration. A shield dome instead soaks damage inside
 * its radius from a pool of 1000. tickAbility advances the age that the other queries read, and
 * fromSave discards invalid saves and effects that have already finished.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class Hero {
  public final Unit heroType;
  public final SpecialAbility ability;
  public final Vector3 position;
  private float age, damageTime, cooldown;
  private boolean impacted;
  public float shieldRemaining = 1000;

  public Hero(Unit type, Vector3 target) {
    heroType = type;
    ability = type.getSuperWeapon();
    position = new Vector3(target.x, 0.13f, target.z);
  }

  /**
   * Returns this tick's damage fraction: 1 once for an instant ability, otherwise the newly
   * covered part of the active window. With delay 1 and duration 2, moving age from 1.5 to 1.7
   * returns 0.2, and once age passes 3 it returns 0.
   */
  public float tickAbility(float delta) {
    // Negative deltas never rewind age.
    age += Math.max(0, delta);
    cooldown = Math.max(0, cooldown - delta);
    if (age < ability.delay) return 0;
    if (ability.duration == 0) {
      if (impacted) return 0;
      impacted = true;
      return 1;
    }
    float active = MathUtils.clamp(age - ability.delay, 0, ability.duration);
    float damage = Math.max(0, active - damageTime);
    damageTime = active;
    impacted = true;
    return damage;
  }

  public boolean isCharging() {
    return age < ability.delay;
  }

  public float getChargeRatio() {
    return MathUtils.clamp(age / ability.delay, 0, 1);
  }

  public float getOverCharge() {
    return Math.max(0, age - ability.delay);
  }

  public boolean isReady() {
    if (ability == SpecialAbility.SHIELD_DOME && shieldRemaining <= 0) return true;
    // A drained shield counts as done at once. Otherwise an instant ability stays visible 3
    // seconds after impact, and a lasting one 0.4 seconds past its duration.
    float visual = ability.duration == 0 ? 3 : ability.duration + 0.4f;
    return age >= ability.delay + visual;
  }

  public float getStrikeDamage(float distance, float multiplier) {
    if (distance > ability.radius) return 0;
    float falloff = 1;
    if (ability == SpecialAbility.NUCLEAR_STRIKE)
      falloff = 1 - 0.65f * MathUtils.clamp(distance / ability.radius, 0, 1);
    return ability.damage * multiplier * falloff;
  }

  public boolean isShieldActive() {
    return ability == SpecialAbility.SHIELD_DOME
        && !isCharging()
        && getOverCharge() < ability.duration
        && shieldRemaining > 0;
  }

  public float getDecayRate() {
    // A full shield that was just hit gives 0.18 + 0.12 + 0.24 = 0.54.
    return 0.18f + 0.12f * shieldRemaining / 1000 + cooldown;
  }

  public float absorbShield(float x, float z, float damage) {
    if (!isShieldActive() || !Float.isFinite(damage) || damage <= 0) return damage;
    float dx = x - position.x, dz = z - position.z;
    if (dx * dx + dz * dz > ability.radius * ability.radius) return damage;
    // Absorbs what the pool holds and returns the rest. With 50 remaining and 80 damage, 30 passes
    // through.
    float absorbed = Math.min(shieldRemaining, damage);
    shieldRemaining = Math.max(0, shieldRemaining - absorbed);
    cooldown = 0.24f;
    return damage - absorbed;
  }

  public GameSave.HeroStrike toSave() {
    GameSave.HeroStrike save = new GameSave.HeroStrike();
    save.heroType = heroType.name();
    save.x = position.x;
    save.z = position.z;
    save.age = age;
    save.damageTime = damageTime;
    save.impacted = impacted;
    // For other abilities, shieldRemaining is left unset in the save.
    if (ability == SpecialAbility.SHIELD_DOME) save.shieldRemaining = shieldRemaining;
    return save;
  }

  public static Hero fromSave(GameSave.HeroStrike save) {
    if (save == null
        || !Float.isFinite(save.x)
        || !Float.isFinite(save.z)
        || !Float.isFinite(save.age)
        || !Float.isFinite(save.damageTime)) return null;
    Unit type;
    try {
      // A null name is mapped so that valueOf fails with the caught IllegalArgumentException.
      type = Unit.valueOf(save.heroType == null ? "" : save.heroType);
    } catch (IllegalArgumentException exception) {
      return null;
    }
    if (!type.hasSuperWeapon()) return null;
    Hero hero = new Hero(type, new Vector3(save.x, 0, save.z));
    hero.age = Math.max(0, save.age);
    hero.damageTime = MathUtils.clamp(save.damageTime, 0, hero.ability.duration);
    hero.impacted = save.impacted;
    if (save.shieldRemaining != null && Float.isFinite(save.shieldRemaining))
      hero.shieldRemaining = MathUtils.clamp(save.shieldRemaining.floatValue(), 0, 1000);
    // A hero whose effect has fully played out is not restored.
    return hero.isReady() ? null : hero;
  }
}
