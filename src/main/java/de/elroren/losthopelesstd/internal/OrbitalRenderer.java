/*
 * Builds a small box model of several coloured parts and animates rings of its instances that hop
 * around a rectangular footprint, with three ways to draw them: lit models, wireframe edges or
 * additive line effects. buildModel has to run before createRing, because each ring takes the
 * current model field. OrbitRing.update sets every orbiter's transform, base point, muzzle and
 * active flag from the elapsed time. The render methods only read that state, and each skips a
 * ring whose bounding sphere is outside the camera frustum. drawOrbiters must be called between
 * beginOverlay and endOverlay, which set GL state and then reset it around one ShapeRenderer line
 * batch.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

public final class OrbitalRenderer {
    /**
     * Stays null until buildModel runs.
     */
    public Model model;
    public final ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Scratch point reused for every pellet line, so drawing allocates no vectors.
     */
    private final Vector3 tmpPoint = new Vector3();

    /**
     * Five mesh parts, each with its own diffuse and emissive material; every box call passes a
     * centre followed by width, height and depth.
     */
    public void buildModel() {
        ModelBuilder builder = new ModelBuilder();
        builder.begin();
        MeshPartBuilder body = createPart(builder, "chassis", "718083", "182023");
        BoxShapeBuilder.build(body, 0, 0, 0, 0.23f, 0.10f, 0.19f);
        // The side boxes sit at x = ±0.15, a little lower and further back than the central box.
        BoxShapeBuilder.build(body, -0.15f, -0.015f, -0.015f, 0.07f, 0.10f, 0.19f);
        BoxShapeBuilder.build(body, 0.15f, -0.015f, -0.015f, 0.07f, 0.10f, 0.19f);
        BoxShapeBuilder.build(body, 0, -0.025f, 0.15f, 0.04f, 0.04f, 0.13f);
        MeshPartBuilder armor = createPart(builder, "armor", "a99c70", "29261b");
        BoxShapeBuilder.build(armor, 0, 0.065f, -0.015f, 0.18f, 0.04f, 0.14f);
        BoxShapeBuilder.build(armor, -0.15f, 0.045f, -0.035f, 0.08f, 0.025f, 0.07f);
        BoxShapeBuilder.build(armor, 0.15f, 0.045f, -0.035f, 0.08f, 0.025f, 0.07f);
        MeshPartBuilder vents = createPart(builder, "vents", "263437", "080c0d");
        BoxShapeBuilder.build(vents, 0, 0.015f, -0.105f, 0.15f, 0.055f, 0.025f);
        BoxShapeBuilder.build(vents, 0, 0.005f, 0.105f, 0.13f, 0.065f, 0.025f);
        MeshPartBuilder optics = createPart(builder, "optics", "8de6ed", "42bfcf");
        BoxShapeBuilder.build(optics, 0, 0.015f, 0.123f, 0.055f, 0.035f, 0.012f);
        BoxShapeBuilder.build(optics, -0.15f, -0.075f, -0.015f, 0.045f, 0.025f, 0.07f);
        BoxShapeBuilder.build(optics, 0.15f, -0.075f, -0.015f, 0.045f, 0.025f, 0.07f);
        MeshPartBuilder searchlight = createPart(builder, "work-light", "ffcb79", "cf862c");
        BoxShapeBuilder.build(searchlight, 0, 0.10f, -0.035f, 0.035f, 0.035f, 0.035f);
        BoxShapeBuilder.build(searchlight, 0, -0.025f, 0.220f, 0.04f, 0.04f, 0.025f);
        // A second call replaces the field; rings already made keep the model they were built
        // with.
        model = builder.end();
    }

    private static MeshPartBuilder createPart(ModelBuilder builder, String id, String diffuse, String emissive) {
        // Both colours come from hex strings via Color.valueOf, and the parts have no texture
        // coordinates.
        return builder.part(id, GL20.GL_TRIANGLES, VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal,
                new Material(
                        ColorAttribute.createDiffuse(Color.valueOf(diffuse)),
                        ColorAttribute.createEmissive(Color.valueOf(emissive))));
    }

    public OrbitRing createRing(BoundingBox footprint, int size, float phase) {
        // Every orbiter in the ring gets its own instance of the current model.
        return new OrbitRing(model, footprint, size, phase);
    }

    public static void renderOrbiters(OrbitRing ring, TintedModelBatch batch, Environment environment) {
        // Only the ring's culling sphere is tested, not each orbiter.
        if (!ring.isVisible(batch.getCamera())) return;
        for (Orbiter orbiter : ring.orbiters) batch.render(orbiter.instance, environment);
    }

    public static void renderWireframe(OrbitRing ring, WireframeRenderer wireframe, Camera camera) {
        if (!ring.isVisible(camera)) return;
        for (Orbiter orbiter : ring.orbiters) wireframe.drawEdges(orbiter.instance);
    }

    /**
     * Depth testing uses LEQUAL with depth writes off, so the lines are hidden behind solid
     * geometry but never hide each other. SRC_ALPHA with ONE blending adds their colour to
     * whatever is already drawn.
     */
    public void beginOverlay(Camera camera) {
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        Gdx.gl.glLineWidth(1.4f);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
    }

    /**
     * Each active orbiter gets a muzzle-to-base beam plus seven short pellet lines fanning out
     * from its base.
     */
    public void drawOrbiters(OrbitRing ring, Camera camera) {
        if (!ring.isVisible(camera)) return;
        for (Orbiter orbiter : ring.orbiters) {
            if (!orbiter.active) continue;
            shapeRenderer.setColor(0.34f, 0.86f, 1f, 0.65f);
            shapeRenderer.line(orbiter.muzzle, orbiter.base);
            // Alpha swings between 0.4 and 1.0 quickly, offset by each orbiter's phase.
            float pulse = 0.7f + 0.3f * MathUtils.sin(ring.time * 53f + orbiter.phase);
            shapeRenderer.setColor(1f, 0.91f, 0.65f, pulse);
            // Ten shots per time unit: at time 0.37 with phase 0, shotProgress is 3.7, so this is
            // shot 3 at fraction 0.7.
            float shotProgress = ring.time * 10f + orbiter.phase;
            int shot = MathUtils.floor(shotProgress);
            float fraction = shotProgress - shot;
            for (int pellet = 0; pellet < 7; pellet++) {
                // Pellet directions step 2.39996 rad apart and rotate 0.71 rad with each new shot,
                // so successive bursts do not line up.
                float angle = pellet * 2.39996f + shot * 0.71f + orbiter.phase;
                // Over one shot the spread grows from 0.04 to 0.17 while the height falls by up to
                // 0.10 with the square of the fraction.
                float spread = 0.04f + 0.13f * fraction;
                float up = 0.025f + 0.07f * MathUtils.sin(pellet * 1.7f) - fraction * fraction * 0.10f;
                tmpPoint.set(orbiter.base).add(MathUtils.cos(angle) * spread, up, MathUtils.sin(angle) * spread);
                shapeRenderer.line(orbiter.base, tmpPoint);
            }
        }
    }

    /**
     * Resets to fixed values (line width 1, depth writes on, blending off, LESS), not to whatever
     * state was set before beginOverlay.
     */
    public void endOverlay() {
        shapeRenderer.end();
        Gdx.gl.glLineWidth(1f);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
    }

    /**
     * Holds the footprint geometry shared by all its orbiters and the time of the last update,
     * which drawOrbiters reads for its effects.
     */
    public static final class OrbitRing {
        private final Vector3 center = new Vector3();
        final Orbiter[] orbiters;
        private final float radiusX, radiusZ, baseY, height, reach;
        float time;

        OrbitRing(Model model, BoundingBox footprint, int size, float phase) {
            footprint.getCenter(center);
            // Half the footprint width and depth give the orbit's ellipse radii, each at least
            // 0.18; baseY is at least 0.16 and height at least 0.18.
            radiusX = Math.max(0.18f, footprint.getWidth() * 0.5f);
            radiusZ = Math.max(0.18f, footprint.getDepth() * 0.5f);
            baseY = Math.max(0.16f, footprint.min.y);
            height = Math.max(0.18f, footprint.max.y - baseY);
            // Radius of the culling sphere around the footprint centre: the largest extent plus
            // 1.2, enough to hold the orbiters standing off the edge.
            reach = Math.max(radiusX, Math.max(radiusZ, height)) + 1.2f;
            orbiters = new Orbiter[size];
            // Phases are spread evenly: size 4 with phase 0 gives 0, π/2, π and 3π/2. Size 0
            // leaves an empty array, and the loop never divides.
            for (int index = 0; index < size; index++) orbiters[index] = new Orbiter(model, phase + index * MathUtils.PI2 / size);
            // Places every orbiter at once, so a new ring can be drawn before its first update.
            update(0f);
        }

        public void update(float elapsedTime) {
            // Negative elapsed time is clamped to 0.
            time = Math.max(0f, elapsedTime);
            for (Orbiter orbiter : orbiters) {
                // Each cycle lasts 4.7 time units, and every orbiter's cycle is shifted by 0.19
                // times its phase.
                float cycleProgress = time / 4.7f + orbiter.phase * 0.19f;
                int cycle = MathUtils.floor(cycleProgress);
                float cycleAlpha = cycleProgress - cycle;
                // An orbiter hops during the last 32% of a cycle: cycleAlpha 0.84 maps to 0.5,
                // which the smoothstep keeps at 0.5.
                float flightAlpha = MathUtils.clamp((cycleAlpha - 0.68f) / 0.32f, 0f, 1f);
                // smoothstep easing for the hop to the next anchor point
                flightAlpha = flightAlpha * (flightAlpha * (3f - flightAlpha * 2f));
                // orbitStep stays a whole number while parked and rises by one over each hop, so
                // every hop advances the angle by 1.18 rad.
                float orbitStep = cycle + flightAlpha;
                float angle = orbiter.phase + orbitStep * 1.18f;
                float cos = MathUtils.cos(angle), sin = MathUtils.sin(angle);
                // Distance from the centre to the footprint rectangle along (cos, sin): with
                // radiusX 1 and radiusZ 0.5, angle 0 gives 1 and angle π/2 gives 0.5.
                float edge = 1f / Math.max(Math.abs(cos) / radiusX, Math.abs(sin) / radiusZ);
                // Height varies from 0.13 to 0.57 of the footprint height above baseY.
                float y = baseY + height * (0.35f + 0.22f * MathUtils.sin(orbitStep * 1.9f + orbiter.phase));
                // The base sits 0.015 outside the rectangle; the head sits 0.34 out and lifted, so
                // it is 0.325 further out horizontally.
                orbiter.base.set(center.x + cos * (edge + 0.015f), y, center.z + sin * (edge + 0.015f));
                // Lift bobs between 0.11 and 0.17, plus an extra amount that starts at 0.4 at time
                // 0 and is gone by time 0.4.
                float lift = 0.14f + 0.03f * MathUtils.sin(time * 3.1f + orbiter.phase) + Math.max(0f, 0.4f - time);
                orbiter.head.set(center.x + cos * (edge + 0.34f), y + lift, center.z + sin * (edge + 0.34f));
                // The yaw turns the model's +Z front toward (-cos, -sin), the direction of the
                // centre; the pitch uses lift over the 0.325 horizontal gap to tip the nose down
                // toward the base point.
                float yaw = MathUtils.atan2(-cos, -sin) * MathUtils.radiansToDegrees;
                float pitch = MathUtils.atan2(lift, 0.32500002f) * MathUtils.radiansToDegrees;
                // Translate, then yaw, then pitch, then scale by 0.65; changing this order changes
                // where the model and the muzzle end up.
                orbiter.instance.transform.setToTranslation(orbiter.head).rotate(Vector3.Y, yaw).rotate(Vector3.X, pitch).scl(0.65f);
                // A model-space point just past the front box, taken through the full transform
                // into world space.
                orbiter.muzzle.set(0, -0.025f, 0.235f).mul(orbiter.instance.transform);
                // Firing starts only after time 0.65, only while parked between 8% and 68% of the
                // cycle, and not while a fast phase-shifted sine is at or below -0.60.
                orbiter.active = time > 0.65f && cycleAlpha > 0.08f && cycleAlpha < 0.68f
                        && MathUtils.sin(time * 29f + orbiter.phase * 7f) > -0.60f;
            }
        }

        final boolean isVisible(Camera camera) {
            // A null camera counts as visible, so nothing is culled.
            return camera == null || camera.frustum.sphereInFrustum(center, reach);
        }
    }

    /**
     * update rewrites the vectors, instance transform and active flag in place each frame; phase
     * is fixed at construction.
     */
    static final class Orbiter {
        final ModelInstance instance;
        final Vector3 head = new Vector3(), muzzle = new Vector3(), base = new Vector3();
        final float phase;
        boolean active;

        Orbiter(Model model, float phase) {
            instance = new ModelInstance(model);
            this.phase = phase;
        }
    }
}
