/*
 * Runs path and flow-field searches on a small daemon thread pool and hands back futures wrapped
 * in job objects. findPath and findPathBetween tag their jobs with the grid version read when the
 * request is made, not when the search finishes. findField checks its own input on the worker and
 * completes with null instead of a field when the source is unusable or nothing is reachable.
 * findPath uses the single PathPlanner held by the service, while findPathBetween builds a new
 * finder for each task.
 */
package de.elroren.losthopelesstd.internal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Hintergrunddienst für Wegfindung.
// Berechnet Pfade und Strömungsfelder in einem Thread-Pool.
public final class PathfindingService {
    public final ExecutorService executor;
    private PathPlanner planner = new PathPlanner();

    public PathfindingService() {
        // Cores minus one, kept between 1 and 4: 8 cores give 4 threads, 2 cores give 1, and a
        // single core also gives 1.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
        executor = Executors.newFixedThreadPool(threads, new PathfindingThreadFactory());
    }

    public final PathJob findPath(GridCell from, Grid grid, float clearance) {
        GridCell start = new GridCell(from.column, from.row);
        CompletableFuture<PathResult> task = CompletableFuture.supplyAsync(() -> {
            // When the first search returns null, the same search is run again with the flag
            // false; a second null is returned as the result.
            PathResult route = planner.findPath(start, true, grid, clearance);
            if (route != null) return route;
            return planner.findPath(start, false, grid, clearance);
        }, executor);

        // The version is read at submission, so it describes the grid the search was asked about.
        return new PathJob(grid.version, task);
    }

    public final PathRequest findField(boolean[][] walkable, int sourceCol, int sourceRow,
                                                  int requestId, int unitCount) {
        CompletableFuture<FlowField> task = CompletableFuture.supplyAsync(() -> {
            // Returns null for a missing grid, a source outside columns and rows 0 to 125, or a
            // blocked source cell.
            if (walkable == null || sourceCol < 0 || sourceCol >= 126
                    || sourceRow < 0 || sourceRow >= 126
                    || !walkable[sourceCol][sourceRow]) {
                return null;
            }
            FlowField route = new FlowField(walkable, sourceCol, sourceRow);
            int reachable = 0;
            for (int y = 0; y < 126; y++) {
                for (int x = 0; x < 126; x++) {
                    // Counts cells whose distance is neither sentinel value; a field where none
                    // qualify completes as null.
                    if (route.distances[x][y] != Integer.MAX_VALUE
                            && route.distances[x][y] != Integer.MAX_VALUE - 1) {
                        reachable++;
                    }
                }
            }
            return reachable > 0 ? route : null;
        }, executor);

        // The caller's id, source and unit count travel with the future, so the result can be
        // matched to the request.
        return new PathRequest(requestId, sourceCol, sourceRow, unitCount, task);
    }

    public final PathJob findPathBetween(GridCell from, GridCell to, float clearance,
                                                    Grid grid, boolean[][] terrain) {
        CompletableFuture<PathResult> task = CompletableFuture.supplyAsync(() -> {
            // A new finder per task, so no finder object is shared between worker threads.
            GridPathFinder finder = new GridPathFinder();
            return finder.findPath(from, to, clearance, grid, terrain);
        }, executor);

        return new PathJob(grid.version, task);
    }

    static final class PathfindingThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable task) {
            // Thread numbers start at 1; daemon threads do not keep the JVM running at exit.
            Thread thread = new Thread(task, "LostHopeless2-Pathfinding-" + counter.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    }
}
