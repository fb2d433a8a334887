package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * Computes a distance-attenuated strength and a signed sideways offset of a world position relative to the camera.
 */
public final class CameraTilt {

    /**
     * Mutable result of a tilt evaluation.
     */
    public static final class TiltResult {
        /** Distance-attenuated strength, 0–1. */
        public float strength;
        /** Signed offset along the camera's right axis: negative = left, positive = right. */
        public float sway;
    }

    /**
     * Write tilt strength (0–1) and sway (signed) into {@code result}.
     *
     * @param cam      the game camera (position, direction and up are read)
     * @param lightPos world-space position
     * @param range    base strength before distance attenuation
     * @param result   output workspace — must be non-null
     */
    public static void applyTilt(Camera cam, Vector3 lightPos, float range, TiltResult result) {
        float camX = cam.position.x;
        float camY = cam.position.y;
        float camZ = cam.position.z;

        float dx = lightPos.x - camX;
        float dy = lightPos.y - camY;
        float dz = lightPos.z - camZ;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Distances of 90 and beyond, and non-finite ones, zero both outputs. The strength formula
        // below also reaches zero at 90, because (90 - dist) / 18 ramps from 1 at distance 72 down
        // to 0 at 90.
        if (!Float.isFinite(dist) || dist >= 90f) {
            result.strength = 0f;
            result.sway = 0f;
            return;
        }

        // ── Distance falloff: quadratic beyond distance 6
        float over6 = Math.max(0f, dist - 6f);
        // Example: dist 24 gives over6 18, t 1 and fade 1, so strength is range / 2 before the far
        // fade. The outer clamp caps a range above 1 at 1.
        float t = over6 / 18f;
        float fade = t * t;

        // ── Strength (0–1), faded out completely towards distance 90
        result.strength = MathUtils.clamp(
                (range / (1f + fade)) * MathUtils.clamp((90f - dist) / 18f, 0f, 1f), 0f, 1f);

        // ── Sideways offset: project the offset onto the camera's right axis (direction × up)
        float rightX = cam.direction.y * cam.up.z - cam.direction.z * cam.up.y;
        float rightY = cam.direction.z * cam.up.x - cam.direction.x * cam.up.z;
        float rightZ = cam.direction.x * cam.up.y - cam.direction.y * cam.up.x;
        // The length guard of 0.0001 below avoids division by zero when direction is parallel to
        // up.
        float rightLen = (float) Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);

        // Dividing by max(6, dist) turns the sideways offset into a ratio of distance, with points
        // closer than 6 treated as 6. Example: 3 units to the right at dist 10 gives 0.3 * 1.2 =
        // 0.36.
        result.sway = MathUtils.clamp(
                (dx * rightX + dy * rightY + dz * rightZ) / Math.max(0.0001f, rightLen)
                / Math.max(6f, dist) * 1.2f,
                -0.95f, 0.95f);
    }
}
