/*
 * Names the pieces a unit model can be split into, each with a lowercase part-name string.
 */
package de.elroren.losthopelesstd.internal;

public enum ModelPart {
    BODY("body"), HEAD("head"), LEFT_ARM("arm_left"), RIGHT_ARM("arm_right"),
    LEFT_FOREARM("forearm_left"), RIGHT_FOREARM("forearm_right"), LEFT_LEG("leg_left"),
    RIGHT_LEG("leg_right"), WEAPON("weapon");

    final String partName;
    ModelPart(String partName) { this.partName = partName; }
}
