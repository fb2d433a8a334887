/*
 * Bakes a model whose nodes share one base material and several other plain diffuse-colour
 * materials into a model with just two mesh parts. merge first runs canMerge; a model that fails
 * any check comes back unchanged. addPalettePart then runs twice, first for parts using the base
 * material and then for all other parts, and each time sends the selected node parts through
 * copyPart. copyPart rewrites vertices from position plus normal into position, normal and one
 * packed colour, so each former material survives only as a vertex colour. The weak map links each
 * merged model back to its source for getSource.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.model.Node;
import com.badlogic.gdx.graphics.g3d.model.NodePart;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;

import java.util.Map;
import java.util.WeakHashMap;

public final class ModelMerger {
    /**
     * Keys are the merged models, held weakly, so an entry drops out once its merged model is no
     * longer reachable; the source model is the value.
     */
    private static final Map<Model, Model> cache = new WeakHashMap<Model, Model>();

    /**
     * Returns the source model a merged model was baked from, or the model itself.
     */
    public static Model getSource(Model model) {
        // Any model that merge did not produce, including a source model or an unmerged one, is
        // returned as is.
        return cache.getOrDefault(model, model);
    }

    public static Model merge(Model source) {
        // A rejected model is returned as the same instance and gets no cache entry.
        if (!canMerge(source)) return source;
        ModelBuilder builder = new ModelBuilder();
        builder.begin();
        Material base = source.materials.first();
        // The base part is built first and the colour part second, so the merged model's parts
        // come in that order.
        addPalettePart(builder, source, base, true);
        addPalettePart(builder, source, base, false);
        Model merged = builder.end();
        cache.put(merged, source);
        return merged;
    }

    private static boolean canMerge(Model source) {
        // At least three materials are required: the base plus two or more others.
        if (source.materials.size <= 2) return false;
        int vertexCount = 0;
        boolean hasBase = false, hasCustom = false;
        for (Node node : source.nodes) {
            if (node.hasChildren()) return false;
            // the node transform must be the identity matrix
            for (int i = 0; i < 16; i++) {
                // i % 5 == 0 picks indices 0, 5, 10 and 15, the diagonal of the 4x4 matrix array,
                // which must be 1 while every other entry must be 0, within 1e-6.
                float expected = i % 5 == 0 ? 1f : 0f;
                if (Math.abs(node.globalTransform.val[i] - expected) > 0.000001f) return false;
            }
            for (NodePart part : node.parts) {
                // Each part must be enabled and unskinned, carry only a diffuse colour attribute,
                // draw indexed triangles, and use a mesh whose vertex usages are exactly position
                // and normal, since copyPart reads only those two.
                if (!part.enabled || part.bones != null || part.material.getMask() != ColorAttribute.Diffuse
                        || part.meshPart.primitiveType != GL20.GL_TRIANGLES
                        || part.meshPart.mesh.getVertexAttributes().getMask() != (VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)
                        || part.meshPart.mesh.getNumIndices() == 0) return false;
                // Both flags compare Material references, not contents, so an equal but separate
                // copy of the base material counts as custom.
                hasBase |= part.material == source.materials.first();
                hasCustom |= part.material != source.materials.first();
                // The count adds the whole mesh's vertices for every part, so a mesh shared by two
                // parts counts twice; going past 30000 rejects the model.
                vertexCount += part.meshPart.mesh.getNumVertices();
                if (vertexCount > 30000) return false;
            }
        }
        // An empty model, or one with only base parts or only custom parts, is rejected.
        return vertexCount > 0 && hasBase && hasCustom;
    }

    private static void addPalettePart(ModelBuilder builder, Model source, Material base, boolean useBase) {
        MeshBuilder meshBuilder = new MeshBuilder();
        meshBuilder.begin(VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal
                | VertexAttributes.Usage.ColorPacked);
        // Every addMesh call made through copyPart goes into this one mesh part, so all selected
        // node parts become a single draw.
        MeshPart target = meshBuilder.part(useBase ? "palette_first" : "palette_colors", GL20.GL_TRIANGLES);
        for (Node node : source.nodes) {
            for (NodePart part : node.parts) {
                // Parts are chosen by reference equality with base: useBase keeps only
                // base-material parts, otherwise only the others.
                if ((part.material == base) != useBase) continue;
                Color color = useBase ? Color.WHITE
                        : ((ColorAttribute) part.material.get(ColorAttribute.Diffuse)).color;
                copyPart(meshBuilder, part.meshPart, color.toFloatBits());
            }
        }
        Mesh mesh = meshBuilder.end();
        // The base part reuses the source's own Material instance, while the colour part gets a
        // new white diffuse material and takes its hues from the vertices.
        Material material = useBase ? base : new Material(ColorAttribute.createDiffuse(Color.WHITE));
        builder.part(target, material);
        // manage hands the mesh to the model being built, so disposing the merged model disposes
        // this mesh.
        builder.manage(mesh);
    }

    /**
     * Converts one mesh part into the builder's layout and appends its triangles. Strides are
     * counted in floats: position plus normal is 24 bytes, or 6 floats, and adding a 4-byte packed
     * colour gives 7 floats per vertex.
     */
    private static void copyPart(MeshBuilder builder, MeshPart source, float colorBits) {
        Mesh mesh = source.mesh;
        int oldStride = mesh.getVertexSize() / 4;
        VertexAttribute oldPosition = mesh.getVertexAttributes().findByUsage(VertexAttributes.Usage.Position);
        VertexAttribute oldNormal = mesh.getVertexAttributes().findByUsage(VertexAttributes.Usage.Normal);
        float[] oldVertices = new float[mesh.getNumVertices() * oldStride];
        // The whole source mesh is read and converted, even when the part uses only some of its
        // indices.
        mesh.getVertices(oldVertices);
        VertexAttributes attributes = builder.getAttributes();
        int newStride = attributes.vertexSize / 4;
        int positionOffset = attributes.findByUsage(VertexAttributes.Usage.Position).offset / 4;
        int normalOffset = attributes.findByUsage(VertexAttributes.Usage.Normal).offset / 4;
        int colorOffset = attributes.findByUsage(VertexAttributes.Usage.ColorPacked).offset / 4;
        float[] newVertices = new float[mesh.getNumVertices() * newStride];
        for (int i = 0; i < mesh.getNumVertices(); i++) {
            // Exactly three floats are copied for position and three for normal, at each
            // attribute's own offset.
            System.arraycopy(oldVertices, i * oldStride + oldPosition.offset / 4, newVertices, i * newStride + positionOffset, 3);
            System.arraycopy(oldVertices, i * oldStride + oldNormal.offset / 4, newVertices, i * newStride + normalOffset, 3);
            // The packed colour fills a single float slot, holding the bits made by
            // Color.toFloatBits.
            newVertices[i * newStride + colorOffset] = colorBits;
        }
        short[] indices = new short[mesh.getNumIndices()];
        mesh.getIndices(indices);
        // The part's offset and size pick its index range, so only that part's triangles are
        // added.
        builder.addMesh(newVertices, indices, source.offset, source.size);
    }
}
