package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Attack state for one enemy unit: projectile flight, impact timing and targets already hit.
 */
public final class Weapon {
  final Enemy unit;
  public boolean enabled, active = true, fired;
  public Combatant target;
  int lockedIndex = -1, hitCount, fireIndex = -1;
  float cooldown, flightTime;
  public float flightDuration, lastProgress;
  float damage;
  float duration, impactTimer, hitTimer;
  boolean hit, pendingHit, splash;
  final Vector3 startPosition = new Vector3(), endPosition = new Vector3();
  final Vector3 aimPoint = new Vector3(), lastPosition = new Vector3();
  final Set<Combatant> hitTargets = new HashSet<>();
  PathJob projectile;
  List<ParticleSpec> effects = Collections.emptyList();

  public Weapon(Enemy unit) {
    this.unit = unit;
  }

  void reset() {
    // Cancels a projectile job still in flight before dropping it.
    if (projectile != null) projectile.cancel();
    projectile = null;
    effects = Collections.emptyList();
    hitCount = 0;
    fireIndex = -1;
  }

  void interpolatePosition(float time, Vector3 out) {
    float t = MathUtils.clamp(time / duration, 0, 1);
    float arc = Math.min(3.2f, 1.2f + startPosition.dst(endPosition) * 0.1f);
    out.set(startPosition).lerp(endPosition, t);
    // Parabolic arc with its peak at t 0.5 equal to arc. A 10-unit shot peaks 2.2 high, and the
    // 3.2 cap applies from 20 units up.
    out.y += 4 * arc * t * (1 - t);
  }

  void registerHit(boolean splashHit) {
    // While the impact timer runs, direct hits are ignored. Splash hits still register, and the
    // splash flag stays set.
    if (impactTimer > 0 && !splashHit) return;
    pendingHit = true;
    splash |= splashHit;
    impactTimer = 0.12f;
  }

  float getHitRadius() {
    // Half the larger of attack range and reload time, kept within 0.12 to 0.42. Range 0.6 gives
    // 0.3.
    return MathUtils.clamp(Math.max(unit.attackRange, unit.reloadTime) * 0.5f, 0.12f, 0.42f);
  }

  public float getSurfaceHeight() {
    // 0.33 below the unit, but never below ground level.
    return Math.max(0, unit.position.y - 0.33f);
  }

  public static final class AttackState {
    public float cooldown, attackTimer, startX, startY, startZ, endX, endZ, progress;
    public boolean airborne, hasTarget;
    public int targetX, targetZ;
  }

  public boolean isActive() {
    return active;
  }
}
