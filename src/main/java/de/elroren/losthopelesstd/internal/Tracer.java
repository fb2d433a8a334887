/*
 * Flies a projectile from start to end. The flight duration comes from the distance and speed,
 * with a floor of 0.05. A tracer built without an instance model is hidden: nothing is drawn, and
 * no transform is ever updated. setDirection stores the normalized heading and rebuilds the model
 * transform from current, yaw, pitch and roll. So after moving current or changing roll,
 * setDirection must be called again for the model to follow. tailPosition gives the point behind
 * current along the stored heading.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * A projectile flying from start to end. Without an instance model it is not drawn and
 * only counts as a hidden shot.
 */
public final class Tracer {
    public final Vector3 start = new Vector3();
    public final Vector3 end = new Vector3();
    public final Vector3 current = new Vector3();
    private final ModelInstance instance;
    public final Model model;
    public final boolean splash;
    public final float duration;
    public final float arcHeight;
    public final float wobble;
    public final float spin;
    private final float tailLength;
    private final Vector3 direction = new Vector3();
    public float progress;
    public float roll;

    public Tracer(Vector3 source, Vector3 target, Model instanceModel, Model markerModel, boolean splash,
            float speed, float arc, float wobble, float spin, float tail) {
        start.set(source);
        end.set(target);
        current.set(source);
        instance = instanceModel == null ? null : new ModelInstance(instanceModel);
        model = markerModel;
        this.splash = splash;
        // Example: a distance of 10 at speed 20 gives 0.5 seconds. A start equal to the end gives
        // 0.05 instead of 0.
        duration = Math.max(0.05F, source.dst(target) / speed);
        arcHeight = arc;
        this.wobble = wobble;
        this.spin = spin;
        tailLength = tail;
        setDirection(target.x - source.x, target.y - source.y, target.z - source.z);
    }

    public void render(TintedModelBatch modelBatch, Environment environment) {
        if (instance != null) {
            modelBatch.render(instance, environment);
        }
    }

    /** Adds the projectile's contour to the wireframe batch. */
    public void addTo(WireframeRenderer batch) {
        if (instance != null) {
            batch.drawEdges(instance);
        }
    }

    public boolean isHidden() {
        return instance == null;
    }

    public Vector3 tailPosition(Vector3 result) {
        // Steps back from current against the heading. The offset equals tailLength only when
        // setDirection was able to normalize the direction.
        return result.set(current).mulAdd(direction, -tailLength);
    }

    public Vector3 getPosition(Vector3 result) {
        return result.set(current);
    }

    public void setDirection(float dx, float dy, float dz) {
        direction.set(dx, dy, dz);
        // Below a squared length of 1e-4, meaning a length of 0.01, the vector is left
        // unnormalized. The model is only moved to current without rotation, since yaw and pitch
        // have no meaning for a near-zero direction.
        if (direction.len2() <= 1.0E-4F) {
            if (instance != null) {
                instance.transform.setToTranslation(current);
            }
        } else {
            direction.nor();
            if (instance != null) {
                // atan2(x, z) gives yaw 0 along +Z.
                float yaw = MathUtils.atan2(direction.x, direction.z) * MathUtils.radiansToDegrees;
                float horizontal = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
                float pitch = -MathUtils.atan2(direction.y, horizontal) * MathUtils.radiansToDegrees;
                // The rotations come after the translation in the order yaw, pitch, roll. Roll
                // therefore turns the model around its own forward axis.
                instance.transform.idt()
                        .translate(current)
                        .rotate(Vector3.Y, yaw)
                        .rotate(Vector3.X, pitch)
                        .rotate(Vector3.Z, roll);
            }
        }
    }
}
