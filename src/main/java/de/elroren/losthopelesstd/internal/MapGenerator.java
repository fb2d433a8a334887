/*
 * Builds a seeded floating-island map into a TileMap: a fixed start island on the HQ tile, random
 * islands kept apart by a spacing rule, bridges that tie each island to an earlier one plus a few
 * extra links, edge spawn docks bridged to their nearest island, and resource fields. All
 * randomness comes from one Random built from the seed, so a seed and settings replay the same map
 * only while every step runs in the same order with the same number of draws. The settings'
 * terrainVersion picks between noisy-ellipse islands with single-width bridges, and blob islands
 * with connectivity-checked resource placement; from version 2 it also adds thick bridges and
 * cliff edges. Every field except the two direction tables is per-run state that generate sets
 * before use.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class MapGenerator {
    /**
     * Offsets of the four edge neighbours in the order +x, -x, +y, -y; isConnected and
     * drawThickLine walk them by index.
     */
    private static final int[] dirX = new int[]{1, -1, 0, 0};
    private static final int[] dirY = new int[]{0, 0, 1, -1};
    private Random random;
    private MapSettings settings;
    private long seed;
    private int minCoord;
    private int maxCoord;
    /**
     * Scratch buffers for the search in isConnected, indexed as x * 126 + y. They are allocated
     * only when terrainVersion > 0, and a null visitStamps is what turns the connectivity check
     * off in isValidTile.
     */
    private int[] visitStamps;
    private int[] queue;
    /**
     * Raised once per search, so a tile counts as visited only when its stamp equals the current
     * value; visitStamps never needs clearing between searches.
     */
    private int visitStamp;

    /**
     * Rebuilds the whole map. Resources come last because isValidTile rejects tiles on or beside
     * bridges and spawn docks, so those must already exist. The start island's fields are placed
     * before the scattered ones so the spacing rule cannot shut them out.
     */
    public final void generate(TileMap map, long seed, MapSettings settings) {
        this.settings = settings == null ? MapSettings.createDefault() : settings.copyClamped();
        this.seed = seed;
        this.visitStamps = this.settings.terrainVersion > 0 ? new int[126 * 126] : null;
        this.queue = this.visitStamps == null ? null : new int[this.visitStamps.length];
        this.visitStamp = 0;
        this.random = new Random(seed);
        map.reset(seed, this.settings.mapSize);
        this.minCoord = map.minBound;
        this.maxCoord = map.maxBound;
        List<Island> islands = this.placeIslands(map);
        this.connectIslands(map, islands);
        this.placeSpawnDocks(map, islands);
        // Cliff marking reads the finished bridge layout, so it must follow every bridge and dock
        // step.
        if (this.settings.terrainVersion >= 2) {
            MapGenerator.markCliffEdges(map);
        }
        this.placeIslandResources(map, islands.get(0));
        this.placeResources(map);
    }

    private List<Island> placeIslands(TileMap map) {
        ArrayList<Island> islands = new ArrayList<Island>();
        // Centred on tile 63, 63, which TileMap treats as the HQ; claimHqArea then makes the five
        // HQ tiles blocked terrain.
        Island startIsland = new Island(63, 63, 7, 7);
        islands.add(startIsland);
        this.carveIsland(map, startIsland);
        map.claimHqArea();
        int attempts = 0;
        // Attempts are capped at islandCount * 120, so a crowded map simply ends up with fewer
        // islands than requested.
        while (islands.size() < this.settings.islandCount && attempts < this.settings.islandCount * 120) {
            Island candidate;
            ++attempts;
            int radiusX = this.randomBetween(5, 8);
            int radiusY = this.randomBetween(5, 8);
            // Centres keep the radius plus a 5-tile margin from the bounds. With mapSize 54
            // (bounds 36..89) and radius 8, the centre range is 49..76.
            int x = this.randomBetween(this.minCoord + 5 + radiusX, this.maxCoord - 5 - radiusX);
            int y = this.randomBetween(this.minCoord + 5 + radiusY, this.maxCoord - 5 - radiusY);
            if (!MapGenerator.canPlaceIsland(candidate = new Island(x, y, radiusX, radiusY), islands)) continue;
            islands.add(candidate);
            this.carveIsland(map, candidate);
        }
        return islands;
    }

    /**
     * Rejects a candidate whose centre is closer than the two average radii plus 4.5 to any
     * island. Example: radii 5 and 7 (average 6) next to the start island (average 7) need 17.5
     * tiles, so centres 17 apart (289 < 306.25) are rejected.
     */
    private static boolean canPlaceIsland(Island candidate, List<Island> islands) {
        for (Island other : islands) {
            float spacing = candidate.averageRadius() + other.averageRadius() + 4.5f;
            float dx = (float) candidate.centerX - (float) other.centerX;
            float dy = (float) candidate.centerY - (float) other.centerY;
            if (!(dx * dx + dy * dy < spacing * spacing)) continue;
            return false;
        }
        return true;
    }

    /**
     * The first loop links each island to the nearest island placed before it, which chains every
     * island back to the start island. The second loop adds at least four links from random
     * islands to their nearest neighbour; these may repeat a link already drawn.
     */
    private void connectIslands(TileMap map, List<Island> islands) {
        Island nearest;
        Island from;
        for (int index = 1; index < islands.size(); ++index) {
            from = islands.get(index);
            nearest = MapGenerator.findNearestEarlier(from, islands, index);
            this.linkIslands(map, from, nearest);
        }
        int extraConnections = Math.max(4, islands.size() / 3);
        for (int index = 0; index < extraConnections; ++index) {
            from = islands.get(this.random.nextInt(islands.size()));
            nearest = MapGenerator.findNearestOther(from, islands);
            // Null only when the list holds just the start island.
            if (nearest == null) continue;
            this.linkIslands(map, from, nearest);
        }
    }

    /**
     * Only a strictly smaller distance replaces the best, so ties keep the earlier island.
     * endExclusive is at least 1 here, so the default islands.get(0) is also compared.
     */
    private static Island findNearestEarlier(Island from, List<Island> islands, int endExclusive) {
        Island nearest = islands.get(0);
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < endExclusive; ++index) {
            int distance;
            Island candidate = islands.get(index);
            if ((distance = from.distanceSquaredTo(candidate)) >= bestDistance) continue;
            bestDistance = distance;
            nearest = candidate;
        }
        return nearest;
    }

    private static Island findNearestOther(Island from, List<Island> islands) {
        Island nearest = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Island candidate : islands) {
            int distance;
            if (candidate == from || (distance = from.distanceSquaredTo(candidate)) >= bestDistance) continue;
            bestDistance = distance;
            nearest = candidate;
        }
        return nearest;
    }

    /**
     * Each dock gets a radius-3 island, a spawn mark and a bridge to the nearest generated island.
     * Dock islands are not added to the list, so later steps ignore them.
     */
    private void placeSpawnDocks(TileMap map, List<Island> islands) {
        for (int index = 0; index < this.settings.spawnDockCount; ++index) {
            GridCell dockTile = this.spawnDockPosition(index);
            Island dockIsland = new Island(dockTile.column, dockTile.row, 3, 3);
            this.carveIsland(map, dockIsland);
            map.addSpawnDock(dockTile);
            Island target = MapGenerator.findNearestIsland(dockIsland, islands);
            this.linkIslands(map, dockIsland, target);
        }
    }

    /**
     * Tries random interior tiles until resourceFieldsPerType fields of each physical resource are
     * placed or mapSize² attempts are spent, so a map with few valid tiles gets fewer fields. Each
     * field placed here has no other resource within Manhattan distance 2 at the time it is set.
     */
    private void placeResources(TileMap map) {
        for (Resource resource : Resource.getPhysicalResources()) {
            int placed = 0;
            int attempts = 0;
            while (placed < this.settings.resourceFieldsPerType && attempts < this.settings.mapSize * this.settings.mapSize) {
                ++attempts;
                int x = this.randomBetween(this.minCoord + 1, this.maxCoord - 1);
                int y = this.randomBetween(this.minCoord + 1, this.maxCoord - 1);
                if (!this.isValidTile(map, x, y)) continue;
                map.setResource(x, y, resource);
                ++placed;
            }
        }
    }

    /**
     * Puts one field of each physical resource on the start island. It prefers tiles with no
     * resource within distance 2 and falls back to any valid island tile; a resource is skipped
     * only when no valid tile is left.
     */
    private void placeIslandResources(TileMap map, Island island) {
        for (Resource resource : Resource.getPhysicalResources()) {
            GridCell target = this.findFreeTile(map, island, true);
            if (target == null) {
                target = this.findFreeTile(map, island, false);
            }
            if (target == null) continue;
            map.setResource(target.column, target.row, resource);
        }
    }

    /**
     * Candidates are rebuilt and shuffled with the shared Random on every call, so the number of
     * calls shifts every later random draw.
     */
    private GridCell findFreeTile(TileMap map, Island island, boolean avoidResourceNeighbors) {
        List<GridCell> candidates = this.collectCandidateTiles(map, island);
        Collections.shuffle(candidates, this.random);
        for (GridCell candidate : candidates) {
            if (avoidResourceNeighbors && MapGenerator.hasNearbyResource(map, candidate.column, candidate.row)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Scans the island's bounding box and keeps tiles that pass isValidTile without the neighbour
     * rule and that lie inside the island.
     */
    private List<GridCell> collectCandidateTiles(TileMap map, Island island) {
        ArrayList<GridCell> candidates = new ArrayList<GridCell>();
        for (int x = island.centerX - island.radiusX; x <= island.centerX + island.radiusX; ++x) {
            for (int y = island.centerY - island.radiusY; y <= island.centerY + island.radiusY; ++y) {
                if (!this.isValidTile(map, x, y, false) || !MapGenerator.insideIsland(island, x, y)) continue;
                candidates.add(new GridCell(x, y));
            }
        }
        return candidates;
    }

    /**
     * Without a blob shape the test is a slightly enlarged ellipse. On a radius-7 island, offset
     * (7, 2) gives 1 + 0.08 = 1.08 and is inside, while (7, 3) gives 1 + 0.184 = 1.184 and falls
     * just outside the 1.18 limit.
     */
    private static boolean insideIsland(Island island, int x, int y) {
        if (island.shape != null) {
            return island.shape.isOpen(x - island.centerX, y - island.centerY);
        }
        float dx = (float) (x - island.centerX) / (float) Math.max(1, island.radiusX);
        float dy = (float) (y - island.centerY) / (float) Math.max(1, island.radiusY);
        return dx * dx + dy * dy <= 1.18f;
    }

    private boolean isValidTile(TileMap map, int x, int y) {
        return this.isValidTile(map, x, y, true);
    }

    /**
     * A tile qualifies when all of these hold: it is buildable and has no resource; it is more
     * than Manhattan distance 3 from tile 63, 63; it is not on or beside a bridge or spawn; it
     * optionally has no resource within distance 2; and, when the search buffers exist, occupying
     * it would not split nearby free terrain. The && chain runs the connectivity search only for
     * tiles that passed every other check.
     */
    private boolean isValidTile(TileMap map, int x, int y, boolean requireFreeNeighbors) {
        return map.isBuildable(x, y) && !map.hasResource(x, y) && Math.abs(x - 63) + Math.abs(y - 63) > 3 && !MapGenerator.touchesBridgeOrSpawn(map, x, y) && (!requireFreeNeighbors || !MapGenerator.hasNearbyResource(map, x, y)) && (this.visitStamps == null || this.isConnected(map, x, y));
    }

    /**
     * Checks the tile itself and its four edge neighbours; the distance test skips diagonals.
     */
    private static boolean touchesBridgeOrSpawn(TileMap map, int x, int y) {
        for (int dx = -1; dx <= 1; ++dx) {
            for (int dy = -1; dy <= 1; ++dy) {
                int distance = Math.abs(dx) + Math.abs(dy);
                if (distance > 1) continue;
                int checkX = x + dx;
                int checkY = y + dy;
                if (!map.isBridge(checkX, checkY) && !map.isSpawn(checkX, checkY)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the 13 tiles within Manhattan distance 2, including the tile itself.
     */
    private static boolean hasNearbyResource(TileMap map, int x, int y) {
        for (int dx = -2; dx <= 2; ++dx) {
            for (int dy = -2; dy <= 2; ++dy) {
                int distance = Math.abs(dx) + Math.abs(dy);
                if (distance > 2 || !map.hasResource(x + dx, y + dy)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Side 0 is row minCoord, 1 is column maxCoord, 2 is row maxCoord and 3 is column minCoord.
     * The offset stays 3 tiles in from both ends of the edge, and a fifth dock or later reuses the
     * sides.
     */
    private GridCell spawnDockPosition(int index) {
        int side = index % 4;
        int offset = this.randomBetween(this.minCoord + 3, this.maxCoord - 3);
        if (side == 0) {
            return new GridCell(offset, this.minCoord);
        }
        if (side == 1) {
            return new GridCell(this.maxCoord, offset);
        }
        if (side == 2) {
            return new GridCell(offset, this.maxCoord);
        }
        return new GridCell(this.minCoord, offset);
    }

    /**
     * Compares every island; it is called only for dock islands, which are never in the list, so
     * from cannot match itself.
     */
    private static Island findNearestIsland(Island from, List<Island> islands) {
        Island nearest = islands.get(0);
        int bestDistance = Integer.MAX_VALUE;
        for (Island candidate : islands) {
            int distance;
            if ((distance = from.distanceSquaredTo(candidate)) >= bestDistance) continue;
            bestDistance = distance;
            nearest = candidate;
        }
        return nearest;
    }

    /**
     * Runs two passes over the full 126 × 126 grid, so tiles turned into bridges here do not
     * change other tiles' masks. Bit 1 means a bridge at y+1, 2 at x+1, 4 at y-1 and 8 at x-1, the
     * layout TileMap.getOpenSides reads. An empty tile with three or four bridge neighbours
     * becomes a bridge. One with a corner pair (masks 3, 6, 9, 12) gets that pair as a cliff mask,
     * while straight pairs (5, 10) and single neighbours are left empty.
     */
    private static void markCliffEdges(TileMap map) {
        int[][] masks = new int[126][126];
        for (int x = 0; x < 126; ++x) {
            for (int y = 0; y < 126; ++y) {
                if (map.hasTerrain(x, y)) continue;
                int open = 0;
                if (map.isBridge(x, y + 1)) {
                    open |= 1;
                }
                if (map.isBridge(x + 1, y)) {
                    open |= 2;
                }
                if (map.isBridge(x, y - 1)) {
                    open |= 4;
                }
                if (map.isBridge(x - 1, y)) {
                    open |= 8;
                }
                if (Integer.bitCount(open) >= 3) {
                    masks[x][y] = 15;
                    continue;
                }
                if (open != 3 && open != 6 && open != 9 && open != 12) continue;
                masks[x][y] = open;
            }
        }
        for (int x = 0; x < 126; ++x) {
            for (int y = 0; y < 126; ++y) {
                int mask = masks[x][y];
                if (mask == 15) {
                    map.addBridge(x, y);
                    continue;
                }
                if (mask == 0) continue;
                map.setCliffMask(x, y, mask);
            }
        }
    }

    /**
     * Blob islands mark each tile the shape reports open inside the bounding box padded by 3; the
     * shape gets the map seed and bounds widened to cover at least 18..107. Only this branch sets
     * island.shape, which switches insideIsland and edgePointToward away from their ellipse
     * fallbacks. Legacy islands keep a tile when its normalised squared distance is at most 1.12
     * plus noise of 0..0.2, so the edge wobbles between 1.12 and 1.32.
     */
    private void carveIsland(TileMap map, Island island) {
        if (this.settings.terrainVersion > 0) {
            island.shape = new IslandBlob(island.centerX, island.centerY, island.radiusX, island.radiusY, this.seed, Math.min(this.minCoord, 18), Math.max(this.maxCoord, 107));
            for (int x = island.centerX - island.radiusX - 3; x <= island.centerX + island.radiusX + 3; ++x) {
                for (int y = island.centerY - island.radiusY - 3; y <= island.centerY + island.radiusY + 3; ++y) {
                    if (!island.shape.isOpen(x - island.centerX, y - island.centerY)) continue;
                    map.addPlatform(x, y);
                }
            }
            return;
        }
        for (int x = island.centerX - island.radiusX - 1; x <= island.centerX + island.radiusX + 1; ++x) {
            for (int y = island.centerY - island.radiusY - 1; y <= island.centerY + island.radiusY + 1; ++y) {
                float threshold;
                if (!map.isInBounds(x, y)) continue;
                float dx = (float) (x - island.centerX) / (float) Math.max(1, island.radiusX);
                float dy = (float) (y - island.centerY) / (float) Math.max(1, island.radiusY);
                float distance = dx * dx + dy * dy;
                float edgeNoise = MapGenerator.noise(x, y, island.centerX, island.centerY) * 0.2f;
                if (!(distance <= (threshold = 0.12f + edgeNoise + 1.0f))) continue;
                map.addPlatform(x, y);
            }
        }
    }

    // Deterministic xorshift hash of the tile and island center, mapped to [0, 1].
    private static float noise(int x, int y, int seedX, int seedY) {
        x -= 18;
        y -= 18;
        seedX -= 18;
        seedY -= 18;
        // The products wrap around on int overflow, which mixes the bits of all four inputs.
        int value = x * 73428767 ^ y * 912931 ^ seedX * 19349663 ^ seedY * 83492791;
        value ^= value << 13;
        value ^= value >>> 17;
        value ^= value << 5;
        // Only the low 16 bits are used, giving 65536 steps from 0 to 1 inclusive.
        return (float) (value & 0xFFFF) / 65535.0f;
    }

    // Checks that the free terrain around the given tile stays connected if that tile gets occupied.
    private boolean isConnected(TileMap map, int skipX, int skipY) {
        // Collects the free edge neighbours (terrain without a resource, bridges included) and
        // remembers the last one as the search start. With at most one such neighbour, occupying
        // the tile cannot separate anything.
        int start = -1;
        int terrainTiles = 0;
        for (int index = 0; index < 4; ++index) {
            int nextX = skipX + MapGenerator.dirX[index];
            int nextY = skipY + MapGenerator.dirY[index];
            if (!map.hasTerrain(nextX, nextY) || map.hasResource(nextX, nextY)) continue;
            start = nextX * 126 + nextY;
            ++terrainTiles;
        }
        if (terrainTiles <= 1) {
            return true;
        }
        // Runs a breadth-first search from start over free terrain that never enters the skipped
        // tile. requiredTiles counts the other free neighbours still to reach, and the search
        // stops when it hits zero. Example: free tiles only at x-1 and x+1 give start x-1 (the
        // last found) and requiredTiles 1, so the tile is valid only if a path around it reaches
        // x+1.
        ++this.visitStamp;
        this.visitStamps[start] = this.visitStamp;
        this.queue[0] = start;
        int requiredTiles = terrainTiles - 1;
        int readIndex = 0;
        int writeIndex = 1;
        while (readIndex < writeIndex && requiredTiles > 0) {
            int current = this.queue[readIndex++];
            int currentX = current / 126;
            int currentY = current % 126;
            for (int direction = 0; direction < 4; ++direction) {
                int nextX = currentX + MapGenerator.dirX[direction];
                int nextY = currentY + MapGenerator.dirY[direction];
                if (nextX == skipX && nextY == skipY || !map.hasTerrain(nextX, nextY) || map.hasResource(nextX, nextY)) continue;
                int nextIndex = nextX * 126 + nextY;
                if (this.visitStamps[nextIndex] == this.visitStamp) continue;
                this.visitStamps[nextIndex] = this.visitStamp;
                // Each tile is stamped before it is queued, so it enters the queue at most once
                // per search and the 126 × 126 queue cannot overflow.
                this.queue[writeIndex++] = nextIndex;
                if (Math.abs(nextX - skipX) + Math.abs(nextY - skipY) != 1) continue;
                --requiredTiles;
            }
        }
        return requiredTiles == 0;
    }

    /**
     * Bridges run between the points where each island's edge faces the other island's centre.
     */
    private void linkIslands(TileMap map, Island first, Island second) {
        this.drawLine(map, first.edgePointToward(second), second.edgePointToward(first));
    }

    /**
     * Legacy bridges are a one-tile-wide staircase. Each step moves along the axis with more
     * distance left, and the shared Random breaks exact ties. Example: from (0, 0) to (3, 1) it
     * steps to (1, 0) and (2, 0), then at dx = dy = 1 picks (3, 0) or (2, 1) before reaching (3,
     * 1). addBridge overwrites island platform tiles along the way.
     */
    private void drawLine(TileMap map, GridCell start, GridCell end) {
        if (this.settings.terrainVersion >= 2) {
            MapGenerator.drawThickLine(map, start, end);
            return;
        }
        int x = start.column;
        int y = start.row;
        map.addBridge(x, y);
        while (x != end.column || y != end.row) {
            int dx = end.column - x;
            int dy = end.row - y;
            boolean horizontal = Math.abs(dx) > Math.abs(dy);
            if (Math.abs(dx) == Math.abs(dy)) {
                horizontal = this.random.nextBoolean();
            }
            if (horizontal && dx != 0) {
                x += Integer.signum(dx);
            } else if (dy != 0) {
                y += Integer.signum(dy);
            } else if (dx != 0) {
                x += Integer.signum(dx);
            }
            map.addBridge(x, y);
        }
    }

    /**
     * Steps diagonally until one axis matches, then goes straight, carving each point plus its
     * four neighbours. Consecutive plus shapes overlap, so a diagonal step still leaves an
     * edge-connected path. Example: (0, 0) to (3, 1) visits (0, 0), (1, 1), (2, 1), (3, 1).
     */
    private static void drawThickLine(TileMap map, GridCell start, GridCell end) {
        int x = start.column;
        int y = start.row;
        while (true) {
            MapGenerator.carveTile(map, x, y);
            for (int direction = 0; direction < 4; ++direction) {
                MapGenerator.carveTile(map, x + dirX[direction], y + dirY[direction]);
            }
            if (x == end.column && y == end.row) break;
            x += Integer.signum(end.column - x);
            y += Integer.signum(end.row - y);
        }
    }

    /**
     * Only empty tiles become bridges, so island platforms crossed by a thick bridge stay
     * buildable.
     */
    private static void carveTile(TileMap map, int x, int y) {
        if (!map.hasTerrain(x, y)) {
            map.addBridge(x, y);
        }
    }

    /**
     * Inclusive at both ends; maximum must be at least minimum, because Random.nextInt throws for
     * a bound of zero or less.
     */
    private int randomBetween(int minimum, int maximum) {
        return minimum + this.random.nextInt(maximum - minimum + 1);
    }

    /**
     * Island footprint in tile units, plus the blob shape when carveIsland built one (null for
     * legacy terrain).
     */
    static final class Island {
        final int centerX;
        final int centerY;
        final int radiusX;
        final int radiusY;
        IslandBlob shape;

        Island(int centerX, int centerY, int radiusX, int radiusY) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radiusX = radiusX;
            this.radiusY = radiusY;
        }

        /**
         * With a blob shape, walks from the centre toward the other centre in quarter-tile steps,
         * at most 2 × the larger radius + 4. It returns the last tile the shape reports open, or
         * the centre if the first step already leaves it. Without a shape it scales the unit
         * direction by radiusX and radiusY and clamps to the grid: from (63, 63) with radii 7
         * toward (83, 63) it gives (70, 63). The 0.001 floor on length avoids dividing by zero
         * when the centres are equal.
         */
        final GridCell edgePointToward(Island other) {
            float dx = other.centerX - this.centerX;
            float dy = other.centerY - this.centerY;
            float length = Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy));
            if (this.shape != null) {
                int lastX = this.centerX;
                int lastY = this.centerY;
                float maxDistance = (float) Math.max(this.radiusX, this.radiusY) * 2.0f + 4.0f;
                float distance = 0.25f;
                while (distance <= maxDistance) {
                    int x = Math.round((float) this.centerX + dx / length * distance);
                    int y = Math.round((float) this.centerY + dy / length * distance);
                    if (!this.shape.isOpen(x - this.centerX, y - this.centerY)) break;
                    lastX = x;
                    lastY = y;
                    distance += 0.25f;
                }
                return new GridCell(lastX, lastY);
            }
            int edgeX = MathUtils.clamp(Math.round((float) this.centerX + dx / length * (float) this.radiusX), 0, 125);
            int edgeY = MathUtils.clamp(Math.round((float) this.centerY + dy / length * (float) this.radiusY), 0, 125);
            return new GridCell(edgeX, edgeY);
        }

        final float averageRadius() {
            return 0.5f * (float) (this.radiusX + this.radiusY);
        }

        /**
         * Squared distance in whole tiles, so nearest-island comparisons need no square root.
         */
        final int distanceSquaredTo(Island other) {
            int dx = this.centerX - other.centerX;
            int dy = this.centerY - other.centerY;
            return dx * dx + dy * dy;
        }
    }

}
