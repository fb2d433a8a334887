/*
 * Keeps a 126 by 126 walkability map and a per-cell cost. create sets each cell's cost to the
 * highest health among live units standing on it, leaves 0 where there are none, and skips units
 * outside the grid. Out-of-range queries report the cell as unwalkable with zero cost.
 */
package de.elroren.losthopelesstd.internal;

import java.util.List;

public final class Grid {
	public static Grid create(boolean[][] walkable, List<? extends Combatant> units, int version) {
		float[][] weights = new float[126][126];
		for (Combatant u : units) {
			int cellX = u.getGridX();
			int cellY = u.getGridY();
			if (!u.isAlive() || !Grid.inBounds(cellX, cellY)) continue;
			weights[cellX][cellY] = Math.max(weights[cellX][cellY], u.getHealth());
		}
		return new Grid(walkable, weights, version);
	}

	private final boolean[][] walkable;
	private final float[][] costs;
	final int version;

	private Grid(boolean[][] walkable, float[][] costs, int version) {
		this.walkable = walkable;
		this.costs = costs;
		this.version = version;
	}

	public final boolean isWalkable(int x, int y) {
		return Grid.inBounds(x, y) && this.walkable[x][y];
	}

	public static boolean isNearCenter(int x, int y) {
		// True for the centre cell (63, 63) and its four orthogonal neighbours, whose Manhattan
		// distance from the centre is at most 1.
		return Math.abs(x - 63) + Math.abs(y - 63) <= 1;
	}

	public final float costAt(int x, int y) {
		return Grid.inBounds(x, y) ? this.costs[x][y] : 0.0f;
	}

	static boolean inBounds(int x, int y) {
		return x >= 0 && x < 126 && y >= 0 && y < 126;
	}
}
