/*
 * Reused GPU meshes hold the decal quads built by the billboard renderer. uploadDecals runs only
 * when that renderer rebuilds its decal list, while render runs every frame and redraws whatever
 * was uploaded last, so particleCount links the two calls. Meshes are added when a frame needs
 * more than the current ones hold and are kept for later frames. The shader is compiled on the
 * first render with particles. dispose frees meshes and shader, and both are created again on
 * later use.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.List;

// Draw-call bündelnde Darstellung für Billboards.
//
// Der Batch sammelt die Vertex-Daten aller Decals dieses Frames in geteilte
// Meshes mit je bis zu 2048 Quads (je Partikel ein Quad) und zeichnet jedes
// Mesh mit einem Aufruf. Die Vertex-Daten der Decals werden unverändert
// übernommen.
public final class ParticleBatch implements Disposable {
    /**
     * With 4 vertices per quad, one mesh holds 8192 vertices, so every index up to 8191 fits in
     * the signed short index buffer.
     */
    private static final int MAX_PARTICLES_PER_MESH = 2048;
    /**
     * Floats per quad: 4 vertices times 6 floats (3 position, 1 packed colour, 2 UV).
     */
    private static final int VERTEX_FLOATS = 24;

    private final List<Mesh> meshes = new ArrayList<>();
    /**
     * Scratch buffer of 49152 floats, refilled for each mesh before its upload.
     */
    private final float[] vertexData = new float[MAX_PARTICLES_PER_MESH * VERTEX_FLOATS];
    /**
     * 12288 indices; every mesh uses this same table.
     */
    private final short[] indexData = new short[MAX_PARTICLES_PER_MESH * 6];
    private ShaderProgram shader;
    /**
     * Package-private so BillboardRenderer can set it to 0 to stop drawing without a new upload.
     */
    int particleCount;

    ParticleBatch() {
        // Indexmuster je Quad aus zwei Dreiecken: 0·2·1, 1·2·3.
        for (int indexOffset = 0, vertex = 0; indexOffset < indexData.length; indexOffset += 6, vertex += 4) {
            // Example for the second quad: offset 6 and vertex 4 give indices 4, 6, 5, 5, 6, 7.
            indexData[indexOffset] = (short) vertex;
            indexData[indexOffset + 1] = (short) (vertex + 2);
            indexData[indexOffset + 2] = (short) (vertex + 1);
            indexData[indexOffset + 3] = (short) (vertex + 1);
            indexData[indexOffset + 4] = (short) (vertex + 2);
            indexData[indexOffset + 5] = (short) (vertex + 3);
        }
    }

    // Lädt die Vertex-Daten der zu zeichnenden Decals in die geteilten Meshes
    // hoch. Die Decal-Daten werden direkt übernommen. Die Decals liegen
    // bereits entfernungssortiert vor (Back-to-front für Transparenz).
    final void uploadDecals(Array<Decal> decals) {
        particleCount = decals.size;

        // Ceiling division: 4100 decals give (4100 + 2047) / 2048 = 3 meshes.
        int neededMeshes = (particleCount + MAX_PARTICLES_PER_MESH - 1) / MAX_PARTICLES_PER_MESH;
        while (meshes.size() < neededMeshes) {
            // Dynamic (non-static) mesh sized for a full block, so later uploads of fewer quads
            // never need a larger buffer.
            Mesh mesh = new Mesh(
                    false, MAX_PARTICLES_PER_MESH * 4, indexData.length,
                    new VertexAttribute(VertexAttributes.Usage.Position, 3, "a_position"),
                    new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, "a_color"),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0"));
            // Indices are set once at creation because the pattern does not change between frames.
            mesh.setIndices(indexData);
            meshes.add(mesh);
        }

        // Die Decal-Vertex-Daten sind layout-kompatibel (3 Position, 1
        // gepackte Farbe, 2 UV) und werden nebeneinander in die Upload-
        // Arrays kopiert.
        for (int mesh = 0; mesh < neededMeshes; mesh++) {
            int firstParticle = mesh * MAX_PARTICLES_PER_MESH;
            // For 4100 decals the meshes get 2048, 2048 and 4 quads.
            int countInMesh = Math.min(MAX_PARTICLES_PER_MESH, particleCount - firstParticle);
            for (int i = 0; i < countInMesh; i++) {
                Decal decal = decals.get(firstParticle + i);
                System.arraycopy(decal.getVertices(), 0, vertexData, i * VERTEX_FLOATS, VERTEX_FLOATS);
            }
            // Only the filled prefix of the scratch buffer is uploaded.
            meshes.get(mesh).setVertices(vertexData, 0, countInMesh * VERTEX_FLOATS);
        }
    }

    final void render(Camera camera, Texture whiteTexture) {
        if (particleCount == 0) return;

        if (shader == null) {
            // Compiled lazily on the first render, which runs with a GL context. The vertex shader
            // scales alpha by 255/254 because the libGDX packed colour float keeps at most 254/255
            // of full alpha.
            shader = new ShaderProgram("""
                    attribute vec4 a_position;
                    attribute vec4 a_color;
                    attribute vec2 a_texCoord0;
                    uniform mat4 u_projectionViewMatrix;
                    varying vec4 v_color;
                    varying vec2 v_texCoords;
                    void main() {
                     v_color = a_color;
                     v_color.a *= 255.0 / 254.0;
                     v_texCoords = a_texCoord0;
                     gl_Position = u_projectionViewMatrix * a_position;
                    }
                    """, """
                    #ifdef GL_ES
                    precision mediump float;
                    #endif
                    varying vec4 v_color;
                    varying vec2 v_texCoords;
                    uniform sampler2D u_texture;
                    void main() { gl_FragColor = v_color * texture2D(u_texture, v_texCoords); }
                    """);
            // On failure the shader is dropped so the next render tries again; the exception
            // carries the compile log.
            if (!shader.isCompiled()) {
                String shaderLog = shader.getLog();
                shader.dispose();
                shader = null;
                throw new GdxRuntimeException("Particle shader: " + shaderLog);
            }
        }

        // Partikel testen die Tiefe, schreiben aber keine.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // With depth writes off, back-to-front blended quads do not hide the ones drawn after
        // them, while opaque scene geometry still hides them.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shader.bind();
        shader.setUniformMatrix("u_projectionViewMatrix", camera.combined);
        // Sampler unit 0 matches the bind(0) on the next line.
        shader.setUniformi("u_texture", 0);
        whiteTexture.bind(0);

        // Mesh i covers particles from i * 2048; six indices are drawn per quad.
        for (int i = 0, offset = 0; offset < particleCount; offset += MAX_PARTICLES_PER_MESH, i++) {
            int countInMesh = Math.min(MAX_PARTICLES_PER_MESH, particleCount - offset);
            meshes.get(i).render(shader, GL20.GL_TRIANGLES, 0, countInMesh * 6);
        }

        // Blend and depth test are left off and depth writes on after drawing, whatever they were
        // before.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    @Override
    public void dispose() {
        // Meshes and shader are rebuilt by the next upload and render.
        for (Mesh mesh : meshes) mesh.dispose();
        meshes.clear();
        if (shader != null) shader.dispose();
        shader = null;
        particleCount = 0;
    }
}
