/*
 * Simulates one enemy unit on the battlefield: path following with lane offsets and crowd
 * steering, attacks on blocking structures, soldiers and the HQ, and type-specific behaviour for
 * leaping saboteurs (Weapon), charging siege walkers (Turret2), medics, disruptors, transporters
 * and drones. update is the per-tick entry point. It runs the behaviours in a fixed priority
 * order, and each branch ends by calling updateTransforms, which rebuilds every model transform
 * from position, heading and the animation blends. Paths arrive through asynchronous PathJob
 * objects that are polled each tick and dropped when the battlefield's path version changes.
 * Damage, heal, stun, slow and the save/load methods change fields that the next tick reads.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The many Vector3 fields below are scratch buffers that several private methods share. For
 * example, probe is written by getAnchorPoint, findFreeSpot and tryMoveTo, so a caller must finish
 * reading one of these buffers before it calls another method that writes it.
 */
public final class Enemy {
    /**
     * Each unit gets one entry of this table from its creation index, multiplied by LANE_STEP.
     * Consecutive units therefore walk at lateral offsets 0, -0.025, +0.025, -0.05, +0.05, -0.075
     * and +0.075, and the eighth unit wraps back to 0.
     */
    private static final int[] LANE_PATTERN = {
        0, -1, 1, -2, 2, -3, 3
    };
    /**
     * These shield offsets are used twice: placePartFull uses them to place the SHIELD part, and
     * placeArm uses them as a shield bearer's left-hand target.
     */
    private static final float SHIELD_OFFSET_X = PartStats.scale(-2.0F);
    private static final float SHIELD_OFFSET_Y = PartStats.scale(-8.0F);
    private static final float SHIELD_OFFSET_Z = PartStats.scale(10.0F);
    /**
     * All ground movement writes this y value, so walking units stay on one flat plane whatever
     * height they were spawned at.
     */
    private static final float GROUND_Y = 0.33F;
    private static final float LANE_STEP = 0.025F;
    /**
     * In steerAroundCrowd, a neighbour whose direction has a dot product above this value with the
     * desired heading (ahead or beside) pushes at full strength 1.15. A neighbour behind pushes at
     * about 0.40.
     */
    private static final float SEPARATION_ABORT_DOT = -0.35F;
    /**
     * Turn rate in degrees per second when turnToward is called with hunting set. The normal rate
     * is 220.
     */
    private static final float HUNT_TURN_SPEED = 340.0F;
    /**
     * Most callers compare a squared vector length against this value to treat a vector as zero.
     * takeDamageFrom compares a plain distance against it.
     */
    private static final float ARRIVAL_EPSILON_SQ = 0.0001F;
    /**
     * The blend rates are multiplied by delta and clamped to 1. At delta 0.05 the walk blend
     * closes 60% of its gap in one tick, attack rise closes 50% and attack fall closes 30%.
     */
    private static final float WALK_BLEND_RISE = 12.0F;
    private static final float ATTACK_BLEND_RISE = 10.0F;
    private static final float ATTACK_BLEND_FALL = 6.0F;
    /**
     * Static counter shared by every Enemy and never reset in this class. Its value staggers each
     * new unit's heal cooldown, lane, escort timer and walk phase.
     */
    private static int creationCount;
    /**
     * Holds the vector object passed to the constructor, not a copy, so writes by the caller move
     * the unit as well.
     */
    public final Vector3 position;
    private final Vector3 waypointTarget = new Vector3();
    private final Vector3 moveDir = new Vector3();
    /**
     * Smoothed direction of travel on the XZ plane. steerToward blends it toward each actual move,
     * and steering scores reward candidates that agree with it.
     */
    private final Vector3 forward = new Vector3(0.0F, 0.0F, 1.0F);
    /**
     * Blend of the heading vector and forward, computed in updateLookDir. It is the first
     * direction trySteer tries.
     */
    private final Vector3 lookDir = new Vector3(0.0F, 0.0F, 1.0F);
    private final Vector3 probe = new Vector3();
    private final Vector3 candidate = new Vector3();
    private final Vector3 bestCandidate = new Vector3();
    private final Vector3 hitPosition = new Vector3();
    /**
     * Position at the start of the current stall-tracking window. detectStall measures how far the
     * unit has moved since then.
     */
    private final Vector3 lastPosition = new Vector3();
    /**
     * Position at the end of the previous animateLocomotion call. It measures how far the unit
     * moved during the last tick, which drives the walk animation.
     */
    private final Vector3 previousPosition = new Vector3();
    private final Vector3 shoulder = new Vector3();
    private final Vector3 hand = new Vector3();
    private final Vector3 elbow = new Vector3();
    private final Vector3 reachDir = new Vector3();
    private final Vector3 bendAxis = new Vector3();
    private final Vector3 forearmStart = new Vector3();
    private final Vector3 forearmEnd = new Vector3();
    private final Vector3 forearmDir = new Vector3();
    private final Quaternion forearmRotation = new Quaternion();
    /**
     * Non-null only when the enemy model has no BODY part model. When it is set, the parts map
     * stays empty, and rendering, picking and tinting use this single instance instead.
     */
    private final ModelInstance singleModel;
    public final Map<BodyPart, ModelInstance> parts = new EnumMap<BodyPart, ModelInstance>(
        BodyPart.class
    );
    public final EnemyType type;
    /**
     * Final fields fixed by the constructor: leaper exists only for saboteurs and charger only for
     * siege walkers. update sends a saboteur through its leaper branch before any other behaviour.
     */
    public final Weapon leaper;
    public final Turret2 charger;
    private final AnimationTuning animation;
    public final int tier;
    private final float baseSpeed;
    public final float maxHealth;
    public final float modelScale;
    public final float bodyHeight;
    private final float topHeight;
    public final float hitWidth;
    public final float hitDepth;
    /**
     * Offset of the placement anchor in the unit's heading frame (X to the side, Z forward).
     * getAnchorPoint applies it, so collision tests use the anchor rather than the raw position.
     */
    private float offsetX;
    private float offsetZ;
    public final float bodyRadius;
    /**
     * Placement clearance passed to canPlaceAt and used in the arrival tolerances. The constructor
     * clamps it to 0.12..0.42.
     */
    private final float radius;
    /**
     * Fixed lateral lane offset that updateWaypointTarget adds at right angles to each path
     * segment. Its absolute value also widens the clearance requested from the path planner.
     */
    private final float laneOffset;
    public final int bounty;
    private final Color[] deathTints;
    private final boolean flash;
    private final List<Waypoint> path = new ArrayList<Waypoint>();
    public float health;
    public int gridX;
    public int gridY;
    private int pathIndex;
    /**
     * Path version the current path was planned for. The value -1 marks the path as invalid, which
     * forces ensurePath to replan.
     */
    private int pathVersion = -1;
    private float repathTimer;
    private PathJob pathJob;
    private Combatant attackTarget;
    private Soldier soldierTarget;
    private float attackCooldown;
    private float abilityCooldown;
    private final Vector3 droneTarget = new Vector3();
    private float droneRetargetTimer;
    private boolean atRally;
    private boolean headquarterMode;
    private float hqStrikeTimer;
    /**
     * HQ cell struck in headquarterMode. startHqAttack overwrites it with the HQ cell actually
     * reached.
     */
    private int hqTileX = 63;
    private int hqTileY = 63;
    /**
     * Stored heading in degrees, kept in [-180, 180) by wrapAngle. 0 faces +Z and 90 faces +X,
     * matching atan2(x, z). For non-infantry, getHeading adds 180 to this value for the model.
     */
    private float heading;
    /**
     * Seconds without progress toward the tracked waypoint. isStalled reports true from 0.19
     * onward.
     */
    private float stallTimer;
    /**
     * Seconds of knockback left. While it runs, travel speed drops to 72%, lane offsets are
     * dropped and crowd avoidance is skipped.
     */
    private float knockback;
    private float movementPause;
    private float slowTimer;
    /**
     * Speed factor used only while slowTimer is positive. update resets it to 1 when the slow
     * expires.
     */
    private float slowFactor = 1.0F;
    private float spawnTimer;
    private float walkTime;
    private float walkBlend;
    private float attackBlend;
    private float swingTimer;
    private float flinchTimer;
    public float healCooldown;
    public float stunTimer;
    private float channelTimer;
    /**
     * Accumulates the health medics have restored (receiveHeal adds each heal). repairBudget caps
     * total healing at half of maxHealth.
     */
    public float damageTaken;
    /**
     * Set to 2.5 s after each received heal. medicReady reports false until it reaches zero.
     */
    public float healLockout;
    private Enemy patient;
    public Squad squad;
    public int squadSlot;
    /**
     * Countdown until the next arena.allowsFormation check, which updateFormation repeats every
     * 0.25 s.
     */
    float formationTimer;
    private boolean inFormation;
    private float speedScale = 1.0F;
    /**
     * Collects health actually lost by ground non-siege units. trackDamage later draws from it.
     */
    private final ThrottledAccumulator wear = new ThrottledAccumulator();
    /**
     * Best squared distance to trackedWaypoint seen in the current stall window. Float.MAX_VALUE
     * and -1 mean that no window is open.
     */
    private float bestWaypointDistance = Float.MAX_VALUE;
    private int trackedWaypoint = -1;
    public int spawnedCount;
    /**
     * Set once the death effects have run, so onDeath does nothing on a second call. attackHq also
     * sets it after a detonation, so no separate death effect follows that detonation.
     */
    private boolean deathHandled;
    public boolean alive = true;

    /**
     * Builds a unit with path and animation state.
     *
     * @param start starting grid cell
     * @param worldPosition spawn position in world space
     * @param blueprint enemy blueprint
     * @param replicationTier wave replication tier
     */
    public Enemy(
        GridCell start,
        Vector3 worldPosition,
        EnemyProfile blueprint,
        int replicationTier
    ) {
        this.gridX = start.column;
        this.gridY = start.row;
        this.position = worldPosition;
        this.tier = replicationTier;
        // Post-increment, so the first unit created gets index 0.
        int creationIndex = creationCount++;
        // floorMod keeps the stagger non-negative even if the counter wraps. Example: index 7
        // gives 7 mod 5 = 2, so the initial cooldown is 1.4 + 0.34 = 1.74 s.
        this.healCooldown = 1.4F + Math.floorMod(creationIndex, 5) * 0.17F;
        // Example: index 10 gives 10 mod 7 = 3, LANE_PATTERN[3] is -2, and the lane is -0.05.
        this.laneOffset = LANE_PATTERN[Math.floorMod(creationIndex, LANE_PATTERN.length)]
            * LANE_STEP;
        this.type = blueprint.type;
        this.leaper = this.type.isSaboteur() ? new Weapon(this) : null;
        this.charger = this.type.isSiegeWalker() ? new Turret2(this) : null;
        this.animation = blueprint.animation;
        this.maxHealth = blueprint.type.healthAt(replicationTier);
        this.health = this.maxHealth;
        this.baseSpeed = blueprint.type.speed;
        this.bounty = blueprint.type.costAt(replicationTier);
        this.modelScale = blueprint.bodyWidth;
        this.bodyHeight = blueprint.bodyHeight;
        // Ground units other than siege walkers use only bodyDepth as their top height. Airborne
        // units and siege walkers add bodyHeight.
        this.topHeight = (!this.type.airborne && !this.type.isSiegeWalker())
            ? blueprint.bodyDepth
            : (blueprint.bodyDepth + blueprint.bodyHeight);
        this.hitWidth = blueprint.hitWidth;
        this.hitDepth = blueprint.hitDepth;
        this.offsetX = blueprint.anchorOffsetX;
        this.offsetZ = blueprint.anchorOffsetZ;
        // Example: a blueprint radius of 0.3 gives bodyRadius 0.186. A radius of 0.42 gives 0.26,
        // which is clamped down to 0.2.
        this.radius = MathUtils.clamp(blueprint.radius, 0.12F, 0.42F);
        this.bodyRadius = MathUtils.clamp(this.radius * 0.62F, 0.1F, 0.2F);
        this.flash = blueprint.damageTint;
        this.deathTints = blueprint.model.tints;
        EnemyModel model = blueprint.model;
        // A blueprint with a BODY part gets one instance per BodyPart present. Any other blueprint
        // uses one whole-model instance.
        if (model.partModels.containsKey(BodyPart.BODY)) {
            this.singleModel = null;
            for (BodyPart part : BodyPart.values()) {
                if (model.partModels.containsKey(part)) {
                    parts.put(part, new ModelInstance(model.partModels.get(part)));
                }
            }
        } else {
            this.singleModel = new ModelInstance(model.model);
        }
        // Starts at half of fireInterval, so the first ranged shot or drone shot comes sooner than
        // the later ones.
        this.abilityCooldown = this.type.fireInterval() * 0.5F;
        // Transporters wait 1.35 s more before their first escort. Example: index 5 adds (5 mod 3)
        // × 0.35 = 0.7, for 2.05 s in total.
        float timerBuffer = this.type == EnemyType.TRANSPORTER ? 1.35F : 0.0F;
        float spawnJitter = Math.floorMod(creationIndex, 3) * 0.35F;
        this.spawnTimer = timerBuffer + spawnJitter;
        // Staggers the walk and hover phases so units created together do not bob in step.
        this.walkTime = creationIndex * 0.37F;
        // Both reference positions start at the spawn point, so the first tick sees zero movement
        // and no stall.
        lastPosition.set(worldPosition);
        previousPosition.set(worldPosition);
        // Places every model part before the first render, even if update never runs.
        updateTransforms();
    }

    /**
     * Advances abilities, target handling and movement for one tick.
     *
     * @param delta tick delta
     * @param arena active battlefield
     * @return {@code true} if the unit detonated at the HQ
     */
    public boolean update(float delta, Battlefield arena) {
        // Dead units do nothing, and the tick does not count as an HQ detonation.
        if (!alive) {
            return false;
        }
        // Reset every tick; only updateFormation can lower it later in the same tick.
        // animateLocomotion therefore reads an unscaled multiplier.
        speedScale = 1.0F;
        // Runs before any movement this tick, so it measures the distance moved during the
        // previous tick.
        animateLocomotion(delta);
        if (slowTimer <= 0.0F) {
            slowFactor = 1.0F;
        } else {
            slowTimer = Math.max(0.0F, slowTimer - delta);
            if (slowTimer <= 0.0F) {
                slowFactor = 1.0F;
            }
        }
        healLockout = Math.max(0.0F, healLockout - delta);
        // Evaluated before stunTimer is decremented, so a stun in its final tick still freezes the
        // unit. Only airborne types and siege walkers freeze completely here. Other units carry
        // on, and their own branches check stunTimer.
        boolean stunnedInPlace = stunTimer > 0.0F
            && (type.isAirborne() || charger != null);
        stunTimer = Math.max(0.0F, stunTimer - delta);
        if (stunnedInPlace) {
            // Frozen time is not counted as a stall.
            resetPathTracking();
            updateTransforms();
            return false;
        }
        if (leaper != null) {
            updateLeap(delta, arena);
            Vector3 aim = leaper.aimPoint;
            turnToward(aim.x, aim.z, delta, false);
            // swingPending is read once and cleared, so each strike that updateLeap reports starts
            // exactly one swing.
            boolean swung = leaper.swingPending;
            leaper.swingPending = false;
            if (swung) {
                startSwing();
            }
            refreshGridCell(arena);
            updateTransforms();
            // Forwards a pending landing report to the arena once, then clears both flags.
            if (leaper.notifyPending) {
                arena.reportLanding(leaper.unit, leaper.notifyFlag);
                leaper.notifyPending = false;
                leaper.notifyFlag = false;
            }
            return false;
        }
        // A medic or disruptor that is channelling, or has just started a channel, gives up the
        // rest of the tick.
        if (updateAbility(delta, arena)) {
            updateTransforms();
            return false;
        }
        // Transporters release escorts on the same tick as their normal movement.
        updateSpawning(delta, arena);
        if (type.isAirborne()) {
            boolean detonated = updateFlight(delta, arena);
            updateTransforms();
            return detonated;
        }
        // Siege walkers stand still while updateCharger holds a target in its firing band. In that
        // state the turn, swing, transform update and shot all happen in this order, so
        // fireCharger reads the weapon transform that was just rebuilt.
        if (charger != null && updateCharger(delta, arena)) {
            Vector3 aim = charger.aimDir;
            turnToward(aim.x, aim.z, delta, false);
            if (charger.shotPending) {
                startSwing();
            }
            updateTransforms();
            fireCharger(arena);
            return false;
        }
        if (headquarterMode) {
            boolean detonated = attackHq(delta, arena);
            updateTransforms();
            return detonated;
        }
        // Attack states end only when their handler clears the target, so the unit stays put until
        // then.
        if (attackTarget != null) {
            attackStructure(delta, arena);
            updateTransforms();
            return false;
        }
        if (soldierTarget != null) {
            attackSoldier(delta, arena);
            updateTransforms();
            return false;
        }
        Soldier nearbySoldier;
        // Melee units that deal damage lock onto a soldier within engage range, zero their
        // cooldown so the first hit comes at once, and turn at the hunting rate.
        if (charger == null
            && !type.isRanged()
            && type.shotDamage() > 0.0F
            && (nearbySoldier = arena.findSoldierNear(position, getEngageRange())) != null) {
            soldierTarget = nearbySoldier;
            attackCooldown = 0.0F;
            turnToward(
                nearbySoldier.getPosition().x - position.x,
                nearbySoldier.getPosition().z - position.z,
                delta,
                true
            );
            attackSoldier(delta, arena);
            updateTransforms();
            return false;
        }
        // Ranged units do not stop for targets; they fire on their own cooldown and keep walking.
        if (type.isRanged()) {
            updateRangedAttack(delta, arena);
        }
        updateFormation(delta, arena);
        correctAnchor(delta, arena);
        // These timers tick only on walking ticks. Attack, ability and flight branches return
        // before reaching this point.
        movementPause = Math.max(0.0F, movementPause - delta);
        knockback = Math.max(0.0F, knockback - delta);
        repathTimer -= delta;
        if (movementPause > 0.0F) {
            updateTransforms();
            return false;
        }
        // Distance the unit may travel this tick. Example: speed 1.2, multiplier 1 and delta 0.05
        // give 0.06, or 0.0432 while knockback runs.
        float budget = baseSpeed * speedMultiplier() * delta * (knockback > 0.0F ? 0.72F : 1.0F);
        // The loop spends the budget across several waypoints, so a unit that reaches one waypoint
        // carries its remaining distance on toward the next.
        while (budget > 0.0F) {
            // No usable path yet: the unit waits in place while a job runs or the repath timer
            // counts down.
            if (!ensurePath(arena)) {
                updateTransforms();
                return false;
            }
            // The path is used up without reaching an HQ cell, so the unit attacks the fixed cell
            // 63,63.
            if (pathIndex >= path.size()) {
                startHqAttack(arena, 63, 63);
                updateTransforms();
                return false;
            }
            Waypoint waypoint = path.get(pathIndex);
            if (arena.isHqCell(waypoint.cellX, waypoint.cellY)) {
                startHqAttack(arena, waypoint.cellX, waypoint.cellY);
                updateTransforms();
                return false;
            }
            Combatant blocker;
            // A structure on the next waypoint's cell blocks the unit. Melee units stop, face the
            // cell and attack it with no initial delay. Siege walkers instead drop the path and
            // replan after 0.6 s.
            if ((blocker = arena.getTargetFor(waypoint.cellX, waypoint.cellY)) != null) {
                if (charger != null) {
                    pathVersion = -1;
                    repathTimer = 0.6F;
                    updateTransforms();
                    return false;
                }
                Vector3 cellPoint = arena.tileToWorld(waypoint.cellX, waypoint.cellY, GROUND_Y);
                turnToward(cellPoint.x - position.x, cellPoint.z - position.z, delta, true);
                attackTarget = blocker;
                attackCooldown = 0.0F;
                updateTransforms();
                return false;
            }
            updateWaypointTarget(arena, waypoint);
            Vector3 target = waypointTarget;
            float dx = target.x - position.x;
            float dz = target.z - position.z;
            float distance = (float)Math.sqrt(dx * dx + dz * dz);
            // Not yet within the arrival tolerance, so the unit either moves or counts as having
            // overshot.
            if (!hasReachedWaypoint(arena, waypoint, distance)) {
                GridCell current;
                // An overshoot is counted only during knockback, within 0.52 of the target, and
                // inside the waypoint's cell or past its line. Such a waypoint falls through below
                // and counts as reached.
                boolean overshot = !(knockback <= 0.0F) && !(distance > 0.52F)
                    && ((current = arena.worldToTile(position)).column == waypoint.cellX
                        && current.row == waypoint.cellY
                        || isPastWaypointLine(waypoint));
                if (!overshot) {
                    // Reachable this tick (with 0.015 of slack), so the unit tries to step onto
                    // the target exactly.
                    if (distance <= budget + 0.015F) {
                        if (!tryMoveTo(arena, target.x, target.z, delta)) {
                            // The exact spot is blocked, so the unit steers instead. A unit
                            // sitting on the target, or one that cannot steer at all, invalidates
                            // its path and replans at once.
                            if (distance <= 0.0001F
                                || !trySteer(arena, dx / distance, dz / distance, budget, target, waypoint.isExit, delta)) {
                                pathVersion = -1;
                                repathTimer = 0.0F;
                            }
                            budget = 0.0F;
                            continue;
                        }
                        // Arrived: the distance walked comes out of the budget and the next
                        // waypoint becomes current.
                        GridCell reached = arena.worldToTile(position);
                        gridX = reached.column;
                        gridY = reached.row;
                        budget -= distance;
                        pathIndex++;
                        resetPathTracking();
                        if (arena.isHqCell(gridX, gridY)) {
                            startHqAttack(arena, gridX, gridY);
                            updateTransforms();
                            return false;
                        }
                        continue;
                    }
                    // Too far to arrive this tick, so the unit steers with the whole budget.
                    if (!trySteer(arena, dx / distance, dz / distance, budget, target, waypoint.isExit, delta)) {
                        pathVersion = -1;
                        repathTimer = 0.0F;
                    }
                    budget = 0.0F;
                    continue;
                }
            }
            // A waypoint reached by tolerance, cell or overshoot advances without spending any
            // budget.
            GridCell cell = arena.worldToTile(position);
            gridX = cell.column;
            gridY = cell.row;
            pathIndex++;
            resetPathTracking();
        }
        // Runs once per walking tick, after all movement, to compare the resulting progress.
        detectStall(delta, arena);
        updateTransforms();
        return false;
    }

    private void animateLocomotion(float delta) {
        // A zero or negative delta leaves every animation timer and previousPosition unchanged.
        if (delta <= 0.0F) {
            return;
        }
        float movedX = position.x - previousPosition.x;
        float movedZ = position.z - previousPosition.z;
        float moved = (float)Math.sqrt(movedX * movedX + movedZ * movedZ);
        // The 0.0001 floor prevents division by zero. Example: speed 1, multiplier 1 and delta
        // 0.02 expect 0.02, so moving 0.01 gives a walk target of 0.5.
        float expected = Math.max(0.0001F, baseSpeed * Math.max(0.2F, speedMultiplier()) * delta);
        // Leapers stand while their leaper is active, and charged siege walkers stand while ready.
        // Other ground units stand while attacking, pausing or channelling. Airborne types never
        // stand.
        boolean standing = leaper != null
            ? leaper.isActive()
            : charger != null && charger.isReady()
                ? true
                : !type.isAirborne()
                    && (attackTarget != null
                        || soldierTarget != null
                        || headquarterMode
                        || movementPause > 0.0F
                        || isChannelling());
        // A standing unit fades its walk to 0; a moving unit walks in proportion to its actual
        // speed, capped at 1.
        float targetWalk = standing ? 0.0F : MathUtils.clamp(moved / expected, 0.0F, 1.0F);
        walkBlend +=
            (targetWalk - walkBlend)
                * MathUtils.clamp(delta * WALK_BLEND_RISE, 0.0F, 1.0F);
        // Only ground infantry blend into the attack pose.
        float targetAttack =
            type.isGroundInfantry()
                && (attackTarget != null
                    || soldierTarget != null
                    || headquarterMode
                    || swingTimer > 0.0F
                    || isChannelling()
                    || leaper != null && leaper.fired)
                ? 1.0F
                : 0.0F;
        // The pose rises faster (10) than it falls (6), so it snaps up at a strike and relaxes
        // more slowly.
        float attackRate =
            targetAttack > attackBlend
                ? ATTACK_BLEND_RISE
                : ATTACK_BLEND_FALL;
        attackBlend = MathUtils.lerp(
            attackBlend,
            targetAttack,
            MathUtils.clamp(delta * attackRate, 0.0F, 1.0F)
        );
        // The walk clock runs at no less than 25% of normal rate, so stunned or slowed units keep
        // a slow hover or bob.
        walkTime += delta * Math.max(0.25F, speedMultiplier());
        swingTimer = Math.max(0.0F, swingTimer - delta);
        flinchTimer = Math.max(0.0F, flinchTimer - delta);
        previousPosition.set(position);
    }

    /**
     * Leaper state machine. It is either airborne, winding up, or walking the path.
     * Every timer ticks down first. The post-landing cooldown is 5 s, and
     * active is cleared only when a walking step actually moves.
     */
    private void updateLeap(float delta, Battlefield arena) {
        Weapon weapon = leaper;
        // Every leap timer ticks on every call, whatever branch runs below.
        weapon.landingCooldown = Math.max(0.0F, weapon.landingCooldown - delta);
        weapon.repathTimer -= delta;
        weapon.retargetTimer -= delta;
        weapon.hitTimer -= delta;
        weapon.countdown -= delta;
        weapon.active = true;
        weapon.fired = false;
        if (weapon.airborne) {
            // Flight progress is clamped to the duration, so the final call places the unit
            // exactly at endPosition.
            weapon.lastProgress = Math.min(weapon.duration, weapon.lastProgress + delta);
            weapon.interpolatePosition(weapon.lastProgress, weapon.unit.getPosition());
            // While flying, aimPoint holds the leap direction, and update turns the unit toward
            // it.
            weapon.aimPoint.set(weapon.endPosition).sub(weapon.startPosition);
            weapon.updatePose(false);
            if (!(weapon.lastProgress < weapon.duration)) {
                // On landing at a blocked end, the code first tries stepTarget, which canPlaceAt
                // receives as its output spot. If only the start is placeable, a new leap begins
                // from here. If neither works, the unit hovers at 0.98 with airborne still set and
                // retries next tick.
                if (!arena.isEnemyGroundReachable(weapon.endPosition, weapon.clearance())) {
                    if (!arena.canPlaceAt(weapon.endPosition, weapon.clearance(), weapon.stepTarget)) {
                        if (arena.canPlaceAt(weapon.startPosition, weapon.clearance(), weapon.stepTarget)) {
                            weapon.startPosition.set(weapon.unit.getPosition());
                            weapon.endPosition.set(weapon.stepTarget);
                            weapon.lastProgress = 0.0F;
                            // The arc lasts distance / 5 s, with at least 0.65 s. Example: 10
                            // units takes 2 s, and 2 units gives 0.4, which is raised to 0.65.
                            weapon.duration = Math.max(0.65F, weapon.startPosition.dst(weapon.endPosition) / 5.0F);
                            weapon.resetPath();
                            return;
                        }
                        weapon.unit.getPosition().y = 0.98F;
                        return;
                    }
                    weapon.endPosition.set(weapon.stepTarget);
                }
                // Landing puts the unit on the ground plane and blocks further jumps for 5 s.
                // Clearing the path and repathTimer makes it plan again at once from the landing
                // spot.
                weapon.unit.getPosition().set(weapon.endPosition.x, GROUND_Y, weapon.endPosition.z);
                weapon.airborne = false;
                weapon.landingCooldown = 5.0F;
                weapon.resetPath();
                weapon.repathTimer = 0.0F;
            }
            return;
        }
        // A stun on the ground cancels any windup in progress.
        if (weapon.unit.getStunTimer() > 0.0F) {
            weapon.windupTimer = 0.0F;
            return;
        }
        if (weapon.windupTimer > 0.0F) {
            weapon.windupTimer = Math.max(0.0F, weapon.windupTimer - delta);
            weapon.updatePose(false);
            if (weapon.windupTimer <= 0.0F) {
                // Reachability is checked again at launch, because the map may have changed during
                // the 0.45 s windup.
                if (!arena.isEnemyGroundReachable(weapon.endPosition, weapon.clearance())) {
                    weapon.resetPath();
                    weapon.repathTimer = 0.3F;
                } else {
                    weapon.startPosition.set(weapon.unit.getPosition());
                    weapon.lastProgress = 0.0F;
                    weapon.duration = Math.max(0.65F, weapon.startPosition.dst(weapon.endPosition) / 5.0F);
                    weapon.airborne = true;
                    weapon.updatePose(true);
                }
            }
            return;
        }
        if (weapon.target != null && !weapon.target.isAlive()) {
            weapon.target = null;
            weapon.retargetTimer = 0.0F;
            weapon.resetPath();
        }
        // A change in the path version clears the list of ignored targets, so targets that were
        // unreachable before may be chosen again.
        if (weapon.mapVersion != arena.getPathVersion()) {
            weapon.ignoredTargets.clear();
            weapon.mapVersion = arena.getPathVersion();
        }
        // A new target is searched for at most once per second. A new target drops the old path.
        if (weapon.target == null && weapon.retargetTimer <= 0.0F) {
            weapon.target = arena.findSabotageTarget(weapon.unit.getPosition(), weapon.ignoredTargets);
            weapon.retargetTimer = 1.0F;
            if (weapon.target != null) {
                weapon.resetPath();
            }
        }
        // With no target the leaper heads for cell 63,63 and strikes from 1.5 units away.
        // Otherwise it uses its type's attackRange.
        GridCell goal = weapon.target == null
            ? new GridCell(63, 63)
            : new GridCell(weapon.target.getGridX(), weapon.target.getGridY());
        Vector3 goalPoint = arena.tileToWorld(goal.column, goal.row, GROUND_Y);
        weapon.aimPoint.set(goalPoint).sub(weapon.unit.getPosition());
        float reach = weapon.target == null ? 1.5F : weapon.unit.getType().attackRange();
        // Within reach (horizontal squared distance), the leaper stops moving. fired stays true
        // while in range, and strikes happen every fireInterval.
        if (weapon.aimPoint.x * weapon.aimPoint.x + weapon.aimPoint.z * weapon.aimPoint.z <= reach * reach) {
            weapon.fired = true;
            if (weapon.hitTimer <= 0.0F) {
                weapon.swingPending = true;
                Vector3 origin = new Vector3(
                    weapon.unit.getPosition().x,
                    weapon.unit.getTopHeight() * 0.68F,
                    weapon.unit.getPosition().z
                );
                arena.spawnAttackSpark(
                    weapon.unit.getType(),
                    origin,
                    goalPoint.set(goalPoint.x, 0.62F, goalPoint.z)
                );
                if (weapon.target != null) {
                    arena.damageStructure(weapon.target, weapon.unit.getType().shotDamage());
                } else {
                    // Damage to the HQ is rounded to a whole number; damage to a structure stays
                    // fractional.
                    arena.damageHq(Math.round(weapon.unit.getType().shotDamage()), "Saboteur attacked the HQ.");
                }
                weapon.hitTimer = weapon.unit.getType().fireInterval();
            }
            return;
        }
        // Nothing moves until a path is ready, and nothing moves on the tick the path arrives,
        // because leapPathReady returns false on that tick.
        if (!leapPathReady(weapon, arena, goal, reach)) {
            return;
        }
        if (weapon.pathIndex >= weapon.path.size()) {
            weapon.resetPath();
            return;
        }
        Waypoint next = weapon.path.get(weapon.pathIndex);
        weapon.stepTarget.set(next.x, GROUND_Y, next.z);
        weapon.aimPoint.set(weapon.stepTarget).sub(weapon.unit.getPosition());
        // A jump waypoint starts a 0.45 s windup only after the landing cooldown ends, the landing
        // is reachable and it lies within about 18 units (324 = 18²). Otherwise the path is
        // dropped and replanned 0.3 s later.
        if (next.isJump) {
            if (!(weapon.landingCooldown > 0.0F)) {
                weapon.endPosition.set(weapon.stepTarget);
                if (arena.isEnemyGroundReachable(weapon.endPosition, weapon.clearance())
                    && !(weapon.unit.getPosition().dst2(weapon.endPosition) > 324.01F)) {
                    weapon.windupTimer = 0.45F;
                    weapon.updatePose(true);
                } else {
                    weapon.resetPath();
                    weapon.repathTimer = 0.3F;
                }
            }
            return;
        }
        float length = weapon.aimPoint.len();
        // A waypoint the unit is already on is skipped without moving this tick.
        if (length <= 0.005F) {
            weapon.pathIndex++;
            return;
        }
        // The step is limited to the remaining distance, so it never overshoots the waypoint. The
        // index advances only when the step reaches the waypoint.
        float step = Math.min(length, weapon.unit.getSpeed() * delta);
        weapon.stepTarget.set(weapon.unit.getPosition()).mulAdd(weapon.aimPoint, step / length);
        if (!arena.isEnemyGroundReachable(weapon.stepTarget, weapon.clearance())) {
            weapon.resetPath();
            weapon.repathTimer = 0.3F;
        } else {
            weapon.unit.getPosition().set(weapon.stepTarget);
            weapon.active = false;
            if (step >= length) {
                weapon.pathIndex++;
            }
        }
    }

    /**
     * Returns true only when the leaper holds a non-empty path. Starts at most one planning job
     * per repath interval and returns false on the tick that job starts.
     */
    private boolean leapPathReady(Weapon weapon, Battlefield arena, GridCell goal, float reach) {
        int version = arena.getPathVersion();
        if (weapon.pathVersion != version) {
            weapon.resetPath();
        }
        if (weapon.pathJob != null) {
            // A job's id is the path version it was planned against. A job for an old version is
            // cancelled.
            if (weapon.pathJob.getId() != version) {
                weapon.pathJob.cancel();
                weapon.pathJob = null;
            } else {
                if (!weapon.pathJob.isDone()) {
                    return false;
                }
                PathResult result = weapon.pathJob.await();
                weapon.pathJob = null;
                // No route to the target: the target is ignored until the next path version, and
                // both retarget and replan wait 1 s.
                if (result == null || result.waypoints.isEmpty()) {
                    if (weapon.target != null) {
                        weapon.ignoredTargets.add(weapon.target);
                    }
                    weapon.target = null;
                    weapon.retargetTimer = 1.0F;
                    weapon.repathTimer = 1.0F;
                    return false;
                }
                weapon.path = result.waypoints;
                weapon.pathIndex = 0;
                weapon.pathVersion = version;
            }
        }
        if (!weapon.path.isEmpty()) {
            return true;
        }
        if (weapon.repathTimer > 0.0F) {
            return false;
        }
        // pathVersion is recorded when the job is requested, so the stale-path check above does
        // not clear the path when the result arrives.
        weapon.pathVersion = version;
        weapon.pathJob = arena.planPathBetween(arena.worldToTile(weapon.unit.getPosition()), goal, reach);
        weapon.repathTimer = 0.5F;
        return false;
    }

    private boolean updateAbility(float delta, Battlefield arena) {
        // While stunned, healCooldown does not tick down, so a stun delays the next ability.
        if (stunTimer > 0.0F) {
            return false;
        }
        if (!type.isMedic() && !type.isDisruptor()) {
            return false;
        }
        // healCooldown is the medic/disruptor ability cooldown. Returning true from this method
        // consumes the tick, so the unit neither moves nor attacks while channelling or starting a
        // channel.
        healCooldown = Math.max(0.0F, healCooldown - delta);
        if (channelTimer > 0.0F) {
            channelTimer = Math.max(0.0F, channelTimer - delta);
            if (type.isMedic()) {
                // The heal is abandoned if the patient dies, becomes ineligible or moves beyond
                // healRange during the channel. healCooldown is reset anyway.
                if (patient == null
                    || !patient.medicReady()
                    || position.dst2(patient.position) > type.healRange() * type.healRange()) {
                    endChannel();
                    return false;
                }
                turnToward(
                    patient.position.x - position.x,
                    patient.position.z - position.z,
                    delta,
                    true
                );
                if (channelTimer <= 0.0F) {
                    // Requests 12% of the patient's max health; receiveHeal may give less.
                    // Example: maxHealth 200 requests 24.
                    float healed = patient.receiveHeal(patient.maxHealth * 0.12F);
                    if (healed > 0.0F) {
                        arena.spawnAbilityEffect(type, getCenterPoint(), getPatientPoint(), true);
                    }
                    endChannel();
                }
                return true;
            }
            // The disruptor acts only when its channel completes; healRange also serves as its
            // effect radius.
            if (channelTimer <= 0.0F) {
                arena.disrupt(position, type.healRange());
                arena.spawnAbilityEffect(type, getCenterPoint(), position, true);
                endChannel();
            }
            return true;
        }
        // A new channel starts only when the cooldown is over and the unit is not fighting or
        // attacking the HQ.
        if (!(healCooldown > 0.0F) && !headquarterMode && attackTarget == null && soldierTarget == null) {
            if (type.isMedic()) {
                // Picks the eligible unit within healRange with the lowest health fraction. On
                // equal fractions the first unit found stays chosen.
                float lowestRatio = Float.MAX_VALUE;
                for (Enemy other : arena.getUnits()) {
                    float ratio;
                    if (other != this
                        && other.medicReady()
                        && !(position.dst2(other.position) > type.healRange() * type.healRange())
                        && (ratio = other.health / other.maxHealth) < lowestRatio) {
                        lowestRatio = ratio;
                        patient = other;
                    }
                }
                // No patient or no disrupt target: the unit checks again in 0.5 s instead of
                // waiting a full cooldown.
                if (patient == null) {
                    healCooldown = 0.5F;
                    return false;
                }
            } else if (arena.findDisruptTarget(position, type.healRange()) == null) {
                healCooldown = 0.5F;
                return false;
            }
            // The channel runs for healInterval. The cooldown is also set now, and endChannel sets
            // it again when the channel ends.
            channelTimer = type.healInterval();
            healCooldown = type.healCooldown();
            resetPathTracking();
            arena.spawnAbilityEffect(
                type,
                getCenterPoint(),
                patient == null ? position : getPatientPoint(),
                false
            );
            return true;
        }
        return false;
    }

    /**
     * Returns the amount actually healed, and 0 for ineligible units or NaN, infinite or
     * non-positive amounts.
     */
    private float receiveHeal(float amount) {
        if (!medicReady() || !Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        // The heal is limited by the request, the missing health and the remaining repair budget.
        // Example: request 24, missing 10 and budget 50 give 10.
        float healed = Math.min(Math.min(amount, maxHealth - health), repairBudget());
        health += healed;
        damageTaken += healed;
        healLockout = 2.5F;
        if (flash) {
            // The tint brightness follows the health fraction, from 0.18 at zero up to 0.53 at
            // full.
            updateColor(0.18F + 0.35F * health / maxHealth);
        }
        return healed;
    }

    /**
     * The existing comment inside explains the release loop. Each escort is placed behind the
     * transporter and alternately to its left and right.
     */
    private void updateSpawning(float delta, Battlefield arena) {
        if (stunTimer > 0.0F || !type.isTransporter()) {
            return;
        }
        int capacity = type.capacityAt(tier);
        if (spawnedCount >= capacity) {
            return;
        }
        spawnTimer -= delta;
        // A while loop, so a long tick can release several escorts. Each escort adds at least 3.85
        // s. The interval is 5.4 - wavesSinceFirst * 0.08, which reaches that floor at a
        // wavesSinceFirst of about 19.4.
        while (spawnTimer <= 0.0F && spawnedCount < capacity) {
            EnemyType escortType = escortTypeFor(type, tier, spawnedCount);
            int index = spawnedCount;
            // Forward and side vectors from the stored heading, in the same frame that
            // getAnchorPoint uses.
            float yaw = heading * MathUtils.degreesToRadians;
            float forwardX = MathUtils.sin(yaw);
            float forwardZ = MathUtils.cos(yaw);
            float lateralX = MathUtils.cos(yaw);
            float lateralZ = -MathUtils.sin(yaw);
            // Even-numbered escorts go to -side and odd ones to +side. Example: bodyRadius 0.2
            // gives ±0.42 sideways and 0.22 back.
            float side = (index % 2 == 0 ? -1.0F : 1.0F) * (bodyRadius + 0.22F);
            float back = -Math.max(0.22F, bodyRadius * 0.75F);
            arena.spawnUnit(
                escortType,
                new Vector3(
                    position.x + lateralX * side + forwardX * back,
                    Math.max(GROUND_Y, position.y),
                    position.z + lateralZ * side + forwardZ * back
                ),
                tier
            );
            spawnedCount++;
            spawnTimer += Math.max(3.85F, 5.4F - EnemyType.wavesSinceFirst(tier) * 0.08F);
        }
    }

    /**
     * Carriers other than TRANSPORTER always get RIOTER. Examples: tier 8, index 4 gives ASSASSIN;
     * tier 8, index 3 gives PARAMILITARY; tier 4, index 3 gives RIOTER; tier 1, index 0 gives
     * CRAWLER.
     */
    private static EnemyType escortTypeFor(EnemyType carrier, int tier, int index) {
        if (carrier != EnemyType.TRANSPORTER) {
            return EnemyType.RIOTER;
        }
        if (tier >= 8 && index % 5 == 4) {
            return EnemyType.ASSASSIN;
        }
        if (tier >= 6) {
            return index % 2 == 0 ? EnemyType.PUNK : EnemyType.PARAMILITARY;
        }
        if (tier >= 3) {
            return index % 3 != 0 ? EnemyType.PUNK : EnemyType.RIOTER;
        }
        return index % 2 == 0 ? EnemyType.CRAWLER : EnemyType.RIOTER;
    }

    /**
     * Bomber drones hand off to updateDrone. Other airborne units fly straight at cell 63,63 at
     * their current height and switch to the HQ attack on arrival.
     */
    private boolean updateFlight(float delta, Battlefield arena) {
        if (type.isBomberDrone()) {
            updateDrone(delta, arena);
            return false;
        }
        if (headquarterMode) {
            return attackHq(delta, arena);
        }
        Vector3 hq = arena.tileToWorld(63, 63, position.y);
        float dx = hq.x - position.x;
        float dz = hq.z - position.z;
        float distance = (float)Math.sqrt(dx * dx + dz * dz);
        turnToward(dx, dz, delta, false);
        float step = baseSpeed * speedMultiplier() * delta;
        // The arrival radius is at least 0.36 and grows with the step, so a fast flier cannot pass
        // over the HQ between two ticks.
        if (distance <= Math.max(0.36F, step + 0.02F)) {
            startHqAttack(arena, 63, 63);
        } else if (distance > 0.0001F) {
            position.x += dx / distance * step;
            position.z += dz / distance * step;
            refreshGridCell(arena);
        }
        return false;
    }

    /**
     * The drone picks a new target point every 1.25 s, fires whenever it is in range and off
     * cooldown, and hovers 1 unit from the point.
     */
    private void updateDrone(float delta, Battlefield arena) {
        abilityCooldown = Math.max(0.0F, abilityCooldown - delta);
        droneRetargetTimer -= delta;
        if (droneRetargetTimer <= 0.0F) {
            arena.pickDroneTarget(position, droneTarget);
            droneRetargetTimer = 1.25F;
        }
        float dx = droneTarget.x - position.x;
        float dz = droneTarget.z - position.z;
        float distance = (float)Math.sqrt(dx * dx + dz * dz);
        turnToward(dx, dz, delta, false);
        if (abilityCooldown <= 0.0F && distance <= type.attackRange()) {
            arena.fireDroneShot(
                new Vector3(position.x, bodyHeight - 0.02F, position.z),
                droneTarget,
                type.shotDamage()
            );
            startSwing();
            abilityCooldown = type.fireInterval();
        }
        // atRally feeds isEngaged, which stops getLookAheadPoint from predicting movement for a
        // hovering drone.
        atRally = distance <= 1.0F;
        if (!atRally) {
            // Limiting the step to distance - 1 stops the drone exactly 1 unit away. Example: at
            // 1.05 away the step is 0.05 even if speed allows more.
            float step = Math.min(distance - 1.0F, baseSpeed * speedMultiplier() * delta);
            position.x += dx / distance * step;
            position.z += dz / distance * step;
            refreshGridCell(arena);
        }
    }

    /**
     * Returns true while the siege walker holds a target or the HQ inside its firing band. With no
     * target it returns whatever canSeeFrom gives for 2.8. Returning false lets update continue
     * with normal pathing.
     */
    private boolean updateCharger(float delta, Battlefield arena) {
        Turret2 weapon = charger;
        weapon.recoveryTimer = Math.max(0.0F, weapon.recoveryTimer - delta);
        weapon.retargetTimer -= delta;
        // ready is recomputed from false on every call, so it is true only on ticks where this
        // method sets it.
        weapon.ready = false;
        if (weapon.target != null && !weapon.target.isAlive()) {
            weapon.reset();
        }
        // Searches for a target every 0.35 s. targetsHq is chosen only when no structure is found
        // and canSeeFrom gives true at attackRange but false at 2.8.
        if (weapon.target == null && !weapon.targetsHq && weapon.retargetTimer <= 0.0F) {
            weapon.target = arena.findSiegeTarget(weapon.owner.getPosition(), weapon.owner.getType().attackRange());
            weapon.targetsHq = weapon.target == null
                && arena.canSeeFrom(weapon.owner.getPosition(), weapon.owner.getType().attackRange())
                && !arena.canSeeFrom(weapon.owner.getPosition(), 2.8F);
            weapon.retargetTimer = 0.35F;
        }
        if (weapon.target == null && !weapon.targetsHq) {
            weapon.ready = arena.canSeeFrom(weapon.owner.getPosition(), 2.8F);
            return weapon.ready;
        }
        // Aims at the target's cell, or at cell 63,63 when targeting the HQ, at a fixed height of
        // 0.112.
        Vector3 goal = arena.tileToWorld(
            weapon.targetsHq ? 63 : weapon.target.getGridX(),
            weapon.targetsHq ? 63 : weapon.target.getGridY(),
            0.112F
        );
        weapon.aimPoint.set(goal);
        weapon.aimDir.set(
            goal.x - weapon.owner.getPosition().x,
            0.0F,
            goal.z - weapon.owner.getPosition().z
        );
        float distanceSq = weapon.aimDir.len2();
        float range = weapon.owner.getType().attackRange();
        // The firing band is a horizontal distance from 2.8 (7.84 = 2.8²) up to attackRange.
        // Closer or farther than that, the weapon resets.
        if (!(distanceSq < 7.8399997F) && !(distanceSq > range * range)) {
            weapon.ready = true;
            // The cycle is a 1.1 s charge followed by a recovery of fireInterval minus 1.1.
            // Example: fireInterval 3 gives 1.1 s charging plus 1.9 s recovery, one shot every
            // 3 s.
            if (weapon.chargeTimer > 0.0F) {
                weapon.chargeTimer = Math.max(0.0F, weapon.chargeTimer - delta);
                if (weapon.chargeTimer <= 0.0F) {
                    weapon.firePoint.set(weapon.aimPoint);
                    weapon.shotPending = true;
                    weapon.recoveryTimer = Math.max(0.0F, weapon.owner.getType().fireInterval() - 1.1F);
                }
            } else if (weapon.recoveryTimer <= 0.0F) {
                // A new 1.1 s charge begins only after the recovery timer has run out.
                weapon.chargeTimer = 1.1F;
            }
            return true;
        }
        weapon.reset();
        return false;
    }

    /**
     * Fires a pending shot at the stored firePoint. If there is a WEAPON part, the muzzle is a
     * local offset pushed through that part's current transform. Otherwise it is 0.48 ahead along
     * the stored heading.
     */
    private void fireCharger(Battlefield arena) {
        Turret2 weapon = charger;
        if (!weapon.shotPending) {
            return;
        }
        Enemy owner = weapon.owner;
        Vector3 muzzle = new Vector3();
        ModelInstance gun = owner.parts.get(BodyPart.WEAPON);
        Vector3 origin;
        if (gun != null) {
            origin = muzzle.set(0.0F, PartStats.scale(5.0F), PartStats.scale(-30.0F)).mul(gun.transform);
        } else {
            float yaw = owner.heading * MathUtils.degreesToRadians;
            origin = muzzle.set(
                owner.position.x + MathUtils.sin(yaw) * 0.48F,
                owner.bodyHeight + 0.83F,
                owner.position.z + MathUtils.cos(yaw) * 0.48F
            );
        }
        arena.fireSiegeShot(origin, weapon.firePoint, weapon.owner.getType().shotDamage());
        weapon.shotPending = false;
    }

    /**
     * Strikes every fireInterval. The first strike is immediate, because acquiring the target
     * zeroes attackCooldown. Losing the target clears repathTimer so the walk can resume without
     * waiting.
     */
    private void attackStructure(float delta, Battlefield arena) {
        if (attackTarget != null && attackTarget.isAlive()) {
            attackCooldown -= delta;
            if (attackCooldown <= 0.0F) {
                startSwing();
                arena.spawnAttackSpark(type, getCenterPoint(), getTargetPoint(arena, attackTarget));
                arena.damageStructure(attackTarget, type.shotDamage());
                attackCooldown = type.fireInterval();
                if (!attackTarget.isAlive()) {
                    attackTarget = null;
                    repathTimer = 0.0F;
                }
            }
            return;
        }
        attackTarget = null;
        repathTimer = 0.0F;
    }

    /**
     * The cooldown keeps counting down below zero. With nothing in range the unit checks again
     * every 0.12 s.
     */
    private void updateRangedAttack(float delta, Battlefield arena) {
        abilityCooldown -= delta;
        if (abilityCooldown > 0.0F) {
            return;
        }
        Combatant structure = arena.findStructureNear(position, type.attackRange());
        Soldier soldier = arena.findSoldierNear(position, type.attackRange());
        if (structure == null && soldier == null) {
            abilityCooldown = 0.12F;
            return;
        }
        if (prefersSoldier(arena, structure, soldier)) {
            strikeSoldier(soldier, arena);
        } else {
            startSwing();
            arena.spawnAttackSpark(type, getCenterPoint(), getTargetPoint(arena, structure));
            arena.damageStructure(structure, type.shotDamage());
        }
        abilityCooldown = type.fireInterval();
    }

    /**
     * The nearer target wins, and equal distances go to the soldier. The structure's distance is
     * measured to the centre of its cell.
     */
    private boolean prefersSoldier(Battlefield arena, Combatant structure, Soldier soldier) {
        if (soldier == null) {
            return false;
        }
        if (structure == null) {
            return true;
        }
        Vector3 structurePoint = arena.tileToWorld(structure.getGridX(), structure.getGridY(), position.y);
        return distanceSquared(position, soldier.getPosition()) <= distanceSquared(position, structurePoint);
    }

    /**
     * Formation applies only while following a non-exit waypoint without stalling. allowsFormation
     * is rechecked every 0.25 s, and a true result caps speed for this tick only.
     */
    private void updateFormation(float delta, Battlefield arena) {
        if (squad != null && hasPath() && !isStalled() && !path.get(pathIndex).isExit) {
            formationTimer -= delta;
            if (formationTimer <= 0.0F) {
                formationTimer = 0.25F;
                inFormation = arena.allowsFormation(position);
            }
            if (inFormation) {
                speedScale = formationSpeedScale();
            }
        } else {
            inFormation = false;
        }
    }

    /**
     * A follower slows to 85% of the leader's speed when it is within 4 units (16 = 4²), facing
     * within about 41° of the leader (cos 0.75), and no more than 0.65 units behind along the
     * leader's heading (1.0 for medics). Example: leader speed 1 and own speed 1.2 give 0.708. Own
     * speed 3 gives 0.283, raised to 0.35.
     */
    private float formationSpeedScale() {
        Enemy leader = squad.findActiveUnit();
        if (leader == null || leader == this) {
            return 1.0F;
        }
        boolean leaderMarching = leader.alive
            && leader.inFormation
            && leader.hasPath()
            && !leader.isEngaged()
            && !leader.isStalled()
            && (leader.slowTimer <= 0.0F || leader.slowFactor >= 0.65F);
        // Any failed condition returns 1, so a follower that has fallen behind or away walks at
        // full speed to catch up.
        if (!leaderMarching || leader.getPosition().dst2(getPosition()) > 16.0F) {
            return 1.0F;
        }
        float leaderYaw = leader.getFacing() * MathUtils.degreesToRadians;
        if (MathUtils.cos(leaderYaw - getFacing() * MathUtils.degreesToRadians) < 0.75F) {
            return 1.0F;
        }
        float sin = MathUtils.sin(leaderYaw);
        float cos = MathUtils.cos(leaderYaw);
        float ahead = (leader.getPosition().x - getPosition().x) * sin
            + (leader.getPosition().z - getPosition().z) * cos;
        if (ahead > (getType().isMedic() ? 1.0F : 0.65F)) {
            return 1.0F;
        }
        float ownSpeed = getSpeed();
        if (ownSpeed <= 0.0001F) {
            return 1.0F;
        }
        return MathUtils.clamp(leader.getSpeed() * 0.85F / ownSpeed, 0.35F, 1.0F);
    }

    /**
     * If the anchor at the current position is not reachable, the unit jumps to the placeable spot
     * that findFreeSpot returns and turns toward that correction at the hunting rate. Corrections
     * of 1e-8 squared or less are ignored.
     */
    private void correctAnchor(float delta, Battlefield arena) {
        getAnchorPoint(position.x, position.z, probe);
        if (!arena.isEnemyGroundReachable(probe, radius) && findFreeSpot(arena, position.x, position.z, candidate)) {
            float movedX = candidate.x - position.x;
            float movedZ = candidate.z - position.z;
            if (!(movedX * movedX + movedZ * movedZ <= 1.0E-8F)) {
                position.x = candidate.x;
                position.z = candidate.z;
                GridCell cell = arena.worldToTile(position);
                gridX = cell.column;
                gridY = cell.row;
                turnToward(movedX, movedZ, delta, true);
            }
        }
    }

    /**
     * Returns true only when a current path is in hand. On the tick a job completes successfully
     * it also returns true, after installing the path.
     */
    private boolean ensurePath(Battlefield arena) {
        int version = arena.getPathVersion();
        if (hasPath() && pathVersion == version) {
            return true;
        }
        // The path was built for an older map, so the replan throttle is skipped.
        if (pathVersion >= 0 && pathVersion != version) {
            repathTimer = 0.0F;
        }
        if (pathJob != null && pathJob.getId() != version) {
            cancelPathRequest();
        }
        if (pathJob != null) {
            if (!pathJob.isDone()) {
                return false;
            }
            int jobVersion = pathJob.getId();
            PathResult result = pathJob.await();
            pathJob = null;
            // A breach result is still used as a path. The only extra effects are the message and
            // a shorter 0.35 s replan interval.
            if (result != null && result.breach) {
                arena.showMessage("No clear route. Enemies are choosing a breach path.", 2.0F);
            }
            if (result != null && !result.waypoints.isEmpty()) {
                path.clear();
                path.addAll(result.waypoints);
                pathIndex = 0;
                // Stale jobs were cancelled above, so the job's version equals the current version
                // here.
                pathVersion = jobVersion;
                repathTimer = result.breach ? 0.35F : 0.65F;
                if (hasPath()) {
                    // forward is snapped toward the first waypoint, so steering starts out aligned
                    // with the new route.
                    Waypoint first = path.get(pathIndex);
                    float dx = first.x - position.x;
                    float dz = first.z - position.z;
                    float lengthSq = dx * dx + dz * dz;
                    if (!(lengthSq <= 0.0001F)) {
                        float invLength = 1.0F / (float)Math.sqrt(lengthSq);
                        forward.set(dx * invLength, 0.0F, dz * invLength);
                        updateLookDir(knockback > 0.0F);
                    }
                }
                return true;
            }
            // No route: the unit holds position and retries after 0.8 s.
            pathVersion = -1;
            repathTimer = 0.8F;
            return false;
        }
        if (repathTimer > 0.0F) {
            return false;
        }
        // The requested clearance includes the lane offset, so the offset path still fits.
        // Example: radius 0.3 and lane -0.05 give 0.35.
        pathJob = arena.planPath(new GridCell(gridX, gridY), radius + Math.abs(laneOffset));
        repathTimer = 0.08F;
        return false;
    }

    // Offsets the waypoint sideways by the lane (and squad slot) and snaps it to a free spot.
    private void updateWaypointTarget(Battlefield arena, Waypoint waypoint) {
        waypointTarget.set(waypoint.x, GROUND_Y, waypoint.z);
        float fromX = position.x;
        float fromZ = position.z;
        // The segment runs from the previous waypoint. For the first waypoint it runs from the
        // unit's own position.
        if (pathIndex > 0 && pathIndex - 1 < path.size()) {
            Waypoint previous = path.get(pathIndex - 1);
            fromX = previous.x;
            fromZ = previous.z;
        }
        float segmentX = waypoint.x - fromX;
        float segmentZ = waypoint.z - fromZ;
        float length = (float)Math.sqrt(segmentX * segmentX + segmentZ * segmentZ);
        if (!(length <= 0.0001F)) {
            // Lane offsets are dropped during knockback and for exit waypoints. Non-medic squad
            // members with slot above 0 shift a further 0.14 to one side: odd slots -0.14, even
            // +0.14. Example: slot 3 with lane 0.025 gives -0.115.
            float lane = !(knockback > 0.0F) && !waypoint.isExit ? laneOffset : 0.0F;
            if (squad != null && inFormation && knockback <= 0.0F && !waypoint.isExit
                && squadSlot > 0 && !type.isMedic()) {
                lane += squadSlot % 2 == 1 ? -0.14F : 0.14F;
            }
            // (-segmentZ, segmentX) is the segment direction turned 90°, so the lane moves the
            // target sideways from the segment.
            waypointTarget.x += -segmentZ / length * lane;
            waypointTarget.z += segmentX / length * lane;
            // If the offset point cannot be placed, the unit aims at the plain waypoint.
            if (!findFreeSpot(arena, waypointTarget.x, waypointTarget.z, waypointTarget)) {
                waypointTarget.set(waypoint.x, GROUND_Y, waypoint.z);
            }
        }
    }

    /**
     * Applies damage, reduced for siege walkers and for shield bearers facing the source.
     *
     * @param amount requested damage
     * @param source damage source position
     * @return actual HP damage removed
     */
    public float takeDamageFrom(float amount, Vector3 source) {
        float scaledDamage = amount * (type.isSiegeWalker() ? 0.45F : 1.0F);
        if (type.isShieldbearer() && source != null) {
            float deltaX = source.x - position.x;
            float deltaZ = source.z - position.z;
            float distance = (float)Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
            float yaw = heading * MathUtils.degreesToRadians;
            // The shield works only against sources within 60° of the stored heading (normalised
            // dot ≥ 0.5). Example: 100 damage from the front becomes 25.
            if (distance > ARRIVAL_EPSILON_SQ
                && (MathUtils.sin(yaw) * deltaX + MathUtils.cos(yaw) * deltaZ) / distance >= 0.5F) {
                scaledDamage *= 0.25F;
            }
        }
        return takeDamage(scaledDamage);
    }

    /**
     * Applies damage and returns the actual health removed.
     *
     * @param amount requested damage
     * @return HP actually removed
     */
    public float takeDamage(float amount) {
        // NaN, infinite, zero and negative amounts do nothing and do not trigger a flinch.
        if (!alive || !Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        if (amount > 0.0F) {
            flinchTimer = 0.16F;
        }
        // The return value is capped at the remaining health. Example: health 30 and amount 50
        // return 30, and health ends at 0.
        float applied = Math.min(health, Math.max(0.0F, amount));
        if (applied > 0.0F && !type.airborne && !type.isSiegeWalker()) {
            // Only ground units that are not siege walkers collect wear.
            wear.accumulate(applied);
        }
        health -= amount;
        if (health <= 0.0F) {
            health = 0.0F;
            alive = false;
            // A dead unit drops its pending path job.
            cancelPathRequest();
        }
        if (!flash) {
            return applied;
        }
        updateColor(0.18F + 0.35F * (health / maxHealth));
        return applied;
    }

    /**
     * Example: maxHealth 200 with 60 already healed leaves a budget of 40.
     */
    private float repairBudget() {
        return Math.max(0.0F, maxHealth * 0.5F - damageTaken);
    }

    /**
     * A unit can be healed only while alive, grounded, ground infantry, not a medic itself, out of
     * heal lockout, missing more than 0.01 health, and with budget left.
     */
    private boolean medicReady() {
        return alive
            && !isAirborne()
            && type.isGroundInfantry()
            && !type.isMedic()
            && healLockout <= 0.0F
            && health < maxHealth - 0.01F
            && repairBudget() > 0.01F;
    }

    private float getStunTimer() {
        return stunTimer;
    }

    /**
     * Stuns the unit, cancels any channelled ability and resets progress tracking.
     *
     * @param seconds stun duration
     */
    public void stun(float seconds) {
        // Ignores dead units and invalid durations. A stun is capped at 8 s and only ever
        // lengthens the current one. It drops a channel without starting healCooldown, unlike
        // endChannel.
        if (!alive || !Float.isFinite(seconds) || seconds <= 0.0F) {
            return;
        }
        stunTimer = Math.max(stunTimer, Math.min(8.0F, seconds));
        channelTimer = 0.0F;
        patient = null;
        resetPathTracking();
    }

    public boolean isChannelling() {
        return channelTimer > 0.0F;
    }

    /**
     * Restores the heal state from saved values, clamping each to its valid range. NaN or infinite
     * values fall back to 0, or to a full cooldown for healCooldown.
     */
    public void loadState(float healed, float lockout, float cooldown) {
        this.damageTaken = Float.isFinite(healed) ? MathUtils.clamp(healed, 0.0F, maxHealth * 0.5F) : 0.0F;
        this.healLockout = Float.isFinite(lockout) ? MathUtils.clamp(lockout, 0.0F, 2.5F) : 0.0F;
        this.healCooldown =
            Float.isFinite(cooldown) ? MathUtils.clamp(cooldown, 0.0F, type.healCooldown()) : type.healCooldown();
        channelTimer = 0.0F;
        patient = null;
    }

    /**
     * Callers use this only while patient is non-null. The point sits at 70% of the patient's top
     * height.
     */
    private Vector3 getPatientPoint() {
        return new Vector3(
            patient.position.x,
            patient.topHeight * 0.7F,
            patient.position.z
        );
    }

    /**
     * Every channel end, whether completed or abandoned, starts the full healCooldown.
     */
    private void endChannel() {
        channelTimer = 0.0F;
        patient = null;
        healCooldown = type.healCooldown();
        resetPathTracking();
    }

    /**
     * Applies a temporary movement slow.
     *
     * @param factor multiplicative speed factor
     * @param seconds slow duration
     */
    public void applySlow(float factor, float seconds) {
        // The strongest slow and the longest duration win on their own. Example: 0.5 for 2 s
        // followed by 0.7 for 4 s leaves factor 0.5 for 4 s. Factors are floored at 0.18.
        if (!alive || seconds <= 0.0F || factor >= 1.0F) {
            return;
        }
        float clamped = MathUtils.clamp(factor, 0.18F, 1.0F);
        slowFactor = Math.min(slowFactor, clamped);
        slowTimer = Math.max(slowTimer, seconds);
    }

    /**
     * Renders the animated enemy model.
     *
     * @param modelBatch destination batch
     * @param environment render environment
     */
    public void render(TintedModelBatch modelBatch, Environment environment) {
        // Dead units draw nothing. Part instances are drawn in BodyPart order.
        if (!alive) {
            return;
        }
        if (singleModel != null) {
            modelBatch.render(singleModel, environment);
            return;
        }
        for (BodyPart part : BodyPart.values()) {
            ModelInstance inst = parts.get(part);
            if (inst != null) {
                modelBatch.render(inst, environment);
            }
        }
    }

    /**
     * Emits every body part of this enemy.
     *
     * @param out destination collector
     */
    public void collectModels(WireframeRenderer out) {
        if (!alive) {
            return;
        }
        if (singleModel != null) {
            out.drawEdges(singleModel);
            return;
        }
        for (BodyPart part : BodyPart.values()) {
            ModelInstance inst = parts.get(part);
            if (inst != null) {
                out.drawEdges(inst);
            }
        }
    }

    /**
     * Returns the hit nearest to the ray origin across all part instances. out changes only on a
     * hit, but hitPosition is reused as scratch.
     */
    public boolean intersectRay(Ray ray, Vector3 out) {
        if (!alive) {
            return false;
        }
        if (singleModel != null) {
            if (!RayPicker.intersect(singleModel, ray, hitPosition)) {
                return false;
            }
            out.set(hitPosition);
            return true;
        }
        float bestDistanceSq = Float.MAX_VALUE;
        boolean hit = false;
        for (ModelInstance inst : parts.values()) {
            if (RayPicker.intersect(inst, ray, hitPosition)) {
                float distanceSq = ray.origin.dst2(hitPosition);
                if (distanceSq < bestDistanceSq) {
                    bestDistanceSq = distanceSq;
                    out.set(hitPosition);
                    hit = true;
                }
            }
        }
        return hit;
    }

    /**
     * Tints the first material's diffuse colour with red fixed at 0.95 and green set to
     * brightness.
     */
    private void updateColor(float brightness) {
        tintInstance(singleModel, brightness);
        for (ModelInstance inst : parts.values()) {
            tintInstance(inst, brightness);
        }
    }

    private static void tintInstance(ModelInstance inst, float brightness) {
        if (inst == null || inst.materials.size <= 0) {
            return;
        }
        inst.materials.get(0)
            .set(ColorAttribute.createDiffuse(0.95F, brightness, 0.14F, 1.0F));
    }

    public boolean isAlive() {
        return alive;
    }

    public EnemyType getType() {
        return type;
    }

    /**
     * Reports whether this enemy is airborne or currently leaping.
     *
     * @return {@code true} when airborne
     */
    public boolean isAirborne() {
        // Also true for a saboteur in mid-leap, so crowd checks and healing skip it while it
        // flies.
        return type.airborne || (leaper != null && leaper.airborne);
    }

    public Weapon.AttackState saveLeaperState() {
        if (leaper == null) {
            return null;
        }
        Weapon weapon = leaper;
        Weapon.AttackState st = new Weapon.AttackState();
        // The leaper's post-landing cooldown is saved as cooldown.
        // Progress is stored as a 0..1 fraction because duration is recomputed from distance on
        // load.
        st.cooldown = weapon.landingCooldown;
        st.attackTimer = Math.max(0.0F, weapon.hitTimer);
        st.airborne = weapon.airborne;
        st.startX = weapon.startPosition.x;
        st.startY = weapon.startPosition.y;
        st.startZ = weapon.startPosition.z;
        st.endX = weapon.endPosition.x;
        // No end height is saved; loading always puts the landing on GROUND_Y.
        st.endZ = weapon.endPosition.z;
        st.progress =
            weapon.airborne ? weapon.lastProgress / weapon.duration : 0.0F;
        st.hasTarget = weapon.target != null;
        if (weapon.target != null) {
            // The target is saved as its grid cell and looked up again on load.
            st.targetX = weapon.target.getGridX();
            st.targetZ = weapon.target.getGridY();
        }
        return st;
    }

    public void loadLeaperState(Weapon.AttackState state, Battlefield arena) {
        if (leaper == null) {
            return;
        }
        Weapon weapon = leaper;
        // The unit is put on the ground first, so a rejected or absent flight leaves it standing.
        weapon.unit.position.y = GROUND_Y;
        if (state != null) {
            weapon.landingCooldown = Float.isFinite(state.cooldown) ? MathUtils.clamp(state.cooldown, 0.0F, 5.0F) : 0.0F;
            weapon.hitTimer =
                Float.isFinite(state.attackTimer)
                    ? MathUtils.clamp(state.attackTimer, 0.0F, weapon.unit.type.fireInterval())
                    : 0.0F;
            Combatant saved;
            // A saved target is restored only if the cell still holds a Tower or DamageableModel.
            if (state.hasTarget
                && ((saved = arena.getTargetFor(state.targetX, state.targetZ)) instanceof Tower
                    || saved instanceof DamageableModel)) {
                weapon.target = saved;
            }
            if (state.airborne
                && Float.isFinite(state.startX)
                && Float.isFinite(state.startY)
                && Float.isFinite(state.startZ)
                && Float.isFinite(state.endX)
                && Float.isFinite(state.endZ)
                && Float.isFinite(state.progress)) {
                weapon.startPosition.set(state.startX, state.startY, state.startZ);
                weapon.endPosition.set(state.endX, GROUND_Y, state.endZ);
                float distance = weapon.startPosition.dst(weapon.endPosition);
                // A saved flight is restored only when its length is from 0.01 to 18.5. Example:
                // progress 0.5 over 10 units gives duration 2 and lastProgress 1.
                if (!(distance > 18.5F) && !(distance < 0.01F)) {
                    weapon.duration = Math.max(0.65F, distance / 5.0F);
                    weapon.lastProgress =
                        MathUtils.clamp(state.progress, 0.0F, 1.0F) * weapon.duration;
                    weapon.airborne = true;
                    weapon.interpolatePosition(
                        weapon.lastProgress,
                        weapon.unit.position
                    );
                    weapon.aimPoint.set(weapon.endPosition).sub(weapon.startPosition);
                }
            }
        }
        // Resets previousPosition, so animateLocomotion does not count the jump to the loaded
        // position as walking.
        refreshGridCell(arena);
        previousPosition.set(position);
        updateTransforms();
    }

    public Turret2.State saveChargerState() {
        if (charger == null) {
            return null;
        }
        Turret2 weapon = charger;
        Turret2.State st = new Turret2.State();
        // The field mapping is crossed on purpose to match loadChargerState: recoveryTimer is
        // stored as cooldown and chargeTimer as charge. Both methods must change together.
        st.cooldown = weapon.recoveryTimer;
        st.charge = weapon.chargeTimer;
        st.targetsHq = weapon.targetsHq;
        st.hasTarget = weapon.target != null;
        if (weapon.target != null) {
            st.targetX = weapon.target.getGridX();
            st.targetZ = weapon.target.getGridY();
        }
        return st;
    }

    public void loadChargerState(Turret2.State state, Battlefield arena) {
        if (charger == null) {
            return;
        }
        Turret2 weapon = charger;
        if (state != null) {
            weapon.recoveryTimer =
                Float.isFinite(state.cooldown)
                    ? MathUtils.clamp(
                        state.cooldown,
                        0.0F,
                        weapon.owner.type.fireInterval()
                    )
                    : 0.0F;
            weapon.chargeTimer =
                Float.isFinite(state.charge) ? MathUtils.clamp(state.charge, 0.0F, 1.1F) : 0.0F;
            weapon.targetsHq = state.targetsHq;
            // The target is restored as whatever Combatant holds the saved cell. If there is none
            // and no HQ target, the charge is cleared.
            weapon.target = state.hasTarget
                ? arena.getTargetFor(state.targetX, state.targetZ)
                : null;
            if (weapon.target == null && !weapon.targetsHq) {
                weapon.chargeTimer = 0.0F;
            }
        }
    }

    public float getSpeed() {
        return baseSpeed * speedMultiplier();
    }

    public int getSquadSize() {
        return squad == null ? 0 : squad.capacity;
    }

    public Vector3 getPosition() {
        return position;
    }

    public float getBodyRadius() {
        return bodyRadius;
    }

    private float getFacing() {
        return getHeading();
    }

    /**
     * The argument is the model-facing angle, and non-infantry store it minus 180 so getHeading
     * returns it unchanged. forward and lookDir are snapped to match.
     */
    public void setHeading(float degreesClockwise) {
        if (!Float.isFinite(degreesClockwise)) {
            return;
        }
        heading = degreesClockwise - (type.isGroundInfantry() ? 0.0F : 180.0F);
        writeForwardVector(forward);
        writeForwardVector(lookDir);
        updateTransforms();
    }

    /**
     * Moves the unit by a world-space offset.
     *
     * @param velocityX X offset
     * @param velocityZ Z offset
     * @param arena battlefield used for bounds-aware movement
     */
    public void moveBy(float velocityX, float velocityZ, Battlefield arena) {
        // Outside pushes are ignored mid-leap, applied freely to flying types, and applied to
        // ground units only if findFreeSpot accepts the target. A delta of 0 leaves the heading
        // unchanged.
        if (leaper != null && leaper.airborne) {
            return;
        }
        if (type.airborne) {
            position.x += velocityX;
            position.z += velocityZ;
            refreshGridCell(arena);
            updateTransforms();
            return;
        }
        tryMoveTo(
            arena,
            position.x + velocityX,
            position.z + velocityZ,
            0.0F
        );
        updateTransforms();
    }

    public boolean isStalled() {
        return movementPause > 0.0F
            || knockback > 0.0F
            || stallTimer >= 0.19F;
    }

    public float getTopHeight() {
        return topHeight + (leaper == null ? 0.0F : leaper.getSurfaceHeight());
    }

    /**
     * For an airborne leaper the point is sampled on the leap arc. Otherwise the position is
     * extrapolated along the stored heading at current speed, or not at all while engaged.
     * Example: speed 1 over 0.5 s moves the point 0.5 units.
     */
    public Vector3 getLookAheadPoint(float seconds, Vector3 out) {
        if (leaper != null && leaper.airborne) {
            Weapon weapon = leaper;
            if (weapon.airborne) {
                float progress =
                    Math.min(
                        weapon.duration,
                        weapon.lastProgress + Math.max(0.0F, seconds)
                    );
                weapon.interpolatePosition(progress, out);
            } else {
                out.set(weapon.unit.position);
            }
            out.y += topHeight - GROUND_Y;
            return out;
        }
        float travel = Math.max(0.0F, seconds);
        float distance = isEngaged() ? 0.0F : baseSpeed * speedMultiplier() * travel;
        float yaw = heading * MathUtils.degreesToRadians;
        out.set(
            position.x + MathUtils.sin(yaw) * distance,
            topHeight,
            position.z + MathUtils.cos(yaw) * distance
        );
        return out;
    }

    /**
     * Clamped to at least 1, so the unit is always alive afterwards. Collected wear is discarded.
     */
    public void setHealth(float amount) {
        health = MathUtils.clamp(amount, 1.0F, maxHealth);
        alive = health > 0.0F;
        wear.reset();
        if (flash) {
            updateColor(0.18F + 0.35F * (health / maxHealth));
        }
    }

    public void getTopPoint(Vector3 out) {
        out.set(
            position.x,
            Math.max(getTopHeight() + 0.12F, bodyHeight + 0.28F),
            position.z
        );
    }

    public void getMidPoint(Vector3 out) {
        out.set(
            position.x,
            Math.max(bodyHeight + 0.12F, topHeight * 0.42F)
                + (leaper == null ? 0.0F : leaper.getSurfaceHeight()),
            position.z
        );
    }

    /**
     * Adds throttled wear damage to the unit.
     *
     * @param amount damage input
     * @return applied wear damage
     */
    public float trackDamage(float amount) {
        return wear.take(amount, !alive);
    }

    /**
     * Walking units report the waypoints left. Without a path they report the Manhattan distance
     * to cell 63,63 minus 1, for example 3 + 2 - 1 = 4 from cell 60,61. Airborne units report
     * their straight-line distance to the world origin.
     */
    public float getPathLength() {
        if (headquarterMode) {
            return 0.0F;
        }
        if (type.airborne) {
            float deltaX = 0.0F - position.x;
            float deltaZ = 0.0F - position.z;
            return (float)Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
        }
        if (!path.isEmpty() && pathIndex < path.size()) {
            return path.size() - pathIndex;
        }
        return Math.max(0, Math.abs(gridX - 63) + Math.abs(gridY - 63) - 1);
    }

    /**
     * Runs once, only after death. Stealthy types explode, with HQ blast damage allowed. Other
     * ground units get a ripple, and airborne units and siege walkers a puff. Example: modelScale
     * 1 gives effect size 0.92 and ripple 0.92.
     */
    public void onDeath(Battlefield arena) {
        if (alive || deathHandled) {
            return;
        }
        deathHandled = true;
        Vector3 origin =
            new Vector3(
                position.x,
                Math.max(bodyHeight + 0.16F, topHeight * 0.45F) + (leaper == null ? 0.0F : leaper.getSurfaceHeight()),
                position.z
            );
        arena.spawnDeathEffect(
            origin,
            MathUtils.clamp(modelScale * 0.92F, 0.42F, 1.05F),
            deathTints
        );
        if (type.stealthy) {
            explodeWithMessage(
                arena,
                type.displayName + " detonated on destruction.",
                true
            );
            return;
        }
        if (!type.airborne && !type.isSiegeWalker()) {
            arena.spawnRipple(
                origin,
                MathUtils.clamp(modelScale * 1.12F, 0.48F, 0.92F)
            );
            return;
        }
        arena.spawnPuff(
            origin,
            type.airborne ? 0.85F : 0.58F
        );
    }

    /**
     * Clears targets, the path and any job, then faces the HQ cell at once. hqStrikeTimer 0 makes
     * the first strike land on the next attackHq call.
     */
    private void startHqAttack(Battlefield arena, int targetX, int targetY) {
        headquarterMode = true;
        attackTarget = null;
        soldierTarget = null;
        hqStrikeTimer = 0.0F;
        hqTileX = targetX;
        hqTileY = targetY;
        cancelPathRequest();
        path.clear();
        pathIndex = 0;
        Vector3 targetPoint = arena.tileToWorld(hqTileX, hqTileY, GROUND_Y);
        faceVector(targetPoint.x - position.x, targetPoint.z - position.z);
    }

    /**
     * Stealthy units detonate once, deal hqDamage, mark themselves dead and handled, and
     * return true. This tells the caller the unit detonated. Other types strike every
     * fireInterval for at least 1 damage.
     */
    private boolean attackHq(float tick, Battlefield arena) {
        // A stunned stealthy unit holds its detonation until the stun ends.
        if (stunTimer > 0.0F && type.stealthy) {
            return false;
        }
        hqStrikeTimer -= tick;
        Vector3 hqPoint = getHqAimPoint(arena);
        faceVector(hqPoint.x - position.x, hqPoint.z - position.z);
        if (hqStrikeTimer > 0.0F) {
            return false;
        }
        startSwing();
        arena.spawnAttackSpark(
            type,
            getCenterPoint(),
            hqPoint
        );
        if (type.stealthy) {
            explodeWithMessage(
                arena,
                type.displayName + " detonated at the HQ.",
                false
            );
            // Besides any blast from explodeWithMessage, the detonation deals the type's hqDamage
            // directly.
            arena.damageHq(
                type.hqDamage,
                type.displayName + " detonated at the HQ."
            );
            deathHandled = true;
            alive = false;
            return true;
        }
        arena.damageHq(
            Math.max(1, Math.round(type.shotDamage())),
            type.displayName + " attacked the HQ."
        );
        hqStrikeTimer = type.fireInterval();
        return false;
    }

    /**
     * Only bomber drones expose this cooldown; for every other type the getter returns 0 and the
     * setter ignores the call.
     */
    public float getAbilityTimer() {
        return type.isBomberDrone() ? Math.max(0.0F, abilityCooldown) : 0.0F;
    }

    public void setAbilityTimer(float seconds) {
        if (type.isBomberDrone() && Float.isFinite(seconds)) {
            abilityCooldown = MathUtils.clamp(seconds, 0.0F, type.fireInterval());
        }
    }

    private boolean hasPath() {
        return !path.isEmpty() && pathIndex < path.size();
    }

    private void cancelPathRequest() {
        if (pathJob == null) {
            return;
        }
        pathJob.cancel();
        pathJob = null;
    }

    private void attackSoldier(float tick, Battlefield arena) {
        if (soldierTarget == null || !soldierTarget.alive) {
            soldierTarget = null;
            repathTimer = 0.0F;
            return;
        }
        // The soldier's own radius extends the reach. Once the target leaves it, the fight ends
        // and the path resumes.
        float engageRange = getEngageRange() + soldierTarget.type.bodyRadius;
        if (distanceSquared(position, soldierTarget.position)
            > engageRange * engageRange) {
            soldierTarget = null;
            repathTimer = 0.0F;
            return;
        }
        turnToward(
            soldierTarget.position.x - position.x,
            soldierTarget.position.z - position.z,
            tick,
            true
        );
        // The first strike on a newly acquired soldier is immediate, because acquisition zeroes
        // attackCooldown.
        attackCooldown -= tick;
        if (attackCooldown <= 0.0F) {
            strikeSoldier(soldierTarget, arena);
            attackCooldown = type.fireInterval();
            if (!soldierTarget.alive) {
                soldierTarget = null;
                repathTimer = 0.0F;
            }
        }
    }

    private void strikeSoldier(Soldier target, Battlefield arena) {
        startSwing();
        arena.spawnAttackSpark(
            type,
            getCenterPoint(),
            getSoldierPoint(target)
        );
        arena.damageSoldier(target, type.shotDamage());
    }

    /**
     * Example: attackRange 0.4 and bodyRadius 0.2 give max(0.4, 0.54) = 0.54.
     */
    private float getEngageRange() {
        return Math.max(type.attackRange(), bodyRadius + 0.34F);
    }

    private static Vector3 getSoldierPoint(Soldier target) {
        Vector3 head = new Vector3();
        target.getHeadPosition(head);
        return head;
    }

    private static float distanceSquared(Vector3 first, Vector3 second) {
        float deltaX = first.x - second.x;
        float deltaZ = first.z - second.z;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Tries nine directions: lookDir, moveDir, straight, two forward diagonals, two sideways and
     * two backward diagonals. Each tries a full-budget step and scoreCandidate rates it. The best
     * placeable one is taken, and the method returns false only if none can be placed.
     */
    private boolean trySteer(
        Battlefield arena,
        float dirX,
        float dirZ,
        float tick,
        Vector3 target,
        boolean shouldLookForward,
        float delta
    ) {
        // The last parameter receives waypoint.isExit, so exits and knockback skip crowd avoidance
        // and head straight.
        if (!(knockback > 0.0F) && !shouldLookForward) {
            steerAroundCrowd(arena, dirX, dirZ);
        } else {
            moveDir.set(dirX, 0.0F, dirZ);
        }
        updateSteering(delta, knockback > 0.0F || shouldLookForward);
        float dx = target.x - position.x;
        float dz = target.z - position.z;
        float directDistance = dx * dx + dz * dz;
        float best = bestCandidate(arena, lookDir.x, lookDir.z, dirX, dirZ, tick, target, directDistance,
            Float.NEGATIVE_INFINITY);
        best = bestCandidate(arena, moveDir.x, moveDir.z, dirX, dirZ, tick, target, directDistance, best);
        best = bestCandidate(arena, dirX, dirZ, dirX, dirZ, tick, target, directDistance, best);
        float perpX = -dirZ;
        float perpZ = dirX;
        best = bestCandidate(arena, dirX + perpX * 0.72F, dirZ + perpZ * 0.72F, dirX, dirZ, tick, target,
            directDistance, best);
        best = bestCandidate(arena, dirX - perpX * 0.72F, dirZ - perpZ * 0.72F, dirX, dirZ, tick, target,
            directDistance, best);
        best = bestCandidate(arena, perpX, perpZ, dirX, dirZ, tick, target, directDistance, best);
        best = bestCandidate(arena, -perpX, -perpZ, dirX, dirZ, tick, target, directDistance, best);
        best = bestCandidate(arena, -dirX + perpX * 0.55F, -dirZ + perpZ * 0.55F, dirX, dirZ, tick, target,
            directDistance, best);
        best = bestCandidate(arena, -dirX - perpX * 0.55F, -dirZ - perpZ * 0.55F, dirX, dirZ, tick, target,
            directDistance, best);
        if (best == Float.NEGATIVE_INFINITY) {
            return false;
        }
        float movedX = bestCandidate.x - position.x;
        float movedZ = bestCandidate.z - position.z;
        position.x = bestCandidate.x;
        position.z = bestCandidate.z;
        GridCell cell = arena.worldToTile(position);
        gridX = cell.column;
        gridY = cell.row;
        if (delta > 0.0F) {
            steerToward(
                movedX,
                movedZ,
                MathUtils.clamp(delta * 4.0F, 0.0F, 0.35F)
            );
            // Turns toward the actual move at half the normal rate, to soften jitter from sideways
            // steps.
            turnToward(movedX, movedZ, delta * 0.5F, knockback > 0.0F);
        }
        return true;
    }

    /**
     * A window tracks one waypoint. Unless the squared distance improves by more than 0.0025,
     * stallTimer grows. With 3 or more neighbours the unit unsticks after 0.22 s, otherwise after
     * 0.38 s.
     */
    private void detectStall(float delta, Battlefield arena) {
        if (!hasPath()) {
            resetPathTracking();
            return;
        }
        float waypointDistance = distanceSqToWaypoint(path.get(pathIndex));
        float movedX = position.x - lastPosition.x;
        float movedZ = position.z - lastPosition.z;
        float movedSq = movedX * movedX + movedZ * movedZ;
        if (pathIndex == trackedWaypoint && !(waypointDistance < bestWaypointDistance - 0.0025F)) {
            stallTimer += delta;
            boolean crowded = countNearby(arena) >= 3;
            float limit = crowded ? 0.22F : 0.38F;
            if (stallTimer >= limit && knockback <= 0.0F) {
                unstick(arena, false, crowded);
                return;
            }
            // Reachable only while knockback blocks the branch above. After 0.95 s the unit
            // replans, and if it also moved less than 0.03 (0.0009 = 0.03²) its path is
            // invalidated as well.
            if (stallTimer >= 0.95F) {
                if (movedSq <= 0.0009F) {
                    pathVersion = -1;
                    repathTimer = 0.0F;
                }
                unstick(arena, true, crowded);
            }
            return;
        }
        // Progress or a new waypoint restarts the window from the current distance.
        resetPathTracking();
        trackedWaypoint = pathIndex;
        bestWaypointDistance = waypointDistance;
    }

    private void resetPathTracking() {
        lastPosition.set(position);
        stallTimer = 0.0F;
        bestWaypointDistance = Float.MAX_VALUE;
        trackedWaypoint = -1;
    }

    /**
     * Skips the current waypoint when the unit is within about 0.34 of it (0.1152 ≈ 0.34²) or past
     * its line, but never the last or an exit waypoint. Crowded units pause only 0.04 s but get a
     * longer 1.45 s knockback.
     */
    private void unstick(Battlefield arena, boolean repath, boolean crowded) {
        GridCell cell = arena.worldToTile(position);
        gridX = cell.column;
        gridY = cell.row;
        Waypoint current;
        if (hasPath() && pathIndex < path.size() - 1 && !(current = path.get(pathIndex)).isExit
            && (distanceSqToWaypoint(current) <= 0.115200005F || isPastWaypointLine(current))) {
            pathIndex++;
        }
        if (repath) {
            cancelPathRequest();
            pathVersion = -1;
            repathTimer = 0.0F;
        }
        movementPause = crowded ? 0.04F : 0.34F;
        knockback = crowded ? 1.45F : 1.15F;
        lastPosition.set(position);
        trackedWaypoint = pathIndex;
        bestWaypointDistance = hasPath() ? distanceSqToWaypoint(path.get(pathIndex)) : Float.MAX_VALUE;
        stallTimer = 0.0F;
    }

    /**
     * Counts living ground units within 0.58 (0.3364 = 0.58²).
     */
    private int countNearby(Battlefield arena) {
        int count = 0;
        for (Enemy other : arena.getUnits()) {
            if (other == this || !other.alive || other.isAirborne()) {
                continue;
            }
            float deltaX = other.position.x - position.x;
            float deltaZ = other.position.z - position.z;
            if (deltaX * deltaX + deltaZ * deltaZ <= 0.33639997F) {
                count++;
            }
        }
        return count;
    }

    private float distanceSqToWaypoint(Waypoint waypoint) {
        float deltaX = waypoint.x - position.x;
        float deltaZ = waypoint.z - position.z;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * scoreCandidate leaves the tested point in candidate, which is copied only on a strictly
     * better score, so on a tie the earlier direction in trySteer's order wins.
     */
    private float bestCandidate(
        Battlefield arena,
        float dirX,
        float dirZ,
        float headingX,
        float headingZ,
        float tick,
        Vector3 target,
        float directDistance,
        float currentBest
    ) {
        float score =
            scoreCandidate(
                arena,
                dirX,
                dirZ,
                headingX,
                headingZ,
                tick,
                target,
                directDistance
            );
        if (score > currentBest) {
            bestCandidate.set(candidate);
            return score;
        }
        return currentBest;
    }

    /**
     * Progress toward the target, weighted 9, dominates the score. Distance actually moved and
     * small agreements with the heading, the model yaw and forward break ties. Example:
     * directDistance 1 with the candidate left 0.81 away gives pathScore 0.19, worth 1.71.
     */
    private float scoreCandidate(
        Battlefield arena,
        float dirX,
        float dirZ,
        float headingX,
        float headingZ,
        float tick,
        Vector3 target,
        float directDistance
    ) {
        float lengthSq = dirX * dirX + dirZ * dirZ;
        if (lengthSq <= ARRIVAL_EPSILON_SQ) {
            return Float.NEGATIVE_INFINITY;
        }
        float invLength = 1.0F / (float)Math.sqrt(lengthSq);
        dirX *= invLength;
        dirZ *= invLength;
        if (!findFreeSpot(
            arena,
            position.x + dirX * tick,
            position.z + dirZ * tick,
            candidate
        )) {
            return Float.NEGATIVE_INFINITY;
        }
        float movedX = candidate.x - position.x;
        float movedZ = candidate.z - position.z;
        float movedSq = movedX * movedX + movedZ * movedZ;
        // A point that does not move the unit is rejected, so trySteer never counts standing still
        // as success.
        if (movedSq <= 1.0E-8F) {
            return Float.NEGATIVE_INFINITY;
        }
        float closeDx = target.x - candidate.x;
        float closeDz = target.z - candidate.z;
        float pathScore =
            directDistance - (closeDx * closeDx + closeDz * closeDz);
        float headingDot = dirX * headingX + dirZ * headingZ;
        float modelYaw = heading * MathUtils.degreesToRadians;
        return pathScore * 9.0F
            + movedSq
            + headingDot * 0.04F
            + (dirX * MathUtils.sin(modelYaw) + dirZ * MathUtils.cos(modelYaw)) * 0.035F
            + (dirX * forward.x + dirZ * forward.z) * 0.05F;
    }

    /**
     * Moves only when findFreeSpot accepts the target. A positive delta also swings forward and
     * the heading toward the move.
     */
    private boolean tryMoveTo(
        Battlefield arena,
        float targetX,
        float targetZ,
        float delta
    ) {
        if (!findFreeSpot(arena, targetX, targetZ, probe)) {
            return false;
        }
        float movedX = probe.x - position.x;
        float movedZ = probe.z - position.z;
        position.x = probe.x;
        position.z = probe.z;
        refreshGridCell(arena);
        if (delta > 0.0F) {
            steerToward(
                movedX,
                movedZ,
                MathUtils.clamp(delta * 4.0F, 0.0F, 0.35F)
            );
            turnToward(movedX, movedZ, delta, false);
        }
        return true;
    }

    private void refreshGridCell(Battlefield arena) {
        GridCell current = arena.worldToTile(position);
        gridX = current.column;
        gridY = current.row;
    }

    /**
     * Shifts the target to its anchor, lets canPlaceAt correct the anchor in place, then shifts
     * back by the same offset. Example: heading 0, offsetX 0.1 and offsetZ 0.2 test the point
     * target + (0.1, 0.2).
     */
    private boolean findFreeSpot(
        Battlefield arena,
        float targetX,
        float targetZ,
        Vector3 out
    ) {
        getAnchorPoint(targetX, targetZ, probe);
        float correctionX = probe.x - targetX;
        float correctionZ = probe.z - targetZ;
        if (!arena.canPlaceAt(probe, radius, probe)) {
            return false;
        }
        out.set(probe.x - correctionX, GROUND_Y, probe.z - correctionZ);
        return true;
    }

    /**
     * Uses the model heading from getHeading, not the stored heading.
     */
    private void getAnchorPoint(float anchorX, float anchorZ, Vector3 output) {
        float yaw = getHeading() * MathUtils.degreesToRadians;
        float forwardX = MathUtils.sin(yaw);
        float forwardZ = MathUtils.cos(yaw);
        float lateralX = MathUtils.cos(yaw);
        float lateralZ = -MathUtils.sin(yaw);
        output.set(
            anchorX + (lateralX * offsetX + forwardX * offsetZ),
            GROUND_Y,
            anchorZ + (lateralZ * offsetX + forwardZ * offsetZ)
        );
    }

    private void steerAroundCrowd(
        Battlefield arena,
        float dirX,
        float dirZ
    ) {
        float x = dirX;
        float z = dirZ;
        for (Enemy other : arena.getUnits()) {
            if (other == this || !other.alive || other.isAirborne()) {
                continue;
            }
            float deltaX = other.position.x - position.x;
            float deltaZ = other.position.z - position.z;
            float distanceSq = deltaX * deltaX + deltaZ * deltaZ;
            // Example: two bodyRadius 0.2 units overlap below a clearance of 0.68. At a distance
            // of 0.34 a neighbour ahead pushes with strength 0.5 × 1.15 = 0.575.
            float clearance = bodyRadius + other.bodyRadius + 0.28F;
            if (distanceSq >= clearance * clearance) {
                continue;
            }
            // Two units on the same spot have no separation normal. A tiny direction from the
            // unit's own walk clock, staggered per unit at creation, is used so the division below
            // is defined and the two units push apart.
            if (distanceSq <= 1.0E-6F) {
                float fallbackAngle =
                    (walkTime * 17.3F + this.health * 0.13F)
                        * MathUtils.degreesToRadians;
                deltaX = MathUtils.cos(fallbackAngle) * 0.001F;
                deltaZ = MathUtils.sin(fallbackAngle) * 0.001F;
                distanceSq = deltaX * deltaX + deltaZ * deltaZ;
            }
            float distance = (float)Math.sqrt(distanceSq);
            float normalX = deltaX / distance;
            float normalZ = deltaZ / distance;
            float strength =
                (clearance - distance)
                    / clearance
                    * (dirX * normalX + dirZ * normalZ > SEPARATION_ABORT_DOT ? 1.15F : 0.40249997F);
            x -= normalX * strength;
            z -= normalZ * strength;
        }
        moveDir.set(x, 0.0F, z);
        if (moveDir.len2() <= ARRIVAL_EPSILON_SQ) {
            moveDir.set(dirX, 0.0F, dirZ);
            return;
        }
        moveDir.nor();
        // If the push turns the unit more than about 75° from the desired direction (dot < 0.25),
        // the result is pulled 72% back toward that direction.
        if (moveDir.x * dirX + moveDir.z * dirZ < 0.25F) {
            moveDir.set(
                moveDir.x * 0.28F + dirX * 0.72F,
                0.0F,
                moveDir.z * 0.28F + dirZ * 0.72F
            ).nor();
        }
    }

    /**
     * Exit waypoints use a tighter radius. Example: radius 0.3 and lane 0.025 give 0.21 for an
     * exit and 0.425 otherwise. Non-exit waypoints also count as reached within 0.42 if the unit
     * is inside their cell or past their line.
     */
    private boolean hasReachedWaypoint(
        Battlefield arena,
        Waypoint waypoint,
        float remaining
    ) {
        float reachDistance =
            waypoint.isExit
                ? MathUtils.clamp(
                    radius * 0.45F + Math.abs(laneOffset) + 0.05F,
                    0.14F,
                    0.26F
                )
                : MathUtils.clamp(
                    radius + Math.abs(laneOffset) + 0.1F,
                    0.24F,
                    0.46F
                );
        if (remaining <= reachDistance) {
            return true;
        }
        if (!waypoint.isExit && !(remaining > 0.42F)) {
            GridCell current = arena.worldToTile(position);
            if (current.column == waypoint.cellX && current.row == waypoint.cellY) {
                return true;
            }
            return isPastWaypointLine(waypoint);
        }
        return false;
    }

    /**
     * Progress is measured along the segment from the waypoint, so negative values are before it.
     * The line counts as passed from 0.2 × radius before it onward, within a sideways band of
     * max(1.25 × radius + |lane|, 0.22).
     */
    private boolean isPastWaypointLine(Waypoint waypoint) {
        if (pathIndex <= 0 || pathIndex - 1 >= path.size()) {
            return false;
        }
        Waypoint previous = path.get(pathIndex - 1);
        float segmentX = waypoint.x - previous.x;
        float segmentZ = waypoint.z - previous.z;
        float lengthSq = segmentX * segmentX + segmentZ * segmentZ;
        if (lengthSq <= ARRIVAL_EPSILON_SQ) {
            return false;
        }
        float length = (float)Math.sqrt(lengthSq);
        float offsetX = position.x - waypoint.x;
        float offsetZ = position.z - waypoint.z;
        float progress = (offsetX * segmentX + offsetZ * segmentZ) / length;
        if (progress < -radius * 0.2F) {
            return false;
        }
        float crossTrack =
            Math.abs(offsetX * segmentZ - offsetZ * segmentX) / length;
        return crossTrack <= Math.max(
            radius * 1.25F + Math.abs(laneOffset),
            0.22F
        );
    }

    /**
     * A stunned unit produces no explosion, glow or message. The HQ takes blast damage only when
     * notifyUi is set and canSeeFrom gives true for the blast range.
     */
    private void explodeWithMessage(
        Battlefield arena,
        String message,
        boolean notifyUi
    ) {
        if (stunTimer > 0.0F) {
            return;
        }
        arena.addGlow(position, type.specialRange);
        arena.showExplosion(position, type.specialRange, type.blastDamage);
        arena.applyBlast(position, type.specialRange, type.blastDamage);
        if (
            notifyUi
                && type.hqBlastDamage > 0
                && arena.canSeeFrom(position, type.specialRange)
        ) {
            arena.damageHq(type.hqBlastDamage, message);
        }
        arena.showMessage(message, 1.8F);
    }

    /**
     * The height is floored at 0.51, so low units still emit effects above the ground.
     */
    private Vector3 getCenterPoint() {
        return new Vector3(position.x, Math.max(0.51F, topHeight * 0.68F), position.z);
    }

    private static Vector3 getTargetPoint(
        Battlefield arena,
        Combatant target
    ) {
        return arena.tileToWorld(
            target.getGridX(),
            target.getGridY(),
            0.62F
        );
    }

    private Vector3 getHqAimPoint(Battlefield arena) {
        return arena.tileToWorld(hqTileX, hqTileY, 0.95F);
    }

    /**
     * A stun stops only airborne types, siege walkers and grounded leapers here. Other ground
     * units move at their slowed or formation speed while stunned.
     */
    private float speedMultiplier() {
        if (stunTimer > 0.0F
            && (type.airborne
                || charger != null
                || leaper != null && !leaper.airborne)) {
            return 0.0F;
        }
        return (slowTimer > 0.0F ? slowFactor : 1.0F) * speedScale;
    }

    private boolean isEngaged() {
        if (leaper != null) {
            return leaper.active;
        }
        return attackTarget != null
            || soldierTarget != null
            || headquarterMode
            || movementPause > 0.0F
            || isChannelling()
            || type.isBomberDrone() && atRally
            || charger != null && charger.ready;
    }

    /**
     * Matches the 0.22 divisor in getSwingAmount, so one swing plays one half-sine.
     */
    private void startSwing() {
        swingTimer = 0.22F;
    }

    /**
     * Computes the root pose: hover bob and sway for fliers, walk bob, sway and lean for walkers,
     * then swing, flinch and leap lean. After that it lays out the single model, the four-legged
     * siege-walker layout, or the armed layout.
     */
    private void updateTransforms() {
        float x = position.x;
        float y = bodyHeight;
        if (leaper != null) {
            y += leaper.getSurfaceHeight();
        }
        float z = position.z;
        float scale = 1.0F;
        float walkAmount = 0.0F;
        float walkPhase = 0.0F;
        float worldY;
        float roll;
        float pitch;
        if (type.airborne) {
            // Hover phase in radians. Example: hoverFrequency 0.5 gives one bob cycle every 2 s of
            // walkTime.
            float phase = walkTime * animation.hoverFrequency * MathUtils.PI2;
            worldY = y + MathUtils.sin(phase) * animation.hoverBob;
            roll = 0.0F + MathUtils.sin(phase * 0.77F) * animation.hoverSwayX;
            pitch = 0.0F + MathUtils.cos(phase * 0.61F) * animation.hoverSwayZ;
        } else {
            walkAmount = MathUtils.clamp(walkBlend, 0.0F, 1.0F);
            walkPhase = MathUtils.sin(walkTime * animation.walkFrequency * MathUtils.PI2);
            worldY = y + Math.abs(walkPhase) * animation.walkBob * walkAmount;
            roll = 0.0F + walkPhase * animation.walkSway * walkAmount;
            pitch = 0.0F - Math.abs(walkPhase) * animation.walkLean * walkAmount;
        }
        float swing = getSwingAmount();
        if (swing > 0.0F) {
            float yaw = heading * MathUtils.degreesToRadians;
            // A swing shifts the model back against the stored heading and adds pitch, peaking
            // mid-swing.
            x -= MathUtils.sin(yaw) * animation.swingShift * swing;
            z -= MathUtils.cos(yaw) * animation.swingShift * swing;
            pitch += animation.swingPitch * swing;
        }
        float flinch = getFlinchAmount();
        if (flinch > 0.0F) {
            scale = 1.0F + animation.flinchScale * flinch;
        }
        float partScale = modelScale * scale;
        if (leaper != null && leaper.airborne) {
            walkAmount = 0.0F;
            walkPhase = 0.0F;
            pitch -= 12.0F;
        }
        if (singleModel != null) {
            setInstanceTransform(singleModel, x, worldY, z, roll, pitch, partScale);
            return;
        }
        if (charger != null) {
            layoutSimpleModel(x, worldY, z, partScale, walkAmount, walkPhase, swing);
            return;
        }
        layoutArmedModel(x, worldY, z, roll, pitch, partScale, walkAmount, walkPhase, swing);
    }

    /**
     * The legs move in diagonal pairs: front-left with rear-right, and front-right with rear-left.
     * Each lifted leg only ever rises, because each lift takes max(0, ...).
     */
    private void layoutSimpleModel(
        float worldX,
        float worldY,
        float worldZ,
        float scale,
        float walkAmount,
        float walkPhase,
        float swing
    ) {
        placeSimplePart(BodyPart.BODY, worldX, worldY, worldZ, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F, scale);
        placeSimplePart(BodyPart.HEAD, worldX, worldY, worldZ, -0.25F, 0.78125F, -0.25F, 0.0F, 0.0F, scale);
        placeSimplePart(BodyPart.WEAPON, worldX, worldY, worldZ, 0.0F, 0.75F, -0.265625F + swing * 0.08F,
            12.0F + swing * 5.0F, 0.0F, scale);
        float stride = walkPhase * 12.0F * walkAmount;
        float legLift = walkPhase * 0.045F * walkAmount;
        placeSimplePart(BodyPart.LEFT_LEG, worldX, worldY, worldZ, -0.28125F,
            0.53125F + Math.max(0.0F, legLift), -0.34375F, stride, -0.53125F, scale);
        placeSimplePart(BodyPart.RIGHT_LEG, worldX, worldY, worldZ, 0.28125F,
            0.53125F + Math.max(0.0F, -legLift), -0.34375F, -stride, -0.53125F, scale);
        placeSimplePart(BodyPart.REAR_LEFT_LEG, worldX, worldY, worldZ, -0.28125F,
            0.53125F + Math.max(0.0F, -legLift), 0.34375F, -stride, -0.53125F, scale);
        placeSimplePart(BodyPart.REAR_RIGHT_LEG, worldX, worldY, worldZ, 0.28125F,
            0.53125F + Math.max(0.0F, legLift), 0.34375F, stride, -0.53125F, scale);
    }

    private void placeSimplePart(
        BodyPart part,
        float worldX,
        float worldY,
        float worldZ,
        float localX,
        float localY,
        float localZ,
        float pitch,
        float drop,
        float scale
    ) {
        ModelInstance inst = parts.get(part);
        if (inst == null) {
            return;
        }
        // Order: position, then yaw, then the local offset scaled by modelScale, then pitch about
        // the hip, then the drop. Each limb pivots at its mount point.
        inst.transform.idt().translate(worldX, worldY, worldZ).rotate(Vector3.Y, getHeading())
            .translate(localX * modelScale, localY * modelScale, localZ * modelScale)
            .rotate(Vector3.X, pitch).translate(0.0F, drop * modelScale, 0.0F).scale(scale, scale, scale);
    }

    private void layoutArmedModel(
        float worldX,
        float worldY,
        float worldZ,
        float roll,
        float pitch,
        float scale,
        float walkAmount,
        float walkPhase,
        float swing
    ) {
        float armSwing = walkPhase * 18.0F * walkAmount;
        float legSwing = walkPhase * 22.0F * walkAmount;
        float headRoll = -roll * 0.35F;
        float headPitch = -pitch * 0.25F;
        float recoil = swing * animation.swingPitch * 0.75F;
        float rightArmPitch = pitch - armSwing + swing * animation.swingPitch * 1.15F;
        float rightArmRoll = roll * 0.45F;
        boolean infantry = type.isGroundInfantry();
        WeaponPose pose = getWeaponPose();
        float blend = this.attackBlend;
        // Infantry with separate forearm parts get two-bone arms from placeArm. Other infantry get
        // posed single-piece arms, and the rest simple swinging arms.
        boolean split = infantry && hasSplitForearms();
        placePart(BodyPart.BODY, worldX, worldY, worldZ, roll, pitch, scale);
        placePart(BodyPart.HEAD, worldX, worldY, worldZ, headRoll, headPitch, scale);
        if (split) {
            placeArm(true, worldX, worldY, worldZ, pose, blend);
            placeArm(false, worldX, worldY, worldZ, pose, blend);
        } else if (infantry) {
            placePartFull(
                BodyPart.LEFT_ARM,
                worldX,
                worldY,
                worldZ,
                pose.forwardPosition(roll, blend),
                pose.offsetX(pitch, armSwing, blend),
                scale,
                0.0F,
                0.0F,
                0.0F,
                pose.pitch(blend)
            );
            placePartFull(
                BodyPart.RIGHT_ARM,
                worldX,
                worldY,
                worldZ,
                pose.sidePosition(roll, blend),
                pose.offsetY(pitch, armSwing, recoil, blend),
                scale,
                0.0F,
                0.0F,
                0.0F,
                pose.yaw(blend)
            );
        } else {
            placePart(BodyPart.LEFT_ARM, worldX, worldY, worldZ, roll * 0.45F, pitch + armSwing, scale);
            placePart(BodyPart.RIGHT_ARM, worldX, worldY, worldZ, rightArmRoll, rightArmPitch, scale);
        }
        // During a leap the legs tuck: left -24° and right -16.8°.
        float liftedLeg = leaper != null && leaper.airborne ? -24.0F : 0.0F;
        placePart(BodyPart.LEFT_LEG, worldX, worldY, worldZ, roll * 0.25F, -legSwing + liftedLeg, scale);
        placePart(BodyPart.RIGHT_LEG, worldX, worldY, worldZ, roll * 0.25F, legSwing + liftedLeg * 0.7F, scale);
        placePartFull(
            BodyPart.WEAPON,
            worldX,
            worldY,
            worldZ,
            infantry ? roll * pose.reach : rightArmRoll,
            infantry ? pose.offsetZ(pitch, armSwing, recoil, blend) : rightArmPitch,
            scale,
            getWeaponOffsetX(),
            getWeaponOffsetY(),
            getWeaponOffsetZ(),
            infantry ? pose.roll(blend) : 0.0F
        );
        if (type.isShieldbearer()) {
            placePartFull(
                BodyPart.SHIELD,
                worldX,
                worldY,
                worldZ,
                0.0F,
                0.0F,
                scale,
                SHIELD_OFFSET_X,
                SHIELD_OFFSET_Y,
                SHIELD_OFFSET_Z,
                0.0F
            );
        }
    }

    private boolean hasSplitForearms() {
        return parts.containsKey(BodyPart.LEFT_FOREARM)
            && parts.containsKey(BodyPart.RIGHT_FOREARM);
    }

    /**
     * The hand target is the weapon offset plus the pose's arm adjustment plus the per-type weapon
     * offset. A shield bearer's left hand is pinned to the shield instead. Both limbs are then
     * placed from the solved elbow.
     */
    private void placeArm(
        boolean left,
        float worldX,
        float worldY,
        float worldZ,
        WeaponPose pose,
        float blend
    ) {
        BodyPart shoulderPart = left ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM;
        BodyPart forearmPart =
            left ? BodyPart.LEFT_FOREARM : BodyPart.RIGHT_FOREARM;
        if (
            !parts.containsKey(shoulderPart) || !parts.containsKey(forearmPart)
        ) {
            return;
        }

        float handF =
            getPartOffsetX(BodyPart.WEAPON, true)
                + pose.armPitch(ModelPart.WEAPON, blend)
                + getWeaponOffsetX();
        float handH =
            getPartOffsetY(BodyPart.WEAPON, true)
                + pose.armYaw(ModelPart.WEAPON, blend)
                + getWeaponOffsetY();
        float handZ =
            getPartOffsetZ(BodyPart.WEAPON, true)
                + pose.armOffset(ModelPart.WEAPON, blend)
                + getWeaponOffsetZ();
        if (left) {
            pose.setLeftHandPosition(blend, handF, handH, handZ, hand);
            if (type.isShieldbearer()) {
                hand.set(
                    SHIELD_OFFSET_X,
                    PartStats.INSTANCE.widthOf(ModelPart.BODY)
                        + SHIELD_OFFSET_Y
                        + PartStats.scale(13.0F),
                    SHIELD_OFFSET_Z - PartStats.scale(1.5F)
                );
            }
        } else {
            pose.setRightHandPosition(blend, handF, handH, handZ, hand);
        }
        shoulder.set(
            getPartOffsetX(shoulderPart, true),
            getPartOffsetY(shoulderPart, true),
            getPartOffsetZ(shoulderPart, true)
        );
        solveElbow(
            shoulder,
            hand,
            getSize(shoulderPart),
            getSize(forearmPart),
            left,
            elbow
        );
        placeLimb(shoulderPart, shoulder, elbow, worldX, worldY, worldZ);
        placeLimb(forearmPart, elbow, hand, worldX, worldY, worldZ);
    }

    /**
     * Two-bone solver. The reach is clamped to what the bones can span, and the hand target is
     * moved onto that reach. Example: bone lengths 1 and 1 at distance 1.5 give projected 0.75 and
     * bend radius √(1 - 0.5625) ≈ 0.661.
     */
    private void solveElbow(
        Vector3 shoulderPoint,
        Vector3 targetPoint,
        float upperSize,
        float forearmSize,
        boolean left,
        Vector3 out
    ) {
        reachDir.set(targetPoint).sub(shoulderPoint);
        float distance = reachDir.len();
        if (distance < 0.0001F) {
            reachDir.set(0.0F, -1.0F, 0.0F);
            distance = 0.0001F;
        } else {
            reachDir.scl(1.0F / distance);
        }
        float maximumDistance = Math.max(
            0.0001F,
            upperSize + forearmSize - 0.001F
        );
        float minimumDistance = Math.abs(upperSize - forearmSize) + 0.001F;
        distance = MathUtils.clamp(distance, minimumDistance, maximumDistance);
        targetPoint.set(shoulderPoint).mulAdd(reachDir, distance);
        float projected =
            (upperSize * upperSize - forearmSize * forearmSize + distance * distance)
                / (distance * 2.0F);
        float circleRadius =
            (float)Math.sqrt(Math.max(0.0F, upperSize * upperSize - projected * projected));
        // The preferred bend direction has its component along the reach removed. If nothing is
        // left, a plain sideways axis is used.
        bendAxis.set(left ? -0.85F : 0.85F, -0.55F, -0.25F);
        bendAxis.mulAdd(reachDir, -bendAxis.dot(reachDir));
        if (bendAxis.len2() < 0.0001F) {
            bendAxis.set(left ? -1.0F : 1.0F, 0.0F, 0.0F);
        } else {
            bendAxis.nor();
        }
        out.set(shoulderPoint)
            .mulAdd(reachDir, projected)
            .mulAdd(bendAxis, circleRadius);
    }

    private void placeLimb(
        BodyPart part,
        Vector3 localStart,
        Vector3 localEnd,
        float worldX,
        float worldY,
        float worldZ
    ) {
        ModelInstance inst = parts.get(part);
        if (inst == null) {
            return;
        }

        toWorld(localStart, worldX, worldY, worldZ, forearmStart);
        toWorld(localEnd, worldX, worldY, worldZ, forearmEnd);
        forearmDir.set(forearmEnd).sub(forearmStart);
        if (forearmDir.len2() < 0.000001F) {
            return;
        }
        forearmDir.nor();
        // Turns the part's -Y axis onto the limb direction, then shifts by the bone length, so the
        // mesh hangs along the limb.
        forearmRotation.setFromCross(
            0.0F,
            -1.0F,
            0.0F,
            forearmDir.x,
            forearmDir.y,
            forearmDir.z
        );
        inst.transform
            .idt()
            .translate(forearmStart)
            .rotate(forearmRotation)
            .translate(0.0F, -getSize(part) * modelScale, 0.0F)
            .scale(modelScale, modelScale, modelScale);
    }

    /**
     * Same side/forward frame as placePartFull, scaled by modelScale.
     */
    private void toWorld(
        Vector3 localOffset,
        float worldX,
        float worldY,
        float worldZ,
        Vector3 out
    ) {
        float yaw = getHeading() * MathUtils.degreesToRadians;
        float forwardX = MathUtils.sin(yaw);
        float forwardZ = MathUtils.cos(yaw);
        float rightX = MathUtils.cos(yaw);
        float rightZ = -MathUtils.sin(yaw);
        out.set(
            worldX
                + (rightX * localOffset.x + forwardX * localOffset.z)
                    * modelScale,
            worldY + localOffset.y * modelScale,
            worldZ
                + (rightZ * localOffset.x + forwardZ * localOffset.z)
                    * modelScale
        );
    }

    private static float getSize(BodyPart part) {
        return switch (part) {
            case LEFT_ARM, RIGHT_ARM, LEFT_FOREARM, RIGHT_FOREARM ->
                PartStats.scale(8.0F);
            default -> PartStats.scale(8.0F);
        };
    }

    private void placePart(
        BodyPart part,
        float worldX,
        float worldY,
        float worldZ,
        float rotZ,
        float rotX,
        float scale
    ) {
        placeBasicPart(part, worldX, worldY, worldZ, rotZ, rotX, scale);
    }

    private void placeBasicPart(
        BodyPart part,
        float worldX,
        float worldY,
        float worldZ,
        float rotZ,
        float rotX,
        float scale
    ) {
        placePartFull(part, worldX, worldY, worldZ, rotZ, rotX, scale, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Combines the part's base offset, the infantry pose adjustment and the extra offset in the
     * heading frame. It then applies yaw, roll and pitch about the mount, and the pivot offset.
     * For non-infantry the weapon is turned an extra 180°.
     */
    private void placePartFull(
        BodyPart part,
        float worldX,
        float worldY,
        float worldZ,
        float rotZ,
        float rotX,
        float scale,
        float extraLocalX,
        float extraLocalY,
        float extraLocalZ,
        float extraRotY
    ) {
        ModelInstance inst = this.parts.get(part);
        if (inst == null) {
            return;
        }
        float yaw = getHeading() * MathUtils.degreesToRadians;
        float forwardX = MathUtils.sin(yaw);
        float forwardZ = MathUtils.cos(yaw);
        float rightX = MathUtils.cos(yaw);
        float rightZ = -MathUtils.sin(yaw);
        boolean hasPose = type.isGroundInfantry();
        WeaponPose pose = hasPose ? getWeaponPose() : null;
        float poseX = pose == null ? 0.0F : pose.armPitch(part.bone, attackBlend);
        float poseY = pose == null ? 0.0F : pose.armYaw(part.bone, attackBlend);
        float poseZ = pose == null ? 0.0F : pose.armOffset(part.bone, attackBlend);
        float ox = getPartOffsetX(part, hasPose);
        float oy = getPartOffsetY(part, hasPose);
        float oz = getPartOffsetZ(part, hasPose);
        float pivotX = getPartRotationX(part, hasPose);
        float pivotY = getPartRotationY(part, hasPose);
        float pivotZ = getPartRotationZ(part, hasPose);
        float yawDegrees = getHeading() + extraRotY + (part == BodyPart.WEAPON && !hasPose ? 180.0F : 0.0F);
        float translatedX = worldX
            + (rightX * (ox + poseX + extraLocalX) + forwardX * (oz + poseZ + extraLocalZ)) * modelScale;
        float translatedY = worldY + (oy + poseY + extraLocalY) * modelScale;
        float translatedZ = worldZ
            + (rightZ * (ox + poseX + extraLocalX) + forwardZ * (oz + poseZ + extraLocalZ)) * modelScale;
        inst.transform
            .idt()
            .translate(translatedX, translatedY, translatedZ)
            .rotate(Vector3.Y, yawDegrees)
            .rotate(Vector3.Z, rotZ)
            .rotate(Vector3.X, rotX)
            .translate(
                pivotX * modelScale,
                pivotY * modelScale,
                pivotZ * modelScale
            )
            .scale(scale, scale, scale);
    }

    /**
     * Infantry (partModel true) read offsets from PartStats, except the weapon, which has fixed
     * offsets. Others use the BodyPart constants.
     */
    private static float getPartOffsetX(
        BodyPart part,
        boolean partModel
    ) {
        if (!partModel) {
            return part.offsetX;
        }
        return part == BodyPart.WEAPON
            ? 0.0F
            : PartStats.INSTANCE.offsetOf(
                part.bone
            );
    }

    private static float getPartOffsetY(
        BodyPart part,
        boolean partModel
    ) {
        if (!partModel) {
            return part.offsetY;
        }
        return part == BodyPart.WEAPON
            ? 0.359375F
            : PartStats.INSTANCE.widthOf(
                part.bone
            );
    }

    private static float getPartOffsetZ(
        BodyPart part,
        boolean partModel
    ) {
        if (!partModel) {
            return part.offsetZ;
        }
        return part == BodyPart.WEAPON
            ? 0.15625F
            : PartStats.INSTANCE.spreadOf(
                part.bone
            );
    }

    private static float getPartRotationX(
        BodyPart part,
        boolean partModel
    ) {
        return partModel
            ? PartStats.INSTANCE.baseOffset()
            : part.rotationX;
    }

    private static float getPartRotationY(
        BodyPart part,
        boolean partModel
    ) {
        return partModel
            ? PartStats.INSTANCE.offsetWith(part.bone, null)
            : part.rotationY;
    }

    private static float getPartRotationZ(
        BodyPart part,
        boolean partModel
    ) {
        return partModel
            ? PartStats.INSTANCE.baseWidth()
            : part.rotationZ;
    }

    private float getWeaponOffsetX() {
        return switch (type) {
            case PARAMILITARY -> 0.0F;
            case BULWARK -> 0.01F;
            case RIOTER -> 0.0F;
            case PUNK -> 0.0F;
            case DRONE -> -0.14F;
            default -> 0.0F;
        };
    }

    private float getWeaponOffsetY() {
        return switch (type) {
            case PARAMILITARY -> 0.0F;
            case BULWARK -> 0.015F;
            case RIOTER -> 0.0F;
            case PUNK -> 0.02F;
            case DRONE -> -0.28F;
            default -> 0.0F;
        };
    }

    private float getWeaponOffsetZ() {
        return switch (type) {
            case PARAMILITARY -> 0.02F;
            case BULWARK -> 0.035F;
            case RIOTER -> -0.06F;
            case PUNK -> -0.08F;
            case DRONE -> 0.12F;
            case CRAWLER -> -0.08F;
            case ASSASSIN -> -0.04F;
            default -> 0.0F;
        };
    }

    /**
     * Rioters and shield bearers carry one-handed; every other type uses the rifle pose.
     */
    private WeaponPose getWeaponPose() {
        return type != EnemyType.RIOTER && !type.isShieldbearer()
            ? WeaponPose.RIFLE
            : WeaponPose.ONE_HANDED;
    }

    private void setInstanceTransform(
        ModelInstance inst,
        float worldX,
        float worldY,
        float worldZ,
        float rotZ,
        float rotX,
        float scale
    ) {
        inst.transform.idt().translate(worldX, worldY, worldZ)
            .rotate(Vector3.Y, getHeading())
            .rotate(Vector3.Z, rotZ)
            .rotate(Vector3.X, rotX)
            .scale(scale, scale, scale);
    }

    /**
     * Half-sine over 0.22 s. Example: 0.11 s left gives sin(π/2) = 1, the peak.
     */
    private float getSwingAmount() {
        return swingTimer <= 0.0F
            ? 0.0F
            : MathUtils.sin(swingTimer / 0.22F * MathUtils.PI);
    }

    private float getFlinchAmount() {
        return flinchTimer <= 0.0F
            ? 0.0F
            : MathUtils.sin(flinchTimer / 0.16F * MathUtils.PI);
    }

    /**
     * Stored heading plus 180 for non-infantry; models and anchors use this value.
     */
    public float getHeading() {
        return heading + (type.isGroundInfantry() ? 0.0F : 180.0F);
    }

    /**
     * Frame-rate independent blend. Example: delta 0.05 gives 1 - e^-0.425 ≈ 0.346. A zero moveDir
     * falls back to the current heading.
     */
    private void updateSteering(float delta, boolean hunting) {
        if (moveDir.len2() <= ARRIVAL_EPSILON_SQ) {
            writeForwardVector(moveDir);
        } else {
            moveDir.nor();
        }
        float blend =
            1.0F - (float)Math.exp(-8.5F * Math.max(0.0F, delta));
        steerToward(moveDir.x, moveDir.z, blend);
        turnToward(forward.x, forward.z, delta, hunting);
        updateLookDir(hunting);
    }

    /**
     * Blends 64% of forward into the heading, or 82% when hunting. If the result differs from
     * forward by more than about 81° (dot < 0.16), it snaps to forward.
     */
    private void updateLookDir(boolean hunting) {
        float yaw = heading * MathUtils.degreesToRadians;
        float sourceX = MathUtils.sin(yaw);
        float sourceZ = MathUtils.cos(yaw);
        float blend = hunting ? 0.82F : 0.64F;
        lookDir.set(
            sourceX * (1.0F - blend) + forward.x * blend,
            0.0F,
            sourceZ * (1.0F - blend) + forward.z * blend
        );
        if (lookDir.len2() <= ARRIVAL_EPSILON_SQ) {
            lookDir.set(forward);
        } else {
            lookDir.nor();
        }
        if (lookDir.x * forward.x + lookDir.z * forward.z < 0.16F) {
            lookDir.set(forward);
        }
    }

    private void steerToward(
        float dirX,
        float dirZ,
        float blend
    ) {
        float lengthSq = dirX * dirX + dirZ * dirZ;
        if (lengthSq <= ARRIVAL_EPSILON_SQ) {
            return;
        }
        float invLength = 1.0F / (float)Math.sqrt(lengthSq);
        dirX *= invLength;
        dirZ *= invLength;
        blend = MathUtils.clamp(blend, 0.0F, 1.0F);
        forward.set(
            forward.x + (dirX - forward.x) * blend,
            0.0F,
            forward.z + (dirZ - forward.z) * blend
        );
        if (forward.len2() <= ARRIVAL_EPSILON_SQ) {
            forward.set(dirX, 0.0F, dirZ);
        } else {
            forward.nor();
        }
    }

    private void writeForwardVector(Vector3 out) {
        float yaw = heading * MathUtils.degreesToRadians;
        out.set(MathUtils.sin(yaw), 0.0F, MathUtils.cos(yaw));
    }

    /**
     * Turns by at most rate × tick degrees along the shorter way. Example: heading 170, target
     * -170 and tick 0.05 give diff +20 and step 11, which wraps to -179.
     */
    private void turnToward(
        float dirX,
        float dirZ,
        float tick,
        boolean hunting
    ) {
        if (dirX * dirX + dirZ * dirZ <= ARRIVAL_EPSILON_SQ || tick <= 0.0F) {
            return;
        }
        float target =
            MathUtils.atan2(dirX, dirZ) * MathUtils.radiansToDegrees;
        float turnRate = hunting ? HUNT_TURN_SPEED : 220.0F;
        float step = turnRate * tick;
        float diff = angleDiff(heading, target);
        heading = wrapAngle(heading + MathUtils.clamp(diff, -step, step));
    }

    /**
     * Signed shortest difference in [-180, 180). Example: from 170 to -170 is (200 mod 360) - 180
     * = +20.
     */
    private static float angleDiff(float from, float to) {
        float diff = (to - from + 540.0F) % 360.0F;
        if (diff < 0.0F) {
            diff += 360.0F;
        }
        return diff - 180.0F;
    }

    private static float wrapAngle(float angle) {
        float wrapped = (angle + 180.0F) % 360.0F;
        if (wrapped < 0.0F) {
            wrapped += 360.0F;
        }
        return wrapped - 180.0F;
    }

    /**
     * Turns instantly and sets forward to the same direction.
     */
    private void faceVector(float dirX, float dirZ) {
        if (dirX * dirX + dirZ * dirZ <= ARRIVAL_EPSILON_SQ) {
            return;
        }
        heading = wrapAngle(
            MathUtils.atan2(dirX, dirZ) * MathUtils.radiansToDegrees
        );
        steerToward(dirX, dirZ, 1.0F);
    }
}
