/*
 * Builds a breadth-first distance field toward one target cell over a 126 by 126 walkable grid and
 * turns it into per-cell steps for units to follow. The constructor copies the walkable mask and
 * floods step counts outward from the target through the DirectionOffsets neighbours. It then
 * stores, for each reached cell, the offset to its lowest-distance neighbour. findDirection maps a
 * world position to a cell by adding 63 and rounding, then returns a unit vector toward the next
 * cell's centre. Positions on blocked or unreached cells fall back to a ring search for the
 * nearest reached cell, and isReachable uses the same mapping.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class FlowField {

    private static final int GRID = 126;
    /**
     * World coordinate 0 maps to cell 63, and cell c has its centre at world c - 63.
     */
    private static final int HALF = 63;

    private final int targetX;
    private final int targetZ;

    /**
     * Step counts to the target. Integer.MAX_VALUE marks blocked cells and 2147483646 marks
     * walkable cells the flood never reached. This array is package-visible, unlike the direction
     * arrays.
     */
    final int[][] distances = new int[GRID][GRID];
    private final float[][] dirX = new float[GRID][GRID];
    private final float[][] dirZ = new float[GRID][GRID];
    private final boolean[][] walkable = new boolean[GRID][GRID];
    private final ArrayDeque<GridCell> queue = new ArrayDeque<>();

    FlowField(boolean[][] walkableSource, int targetX, int targetZ) {
        this.targetX = targetX;
        this.targetZ = targetZ;
        for (int x = 0; x < GRID; x++) {
            // Copies the caller's mask so later changes to it don't affect this field;
            // walkableSource must be at least 126 by 126.
            System.arraycopy(walkableSource[x], 0, walkable[x], 0, GRID);
        }
        for (int x = 0; x < GRID; x++) {
            Arrays.fill(dirX[x], 0f);
            Arrays.fill(dirZ[x], 0f);
            for (int y = 0; y < GRID; y++) {
                // blocked cells keep MAX_VALUE, walkable ones start one below it as not yet visited
                distances[x][y] = walkable[x][y] ? 2147483646 : Integer.MAX_VALUE;
            }
        }

        queue.clear();
        // The target is seeded with 0 even if the mask marks it as blocked.
        distances[targetX][targetZ] = 0;
        queue.add(new GridCell(targetX, targetZ));

        while (!queue.isEmpty()) {
            GridCell cell = queue.removeFirst();
            int nextDistance = distances[cell.column][cell.row] + 1;
            for (int i = 0; i < DirectionOffsets.DX.length; i++) {
                int nextX = cell.column + DirectionOffsets.DX[i];
                int nextY = cell.row + DirectionOffsets.DY[i];
                if (nextX < 0 || nextX >= GRID || nextY < 0 || nextY >= GRID) {
                    continue;
                }
                // Only cells still holding the unvisited marker are taken, so blocked cells, the
                // target and cells already queued are never revisited; each cell is queued at most
                // once, and that first visit gives its shortest step count.
                if (distances[nextX][nextY] != 2147483646) {
                    continue;
                }
                distances[nextX][nextY] = nextDistance;
                queue.addLast(new GridCell(nextX, nextY));
            }
        }

        for (int x = 0; x < GRID; x++) {
            for (int y = 0; y < GRID; y++) {
                if (distances[x][y] == Integer.MAX_VALUE || distances[x][y] == 2147483646) {
                    continue;
                }
                // Keeps the current cell when no neighbour is strictly closer, which leaves the
                // target's step at zero; on a tie the first neighbour in DirectionOffsets order
                // wins. Example: a cell at distance 5 with a neighbour at 4 stores that
                // neighbour's offset.
                int bestDistance = distances[x][y];
                int bestX = x;
                int bestY = y;
                for (int i = 0; i < DirectionOffsets.DX.length; i++) {
                    int nextX = x + DirectionOffsets.DX[i];
                    int nextY = y + DirectionOffsets.DY[i];
                    if (nextX < 0 || nextX >= GRID || nextY < 0 || nextY >= GRID) {
                        continue;
                    }
                    if (distances[nextX][nextY] < bestDistance) {
                        bestDistance = distances[nextX][nextY];
                        bestX = nextX;
                        bestY = nextY;
                    }
                }
                dirX[x][y] = bestX - x;
                dirZ[x][y] = bestY - y;
            }
        }
    }

    public boolean findDirection(Vector3 position, Vector3 direction) {
        int column = MathUtils.clamp(Math.round(position.x + HALF), 0, GRID - 1);
        int row = MathUtils.clamp(Math.round(position.z + HALF), 0, GRID - 1);
        // For a blocked or unreached cell, steer toward the nearest reached cell instead.
        if (distances[column][row] == Integer.MAX_VALUE || distances[column][row] == 2147483646) {
            return searchNearestDirection(position, direction, column, row);
        }
        float fieldX = dirX[column][row];
        float fieldY = dirZ[column][row];
        float targetX;
        float targetZ;
        // A zero step means this is the target cell, so aim at the target's own centre.
        if (fieldX * fieldX + fieldY * fieldY <= 0.0001f) {
            targetX = this.targetX - HALF;
            targetZ = this.targetZ - HALF;
        } else {
            // Aims at the centre of the next cell rather than along the raw offset, so an
            // off-centre unit is pulled back onto the grid. Example: at cell (70, 40) with step
            // (1, 0) the aim point is world (8, -23).
            targetX = column - HALF + fieldX;
            targetZ = row - HALF + fieldY;
        }
        float x = targetX - position.x;
        float z = targetZ - position.z;
        float length2 = x * x + z * z;
        // Within 0.01 of the aim point (squared length at most 0.0001), no direction is set and
        // false is returned.
        if (length2 <= 0.0001f) {
            return false;
        }
        float scale = 1f / (float) Math.sqrt(length2);
        direction.set(x * scale, 0f, z * scale);
        return true;
    }

    private boolean isCellReachable(int column, int row) {
        return column >= 0 && column < GRID && row >= 0 && row < GRID
            && distances[column][row] != Integer.MAX_VALUE
            && distances[column][row] != 2147483646;
    }

    /**
     * Positions beyond the grid are clamped to the edge cell.
     */
    public boolean isReachable(float x, float z) {
        int column = MathUtils.clamp(Math.round(x + HALF), 0, GRID - 1);
        int row = MathUtils.clamp(Math.round(z + HALF), 0, GRID - 1);
        return isCellReachable(column, row);
    }

    private boolean searchNearestDirection(Vector3 position, Vector3 direction, int column, int row) {
        int bestColumn = -1;
        int bestRow = -1;
        float bestDistance2 = Float.MAX_VALUE;
        int radius = 1;
        // Checks square rings of growing radius up to 7 and tests only the border cells of each
        // ring. The first ring that holds any reached cell ends the search, and its cell nearest
        // the position in world distance wins. Returns false if nothing is found within radius 7.
        while (radius <= 7) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int candidateColumn = column + dx;
                    int candidateRow = row + dz;
                    if (isCellReachable(candidateColumn, candidateRow)) {
                        float worldX = candidateColumn - HALF;
                        float worldZ = candidateRow - HALF;
                        float dxw = worldX - position.x;
                        float dzw = worldZ - position.z;
                        float distance2 = dxw * dxw + dzw * dzw;
                        if (distance2 < bestDistance2) {
                            bestDistance2 = distance2;
                            bestColumn = candidateColumn;
                            bestRow = candidateRow;
                        }
                    }
                }
            }
            if (bestColumn >= 0) {
                break;
            }
            radius++;
        }
        if (bestColumn < 0) {
            return false;
        }
        float targetX = bestColumn - HALF;
        float targetZ = bestRow - HALF;
        float x = targetX - position.x;
        float z = targetZ - position.z;
        float length2 = x * x + z * z;
        if (length2 <= 0.0001f) {
            return false;
        }
        float scale = 1f / (float) Math.sqrt(length2);
        direction.set(x * scale, 0f, z * scale);
        return true;
    }
}
