/*
 * Runs one player unit each frame. update counts down its timers and picks a target: a forced
 * target first, otherwise the current one while it stays in range, otherwise the nearest enemy in
 * range. It then tends a patient, walks a flow field or a waypoint list when it has no target, and
 * fires one of several weapon kinds into the shared projectile and trace lists. Damage dealt feeds
 * heat or charge, which raises the rank, and rank scales damage, reload and support values. Every
 * live update ends in updateModelPose, which places either a single model instance or per-part
 * instances, each with an enlarged outline copy. The many Vector3 fields are scratch values reused
 * between calls, and bestDistance is only valid right after findTarget returns.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds mutable per-unit state. The scratch vectors are reused on every call, so callers that
 * receive one of them (the muzzle, for example) must read it before the next call overwrites it.
 */
public final class Soldier {
    /**
     * Seconds between soot puffs while a vehicle drives; emitSmoke emits one puff for each
     * interval that has elapsed.
     */
    private static final float MUZZLE_SMOKE_INTERVAL = 0.085f;
    /**
     * Fractions of the full step that tryMove tries in order. With a full step of .0736 it tries
     * .0736, then .0405, then .0184, and takes the first one whose footprint lies on terrain.
     */
    private static final float[] SIDESTEP_FACTORS = {1f, 0.55f, 0.25f};

    public final Unit type;
    /**
     * Chosen once per unit type in the constructor; updateModelPose reads its frequency, bob
     * height, roll and pitch amounts.
     */
    private final Gait gait;
    public final UnitModel model;
    /**
     * Set only when the model has no BODY part; in that case both part maps stay empty and every
     * render and pose method takes the single-instance branch.
     */
    public final ModelInstance wholeInstance;
    private final ModelInstance wholeOutline;
    /**
     * Filled only for multi-part models, with one entry per part the model has; a missing key
     * makes the posing methods skip that part.
     */
    public final Map<ModelPart, ModelInstance> partInstances = new EnumMap<>(ModelPart.class);
    private final Map<ModelPart, ModelInstance> partOutlines = new EnumMap<>(ModelPart.class);
        /**
         * Tint for every outline copy; its alpha also becomes the blending opacity in
         * applyOutlineMaterial.
         */
        private static final Color outlineColor = Color.valueOf("7dff8f3a");
    public final Vector3 position;
    public final Vector3 velocity = new Vector3();
    private final Vector3 muzzlePos = new Vector3();
    private final Vector3 arcPoint = new Vector3();
    private final Vector3 aimDir = new Vector3(), shotEnd = new Vector3(),
                          strafeDir = new Vector3();
    /**
     * Distance along the ray to the hit chosen by the last findTarget call; it stays
     * Float.MAX_VALUE when that call found nothing.
     */
    private float bestDistance;
    private final Vector3 barrelPos = new Vector3();
    private final Vector3 smokeDir = new Vector3();
    private final Vector3 pathDir = new Vector3();
    private final Vector3 steerDir = new Vector3();
    private final Vector3 moveTarget = new Vector3();
    private final Vector3 cellProbe = new Vector3();
    private final Vector3 armAnchor = new Vector3(), handTarget = new Vector3(),
                          elbow = new Vector3(), limbAxis = new Vector3(),
                          bendDir = new Vector3(), partStart = new Vector3(),
                          partEnd = new Vector3(), limbDir = new Vector3();
    private final Quaternion limbRotation = new Quaternion();
    /**
     * Private copies of the route; waypointIndex points at the next unreached point, and reaching
     * the end counts as not moving.
     */
    private final List<Vector3> waypoints = new ArrayList<>();
    /**
     * Flow-field movement toward moveTarget. setPath and setWaypoints each clear the other mode,
     * so only one of the two drives movement at a time.
     */
    private FlowField path;
    /**
     * When true, an idle unit with no target and no patient turns toward desiredYaw.
     */
    private boolean pathLoop;
    private final float baseHeight;
    private final float modelScale;
    /**
     * Target picked automatically and kept while it stays in range; forcedTarget overrides it.
     */
    private Enemy currentTarget;
    private Enemy forcedTarget;
    public Stance stance = Stance.HOLD_POSITION;
    public float health;
    private float cooldown;
    private int waypointIndex;
    /**
     * facingYaw is in degrees, with 0 facing +Z, because every yaw is computed as atan2(x, z).
     */
    private float facingYaw, desiredYaw, animTime, attackTimer, muzzleTimer;
    /**
     * pushX and pushZ add up the push calls, and speedScale keeps the smallest factor passed;
     * resetPush restores both.
     */
    private float moveBlend, pushX, pushZ, speedScale = 1f, lean;
    public float stunTime;
        public final ThrottledAccumulator recoil = new ThrottledAccumulator();
    /**
     * heat is the experience of non-support units and burstCharge that of support units, as chosen
     * by currentEnergy.
     */
    public float heat, burstCharge;
    public Rank rank;
    /**
     * Promotion earned through updateRank that has not yet been collected; takeRankChange hands it
     * out once.
     */
    private Rank rankChange;
    /**
     * Unit the medic is turned toward; update drops it as soon as healing no longer applies.
     */
    private Soldier patient;
    public boolean alive = true;
    /**
     * Super-weapon cooldown in seconds, counted down in update and set through setHeroCooldown.
     */
    public float reloadTimer;

    public Soldier(Unit type, Vector3 pos, UnitModel model, float baseHeight) {
        this.type = type;
        // Units with a super weapon always start at HEROIC, and restoreExperience keeps them
        // there.
        rank = type.hasSuperWeapon() ? Rank.HEROIC : Rank.ROOKIE;
        // Slow bob and small sway for heavy vehicles, fast and large values for light vehicles,
        // and moderate values for the infantry classes.
        gait = switch (type) {
            case BATTLE_TANK, SIEGE_ARTILLERY, ROCKET_CARRIER -> new Gait(4.5f, .003f, .20f, .15f);
            case LIGHT_MOTORCYCLE -> new Gait(10, .006f, 1.2f, 1.6f);
            case LIGHT_BUGGY -> new Gait(7.2f, .006f, 0.7f, .4f);
            case SNIPER, SPECTRE -> new Gait(3.5f, .016f, 1.5f, .9f);
            case BASTION, VANGUARD, EMBER, ION_WARDEN, BAZOOKA, POLARIS -> new Gait(3.4f, .017f, 1.8f, 1.1f);
            case MEDIC, MECHANIC -> new Gait(4.1f, .020f, 2.1f, 1.4f);
            case GRENADIER -> new Gait(3.7f, .019f, 2.0f, 1.3f);
            default -> new Gait(4.6f, .022f, 2.5f, 1.8f);
        };
        this.model = model;
        this.position = new Vector3(pos);
        this.baseHeight = baseHeight;
        this.modelScale = type.modelScale;
        this.health = type.health;
        // A model with a BODY part is posed part by part. Each present part gets its own instance
        // plus an outline instance built from the part's source model, so the outline materials
        // can be tinted separately.
        if (model.parts.containsKey(ModelPart.BODY)) {
            wholeInstance = null;
            wholeOutline = null;
            for (ModelPart part : ModelPart.values()) {
                if (model.hasPart(part)) {
                    var instance = new ModelInstance(model.getPart(part));
                    var outline = new ModelInstance(ModelMerger.getSource(model.getPart(part)));
                    applyOutlineMaterial(outline);
                    partInstances.put(part, instance);
                    partOutlines.put(part, outline);
                }
            }
        } else {
            // Single-mesh models use one instance and one outline, and the part maps stay empty.
            wholeInstance = new ModelInstance(model.model);
            wholeOutline = new ModelInstance(ModelMerger.getSource(model.model));
            applyOutlineMaterial(wholeOutline);
        }
        // Sets the transforms at once, so the unit renders in place before its first update.
        updateModelPose();
    }

    public final void update(float dt, TileMap tiles,
                             List<Enemy> enemies, List<Chaser> chasers, SpatialSoundQueue sounds, List<Missile> traces) {
        // A dead unit freezes: no timers, no targeting and no pose change.
        if (!alive) return;
        animTime += dt;
        // All timers count down at the same rate and stop at zero.
        reloadTimer = Math.max(0, reloadTimer - dt);
        cooldown = Math.max(0f, cooldown - dt);
        stunTime = Math.max(0, stunTime - dt);
        attackTimer = Math.max(0f, attackTimer - dt);

        // Target priority, in order: forced target, no target for a PASSIVE unit on the move, no
        // target without enemies, the current target if it is still in range, and otherwise the
        // nearest enemy in range.
        Enemy target;
        if (forcedTarget != null) {
            // A forced target is dropped for good once it can't be targeted; if it is only out of
            // range it is kept, and the unit simply holds fire this frame.
            if (!isTargetable(forcedTarget)) {
                forcedTarget = null;
                target = currentTarget = null;
            } else if (isInRange(forcedTarget)) target = currentTarget = forcedTarget;
            else target = currentTarget = null;
        } else if (stance == Stance.PASSIVE && isMoving()) {
            target = currentTarget = null;
        } else if (enemies == null || enemies.isEmpty()) {
            target = currentTarget = null;
        } else if (isInRange(currentTarget)) {
            target = currentTarget;
        } else {
            target = currentTarget = null;
            // Compares squared distances to avoid square roots; a range of 4 is tested against 16.
            float closest = Float.MAX_VALUE, range = type.range * type.range;
            for (var enemy : enemies) {
                if (isTargetable(enemy)) {
                    float distance = distanceSqXZ(position, enemy.position);
                    // The strict comparison keeps the earliest enemy in list order when two are at
                    // the same distance.
                    if (distance <= range && distance < closest) {
                        closest = distance;
                        target = enemy;
                    }
                }
            }
            currentTarget = target;
        }
        boolean targeted = target != null;

        // medic heals another unit
        if (patient != null) {
            // The patient is released when it dies, reaches full health, or is more than the heal
            // range away (compared squared), or when the medic starts moving.
            if (!patient.alive || patient.health >= patient.type.health || isMoving() || distanceSqXZ(position, patient.position) > type.getHealRange() * type.getHealRange()) {
                patient = null;
            }
        }
        if (patient != null) {
            // Only turns toward the patient; the health change is applied outside this method.
            turnToward(patient.position, dt);
        }

        boolean combat = targeted || patient != null || attackTimer > 0f;
        // Only ranged or medic units lean into the aiming pose.
        float targetLean = combat && (type.hasRangedDamage() || type.isMedic()) ? 1f : 0f;
        // Leans in faster than it relaxes. With dt .05, leaning in covers half the gap (min(1, .05
        // * 10)) and relaxing covers 30%.
        float rate = targetLean > lean ? 10f : 6f;
        lean = MathUtils.lerp(lean, targetLean, Math.min(1f, dt * rate));

        // A unit with a target stops walking to shoot, but keeps its path or waypoints and resumes
        // once the target is gone.
        boolean walking = isMoving() && !targeted;
        moveBlend = MathUtils.lerp(moveBlend, walking ? 1f : 0f, Math.min(1f, dt * 8f));

        if (walking) {
            // Runs first so that a finished path or a reached waypoint is cleared before stepping.
            advancePath();
            if (path != null) {
                // Steering that returns false means the unit is within .075 of moveTarget, so the
                // path ends here.
                if (!steerTowardsTarget(pathDir, true)) {
                    path = null;
                    moveBlend = 0f;
                } else if (!tryMove(dt, tiles, pathDir, speedScale)
                        && (!steerTowardsTarget(pathDir, false) || !tryMove(dt, tiles, pathDir, Math.max(speedScale, .58f)))) {
                    // last resort: step toward the current tile's position
                    var cell = tiles.toTile(position);
                    if (tiles.hasTerrain(cell.column, cell.row)) {
                        // Steers toward the centre of the unit's current cell, which is used only
                        // after every step length along both steering directions failed the
                        // footprint test.
                        float centerX = cell.column - 63;
                        float centerZ = cell.row - 63;
                        float cx = centerX - position.x;
                        float cz = centerZ - position.z;
                        float centerDistance = cx * cx + cz * cz;
                        // Skips the step within .01 of the centre, where normalising the direction
                        // would divide by a near-zero length.
                        if (!(centerDistance <= .0001f)) {
                            float invLength = 1f / (float) Math.sqrt(centerDistance);
                            steerDir.set(cx * invLength, 0f, cz * invLength);
                            tryMove(dt, tiles, steerDir, Math.max(speedScale, .64f));
                        }
                    }
                }
            } else if (waypointIndex < waypoints.size()) {
                var waypoint = waypoints.get(waypointIndex);
                float tx = waypoint.x - position.x;
                float tz = waypoint.z - position.z;
                float distanceSquared = tx * tx + tz * tz;
                float tolerance = waypointRadius();
                // Reaching a waypoint only advances the index; the unit does not move again until
                // the next frame.
                if (distanceSquared <= tolerance * tolerance) {
                    waypointIndex++;
                    if (waypointIndex >= waypoints.size()) {
                        moveBlend = 0f;
                    }
                } else {
                    float length = (float) Math.sqrt(distanceSquared);
                    tx /= length;
                    tz /= length;
                    // Blends in crowd push. The push direction, weighted by min(push length, 1) *
                    // .62, is added and the sum renormalised. Heading (1, 0) with push (0, 2)
                    // gives (1, .62), which becomes about (.85, .53).
                    float pushLength2 = pushX * pushX + pushZ * pushZ;
                    if (pushLength2 > .0001f) {
                        float pushLength = (float) Math.sqrt(pushLength2);
                        float strength = MathUtils.clamp(pushLength, 0f, 1f) * .62f;
                        float mixedX = tx + pushX / pushLength * strength;
                        float mixedZ = tz + pushZ / pushLength * strength;
                        float mixedLength = mixedX * mixedX + mixedZ * mixedZ;
                        if (mixedLength > .0001f) {
                            float mixedInverse = 1f / (float) Math.sqrt(mixedLength);
                            tx = mixedX * mixedInverse;
                            tz = mixedZ * mixedInverse;
                        }
                    }
                    float yaw = MathUtils.atan2(tx, tz) * MathUtils.radiansToDegrees;
                    float yawDelta = Math.abs(angleDelta(facingYaw, yaw));
                    // Turning is capped at 420 degrees per second, applied through approachAngle.
                    facingYaw = approachAngle(facingYaw, yaw, 420f * dt);
                    // Slows movement while the unit faces away from its heading. A 60-degree error
                    // gives half speed, and from about 94 degrees on the factor floors at .22.
                    float serpentine = MathUtils.clamp(1f - yawDelta / 120f, .22f, 1f);
                    // The step is capped at the remaining distance, so the unit never overshoots
                    // the waypoint.
                    float step = Math.min(type.moveSpeed * dt * serpentine * speedScale, length);
                    float oldX = position.x;
                    float oldZ = position.z;
                    position.x += tx * step;
                    position.z += tz * step;
                    var newPos = tiles.toTile(position);
                    // A step that leaves terrain is undone, and the whole route is dropped, which
                    // stops the unit.
                    if (!tiles.hasTerrain(newPos.column, newPos.row)) {
                        waypoints.clear();
                        waypointIndex = 0;
                        position.x = oldX;
                        position.z = oldZ;
                    }
                }
            }
        }

        if (targeted) {
            var enemyPos = target.position;
            float dx = enemyPos.x - position.x;
            float dz = enemyPos.z - position.z;
            float distance = dx * dx + dz * dz;
            // Skips turning when the target sits on the unit's own spot, where atan2 has no
            // meaningful direction.
            if (distance > .0001f) {
                float targetYaw = MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees;
                facingYaw = approachAngle(facingYaw, targetYaw, 420f * dt);
            }

            // Fires only with a chasers list, with no cooldown left, and while facing within 18
            // degrees of the target, so a freshly targeted unit turns before its first shot.
            if (chasers != null && !(cooldown > 0f)
                    && !(Math.abs(angleDelta(facingYaw, MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees)) > 18f)) {
                // The super-weapon muzzle is read from the weapon part's transform, so the pose is
                // refreshed before the muzzle is computed.
                if (type.hasSuperWeapon()) updateModelPose();
                var muzzle = getMuzzlePosition(muzzlePos);
                if (sounds != null)
                    sounds.requestSoundWithVolume(SoundEffect.soundOfUnit(type), muzzle, 1f);
                // Trace phases tell the weapon kinds apart: 4 for EMBER, 5 for POLARIS, 2 for
                // SPECTRE, 3 for BASTION and 1 for ION_WARDEN.
                if (type == Unit.EMBER || type == Unit.POLARIS) {
                    // Without an enemy list, only the chosen target can be hit.
                    List<Enemy> burnTargets = enemies == null || enemies.isEmpty() ? Collections.singletonList(target) : enemies;
                    if (type == Unit.EMBER) {
                        aimDir.set(target.position.x - position.x, 0f,
                            target.position.z - position.z).nor();
                        for (var burnTarget : burnTargets) {
                            if (!isTargetable(burnTarget)) continue;
                            float burnDx = burnTarget.position.x - position.x;
                            float burnDz = burnTarget.position.z - position.z;
                            float burnDistance = (float) Math.sqrt(burnDx * burnDx + burnDz * burnDz);
                            // The cone test hits every targetable enemy within range whose
                            // direction lies within 22 degrees of the aim: the dot product must
                            // reach distance * cos 22. Enemies closer than .01 are always hit.
                            if (burnDistance <= type.range && (burnDistance < .01f
                                    || burnDx * aimDir.x + burnDz * aimDir.z >= burnDistance * MathUtils.cosDeg(22f)))
                                addHeat(burnTarget.takeDamageFrom(getShotDamage(), muzzle));
                        }
                        // The EMBER trace always spans the full range, whatever it hit.
                        shotEnd.set(muzzle).mulAdd(aimDir, type.range);
                        if (traces != null) {
                            var trace = new Missile(muzzle, shotEnd, .20f);
                            trace.phase = 4;
                            traces.add(trace);
                        }
                    } else {
                        // Aims in 3D at the target's top height. The first enemy along that ray
                        // takes the hit and the slow, which may be a different enemy standing in
                        // front of the target.
                        aimDir.set(target.position.x, target.getTopHeight(), target.position.z)
                            .sub(muzzle).nor();
                        var polarisTarget = findTarget(muzzle, aimDir, burnTargets, type.range, null, null);
                        // bestDistance is read here only because findTarget has just set it.
                        shotEnd.set(muzzle).mulAdd(aimDir, polarisTarget == null ? type.range : bestDistance);
                        if (polarisTarget != null) {
                            addHeat(polarisTarget.takeDamageFrom(getShotDamage(), muzzle));
                            polarisTarget.applySlow(0.6f, 2.5f);
                        }
                        if (traces != null) {
                            var trace = new Missile(muzzle, shotEnd, .25f);
                            trace.phase = 5;
                            traces.add(trace);
                        }
                    }
                } else if (type == Unit.BASTION || type == Unit.SPECTRE) {
                    List<Enemy> bulletTargets = enemies == null || enemies.isEmpty() ? Collections.singletonList(target) : enemies;
                    aimDir.set(target.position.x, target.getTopHeight(), target.position.z)
                            .sub(muzzle).nor();
                    // BASTION fires seven rays, rotated (i - 3) * 4 degrees about Y, from -12 to
                    // +12 degrees; SPECTRE fires one ray straight at the target.
                    int rays = type == Unit.BASTION ? 7 : 1;
                    for (int i = 0; i < rays; i++) {
                        strafeDir.set(aimDir);
                        if (rays > 1)
                            strafeDir.rotate(Vector3.Y, (i - 3) * 4f);
                        var bulletTarget = findTarget(muzzle, strafeDir, bulletTargets,
                                type.range, null, null);
                        shotEnd.set(muzzle).mulAdd(strafeDir,
                                bulletTarget == null ? type.range : bestDistance);
                        if (bulletTarget != null) {
                            // SPECTRE damage carries no source position, while BASTION passes the
                            // muzzle.
                            addHeat(type == Unit.SPECTRE
                                    ? bulletTarget.takeDamage(getShotDamage())
                                    : bulletTarget.takeDamageFrom(getShotDamage(), muzzle));
                        }
                        if (traces != null) {
                            var trace = type == Unit.SPECTRE
                                    ? new Missile(muzzle, shotEnd, .16f)
                                    : new Missile(muzzle, shotEnd, .10f);
                            trace.phase = type == Unit.SPECTRE ? 2 : 3;
                            traces.add(trace);
                        }
                    }
                } else if (type == Unit.ION_WARDEN) {
                    // The chain runs along one ray, not between nearby enemies. Each call excludes
                    // the first hit and the previous one, so the hits come out in order of
                    // distance along the ray.
                    List<Enemy> zapTargets = enemies == null || enemies.isEmpty() ? Collections.singletonList(target) : enemies;
                    aimDir.set(target.position.x, target.getTopHeight(), target.position.z)
                            .sub(muzzle).nor();
                    shotEnd.set(muzzle).mulAdd(aimDir, type.range);
                    Enemy previous = null;
                    Enemy sourceHit = null;
                    // Damage drops by a quarter per hit: 40, then 30, then 22.5.
                    float zap = getShotDamage();
                    for (int i = 0; i < 3 && (previous = findTarget(muzzle, aimDir,
                            zapTargets, type.range, sourceHit, previous)) != null; i++) {
                        addHeat(previous.takeDamage(zap));
                        zap *= .75f;
                        if (i == 0) sourceHit = previous;
                        else if (i != 1) shotEnd.set(muzzle).mulAdd(aimDir, bestDistance);
                    }
                    if (traces != null) {
                        var trace = new Missile(muzzle, shotEnd, 0.22f);
                        trace.phase = 1;
                        traces.add(trace);
                    }
                } else if (type == Unit.VANGUARD) {
                    // VANGUARD launches a hidden chaser with equal launch and cruise speed, no
                    // acceleration and a non-negative blast radius.
                    var chaser = new Chaser(muzzle, target, getShotDamage(),
                            type.projectileSpeed, type.projectileSpeed, 0f, type.tailLength, 0f, true, this);
                    chaser.hidden = true;
                    chaser.radius = Math.max(0f, type.blastRadius);
                    chasers.add(chaser);
                } else if (type == Unit.ROCKET_CARRIER) {
                    chasers.add(Chaser.create(muzzle, target, getShotDamage(),
                            type.launchSpeed, type.projectileSpeed, type.acceleration, type.tailLength, type.smokeTrail,
                            type.blastRadius, this));
                } else if (type.blastRadius > .0f) {
                    target.getLookAheadPoint(.0f, arcPoint);
                    float maxArc = Math.max(0.1f, type.projectileSpeed);
                    for (int i = 0; i < 3; i++) {
                        float adx = arcPoint.x - muzzle.x;
                        float adz = arcPoint.z - muzzle.z;
                        target.getLookAheadPoint((float) Math.sqrt(adx * adx + adz * adz) / maxArc, arcPoint);
                    }
                    // The aim point sits .06 above the target's own height.
                    arcPoint.y = target.position.y + .06f;
                    chasers.add(new Chaser(muzzle, arcPoint, getShotDamage(), type.projectileSpeed, type.tailLength,
                            type.blastRadius, type.hitsAir, this));
                } else {
                    // All other weapons fire a chaser aimed at the enemy itself; BAZOOKA and
                    // BATTLE_TANK shots are flagged immediate.
                    var chaser = new Chaser(muzzle, target, getShotDamage(),
                        type.launchSpeed, type.projectileSpeed, type.acceleration, type.tailLength, type.smokeTrail,
                        type.hitsAir, this);
                    chaser.immediate = type == Unit.BAZOOKA || type == Unit.BATTLE_TANK;
                    chasers.add(chaser);
                }
                // Reload scales with rank and floors at .08 seconds. reloadTime 1 with reloadScale
                // .8 gives .8.
                cooldown = Math.max(.08f, type.reloadTime * rank.reloadScale);
                // Starts the .12-second recoil kick that attackKick reads while posing.
                attackTimer = .12f;
            }
        } else if (!walking && patient == null) {
            if (pathLoop && !(dt <= 0f))
                facingYaw = approachAngle(facingYaw, desiredYaw, 420f * dt);
        }

        updateModelPose();
    }

    /**
     * Puffs soot only for live vehicles that are moving without a target; otherwise the timer is
     * zeroed, so the next drive puffs on its very first frame.
     */
    public final void emitSmoke(float dt, BillboardRenderer renderer) {
        if (!alive || renderer == null || !type.isVehicle() || !isMovingWithoutTarget()) {
            muzzleTimer = 0f;
            return;
        }
        muzzleTimer -= dt;
        // Catches up on long frames. From a timer of 0 with dt .2, it emits three puffs and leaves
        // .055.
        while (muzzleTimer <= 0f) {
            // The puff starts .26 * modelScale behind the unit and .11 * modelScale above its
            // base, and is sent along the facing direction.
            var muzzle = barrelPos.set(position.x - MathUtils.sin(facingYaw * MathUtils.degreesToRadians) * .26f * modelScale,
                    baseHeight + .11f * modelScale, position.z - MathUtils.cos(facingYaw * MathUtils.degreesToRadians) * .26f * modelScale);
            var direction = smokeDir.set(MathUtils.sin(facingYaw * MathUtils.degreesToRadians), 0, MathUtils.cos(facingYaw * MathUtils.degreesToRadians));
            renderer.addBillboard(new ParticleEmitter(muzzle, direction,
                    1f, ParticleEmitter.EffectType.SOOT));
            muzzleTimer += MUZZLE_SMOKE_INTERVAL;
        }
        if (muzzleTimer > MUZZLE_SMOKE_INTERVAL) muzzleTimer = MUZZLE_SMOKE_INTERVAL;
    }

    public final boolean isMovingWithoutTarget() {
        return alive && isMoving() && currentTarget == null;
    }

    public final boolean isMoving() {
        // Moving means either an active flow field or an unreached waypoint.
        return alive && (path != null || waypointIndex < waypoints.size());
    }

    /**
     * Clears the accumulated push; until this is called again, push adds vectors and can only
     * lower speedScale.
     */
    public final void resetPush() {
        pushX = pushZ = 0f;
        speedScale = 1f;
    }

    public final void push(float vx, float vz, float speedScale) {
        pushX += vx;
        pushZ += vz;
        // Clamps each factor to .08–1 and keeps the smallest one seen, so the tightest crowding
        // decides the speed.
        this.speedScale = Math.min(this.speedScale, MathUtils.clamp(speedScale, .08f, 1f));
    }

    /**
     * In flow-field mode, the path ends within arrivalRadius of moveTarget. In waypoint mode, it
     * skips waypoints already reached and any waypoint whose next segment the unit already runs
     * alongside.
     */
    public final void advancePath() {
        if (path != null) {
            float dx = moveTarget.x - position.x;
            float dz = moveTarget.z - position.z;
            float allowance = arrivalRadius();
            if (dx * dx + dz * dz <= allowance * allowance) {
                path = null;
                moveBlend = 0f;
            }
            // Returns early so flow-field mode never touches the waypoint state.
            return;
        }
        while (waypointIndex < waypoints.size()) {
            var waypoint = waypoints.get(waypointIndex);
            float dx = waypoint.x - position.x;
            float dz = waypoint.z - position.z;
            float tolerance = waypointRadius();
            if (dx * dx + dz * dz <= tolerance * tolerance) {
                waypointIndex++;
                continue;
            }
            // skip the waypoint once the unit already runs alongside the next segment
            if (waypointIndex + 1 < waypoints.size()
                && isNearSegment(waypoint, waypoints.get(waypointIndex + 1))) {
                waypointIndex++;
                continue;
            }
            break;
        }
        if (waypointIndex >= waypoints.size())
            moveBlend = 0f;
    }

    /**
     * Reports the current move direction without moving the unit; it returns false when there is
     * nowhere to go.
     */
    public final boolean computeMoveDir(Vector3 out) {
        advancePath();
        if (path != null)
            return steerTowardsTarget(out, false);
        if (!isMoving()) return false;
        // Scans ahead on a local copy of the index, so waypointIndex itself is left alone; points
        // within .0375 (.00140625 squared) are passed over.
        int previous = waypointIndex;
        while (previous < waypoints.size()) {
            var waypoint = waypoints.get(previous);
            float dx = waypoint.x - position.x;
            float dz = waypoint.z - position.z;
            float distance = dx * dx + dz * dz;
            if (!(distance <= .00140625f)) {
                float length = (float) Math.sqrt(distance);
                out.set(dx / length, 0f, dz / length);
                return true;
            }
            previous++;
        }
        return false;
    }

    private boolean steerTowardsTarget(Vector3 out, boolean applyPush) {
        if (path == null) return false;
        float dx = moveTarget.x - position.x;
        float dz = moveTarget.z - position.z;
        float distance = dx * dx + dz * dz;
        // Inside max(.62, bodyRadius * 2.2) the unit steers straight at moveTarget instead of
        // following the flow field. It reports false within .075 (.005625 squared), which makes
        // callers end the path.
        float arrival = Math.max(.62f, type.bodyRadius * 2.2f);
        if (distance <= arrival * arrival) {
            if (distance <= .005625f) return false;
            float length = (float) Math.sqrt(distance);
            out.set(dx / length, 0f, dz / length);
            return true;
        }
        // Outside the arrival circle, the direction comes from the flow field; if the field gives
        // none, the move fails.
        if (!path.findDirection(position, out)) return false;
        // Push is blended only when the caller asks for it, the same way as in waypoint mode.
        float pushLength2 = applyPush ? pushX * pushX + pushZ * pushZ : 0f;
        if (pushLength2 > .0001f) {
            float pushLength = (float) Math.sqrt(pushLength2);
            float strength = MathUtils.clamp(pushLength, 0f, 1f) * .62f;
            float mixedX = out.x + pushX / pushLength * strength;
            float mixedZ = out.z + pushZ / pushLength * strength;
            float outLength = mixedX * mixedX + mixedZ * mixedZ;
            if (outLength > .0001f) {
                float invLength = 1f / (float) Math.sqrt(outLength);
                out.set(mixedX * invLength, 0f, mixedZ * invLength);
            }
        }
        return true;
    }

    /**
     * One step is moveSpeed * dt * serpentine * speedScale. The unit turns only when some fraction
     * of that step succeeds, so a blocked unit keeps its facing.
     */
    private boolean tryMove(float dt, TileMap tiles, Vector3 direction, float speedScale) {
        float targetYaw = MathUtils.atan2(direction.x, direction.z) * MathUtils.radiansToDegrees;
        float yawError = Math.abs(angleDelta(facingYaw, targetYaw));
        float serpentine = MathUtils.clamp(1f - yawError / 120f, .22f, 1f);
        float step = type.moveSpeed * dt * serpentine * speedScale;
        for (float factor : SIDESTEP_FACTORS) {
            float candidateX = position.x + direction.x * step * factor;
            float candidateZ = position.z + direction.z * step * factor;
            if (!isWalkable(tiles, candidateX, candidateZ)) continue;
            position.x = candidateX;
            position.z = candidateZ;
            facingYaw = approachAngle(facingYaw, targetYaw, 420f * dt);
            return true;
        }
        return false;
    }

    /**
     * Samples the center and eight points on a circle of radius max(.07, bodyRadius * .72);
     * .70710677 is cos 45 for the diagonals. All nine points must be on terrain.
     */
    private boolean isWalkable(TileMap tiles, float x, float z) {
        float radius = Math.max(.07f, type.bodyRadius * .72f);
        float diagonal = radius * .70710677f;
        if (!isCellFree(tiles, x, z)
                || !isCellFree(tiles, x + radius, z)
                || !isCellFree(tiles, x - radius, z)
                || !isCellFree(tiles, x, z + radius)
                || !isCellFree(tiles, x, z - radius)
                || !isCellFree(tiles, x + diagonal, z + diagonal)
                || !isCellFree(tiles, x - diagonal, z + diagonal)
                || !isCellFree(tiles, x + diagonal, z - diagonal)
                || !isCellFree(tiles, x - diagonal, z - diagonal)) return false;
        // With a flow field, a candidate must be reachable in the field, unless the unit's current
        // spot is unreachable; then any valid footprint may move it back toward reachable ground.
        return path == null || !path.isReachable(position.x, position.z) || path.isReachable(x, z);
    }

    /**
     * Probes at height 0 through the shared cellProbe vector.
     */
    private boolean isCellFree(TileMap tiles, float x, float z) {
        var cell = tiles.toTile(cellProbe.set(x, 0f, z));
        return tiles.hasTerrain(cell.column, cell.row);
    }

    /**
     * The final waypoint uses a tight .075 tolerance. Intermediate waypoints may use a larger,
     * bodyRadius-based one so corners get cut.
     */
    private float waypointRadius() {
        // For bodyRadius .5, intermediate waypoints accept .21 and the last one accepts .075.
        return waypointIndex + 1 >= waypoints.size()
                    ? .075f : Math.max(.075f, type.bodyRadius * .42f);
    }

    /**
     * Tolerance for ending a flow-field path; bodyRadius .5 gives .26.
     */
    private float arrivalRadius() {
        return Math.max(.075f, type.bodyRadius * .52f);
    }

    /**
     * Projects the unit onto segment a→b. It must be past a (positive progress), and its squared
     * perpendicular distance, |p|² - (p·s)²/|s|², must be within bodyRadius + .18. From a=(0,0),
     * b=(2,0), with the unit at (1, .3) and bodyRadius .2, the distance gives .09 ≤ .1444, so the
     * result is true. Being past b is not tested.
     */
    private boolean isNearSegment(Vector3 a, Vector3 b) {
        float segmentX = b.x - a.x;
        float segmentZ = b.z - a.z;
        float lengthSquared = segmentX * segmentX + segmentZ * segmentZ;
        // A segment of almost zero length has no direction to project onto.
        if (lengthSquared <= .0001f) return false;
        float px = position.x - a.x;
        float pz = position.z - a.z;
        float progress = px * segmentX + pz * segmentZ;
        if (progress <= .0f) return false;
        float distance = px * px + pz * pz - progress * progress / lengthSquared;
        float tolerance = type.bodyRadius + .18f;
        return distance <= tolerance * tolerance;
    }

    /**
     * Moves without a final facing; pathLoop stays false, so the unit keeps whatever yaw it
     * arrives with.
     */
    public final void moveTo(FlowField path, Vector3 target) {
        setPath(path, target, 0f, false);
    }

    public final void moveTo(FlowField path, Vector3 target, float desiredYaw) {
        setPath(path, target, desiredYaw, true);
    }

    /**
     * Clears the waypoints and both targets. A null target leaves the unit where it is, with no
     * path.
     */
    private void setPath(FlowField path, Vector3 target, float desiredYaw, boolean pathLoop) {
        waypoints.clear();
        waypointIndex = 0;
        this.path = path;
        currentTarget = forcedTarget = null;
        if (target != null) moveTarget.set(target);
        else {
            moveTarget.set(position);
            this.path = null;
        }
        this.pathLoop = pathLoop;
        this.desiredYaw = desiredYaw;
    }

    /**
     * Also zeroes moveBlend at once, so the walk animation stops without easing out.
     */
    public final void stop() {
        waypoints.clear();
        waypointIndex = 0;
        currentTarget = forcedTarget = null;
        path = null;
        moveBlend = 0f;
    }

    /**
     * Stores copies of the points, so later changes to the caller's list or vectors don't move the
     * unit. A null list still sets loop and yaw, and clears any movement.
     */
    public final void setWaypoints(List<Vector3> path, float yaw, boolean loop) {
        waypoints.clear();
        waypointIndex = 0;
        this.path = null;
        currentTarget = forcedTarget = null;
        this.pathLoop = loop;
        this.desiredYaw = yaw;
        if (path == null) return;
        for (var point : path) waypoints.add(new Vector3(point));
    }

    /**
     * Draws parts in enum order; parts the model lacks are skipped.
     */
    public final void render(TintedModelBatch batch, Environment environment) {
        if (!alive) return;
        if (wholeInstance != null) {
            batch.render(wholeInstance, environment);
            return;
        }
        for (var part : ModelPart.values()) {
            var instance = partInstances.get(part);
            if (instance != null)
                batch.render(instance, environment);
        }
    }

    /**
     * Draws the tinted copies, which the posing code scales 1.08 times the normal instances.
     */
    public final void renderOutline(TintedModelBatch batch, Environment environment) {
        // outline model
        if (!alive) return;
        if (wholeOutline != null) {
            batch.render(wholeOutline, environment);
            return;
        }
        for (var part : ModelPart.values()) {
            var outline = partOutlines.get(part);
            if (outline != null) batch.render(outline, environment);
        }
    }

    public final void drawTo(WireframeRenderer wireframe) {
        if (!alive) return;
        if (wholeInstance != null) {
            wireframe.drawEdges(wholeInstance);
            return;
        }
        for (var part : ModelPart.values()) {
            var instance = partInstances.get(part);
            if (instance != null) wireframe.drawEdges(instance);
        }
    }

    /**
     * Mechanics use the repair amount, all others the heal amount, scaled by the rank's
     * healthScale.
     */
    public final float getSupportAmount() {
        return (type.isMechanic() ? type.getRepairAmount() : type.getHealAmount()) * rank.healthScale;
    }

    /**
     * Mechanics use the repair cooldown, all others the heal cooldown, scaled by the rank's
     * reloadScale.
     */
    public final float getSupportCooldown() {
        return (type.isMechanic() ? type.getRepairCooldown() : type.getHealCooldown()) * rank.reloadScale;
    }

    public final Unit getType() {
        return type;
    }

    /**
     * Clamped to the super weapon's own cooldown; non-hero units and non-finite input get 0.
     */
    public final void setHeroCooldown(float seconds) {
        reloadTimer = type.hasSuperWeapon() && Float.isFinite(seconds)
                ? MathUtils.clamp(seconds, 0f, type.getSuperWeapon().cooldown) : 0f;
    }

    public final boolean isAlive() {
        return alive;
    }

    public final Vector3 getPosition() {
        return position;
    }

    public final Rank getRank() {
        return rank;
    }

    /**
     * Dropping the current target makes the next update choose again under the new stance.
     */
    public final void setStance(Stance stance) {
        this.stance = stance == null ? Stance.HOLD_POSITION : stance;
        currentTarget = null;
    }

    public final void setForcedTarget(Enemy enemy) {
        // Only living enemies can be forced.
        forcedTarget = enemy != null && enemy.alive ? enemy : null;
        currentTarget = null;
    }

    public final void clearForcedTarget() {
        forcedTarget = null;
        currentTarget = null;
    }

    /**
     * Returns the pending promotion once, then null until the next one.
     */
    public final Rank takeRankChange() {
        Rank result = rankChange;
        rankChange = null;
        return result;
    }

    /**
     * Never below .28, so small models stay easy to select.
     */
    public final float getSelectRadius() {
        return Math.max(0.28f, baseHeight + .42f * modelScale);
    }

    public final void getHeadPosition(Vector3 out) {
        out.set(position.x, Math.max(.52f, baseHeight + .74f * modelScale), position.z);
    }

    public final void getChestPosition(Vector3 out) {
        out.set(position.x, Math.max(.18f, baseHeight + .38f * modelScale), position.z);
    }

    /**
     * A dead unit's flag goes to the accumulator along with the frame time.
     */
    public final float tickRecoil(float deltaTime) {
        return recoil.take(deltaTime, !alive);
    }

    /**
     * The lower bound of 1 means any finite value leaves the unit alive, and this also sets alive
     * back to true.
     */
    public final void setHealthValue(float health) {
        this.health = MathUtils.clamp(health, 1f, type.health);
        alive = this.health > .0f;
        recoil.reset();
    }

    /**
     * Returns the amount actually applied. Health 80 of 100 healed by 30 gives 20.
     */
    public final float heal(float amount) {
        if (!alive || amount <= 0f || health >= type.health) return 0f;
        float healed = Math.min(type.health - health, amount);
        health += healed;
        return healed;
    }

    public final boolean isReady() {
        return alive && cooldown <= 0f;
    }

    public final boolean canSupport() {
        // Only medics can support, and only when ready, not stunned and not walking without a
        // target.
        return alive && type.isMedic() && isReady() && !isMovingWithoutTarget() && stunTime <= 0f;
    }

    /**
     * Ignored for non-medics; update clears the patient once healing no longer applies.
     */
    public final void setPatient(Soldier patient) {
        if (type.isMedic())
            this.patient = patient;
    }

    /**
     * Only support units expose their cooldown; all others report 0.
     */
    public final float getReloadTimer() {
        return type.isSupport() ? cooldown : 0f;
    }

    /**
     * Support units only. The value is clamped to [0, getSupportCooldown()], and non-finite values become 0.
     */
    public final void setReloadTimer(float value) {
        if (type.isSupport()) {
            cooldown = Float.isFinite(value) ? MathUtils.clamp(value, 0f, getSupportCooldown()) : 0f;
        }
    }

    /**
     * Starts the cooldown and recoil kick from outside update, and reposes at once so the kick
     * shows this frame.
     */
    public final void startCooldown(float seconds) {
        cooldown = Math.max(.08f, seconds);
        attackTimer = .12f;
        updateModelPose();
    }

    /**
     * Turns at most 420 degrees per second, and does nothing when the point is within .01 of the
     * unit.
     */
    public final void turnToward(Vector3 target, float dt) {
        if (!alive || target == null || dt <= 0f) return;
        float dx = target.x - position.x;
        float dz = target.z - position.z;
        if (dx * dx + dz * dz <= .0001f) return;
        float targetYaw = MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees;
        facingYaw = approachAngle(facingYaw, targetYaw, 420f * dt);
    }

    /**
     * For a medic with a weapon part, uses a fixed point in that part's local space moved by its
     * transform; all other units get the muzzle.
     */
    public final Vector3 getWeaponPosition(Vector3 out) {
        var weapon = partInstances.get(ModelPart.WEAPON);
        return type.isMedic() && weapon != null
                ? out.set(.0f, PartStats.scale(5f), PartStats.scale(8f)).mul(weapon.transform)
                : getMuzzlePosition(out);
    }

    /**
     * Rebuilds the rank from the stored experience. Negative or non-finite values become 0, and
     * charge is kept only for support units. The rank is raised to the minimum if lower, forced to
     * HEROIC for super-weapon units, and any pending change is cleared so a restore is not
     * reported as a promotion.
     */
    public final void restoreExperience(float usage, float charge, Rank minimum) {
        heat = Float.isFinite(usage) ? Math.max(.0f, usage) : .0f;
        burstCharge = type.isSupport() && Float.isFinite(charge) ? Math.max(.0f, charge) : .0f;
        rank = Rank.forXp(currentEnergy());
        if (minimum != null && rank.ordinal() <= minimum.ordinal())
            rank = minimum;
        if (type.hasSuperWeapon()) rank = Rank.HEROIC;
        rankChange = null;
    }

    private float currentEnergy() {
        return type.isSupport() ? burstCharge : heat;
    }

    /**
     * Raises a non-support unit's heat to the new rank's minXp, so that later updateRank calls
     * agree with the rank.
     */
    public final Rank promote() {
        if (!alive) return null;
        var next = rank.next();
        if (next == null) return null;
        rank = next;
        if (!type.isSupport()) heat = Math.max(heat, next.minXp);
        rankChange = null;
        return next;
    }

    /**
     * Receives the damage each hit returns. Non-finite or non-positive amounts are ignored.
     */
    public final void addHeat(float amount) {
        if (!alive || !Float.isFinite(amount) || amount <= 0f) return;
        heat += amount;
        updateRank();
    }

    public final void addCharge(float amount) {
        if (!alive || !type.isSupport() || !Float.isFinite(amount) || amount <= 0f)
            return;
        burstCharge += amount;
        updateRank();
    }

    /**
     * Ranks only go up here, and each rise is recorded for takeRankChange.
     */
    private void updateRank() {
        var next = Rank.forXp(currentEnergy());
        if (next.ordinal() > rank.ordinal()) {
            rank = next;
            rankChange = next;
        }
    }

    /**
     * Builds the pose. The bob uses |sin|, so there are two bobs per gait cycle; roll sways side
     * to side; pitch only tips forward. All of them scale with moveBlend, so a standing unit is
     * still. The attack kick shifts the body .035 * modelScale backwards.
     */
    public final void updateModelPose() {
        float blend = MathUtils.clamp(moveBlend, 0f, 1f);
        float gaitPhase = MathUtils.sin(animTime * gait.frequency * MathUtils.PI2);
        float attack = attackKick();
        float x = position.x - MathUtils.sin(facingYaw * MathUtils.degreesToRadians) * attack * .035f * modelScale;
        float z = position.z - MathUtils.cos(facingYaw * MathUtils.degreesToRadians) * attack * .035f * modelScale;
        float y = baseHeight + Math.abs(gaitPhase) * gait.bobHeight * blend * modelScale;
        float roll = gaitPhase * gait.rollAmount * blend;
        float pitch = -Math.abs(gaitPhase) * gait.pitchAmount * blend;

        if (wholeInstance != null) {
            wholeInstance.transform.idt().translate(x, y, z)
                    .rotate(Vector3.Y, facingYaw).rotate(Vector3.Z, roll).rotate(Vector3.X, pitch)
                    .scale(modelScale, modelScale, modelScale);
            // The outline copies the body transform and is scaled 1.08 about its origin.
            if (wholeOutline != null)
                wholeOutline.transform.set(wholeInstance.transform)
                    .scale(1.08f, 1.08f, 1.08f);
            return;
        }

        poseParts(x, y, z, roll, pitch, blend, gaitPhase, attack);
    }

    /**
     * Equals 1 right after a shot and falls linearly to 0 over .12 seconds.
     */
    private float attackKick() {
        return MathUtils.clamp(attackTimer / .12f, 0f, 1f);
    }

    private void poseParts(float x, float y, float z, float roll, float pitch,
                           float blend, float gaitPhase, float attack) {
        // Legs swing ±21 degrees and arms ±17 degrees, opposite each other, at full walk blend.
        float legSwing = gaitPhase * 21f * blend;
        float armSwing = gaitPhase * 17f * blend;
        float headPitch = -roll * .35f;
        float headRoll = -pitch * .25f;
        float recoil = attack * 7f;
        var weaponClass = type.getWeaponClass();

        // Arms with forearms are solved as two-bone chains reaching for the weapon; without
        // forearms, each arm is rotated as one piece.
        var hasArms = hasForearms();

        poseLimb(ModelPart.BODY, x, y, z, roll, pitch);
        poseLimb(ModelPart.HEAD, x, y, z, headPitch, headRoll);
        if (hasArms) {
            poseArm(true, x, y, z, weaponClass, lean);
            poseArm(false, x, y, z, weaponClass, lean);
        } else {
            poseLimbRotated(ModelPart.LEFT_ARM, x, y, z, weaponClass.forwardPosition(roll, lean),
                    weaponClass.offsetX(pitch, armSwing, lean), weaponClass.pitch(lean));
            poseLimbRotated(ModelPart.RIGHT_ARM, x, y, z, weaponClass.sidePosition(roll, lean),
                    weaponClass.offsetY(pitch, armSwing, recoil, lean), weaponClass.yaw(lean));
        }
        poseLimb(ModelPart.LEFT_LEG, x, y, z, roll * .2f, -legSwing);
        poseLimb(ModelPart.RIGHT_LEG, x, y, z, roll * .2f, legSwing);
        poseLimbRotated(ModelPart.WEAPON, x, y, z, roll * weaponClass.reach,
                weaponClass.offsetZ(pitch, armSwing, recoil, lean), weaponClass.roll(lean));
    }

    private boolean hasForearms() {
        return partInstances.containsKey(ModelPart.LEFT_FOREARM)
            && partInstances.containsKey(ModelPart.RIGHT_FOREARM);
    }

    private void poseArm(boolean leftSide, float x, float y, float z, WeaponPose pose, float lean) {
        var upper = leftSide ? ModelPart.LEFT_ARM : ModelPart.RIGHT_ARM;
        var lower = leftSide ? ModelPart.LEFT_FOREARM : ModelPart.RIGHT_FOREARM;
        if (!partInstances.containsKey(upper) || !partInstances.containsKey(lower)) return;

        final var handPart = ModelPart.WEAPON;

        if (leftSide)
            pose.setLeftHandPosition(lean, type.offsetOf(handPart) + pose.armPitch(handPart, lean),
                    type.widthOf(handPart) + pose.armYaw(handPart, lean),
                    type.spreadOf(handPart) + pose.armOffset(handPart, lean), handTarget);
        else
            pose.setRightHandPosition(lean, type.offsetOf(handPart) + pose.armPitch(handPart, lean),
                    type.widthOf(handPart) + pose.armYaw(handPart, lean),
                    type.spreadOf(handPart) + pose.armOffset(handPart, lean), handTarget);

        // The shoulder in model-local units; forwardPoint later turns it by the facing and scales
        // it.
        armAnchor.set(type.offsetOf(upper), type.widthOf(upper), type.spreadOf(upper));
        solveTwoBone(armAnchor, handTarget, getPartOffset(upper), getPartOffset(lower), leftSide, elbow);

        poseLimbSegment(upper, armAnchor, elbow, x, y, z);
        poseLimbSegment(lower, elbow, handTarget, x, y, z);
    }

    /**
     * Places the elbow with the law of cosines. With upper = lower = .3 and reach .36, along = .18
     * and outward = sqrt(.09 - .0324) = .24. The reach is clamped just inside the chain's range,
     * and target is moved onto that reach, so the caller's hand point changes.
     */
    private void solveTwoBone(Vector3 root, Vector3 target, float upperLength, float lowerLength,
                              boolean leftSide, Vector3 outElbow) {
        limbAxis.set(target).sub(root);
        float length = limbAxis.len();
        if (length < .0001f) {
            limbAxis.set(0f, -1f, 0f);
            length = .0001f;
        } else {
            limbAxis.scl(1f / length);
        }

        float maxReach = Math.max(.0001f, upperLength + lowerLength - .001f);
        float minReach = Math.abs(upperLength - lowerLength) + .001f;
        float reach = MathUtils.clamp(length, minReach, maxReach);
        target.set(root).mulAdd(limbAxis, reach);

        float along = (upperLength * upperLength - lowerLength * lowerLength + reach * reach) / (2f * reach);
        float outward = (float) Math.sqrt(Math.max(0f, upperLength * upperLength - along * along));
        // Prefers bending outward to the unit's side, downward and slightly back. The direction is
        // made perpendicular to the limb axis, with a sideways fallback when it lies along the
        // axis.
        bendDir.set(leftSide ? -.85f : .85f, -.55f, -.25f);
        bendDir.mulAdd(limbAxis, -bendDir.dot(limbAxis));
        if (bendDir.len2() < .0001f)
            bendDir.set(leftSide ? -1f : 1f, 0f, 0f);
        else
            bendDir.nor();
        outElbow.set(root).mulAdd(limbAxis, along).mulAdd(bendDir, outward);
    }

    /**
     * Rotates the part's local -Y onto the start→end direction, anchors it at the start, then
     * shifts it along its own axis by its offset.
     */
    private void poseLimbSegment(ModelPart part, Vector3 local0, Vector3 local1, float x, float y, float z) {
        var instance = partInstances.get(part);
        if (instance == null) return;

        forwardPoint(local0, x, y, z, partStart);
        forwardPoint(local1, x, y, z, partEnd);
        limbDir.set(partEnd).sub(partStart);
        // A segment of near-zero length keeps the previous transform, because it has no direction.
        if (limbDir.len2() < 1.0e-6f) return;
        limbDir.nor();
        limbRotation.setFromCross(0f, -1f, 0f, limbDir.x, limbDir.y, limbDir.z);

        instance.transform.idt()
                .translate(partStart)
                .rotate(limbRotation)
                .translate(0f, -getPartOffset(part) * modelScale, 0f)
                .scale(modelScale, modelScale, modelScale);

        var outline = partOutlines.get(part);
        if (outline != null)
            outline.transform.set(instance.transform).scale(1.08f, 1.08f, 1.08f);
    }

    /**
     * Applies the same yaw rotation as getMuzzlePosition, then scale and the body position.
     */
    private void forwardPoint(Vector3 local, float x, float y, float z, Vector3 out) {
        float yawSin = MathUtils.sin(facingYaw * MathUtils.degreesToRadians);
        float yawCos = MathUtils.cos(facingYaw * MathUtils.degreesToRadians);
        float localX = yawCos * local.x + yawSin * local.z;
        float localZ = -yawSin * local.x + yawCos * local.z;
        out.set(x + localX * modelScale,
            y + local.y * modelScale,
            z + localZ * modelScale);
    }

    /**
     * Uses the part's binding height if it has one; otherwise 19 for legs and 8 for other parts,
     * passed through PartStats.scale.
     */
    private float getPartOffset(ModelPart part) {
        return model.getBinding(part) != null
                ? model.getBinding(part).height : PartStats.scale(
                        part == ModelPart.LEFT_LEG || part == ModelPart.RIGHT_LEG ? 19 : 8);
    }

    private void poseLimb(ModelPart part, float x, float y, float z, float roll, float pitch) {
        poseLimbRotated(part, x, y, z, roll, pitch, 0f);
    }

    /**
     * Places the part at its type offsets rotated by the facing, turns it by yaw, roll and pitch,
     * then applies the category and part offsets in the rotated frame.
     */
    private void poseLimbRotated(ModelPart part, float x, float y, float z,
                                 float roll, float pitch, float yawOffset) {
        var instance = partInstances.get(part);
        if (instance == null) return;
        float xSin = MathUtils.sin(facingYaw * MathUtils.degreesToRadians);
        float xCos = MathUtils.cos(facingYaw * MathUtils.degreesToRadians);
        var pose = type.getWeaponClass();
        float offsetX = type.offsetOf(part) + pose.armPitch(part, lean);
        float offsetZ = type.spreadOf(part) + pose.armOffset(part, lean);
        float xLocal = xCos * offsetX + xSin * offsetZ;
        float zLocal = -xSin * offsetX + xCos * offsetZ;
        instance.transform.idt().translate(x + xLocal * modelScale,
                        y + (type.widthOf(part) + pose.armYaw(part, lean)) * modelScale,
                        z + zLocal * modelScale)
                .rotate(Vector3.Y, facingYaw + yawOffset)
                .rotate(Vector3.Z, roll)
                .rotate(Vector3.X, pitch)
                .translate(type.category.baseOffset() * modelScale,
                        type.offsetWith(part, model) * modelScale,
                        type.category.baseWidth() * modelScale)
                .scale(modelScale, modelScale, modelScale);
        var outline = partOutlines.get(part);
        if (outline != null)
            outline.transform.set(instance.transform).scale(1.08f, 1.08f, 1.08f);
    }

    /**
     * Gives every material of the copy the outline tint and alpha blending at the tint's alpha.
     */
    private static void applyOutlineMaterial(ModelInstance instance) {
        for (int i = 0; i < instance.materials.size; i++) {
            Material material = instance.materials.get(i);
            material.set(ColorAttribute.createDiffuse(new Color(outlineColor)));

            material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, outlineColor.a));
        }
    }

    private boolean isInRange(Enemy enemy) {
        if (!isTargetable(enemy)) return false;
        float range = type.range;
        return distanceSqXZ(position, enemy.position) <= range * range;
    }

    private boolean isTargetable(Enemy enemy) {
        // Units without ranged damage never target anything, and air units are targetable only by
        // types that hit air.
        return type.hasRangedDamage() && enemy != null && enemy.alive && (!enemy.isAirborne() || type.hitsAir);
    }

    /**
     * Needs a unit-length direction. It projects each enemy's top point onto the ray and accepts
     * it within .30 (.36 for air units) of the ray. It keeps the nearest hit along the ray and
     * stores its distance in bestDistance.
     */
    private Enemy findTarget(Vector3 origin, Vector3 direction, List<Enemy> enemies, float range, Enemy excludedA, Enemy excludedB) {
        Enemy result = null;
        bestDistance = Float.MAX_VALUE;
        for (var enemy : enemies) {
            if (!isTargetable(enemy) || enemy == excludedA || enemy == excludedB) continue;
            float dx = enemy.position.x - origin.x;
            float dy = enemy.getTopHeight() - origin.y;
            float dz = enemy.position.z - origin.z;
            float distance = dx * direction.x + dy * direction.y + dz * direction.z;
            // Skips enemies behind the origin, beyond range, or no nearer than the current best.
            if (distance < .0f || distance > range || distance >= bestDistance) continue;
            float perpX = dx - direction.x * distance;
            float perpY = dy - direction.y * distance;
            float perpZ = dz - direction.z * distance;
            float hitRadius = enemy.isAirborne() ? .36f : .30f;
            if (perpX * perpX + perpY * perpY + perpZ * perpZ > hitRadius * hitRadius) continue;
            bestDistance = distance;
            result = enemy;
        }
        return result;
    }

    private float getShotDamage() {
        // Damage also scales with rank.healthScale.
        return type.damage * rank.healthScale;
    }

    /**
     * For super-weapon units with a bound weapon part, the muzzle is the weapon's centre in height
     * and depth, moved by the weapon transform. All others rotate the type's muzzle offset by the
     * facing.
     */
    private Vector3 getMuzzlePosition(Vector3 out) {
        if (type.hasSuperWeapon() && partInstances.get(ModelPart.WEAPON) != null
                && model.getBinding(ModelPart.WEAPON) != null) {
            return out.set(.0f, model.getBinding(ModelPart.WEAPON).height * .5f,
                    model.getBinding(ModelPart.WEAPON).depth * .5f)
                    .mul(partInstances.get(ModelPart.WEAPON).transform);
        }
        float sin = MathUtils.sin(facingYaw * MathUtils.degreesToRadians);
        float cos = MathUtils.cos(facingYaw * MathUtils.degreesToRadians);
        float localX = cos * type.muzzleX + sin * type.muzzleZ;
        float localZ = -sin * type.muzzleX + cos * type.muzzleZ;
        return out.set(position.x + localX * modelScale, baseHeight + type.muzzleY * modelScale,
            position.z + localZ * modelScale);
    }

    /**
     * Ignores height, so flying enemies are ranged by ground distance.
     */
    private static float distanceSqXZ(Vector3 a, Vector3 b) {
        float dx = a.x - b.x;
        float dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /**
     * Turns by the shortest way, capped at maxDelta. At 420 degrees per second and dt .016, that
     * is 6.72 degrees.
     */
    private static float approachAngle(float current, float target, float maxDelta) {
        return current + MathUtils.clamp(angleDelta(current, target), -maxDelta, maxDelta);
    }

    /**
     * Wraps the difference into [-180, 180) so turns take the short way round. Example: from 350
     * to 10 gives ((10 - 350) % 360 + 540) % 360 - 180 = 20. The facing is never wrapped, so the
     * difference is first brought into (-360, 360); the +540 then keeps the dividend non-negative,
     * because Java's % keeps the sign of the dividend.
     */
    private static float angleDelta(float from, float to) {
        return ((to - from) % 360f + 540f) % 360f - 180f;
    }
}
