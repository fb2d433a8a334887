/*
 * Holds one enemy's weapon state: its owner, aim and fire points, the current target or an
 * HQ-targeting flag, and charge, recovery and retarget timers. Only construction and reset are
 * defined here. The nested State class is a plain mutable snapshot of cooldown, charge and a
 * target's integer x and z.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

public final class Turret2 {
    final Enemy owner;
    final Vector3 aimDir = new Vector3();
    final Vector3 firePoint = new Vector3();
    final Vector3 aimPoint = new Vector3();
    Combatant target;
    boolean targetsHq;
    public boolean ready;
    boolean shotPending;
    float recoveryTimer;
    public float chargeTimer;
    float retargetTimer;

    public Turret2(Enemy owner) {
        this.owner = owner;
        // Recovery starts at half the owner type's fire interval rather than zero.
        recoveryTimer = owner.type.fireInterval() * 0.5f;
    }

    /**
     * Clears only target, targetsHq and chargeTimer. ready, shotPending, retargetTimer and
     * recoveryTimer keep their values.
     */
    final void reset() {
        target = null;
        targetsHq = false;
        chargeTimer = 0f;
    }

    public final boolean isReady() { return ready; }

    /**
     * A plain data holder with public fields and no logic.
     */
    public static final class State {
        public float cooldown;
        public float charge;
        public boolean targetsHq;
        public boolean hasTarget;
        public int targetX;
        public int targetZ;
    }
}
