/*
 * Unit behaviour stances, each with a short display label.
 */
package de.elroren.losthopelesstd.internal;

public enum Stance {
    PASSIVE("Passive"), HOLD_POSITION("Hold"), ATTACK("Attack");
    private String label;
    Stance(String label) { this.label = label; }
    public final String getLabel() { return label; }
}
