package de.elroren.losthopelesstd.internal;

/**
 * A squad of up to five enemy units in fixed slots.
 */
public final class Squad {
    public final Enemy[] slots = new Enemy[5];
    public final int wave;
    public final int capacity;

    public Squad(int wave, int capacity) {
        this.wave = wave;
        this.capacity = capacity;
    }

    public int getCapacity() {
        return this.capacity;
    }

    /** Puts a unit into a free slot; the unit must belong to the squad's wave and be ground infantry. */
    public void assignToSlot(Enemy unit, int slot) {
        // Invalid requests are ignored silently: a unit.tier that differs from wave, a slot
        // outside the 5-element array, an occupied slot, or a unit that is not ground infantry.
        // capacity is not checked here.
        if (unit.tier != this.wave || slot < 0 || slot >= this.slots.length || this.slots[slot] != null || !unit.type.isGroundInfantry()) {
            return;
        }
        this.slots[slot] = unit;
        unit.squad = this;
        unit.squadSlot = slot;
        // formationTimer restarts at 0 on every assignment.
        unit.formationTimer = 0.0F;
    }

    public Enemy findActiveUnit() {
        // Returns the first living unit in slot order, or null when none is alive.
        for (Enemy unit : this.slots) {
            if (unit != null && unit.alive) {
                return unit;
            }
        }
        return null;
    }
}
