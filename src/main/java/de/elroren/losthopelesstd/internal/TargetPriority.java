/*
 * Enumerates five target priority options, each carrying a fixed display label exposed through the
 * label field and getLabel.
 */
package de.elroren.losthopelesstd.internal;

public enum TargetPriority {
    FIRST("First to HQ"),
    NEAREST("Nearest"),
    STRONGEST("Strongest"),
    MOST_HP("Most HP"),
    LOW_HP("Low HP");

    public final String label;

    TargetPriority(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
