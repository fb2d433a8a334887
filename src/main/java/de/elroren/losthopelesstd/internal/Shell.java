/*
 * Moves a shell from its origin to a ground target as age rises. Callers advance age, and
 * updatePose rebuilds the model transform from it. x and z always move linearly. A normal shell
 * drops in height quadratically, slowly at first and then faster. A siege shell changes height
 * linearly, adds a sine arc, and turns its nose along the arc. Snapshot and fromSnapshot save a
 * shell's origin, target, damage, age and kind, and rebuild it, posed at the saved age.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * An artillery shell flying from its origin to a ground target in 1.6 seconds. Siege shells
 * fly a visible arc and point along it.
 */
public final class Shell {
    /**
     * Flight time in seconds; updatePose measures progress by it.
     */
    private static final float LOB_TIME = 1.6F;

    private final Vector3 origin = new Vector3();
    public final Vector3 target = new Vector3();
    public final float damage;
    public final boolean siegeShell;
    private final ModelInstance instance;
    public float age;
    public boolean detonated;

    public Shell(Vector3 origin, Vector3 target, float damage, Model model) {
        this(origin, target, damage, model, false);
    }

    public Shell(Vector3 origin, Vector3 target, float damage, Model model, boolean siegeShell) {
        this.origin.set(origin);
        // The target height is always forced to 0.112 whatever y is passed. Snapshot therefore
        // stores no target y.
        this.target.set(target.x, 0.112F, target.z);
        // Negative damage is clamped to 0.
        this.damage = Math.max(0.0F, damage);
        this.siegeShell = siegeShell;
        this.instance = new ModelInstance(model);
        // Posing right away puts a new shell at its origin before age ever advances.
        updatePose();
    }

    public float getLobHeight() {
        return siegeShell ? 1.1F : 1.4F;
    }

    public void updatePose() {
        // An age past LOB_TIME clamps progress to 1, so the shell stays at the target point.
        float progress = MathUtils.clamp(age / LOB_TIME, 0.0F, 1.0F);
        // Example: at half the flight time, eased is 0.25, so a normal shell has covered only a
        // quarter of its height change.
        float eased = progress * progress;
        float x = MathUtils.lerp(origin.x, target.x, progress);
        float z = MathUtils.lerp(origin.z, target.z, progress);
        float y = MathUtils.lerp(origin.y, target.y, siegeShell ? progress : eased);
        // Uses the 3D distance to the target. Example: 5 units gives an arc of 1.4, while 20 units
        // would give 5.6, which is capped at 2.8.
        float lobHeight = Math.min(2.8F, origin.dst(target) * 0.28F);
        if (siegeShell) {
            y += MathUtils.sin(progress * (float) Math.PI) * lobHeight;
        }

        instance.transform.setToTranslation(x, y, z);
        if (siegeShell) {
            // Siege shells turn their nose along the slope of the arc.
            float dx = target.x - origin.x;
            float dz = target.z - origin.z;
            // dy is the rate of height change per unit of progress: the linear part plus
            // π·lobHeight·cos(π·progress) from the sine arc. Together with the horizontal dx and
            // dz, the nose follows the tangent: up at launch, level at progress 0.5, and down on
            // the way in.
            float dy = (target.y - origin.y) + MathUtils.cos(progress * (float) Math.PI) * (float) Math.PI * lobHeight;
            float yaw = MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees;
            float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
            float pitch = -MathUtils.atan2(dy, horizontal) * MathUtils.radiansToDegrees;
            // Applies yaw before pitch so the pitch tilts the shell around its own turned side
            // axis.
            instance.transform.rotate(Vector3.Y, yaw).rotate(Vector3.X, pitch);
        }
    }

    public Vector3 copyTarget(Vector3 result) {
        return result.set(this.target);
    }

    public float getPulseScale() {
        return 0.55F + 0.25F * MathUtils.sin(age * 16.0F);
    }

    public void render(TintedModelBatch modelBatch, Environment environment) {
        modelBatch.render(this.instance, environment);
    }

    public void addTo(WireframeRenderer batch) {
        batch.drawEdges(this.instance);
    }

    /** Saved state of a shell in flight; the model instance is rebuilt from it. */
    public static final class Snapshot {
        public float sourceX;
        public float sourceY;
        public float sourceZ;
        public float targetX;
        public float targetZ;
        public float damage;
        public float age;
        public boolean siegeShell;
    }

    public Snapshot toSnapshot() {
        Snapshot snap = new Snapshot();
        snap.sourceX = origin.x;
        snap.sourceY = origin.y;
        snap.sourceZ = origin.z;
        snap.targetX = target.x;
        snap.targetZ = target.z;
        snap.damage = damage;
        snap.age = age;
        snap.siegeShell = siegeShell;
        return snap;
    }

    /** Rebuilds a shell from saved state; returns {@code null} for invalid or already finished entries. */
    public static Shell fromSnapshot(Snapshot snap, Model model) {
        // Also rejects damage of 0 or less, a negative age, and an age of LOB_TIME or more.
        if (snap == null
                || !Float.isFinite(snap.sourceX) || !Float.isFinite(snap.sourceY) || !Float.isFinite(snap.sourceZ)
                || !Float.isFinite(snap.targetX) || !Float.isFinite(snap.targetZ)
                || !Float.isFinite(snap.damage) || snap.damage <= 0.0F
                || !Float.isFinite(snap.age) || snap.age < 0.0F || snap.age >= LOB_TIME) {
            return null;
        }
        Shell shell = new Shell(
                new Vector3(snap.sourceX, snap.sourceY, snap.sourceZ),
                new Vector3(snap.targetX, 0.112F, snap.targetZ),
                snap.damage, model, snap.siegeShell);
        // The constructor posed the shell at age 0, so the pose is rebuilt after the saved age is
        // restored.
        shell.age = snap.age;
        shell.updatePose();
        return shell;
    }
}
