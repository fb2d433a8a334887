/*
 * The resource kinds, each with a display name, short code used by ResourceCost.describe, and a
 * model path. ENERGY is the only non-physical kind. The physical subset is computed once and
 * handed out as copies.
 */
package de.elroren.losthopelesstd.internal;

import java.util.Arrays;

public enum Resource {
    SCRAP("Scrap", "SC", "models/resources/scrap.vox"),
    IRON("Iron", "FE", "models/resources/iron.vox"),
    OIL("Oil", "OIL", "models/resources/oil.vox"),
    CONCRETE("Concrete", "CON", "models/resources/concrete.vox"),
    /**
     * Uses the four-argument constructor to mark energy non-physical; the others default to
     * physical.
     */
    ENERGY("Energy", "EN", "models/resources/energy.vox", false);

    public final String displayName;
    public final String code;
    public final String modelPath;
    private final boolean isPhysical;

    Resource(String displayName, String code, String modelPath) {
        this(displayName, code, modelPath, true);
    }

    Resource(String displayName, String code, String modelPath, boolean isPhysical) {
        this.displayName = displayName;
        this.code = code;
        this.modelPath = modelPath;
        this.isPhysical = isPhysical;
    }

    public String getName() { return displayName; }

    public String getCode() { return code; }

    public boolean isPhysical() { return isPhysical; }

    /**
     * Enum constants are created before this static field, so values() is already filled here. The
     * result keeps declaration order: SCRAP, IRON, OIL, CONCRETE.
     */
    private static final Resource[] PHYSICAL_RESOURCES =
        Arrays.stream(values())
            .filter(Resource::isPhysical)
            .toArray(Resource[]::new);

    /**
     * Returns a clone so callers cannot change the cached array.
     */
    public static Resource[] getPhysicalResources() { return PHYSICAL_RESOURCES.clone(); }
}
