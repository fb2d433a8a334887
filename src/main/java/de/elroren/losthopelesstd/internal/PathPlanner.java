/*
 * Plans a route from a start cell toward goal spans, which are the one-cell spans at or next to
 * the grid centre. buildGraph turns the grid into spans: each centre or costly cell becomes its
 * own one-cell span, and runs of other usable cells merge with identical runs in the next row.
 * findPath runs A* over spans that share a side, starting from the first span holding the start
 * cell. It then turns the span chain into waypoints through each shared side and shortens them
 * with simplify. Grid index and world coordinate differ by 63, so world 0 is cell 63.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class PathPlanner {
	/**
	 * A* frontier record whose order is a running counter, used as the last tie-breaker.
	 */
	static final class QueueEntry {
		final int node;
		final float cost;
		final float heuristic;
		final float total;
		final long order;

		QueueEntry(int node, float cost, float heuristic, long order) {
			this.node = node;
			this.cost = cost;
			this.heuristic = heuristic;
			this.total = cost + heuristic;
			this.order = order;
		}
	}

	/**
	 * Block of cells in grid coordinates, inclusive at both ends, whose index equals its position
	 * in the node list. maxY can change because buildGraph grows a span one row at a time.
	 */
	public static final class Span {
		public final int index;
		public final int minX, maxX, minY;
		public int maxY;
		public final float penalty;
		public final boolean isGoal;
		Span(int index, int minX, int maxX, int minY, int maxY, float penalty, boolean isGoal) {
			this.index = index;
			this.minX = minX; this.maxX = maxX;
			this.minY = minY;
			this.maxY = maxY;
			this.penalty = penalty;
			this.isGoal = isGoal;
		}

		public final float centerX() { return (this.minX + this.maxX) * 0.5f; }
		public final float centerY() { return (this.minY + this.maxY) * 0.5f; }

		/**
		 * Clamps a world point, read from x and z, into this span kept clearance
		 * away from its outer cell edges. clampFloat yields min when min > max; findPath keeps
		 * edge margins at 0.47 or less, under the 0.5 half-width of one cell.
		 */
		final Waypoint snapTo(Waypoint point, float clearance) {
			// Shift into grid coordinates, where cell k covers k - 0.5 to k + 0.5. Example: a
			// one-column span with minX = maxX = 10 and clearance 0.47 clamps x into 9.97..10.03.
			float x = point.x + 63.0f;
			float y = point.z + 63.0f;
			x = clampFloat(x, this.minX - 0.5f + clearance, this.maxX + 0.5f - clearance);
			y = clampFloat(y, this.minY - 0.5f + clearance, this.maxY + 0.5f - clearance);
			float worldX = x - 63.0f;
			float worldY = y - 63.0f;
			return new Waypoint(worldX, worldY, toCell(worldX), toCell(worldY), point.isExit);
		}

		final Waypoint centerPoint() {
			// The waypoint sits at the exact span centre, but its cell is the rounded centre kept
			// inside the span; for columns 3..4, Math.round(3.5) gives cell 4.
			int cellX = clampInt(Math.round(this.centerX()), this.minX, this.maxX);
			int cellY = clampInt(Math.round(this.centerY()), this.minY, this.maxY);
			return new Waypoint(this.centerX() - 63.0f, this.centerY() - 63.0f, cellX, cellY);
		}
	}

	/**
	 * Shared side from one span into target. When horizontal is true the spans sit side by side in
	 * x, so the side is the line x = position running from from to to in y; otherwise x and y swap
	 * roles. cell is the index on the source span's side of the line.
	 */
	public static final class Edge {
		public final int target;
		final boolean horizontal;
		final float position;
		final float from;
		final float to;
		final float margin;
		private final int cell;
		private final boolean narrow;
		private Waypoint midpoint;
		Edge(int target, boolean horizontal, float position, float from, float to, float clearance, int cell) {
			this.target = target;
			this.horizontal = horizontal;
			this.position = position;
			this.from = from;
			this.to = to;
			this.margin = clearance + 0.01f;
			this.cell = cell;
			// Sides of 4.25 units or less count as narrow, and pointAt passes this flag as the
			// fifth Waypoint argument.
			this.narrow = to - from <= 4.25f;
			this.midpoint = this.pointAt((from + to) * 0.5f);
		}

		final Waypoint pointAt(float alongAxis) {
			if (this.horizontal) {
				float worldY = alongAxis - 63.0f;
				return new Waypoint(this.position - 63.0f, worldY, this.cell, toCell(worldY), this.narrow);
			}
			float worldX = alongAxis - 63.0f;
			return new Waypoint(worldX, this.position - 63.0f, toCell(worldX), this.cell, this.narrow);
		}
	}

	public static final class NodeGraph {
		public final List<Span> nodes;
		public final List<List<Edge>> adjacency;
		final List<Span> goals;
		private NodeGraph(List<Span> nodes, List<List<Edge>> adjacency, List<Span> goals) {
			this.nodes = nodes;
			this.adjacency = adjacency;
			this.goals = goals;
		}

		public static NodeGraph buildGraph(Grid grid, boolean avoidDanger, float clearance) {
			List<Span> nodes = new ArrayList<>();
			List<Span> goals = new ArrayList<>();
			// Holds only the previous row's runs, keyed by start and end column, so a run extends
			// a span only when the row directly above had a run over exactly the same columns.
			Map<String, Span> previousSpans = new HashMap<>();
			for (int y = 0; y < 126; y++) {
				Map<String, Span> currentSpans = new HashMap<>();
				int x = 0;
				while (x < 126) {
					// Unwalkable cells, and with avoidDanger every cell with nonzero cost, end up
					// in no span.
					if (!isCandidate(grid, x, y, avoidDanger)) {
						++x;
						continue;
					}
					// Centre and costly cells each get a one-cell span carrying the cell's cost as
					// its penalty, so A* charges for them and the goal test finds them one by one.
					if (isUsableCell(grid, x, y)) {
						Span single = new Span(nodes.size(), x, x, y, y,
								grid.costAt(x, y), Grid.isNearCenter(x, y));
						nodes.add(single);
						if (single.isGoal) {
							goals.add(single);
						}
						++x;
						continue;
					}
					// Collects a maximal run of ordinary cells; the run stops at a centre or
					// costly cell, which the outer loop then handles as a single span.
					int start = x;
					while (x < 126 && isCandidate(grid, x, y, avoidDanger)
							&& !isUsableCell(grid, x, y)) {
						++x;
					}
					int end = x - 1;
					String key = start + ":" + end;
					Span pocket = previousSpans.get(key);
					// extend the span of the row above when it covers the same columns
					if (pocket != null && pocket.maxY == y - 1) {
						pocket.maxY = y;
					} else {
						pocket = new Span(nodes.size(), start, end, y, y, 0.0f, false);
						nodes.add(pocket);
					}
					currentSpans.put(key, pocket);
				}
				previousSpans = currentSpans;
			}
			List<List<Edge>> adjacency = new ArrayList<>();
			for (int i = 0; i < nodes.size(); i++) {
				adjacency.add(new ArrayList<>());
			}
			// Tests every pair of spans, so the work grows with the square of the span count; each
			// touching pair gets edges in both directions.
			for (int i = 0; i < nodes.size(); i++) {
				Span first = nodes.get(i);
				for (int j = i + 1; j < nodes.size(); j++) {
					Span second = nodes.get(j);
					Edge forward = edgeBetween(first, second, clearance);
					if (forward == null) continue;
					adjacency.get(first.index).add(forward);
					adjacency.get(second.index).add(edgeBetween(second, first, clearance));
				}
			}
			return new NodeGraph(nodes, adjacency, goals);
		}

		private static boolean isCandidate(Grid grid, int x, int y, boolean avoidDanger) {
			if (!grid.isWalkable(x, y)) return false;
			if (!avoidDanger) return true;
			return grid.costAt(x, y) <= 1.0e-4f;
		}

		private static boolean isUsableCell(Grid grid, int x, int y) {
			return Grid.isNearCenter(x, y) || grid.costAt(x, y) > 1.0e-4f;
		}

		/**
		 * Returns an edge only when the spans touch along a side and overlap by at least one cell;
		 * touching only at a corner gives null. Example: a at x 3..5, y 0..2 and b at x 6..8, y
		 * 1..4 share the side x = 5.5 from 0.5 to 2.5 with cell 5; the reverse call gives cell 6.
		 */
		private static Edge edgeBetween(Span a, Span b, float clearance) {
			if (a.maxX + 1 == b.minX || b.maxX + 1 == a.minX) {
				int overlapMinY = Math.max(a.minY, b.minY);
				int overlapMaxY = Math.min(a.maxY, b.maxY);
				if (overlapMinY <= overlapMaxY) {
					float edge = a.maxX + 1 == b.minX ? a.maxX + 0.5f : a.minX - 0.5f;
					int cell = a.maxX + 1 == b.minX ? a.maxX : a.minX;
					return new Edge(b.index, true, edge, overlapMinY - 0.5f, overlapMaxY + 0.5f, clearance, cell);
				}
			}
			if (a.maxY + 1 == b.minY || b.maxY + 1 == a.minY) {
				int overlapMinX = Math.max(a.minX, b.minX);
				int overlapMaxX = Math.min(a.maxX, b.maxX);
				if (overlapMinX <= overlapMaxX) {
					float edge = a.maxY + 1 == b.minY ? a.maxY + 0.5f : a.minY - 0.5f;
					int cell = a.maxY + 1 == b.minY ? a.maxY : a.minY;
					return new Edge(b.index, false, edge, overlapMinX - 0.5f, overlapMaxX + 0.5f, clearance, cell);
				}
			}
			return null;
		}
	}

	public static PathResult findPath(GridCell start, boolean avoidDanger, Grid grid, float clearance) {
		// Example: clearance 0.2 gives 0.37 and clearance 0.5 gives 0.46. This one margin feeds
		// both buildGraph and simplify, so edge margins stay at or below 0.47.
		float margin = clampFloat(clearance + 0.17f, 0.0f, 0.46f);
		NodeGraph graph = NodeGraph.buildGraph(grid, avoidDanger, margin);
		Span startSpan = null;
		// A start cell that is unwalkable, or costly under avoidDanger, lies in no span, so
		// findPath returns null; it does the same when there is no goal span.
		for (Span node : graph.nodes) {
			if (start.column >= node.minX && start.column <= node.maxX
					&& start.row >= node.minY && start.row <= node.maxY) {
				startSpan = node; break;
			}
		}
		if (startSpan == null || graph.goals.isEmpty()) return null;
		float[] costs = new float[graph.nodes.size()];
		int[] previous = new int[graph.nodes.size()];
		boolean[] closed = new boolean[graph.nodes.size()];
		for (int i = 0; i < costs.length; i++) {
			costs[i] = Float.MAX_VALUE;
			previous[i] = -1;
		}
		costs[startSpan.index] = 0.0f;
		// Ties on cost plus heuristic go to the entry nearer the centre, then to the one pushed
		// earliest, so the pop order is fully determined.
		PriorityQueue<QueueEntry> queue = new PriorityQueue<>(
				Comparator.<QueueEntry>comparingDouble((QueueEntry e) -> e.total)
						.thenComparingDouble(e -> e.heuristic)
						.thenComparingLong(e -> e.order));
		long order = 1L;
		queue.add(new QueueEntry(startSpan.index, 0.0f, PathPlanner.heuristic(startSpan), 0L));
		while (!queue.isEmpty()) {
			QueueEntry entry = queue.poll();
			// A span can be queued several times; only the entry matching its best known cost,
			// within 1e-5, is expanded.
			if (closed[entry.node] || entry.cost > costs[entry.node] + 1.0e-5f) continue;
			Span current = graph.nodes.get(entry.node);
			// The goal test runs when a span is popped, so the first goal popped ends the search.
			if (current.isGoal) {
				// goal reached: rebuild the span path
				boolean breach = !avoidDanger;
				int index = entry.node;
				List<Span> spanPath = new ArrayList<>();
				while (index >= 0) { spanPath.add(graph.nodes.get(index)); index = previous[index]; }
				Collections.reverse(spanPath);
				if (spanPath.isEmpty()) return null;
				List<Waypoint> waypoints = new ArrayList<>();
				addPoint(waypoints, new Waypoint(start.column - 63.0f,
						start.row - 63.0f, start.column, start.row));
				Waypoint goalPoint = spanPath.get(spanPath.size() - 1).centerPoint();
				List<Waypoint> destination = waypoints;
			for (int step = 1; step < spanPath.size(); ++step) {
				Span a = spanPath.get(step - 1);
				Span b = spanPath.get(step);
				Edge edge = null;
				for (Edge candidate : graph.adjacency.get(a.index)) {
					if (candidate.target != b.index) continue;
					edge = candidate;
					break;
				}
				if (edge == null) {
					destination = null;
					break;
				}
				Waypoint last = waypoints.get(waypoints.size() - 1);
				Waypoint next = goalPoint;
				// Defaults to the side's midpoint. If the line from the last waypoint to goalPoint
				// meets the side's line at t between 0.0001 and 1.0001, the meeting point clamped
				// to the side is used instead. Example: a side at grid x 5.5 is world -57.5; with
				// last.x = -60 and goalPoint.x = -55, t = 0.5.
				float alongEdge = (edge.from + edge.to) * 0.5f;
				if (edge.horizontal) {
					float edgeX = edge.position - 63.0f;
					float deltaX = next.x - last.x;
					if (Math.abs(deltaX) > 1.0e-4f) {
						float t = (edgeX - last.x) / deltaX;
						if (t > 1.0e-4f && t < 1.0001f) {
							alongEdge = clampFloat(last.z + (next.z - last.z) * t + 63.0f,
									edge.from, edge.to);
						}
					}
				} else {
					float edgeY = edge.position - 63.0f;
					float deltaY = next.z - last.z;
					if (Math.abs(deltaY) > 1.0e-4f) {
						float t = (edgeY - last.z) / deltaY;
						if (t > 1.0e-4f && t < 1.0001f) {
							alongEdge = clampFloat(last.x + (next.x - last.x) * t + 63.0f,
									edge.from, edge.to);
						}
					}
				}
				// Keeps the crossing one margin away from the side's ends; a side shorter than two
				// margins leaves an empty range, so only its ends bound it. Example: side 0.5..2.5
				// with margin 0.47 allows 0.97..2.03.
				float usableFrom = edge.from + edge.margin;
				float usableTo = edge.to - edge.margin;
				float entryAlong = usableFrom <= usableTo
						? clampFloat(alongEdge, usableFrom, usableTo)
						: clampFloat(alongEdge, edge.from, edge.to);
				Waypoint crossing = edge.pointAt(entryAlong);
				// Each step adds the crossing pulled back inside a, then the crossing itself, then
				// a point inside b; addPoint drops any of these that repeat the previous point.
				PathPlanner.addPoint(waypoints, a.snapTo(crossing, edge.margin));
				if (b.isGoal || b.penalty > 1.0e-4f) {
					// entering a goal or hazard span: cross the edge, then head for the span's center
					PathPlanner.addPoint(waypoints, crossing);
					PathPlanner.addPoint(waypoints, b.centerPoint());
				} else {
					// otherwise cross the edge and snap into the next span
					PathPlanner.addPoint(waypoints, crossing);
					PathPlanner.addPoint(waypoints, b.snapTo(crossing, edge.margin));
				}
			}
				if (destination == null || destination.isEmpty()) return null;
				List<Waypoint> simplified = simplify(destination, grid, margin);
				return new PathResult(simplified, breach);
			}
			closed[entry.node] = true;
			for (Edge edge : graph.adjacency.get(entry.node)) {
				if (closed[edge.target]) continue;
				Span next = graph.nodes.get(edge.target);
				float deltaX = next.centerX() - current.centerX();
				float deltaY = next.centerY() - current.centerY();
				// Step cost is the distance between span centres, at least 0.25, plus 18 + penalty
				// / 18 when entering a costly span; a penalty of 36 adds 20.
				float step = Math.max(0.25f, (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY));
				if (next.penalty > 1.0e-4f) {
					step += 18.0f + next.penalty / 18.0f;
				}
				float candidate = entry.cost + step;
				if (candidate + 1.0e-5f < costs[edge.target]) {
					costs[edge.target] = candidate;
					previous[edge.target] = entry.node;
					queue.add(new QueueEntry(edge.target, candidate,
							heuristic(next), order++));
				}
			}
		}
		return null;
	}

	/**
	 * Greedy shortcutting: from each anchor, jump to the farthest later point reached by a clear
	 * segment. Points where isGoalOrHazard holds are never skipped or used as jump targets, so they
	 * always stay. The first point is always kept; with two or fewer points the input list itself
	 * is returned.
	 */
	private static List<Waypoint> simplify(List<Waypoint> input, Grid grid, float margin) {
		if (input.size() <= 2) return input;
		List<Waypoint> simplified = new ArrayList<>();
		simplified.add(input.get(0));
		int anchor = 0;
		while (anchor < input.size() - 1) {
			int next = anchor + 1;
			// Scans from the last point backward, so the farthest acceptable point wins; if none
			// qualifies, next stays at anchor + 1 even when that point is a goal or hazard.
			// Example with five points and a hazard at index 2: anchor 0 moves to 1, then to 2,
			// and from 2 only index 4 is tried.
			for (int i = input.size() - 1; i > anchor + 1; --i) {
				if (isGoalOrHazard(input.get(i), grid)) continue;
				boolean blocked = false;
				for (int j = anchor + 1; j <= i - 1; ++j) {
					if (!isGoalOrHazard(input.get(j), grid)) continue;
					blocked = true; break;
				}
				if (blocked) continue;
				if (segmentClear(input.get(anchor), input.get(i), grid, margin)) {
					next = i;
					break;
				}
			}
			addPoint(simplified, input.get(next));
			anchor = next;
		}
		return simplified;
	}

	/**
	 * Uses the waypoint's stored cell, not its position.
	 */
	private static boolean isGoalOrHazard(Waypoint point, Grid grid) {
		return Grid.isNearCenter(point.cellX, point.cellY)
				|| grid.costAt(point.cellX, point.cellY) > 1.0e-4f;
	}

	/**
	 * Walks every cell the segment passes through, each time stepping across whichever cell border
	 * the line reaches first. Adding 63.5 makes floor yield the cell index, since cell k covers
	 * world k - 63.5 up to k - 62.5. Each visited cell must be open with zero cost and pass
	 * pointClear.
	 */
	private static boolean segmentClear(Waypoint a, Waypoint b, Grid grid, float clearance) {
		double ax = a.x + 63.0 + 0.5;
		double ay = a.z + 63.0 + 0.5;
		double bx = b.x + 63.0 + 0.5;
		double by = b.z + 63.0 + 0.5;
		int x = (int)Math.floor(ax);
		int y = (int)Math.floor(ay);
		int endX = (int)Math.floor(bx);
		int endY = (int)Math.floor(by);
		double deltaX = bx - ax;
		double deltaY = by - ay;
		int stepX = Double.compare(deltaX, 0.0);
		int stepY = Double.compare(deltaY, 0.0);
		double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(deltaX);
		double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(deltaY);
		double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : (stepX > 0 ? x + 1.0 - ax : ax - x) * tDeltaX;
		double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : (stepY > 0 ? y + 1.0 - ay : ay - y) * tDeltaY;
		while (true) {
			if (!isWalkable(x, y, grid) || !pointClear(x, y, grid, clearance, a, b)) return false;
			if (x == endX && y == endY) return true;
			// Once an axis reaches its end index it stops advancing, so rounding cannot carry the
			// walk past the end cell.
			if (x == endX) tMaxX = Double.POSITIVE_INFINITY;
			if (y == endY) tMaxY = Double.POSITIVE_INFINITY;
			if (tMaxX < tMaxY) {
				x += stepX;
				tMaxX += tDeltaX;
				continue;
			}
			if (tMaxY < tMaxX) {
				y += stepY;
				tMaxY += tDeltaY;
				continue;
			}
			// The line passes exactly through a cell corner, so both cells beside the diagonal
			// step must be open too; otherwise the segment could slip between two blocked cells.
			if (!isWalkable(x + stepX, y, grid) || !isWalkable(x, y + stepY, grid)) return false;
			x += stepX;
			y += stepY;
			tMaxX += tDeltaX;
			tMaxY += tDeltaY;
		}
	}

	private static boolean pointClear(int x, int y, Grid grid, float clearance, Waypoint a, Waypoint b) {
		// Checks every blocked or costly cell within ceil(clearance) cells, a 3 by 3 block for any
		// clearance up to 1. Both endpoints must stay clearance away from that cell's square, and
		// the segment clearance away from each of its four corners.
		if (clearance <= 0.0f) return true;
		int radius = (int)Math.ceil(clearance);
		// Compares squared distances with 1e-5 of slack, so a point exactly clearance away passes.
		float required = clearance * clearance - 1.0e-5f;
		for (int checkX = x - radius; checkX <= x + radius; ++checkX) {
			for (int checkY = y - radius; checkY <= y + radius; ++checkY) {
				if (isWalkable(checkX, checkY, grid)) continue;
				float minX = checkX - 0.5f - 63.0f;
				float maxX = checkX + 0.5f - 63.0f;
				float minY = checkY - 0.5f - 63.0f;
				float maxY = checkY + 0.5f - 63.0f;
				if (rectDistanceSq(a.x, a.z, minX, minY, maxX, maxY) < required) return false;
				if (rectDistanceSq(b.x, b.z, minX, minY, maxX, maxY) < required) return false;
				if (segmentDistanceSq(minX, minY, a, b) < required) return false;
				if (segmentDistanceSq(minX, maxY, a, b) < required) return false;
				if (segmentDistanceSq(maxX, minY, a, b) < required) return false;
				if (segmentDistanceSq(maxX, maxY, a, b) < required) return false;
			}
		}
		return true;
	}

	private static float rectDistanceSq(float x, float y, float minX, float minY, float maxX, float maxY) {
		// Clamping the point into the rectangle gives its nearest point there, so the result is 0
		// for a point inside.
		float dx = x - clampFloat(x, minX, maxX);
		float dy = y - clampFloat(y, minY, maxY);
		return dx * dx + dy * dy;
	}

	private static float segmentDistanceSq(float x, float y, Waypoint a, Waypoint b) {
		float segX = b.x - a.x;
		float segY = b.z - a.z;
		float lengthSq = segX * segX + segY * segY;
		// Projects the point onto the segment and clamps it to the ends; a segment whose squared
		// length is at most 1e-5 is treated as the point a.
		float t = lengthSq <= 1.0e-5f ? 0.0f : clampFloat(((x - a.x) * segX + (y - a.z) * segY) / lengthSq, 0.0f, 1.0f);
		float dx = x - a.x - segX * t;
		float dy = y - a.z - segY * t;
		return dx * dx + dy * dy;
	}

	/**
	 * Unlike Grid.isWalkable, this counts any cell with cost as blocked, so shortcuts never cut
	 * through costly cells.
	 */
	private static boolean isWalkable(int x, int y, Grid grid) {
		return grid.isWalkable(x, y) && grid.costAt(x, y) <= 1.0e-4f;
	}

	private static void addPoint(List<Waypoint> points, Waypoint point) {
		// A point within 0.01 units of the last one, a squared distance of 1e-4 or less, is
		// dropped.
		if (!points.isEmpty()) {
			Waypoint last = points.get(points.size() - 1);
			float dx = last.x - point.x;
			float dy = last.z - point.z;
			if (dx * dx + dy * dy <= 1.0e-4f) return;
		}
		points.add(point);
	}

	/**
	 * Manhattan distance from the span centre to the grid centre, less 1 and floored at 0, so goal
	 * spans score 0; a centre at (60, 63) scores 2.
	 */
	private static float heuristic(Span node) {
		return Math.max(0.0f, Math.abs(node.centerX() - 63.0f)
				+ Math.abs(node.centerY() - 63.0f) - 1.0f);
	}

	/**
	 * World to grid index: -57.5 becomes 5.5, which rounds to 6, and results are clamped to
	 * 0..125.
	 */
	static int toCell(float position) {
		return clampInt(Math.round(position + 63.0f), 0, 125);
	}

	static int clampInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	static float clampFloat(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
