/*
 * Caches one model-space bounding box per model and uses it to grow a world-space box or to test
 * frustum visibility. getBounds fills the weak-keyed map on first request, and extendBounds and
 * isInFrustum both read through it. The static scratch vectors and box are shared by every call,
 * so calls must come from one thread at a time.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

import java.util.Map;
import java.util.WeakHashMap;

public final class BoundingBoxCache {
    private static final Map<Model, BoundingBox> boundsCache = new WeakHashMap<>();
    private static final Vector3 centerScratch = new Vector3();
    private static final Vector3 dimensionsScratch = new Vector3();
    private static final BoundingBox scratchBox = new BoundingBox();
    /**
     * The stored box itself is returned, so callers must not modify it; isInFrustum only reads it
     * through getCenter and getDimensions.
     */
    public static BoundingBox getBounds(Model model) {
        return boundsCache.computeIfAbsent(model, m -> m.calculateBoundingBox(new BoundingBox()));
    }
    public static void extendBounds(ModelInstance instance, BoundingBox bounds) {
        // The cached box is copied into the scratch box before mul, so the model-space box stays
        // unchanged; mul transforms its corners into an axis-aligned box that ext then merges into
        // bounds.
        bounds.ext(scratchBox.set(getBounds(instance.model)).mul(instance.transform));
    }
    public static boolean isInFrustum(Camera camera, ModelInstance instance) {
        BoundingBox bounds = getBounds(instance.model);
        // An invalid cached box makes the instance count as outside the frustum.
        if (!bounds.isValid()) return false;
        bounds.getCenter(centerScratch).mul(instance.transform);
        bounds.getDimensions(dimensionsScratch).scl(0.5f);
        // Half extents of the transformed box, projected onto the world axes
        float[] matrixValues = instance.transform.val;
        // The transform's scale is included. Example: a 90 degree rotation about Y (M00 0, M02 1,
        // M20 -1, M22 0, M11 1) with half extents (1, 2, 3) gives radii 3, 2 and 1.
        float radiusX = Math.abs(matrixValues[Matrix4.M00]) * dimensionsScratch.x + Math.abs(matrixValues[Matrix4.M01]) * dimensionsScratch.y + Math.abs(matrixValues[Matrix4.M02]) * dimensionsScratch.z;
        float radiusY = Math.abs(matrixValues[Matrix4.M10]) * dimensionsScratch.x + Math.abs(matrixValues[Matrix4.M11]) * dimensionsScratch.y + Math.abs(matrixValues[Matrix4.M12]) * dimensionsScratch.z;
        float radiusZ = Math.abs(matrixValues[Matrix4.M20]) * dimensionsScratch.x + Math.abs(matrixValues[Matrix4.M21]) * dimensionsScratch.y + Math.abs(matrixValues[Matrix4.M22]) * dimensionsScratch.z;
        // Adding 0.01 to each radius means an axis with zero thickness is still tested as a thin
        // box.
        return camera.frustum.boundsInFrustum(centerScratch.x, centerScratch.y, centerScratch.z, radiusX + 0.01f, radiusY + 0.01f, radiusZ + 0.01f);
    }
}
