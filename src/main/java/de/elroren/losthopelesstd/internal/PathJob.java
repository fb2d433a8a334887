package de.elroren.losthopelesstd.internal;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Handle to an async pathfinding request. Poll {@link #isDone} and read the
 * result with {@link #await}; cancel with {@link #cancel}.
 */
public final class PathJob {
	private int id;
	private CompletableFuture<PathResult> future;

	PathJob(int id, CompletableFuture<PathResult> future) {
		this.id = id;
		this.future = future;
	}

	public final int getId() { return this.id; }
	public final boolean isDone() { return this.future.isDone(); }

	/** The computed path, or null when planning failed, was cancelled or the wait was interrupted. */
	public final PathResult await() {
		try {
			return this.future.get();
		} catch (InterruptedException ex) {
			// Restore the interrupt flag so the calling thread still sees the interruption.
			Thread.currentThread().interrupt();
			return null;
		} catch (CancellationException | ExecutionException ex) {
			return null;
		}
	}

	/** Gives up on the request without interrupting a running computation. */
	public final void cancel() {
		// Afterwards isDone is true and await returns null unless the result was set first.
		this.future.cancel(false);
	}
}
