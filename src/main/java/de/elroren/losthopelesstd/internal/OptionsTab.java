/*
 * Options screen tabs, each with its display label, readable from the field directly or through
 * getLabel.
 */
package de.elroren.losthopelesstd.internal;

public enum OptionsTab {
    AUDIO("AUDIO"),
    VIDEO("VIDEO"),
    GAMEPLAY("GAMEPLAY"),
    CONTROLS("CONTROLS"),
    QUICK_BUILD("QUICK BUILD");

    public final String label;

    OptionsTab(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
