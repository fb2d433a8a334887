package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/**
 * A model marker that grows and rises with a small arc as its factor goes from 0 to 1.
 */
public final class BobbingMarker {
    public final float restHeight;
    private float bobAmplitude;
    private float spinY;
    private float spinX;
    private float spinZ;
    private final float minScale;
    private final float maxScale;
    public final float lifetime;
    private Vector3 position = new Vector3();
    private final ModelInstance instance;
    public final float lift;
    public float progress;
    public float heading;

    /**
     * The constructor poses the marker at factor 0, so it first appears at minimum scale with no
     * rise.
     */
    private BobbingMarker(Vector3 position, Model model) {
        this.position.set(position);
        this.instance = new ModelInstance(model);
        this.restHeight = 0.22F;
        this.minScale = 0.42F;
        this.maxScale = 0.78F;
        this.bobAmplitude = 0.08F;
        this.lifetime = 280.0F;
        this.spinY = 0.0F;
        this.spinX = 0.0F;
        this.spinZ = 0.0F;
        this.lift = 0.0F;
        applyTransform(0.0F);
    }

    public static BobbingMarker create(Vector3 position, Model model) {
        return new BobbingMarker(position, model);
    }

    public void render(TintedModelBatch modelBatch, Environment environment) {
        modelBatch.render(instance, environment);
    }

    /** Adds the marker's contour to the wireframe batch. */
    public void addTo(WireframeRenderer batch) {
        batch.drawEdges(instance);
    }

    /**
     * Rebuilds {@link #instance}'s transform for {@code factor}: the scale goes from
     * {@link #minScale} to {@link #maxScale}, and the marker rises above {@link #position} by
     * {@link #bobAmplitude} plus a small arc, turned by {@link #heading}.
     */
    public void applyTransform(float factor) {
        // At factor 0.5 the scale is 0.6 and the height is position.y + 0.04 + 0.035. At factor 1
        // the arc is back to 0 and the rise is 0.08.
        float visualScale = MathUtils.lerp(minScale, maxScale, factor);
        float visualHeight = position.y + bobAmplitude * factor + MathUtils.sin(factor * (float) Math.PI) * 0.035F;
        // Translate comes before rotate and scale, so heading (in degrees) and scaling act around
        // the marker's own origin and do not shift it.
        instance.transform.idt().translate(position.x, visualHeight, position.z).rotate(Vector3.Y, heading).scale(visualScale, visualScale, visualScale);
    }
}
