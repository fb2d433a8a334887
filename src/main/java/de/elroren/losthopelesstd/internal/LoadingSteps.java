/*
 * Queue of named tasks in two parallel lists plus a cursor; callers advance nextIndex and set
 * status themselves, and isDone holds once the cursor reaches the task count, at once when the
 * queue is empty.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.List;

public final class LoadingSteps {
	public final List<Runnable> tasks;
	public final List<String> taskNames;
	public int nextIndex;
	public String status;

	public LoadingSteps() {
		this.tasks = new ArrayList<>();
		this.taskNames = new ArrayList<>();
		this.status = "INITIALIZING";
	}

	/**
	 * Both lists grow together, so index i names task i.
	 */
	public final void add(String name, Runnable task) {
		this.taskNames.add(name);
		this.tasks.add(task);
	}

	public final boolean isDone() {
		return this.nextIndex == this.tasks.size();
	}

	/**
	 * status is left unchanged.
	 */
	public final void clear() {
		this.tasks.clear();
		this.taskNames.clear();
		this.nextIndex = 0;
	}
}
