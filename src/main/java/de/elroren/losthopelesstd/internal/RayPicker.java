/*
 * Tests a world-space ray against a model instance's triangles and writes the hit point in world
 * space. intersect maps the ray into model space with the inverse transform and rejects early
 * against BoundingBoxCache's model-space box. It then tests the model's triangle list, which
 * buildTriangles makes once per model and the weak-keyed map keeps. The static matrix, ray and
 * point are shared by every call, so calls must come from one thread at a time.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.FloatArray;

import java.util.Map;
import java.util.WeakHashMap;

public final class RayPicker {
    /**
     * Flat x, y, z per vertex in model space, nine floats per triangle.
     */
    private static final Map<Model, float[]> triangleCache = new WeakHashMap<>();
    private static final Matrix4 inverseMatrix = new Matrix4();
    private static final Ray localRay = new Ray();
    private static final Vector3 hitPoint = new Vector3();
    public static boolean intersect(ModelInstance instance, Ray ray, Vector3 out) {
        try {
            // inv throws for a matrix that cannot be inverted, such as one with zero scale, and
            // that instance is then reported as not hit.
            inverseMatrix.set(instance.transform).inv();
        } catch (RuntimeException ignored) {
            return false;
        }
        // Test in model space, then map the hit back to world space
        localRay.set(ray.origin, ray.direction).mul(inverseMatrix);
        // The cached box is in model space, the same space as localRay.
        if (!Intersector.intersectRayBoundsFast(localRay, BoundingBoxCache.getBounds(instance.model))) return false;
        float[] triangles = triangleCache.computeIfAbsent(instance.model, RayPicker::buildTriangles);
        // Models without usable triangle parts get an empty array and never register a hit.
        if (triangles.length == 0) return false;
        if (!Intersector.intersectRayTriangles(localRay, triangles, hitPoint)) return false;
        // The forward transform maps the model-space hit back to world space; every false return
        // leaves out untouched.
        out.set(hitPoint).mul(instance.transform);
        return true;
    }
    private static float[] buildTriangles(Model model) {
        FloatArray vertices = new FloatArray();
        for (MeshPart part : model.meshParts) {
            // Only GL_TRIANGLES parts are read; strips, fans, lines and points are skipped, and so
            // are meshes without a position attribute.
            if (part.primitiveType != GL20.GL_TRIANGLES) continue;
            Mesh mesh = part.mesh;
            VertexAttribute positionAttribute = mesh.getVertexAttributes().findByUsage(VertexAttributes.Usage.Position);
            if (positionAttribute == null) continue;
            // Vertex size and attribute offsets are in bytes, and dividing by 4 turns them into
            // float indices, which assumes 4-byte float components. Example: position, normal and
            // two texture coordinates make 32 bytes, giving stride 8 and normal offset 3.
            int stride = mesh.getVertexSize() / 4;
            int offset = positionAttribute.offset / 4;
            // The whole mesh is read for each part, even when several parts share a mesh.
            float[] meshVertices = new float[mesh.getNumVertices() * stride];
            mesh.getVertices(meshVertices);
            if (mesh.getNumIndices() > 0) {
                short[] indices = new short[part.mesh.getNumIndices()];
                part.mesh.getIndices(indices);
                int end = part.offset + part.size;
                for (int index = part.offset; index + 2 < end; index += 3) {
                    // & 0xFFFF reads each index as unsigned, so a stored short of -1 becomes
                    // 65535. Here offset and size count indices, and a size that is not a multiple
                    // of 3 drops the leftover.
                    addTriangle(vertices, meshVertices, stride, offset, indices[index] & 0xFFFF, indices[index + 1] & 0xFFFF, indices[index + 2] & 0xFFFF);
                }
            } else {
                int end = part.offset + part.size;
                for (int index = part.offset; index + 2 < end; index += 3) {
                    // Without indices, offset and size count vertices, and each three consecutive
                    // vertices form a triangle.
                    addTriangle(vertices, meshVertices, stride, offset, index, index + 1, index + 2);
                }
            }
        }
        return vertices.toArray();
    }
    private static void addTriangle(FloatArray vertices, float[] meshVertices, int stride, int offset, int first, int second, int third) {
        addVertex(vertices, meshVertices, stride, offset, first);
        addVertex(vertices, meshVertices, stride, offset, second);
        addVertex(vertices, meshVertices, stride, offset, third);
    }
    private static void addVertex(FloatArray vertices, float[] meshVertices, int stride, int offset, int index) {
        // Example: stride 8, offset 0 and index 5 read floats 40, 41 and 42.
        int base = index * stride + offset;
        vertices.add(meshVertices[base]);
        vertices.add(meshVertices[base + 1]);
        vertices.add(meshVertices[base + 2]);
    }
}
