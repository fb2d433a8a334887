package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.Vector3;

public final class Turret2 {
    final Enemy owner;
    final Vector3 aim = new Vector3();
    final Vector3 muzzle = new Vector3();
    final Vector3 focus = new Vector3();
    Combatant target;
    boolean firing;
    public boolean ready;
    boolean hasFired;
    float reach;
    public float cooldown;
    float timer;

    public Turret2(Enemy owner) {
        this.owner = owner;
        reach = owner.type.y * 0.5f;
    }

    /**
     * Clears only target, firing and cooldown. ready, hasFired, timer and reach keep their values.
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
