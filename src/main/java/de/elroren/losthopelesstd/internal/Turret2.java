package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

public final class Turret2 {
    final Enemy owner;
    final Vector3 aimDir = new Vector3();
    final Vector3 firePoint = new Vector3();
    final Vector3 aimPoint = new Vector3();
    Combatant target;
    boolean firing;
    public boolean ready;
    boolean shotPending;
    float reach;
    public float cooldown;
    float timer;

    public Turret2(Enemy owner) {
        this.owner = owner;
        reach = owner.type.fireInterval() * 0.5f;
    }

    /**
     * Clears only target, firing and cooldown. ready, shotPending, timer and reach keep their
     * values.
     */
    final void reset() {
        target = null;
        firing = false;
        cooldown = 0f;
    }

    public final boolean isReady() { return ready; }

    public static final class State {
        public float cooldown;
        public float charge;
        public boolean targetsHq;
        public boolean hasTarget;
        public int targetX;
        public int targetZ;
    }
}
