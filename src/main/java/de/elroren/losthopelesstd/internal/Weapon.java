package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Jetpack state for one saboteur: leap flight, path following and targets that could not be
 * reached.
 */
public final class Weapon {
  final Enemy unit;
  public boolean airborne, active = true, fired;
  public Combatant target;
  int mapVersion = -1, pathIndex, pathVersion = -1;
  float windupTimer, repathTimer;
  public float retargetTimer, lastProgress;
  float landingCooldown;
  float duration, countdown, hitTimer;
  boolean swingPending, notifyPending, notifyFlag;
  final Vector3 startPosition = new Vector3(), endPosition = new Vector3();
  final Vector3 aimPoint = new Vector3(), stepTarget = new Vector3();
  final Set<Combatant> ignoredTargets = new HashSet<>();
  PathJob pathJob;
  List<Waypoint> path = Collections.emptyList();

  public Weapon(Enemy unit) {
    this.unit = unit;
  }

  void resetPath() {
    // Cancels a path job still in flight before dropping it.
    if (pathJob != null) pathJob.cancel();
    pathJob = null;
    path = Collections.emptyList();
    pathIndex = 0;
    pathVersion = -1;
  }

  void interpolatePosition(float time, Vector3 out) {
    float t = MathUtils.clamp(time / duration, 0, 1);
    float arc = Math.min(3.2f, 1.2f + startPosition.dst(endPosition) * 0.1f);
    out.set(startPosition).lerp(endPosition, t);
    // Parabolic arc with its peak at t 0.5 equal to arc. A 10-unit shot peaks 2.2 high, and the
    // 3.2 cap applies from 20 units up.
    out.y += 4 * arc * t * (1 - t);
  }

  void updatePose(boolean burst) {
    // While the countdown runs, plain calls are ignored. Burst calls still register, and the
    // notify flag stays set.
    if (countdown > 0 && !burst) return;
    notifyPending = true;
    notifyFlag |= burst;
    countdown = 0.12f;
  }

  float clearance() {
    // Half the larger of hit width and hit depth, kept within 0.12 to 0.42. Width 0.6 gives
    // 0.3.
    return MathUtils.clamp(Math.max(unit.hitWidth, unit.hitDepth) * 0.5f, 0.12f, 0.42f);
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
