/*
 * A turret that can take damage and be healed, built from a fixed base model and a head that turns
 * toward targets. update runs one of three modes chosen by the layout's ammoType. SLOW spins the
 * head and pulses a slow over all enemies in range. REPAIR turns toward the most damaged ally and
 * heals it. Every other type picks an enemy by priority, turns until aimed, and when the cooldown
 * has run out adds its shot to the passed-in effect and projectile lists. The head level selects
 * the model, muzzle points and reload time, while level scales range. Stun and slow timers are
 * counted down separately by tickStatus.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import de.elroren.losthopelesstd.internal.TurretType.AmmoType;

import java.util.ArrayList;
import java.util.List;

public final class Tower2 implements Combatant {
    private static final float MAX_HEALTH = 130f;
    public final int gridX;
    public final int gridY;
    public final Vector3 position;
    /**
     * rayHit receives each raw intersection, and lastHit keeps the one chosen in hitTest.
     */
    private final Vector3 rayHit = new Vector3();
    private final Vector3 lastHit = new Vector3();
    private ModelInstance baseInstance;
    private ModelInstance headInstance;
    /**
     * Supplies the layout stats plus, for each head level, the model, the muzzle offsets and the
     * reload time.
     */
    public final VoxelModelSet definition;
    private float baseY;
    private float health = MAX_HEALTH;
    /**
     * Counts down by delta each update. A shot is allowed once it is at or below zero.
     */
    private float cooldown;
    /**
     * A positive stunTime makes update return at once. slowTime is read only by isFree.
     */
    public float stunTime;
    public float slowTime;
    private float yaw;
    private float pitch;
    /**
     * Selects which muzzle offset getMuzzle uses. It rises by one with each shot and resets on a
     * head upgrade.
     */
    private int shotCount;
    public int level = 1;
    public int headLevel = 1;
    public TargetPriority priority = TargetPriority.FIRST;
    public boolean alive = true;

    public Tower2(int gridX, int gridY, Vector3 position, Model baseModel, float baseOffset,
                  float baseY, VoxelModelSet definition) {
        this.gridX = gridX;
        this.gridY = gridY;
        // The passed vector itself is kept, not a copy.
        this.position = position;
        baseInstance = new ModelInstance(baseModel);
        // Built from the parameter because the definition field is only assigned on the next line.
        headInstance = new ModelInstance(definition.getModel(headLevel));
        this.definition = definition;
        this.baseY = baseY;
        baseInstance.transform.setToTranslation(position.x, baseOffset, position.z);
        headInstance.transform.setToTranslation(position.x, this.baseY, position.z);
        // The first shot comes after half a reload. For example, a reload of 2 gives a first shot
        // after 1.
        cooldown = getCooldown() * 0.5f;
    }

    public void update(float delta, List<Enemy> enemies, List<Combatant> combatants, List<Chaser> chasers,
                       List<Puff> puffs, List<Tuft> tufts, List<Segment> segments, List<Ripple> ripples,
                       List<Missile> missiles, BillboardRenderer fx, SpatialSoundQueue sounds) {
        // A stunned tower neither turns nor counts down its cooldown.
        if (!alive || stunTime > 0f) {
            return;
        }
        // Decremented before the mode split so all modes share it. It keeps falling while no
        // target exists, so the tower fires as soon as it is aimed at a new one.
        cooldown -= delta;
        if (definition.layout.ammoType == AmmoType.SLOW) {
            // The head spins 44 degrees per unit of delta whether or not enemies are near.
            yaw = (yaw + delta * 44f) % 360f;
            pitch = 0f;
            updateTransform();
            // The spin above still runs during cooldown.
            if (cooldown > 0f) {
                return;
            }
            float range = getRange();
            float rangeSq = range * range;
            for (Enemy enemy : enemies) {
                // Every targetable enemy in range is slowed in one pulse, using layout.pitch and
                // layout.spinSpeed as the slow values.
                if (enemy.alive && canTarget(enemy) && distanceSq2D(position, enemy.position) <= rangeSq) {
                    enemy.applySlow(definition.layout.ammoType == AmmoType.SLOW ? definition.layout.pitch : 1.0f,
                            definition.layout.ammoType == AmmoType.SLOW ? definition.layout.spinSpeed : 0.0f);
                }
            }
            ripples.add(new Ripple(new Vector3(position.x, baseY + 0.06f, position.z), range,
                    definition.layout.effectDuration));
            if (sounds != null) sounds.requestSoundWithVolume(SoundEffect.SLOW, position, 1.0f);
            // One full reload per pulse, even when no enemy was in range.
            cooldown = getCooldown();
            return;
        }
        if (definition.layout.ammoType == AmmoType.REPAIR) {
            Combatant bestAlly = null;
            float bestHealth = 1f;
            float bestDistance = Float.MAX_VALUE;
            float range = getRange();
            float rangeSq = range * range;
            for (Combatant c : combatants) {
                if (!c.isAlive() || c.getMaxHealth() <= 0f) continue;
                if (c.getHealth() >= c.getMaxHealth() - 0.01f) continue;
                c.copyPosition(aimScratch);
                float d = distanceSq2D(position, aimScratch);
                if (d > rangeSq) continue;
                float value = c.getHealth() / c.getMaxHealth();
                // The lowest health fraction wins, and a tie goes to the nearer ally. For example,
                // 0.5 at distance² 9 loses to 0.5 at distance² 4.
                if (value < bestHealth || (value == bestHealth && d < bestDistance)) {
                    bestAlly = c;
                    bestHealth = value;
                    bestDistance = d;
                }
            }
            if (bestAlly != null) {
                bestAlly.copyPosition(aimScratch);
                // Aims 0.32 below the ally's reported point, but never lower than 0.35.
                aimScratch.y = Math.max(0.35f, aimScratch.y - 0.32f);
                // The head keeps turning during cooldown, so it is already on target when the
                // reload ends.
                boolean aimed = rotateTowards(aimScratch, delta);
                if (cooldown <= 0f && aimed) {
                    Vector3 muzzle = getMuzzle(shotCount++);
                    segments.add(new Segment(muzzle, aimScratch, definition.layout.effectDuration));
                    // The layout's damage value is used as the heal amount.
                    bestAlly.heal(definition.layout.damage);
                    if (sounds != null) {
                        // getMuzzle(shotCount - 1) recomputes the muzzle point of the shot just
                        // fired.
                        sounds.requestSoundWithVolume(SoundEffect.REPAIR, getMuzzle(shotCount - 1), 1.0f);
                    }
                    cooldown = getCooldown();
                }
            }
            return;
        }
        Enemy best = null;
        // Holds the chosen enemy's squared distance for tie-breaks, whatever the priority.
        float bestValue = Float.MAX_VALUE;
        float range = getRange();
        float rangeSq = range * range;
        for (Enemy enemy : enemies) {
            if (!enemy.alive || !canTarget(enemy)) {
                continue;
            }
            float distanceSq = distanceSq2D(position, enemy.position);
            if (distanceSq > rangeSq) {
                continue;
            }
            boolean choose;
            // The first enemy in range is taken outright. The final else covers FIRST and any
            // other priority: the smaller getPathLength wins, and a tie goes to the nearer enemy.
            if (best == null) {
                choose = true;
            } else if (priority == TargetPriority.NEAREST) {
                choose = distanceSq < bestValue;
            } else if (priority == TargetPriority.STRONGEST) {
                choose = enemy.maxHealth > best.maxHealth || (enemy.maxHealth == best.maxHealth && distanceSq < bestValue);
            } else if (priority == TargetPriority.MOST_HP) {
                choose = enemy.health > best.health || (enemy.health == best.health && distanceSq < bestValue);
            } else if (priority == TargetPriority.LOW_HP) {
                choose = enemy.health < best.health || (enemy.health == best.health && distanceSq < bestValue);
            } else {
                choose = enemy.getPathLength() < best.getPathLength()
                        || (enemy.getPathLength() == best.getPathLength() && distanceSq < bestValue);
            }
            if (choose) {
                best = enemy;
                bestValue = distanceSq;
            }
        }
        if (best == null) {
            return;
        }
        final Enemy target = best;
        Vector3 aimPoint;
        // Mortars aim at a predicted ground point. Every other type aims at the target's current
        // top.
        if (definition.layout.ammoType == AmmoType.MORTAR) {
            aimPoint = aimAt(getMuzzle(shotCount), target);
        } else {
            targetPoint.set(target.position.x, target.getTopHeight(), target.position.z);
            aimPoint = targetPoint;
        }
        boolean aimed = rotateTowards(aimPoint, delta);
        // Firing needs both an expired cooldown and an aim within the tolerance of rotateTowards.
        if (cooldown <= 0 && aimed) {
            int shot = shotCount++;
            Vector3 muzzle = getMuzzle(shot);
            // Shots aim at the target's current top point, not the predicted one.
            Vector3 endpoint = new Vector3(target.position.x, target.getTopHeight(), target.position.z);
            if (definition.layout.ammoType == AmmoType.LASER) {
                // Damage is dealt right away through takeDamageFrom, with the muzzle as its
                // source.
                missiles.add(new Missile(muzzle, endpoint, definition.layout.effectDuration));
                target.takeDamageFrom(definition.layout.damage, muzzle);
                fx.addDebris(endpoint);
            } else if (definition.layout.ammoType == AmmoType.FLAME) {
                applyFlame(enemies, muzzle, endpoint, fx);
            } else if (definition.layout.ammoType == AmmoType.TESLA) {
                List<Enemy> hit = new ArrayList<>();
                Vector3 from = new Vector3(muzzle);
                Vector3 to = new Vector3(muzzle);
                float power = definition.layout.damage;
                int jump = 0;
                // Jump 0 is the primary target, and each later jump adds one more enemy, so up to
                // chainJumps + 1 enemies are hit, each at most once.
                for (Enemy current = target; current != null && jump <= definition.layout.chainJumps; jump++) {
                    // Ground enemies are struck at 62% of their top height, but no lower than
                    // 0.45. Airborne enemies are struck at the top.
                    float endpointHeight = current.isAirborne()
                            ? current.getTopHeight()
                            : Math.max(0.45000002f, current.getTopHeight() * 0.62f);
                    Vector3 electricEndpoint = new Vector3(current.position.x, endpointHeight, current.position.z);
                    // from moves to each struck point, so every arc starts where the last one
                    // ended.
                    tufts.add(new Tuft(from, electricEndpoint, jump));
                    current.takeDamage(power);
                    hit.add(current);
                    from.set(electricEndpoint);
                    to.set(electricEndpoint);
                    // After the last allowed jump, the loop stops before decaying power or
                    // searching again.
                    if (jump >= definition.layout.chainJumps) break;
                    // Each jump keeps 68% of the previous damage. For example, 100 gives 100, then
                    // 68, then 46.24.
                    power *= 0.68f;
                    Enemy next = null;
                    float nextDistance = Float.MAX_VALUE;
                    // Chain reach is layout.chainRange, squared to match distanceSq2D. The next target
                    // is the nearest unhit enemy within that reach of the last one struck.
                    float chainRangeSq = definition.layout.chainRange * definition.layout.chainRange;
                    for (Enemy e : enemies) {
                        if (!e.alive || !canTarget(e) || hit.contains(e)) continue;
                        float d = distanceSq2D(to, e.position);
                        if (d <= chainRangeSq && d < nextDistance) {
                            next = e;
                            nextDistance = d;
                        }
                    }
                    current = next;
                }
            } else if (definition.layout.ammoType == AmmoType.MORTAR) {
                Vector3 lobMuzzle = getMuzzle(shot);
                // This call overwrites the shared aimPoint the local aimPoint refers to, so aimAt is
                // evaluated again from the same muzzle.
                Vector3 lobAim = aimAt(lobMuzzle, target);
                chasers.add(new Chaser(lobMuzzle, lobAim, definition.layout.damage, definition.layout.projectileSpeed,
                        definition.layout.tailLength, definition.layout.spinSpeed, definition.layout.isAntiAir(), null));
            } else {
                // Every remaining ammo type fires a chasing projectile.
                fireProjectile(definition.layout, definition.layout.damage, muzzle, endpoint, target, puffs, chasers);
            }
            if (sounds != null) sounds.requestSoundWithVolume(SoundEffect.soundOfTower(definition.layout), getMuzzle(shotCount - 1), 1.0f);
            cooldown = getCooldown();
        }
    }

    /**
     * A projectile shot of the layout's kind with the given damage: the muzzle flash toward the aim
     * point and a round that chases the target. The Command Post's volleys fire through here too.
     */
    static void fireProjectile(TurretType layout, float damage, Vector3 muzzle, Vector3 aim, Enemy target,
                               List<Puff> puffs, List<Chaser> chasers) {
        Vector3 direction = new Vector3(aim).sub(muzzle);
        // A near-zero direction is not normalized. The flash then has zero length. Otherwise it
        // reaches puffLength along the aim.
        Vector3 endpointValue = direction.len2() <= 0.0001f
                ? new Vector3(muzzle)
                : new Vector3(muzzle).mulAdd(direction.nor(), layout.puffLength);
        puffs.add(new Puff(muzzle, endpointValue, layout.effectDuration));
        Chaser chaser = new Chaser(muzzle, target, damage, layout.launchSpeed, layout.projectileSpeed, layout.acceleration,
                layout.tailLength, layout.smokeTrail, layout.isAntiAir());
        // Only the ROCKET and CANNON layouts mark their round as immediate.
        chaser.immediate = layout == TurretType.ROCKET || layout == TurretType.CANNON;
        chasers.add(chaser);
    }

    // Damages every enemy inside the flame cone, or within splash range of the aimed point.
    private void applyFlame(List<Enemy> enemies, Vector3 muzzle, Vector3 endpoint, BillboardRenderer fx) {
        Vector3 direction = new Vector3(endpoint).sub(muzzle);
        // If the muzzle sits on the endpoint, nothing is drawn or damaged.
        if (direction.len2() <= 0.0001f) {
            return;
        }
        direction.nor();
        float coneRange = getRange();
        fx.addSplash(muzzle, direction, coneRange);
        float dirX = direction.x;
        float dirZ = direction.z;
        float flatLength = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        // A purely vertical aim returns after the splash effect has been added.
        if (flatLength <= 0.0001f) {
            return;
        }
        float normX = dirX / flatLength;
        float normZ = dirZ / flatLength;
        float coneRangeSq = coneRange * coneRange;
        // layout.pitch serves as the cone's half-angle in degrees, and layout.spinSpeed as the
        // splash radius around the endpoint.
        float minCos = MathUtils.cosDeg(definition.layout.pitch);
        float splash = definition.layout.spinSpeed;
        for (Enemy enemy : enemies) {
            if (!enemy.alive || !canTarget(enemy)) continue;
            float dx = enemy.position.x - muzzle.x;
            float dz = enemy.position.z - muzzle.z;
            float distanceSq = dx * dx + dz * dz;
            if (distanceSq > coneRangeSq) continue;
            float distance = (float) Math.sqrt(distanceSq);
            if (distance <= 0.0001f) {
                // An enemy on the muzzle takes full damage with no angle test.
                enemy.takeDamage(definition.layout.damage);
                continue;
            }
            // Outside the cone, an enemy is still hit if it lies within the splash radius of the
            // endpoint.
            if ((dx * normX + dz * normZ) / distance < minCos) {
                float ex = enemy.position.x - endpoint.x;
                float ez = enemy.position.z - endpoint.z;
                if (ex * ex + ez * ez > splash * splash) {
                    continue;
                }
            }
            // Damage scales from 100% at the muzzle down to 72% at the edge of range. For example,
            // range 4 and distance 1 give a falloff of 0.75, which scales damage by 0.93.
            float falloff = MathUtils.clamp(1.0f - distance / coneRange, 0f, 1f);
            enemy.takeDamage(definition.layout.damage * (0.72f + falloff * 0.28f));
        }
    }

    private Vector3 getMuzzle(int shot) {
        // Offsets are in head model space and are moved by the current head transform, so the
        // result follows the latest updateTransform.
        return new Vector3(definition.getMuzzleX(headLevel, shot),
                definition.getMuzzleY(headLevel, shot),
                definition.getMuzzleZ(headLevel, shot))
                .mul(headInstance.transform);
    }

    public float getRange() {
        return rangeAtLevel(level);
    }

    public float rangeAtLevel(int targetLevel) {
        // Range grows 22% per level above 1. For example, base 5 at level 3 gives 5 × 1.44 = 7.2.
        // Levels of 1 or below use the base range.
        return definition.layout.range * (1.0f + Math.max(0, targetLevel - 1) * 0.22f);
    }

    // Refines the predicted impact point using the travel time to the previous guess.
    private Vector3 aimAt(Vector3 muzzle, Enemy target) {
        // Starts from the current position, then refines three times, using horizontal distance
        // divided by projectile speed as the look-ahead time. The speed floor of 0.1 keeps the
        // division finite. It returns the shared aimPoint field itself.
        target.getLookAheadPoint(0f, aimPoint);
        float speed = Math.max(0.1f, definition.layout.projectileSpeed);
        for (int i = 0; i < 3; i++) {
            float dx = aimPoint.x - muzzle.x;
            float dz = aimPoint.z - muzzle.z;
            target.getLookAheadPoint((float) Math.sqrt(dx * dx + dz * dz) / speed, aimPoint);
        }
        aimPoint.y = 0.38000003f;
        return aimPoint;
    }

    /**
     * Reload time depends on the head level, not on the base level.
     */
    private float getCooldown() { return definition.getReloadTime(headLevel); }

    @Override
    public boolean hitTest(Ray ray, Vector3 hit) {
        if (!alive) {
            return false;
        }
        boolean found = false;
        float best = Float.MAX_VALUE;
        // Distances are squared distances from the ray origin, or -1 on a miss. A head hit closer
        // than the base hit replaces it.
        float distance = intersectDistance(ray, baseInstance, rayHit);
        if (distance >= 0f) {
            found = true;
            best = distance;
            lastHit.set(rayHit);
        }
        distance = intersectDistance(ray, headInstance, rayHit);
        if (distance >= 0f && distance < best) {
            found = true;
            lastHit.set(rayHit);
        }
        if (found) {
            hit.set(lastHit);
        }
        return found;
    }

    @Override
    public boolean isAlive() {
        return alive;
    }

    @Override
    public int getGridX() {
        return gridX;
    }

    @Override
    public int getGridY() {
        return gridY;
    }

    @Override
    public float getHealth() {
        return health;
    }

    @Override
    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    @Override
    public void copyPosition(Vector3 destination) {
        // The reported point is 0.62 above baseY.
        destination.set(position.x, baseY + 0.62f, position.z);
    }

    public TurretType getDefinition() {
        return definition.layout;
    }

    public void setPriority(TargetPriority priority) {
        // null falls back to FIRST.
        this.priority = priority == null ? TargetPriority.FIRST : priority;
    }

    public boolean canAttack() {
        return definition.layout.ammoType != AmmoType.REPAIR && definition.layout.ammoType != AmmoType.SLOW;
    }

    public void upgradeModel(int level, Model model, float baseOffset, float baseY) {
        // Dead towers are ignored, and so are levels that do not increase.
        if (!alive || level <= this.level) {
            return;
        }
        this.level = level;
        baseInstance = new ModelInstance(model);
        baseInstance.transform.setToTranslation(position.x, baseOffset, position.z);
        this.baseY = baseY;
        // The head is rebuilt so it sits on the new baseY.
        updateTransform();
    }

    public void upgradeHead(int tier) {
        if (!alive || tier <= headLevel) {
            return;
        }
        // The head tier is capped at 3. For example, upgradeHead(5) from level 1 gives 3.
        headLevel = Math.min(tier, 3);
        headInstance = new ModelInstance(definition.getModel(headLevel));
        updateTransform();
        shotCount = 0;
        // Cooldown may only shrink to the new reload time, never grow.
        cooldown = Math.min(cooldown, getCooldown());
    }

    private boolean canTarget(Enemy enemy) {
        // Airborne enemies are targetable only by anti-air layouts.
        return !enemy.isAirborne() || definition.layout.isAntiAir();
    }

    private boolean rotateTowards(Vector3 target, float delta) {
        float dx = target.x - position.x;
        // Elevation is measured from the rest height of muzzle 0, not from the base.
        float dy = target.y - (baseY + definition.getMuzzleY(headLevel, 0));
        float dz = target.z - position.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // atan2(dx, dz) makes yaw 0 face +Z. Pitch is the negated elevation, clamped between
        // minPitch and maxPitch. CHAIN heads stay level.
        float desiredYaw = MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees;
        float desiredPitch = definition.layout.ammoType == AmmoType.TESLA
                ? 0f
                : MathUtils.clamp(-MathUtils.atan2(dy, horizontal) * MathUtils.radiansToDegrees,
                definition.layout.minPitch, definition.layout.maxPitch);
        // A negative delta is treated as zero, so the head never turns backwards.
        yaw = stepAngle(yaw, desiredYaw, getTurnSpeed() * Math.max(0f, delta));
        pitch = moveTowards(pitch, desiredPitch, getPitchSpeed() * Math.max(0f, delta));
        updateTransform();
        float yawError = Math.abs(angleDelta(yaw, desiredYaw));
        float pitchError = Math.abs(pitch - desiredPitch);
        // Counts as aimed when within 4.5 degrees of yaw and 3.2 degrees of pitch.
        return yawError <= 4.5f && pitchError <= 3.2f;
    }

    private void updateTransform() {
        // Rebuilt from identity each time: translate, then yaw about Y, then pitch about X in the
        // turned frame.
        headInstance.transform.idt()
                .translate(position.x, baseY, position.z)
                .rotate(Vector3.Y, yaw)
                .rotate(Vector3.X, pitch);
    }

    private float getTurnSpeed() {
        // Degrees per unit of delta. getPitchSpeed uses 72% of this, so MG pitches at 374.4.
        switch (definition.layout) {
            case MG: return 520f;
            case FLAMETHROWER: return 420f;
            case TESLA:
            case REPAIR:
            case LASER: return 360f;
            case ROCKET: return 290f;
            case CANNON: return 210f;
            case MORTAR: return 145f;
            default: return 260f;
        }
    }

    private float getPitchSpeed() {
        return getTurnSpeed() * 0.72f;
    }

    private static float stepAngle(float current, float target, float maxStep) {
        float delta = angleDelta(current, target);
        // For example, stepAngle(170, -170, 5) finds a delta of 20 across the wrap and returns
        // 175.
        return normalizeAngle(current + MathUtils.clamp(delta, -maxStep, maxStep));
    }

    private static float moveTowards(float current, float target, float maxStep) {
        float delta = target - current;
        // Snaps exactly to the target once it is within one step.
        return Math.abs(delta) <= maxStep ? target : current + Math.signum(delta) * maxStep;
    }

    private static float angleDelta(float current, float target) {
        // Java's % keeps the sign of the dividend, hence the correction. The result lies in [-180,
        // 180).
        float delta = (target - current + 540f) % 360f;
        if (delta < 0f) {
            delta += 360f;
        }
        return delta - 180f;
    }

    private static float normalizeAngle(float value) {
        // For example, 190 becomes 370 % 360 = 10, which returns -170.
        float result = (value + 180f) % 360f;
        if (result < 0f) {
            result += 360f;
        }
        return result - 180f;
    }

    private static float intersectDistance(Ray ray, ModelInstance instance, Vector3 hit) {
        // Squared distance is enough here because it is only compared.
        return RayPicker.intersect(instance, ray, hit) ? ray.origin.dst2(hit) : -1f;
    }

    @Override
    public void render(TintedModelBatch batch, Environment environment) {
        if (!alive) {
            return;
        }
        batch.render(baseInstance, environment);
        batch.render(headInstance, environment);
    }

    @Override
    public void addToBatch(WireframeRenderer batch) {
        if (!alive) {
            return;
        }
        batch.drawSilhouette(baseInstance);
        batch.drawSilhouette(headInstance);
    }

    @Override
    public void addToOverlay(WireframeRenderer overlay) {
        if (!alive) {
            return;
        }
        overlay.drawEdges(baseInstance);
        overlay.drawEdges(headInstance);
    }

    @Override
    public void heal(float amount) {
        if (!alive || amount <= 0f) return;
        health = Math.min(MAX_HEALTH, health + amount);
    }

    @Override
    public void damage(float amount) {
        health -= amount;
        if (health <= 0f) {
            health = 0f;
            alive = false;
        }
    }

    public void tickStatus(float delta) {
        // Both timers are floored at zero.
        stunTime = Math.max(0f, stunTime - delta);
        slowTime = Math.max(0f, slowTime - delta);
    }

    public void applyStatus(float stun, float slow) {
        // New values replace the old ones rather than adding to them. Stun is clamped to 0–1.5,
        // slow to 0–6, and non-finite input becomes 0.
        stunTime = Float.isFinite(stun) ? MathUtils.clamp(stun, 0f, 1.5f) : 0f;
        slowTime = Float.isFinite(slow) ? MathUtils.clamp(slow, 0f, 6f) : 0f;
        // Slow lasts at least as long as stun. For example, stun 1.2 and slow 0.5 give a slow of
        // 1.2.
        slowTime = Math.max(stunTime, slowTime);
    }

    public boolean isFree() {
        // Because slow lasts at least as long as stun once applyStatus has run, a free tower is
        // not stunned then either.
        return alive && slowTime <= 0f;
    }

    /**
     * Scratch vectors reused across calls, so any vector returned from aimAt is overwritten by the
     * next call.
     */
    private final Vector3 targetPoint = new Vector3();
    private final Vector3 aimScratch = new Vector3();
    private final Vector3 aimPoint = new Vector3();

    /**
     * Horizontal only, with y ignored, so height never affects range checks.
     */
    private static float distanceSq2D(Vector3 a, Vector3 b) {
        float dx = a.x - b.x;
        float dz = a.z - b.z;
        return dx * dx + dz * dz;
    }
}
