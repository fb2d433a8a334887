package de.elroren.losthopelesstd.internal;

/**
 * Display snapshot of friendly units for a HUD panel: one entry per Unit type with its count, the
 * friendly counterpart of UnitSummary. The HUD draws each entry as a cell with the unit's 3-D
 * preview and its count.
 */
public final class BuildSummary {
    public final Entry[] entries;

    public static final class Entry {
        public final Unit type;
        public final int count;

        public Entry(Unit type, int count) {
            this.type = type;
            this.count = count;
        }
    }

    public BuildSummary(Entry[] entries) {
        this.entries = entries;
    }
}
