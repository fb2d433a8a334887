package de.elroren.losthopelesstd.internal;

/** Part layout values for infantry; see {@link UnitCategory}. */
public final class PartStats {
    public static final PartStats INSTANCE = new PartStats();

    private PartStats() {
    }

    /** Converts voxel units to model units (64 voxels per unit). */
    public static float scale(float worldVoxelUnit) {
        // For example, scale(17) is 17/64, about 0.266, the same value other entries write as 17f
        // / 64f.
        return worldVoxelUnit / 64f;
    }

    public static float offsetOf(ModelPart part) {
        return switch (part) {
            // Legs sit 3/48 (0.0625) to either side of center; arms and forearms sit 0.125 to
            // either side.
            case LEFT_LEG -> -3f / 48f;
            case RIGHT_LEG -> 3f / 48f;
            case LEFT_ARM, LEFT_FOREARM -> -0.125f;
            case RIGHT_ARM, RIGHT_FOREARM -> 0.125f;
            default -> 0f;
        };
    }

    public static float widthOf(ModelPart part) {
        return switch (part) {
            case HEAD -> 8f / 16f;
            case BODY -> 7.5f / 32f;
            case LEFT_ARM, RIGHT_ARM -> 14.5f / 32f;
            case LEFT_FOREARM, RIGHT_FOREARM -> 11.5f / 32f;
            case LEFT_LEG, RIGHT_LEG -> 9.5f / 32f;
            default -> 11.5f / 32f;
        };
    }

    public static float spreadOf(ModelPart part) {
        return switch (part) {
            case LEFT_ARM, RIGHT_ARM -> 0.5f / 32f;
            case LEFT_FOREARM, RIGHT_FOREARM -> 3.5f / 32f;
            case HEAD -> 0.5f / 32f;
            case WEAPON -> 5f / 32f;
            default -> 0f;
        };
    }

    public static float baseOffset() {
        return 0f;
    }

    /** Limbs hang down by their bound height; all other parts are not shifted. */
    public static float offsetWith(ModelPart part, UnitModel model) {
        // Only limbs get a negative offset, so a limb with a bound height of 0.125 is offset by
        // -0.125; head, body and every other part stay at 0.
        return switch (part) {
            case LEFT_ARM, LEFT_FOREARM, RIGHT_ARM, RIGHT_FOREARM,
                 LEFT_LEG, RIGHT_LEG -> -boundsHeight(part, model);
            default -> 0f;
        };
    }

    public static float baseWidth() {
        return 0f;
    }

    /** Height of the part's binding in the model, or a default height when there is none. */
    private static float boundsHeight(ModelPart part, UnitModel model) {
        // With no model, or no binding for the part, the per-part defaults below apply, so a null
        // model still yields a height.
        Bounds bounds = model == null ? null : model.getBinding(part);
        if (bounds != null) {
            return bounds.height;
        }
        return switch (part) {
            case HEAD -> 5f / 32f;
            case BODY -> 9f / 32f;
            case LEFT_ARM, RIGHT_ARM, LEFT_FOREARM, RIGHT_FOREARM -> 4f / 32f;
            case LEFT_LEG, RIGHT_LEG -> 9.5f / 32f;
            default -> 2.5f / 32f;
        };
    }
}
