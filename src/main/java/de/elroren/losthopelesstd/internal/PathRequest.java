/*
 * Handle for one asynchronous flow-field computation, tagged with a request id and the grid cell
 * and unit count it was made for. Callers either block on awaitResult or cancel it.
 */
package de.elroren.losthopelesstd.internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class PathRequest {

    public final int requestId;
    public final CompletableFuture<FlowField> future;
    private final int gridX;
    private final int gridZ;
    private final int unitCount;

    PathRequest(int requestId, int gridX, int gridZ, int unitCount, CompletableFuture<FlowField> future) {
        this.requestId = requestId;
        this.gridX = gridX;
        this.gridZ = gridZ;
        this.unitCount = unitCount;
        this.future = future;
    }

    /**
     * Blocks until the field is ready. Returns null if the thread is interrupted (the interrupt
     * flag is set again), if the future was cancelled or if the computation threw.
     */
    public FlowField awaitResult() {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (CancellationException | ExecutionException e) {
            return null;
        }
    }

    public void cancel() {
        // Marks the future as cancelled without interrupting it, after which awaitResult returns
        // null.
        future.cancel(false);
    }
}
