package de.elroren.losthopelesstd.internal;

/**
 * Per-category part layout: horizontal offset (offsetOf), width (widthOf),
 * spread (spreadOf) and vertical offset (offsetWith) of each model part.
 * Vehicles have no part layout and report 0 for everything.
 */
public enum UnitCategory {
    INFANTRY(PartStats.INSTANCE),
    VEHICLE(null);

    private final PartStats stats;

    UnitCategory(PartStats stats) {
        this.stats = stats;
    }

    public final float offsetOf(ModelPart part) {
        // PartStats methods are static, so calling them through a null stats would not throw and
        // would return infantry values; this check is what gives vehicles 0.
        return stats == null ? 0f : stats.offsetOf(part);
    }

    public final float widthOf(ModelPart part) {
        return stats == null ? 0f : stats.widthOf(part);
    }

    public final float spreadOf(ModelPart part) {
        return stats == null ? 0f : stats.spreadOf(part);
    }

    public final float baseOffset() {
        return stats == null ? 0f : stats.baseOffset();
    }

    public final float offsetWith(ModelPart part, UnitModel model) {
        return stats == null ? 0f : stats.offsetWith(part, model);
    }

    public final float baseWidth() {
        return stats == null ? 0f : stats.baseWidth();
    }
}
