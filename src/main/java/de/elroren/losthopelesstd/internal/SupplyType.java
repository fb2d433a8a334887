/*
 * Kinds of supply pickup; each constant stores a display name given at construction.
 */
package de.elroren.losthopelesstd.internal;

public enum SupplyType {
    SUPPLIES("Supplies"),
    FIELD_PROMOTION("Field Promotion"),
    HQ_REPAIR("HQ Repair"),
    REINFORCEMENTS("Reinforcements"),
    UNIT_HEAL("Med Kit");

    private final String displayName;

    SupplyType(String displayName) {
        this.displayName = displayName;
    }

}
