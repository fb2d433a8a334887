/*
 * The three groupings a BuildingType can belong to, each with a display label.
 */
package de.elroren.losthopelesstd.internal;

public enum Category {
    TOWERS("Towers"),
    BUILDINGS("Buildings"),
    UNITS("Units");

    public final String label;

    Category(String label) {
        this.label = label;
    }
}
