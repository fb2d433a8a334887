/*
 * Finds a route across a 126 by 126 cell grid using a best-first search over a priority queue,
 * with each cell stored at index row times 126 plus column. findPath first marks the walkable
 * cells and collects the terrain cells that border non-terrain. It then pops cells in order of
 * cost plus estimate and expands four-way steps at cost 1. From border cells it also tries jumps
 * to other border cells whose sampled line leaves the terrain. relax keeps the best score, parent
 * and jump flag for each cell. The first popped cell within stopDistance of the goal ends the
 * search, and its parent chain becomes the waypoints.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Searches a 126 by 126 grid with four-way steps plus cost-weighted jumps along the edge of the
 * terrain, returning the path as waypoints or null.
 */
public final class GridPathFinder {
    /**
     * Both arrays share an index, so each direction gives one of the four orthogonal neighbours.
     */
    private static final int[] rowOffsets = new int[]{1, -1, 0, 0};
    private static final int[] colOffsets = new int[]{0, 0, 1, -1};

    public static PathResult findPath(GridCell start, GridCell goal, float stopDistance, Grid grid, boolean[][] terrain) {
        if (!Grid.inBounds(start.column, start.row) || !Grid.inBounds(goal.column, goal.row)) {
            return null;
        }
        // 15876 is 126 times 126, one slot per cell.
        boolean[] walkable = new boolean[15876];
        List<Integer> corridorCandidates = new ArrayList<>();
        for (int row = 0; row < 126; ++row) {
            for (int column = 0; column < 126; ++column) {
                int index = row * 126 + column;
                // A cell is walkable only if the grid allows it, its cost is not positive and it
                // is not near the centre.
                walkable[index] = grid.isWalkable(row, column) && grid.costAt(row, column) <= 0.0f && !Grid.isNearCenter(row, column);
                // Corridor cells lie on the terrain with at least one in-bounds
                // neighbour outside it; the break adds each cell once.
                if (!walkable[index] || !terrain[row][column]) continue;
                for (int direction = 0; direction < rowOffsets.length; ++direction) {
                    int nearRow = row + rowOffsets[direction];
                    int nearColumn = column + colOffsets[direction];
                    if (!Grid.inBounds(nearRow, nearColumn) || terrain[nearRow][nearColumn]) continue;
                    corridorCandidates.add(index);
                    break;
                }
            }
        }
        int startIndex = start.column * 126 + start.row;
        if (!walkable[startIndex]) {
            return null;
        }
        float[] scores = new float[15876];
        Arrays.fill(scores, Float.POSITIVE_INFINITY);
        // -1 means no parent, and the path rebuild stops there.
        int[] parents = new int[scores.length];
        Arrays.fill(parents, -1);
        boolean[] jumped = new boolean[scores.length];
        boolean[] closed = new boolean[scores.length];
        boolean[] corridorLookup = new boolean[scores.length];
        for (int candidate : corridorCandidates) {
            corridorLookup[candidate] = true;
        }
        // Ties on cost pop the lower index first, which keeps the order deterministic.
        PriorityQueue<QueueNode> open = new PriorityQueue<>(Comparator.comparingDouble((QueueNode node) -> node.cost).thenComparingInt(node -> node.index));
        scores[startIndex] = 0.0f;
        open.add(new QueueNode(startIndex, 0.0f));
        while (!open.isEmpty()) {
            // On interrupt the search gives up with null and leaves the thread's interrupt flag
            // set.
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            int current = open.remove().index;
            // relax can queue a cell several times, and only the first pop, which has the lowest
            // key, is expanded.
            if (closed[current]) continue;
            closed[current] = true;
            int currentRow = current / 126;
            int currentColumn = current % 126;
            // Any cell within stopDistance counts as reached, so the path can stop short of the
            // goal; with stopDistance 0 only an exact hit ends it.
            if (GridPathFinder.distance(currentRow, currentColumn, goal.column, goal.row) <= stopDistance) {
                ArrayList<Waypoint> waypoints = new ArrayList<>();
                int node = current;
                while (node >= 0) {
                    int nodeRow = node / 126;
                    int nodeColumn = node % 126;
                    // The first two values are row and column minus 63, so row 63, column 70 gives
                    // 0.0 and 7.0.
                    waypoints.add(new Waypoint(nodeRow - 63.0f, nodeColumn - 63.0f, nodeRow, nodeColumn, true, jumped[node]));
                    node = parents[node];
                }
                // The parent walk runs from the end back to the start, so the list is reversed to
                // put the start first.
                Collections.reverse(waypoints);
                return new PathResult(waypoints, false);
            }
            for (int direction = 0; direction < rowOffsets.length; ++direction) {
                int nextColumn;
                int nextRow = currentRow + rowOffsets[direction];
                if (!Grid.inBounds(nextRow, nextColumn = currentColumn + colOffsets[direction])) continue;
                int next = nextRow * 126 + nextColumn;
                if (!walkable[next] || closed[next]) continue;
                GridPathFinder.relax(current, next, scores[current] + 1.0f, false, goal, scores, parents, jumped, open);
            }
            // Only corridor cells may jump.
            if (!corridorLookup[current]) continue;
            // Jumps between edge cells of the terrain, 2 to 18 cells apart.
            for (Integer candidate : corridorCandidates) {
                if (closed[candidate]) continue;
                int candidateRow = candidate / 126;
                int candidateColumn = candidate % 126;
                float jumpDistance = GridPathFinder.distance(currentRow, currentColumn, candidateRow, candidateColumn);
                if (jumpDistance < 2.0f) continue;
                if (jumpDistance > 18.0f) {
                    continue;
                }
                // A jump costs 1.2 plus 0.22 per cell of distance, so a 10-cell jump adds 3.4,
                // where 10 single steps would add 10.
                float jumpCost = scores[current] + 1.2f + jumpDistance * 0.22f;
                // The cheaper cost test runs first, so the line is sampled only when the jump
                // would improve the candidate.
                if (jumpCost >= scores[candidate] || !GridPathFinder.lineClear(currentRow, currentColumn, candidateRow, candidateColumn, terrain)) continue;
                GridPathFinder.relax(current, candidate, jumpCost, true, goal, scores, parents, jumped, open);
            }
        }
        // The queue ran empty before any cell came within stopDistance.
        return null;
    }

    // True if some sampled point strictly between the two cells lies off the terrain.
    private static boolean lineClear(int startRow, int startColumn, int endRow, int endColumn, boolean[][] terrain) {
        // The line is sampled twice per cell along the longer axis: a 5-row, 3-column gap gives 10
        // steps, checked at 1/10 through 9/10.
        int steps = Math.max(Math.abs(endRow - startRow), Math.abs(endColumn - startColumn)) << 1;
        for (int step = 1; step < steps; ++step) {
            float amount = (float)step / (float)steps;
            int row = Math.round(startRow + (endRow - startRow) * amount);
            int column = Math.round(startColumn + (endColumn - startColumn) * amount);
            if (terrain[row][column]) continue;
            return true;
        }
        return false;
    }

    private static void relax(int current, int next, float cost, boolean jump, GridCell goal, float[] scores, int[] parents, boolean[] jumped, PriorityQueue<QueueNode> open) {
        // Only strict improvements count, so the parent found first at equal cost is kept.
        if (cost >= scores[next]) {
            return;
        }
        scores[next] = cost;
        parents[next] = current;
        jumped[next] = jump;
        // The estimate is 0.22 per cell beyond 2 cells from the goal, so a cell 12 away gets 2.2.
        float heuristic = Math.max(0.0f, GridPathFinder.distance(next / 126, next % 126, goal.column, goal.row) - 2.0f) * 0.22f;
        open.add(new QueueNode(next, cost + heuristic));
    }

    private static float distance(int aRow, int aColumn, int bRow, int bColumn) {
        float rowDelta = bRow - aRow;
        float columnDelta = bColumn - aColumn;
        // Straight-line Euclidean distance in cells.
        return (float)Math.sqrt(rowDelta * rowDelta + columnDelta * columnDelta);
    }

    /**
     * A queue entry holding a cell index and its key, which is cost so far plus estimate; entries
     * are never updated, only superseded by cheaper ones.
     */
    static final class QueueNode {
        final int index;
        final float cost;

        QueueNode(int index, float cost) {
            this.index = index;
            this.cost = cost;
        }
    }
}
