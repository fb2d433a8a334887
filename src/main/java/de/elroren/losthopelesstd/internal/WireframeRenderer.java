/*
 * Renders line overlays for 3D model instances and simple floor markers. A caller brackets draw
 * calls with begin and end, which set and later restore GL depth and blend state around one
 * ShapeRenderer line batch. For each model, one of two segment lists is built on first use from
 * its mesh data and stored as a flat model-space float array: either every triangle or line edge,
 * or an outline without interior edges. Each draw then transforms that array by the instance
 * matrix. The outline path splits triangles into two kinds. Axis-aligned ones are rasterised onto
 * a per-plane grid of their distinct coordinates, and the merged border spans of that grid are
 * kept. For the rest, an edge is kept only where its triangles fold or where the surface ends.
 * Vertices are matched after quantising coordinates to steps of 1e-5.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws model wireframes through one shared {@link ShapeRenderer} line batch.
 *
 * <p>Edge lists are computed per {@link Model} in model space and cached by
 * identity ({@link IdentityHashMap}, no eviction). Instances only contribute
 * their transform.
 */
public final class WireframeRenderer {
    /**
     * Shared by every draw method; calls are only valid between begin and end, since drawing goes
     * straight into its open Line batch.
     */
    public final ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Six floats per segment (start xyz, end xyz) in model space, filled lazily by drawEdges.
     */
    public final Map<Model, float[]> edgeCache = new IdentityHashMap<>();
    /** Outline lineset per model: axis-aligned flat regions are merged and
     * only their borders kept, and edges shared by coplanar triangles are
     * dropped. */
    public final Map<Model, float[]> silhouetteCache = new IdentityHashMap<>();

    /**
     * Scratch vectors reused for every line so drawing allocates nothing per segment;
     * ShapeRenderer reads their values during the line call, before they are overwritten.
     */
    private final Vector3 tmpStart = new Vector3();
    private final Vector3 tmpEnd = new Vector3();
    /**
     * baseColor keeps the last colour from setColor and drawColor is what the renderer actually
     * uses, so dimming can be switched off again without losing the original colour.
     */
    private final Color baseColor = new Color();
    private final Color drawColor = new Color();
    private boolean dimmed;

    /**
     * Must be followed by end once all lines are drawn. With xray set, depth testing stays on with
     * LEQUAL, so lines behind already drawn geometry are hidden but lines lying exactly on a
     * surface still pass; without it, depth testing is off and lines draw over everything already
     * on screen.
     */
    public void begin(Camera camera, Color color, boolean xray) {
        if (xray) {
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        } else {
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        }
        // Depth writes are off in both modes, so lines never occlude each other or anything drawn
        // later in the frame; end turns them back on.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shapeRenderer.setProjectionMatrix(camera.combined);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
        // Dimming is reset on each begin so it does not carry over from a previous batch.
        dimmed = false;
        setColor(color);
    }

    /**
     * The first call for a model computes its segments; later calls and other instances of the
     * same Model reuse them, so changes to the model's meshes after that first call are not picked
     * up.
     */
    public void drawEdges(ModelInstance instance) {
        drawSegments(instance, edgeCache.computeIfAbsent(instance.model, this::computeEdges));
    }

    /**
     * Same lazy, per-model caching as drawEdges, but in a separate cache, so one model can have
     * both an edge and an outline array.
     */
    public void drawSilhouette(ModelInstance instance) {
        drawSegments(instance, silhouetteCache.computeIfAbsent(instance.model, this::computeSilhouette));
    }

    /**
     * May be called inside a batch; only lines drawn after the call take the new colour.
     */
    public void setColor(Color color) {
        baseColor.set(color);
        applyColor();
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        applyColor();
    }

    /**
     * Dimming scales only red, green and blue and leaves alpha alone; for example, base (1.0, 0.8,
     * 0.2, 1) becomes (0.45, 0.36, 0.09, 1).
     */
    private void applyColor() {
        drawColor.set(baseColor);
        if (dimmed) {
            drawColor.r *= 0.45f;
            drawColor.g *= 0.45f;
            drawColor.b *= 0.45f;
        }
        shapeRenderer.setColor(drawColor);
    }

    /** A single world-space line on the current batch. */
    public void line(float x1, float y1, float z1, float x2, float y2, float z2) {
        // Coordinates are used as given, with no instance transform; only the projection set in
        // begin applies.
        shapeRenderer.line(tmpStart.set(x1, y1, z1), tmpEnd.set(x2, y2, z2));
    }

    /** A square ring just above the floor, half-extent r around (cx, cz). */
    public void drawSquare(float cx, float cz, float r) {
        // For example, cx 2, cz 3 and r 0.5 give corners x 1.5..2.5 and z 2.5..3.5; the four lines
        // walk round them and close the ring.
        float x0 = cx - r, x1 = cx + r, z0 = cz - r, z1 = cz + r;
        float y = 0.105f; // lifted slightly off the floor
        line(x0, y, z0, x1, y, z0);
        line(x1, y, z0, x1, y, z1);
        line(x1, y, z1, x0, y, z1);
        line(x0, y, z1, x0, y, z0);
    }

    /**
     * points holds six floats per segment; each endpoint is taken from model space to world space
     * by the instance matrix, including its translation, right before it is queued.
     */
    private void drawSegments(ModelInstance instance, float[] points) {
        for (int i = 0; i < points.length; i += 6) {
            tmpStart.set(points[i], points[i + 1], points[i + 2]).mul(instance.transform);
            tmpEnd.set(points[i + 3], points[i + 4], points[i + 5]).mul(instance.transform);
            shapeRenderer.line(tmpStart, tmpEnd);
        }
    }

    /** Ends the shared batch and restores the default depth and blend state. */
    public void end() {
        // Restores depth writes, depth test with LESS and disabled blending, whatever begin set,
        // so later 3D rendering starts from that state.
        shapeRenderer.end();
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
    }

    /**
     * Collects every edge of every triangle or line, so an edge shared by two triangles appears
     * twice. Parts whose mesh has no Position attribute add nothing, and a model with no usable
     * parts yields an empty array that draws nothing.
     */
    private float[] computeEdges(Model model) {
        FloatArray edges = new FloatArray();
        for (MeshPart part : model.meshParts) {
            Mesh mesh = part.mesh;
            VertexAttribute position = mesh.getVertexAttributes().findByUsage(Usage.Position);
            if (position == null) {
                continue;
            }
            // Vertex size and attribute offset are in bytes; dividing by 4 turns them into float
            // positions in the array, e.g. a 32-byte vertex with position at byte 0 gives stride 8
            // and posOffset 0.
            int stride = mesh.getVertexSize() / 4;
            int posOffset = position.offset / 4;
            // The whole mesh is read, not just this part's range, because indices and part offsets
            // refer to absolute vertex positions in the mesh.
            float[] vertices = new float[mesh.getNumVertices() * stride];
            mesh.getVertices(vertices);
            if (mesh.getNumIndices() > 0) {
                addIndexedEdges(part, edges, vertices, stride, posOffset);
                continue;
            }
            addUnindexedEdges(part, edges, vertices, stride, posOffset);
        }
        return edges.toArray();
    }

    /**
     * Builds the outline array. GL_LINES parts are copied whole. Triangles go either to per-plane
     * groups, if their normal is nearly along an axis, or to the shared-edge map otherwise. Both
     * collections are turned into segments only after all parts are read, so triangles from
     * different parts on the same plane or edge are merged together.
     */
    private float[] computeSilhouette(Model model) {
        FloatArray edges = new FloatArray();
        // Triangles that are not axis-aligned: an edge is dropped when all
        // triangles sharing it have (nearly) parallel normals, and kept where
        // they fold or where it borders an open end.
        Map<Edge, Face> faces = new HashMap<>();
        // Keyed by axis and quantised plane coordinate, so axis-aligned triangles from any part
        // that lie on the same plane share one group.
        Map<PlaneKey, PlaneGroup> planes = new HashMap<>();
        for (MeshPart part : model.meshParts) {
            Mesh mesh = part.mesh;
            VertexAttribute position = mesh.getVertexAttributes().findByUsage(Usage.Position);
            if (position == null) {
                continue;
            }
            int stride = mesh.getVertexSize() / 4;
            int posOffset = position.offset / 4;
            float[] vertices = new float[mesh.getNumVertices() * stride];
            mesh.getVertices(vertices);
            if (part.primitiveType == GL20.GL_LINES) {
                // Line-list meshes carry no surfaces — pass them through whole.
                if (mesh.getNumIndices() > 0) {
                    addIndexedEdges(part, edges, vertices, stride, posOffset);
                } else {
                    addUnindexedEdges(part, edges, vertices, stride, posOffset);
                }
                continue;
            }
            if (mesh.getNumIndices() > 0) {
                short[] indices = new short[part.mesh.getNumIndices()];
                part.mesh.getIndices(indices);
                // For indexed parts, offset and size count indices; the & 0xffff reads the short
                // indices as unsigned, so index values up to 65535 work.
                int end = part.offset + part.size;
                // Only whole triangles are read; trailing stray indices are ignored.
                for (int i = part.offset; i + 2 < end; i += 3) {
                    addTriangle(faces, planes, vertices, stride, posOffset, indices[i] & 0xffff, indices[i + 1] & 0xffff, indices[i + 2] & 0xffff);
                }
            } else {
                // Without indices, offset and size count vertices and each triangle uses three
                // consecutive vertices.
                int end = part.offset + part.size;
                for (int i = part.offset; i + 2 < end; i += 3) {
                    addTriangle(faces, planes, vertices, stride, posOffset, i, i + 1, i + 2);
                }
            }
        }

        // An edge is dropped only when more than one triangle met on it and all of them had nearly
        // parallel normals. An edge used once borders an open end and is kept, and an edge where
        // two triangles fold is kept too.
        for (Face face : new ArrayList<>(faces.values())) {
            boolean shared = face.count > 1;
            boolean coplanarEdge = shared && face.flat;
            if (!coplanarEdge) {
                edges.add(face.x1);
                edges.add(face.y1);
                edges.add(face.z1);
                edges.add(face.x2);
                edges.add(face.y2);
                edges.add(face.z2);
            }
        }

        // Keyed by unordered quantised endpoints, so an outline segment that two planes would both
        // produce is emitted once.
        Map<Edge, Segment> segments = new HashMap<>();
        for (PlaneGroup plane : planes.values()) {
            if (plane.triangles.isEmpty()) {
                continue;
            }
            // The sorted distinct quantised u and v values are the grid lines; n distinct values
            // give n - 1 cells along that axis.
            List<Integer> uVals = PlaneGroup.sortedKeys(plane.uValues);
            List<Integer> vVals = PlaneGroup.sortedKeys(plane.vValues);
            int uCount = uVals.size() - 1;
            int vCount = vVals.size() - 1;
            // A plane whose triangles span no width in u or v after quantising has no cells and
            // adds no outline.
            if (uCount <= 0 || vCount <= 0) {
                continue;
            }
            Map<Integer, Integer> uIndex = PlaneGroup.indexMap(uVals);
            Map<Integer, Integer> vIndex = PlaneGroup.indexMap(vVals);
            // Grid of cells between the distinct u/v coordinates, marked where
            // a triangle covers the cell centre.
            boolean[] coverage = new boolean[uCount * vCount];

            for (Triangle triangle : plane.triangles) {
                // Only cells inside the triangle's bounding box, in grid indices, are tested.
                Integer uStart = uIndex.get(Math.min(triangle.u1Key, Math.min(triangle.u2Key, triangle.u3Key)));
                Integer uEnd = uIndex.get(Math.max(triangle.u1Key, Math.max(triangle.u2Key, triangle.u3Key)));
                Integer vStart = vIndex.get(Math.min(triangle.v1Key, Math.min(triangle.v2Key, triangle.v3Key)));
                Integer vEnd = vIndex.get(Math.max(triangle.v1Key, Math.max(triangle.v2Key, triangle.v3Key)));
                if (uStart == null || uEnd == null || vStart == null || vEnd == null) {
                    continue;
                }
                for (int x = uStart; x < uEnd; x++) {
                    // Cell centres use the stored float coordinates rather than the quantised
                    // keys, so the test runs in the triangle's own units.
                    float u = 0.5f * (PlaneGroup.lookupCoord(plane.uValues, uVals.get(x)) + PlaneGroup.lookupCoord(plane.uValues, uVals.get(x + 1)));
                    for (int y = vStart; y < vEnd; y++) {
                        float v = 0.5f * (PlaneGroup.lookupCoord(plane.vValues, vVals.get(y)) + PlaneGroup.lookupCoord(plane.vValues, vVals.get(y + 1)));
                        float w0 = Triangle.orient2D(u, v, triangle.u1, triangle.v1, triangle.u2, triangle.v2);
                        float w1 = Triangle.orient2D(u, v, triangle.u2, triangle.v2, triangle.u3, triangle.v3);
                        float w2 = Triangle.orient2D(u, v, triangle.u3, triangle.v3, triangle.u1, triangle.v1);
                        // A centre counts as inside unless the three orientation values have
                        // clearly opposite signs. This holds for either winding, and it also
                        // accepts centres within 1e-5 of an edge, such as a centre on a shared
                        // diagonal.
                        boolean inside = !((w0 < -1e-5f || w1 < -1e-5f || w2 < -1e-5f) && (w0 > 1e-5f || w1 > 1e-5f || w2 > 1e-5f));
                        if (inside) {
                            coverage[y * uCount + x] = true;
                        }
                    }
                }
            }

            // Each covered cell adds a side wherever its neighbour is uncovered or it lies on the
            // grid border. For example, a 2 by 1 rectangle split along its diagonal has grid u {0,
            // 2} and v {0, 1} and one cell, centred at (1, 0.5) on the diagonal. Both triangles
            // cover it, so its four sides become the outline and the diagonal is never emitted.
            EdgeBuilder edgeBuilder = new EdgeBuilder();
            for (int y = 0; y < vCount; y++) {
                for (int x = 0; x < uCount; x++) {
                    if (!coverage[y * uCount + x]) {
                        continue;
                    }
                    if (x == 0 || !coverage[y * uCount + (x - 1)]) {
                        edgeBuilder.addBackwardEdge(uVals.get(x), vVals.get(y), vVals.get(y + 1));
                    }
                    if (x == uCount - 1 || !coverage[y * uCount + (x + 1)]) {
                        edgeBuilder.addBackwardEdge(uVals.get(x + 1), vVals.get(y), vVals.get(y + 1));
                    }
                    if (y == 0 || !coverage[(y - 1) * uCount + x]) {
                        edgeBuilder.addForwardEdge(vVals.get(y), uVals.get(x), uVals.get(x + 1));
                    }
                    if (y == vCount - 1 || !coverage[(y + 1) * uCount + x]) {
                        edgeBuilder.addForwardEdge(vVals.get(y + 1), uVals.get(x), uVals.get(x + 1));
                    }
                }
            }
            // Adjacent cell sides on the same grid line are merged into single segments before
            // they reach the shared map.
            edgeBuilder.emitEdges(segments, plane);
        }
        for (Segment segment : segments.values()) {
            edges.add(segment.x1);
            edges.add(segment.y1);
            edges.add(segment.z1);
            edges.add(segment.x2);
            edges.add(segment.y2);
            edges.add(segment.z2);
        }
        return edges.toArray();
    }

    /**
     * GL_LINES parts add one segment per index pair. Every other primitive type is read as a
     * triangle list giving three edges per triangle. Any trailing indices that do not make a whole
     * pair or triangle are ignored.
     */
    private static void addIndexedEdges(MeshPart part, FloatArray edges, float[] vertices, int stride, int posOffset) {
        short[] indices = new short[part.mesh.getNumIndices()];
        part.mesh.getIndices(indices);
        int end = part.offset + part.size;
        if (part.primitiveType == GL20.GL_LINES) {
            for (int i = part.offset; i + 1 < end; i += 2) {
                addEdge(edges, vertices, stride, posOffset, indices[i] & 0xffff, indices[i + 1] & 0xffff);
            }
            return;
        }
        for (int i = part.offset; i + 2 < end; i += 3) {
            int i1 = indices[i] & 0xffff;
            int i2 = indices[i + 1] & 0xffff;
            int i3 = indices[i + 2] & 0xffff;
            addEdge(edges, vertices, stride, posOffset, i1, i2);
            addEdge(edges, vertices, stride, posOffset, i2, i3);
            addEdge(edges, vertices, stride, posOffset, i3, i1);
        }
    }

    /**
     * Same pairing and grouping as the indexed version, with vertex positions taken directly from
     * the part's offset.
     */
    private static void addUnindexedEdges(MeshPart part, FloatArray edges, float[] vertices, int stride, int posOffset) {
        int end = part.offset + part.size;
        if (part.primitiveType == GL20.GL_LINES) {
            for (int i = part.offset; i + 1 < end; i += 2) {
                addEdge(edges, vertices, stride, posOffset, i, i + 1);
            }
            return;
        }
        for (int i = part.offset; i + 2 < end; i += 3) {
            addEdge(edges, vertices, stride, posOffset, i, i + 1);
            addEdge(edges, vertices, stride, posOffset, i + 1, i + 2);
            addEdge(edges, vertices, stride, posOffset, i + 2, i);
        }
    }

    /**
     * Endpoints are copied from the position slot of each vertex, so an index outside the vertex
     * array throws ArrayIndexOutOfBoundsException.
     */
    private static void addEdge(FloatArray edges, float[] vertices, int stride, int posOffset, int i1, int i2) {
        int s1 = i1 * stride + posOffset;
        int s2 = i2 * stride + posOffset;
        edges.add(vertices[s1]);
        edges.add(vertices[s1 + 1]);
        edges.add(vertices[s1 + 2]);
        edges.add(vertices[s2]);
        edges.add(vertices[s2 + 1]);
        edges.add(vertices[s2 + 2]);
    }

    /**
     * Computes the face normal, drops near-zero-area triangles, then routes the triangle either to
     * an axis plane group or to the shared-edge map.
     */
    private static void addTriangle(Map<Edge, Face> faces, Map<PlaneKey, PlaneGroup> planes, float[] vertices, int stride, int posOffset, int i1, int i2, int i3) {
        int s1 = i1 * stride + posOffset;
        int s2 = i2 * stride + posOffset;
        int s3 = i3 * stride + posOffset;
        float x1 = vertices[s1];
        float y1 = vertices[s1 + 1];
        float z1 = vertices[s1 + 2];
        float x2 = vertices[s2];
        float y2 = vertices[s2 + 1];
        float z2 = vertices[s2 + 2];
        float x3 = vertices[s3];
        float y3 = vertices[s3 + 1];
        float z3 = vertices[s3 + 2];
        float ux = x2 - x1;
        float uy = y2 - y1;
        float uz = z2 - z1;
        float vx = x3 - x1;
        float vy = y3 - y1;
        float vz = z3 - z1;
        // Cross product of the two edge vectors from the first vertex; its length is twice the
        // triangle's area.
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float lengthSq = nx * nx + ny * ny + nz * nz;
        // The threshold compares squared length, so a right triangle with legs 0.03 has cross
        // length 0.0009 and squared 8.1e-7 and is dropped.
        if (lengthSq <= 1e-6f) {
            return; // degenerate triangle — contributes no surface
        }
        float invLength = 1.0f / (float) Math.sqrt(lengthSq);
        float normalX = nx * invLength;
        float normalY = ny * invLength;
        float normalZ = nz * invLength;

        // Axis-aligned triangles are grouped per plane and outlined as merged regions.
        int axis = dominantAxis(normalX, normalY, normalZ);
        if (axis >= 0) {
            addToPlane(planes, axis, x1, y1, z1, x2, y2, z2, x3, y3, z3);
            return;
        }

        // Each of the three edges is recorded with this triangle's unit normal so that neighbours
        // sharing the edge can be compared.
        addFace(faces, x1, y1, z1, x2, y2, z2, normalX, normalY, normalZ);
        addFace(faces, x2, y2, z2, x3, y3, z3, normalX, normalY, normalZ);
        addFace(faces, x3, y3, z3, x1, y1, z1, normalX, normalY, normalZ);
    }

    /**
     * The first triangle seen on an edge fixes the stored endpoints and reference normal; later
     * ones only update the count and the flat flag.
     */
    private static void addFace(Map<Edge, Face> faces, float x1, float y1, float z1, float x2, float y2, float z2, float normalX, float normalY, float normalZ) {
        Point p1 = new Point(x1, y1, z1);
        Point p2 = new Point(x2, y2, z2);
        Edge edge = new Edge(p1, p2);
        Face face = faces.get(edge);
        if (face == null) {
            faces.put(edge, new Face(x1, y1, z1, x2, y2, z2, normalX, normalY, normalZ));
        } else {
            face.accumulateNormal(normalX, normalY, normalZ);
        }
    }

    /**
     * Returns 0, 1 or 2 when that component of the unit normal is at least 0.995 in magnitude,
     * which is within about 5.7 degrees of the axis, and -1 otherwise. Normals pointing either way
     * along the axis map to the same axis.
     */
    private static int dominantAxis(float nx, float ny, float nz) {
        float x = Math.abs(nx);
        float y = Math.abs(ny);
        float z = Math.abs(nz);
        if (x >= 0.995f && x >= y && x >= z) {
            return 0;
        }
        if (y >= 0.995f && y >= x && y >= z) {
            return 1;
        }
        if (z >= 0.995f && z >= x && z >= y) {
            return 2;
        }
        return -1;
    }

    private static void addToPlane(Map<PlaneKey, PlaneGroup> planes, int axis, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3) {
        // The plane coordinate is the mean of the three vertices along the normal's axis, so a
        // slightly tilted triangle still lands on one plane key.
        float average = (axisValue(axis, x1, y1, z1) + axisValue(axis, x2, y2, z2) + axisValue(axis, x3, y3, z3)) / 3f;
        PlaneKey key = new PlaneKey(axis, average);
        PlaneGroup group = planes.get(key);
        if (group == null) {
            group = new PlaneGroup(axis, average);
            planes.put(key, group);
        }
        // Projects onto the two remaining axes: axis 0 uses (z, y), axis 1 uses (x, z) and axis 2
        // uses (x, y); emitSegments reverses the same mapping.
        float u1 = axis == 0 ? z1 : x1;
        float v1 = axisValueOther(axis, y1, z1);
        float u2 = axis == 0 ? z2 : x2;
        float v2 = axisValueOther(axis, y2, z2);
        float u3 = axis == 0 ? z3 : x3;
        float v3 = axisValueOther(axis, y3, z3);
        group.addTriangle(u1, v1, u2, v2, u3, v3);
    }

    private static float axisValue(int axis, float x, float y, float z) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }

    /**
     * Returns y for axes 0 and 2 and z for axis 1; x is never needed because it is always u when
     * it is not the normal axis.
     */
    private static float axisValueOther(int axis, float y, float z) {
        if (axis == 0) {
            return y;
        } else if (axis == 1) {
            return z;
        }
        return y;
    }

    /**
     * Steps of 1e-5, e.g. 0.123456 gives 12346. Math.round(float) saturates at the int limits, so
     * magnitudes beyond about 21474.8 all collapse to one key.
     */
    static int quantize(float value) {
        return Math.round(value * 100_000f);
    }

    /**
     * The first segment stored for an edge wins; a later one with the same quantised endpoints in
     * either order is ignored.
     */
    static void addLine(Map<Edge, Segment> segments, float x1, float y1, float z1, float x2, float y2, float z2) {
        Point p1 = new Point(x1, y1, z1);
        Point p2 = new Point(x2, y2, z2);
        Edge edge = new Edge(p1, p2);
        if (!segments.containsKey(edge)) {
            segments.put(edge, new Segment(x1, y1, z1, x2, y2, z2));
        }
    }

    /**
     * Groups triangles by normal axis and quantised plane coordinate, so planes closer than about
     * 1e-5 are treated as one.
     */
    static final class PlaneKey {
        private final int axis;
        private final int coord;

        PlaneKey(int axis, float coord) {
            this.axis = axis;
            this.coord = quantize(coord);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PlaneKey)) {
                return false;
            }
            PlaneKey plane = (PlaneKey) other;
            return axis == plane.axis && coord == plane.coord;
        }

        @Override
        public int hashCode() {
            return 31 * axis + coord;
        }
    }

    static final class PlaneGroup {
        private final int axis;
        /**
         * Taken from the first triangle added to this group; emitSegments places all of the
         * group's outline at this coordinate.
         */
        private final float offset;
        final List<Triangle> triangles = new ArrayList<>();
        /**
         * Map from quantised key to the first float coordinate seen with that key, so keys can be
         * turned back into the original values.
         */
        final Map<Integer, Float> uValues = new HashMap<>();
        final Map<Integer, Float> vValues = new HashMap<>();

        PlaneGroup(int axis, float offset) {
            this.axis = axis;
            this.offset = offset;
        }

        final void addTriangle(float u1, float v1, float u2, float v2, float u3, float v3) {
            Triangle triangle = new Triangle(u1, v1, u2, v2, u3, v3);
            triangles.add(triangle);
            putCoord(uValues, triangle.u1Key, u1);
            putCoord(uValues, triangle.u2Key, u2);
            putCoord(uValues, triangle.u3Key, u3);
            putCoord(vValues, triangle.v1Key, v1);
            putCoord(vValues, triangle.v2Key, v2);
            putCoord(vValues, triangle.v3Key, v3);
        }

        /**
         * Inverts the projection from addToPlane: for axis 0, s goes to z and t to y; for axis 1,
         * s goes to x and t to z; for axis 2, s goes to x and t to y.
         */
        final void emitSegments(Map<Edge, Segment> segments, float s1, float t1, float s2, float t2) {
            if (axis == 0) {
                WireframeRenderer.addLine(segments, offset, t1, s1, offset, t2, s2);
            } else if (axis == 1) {
                WireframeRenderer.addLine(segments, s1, offset, t1, s2, offset, t2);
            } else {
                WireframeRenderer.addLine(segments, s1, t1, offset, s2, t2, offset);
            }
        }

        static List<Integer> sortedKeys(Map<Integer, Float> map) {
            ArrayList<Integer> keys = new ArrayList<>(map.keySet());
            keys.sort(Integer::compareTo);
            return keys;
        }

        static Map<Integer, Integer> indexMap(List<Integer> values) {
            Map<Integer, Integer> map = new HashMap<>();
            for (int i = 0; i < values.size(); i++) {
                map.put(values.get(i), i);
            }
            return map;
        }

        /**
         * Only the first value seen for a key is kept, so every lookup of that key returns one
         * consistent coordinate.
         */
        private static void putCoord(Map<Integer, Float> map, int key, float value) {
            map.putIfAbsent(key, value);
        }

        /**
         * Falls back to the key scaled back by 1e-5 when no float was recorded for it.
         */
        static float lookupCoord(Map<Integer, Float> map, int key) {
            Float value = map.get(key);
            return value == null ? key / 100_000f : value;
        }
    }

    /**
     * Triangle projected onto its plane's (u, v), keeping both the raw coordinates for the cell
     * test and the quantised keys used to place it on the grid.
     */
    static final class Triangle {
        final float u1;
        final float v1;
        final float u2;
        final float v2;
        final float u3;
        final float v3;
        final int u1Key;
        final int v1Key;
        final int u2Key;
        final int v2Key;
        final int u3Key;
        final int v3Key;

        Triangle(float u1, float v1, float u2, float v2, float u3, float v3) {
            this.u1 = u1;
            this.v1 = v1;
            this.u2 = u2;
            this.v2 = v2;
            this.u3 = u3;
            this.v3 = v3;
            this.u1Key = quantize(u1);
            this.v1Key = quantize(v1);
            this.u2Key = quantize(u2);
            this.v2Key = quantize(v2);
            this.u3Key = quantize(u3);
            this.v3Key = quantize(v3);
        }

        /**
         * Twice the signed area of (p0, p1, p2); its sign tells which side of the line from p2 to
         * p1 the point p0 lies on, and it is 0 on the line.
         */
        static float orient2D(float u0, float v0, float u1, float v1, float u2, float v2) {
            return (u0 - u2) * (v1 - v2) - (u1 - u2) * (v0 - v2);
        }
    }

    /**
     * Collects cell sides by grid line: forward is keyed by a v value and holds u spans, backward
     * is keyed by a u value and holds v spans.
     */
    static final class EdgeBuilder {
        private final Map<Integer, List<Span>> forward = new HashMap<>();
        private final Map<Integer, List<Span>> backward = new HashMap<>();

        final void addForwardEdge(int value, int key0, int key1) {
            addEdge(forward, value, key0, key1);
        }

        final void addBackwardEdge(int value, int key0, int key1) {
            addEdge(backward, value, key0, key1);
        }

        /**
         * Converts the merged key spans back to float coordinates and hands each one to the plane
         * to place in 3D.
         */
        final void emitEdges(Map<Edge, Segment> segments, PlaneGroup plane) {
            for (Map.Entry<Integer, List<Span>> entry : forward.entrySet()) {
                mergeSpans(entry.getValue(), (start, end) -> {
                    int vKey = entry.getKey();
                    plane.emitSegments(segments, PlaneGroup.lookupCoord(plane.uValues, start), PlaneGroup.lookupCoord(plane.vValues, vKey), PlaneGroup.lookupCoord(plane.uValues, end), PlaneGroup.lookupCoord(plane.vValues, vKey));
                });
            }
            for (Map.Entry<Integer, List<Span>> entry : backward.entrySet()) {
                mergeSpans(entry.getValue(), (start, end) -> {
                    int uKey = entry.getKey();
                    plane.emitSegments(segments, PlaneGroup.lookupCoord(plane.uValues, uKey), PlaneGroup.lookupCoord(plane.vValues, start), PlaneGroup.lookupCoord(plane.uValues, uKey), PlaneGroup.lookupCoord(plane.vValues, end));
                });
            }
        }

        /**
         * Zero-length sides are skipped and the endpoints are ordered so that start is never
         * greater than end, which mergeSpans relies on.
         */
        private static void addEdge(Map<Integer, List<Span>> map, int value, int key0, int key1) {
            if (key0 == key1) {
                return;
            }
            int start = Math.min(key0, key1);
            int end = Math.max(key0, key1);
            map.computeIfAbsent(value, entry -> new ArrayList<>()).add(new Span(start, end));
        }

        /**
         * Sorts by start, then end, and sweeps once. Overlapping or touching spans join, so [0,
         * 50000] and [50000, 100000] become one [0, 100000]. A gap closes the current run and
         * starts a new one. Sorting changes the order of the caller's list in place.
         */
        private static void mergeSpans(List<Span> spans, SpanConsumer consumer) {
            if (spans.isEmpty()) {
                return;
            }
            spans.sort((left, right) -> left.start == right.start ? Integer.compare(left.end, right.end) : Integer.compare(left.start, right.start));
            int currentStart = spans.get(0).start;
            int currentEnd = spans.get(0).end;
            for (int index = 1; index < spans.size(); index++) {
                Span span = spans.get(index);
                if (span.start <= currentEnd) {
                    currentEnd = Math.max(currentEnd, span.end);
                } else {
                    consumer.append(currentStart, currentEnd);
                    currentStart = span.start;
                    currentEnd = span.end;
                }
            }
            consumer.append(currentStart, currentEnd);
        }
    }

    /**
     * Receives each merged span in key units, not world units.
     */
    interface SpanConsumer {
        void append(int start, int end);
    }

    static final class Span {
        final int start;
        final int end;

        Span(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * World-space endpoints as first recorded, without quantisation, so emitted lines keep their
     * exact coordinates.
     */
    static final class Segment {
        final float x1;
        final float y1;
        final float z1;
        final float x2;
        final float y2;
        final float z2;

        Segment(float x1, float y1, float z1, float x2, float y2, float z2) {
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.x2 = x2;
            this.y2 = y2;
            this.z2 = z2;
        }
    }

    /**
     * Only the quantised coordinates are stored, so points within rounding of each other compare
     * and hash as equal.
     */
    static final class Point {
        final int x;
        final int y;
        final int z;

        Point(float x, float y, float z) {
            this.x = quantize(x);
            this.y = quantize(y);
            this.z = quantize(z);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Point)) {
                return false;
            }
            Point point = (Point) other;
            return x == point.x && y == point.y && z == point.z;
        }

        @Override
        public int hashCode() {
            int result = x;
            result = 31 * result + y;
            result = 31 * result + z;
            return result;
        }
    }

    /** An edge identified by its two (unordered) quantised endpoints, so the
     * same edge found from either direction collapses to one. */
    static final class Edge {
        private final Point p1;
        private final Point p2;

        Edge(Point a, Point b) {
            // Orders the endpoints by quantised x, then y, then z; for example, a at (1, 0, 0) and
            // b at (0, 5, 0) give p1 = b because b.x is smaller.
            if (b.x != a.x ? b.x < a.x : b.y != a.y ? b.y < a.y : b.z < a.z) {
                this.p1 = b;
                this.p2 = a;
            } else {
                this.p1 = a;
                this.p2 = b;
            }
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Edge)) return false;
            Edge edge = (Edge) o;
            return p1.equals(edge.p1) && p2.equals(edge.p2);
        }

        @Override public int hashCode() {
            return 31 * p1.hashCode() + p2.hashCode();
        }
    }

    /** A unique edge of the triangles: how many triangles met there and
     * whether their normals were (nearly) parallel to the first one's. */
    static final class Face {
        /**
         * Endpoints and reference normal come from the first triangle that reported this edge.
         */
        final float x1, y1, z1, x2, y2, z2;
        private final float normalX, normalY, normalZ;
        int count = 1;
        boolean flat = true;

        Face(float x1, float y1, float z1, float x2, float y2, float z2,
             float nx, float ny, float nz) {
            this.x1 = x1; this.y1 = y1; this.z1 = z1;
            this.x2 = x2; this.y2 = y2; this.z2 = z2;
            this.normalX = nx; this.normalY = ny; this.normalZ = nz;
        }

        /**
         * Each further triangle compares its normal with the first triangle's normal only, not
         * with the other later ones.
         */
        final void accumulateNormal(float nx, float ny, float nz) {
            count++;
            float dot = normalX * nx + normalY * ny + normalZ * nz;
            // Because the absolute value is used, opposite-facing normals also count as parallel;
            // anything more than about 2.6 degrees off marks the edge as a fold.
            if (Math.abs(dot) < 0.999f) {
                flat = false;
            }
        }
    }
}
