/*
 * Builds a deterministic island footprint once, at construction. A Random seeded from the seed,
 * center and radii shapes an 8 to 12 vertex polygon measured in units of the nominal radius. Each
 * cell inside a small core ellipse or the polygon, and within minTx..maxTx, is marked open, and
 * the flood fill then trims detached pieces. After the constructor the grid is only read, through
 * isOpen, by offset from the center.
 */
package de.elroren.losthopelesstd.internal;

import java.util.Random;

final class IslandBlob {
    // Rasterizes one irregular blob into a boolean cell grid around its center.
    // A cardinal flood fill from the center drops cells that are not 4-connected to it.
    private static final int[] CARDINAL_DX = {1, -1, 0, 0};
    private static final int[] CARDINAL_DY = {0, 0, 1, -1};
    private final int radiusX;
    private final int radiusY;
    private final boolean[][] cells;

    IslandBlob(int centerTx, int centerTy, int radiusTx, int radiusTy, long seed, int minTx, int maxTx) {
        // The half-widths are the nominal radii plus 3 cells, and offset 0 sits at grid index
        // radiusX, radiusY; radiusTx 4 gives radiusX 7 and 15 columns.
        radiusX = radiusTx + 3;
        radiusY = radiusTy + 3;
        cells = new boolean[radiusX * 2 + 1][radiusY * 2 + 1];

        // Equal inputs reproduce the same shape, and changing the center or either radius
        // reshuffles it even under one map seed.
        Random rng = new Random(seed
                ^ (seed >>> 32)
                ^ ((long) (centerTx - 18) * 0x9E3779B97F4A7C15L)
                ^ ((long) (centerTy - 18) * 0xC2B2AE3D27D4EB4FL)
                ^ (radiusTx * 7919L)
                ^ (radiusTy * 104729L));
        int vertices = 8 + rng.nextInt(5);
        float[] vx = new float[vertices];
        float[] vy = new float[vertices];
        int spurA = rng.nextInt(vertices);
        // spurB lies about half a turn after spurA and crescentA a third of a turn after it; with
        // 10 vertices and spurA 3, spurB is 8 or 9 and crescentA is 6.
        int spurB = (spurA + vertices / 2 + rng.nextInt(2)) % vertices;
        int crescentA = (spurA + vertices / 3) % vertices;
        int shapeStyle = rng.nextInt(3);
        double rotation = rng.nextDouble() * Math.PI * 2.0;

        for (int i = 0; i < vertices; i++) {
            // Angle jitter is at most 0.12 of a vertex step, so vertices keep their order around
            // the center and the polygon does not fold over itself.
            double angle = rotation + (i + (rng.nextFloat() - 0.5f) * 0.24f) * Math.PI * 2.0 / vertices;
            float radius = 0.98f + rng.nextFloat() * 0.34f;
            if (shapeStyle == 1) {
                // Dividing by the larger of |cos| and |sin| pushes vertices out toward a square:
                // at 0 degrees the radius is near 0.94, at 45 degrees near 1.33, before the 1.35
                // cap.
                radius = 0.94f / (float) Math.max(Math.abs(Math.cos(angle)), Math.abs(Math.sin(angle)))
                        + rng.nextFloat() * 0.16f;
            } else if (shapeStyle == 2) {
                radius *= 1f + 0.17f * (float) Math.cos(angle - rotation);
            }
            if (i == spurA || i == spurB) {
                radius = 0.56f + rng.nextFloat() * 0.18f;
            }
            if (i == crescentA) {
                radius = 1.35f;
            }
            radius = Math.min(1.35f, radius);
            vx[i] = (float) Math.cos(angle) * radius;
            vy[i] = (float) Math.sin(angle) * radius;
        }

        for (int xOffset = -radiusX; xOffset <= radiusX; xOffset++) {
            for (int yOffset = -radiusY; yOffset <= radiusY; yOffset++) {
                // Both axes are checked against the same minTx..maxTx range, and skipped cells
                // stay false.
                if (centerTx + xOffset < minTx || centerTy + yOffset < minTx
                        || centerTx + xOffset > maxTx || centerTy + yOffset > maxTx) {
                    continue;
                }
                float nx = xOffset / (float) radiusTx;
                float ny = yOffset / (float) radiusTy;
                // 0.25 is 0.5 squared, so an ellipse of half the nominal radius is always open,
                // which keeps the center cell open unless the bounds cut it off.
                boolean open = nx * nx + ny * ny <= 0.25f;
                if (!open) {
                    // Even-odd ray casting test against the blob polygon.
                    boolean inside = false;
                    for (int i = 0, j = vx.length - 1; i < vx.length; j = i++) {
                        if ((vy[i] > ny) != (vy[j] > ny)) {
                            float cross = (vx[j] - vx[i]) * (ny - vy[i]) / (vy[j] - vy[i]) + vx[i];
                            if (nx < cross) {
                                inside = !inside;
                            }
                        }
                    }
                    open = inside;
                }
                cells[xOffset + radiusX][yOffset + radiusY] = open;
            }
        }

        int width = cells.length;
        int height = cells[0].length;
        boolean[][] connected = new boolean[width][height];
        // Each cell is marked before it is queued, so it enters the queue at most once and
        // width*height slots suffice; cells are packed as x*height+y, so with height 15 cell (7,7)
        // becomes 112.
        int[] queue = new int[width * height];
        int queued = 0;
        int read = 0;
        queue[queued++] = radiusX * height + radiusY;
        // The center is marked reached even when its own cell is closed, so open neighbors still
        // spread from it, while the final AND leaves the center itself closed.
        connected[radiusX][radiusY] = true;
        while (read < queued) {
            int encoded = queue[read++];
            int x = encoded / height;
            int y = encoded % height;
            for (int i = 0; i < CARDINAL_DX.length; i++) {
                int nx = x + CARDINAL_DX[i];
                int ny = y + CARDINAL_DY[i];
                if (nx >= 0 && ny >= 0 && nx < width && ny < height && !connected[nx][ny] && cells[nx][ny]) {
                    connected[nx][ny] = true;
                    queue[queued++] = nx * height + ny;
                }
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                cells[x][y] &= connected[x][y];
            }
        }
    }

    // Queries a cell relative to the blob center; positions outside the grid count as closed.
    final boolean isOpen(int localX, int localY) {
        return Math.abs(localX) <= radiusX && Math.abs(localY) <= radiusY && cells[localX + radiusX][localY + radiusY];
    }
}
