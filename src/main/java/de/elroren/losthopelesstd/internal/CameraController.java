/*
 * Drives an orbiting perspective camera around a ground focus point, with pan, zoom,
 * screen-to-grid picking and a decaying positional shake. shake starts or replaces a shake,
 * updateShake advances it each frame and writes shakeOffset, and applyCamera rebuilds the camera
 * position from focus, yaw, pitch and distance plus that offset. updateShake does not move the
 * camera itself, so a changed offset is only seen after the next applyCamera.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class CameraController {
    /**
     * Horizontal plane at y = 0 with an upward normal; pickTile intersects pick rays with it.
     */
    public final Plane groundPlane = new Plane(Vector3.Y, 0f);
    public final Vector3 pickPoint = new Vector3();
    public final Vector3 focus = new Vector3();
    /** Pan offset; cleared by panTo. */
    public final Vector3 focusOffset = new Vector3();
    /** Pan velocity in world units per second, driven by the WASD keys. */
    public final Vector3 velocity = new Vector3();
    private final Vector3 shakeOffset = new Vector3();
    private final Vector3 lookTarget = new Vector3();
    public PerspectiveCamera camera;
    /** Yaw angle in degrees. */
    public float yaw = 45f;
    public float pitch = 36f;
    public float distance = 18f;    // distance used by applyCamera
    public float zoomDistance = 18f;
    private float shakeTimeLeft;
    private float shakeDuration;
    private float shakeStrength;
    private float shakePhase;
    public int cursorX;
    public int cursorY;

    public void resize(int width, int height) {
        camera.viewportWidth = width;
        camera.viewportHeight = height;
        applyCamera();
    }

    /**
     * diameter sets the amplitude, capped at 0.18, and intensity sets the duration, clamped to
     * 0.04–0.42 s. Non-finite or non-positive input, or a missing camera, is ignored.
     */
    public void shake(Vector3 origin, float diameter, float intensity) {
        if (camera == null || origin == null) return;
        if (!Float.isFinite(origin.x) || !Float.isFinite(origin.y) || !Float.isFinite(origin.z)
                || !Float.isFinite(diameter) || !Float.isFinite(intensity)
                || diameter <= 0f || intensity <= 0f) return;
        // Measured from the unshaken camera position, so a shake already running does not change
        // how close a new one seems.
        float cameraDistance = Vector3.dst(origin.x, origin.y, origin.z,
                camera.position.x - shakeOffset.x,
                camera.position.y - shakeOffset.y,
                camera.position.z - shakeOffset.z);
        // Proximity is 1 within 8 units and 0 beyond 40; at 24 units t = 0.5, giving 0.5.
        float proximity = smoothstep(cameraDistance, 8f, 40f);
        float amount = MathUtils.clamp(diameter, 0f, 0.18f) * proximity;
        float activeScale = getShakeScale();
        // Drops shakes too small to see once zoom attenuation is applied.
        if (amount * activeScale < 0.0005f) return;

        // The running shake decays quadratically; a new one replaces it only if stronger. Example:
        // strength 0.1 with half its time left gives 0.1 × 0.25 = 0.025 still active.
        float progress = shakeDuration > 0f ? shakeTimeLeft / shakeDuration : 0f;
        float active = shakeStrength * progress * progress;
        if (amount <= active) return;
        shakeStrength = amount;
        shakeDuration = MathUtils.clamp(intensity, 0.04f, 0.42f);
        shakeTimeLeft = shakeDuration;
        shakePhase = MathUtils.random(0f, 1000f);
    }

    /**
     * Inverted smoothstep: 1 at or below min, 0 at or above max, with a smooth S-curve between.
     */
    private static float smoothstep(float value, float min, float max) {
        float t = MathUtils.clamp((value - min) / (max - min), 0f, 1f);
        return 1f - t * t * (3f - 2f * t);
    }

    /**
     * Shakes fade as the camera zooms out: full at distance 10 or less, none at 48 or more.
     */
    private float getShakeScale() {
        return smoothstep(distance, 10f, 48f);
    }

    /**
     * Focus is kept within ±65 world units on x and z.
     */
    public void panTo(float worldX, float worldZ) {
        focus.x = MathUtils.clamp(worldX, -65f, 65f);
        focus.z = MathUtils.clamp(worldZ, -65f, 65f);
        focusOffset.setZero();
        applyCamera();
    }

    public GridCell pickTile(int screenX, int screenY) {
        Ray ray = camera.getPickRay(screenX, screenY);
        if (!Intersector.intersectRayPlane(ray, groundPlane, pickPoint)) {
            return null;
        }
        // World coordinates are shifted by 63 and rounded to the nearest cell, so world x = −63
        // maps to column 0 and x = 0 to column 63.
        return new GridCell(Math.round(pickPoint.x + 63f), Math.round(pickPoint.z + 63f));
    }

    public PerspectiveCamera getCamera() { return camera; }

    /** Returns true if the shake offset changed. */
    public boolean updateShake(float delta) {
        if (shakeTimeLeft <= 0f) {
            if (!shakeOffset.isZero(0.0001f)) {
                shakeOffset.setZero();
                shakeStrength = 0f;
                shakeDuration = 0f;
                return true;
            }
            return false;
        }

        shakeTimeLeft = Math.max(0f, shakeTimeLeft - delta);
        // Progress runs from 0 to 1; amplitude falls as (1 − progress)², so halfway through it is
        // a quarter.
        float progress = shakeDuration <= 0f ? 1f : 1f - (shakeTimeLeft / shakeDuration);
        float amount = (1f - progress) * (1f - progress);
        // The random phase makes each shake trace a different path, and time advances 44 units per
        // second. The three axes use different frequencies, and vertical motion is scaled to 0.38.
        float time = shakePhase + (shakeDuration - shakeTimeLeft) * 44f;
        float amplitude = shakeStrength * amount * getShakeScale();
        shakeOffset.set(
                MathUtils.sin(time * 1.31f) * amplitude,
                MathUtils.sin(time * 1.77f + 1.7f) * amplitude * 0.38f,
                MathUtils.cos(time * 1.19f + 0.6f) * amplitude);
        if (shakeTimeLeft <= 0f) {
            shakeStrength = 0f;
            shakeDuration = 0f;
        }
        return true;
    }

    /**
     * Frame-rate independent blend factor for smoothing. Example: speed 10, delta 0.1 gives 1 −
     * e⁻¹ ≈ 0.632. Negative delta is treated as 0.
     */
    public static float damping(float speed, float delta) {
        float t = 1f - (float)Math.exp(-speed * Math.max(0f, delta));
        return t;
    }

    public void applyCamera() {
        float yawRad = yaw * MathUtils.degreesToRadians;
        float pitchRad = pitch * MathUtils.degreesToRadians;
        // Spherical orbit around focus. With yaw 45, pitch 36 and distance 18: horizontal ≈ 14.56,
        // height ≈ 10.58, and the x and z offsets are each ≈ 10.30.
        float horizontalDistance = MathUtils.cos(pitchRad) * distance;
        float x = focus.x + MathUtils.cos(yawRad) * horizontalDistance;
        float y = focus.y + MathUtils.sin(pitchRad) * distance;
        float z = focus.z + MathUtils.sin(yawRad) * horizontalDistance;
        camera.position.set(x + shakeOffset.x, y + shakeOffset.y, z + shakeOffset.z);
        // The look target moves 28% as far as the position, so the shake also turns the view
        // slightly instead of only sliding it.
        lookTarget.set(focus).mulAdd(shakeOffset, 0.28f);
        camera.lookAt(lookTarget);
        // Resetting up after lookAt keeps the horizon level.
        camera.up.set(Vector3.Y);
        camera.update();
    }
}
