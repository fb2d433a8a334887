package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Owns the emitters. It rebuilds and re-uploads decals only when dirty is set or the camera moved.
 * An emitter that changes over time must set dirty, or its old decals keep being drawn.
 */
public final class BillboardRenderer {
    public final List<ParticleEmitter> billboards = new ArrayList<>();

    public final Texture whiteTexture;
    private final TextureRegion region;
    // Die Decal-Liste bleibt zwischen Frames erhalten; ihre Vertexdaten gehen
    // unverändert in den Partikel-Mesh-Batch (ParticleBatch).
    public final Array<Decal> decals = new Array<>(true, 256, Decal.class);
    public final ParticleBatch batch = new ParticleBatch();
    // Zuletzt verwendete Kamera; wechselt sie, wird die Decal-Liste neu
    // aufgebaut.
    private Camera camera;
    /**
     * Farthest first, because second is compared before first. Reads the field camera, so that
     * field must be set before sorting.
     */
    private final Comparator<Decal> distanceSorter = (first, second) ->
            Float.compare(camera.position.dst2(second.getPosition()), camera.position.dst2(first.getPosition()));
    private final Vector3 scratch = new Vector3();
    // Zustand der Kamera beim letzten Neuaufbau der Decal-Liste. Bleiben
    // Transformation, Position und Up-Vektor gleich, wird die Liste nicht
    // neu erzeugt.
    private final Matrix4 lastCombined = new Matrix4();
    private final Vector3 lastPosition = new Vector3();
    private final Vector3 lastUp = new Vector3();
    // Fordert den Neuaufbau der Decal-Liste an, etwa nach dem Hinzufügen
    // eines Emitters.
    public boolean dirty = true;

    public BillboardRenderer() {
        // A 1×1 white texture. The pixmap is disposed once the texture is created from it.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        whiteTexture = new Texture(pixmap);
        whiteTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        region = new TextureRegion(whiteTexture);
        pixmap.dispose();
    }

    public final void addDust(Vector3 position) {
        addBillboard(ParticleEmitter.createDust(position));
    }

    public final void addSplash(Vector3 start, Vector3 direction, float width) {
        addBillboard(ParticleEmitter.createSplash(start, direction, width));
    }

    public final void addFlame(Vector3 center, float radius) {
        addBillboard(ParticleEmitter.createFlame(center, radius));
    }

    public final void addEmbers(Vector3 center, float radius) {
        addBillboard(ParticleEmitter.createEmber(center, radius));
    }

    public final void addTinted(Vector3 center, float radius, Color[] palette) {
        addBillboard(ParticleEmitter.createTinted(center, radius, palette));
    }

    public final void addSpark(Vector3 center) {
        addBillboard(ParticleEmitter.createSpark(center));
    }

    public final void addSmoke(Vector3 center) {
        addBillboard(ParticleEmitter.createSmoke(center));
    }

    public final void addDebris(Vector3 center) {
        addBillboard(ParticleEmitter.createDebris(center));
    }

    public final void addLightning(Vector3 center) {
        addBillboard(ParticleEmitter.createLightning(center));
    }

    public final void addBillboard(ParticleEmitter emitter) {
        billboards.add(emitter);
        dirty = true;
    }

    public final void render(Camera camera) {
        // With no emitters, the decals and batch count are reset and nothing is drawn.
        if (billboards.isEmpty()) {
            decals.clear();
            batch.particleCount = 0;
            return;
        }

        if (this.camera != camera) {
            this.camera = camera;
            dirty = true;
        }

        // Decals nur neu bauen, wenn sich Emitter oder Kamera geändert haben.
        if (dirty
                || !Arrays.equals(lastCombined.val, camera.combined.val)
                || !lastPosition.equals(camera.position)
                || !lastUp.equals(camera.up)) {
            decals.clear();
            for (ParticleEmitter billboard : billboards) {
                billboard.render(decals, region, camera, scratch);
            }
            // Sorting after all emitters have written gives back-to-front order across emitters,
            // not just within one.
            decals.sort(distanceSorter);
            // The camera state is copied by value, so later camera changes are detected on the
            // next call.
            lastCombined.set(camera.combined);
            lastPosition.set(camera.position);
            lastUp.set(camera.up);
            batch.uploadDecals(decals);
            dirty = false;
        }
        // Zeichnen: ein Aufruf je geteiltem Mesh.
        batch.render(camera, whiteTexture);
    }

    /**
     * Advances every emitter by one frame and drops those with no particle left. The particles
     * have moved, so the decals are rebuilt on the next render.
     */
    public final void update(float delta) {
        if (billboards.isEmpty()) {
            return;
        }
        for (int i = billboards.size() - 1; i >= 0; i--) {
            if (billboards.get(i).update(delta)) {
                billboards.remove(i);
            }
        }
        dirty = true;
    }

    public final List<ParticleEmitter> getBillboards() {
        return billboards;
    }

    public final void clear() {
        billboards.clear();
        decals.clear();
        batch.particleCount = 0;
        dirty = true;
    }
}
