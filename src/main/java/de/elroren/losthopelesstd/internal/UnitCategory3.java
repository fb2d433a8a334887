/*
 * Three fixed categories, each constructed with a display label string.
 */
package de.elroren.losthopelesstd.internal;

public enum UnitCategory3 {
    ENEMIES("Enemies"),
    BUILDINGS("Buildings"),
    UNITS("Units");

    private final String label;

    UnitCategory3(String label) {
        this.label = label;
    }
}
