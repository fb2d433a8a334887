/*
 * Simulates one projectile, either a homing shot that chases a live enemy's top point each frame
 * or an arcing shell that lerps from its launch point to a fixed landing point along a sine-shaped
 * height bump. If the homing target dies, the shot flies straight on along its last heading for a
 * limited distance and time, sweeping each frame's path segment for the earliest enemy it touches.
 * update is the per-frame driver and returns true once the projectile is finished. Hits go through
 * strike, which either damages one enemy or calls scanArea for falloff area damage when radius is
 * above zero, and every positive damage amount is passed to the optional listener. The trail, tail
 * and colour getters read the shared position and the unit heading in velocity.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

public final class Chaser {
    public final Vector3 position;
    /**
     * Launch point; the arc interpolates from here towards endPos.
     */
    private final Vector3 basePos = new Vector3();
    /**
     * Position before the latest step; it is the start of the swept hit segment and the damage
     * source passed to takeDamageFrom.
     */
    private final Vector3 prevPos = new Vector3();
    /**
     * Last known top point of the target, refreshed every homing step and used to size the
     * straight flight after the target dies.
     */
    private final Vector3 targetPos = new Vector3();
    /**
     * Landing point for arcs; for other shots it is set to the impact point when an area hit
     * happens, and it is the centre of scanArea.
     */
    private final Vector3 endPos = new Vector3();
    /**
     * Unit heading rather than a speed; setHeading leaves it unnormalised and near zero when the
     * given direction is too short.
     */
    private final Vector3 velocity = new Vector3();
    private final Vector3 trailPos = new Vector3();
    private final Vector3 hitPoint = new Vector3();
    private final Vector3 candidatePos = new Vector3();
    private final Vector3 closestPoint = new Vector3();
    private final Enemy entity;
    private final Soldier listener;
    private final float damage;
    private final float maxSpeed;
    private final float accel;
    private final float tailLength;
    private final float smokeTrail;
    public float radius;
    private final float arcLength;
    private final float arcHeight;
    private final boolean arcing;
    private final boolean hitsAir;
    private float currentSpeed;
    private float elapsed;
    private float cooldown;
    private float traveled;
    /**
     * Negative means the lost-target flight has not started yet; after that it holds the distance
     * still allowed.
     */
    private float remaining = -1f;
    /**
     * When true, single-target hits use takeDamage instead of the directional takeDamageFrom.
     */
    boolean immediate;
    public boolean hidden;
    /**
     * Set once an area burst has been resolved; together with radius it keeps hasCharge true after
     * impact.
     */
    private boolean arrived;

    /** Zielsuchendes Geschoss ohne Schadensmeldung. */
    public Chaser(Vector3 start, Enemy enemy, float damage, float speed, float maxSpeed,
                  float accel, float tailLength, float smokeTrail, boolean hitsAir) {
        // Passes a null listener, so reportDamage records nothing for this shot.
        this(start, enemy, damage, speed, maxSpeed, accel, tailLength, smokeTrail, hitsAir, null);
    }

    public Chaser(Vector3 start, Enemy enemy, float damage, float speed, float maxSpeed,
                  float accel, float tailLength, float smokeTrail, boolean hitsAir, Soldier listener) {
        position = new Vector3(start);
        basePos.set(start);
        prevPos.set(start);
        entity = enemy;
        this.listener = listener;
        this.damage = damage;
        currentSpeed = Math.max(0f, speed);
        // maxSpeed is raised to at least the start speed, so acceleration can never slow the shot;
        // speed 5 with maxSpeed 3 gives a cap of 5.
        this.maxSpeed = Math.max(currentSpeed, maxSpeed);
        this.accel = Math.max(0f, accel);
        this.tailLength = tailLength;
        this.smokeTrail = Math.max(0f, smokeTrail);
        radius = 0f;
        arcLength = 0f;
        arcHeight = 0f;
        arcing = false;
        this.hitsAir = hitsAir;
        // Aims at the enemy's top height rather than its base position.
        targetPos.set(enemy.position.x, enemy.getTopHeight(), enemy.position.z);
        setHeading(targetPos.x - start.x, targetPos.y - start.y, targetPos.z - start.z);
    }

    /** Bogenschuss zu einem festen Punkt; verursacht am Endpunkt Flächenschaden. */
    Chaser(Vector3 start, Vector3 target, float damage, float speed, float tailLength, float radius, boolean hitsAir, Soldier listener) {
        position = new Vector3(start);
        basePos.set(start);
        prevPos.set(start);
        endPos.set(target);
        entity = null;
        this.listener = listener;
        this.damage = damage;
        // A floor of 0.1 keeps the arc duration, horizontal distance divided by speed, finite.
        currentSpeed = Math.max(0.1f, speed);
        maxSpeed = currentSpeed;
        accel = 0f;
        this.tailLength = tailLength;
        smokeTrail = 0.1f;
        this.radius = Math.max(0f, radius);
        this.hitsAir = hitsAir;
        arcing = true;
        float dx = target.x - start.x;
        float dz = target.z - start.z;
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // arcLength is the flight time in seconds, at least 0.42; a horizontal distance of 6 at
        // speed 4 gives 1.5 s, and arcHeight becomes max(0.72, 6 × 0.32) = 1.92.
        arcLength = Math.max(0.42f, horizontal / currentSpeed);
        arcHeight = Math.max(0.72f, horizontal * 0.32f);
        setHeading(dx, arcHeight, dz);
    }

    /** Zielsuchende Rakete mit Flächenschaden im angegebenen Radius. */
    public static Chaser create(Vector3 start, Enemy enemy, float damage, float speed, float maxSpeed,
                                float accel, float tailLength, float smokeTrail, float radius, Soldier listener) {
        // hitsAir is passed as true, so missiles from create can also hit airborne enemies.
        Chaser missile = new Chaser(start, enemy, damage, speed, maxSpeed, accel, tailLength, smokeTrail, true, listener);
        // The delegated constructor sets radius to 0, so the area radius is applied afterwards.
        missile.radius = Math.max(0f, radius);
        return missile;
    }

    public final boolean update(float delta, List<Enemy> enemies) {
        if (arcing) {
            elapsed += delta;
            prevPos.set(position);
            // Progress is clamped, so a frame that overshoots the flight time places the shell
            // exactly on the landing point.
            float f = MathUtils.clamp(elapsed / arcLength, 0f, 1f);
            position.set(basePos).lerp(endPos, f);
            // The sine bump is zero at both ends and reaches arcHeight at f = 0.5.
            position.y += MathUtils.sin(f * MathUtils.PI) * arcHeight;
            // The heading comes from this frame's displacement, so the tail follows the curve.
            setHeading(position.x - prevPos.x, position.y - prevPos.y, position.z - prevPos.z);
            if (f < 1f) return false;
            position.set(endPos);
            arrived = true;
            scanArea(enemies);
            return true;
        }
        // Only the homing constructors reach this point, and they always set entity.
        if (!entity.alive) {
            // Ziel verloren: geradeaus weiterfliegen und Treffer entlang der Bahn prüfen
            if (remaining < 0f) {
                // If the heading was never usable, the shot aims at the last known target point
                // before flying straight.
                if (velocity.len2() <= 0.0001f) setHeading(targetPos.x - position.x, targetPos.y - position.y, targetPos.z - position.z);
                // The allowed distance is the gap to the last target point plus 2.35, at least
                // 0.9; a gap of 1.0 allows 3.35.
                remaining = Math.max(0.9f, position.dst(targetPos) + 2.35f);
                traveled = 0f;
            }
            if (remaining <= 0f || velocity.len2() <= 0.0001f) return true;
            traveled += delta;
            prevPos.set(position);
            // With no acceleration the speed jumps straight to maxSpeed; otherwise it rises by
            // accel × delta up to the cap.
            currentSpeed = accel <= 0f ? maxSpeed : Math.min(maxSpeed, currentSpeed + accel * delta);
            // Capping the step at remaining keeps the total straight flight within the allowed
            // distance.
            float step = Math.min(currentSpeed * delta, remaining);
            if (step <= 0f) return true;
            position.mulAdd(velocity, step);
            remaining -= step;
            // Sweeping from prevPos to the new position catches enemies crossed within one frame,
            // not just those at the end point.
            Enemy hit = firstEnemy(prevPos, position, enemies, hitPoint);
            if (hit != null) {
                // Snapping to the contact point makes an area burst centre where the path met the
                // enemy.
                position.set(hitPoint);
                strike(hit, enemies);
                return true;
            }
            // traveled adds up delta, so the flight also ends after 2.8 seconds even if distance
            // is left.
            return remaining <= 0f || traveled >= 2.8f;
        }
        prevPos.set(position);
        // The target point is re-read each frame, so the shot follows a moving enemy.
        targetPos.set(entity.position.x, entity.getTopHeight(), entity.position.z);
        float dx = targetPos.x - position.x;
        float dy = targetPos.y - position.y;
        float dz = targetPos.z - position.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        currentSpeed = accel <= 0f ? maxSpeed : Math.min(maxSpeed, currentSpeed + accel * delta);
        float step = currentSpeed * delta;
        // A hit happens when the target is within one step; distance 0.3 at speed 8 and delta 0.05
        // gives a step of 0.4, so it strikes.
        if (distance <= step) {
            position.set(targetPos);
            strike(entity, enemies);
            setHeading(dx, dy, dz);
            return true;
        }
        // Here distance is greater than step, which is not negative, so the division is never by
        // zero.
        position.x += dx / distance * step;
        position.y += dy / distance * step;
        position.z += dz / distance * step;
        setHeading(dx, dy, dz);
        return false;
    }

    public final Vector3 getEndPos(Vector3 out) { return out.set(endPos); }

    /**
     * True for arcing shells that have a blast radius, and for homing missiles once their area
     * burst has happened.
     */
    public final boolean hasCharge() { return (arcing || arrived) && radius > 0f; }

    /**
     * The tail lies tailLength behind the position along the unit heading.
     */
    public final Vector3 getTailPos(Vector3 out) { return out.set(position).mulAdd(velocity, -tailLength); }

    public final Vector3 getPosition(Vector3 out) { return out.set(position); }

    public final float getRed() { return arcing || smokeTrail > 0f ? 1f : tailLength > 0.55f ? 1f : 0.95f; }

    public final float getGreen() {
        // hidden overrides green and blue for every kind of shot; red depends only on the shot
        // kind.
        return hidden ? 0.58f : arcing ? 0.72f : smokeTrail > 0f ? 0.34f : tailLength > 0.55f ? 0.48f : 0.7f;
    }

    public final float getBlue() {
        return hidden ? 0.08f : arcing ? 0.18f : smokeTrail > 0f ? 0.08f : tailLength > 0.55f ? 0.12f : 0.3f;
    }

    public final void emitTrail(float delta, BillboardRenderer billboards) {
        // Arcing shells set smokeTrail to 0.1, so they always emit; stalled shots with no heading
        // emit nothing.
        if (smokeTrail <= 0f || velocity.len2() <= 0.0001f) return;

        cooldown -= delta;
        int maxParticles = 3;
        // One particle is spawned per 0.026 s of cooldown debt, with at most 3 per call.
        while (cooldown <= 0f && maxParticles > 0) {
            trailPos.set(position).mulAdd(velocity, -0.18f);
            billboards.addBillboard(new ParticleEmitter(trailPos, velocity, 1f, ParticleEmitter.EffectType.ASH));
            cooldown += 0.026f;
            maxParticles--;
        }
        // A backlog left after the cap is dropped; delta 0.2 leaves −0.122, which resets to 0.026,
        // while delta 0.1 leaves −0.022 to carry over.
        if (cooldown < -0.026f) cooldown = 0.026f;
    }

    private void setHeading(float dx, float dy, float dz) {
        velocity.set(dx, dy, dz);
        if (velocity.len2() <= 0.0001f) return;
        velocity.nor();
    }

    private void strike(Enemy enemy, List<Enemy> enemies) {
        float dealt;
        // When radius is above zero, the impact point becomes the blast centre, and the struck
        // enemy is damaged by scanArea only if it is in the list and within range; with no list,
        // it takes the full damage directly.
        if (radius > 0f) {
            endPos.set(position);
            arrived = true;
            if (enemies != null) {
                scanArea(enemies);
                return;
            }
            dealt = enemy.takeDamage(damage);
        } else dealt = immediate ? enemy.takeDamage(damage) : enemy.takeDamageFrom(damage, prevPos);
        reportDamage(dealt);
    }

    /**
     * Range is measured only in the horizontal plane, and damage falls from 100% at the centre to
     * 55% at the edge; radius 2 at distance 1 gives falloff 0.5 and a factor of 0.775.
     */
    private void scanArea(List<Enemy> enemies) {
        if (enemies == null || radius <= 0f) return;
        float radiusSq = radius * radius;
        for (Enemy enemy : enemies) {
            // Airborne enemies are hit only when hitsAir is set.
            if (!enemy.alive || enemy.isAirborne() && !hitsAir) continue;
            float dx = enemy.position.x - endPos.x;
            float dz = enemy.position.z - endPos.z;
            float horizontalDistanceSq = dx * dx + dz * dz;
            if (horizontalDistanceSq > radiusSq) continue;
            float distance = (float) Math.sqrt(horizontalDistanceSq);
            float falloff = MathUtils.clamp(1f - distance / radius, 0f, 1f);
            float scaledDamage = damage * (0.55f + falloff * 0.45f);
            reportDamage(enemy.takeDamage(scaledDamage));
        }
    }

    /**
     * Projects each eligible enemy's top point onto the previous-to-current segment, clamps the
     * projection to the segment, and accepts it within a hit radius; the smallest t, meaning the
     * earliest point along the path, wins and its contact point goes to out.
     */
    private Enemy firstEnemy(Vector3 previous, Vector3 current, List<Enemy> enemies, Vector3 out) {
        if (enemies == null) return null;
        Enemy closest = null;
        float bestT = Float.MAX_VALUE;

        for (Enemy enemy : enemies) {
            if (enemy.alive && (!enemy.isAirborne() || hitsAir)) {
                candidatePos.set(enemy.position.x, enemy.getTopHeight(), enemy.position.z);
                float dx = current.x - previous.x;
                float dy = current.y - previous.y;
                float dz = current.z - previous.z;
                float lengthSq = dx * dx + dy * dy + dz * dz;
                float t;
                // A segment too short to project falls back to testing its start point.
                if (lengthSq <= 0.0001f) {
                    closestPoint.set(previous);
                    t = 0f;
                } else {
                    t = ((candidatePos.x - previous.x) * dx + (candidatePos.y - previous.y) * dy + (candidatePos.z - previous.z) * dz) / lengthSq;
                    t = MathUtils.clamp(t, 0f, 1f);
                    closestPoint.set(previous.x + dx * t, previous.y + dy * t, previous.z + dz * t);
                }

                // This local radius hides the blast radius field within the loop.
                float radius = enemy.isAirborne() ? 0.28f : 0.22f;
                if (closestPoint.dst2(candidatePos) > radius * radius) continue;
                // The strict comparison means that, for equal t, the enemy listed first wins.
                if (t < bestT) {
                    bestT = t;
                    closest = enemy;
                    out.set(closestPoint);
                }
            }
        }
        return closest;
    }

    private void reportDamage(float dealt) {
        if (listener != null && dealt > 0f) listener.addHeat(dealt);
    }
}
