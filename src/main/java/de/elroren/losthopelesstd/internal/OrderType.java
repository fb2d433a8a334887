/*
 * Lists the orders a unit can receive; only the five targeting constants carry a TargetPriority,
 * and fromPriority maps a priority back to its constant.
 */
package de.elroren.losthopelesstd.internal;

public enum OrderType {
    UPGRADE_BASE(null), UPGRADE_TURRET(null), TARGET_FIRST(TargetPriority.FIRST),
    TARGET_NEAREST(TargetPriority.NEAREST), TARGET_STRONGEST(TargetPriority.STRONGEST),
    TARGET_MOST_HP(TargetPriority.MOST_HP), TARGET_LOW_HP(TargetPriority.LOW_HP),
    SELL(null), SET_PRIMARY(null), STRIKE_HOVERCRAFT(null),
    GUARD_HOVERCRAFT(null), RECALL_HOVERCRAFT(null), TOGGLE_HOVERCRAFT_REPEAT(null);

    public final TargetPriority priority;
    OrderType(TargetPriority priority) {
        this.priority = priority;
    }

    public static OrderType fromPriority(TargetPriority priority) {
        // Returns the first constant whose priority matches. Constants with a null priority are
        // skipped, so a null argument or any priority not listed here throws.
        for (OrderType type : values()) if (type.priority != null && type.priority == priority) return type;
        throw new IllegalArgumentException("Unsupported target priority: " + priority);
    }
}
