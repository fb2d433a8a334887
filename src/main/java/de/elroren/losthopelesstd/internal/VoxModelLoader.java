/*
 * Parses a VOX byte stream into a libGDX Model plus overall size and footprint measurements. load
 * reads the whole file and checks its header and version. readChunks then walks the chunk tree
 * into a VoxFile, where each SIZE chunk must come before the XYZI chunk it sizes and an RGBA chunk
 * overwrites the generated fallback palette. The voxel grids are laid side by side along X. For
 * each of the six directions, each layer of a grid becomes a 2D mask of exposed faces, which
 * greedyMesh merges into rectangles and addFace turns into quads. A MeshPartCollector per grid
 * groups those quads into mesh parts by color index, and its parts must be flushed before
 * ModelBuilder.end so they enter the model.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.model.MeshPart;
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VoxModelLoader {
    private static final String HEADER = "VOX ";
    private static final String SIZE = "SIZE";
    private static final String XYZI = "XYZI";
    private static final String RGBA = "RGBA";
    /**
     * Edge length of one voxel in model units, so 64 voxels span one unit; every position, size
     * and bound below is a voxel count times this value.
     */
    private static final float VOXEL_SIZE = 1f / 64f;

    /**
     * Mesh parts are built with positions and normals only, so face color comes solely from the
     * part's material diffuse color.
     */
    final long vertexAttributes;

    public VoxModelLoader() {
        this((byte) 0);
    }

    private VoxModelLoader(byte unused) {
        vertexAttributes = VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal;
    }

    /**
     * Throws GdxRuntimeException when the file is missing, shorter than 8 bytes, lacks the header
     * tag, has a version below 150 or yields no XYZI grid. The measurements returned with the
     * model are computed from the parsed voxels before any mesh is built.
     */
    public final VoxModel load(FileHandle source) {
        if (!source.exists()) {
            throw new GdxRuntimeException("VOX file does not exist: " + source.path());
        }
        byte[] data = source.readBytes();
        if (data.length < 8) {
            throw new GdxRuntimeException("VOX file is too small: " + source.path());
        }
        if (!HEADER.equals(readTag(data, 0))) {
            throw new GdxRuntimeException("Invalid VOX header: " + source.path());
        }
        // Bytes 4 to 7 hold the version as a little-endian int.
        int version = readInt(data, 4);
        if (version < 150) {
            throw new GdxRuntimeException("Unsupported VOX version " + version + ": " + source.path());
        }

        VoxFile voxFile = new VoxFile();
        // Top-level chunks begin right after the 8-byte header and run to the end of the array.
        readChunks(data, new Cursor(8), data.length, voxFile, source.path());

        // Only XYZI chunks add grids, so a file with SIZE or RGBA chunks but no XYZI stops here.
        if (voxFile.chunks.isEmpty()) {
            throw new GdxRuntimeException("VOX file contains no XYZI voxel data: " + source.path());
        }

        String modelName = source.nameWithoutExtension();
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.begin();
        int partCounter = 0;
        float originX = 0f;
        int totalVoxels = 0;
        float modelWidth = 0f;
        // Grids sit side by side along X with one empty voxel between neighbours; for two grids 10
        // and 6 voxels wide the width is (10 + 6 + 1) / 64 = 17/64.
        for (VoxelGrid chunk : voxFile.chunks) {
            modelWidth += chunk.size.x * VOXEL_SIZE;
        }
        if (voxFile.chunks.size() > 1) {
            modelWidth += (voxFile.chunks.size() - 1) * VOXEL_SIZE;
        }
        // Largest VOX y extent over all grids; VOX y becomes the model's Z axis in addFace. The
        // list is non-empty at this point, so orElse(0) does not apply.
        float modelHeight = voxFile.chunks.stream().mapToInt(chunk -> chunk.size.y).max().orElse(0) * VOXEL_SIZE;
        // Measured from the highest filled voxel rather than from the SIZE z, so empty space above
        // the top voxel does not count; VOX z is the vertical axis after mapping. Gives 0 when no
        // grid holds a colored voxel.
        int modelDepthUnits = voxFile.chunks.stream()
                .flatMap(chunk -> chunk.voxels.stream())
                .mapToInt(voxel -> voxel.z + 1)
                .max()
                .orElse(0);
        float modelDepth = modelDepthUnits * VOXEL_SIZE;

        Bounds bounds = new Bounds();
        // minZ and maxZ start inverted so that, with no voxels at all, maxZ stays below minZ and
        // the depth calculation below is skipped.
        int minZ = Integer.MAX_VALUE;
        int maxZ = -1;
        for (VoxelGrid chunk : voxFile.chunks) {
            for (Voxel voxel : chunk.voxels) {
                minZ = Math.min(minZ, voxel.z);
                maxZ = Math.max(maxZ, voxel.z);
            }
        }
        // Only the lower part of the model counts towards the footprint bounds.
        int lowerZLimit = maxZ;
        // Keeps the lowest 40 percent of the filled height, rounded up and at least three layers:
        // with minZ 2 and maxZ 6 the depth is 5, ceil(2.0) = 2 is raised to 3, so lowerZLimit is
        // 4. Without voxels lowerZLimit stays -1 and no voxel passes the filter.
        if (maxZ >= minZ) {
            int sourceDepth = maxZ - minZ + 1;
            int visibleDepth = Math.max(3, (int) Math.ceil(sourceDepth * 0.40f));
            lowerZLimit = minZ + visibleDepth - 1;
        }

        // Uses the same X placement as the mesh loop below, so the footprint lines up with the
        // rendered geometry; each grid is centered on Z by its VOX y size.
        float footprintX = -modelWidth * 0.5f;
        for (VoxelGrid chunk : voxFile.chunks) {
            float footprintZ = -chunk.size.y * VOXEL_SIZE * 0.5f;
            for (Voxel voxel : chunk.voxels) {
                if (voxel.z > lowerZLimit) {
                    continue;
                }
                // The footprint uses VOX x and y only, which become model X and Z, and covers
                // whole voxel cells.
                float x0 = footprintX + voxel.x * VOXEL_SIZE;
                float z0 = footprintZ + voxel.y * VOXEL_SIZE;
                float x1 = footprintX + (voxel.x + 1) * VOXEL_SIZE;
                float z1 = footprintZ + (voxel.y + 1) * VOXEL_SIZE;
                bounds.include(x0, z0, x1, z1);
            }
            footprintX += chunk.size.x * VOXEL_SIZE + VOXEL_SIZE;
        }
        // With no voxel under the limit, the bounds fall back to a zero-depth line across the full
        // model width at Z 0, giving a footprint of modelWidth by 0 centered on the origin.
        if (!bounds.hasPoints) {
            bounds.include(-modelWidth * 0.5f, 0f, modelWidth * 0.5f, 0f);
        }
        // Placement restarts from the left edge for the mesh pass.
        originX = -modelWidth * 0.5f;
        for (int chunkIndex = 0; chunkIndex < voxFile.chunks.size(); chunkIndex++) {
            VoxelGrid chunk = voxFile.chunks.get(chunkIndex);
            float originZ = -chunk.size.y * VOXEL_SIZE * 0.5f;
            float chunkOriginX = originX;
            // A new collector per grid keeps parts from mixing grids; partCounter is handed in and
            // read back afterwards so part ids keep counting across grids.
            MeshPartCollector collector = new MeshPartCollector(modelBuilder, voxFile, modelName, chunkIndex, partCounter);
            // Each direction is meshed separately because a face only appears where the
            // neighbouring cell in that direction is empty.
            for (Direction direction : Direction.values()) {
                switch (direction) {
                    case POSITIVE_X, NEGATIVE_X -> {
                        for (int localX = 0; localX < chunk.size.x; localX++) {
                            final int face = localX;
                            // face indexes the voxel layer, while x is the plane coordinate: a +X
                            // face sits on the far side of the voxel at localX + 1, a -X face on
                            // its near side at localX.
                            final int x = direction == Direction.POSITIVE_X ? localX + 1 : localX;
                            // Mask of exposed faces in this layer, indexed [y][z]; 0 means no
                            // face.
                            int[][] colors = new int[chunk.size.y][chunk.size.z];
                            for (int y = 0; y < chunk.size.y; y++) {
                                for (int z = 0; z < chunk.size.z; z++) {
                                    colors[y][z] = visibleColor(chunk, face, y, z, direction);
                                }
                            }
                            // Each merged rectangle spans width cells along VOX y and depth cells
                            // along VOX z in the plane x, and goes to the open part for its color
                            // index.
                            greedyMesh(colors, chunk.size.y, chunk.size.z, (y0, z0, width, depth, colorIndex) -> {
                                MeshPartBuilder meshBuilder = collector.getPartBuilder(colorIndex);
                                addFace(meshBuilder, direction, x, x, y0, y0 + width, z0, z0 + depth, chunkOriginX, originZ, VOXEL_SIZE);
                            });
                        }
                    }
                    case POSITIVE_Y, NEGATIVE_Y -> {
                        for (int localY = 0; localY < chunk.size.y; localY++) {
                            final int face = localY;
                            // Same scheme along VOX y, which becomes model Z in addFace; the mask
                            // is indexed [x][z].
                            final int y = direction == Direction.POSITIVE_Y ? localY + 1 : localY;
                            int[][] colors = new int[chunk.size.x][chunk.size.z];
                            for (int x = 0; x < chunk.size.x; x++) {
                                for (int z = 0; z < chunk.size.z; z++) {
                                    colors[x][z] = visibleColor(chunk, x, face, z, direction);
                                }
                            }
                            greedyMesh(colors, chunk.size.x, chunk.size.z, (x0, z0, width, depth, colorIndex) -> {
                                MeshPartBuilder meshBuilder = collector.getPartBuilder(colorIndex);
                                addFace(meshBuilder, direction, x0, x0 + width, y, y, z0, z0 + depth, chunkOriginX, originZ, VOXEL_SIZE);
                            });
                        }
                    }
                    case POSITIVE_Z, NEGATIVE_Z -> {
                        for (int localZ = 0; localZ < chunk.size.z; localZ++) {
                            final int face = localZ;
                            // Same scheme along VOX z, the vertical axis, with the mask indexed
                            // [x][y].
                            final int z = direction == Direction.POSITIVE_Z ? localZ + 1 : localZ;
                            int[][] colors = new int[chunk.size.x][chunk.size.y];
                            for (int x = 0; x < chunk.size.x; x++) {
                                for (int y = 0; y < chunk.size.y; y++) {
                                    colors[x][y] = visibleColor(chunk, x, y, face, direction);
                                }
                            }
                            greedyMesh(colors, chunk.size.x, chunk.size.y, (x0, y0, width, depth, colorIndex) -> {
                                MeshPartBuilder meshBuilder = collector.getPartBuilder(colorIndex);
                                addFace(meshBuilder, direction, x0, x0 + width, y0, y0 + depth, z, z, chunkOriginX, originZ, VOXEL_SIZE);
                            });
                        }
                    }
                }
            }
            // Flushes each color's open part so its last batch of quads is added to the
            // ModelBuilder before the next grid gets its own collector.
            for (MaterialPart materialPart : collector.partsByMaterial.values()) {
                collector.flushPart(materialPart);
            }
            partCounter = collector.partCounter;
            totalVoxels += chunk.voxels.size();
            // Advances by the grid width plus one empty voxel, the same step the footprint loop
            // uses.
            originX += (chunk.size.x + 1) * VOXEL_SIZE;
        }
        // end runs only after every grid's parts are flushed; the footprint extent and center come
        // from the bounds, whose y fields hold model Z values.
        Model model = modelBuilder.end();
        return new VoxModel(model, totalVoxels, modelWidth, modelDepth, modelHeight,
                Math.max(0f, bounds.maxX - bounds.minX),
                Math.max(0f, bounds.maxY - bounds.minY),
                (bounds.minX + bounds.maxX) * 0.5f,
                (bounds.minY + bounds.maxY) * 0.5f);
    }

    /**
     * Walks sibling chunks from cursor.offset up to endOffset, recursing into each chunk's
     * children with childEndOffset as their limit. A chunk header is a 4-byte id followed by the
     * content size and the child size; unknown ids are skipped, but their children are still
     * walked.
     */
    private void readChunks(byte[] data, Cursor cursor, int endOffset, VoxFile target, String sourcePath) {
        while (cursor.offset < endOffset) {
            checkBounds(data, cursor.offset, 12, "Invalid chunk header in " + sourcePath);
            String id = readTag(data, cursor.offset);
            int contentSize = readInt(data, cursor.offset + 4);
            int childSize = readInt(data, cursor.offset + 8);
            int contentOffset = cursor.offset + 12;
            int contentEndOffset = contentOffset + contentSize;
            int childEndOffset = contentEndOffset + childSize;
            // Rejects a chunk whose content and children would run past the end of the array.
            checkBounds(data, contentOffset, contentSize + childSize, "Invalid chunk size in " + sourcePath);

            // A SIZE is held until the next XYZI consumes it, so each XYZI needs its own preceding
            // SIZE; a second SIZE before an XYZI replaces the first.
            if (SIZE.equals(id)) {
                target.pendingSize = readSize(data, contentOffset, contentEndOffset, sourcePath);
            } else if (XYZI.equals(id)) {
                target.chunks.add(readVoxels(data, contentOffset, contentEndOffset, target.pendingSize, sourcePath));
                target.pendingSize = null;
            } else if (RGBA.equals(id)) {
                readPalette(data, contentOffset, contentEndOffset, target.palette, sourcePath);
                // Records that the file supplied a palette; the colors are already written into
                // target.palette.
                target.hasPalette = true;
            }

            // Children start right after this chunk's content.
            cursor.offset = contentEndOffset;
            if (childSize > 0) {
                readChunks(data, cursor, childEndOffset, target, sourcePath);
            }
            // Jumps to the end of the children wherever the recursive walk stopped, so the next
            // sibling starts at the declared boundary.
            cursor.offset = childEndOffset;
        }
    }

    /**
     * Reads three little-endian ints x, y and z; a non-positive value is rejected because each
     * becomes an array dimension in VoxelGrid.
     */
    private static Size readSize(byte[] data, int offset, int endOffset, String sourcePath) {
        if (endOffset - offset < 12) {
            throw new GdxRuntimeException("Invalid SIZE chunk in " + sourcePath);
        }
        int x = readInt(data, offset);
        int y = readInt(data, offset + 4);
        int z = readInt(data, offset + 8);
        if (x <= 0 || y <= 0 || z <= 0) {
            throw new GdxRuntimeException("Invalid VOX model dimensions in " + sourcePath);
        }
        return new Size(x, y, z);
    }

    /**
     * Content is a voxel count followed by count records of four unsigned bytes: x, y, z and color
     * index.
     */
    private static VoxelGrid readVoxels(byte[] data, int offset, int endOffset, Size size, String sourcePath) {
        if (size == null) {
            throw new GdxRuntimeException("XYZI chunk without matching SIZE chunk in " + sourcePath);
        }
        if (endOffset - offset < 4) {
            throw new GdxRuntimeException("Invalid XYZI chunk in " + sourcePath);
        }
        int count = readInt(data, offset);
        // The content must hold 4 bytes per record after the count; for example, a count of 10
        // needs at least 44 bytes.
        if (count < 0 || endOffset - offset < 4 + count * 4) {
            throw new GdxRuntimeException("Invalid XYZI voxel count in " + sourcePath);
        }
        int pointer = offset + 4;
        VoxelGrid grid = new VoxelGrid(size);
        for (int index = 0; index < count; index++) {
            int x = data[pointer] & 0xFF;
            int y = data[pointer + 1] & 0xFF;
            int z = data[pointer + 2] & 0xFF;
            int colorIndex = data[pointer + 3] & 0xFF;
            pointer += 4;
            // Coordinates are unsigned bytes, so at most 255, and each must also fall inside the
            // preceding SIZE.
            if (x >= size.x || y >= size.y || z >= size.z) {
                throw new GdxRuntimeException("Voxel coordinate outside SIZE bounds in " + sourcePath);
            }
            // Color index 0 counts as empty and the record is dropped. A repeated coordinate adds
            // a second list entry while the grid keeps the later color.
            if (colorIndex != 0) {
                grid.voxels.add(new Voxel(x, y, z));
                grid.filled[x][y][z] = true;
                grid.colorIndices[x][y][z] = colorIndex;
            }
        }
        return grid;
    }

    /**
     * Requires 256 four-byte RGBA entries and converts each byte to a 0 to 1 float. Stored entry i
     * - 1 goes to palette index i, so color index 1 uses the first stored entry and index 0 keeps
     * its transparent default.
     */
    private static void readPalette(byte[] data, int offset, int endOffset, Color[] palette, String sourcePath) {
        if (endOffset - offset < 256 * 4) {
            throw new GdxRuntimeException("Invalid RGBA chunk in " + sourcePath);
        }
        for (int paletteIndex = 1; paletteIndex < palette.length; paletteIndex++) {
            int pointer = offset + (paletteIndex - 1) * 4;
            palette[paletteIndex] = new Color(
                    (data[pointer] & 0xFF) / 255f,
                    (data[pointer + 1] & 0xFF) / 255f,
                    (data[pointer + 2] & 0xFF) / 255f,
                    (data[pointer + 3] & 0xFF) / 255f);
        }
    }

    /**
     * Returns the voxel's color index when the voxel is filled and its neighbour in direction is
     * empty, else 0. Cells outside the grid count as empty, so faces on the grid boundary are
     * always kept.
     */
    private static int visibleColor(VoxelGrid grid, int x, int y, int z, Direction direction) {
        int colorIndex = grid.getColorIndexAt(x, y, z);
        if (colorIndex == 0 || !grid.isEmptyAt(x + direction.dx, y + direction.dy, z + direction.dz)) {
            return 0;
        }
        return colorIndex;
    }


    /**
     * Receives one merged rectangle: its start cell (u, v), its extent along u and v, and the
     * shared color index.
     */
    interface RectangleEmitter {
        void emit(int u, int v, int width, int depth, int colorIndex);
    }

    // Merges neighbouring cells of the same color into rectangles, row by row.
    private static void greedyMesh(int[][] colors, int width, int depth, RectangleEmitter emitter) {
        // consumed marks cells already covered by an emitted rectangle, so no cell is emitted
        // twice. Each rectangle first grows along u while the color holds, then adds whole rows
        // along v. A 3 by 2 block of color 5 produces the single call emit(0, 0, 3, 2, 5); cells
        // with color 0 never emit.
        boolean[][] consumed = new boolean[width][depth];
        for (int v = 0; v < depth; v++) {
            for (int u = 0; u < width; u++) {
                if (consumed[u][v] || colors[u][v] == 0) {
                    continue;
                }
                int colorIndex = colors[u][v];
                int rectWidth = 1;
                while (u + rectWidth < width && !consumed[u + rectWidth][v] && colors[u + rectWidth][v] == colorIndex) {
                    rectWidth++;
                }
                int rectDepth = 1;
                boolean canExpand = true;
                // A row is added only if all rectWidth cells in it are unconsumed and share the
                // color; the first mismatch ends growth along v.
                while (v + rectDepth < depth && canExpand) {
                    for (int offsetX = 0; offsetX < rectWidth; offsetX++) {
                        if (consumed[u + offsetX][v + rectDepth] || colors[u + offsetX][v + rectDepth] != colorIndex) {
                            canExpand = false;
                            break;
                        }
                    }
                    if (canExpand) {
                        rectDepth++;
                    }
                }
                for (int offsetX = 0; offsetX < rectWidth; offsetX++) {
                    for (int offsetY = 0; offsetY < rectDepth; offsetY++) {
                        consumed[u + offsetX][v + offsetY] = true;
                    }
                }
                emitter.emit(u, v, rectWidth, rectDepth, colorIndex);
            }
        }
    }

    // VOX z points up and becomes the y axis of the model; VOX y becomes its z axis.
    private static void addFace(MeshPartBuilder meshBuilder, Direction direction,
                                int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                                float originX, float originZ, float scale) {
        // Arguments are voxel counts. X and Z are shifted by the grid's origin while the vertical
        // axis starts at 0, so the bottom of VOX layer z 0 lies on model Y 0.
        float gdxMinX = originX + minX * scale;
        float gdxMaxX = originX + maxX * scale;
        float gdxMinY = minZ * scale;
        float gdxMaxY = maxZ * scale;
        float gdxMinZ = originZ + minY * scale;
        float gdxMaxZ = originZ + maxY * scale;
        // Each case draws one quad on the face plane with the matching axis-aligned normal:
        // POSITIVE_Z and NEGATIVE_Z become the top and bottom faces, and POSITIVE_Y and NEGATIVE_Y
        // become the model's +Z and -Z faces.
        switch (direction) {
            case POSITIVE_X -> meshBuilder.rect(
                    gdxMaxX, gdxMinY, gdxMaxZ,
                    gdxMaxX, gdxMinY, gdxMinZ,
                    gdxMaxX, gdxMaxY, gdxMinZ,
                    gdxMaxX, gdxMaxY, gdxMaxZ,
                    1f, 0f, 0f);
            case NEGATIVE_X -> meshBuilder.rect(
                    gdxMinX, gdxMinY, gdxMinZ,
                    gdxMinX, gdxMinY, gdxMaxZ,
                    gdxMinX, gdxMaxY, gdxMaxZ,
                    gdxMinX, gdxMaxY, gdxMinZ,
                    -1f, 0f, 0f);
            case POSITIVE_Z -> meshBuilder.rect(
                    gdxMinX, gdxMaxY, gdxMaxZ,
                    gdxMaxX, gdxMaxY, gdxMaxZ,
                    gdxMaxX, gdxMaxY, gdxMinZ,
                    gdxMinX, gdxMaxY, gdxMinZ,
                    0f, 1f, 0f);
            case NEGATIVE_Z -> meshBuilder.rect(
                    gdxMinX, gdxMinY, gdxMinZ,
                    gdxMaxX, gdxMinY, gdxMinZ,
                    gdxMaxX, gdxMinY, gdxMaxZ,
                    gdxMinX, gdxMinY, gdxMaxZ,
                    0f, -1f, 0f);
            case POSITIVE_Y -> meshBuilder.rect(
                    gdxMinX, gdxMinY, gdxMaxZ,
                    gdxMaxX, gdxMinY, gdxMaxZ,
                    gdxMaxX, gdxMaxY, gdxMaxZ,
                    gdxMinX, gdxMaxY, gdxMaxZ,
                    0f, 0f, 1f);
            case NEGATIVE_Y -> meshBuilder.rect(
                    gdxMaxX, gdxMinY, gdxMinZ,
                    gdxMinX, gdxMinY, gdxMinZ,
                    gdxMinX, gdxMaxY, gdxMinZ,
                    gdxMaxX, gdxMaxY, gdxMinZ,
                    0f, 0f, -1f);
        }
    }

    /**
     * A fully opaque color gets only a diffuse attribute; alpha below 1 also adds source-alpha
     * blending at that opacity.
     */
    static Material createMaterial(Color color) {
        Material material = new Material(ColorAttribute.createDiffuse(color));
        if (color.a < 1f) {
            material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, color.a));
        }
        return material;
    }

    /**
     * Reads four bytes as Latin-1 characters to form a chunk id.
     */
    private static String readTag(byte[] data, int offset) {
        char[] chars = new char[4];
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (data[offset + index] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * Little-endian 32-bit int with byte 0 lowest; bytes 01 00 00 00 give 1.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    /**
     * Compares offset with data.length - length instead of computing offset + length, so the test
     * stays within int range for any non-negative length.
     */
    private static void checkBounds(byte[] data, int offset, int length, String message) {
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new GdxRuntimeException(message);
        }
    }

    /**
     * Result of load, in model units: width, depth and height hold load's modelWidth, modelDepth
     * and modelHeight. occupiedWidth and occupiedDepth are the X and Z extent of the lower
     * footprint, and centerX and centerZ are its midpoint.
     */
    public static final class VoxModel {
        public final Model model;
        private final int voxelCount;
        public final float width;
        public final float depth;
        public final float height;
        public final float occupiedWidth;
        public final float occupiedDepth;
        public final float centerX;
        public final float centerZ;

        VoxModel(Model model, int voxelCount, float width, float depth, float height,
                 float occupiedWidth, float occupiedDepth, float centerX, float centerZ) {
            this.model = model;
            this.voxelCount = voxelCount;
            this.width = width;
            this.depth = depth;
            this.height = height;
            this.occupiedWidth = occupiedWidth;
            this.occupiedDepth = occupiedDepth;
            this.centerX = centerX;
            this.centerZ = centerZ;
        }
    }

    /**
     * Builds one grid's meshes, keeping one MaterialPart per color index in first-use order. It is
     * an inner class, so startPart can read the loader's vertexAttributes.
     */
    final class MeshPartCollector {
        private final ModelBuilder builder;
        private final VoxFile file;
        private final String name;
        private final int index;
        final Map<Integer, MaterialPart> partsByMaterial = new LinkedHashMap<>();
        int partCounter;

        MeshPartCollector(ModelBuilder builder, VoxFile file, String name, int index, int partCounter) {
            this.builder = builder;
            this.file = file;
            this.name = name;
            this.index = index;
            this.partCounter = partCounter;
        }

        /**
         * Each call reserves 4 vertices, so the caller must add exactly one quad to the returned
         * builder. A part is flushed and restarted before it would exceed 32000 vertices, which
         * caps it at 8000 quads; the material is created once per color and shared by all of that
         * color's parts.
         */
        MeshPartBuilder getPartBuilder(int colorIndex) {
            MaterialPart materialPart = partsByMaterial.get(colorIndex);
            if (materialPart == null) {
                materialPart = new MaterialPart(VoxModelLoader.createMaterial(file.getColor(colorIndex)));
                partsByMaterial.put(colorIndex, materialPart);
            }
            if (materialPart.meshBuilder == null || materialPart.vertexCount + 4 > 32000) {
                flushPart(materialPart);
                startPart(materialPart, colorIndex);
            }
            materialPart.vertexCount += 4;
            return materialPart.meshBuilder;
        }

        private void startPart(MaterialPart materialPart, int colorIndex) {
            materialPart.meshBuilder = new MeshBuilder();
            materialPart.meshBuilder.begin(vertexAttributes);
            // The id joins model name, grid index, color index and a running counter, so
            // successive parts of one color get distinct ids.
            String partId = name + "_" + index + "_" + colorIndex + "_" + partCounter++;
            materialPart.meshPart = materialPart.meshBuilder.part(partId, GL20.GL_TRIANGLES);
            materialPart.vertexCount = 0;
        }

        /**
         * A part with no builder or no vertices is only reset and adds nothing. Otherwise the mesh
         * is finished, attached to the ModelBuilder with the color's material and passed to manage
         * so the model disposes of it. Resetting the fields lets getPartBuilder start a fresh
         * part.
         */
        void flushPart(MaterialPart materialPart) {
            if (materialPart.meshBuilder == null || materialPart.vertexCount == 0) {
                materialPart.meshBuilder = null;
                materialPart.meshPart = null;
                materialPart.vertexCount = 0;
                return;
            }
            Mesh mesh = materialPart.meshBuilder.end();
            builder.part(materialPart.meshPart, materialPart.material);
            builder.manage(mesh);
            materialPart.meshBuilder = null;
            materialPart.meshPart = null;
            materialPart.vertexCount = 0;
        }

    }

    /**
     * Build state for one color: material is fixed, while meshBuilder and meshPart are null and
     * vertexCount is zero between parts.
     */
    static final class MaterialPart {
        final Material material;
        MeshBuilder meshBuilder;
        MeshPart meshPart;
        int vertexCount;

        MaterialPart(Material material) {
            this.material = material;
        }

    }

    /**
     * Mutable read position shared by readChunks and its recursive calls.
     */
    static final class Cursor {
        int offset;

        Cursor(int offset) {
            this.offset = offset;
        }
    }

    /**
     * Parse state: finished grids in file order, the 256-entry palette, and a SIZE waiting for its
     * XYZI.
     */
    static final class VoxFile {
        final List<VoxelGrid> chunks = new ArrayList<>();
        final Color[] palette = new Color[256];
        Size pendingSize;
        boolean hasPalette;

        VoxFile() {
            // Index 0 is transparent. Indices 1 to 255 get opaque generated colors whose hue steps
            // with the index, and an RGBA chunk overwrites them.
            palette[0] = Color.CLEAR;
            for (int index = 1; index < palette.length; index++) {
                float hue = (index * 137.508f) % 360f;
                float chroma = 0.49879998f;
                float normalizedHue = hue / 60f;
                float secondary = chroma * (1f - Math.abs(normalizedHue % 2f - 1f));
                float red = 0f;
                float green = 0f;
                float blue = 0f;
                if (normalizedHue < 1f) {
                    red = chroma;
                    green = secondary;
                } else if (normalizedHue < 2f) {
                    red = secondary;
                    green = chroma;
                } else if (normalizedHue < 3f) {
                    green = chroma;
                    blue = secondary;
                } else if (normalizedHue < 4f) {
                    green = secondary;
                    blue = chroma;
                } else if (normalizedHue < 5f) {
                    red = secondary;
                    blue = chroma;
                } else {
                    red = chroma;
                    blue = secondary;
                }
                float match = 0.36120003f;
                palette[index] = new Color(red + match, green + match, blue + match, 1f);
            }
        }

        /**
         * Clamps the index into 1 to 255, so 0, negative or too-large values still map to a
         * palette color.
         */
        Color getColor(int colorIndex) {
            int safeIndex = Math.max(1, Math.min(colorIndex, palette.length - 1));
            Color voxColor = palette[safeIndex];
            if (hasPalette) {
                return voxColor;
            }
            return voxColor;
        }
    }

    /**
     * filled and colorIndices are dense arrays over the SIZE, while voxels lists only the colored
     * cells in file order.
     */
    static final class VoxelGrid {
        final Size size;
        final List<Voxel> voxels = new ArrayList<>();
        final boolean[][][] filled;
        final int[][][] colorIndices;

        VoxelGrid(Size size) {
            this.size = size;
            this.filled = new boolean[size.x][size.y][size.z];
            this.colorIndices = new int[size.x][size.y][size.z];
        }

        /**
         * Anything outside the grid counts as empty.
         */
        boolean isEmptyAt(int x, int y, int z) {
            return x < 0 || x >= size.x
                    || y < 0 || y >= size.y
                    || z < 0 || z >= size.z
                    || !filled[x][y][z];
        }

        int getColorIndexAt(int x, int y, int z) {
            if (x < 0 || x >= size.x || y < 0 || y >= size.y || z < 0 || z >= size.z) {
                return 0;
            }
            return colorIndices[x][y][z];
        }
    }

    static final class Size {
        final int x;
        final int y;
        final int z;

        Size(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    static final class Voxel {
        final int x;
        final int y;
        final int z;

        Voxel(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

    }

    /**
     * Running 2D bounding box that starts inverted, so the first include sets all four values;
     * hasPoints records whether include was ever called.
     */
    static final class Bounds {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        boolean hasPoints;

        void include(float x0, float y0, float x1, float y1) {
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            maxX = Math.max(maxX, x1);
            maxY = Math.max(maxY, y1);
            hasPoints = true;
        }

    }

    /**
     * Unit step to the neighbouring cell along the VOX grid axes.
     */
    enum Direction {
        POSITIVE_X(1, 0, 0),
        NEGATIVE_X(-1, 0, 0),
        POSITIVE_Y(0, 1, 0),
        NEGATIVE_Y(0, -1, 0),
        POSITIVE_Z(0, 0, 1),
        NEGATIVE_Z(0, 0, -1);

        final int dx;
        final int dy;
        final int dz;

        Direction(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

    }
}
