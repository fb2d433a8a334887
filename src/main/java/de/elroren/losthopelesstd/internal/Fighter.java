/*
 * Models a fighter that sits at a fixed dock and flies guard or strike missions to points within
 * 30 units of it, using its fuel as the health it reports through Combatant. guard and strike both
 * go through launch, which only accepts a docked, fully rearmed fighter and switches it to
 * OUTBOUND. After that, callers advance the public state, timer and target fields: moveToward
 * steps the position, and updateTransforms writes position, yaw and light colours into two model
 * instances. saveState and restoreState round-trip this state through Snapshot, checking or
 * clamping each restored value so that a damaged save still leaves the fighter consistent.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class Fighter implements Combatant {
  public enum FighterState {
    DOCKED,
    OUTBOUND,
    ENGAGING,
    RETURNING,
    WAITING_FUEL,
    REFUELING
  }

  public enum Mission {
    STRIKE,
    GUARD
  }

  @FunctionalInterface
  public interface FireCallback {
    void fire(Vector3 from, Enemy target, float damage);
  }

  /**
   * Fuel doubles as health: isAlive, getHealth and damage all read the fuel field against this
   * cap, so an empty tank counts as destroyed.
   */
  public static final float MAX_FUEL = 240;
  /**
   * Upper bound applied to fireCooldown when a save is restored.
   */
  private static final float REPEAT_COOLDOWN = 3.5f;
  /**
   * Full refuel time. updateLights divides refuelRemaining by it to get progress, and a save
   * without a finite value restores a full refuel still pending.
   */
  private static final float REFUEL_DURATION = 12;

  public final int gridX, gridZ;
  /**
   * dockPosition sits at height 0.4 over the given dock, while launch and restoreState put
   * targetPosition at flight height 1.8.
   */
  public final Vector3 dockPosition, position, targetPosition = new Vector3();
  public final Vector3 aimPoint = new Vector3();
  public FighterState state = FighterState.DOCKED;
  public Mission mission = Mission.GUARD;
  public Enemy strikeTarget, lastTarget;
  public boolean repeatEnabled, hasRepeatMission;
  /**
   * Attacks left in the current sortie. isReadyToDeploy requires exactly 8, even though a strike
   * sortie is only given 1.
   */
  public int attacks = 8;
  public float refuelRemaining, fireCooldown, missionAge, yaw, lightPhase;
  public boolean refuelPowered;
  private float fuel = MAX_FUEL;
  private final ModelInstance fuselage, body;
  private final ColorAttribute landingLight;
  private final ColorAttribute[] refuelLights = new ColorAttribute[5];

  /**
   * The first model becomes the body instance, which carries the landing and refuel light
   * materials and stays at ground height. The second becomes the fuselage, which follows position
   * and yaw.
   */
  public Fighter(int gx, int gz, Vector3 dock, Model wheelModel, Model body) {
    gridX = gx;
    gridZ = gz;
    dockPosition = new Vector3(dock.x, 0.4f, dock.z);
    position = new Vector3(dockPosition);
    targetPosition.set(dockPosition);
    this.body = new ModelInstance(wheelModel);
    this.body.transform.setToTranslation(dock.x, 0, dock.z);
    landingLight = findLight(this.body, "landing-lights");
    for (int i = 0; i < refuelLights.length; i++)
      refuelLights[i] = findLight(this.body, "refuel-light-" + i);
    fuselage = new ModelInstance(body);
    // Places the fuselage at the dock and sets the first light colours before anything is drawn.
    updateTransforms();
  }

  public int getMaxAttacks() {
    // A strike sortie carries one attack and a guard sortie carries eight.
    return mission == Mission.STRIKE ? 1 : 8;
  }

  public boolean isReadyToDeploy() {
    return isAlive() && state == FighterState.DOCKED && attacks == 8;
  }

  public boolean isActive() {
    return state == FighterState.OUTBOUND
        || state == FighterState.ENGAGING
        || state == FighterState.RETURNING;
  }

  public String getStatusText() {
    if (state == FighterState.WAITING_FUEL) return "NEEDS 3 OIL";
    if (state == FighterState.ENGAGING)
      return mission == Mission.STRIKE ? "STRIKING" : "GUARDING";
    // Remaining states print their name with underscores turned into spaces, so DOCKED reads
    // DOCKED and RETURNING reads RETURNING.
    return state.name().replace('_', ' ');
  }

  public boolean guard(Vector3 anchor) {
    return launch(anchor, Mission.GUARD, null);
  }

  public boolean strike(Enemy target) {
    // A null or dead target is refused before launch, and the enemy's current position becomes the
    // anchor.
    return target != null && target.alive && launch(target.position, Mission.STRIKE, target);
  }

  private boolean launch(Vector3 anchor, Mission nextMission, Enemy target) {
    // Non-finite anchors are refused so that NaN never reaches targetPosition.
    if (!isReadyToDeploy() || anchor == null || !Float.isFinite(anchor.x) || !Float.isFinite(anchor.z)) return false;
    // Range is compared squared on the ground plane, and 900 is 30 units. An anchor 20 across and
    // 25 deep gives 400 + 625 = 1025, so it is refused.
    if (Vector3.dst2(dockPosition.x, 0, dockPosition.z, anchor.x, 0, anchor.z) > 900) return false;
    targetPosition.set(anchor.x, 1.8f, anchor.z);
    mission = nextMission;
    strikeTarget = target;
    lastTarget = target;
    // Marks this launch as repeatable. restoreState keeps this flag only when the saved target is
    // in range.
    hasRepeatMission = true;
    // Runs after mission is assigned, so getMaxAttacks already reflects the new mission.
    attacks = getMaxAttacks();
    state = FighterState.OUTBOUND;
    missionAge = fireCooldown = 0;
    return true;
  }

  public void cancelRepeat() {
    repeatEnabled = false;
    // Only a flying fighter is turned back. Docked or refuelling fighters just lose the repeat
    // flag.
    if (isActive()) state = FighterState.RETURNING;
  }

  public boolean moveToward(Vector3 target, float delta) {
    float distance = position.dst(target);
    // Yaw is kept when the fighter is already at the target. atan2(x, z) makes zero face +Z, so a
    // target 1 unit along +X gives 90 degrees.
    if (distance > 0.01f)
      yaw = MathUtils.atan2(target.x - position.x, target.z - position.z) * MathUtils.radDeg;
    // Moves 3.4 units per second. With distance 2 and delta 0.1, step is 0.34 and the lerp
    // fraction is 0.17, which advances exactly 0.34 units. The last step snaps onto the target and
    // returns true.
    float step = 3.4f * delta;
    if (distance <= step) {
      position.set(target);
      return true;
    }
    position.lerp(target, step / distance);
    return false;
  }

  public void updateTransforms() {
    // Active fighters bob by up to 0.035, driven by missionAge at 3 radians per second. Fighters
    // in other states sit still.
    float hover = isActive() ? MathUtils.sin(missionAge * 3) * 0.035f : 0;
    fuselage.transform.setToTranslation(position.x, position.y + hover, position.z)
        .rotate(Vector3.Y, yaw);
    updateLights();
  }

  private static ColorAttribute findLight(ModelInstance instance, String id) {
    Material material = instance.getMaterial(id);
    // Returns the material's emissive attribute, or null when the material is absent.
    return material == null ? null : (ColorAttribute) material.get(ColorAttribute.Emissive);
  }

  private void updateLights() {
    boolean refueling = state == FighterState.REFUELING;
    // Progress runs from 0 with a full refuel left up to 1 when done. For example, 6 of 12 seconds
    // left gives 0.5.
    float progress =
        1
            - MathUtils.clamp(refuelRemaining / REFUEL_DURATION, 0, 1);
    // Pulse swings between 0 and 1 once per 1.2 units of lightPhase.
    float pulse =
        0.5f
            + 0.5f * MathUtils.sin(lightPhase * MathUtils.PI2 / 1.2f);
    for (int i = 0; i < refuelLights.length; i++) {
      ColorAttribute light = refuelLights[i];
      if (light == null) continue;
      float value = isReadyToDeploy() ? 0.18f : 0.025f;
      if (refueling) {
        // Lights fill in order. With progress 0.5, the product is 2.5: lights 0 and 1 are steady
        // at 0.65, light 2 pulses, and lights 3 and 4 keep the base value.
        if (progress * refuelLights.length >= i + 1) value = 0.65f;
        else if (progress * refuelLights.length >= i)
          value = 0.35f + pulse * 0.55f;
        // Without power, each refuel light dims to 18 percent.
        if (!refuelPowered) value *= 0.18f;
      }
      // Brightness becomes a teal tint: blue at full value, green at 94 percent and red at 35
      // percent.
      light.color.set(value * 0.35f, value * 0.94f, value, 1);
    }
    if (landingLight != null) {
      if (refueling) {
        float glow = refuelPowered ? 0.3f + pulse * 0.4f : 0.05f;
        landingLight.color.set(glow * 0.35f, glow, glow * 0.96f, 1);
      } else landingLight.color.set(0.13725491f, 0.41960785f, 0.40392157f, 1);
    }
  }

  @Override
  public int getGridX() {
    return gridX;
  }

  @Override
  public int getGridY() {
    return gridZ;
  }

  @Override
  public boolean isAlive() {
    return fuel > 0;
  }

  @Override
  public float getHealth() {
    return fuel;
  }

  @Override
  public float getMaxHealth() {
    return MAX_FUEL;
  }

  @Override
  public void damage(float amount) {
    // Non-finite or non-positive amounts are ignored, and fuel never drops below zero.
    if (Float.isFinite(amount) && amount > 0) fuel = Math.max(0, fuel - amount);
  }

  @Override
  public void heal(float amount) {
    // An empty fighter cannot be brought back by heal.
    if (!isAlive() || !Float.isFinite(amount) || amount <= 0) return;
    fuel = Math.min(getMaxHealth(), fuel + amount);
  }

  @Override
  public void copyPosition(Vector3 anchor) {
    // Reports the dock, not the flying position, at height 0.85.
    anchor.set(dockPosition.x, 0.85f, dockPosition.z);
  }

  @Override
  public boolean hitTest(Ray ray, Vector3 out) {
    // The body is tested first. If it is hit, the fuselage is not tested, so out holds the body
    // intersection.
    return isAlive() && (RayPicker.intersect(body, ray, out) || RayPicker.intersect(fuselage, ray, out));
  }

  @Override
  public void render(TintedModelBatch batch, Environment environment) {
    if (isAlive()) {
      batch.render(body, environment);
      batch.render(fuselage, environment);
    }
  }

  @Override
  public void addToBatch(WireframeRenderer renderer) {
    if (isAlive()) {
      renderer.drawSilhouette(body);
      renderer.drawSilhouette(fuselage);
    }
  }

  @Override
  public void addToOverlay(WireframeRenderer renderer) {
    if (isAlive()) {
      renderer.drawEdges(body);
      renderer.drawEdges(fuselage);
    }
  }

  public static final class Snapshot {
    public String mode, mission;
    /**
     * -1 means no enemy, and attacks defaults to a full load of 8.
     */
    public int targetEnemyIndex = -1,
        repeatTargetEnemyIndex = -1,
        attacks = 8;
    public boolean repeatEnabled, hasRepeatMission;
    public float x, y, z, targetX, targetZ, refuelRemaining;
    public float fireCooldown, missionAge, idleTime, yaw;
  }

  /**
   * Enemy indices, idleTime, lightPhase and refuelPowered are not written, so the indices stay at
   * -1.
   */
  public Snapshot saveState() {
    Snapshot save = new Snapshot();
    save.mode = state.name();
    save.mission = mission.name();
    save.repeatEnabled = repeatEnabled;
    save.hasRepeatMission = hasRepeatMission;
    save.attacks = attacks;
    save.x = position.x;
    save.y = position.y;
    save.z = position.z;
    save.targetX = targetPosition.x;
    save.targetZ = targetPosition.z;
    save.refuelRemaining = refuelRemaining;
    save.fireCooldown = fireCooldown;
    save.missionAge = missionAge;
    save.yaw = yaw;
    return save;
  }

  public void restoreState(Snapshot save) {
    if (save == null) return;
    // Light state resets, and refuelPowered stays false until a caller sets it again.
    lightPhase = 0;
    refuelPowered = false;
    try {
      state = FighterState.valueOf(save.mode);
    } catch (IllegalArgumentException | NullPointerException exception) {
      // An unknown or missing state name falls back to WAITING_FUEL, so a broken save must refuel
      // before flying.
      state = FighterState.WAITING_FUEL;
    }
    try {
      mission = Mission.valueOf(save.mission);
    } catch (IllegalArgumentException | NullPointerException exception) {
      mission = Mission.GUARD;
    }
    // Enemy references are not restored. setStrikeTarget and setRepeatTarget can attach them
    // afterwards, but only for strike missions.
    strikeTarget = lastTarget = null;
    repeatEnabled = save.repeatEnabled;
    hasRepeatMission = false;
    // A docked fighter is restored fully rearmed. Other states keep their saved count clamped to
    // the mission maximum, so 5 on a strike becomes 1.
    attacks = state == FighterState.DOCKED ? 8 : MathUtils.clamp(save.attacks, 0, getMaxAttacks());
    refuelRemaining = clampOrDefault(save.refuelRemaining, REFUEL_DURATION, 0, REFUEL_DURATION);
    fireCooldown = clampOrDefault(save.fireCooldown, 0, 0, REPEAT_COOLDOWN);
    // A missing missionAge defaults to its cap of 36.
    missionAge = clampOrDefault(save.missionAge, 36, 0, 36);
    yaw = clampOrDefault(save.yaw, 0, -360, 360);
    // The saved target and repeat flag are kept only when the target lies within 30 units of the
    // dock, matching the range check in launch.
    if (Float.isFinite(save.targetX)
        && Float.isFinite(save.targetZ)
        && Vector3.dst2(dockPosition.x, 0, dockPosition.z, save.targetX, 0, save.targetZ) <= 900) {
      targetPosition.set(save.targetX, 1.8f, save.targetZ);
      hasRepeatMission = save.hasRepeatMission;
    }
    // A flying fighter keeps its saved spot if it is within 36 units of the dock (1296 squared).
    // Its height is clamped between the dock height and 3, defaulting to 1.8.
    if (isActive()
        && Float.isFinite(save.x)
        && Float.isFinite(save.z)
        && Vector3.dst2(dockPosition.x, 0, dockPosition.z, save.x, 0, save.z) <= 1296) {
      position.set(save.x, clampOrDefault(save.y, 1.8f, dockPosition.y, 3), save.z);
      // A flying fighter with no attacks left heads home.
      if (attacks <= 0) state = FighterState.RETURNING;
    } else {
      position.set(dockPosition);
      // Otherwise the fighter snaps to the dock. If it was flying, or docked without a full load,
      // it must refuel first.
      if (isActive() || (state == FighterState.DOCKED && attacks < 8))
        state = FighterState.WAITING_FUEL;
    }
    // Rebuilds the fuselage transform and the lights from the restored fields.
    updateTransforms();
  }

  public void setStrikeTarget(Enemy target) {
    // Ignored during guard missions, which carry no enemy target.
    if (mission == Mission.STRIKE) strikeTarget = target;
  }

  public void setRepeatTarget(Enemy target) {
    if (mission == Mission.STRIKE) lastTarget = target;
  }

  private static float clampOrDefault(float value, float fallback, float min, float max) {
    // NaN or infinite values take the fallback, and finite values are clamped. For example, a yaw
    // of 400 becomes 360.
    return Float.isFinite(value) ? MathUtils.clamp(value, min, max) : fallback;
  }
}
