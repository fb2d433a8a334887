/*
 * Immutable spawn record holding a tile position, a unit kind, an optional owning building type
 * and an enabled flag; the four-argument constructor leaves the owner null.
 */
package de.elroren.losthopelesstd.internal;

public final class Spawn {
    public final int column;
    public final int row;
    public final Unit kind;
    public final BuildingType owner;
    public final boolean enabled;

    public Spawn(int column, int row, Unit kind, boolean enabled) {
        this(column, row, kind, null, enabled);
    }

    public Spawn(int column, int row, Unit kind, BuildingType owner, boolean enabled) {
        this.column = column;
        this.row = row;
        this.kind = kind;
        this.owner = owner;
        this.enabled = enabled;
    }
}
