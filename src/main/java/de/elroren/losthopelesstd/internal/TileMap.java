/*
 * Holds a 126 × 126 tile grid as parallel per-tile arrays; after reset only the square window
 * minBound..maxBound, centred on tile 63, 63, is in use. Writers go through the add and set
 * methods, which keep the flags consistent. Terrain marks any solid tile, platform marks buildable
 * ground and is cleared whenever a tile is blocked, bridge and spawn tiles are blocked, and cliff
 * masks are set only on empty tiles and cleared when a platform or bridge is added. Bounds-checked
 * readers treat tiles outside the window as empty and convert between tiles and world positions,
 * with tile 63, 63 at the world origin.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TileMap {
    /**
     * Every grid is indexed [x][y] over the full 126 × 126 area, even when the active window is
     * smaller.
     */
    private final boolean[][] terrain;
    private final boolean[][] platform;
    private final boolean[][] blocked;
    private final boolean[][] bridge;
    /**
     * Corner masks of empty tiles beside bridges, in the bit layout that getOpenSides reads.
     */
    private final int[][] cliffMask;
    private final boolean[][] spawn;
    private final Resource[][] resources;
    /**
     * Spawn dock cells in the order they were added; getSpawnDocks returns this same list.
     */
    public final List<GridCell> spawnDocks;
    public long seed;
    /**
     * Inclusive bounds of the active square window.
     */
    public int minBound;
    public int maxBound;

    /**
     * Until reset is called, the window is 90 tiles wide, from 18 to 107.
     */
    public TileMap() {
        this.terrain = new boolean[126][126];
        this.platform = new boolean[126][126];
        this.blocked = new boolean[126][126];
        this.bridge = new boolean[126][126];
        this.cliffMask = new int[126][126];
        this.spawn = new boolean[126][126];
        this.resources = new Resource[126][126];
        this.spawnDocks = new ArrayList<GridCell>();
        this.minBound = 18;
        this.maxBound = this.minBound + 90 - 1;
    }

    /**
     * Clamps mapSize to 54..126 and centres the window: 90 gives 18..107, 54 gives 36..89, and an
     * odd 55 gives 35..89. Every array is cleared over the full grid, not just the old window.
     */
    public final void reset(long seed, int mapSize) {
        this.seed = seed;
        int clamped = MathUtils.clamp(mapSize, 54, 126);
        this.minBound = (126 - clamped) / 2;
        this.maxBound = this.minBound + clamped - 1;
        this.spawnDocks.clear();
        for (int index = 0; index < 126; ++index) {
            Arrays.fill(this.terrain[index], false);
            Arrays.fill(this.platform[index], false);
            Arrays.fill(this.blocked[index], false);
            Arrays.fill(this.bridge[index], false);
            Arrays.fill(this.cliffMask[index], 0);
            Arrays.fill(this.spawn[index], false);
            Arrays.fill(this.resources[index], null);
        }
    }

    /**
     * A tile that is already blocked, bridged, spawned or part of the HQ only gains terrain and
     * stays blocked, so carving an island over it never makes it buildable. Calls outside the
     * window are ignored.
     */
    public final void addPlatform(int x, int y) {
        if (!this.isInBounds(x, y)) {
            return;
        }
        this.terrain[x][y] = true;
        this.cliffMask[x][y] = 0;
        if (this.blocked[x][y] || this.bridge[x][y] || this.spawn[x][y] || TileMap.isHq(x, y)) {
            this.markBlocked(x, y);
        } else {
            this.platform[x][y] = true;
        }
    }

    /**
     * Loops over the 3 × 3 box, but isHq keeps only the five-tile plus shape, which gets terrain
     * and is blocked.
     */
    public final void claimHqArea() {
        for (int x = 62; x <= 64; ++x) {
            for (int y = 62; y <= 64; ++y) {
                if (!TileMap.isHq(x, y)) continue;
                this.addPlatform(x, y);
                this.markBlocked(x, y);
            }
        }
    }

    /**
     * Bridges count as terrain but are blocked, so they are never buildable.
     */
    public final void addBridge(int x, int y) {
        if (!this.isInBounds(x, y)) {
            return;
        }
        this.terrain[x][y] = true;
        this.cliffMask[x][y] = 0;
        this.bridge[x][y] = true;
        this.markBlocked(x, y);
    }

    /**
     * Ignored outside the window, on tiles with terrain, and for any mask other than the corner
     * pairs 3, 6, 9 and 12. A stored mask also blocks the tile.
     */
    public final void setCliffMask(int x, int y, int mask) {
        if (!this.isInBounds(x, y) || this.hasTerrain(x, y)) {
            return;
        }
        if (mask == 3 || mask == 6 || mask == 9 || mask == 12) {
            this.cliffMask[x][y] = mask;
            this.markBlocked(x, y);
        }
    }

    public final int getCliffMask(int x, int y) {
        if (!this.isInBounds(x, y)) {
            return 0;
        }
        return this.cliffMask[x][y];
    }

    /**
     * Cells outside the window are neither marked nor listed.
     */
    public final void addSpawnDock(GridCell cell) {
        if (!this.isInBounds(cell.column, cell.row)) {
            return;
        }
        this.terrain[cell.column][cell.row] = true;
        this.spawn[cell.column][cell.row] = true;
        this.markBlocked(cell.column, cell.row);
        this.spawnDocks.add(cell);
    }

    /**
     * Ignores non-buildable tiles and null, so it can never clear a resource.
     */
    public final void setResource(int x, int y, Resource resource) {
        if (!this.isBuildable(x, y) || resource == null) {
            return;
        }
        this.resources[x][y] = resource;
    }

    public final boolean hasTerrain(int x, int y) {
        return this.isInBounds(x, y) && this.terrain[x][y];
    }

    public final boolean[][] copyTerrain() {
        boolean[][] copy = new boolean[126][126];
        for (int index = 0; index < 126; ++index) {
            System.arraycopy(this.terrain[index], 0, copy[index], 0, 126);
        }
        return copy;
    }

    /**
     * A fresh copy of terrain with resource tiles removed; changing it does not affect the map.
     */
    public final boolean[][] getFreeTerrain() {
        boolean[][] freeTerrain = this.copyTerrain();
        for (int x = 0; x < 126; ++x) {
            for (int y = 0; y < 126; ++y) {
                if (this.resources[x][y] == null) continue;
                freeTerrain[x][y] = false;
            }
        }
        return freeTerrain;
    }

    public final boolean isBuildable(int x, int y) {
        return this.isInBounds(x, y) && this.platform[x][y] && !this.blocked[x][y] && !this.bridge[x][y] && !this.spawn[x][y] && !TileMap.isHq(x, y);
    }

    public final Resource getResource(int x, int y) {
        if (!this.isInBounds(x, y)) {
            return null;
        }
        return this.resources[x][y];
    }

    public final boolean hasResource(int x, int y) {
        return this.getResource(x, y) != null;
    }

    public final String describeTile(int x, int y) {
        if (!this.isInBounds(x, y)) {
            return x + "/" + y + " outside";
        }
        return x + "/" + y + " terrain=" + this.terrain[x][y] + " platform=" + this.platform[x][y] + " blocked=" + this.blocked[x][y] + " bridge=" + this.bridge[x][y] + " spawn=" + this.spawn[x][y] + " hq=" + TileMap.isHq(x, y) + " resource=" + (this.resources[x][y] == null ? "none" : this.resources[x][y].name()) + " buildable=" + this.isBuildable(x, y);
    }

    /**
     * Uses the bits 1 = y+1, 2 = x+1, 4 = y-1 and 8 = x-1. A side is open when the neighbour has
     * no terrain and its cliff mask lacks the bit pointing back at this tile. For tile (10, 10), a
     * neighbour (10, 11) with mask 12 carries bit 4, so side 1 stays closed.
     */
    public final int getOpenSides(int x, int y) {
        int sides = 0;
        if (!this.hasTerrain(x, y + 1) && (this.getCliffMask(x, y + 1) & 4) == 0) {
            sides = 1;
        }
        if (!this.hasTerrain(x + 1, y) && (this.getCliffMask(x + 1, y) & 8) == 0) {
            sides |= 2;
        }
        if (!this.hasTerrain(x, y - 1) && (this.getCliffMask(x, y - 1) & 1) == 0) {
            sides |= 4;
        }
        if (!this.hasTerrain(x - 1, y) && (this.getCliffMask(x - 1, y) & 2) == 0) {
            sides |= 8;
        }
        return sides;
    }

    public final boolean isBridge(int x, int y) {
        return this.isInBounds(x, y) && this.bridge[x][y];
    }

    public final boolean isSpawn(int x, int y) {
        return this.isInBounds(x, y) && this.spawn[x][y];
    }

    /**
     * The HQ is tile 63, 63 and its four edge neighbours.
     */
    public static boolean isHq(int x, int y) {
        return Math.abs(x - 63) + Math.abs(y - 63) <= 1;
    }

    public final boolean isInBounds(int x, int y) {
        return x >= this.minBound && x <= this.maxBound && y >= this.minBound && y <= this.maxBound;
    }

    public final int getSize() {
        return this.maxBound - this.minBound + 1;
    }

    /**
     * Tile x maps to world x and tile y to world z, both shifted so tile 63, 63 sits at the
     * origin; height goes on world y.
     */
    public static Vector3 toWorld(int x, int y, float height) {
        return new Vector3(x - 63, height, y - 63);
    }

    /**
     * Inverse of toWorld, with rounding and clamping into the window: world (-0.4, h, 2.6) gives
     * tile (63, 66).
     */
    public final GridCell toTile(Vector3 worldPos) {
        return new GridCell(MathUtils.clamp(Math.round(worldPos.x + 63.0f), this.minBound, this.maxBound), MathUtils.clamp(Math.round(worldPos.z + 63.0f), this.minBound, this.maxBound));
    }

    public final List<GridCell> getSpawnDocks() {
        return this.spawnDocks;
    }

    public final long getSeed() {
        return this.seed;
    }

    /**
     * Tiles outside the window are left untouched; clearing platform here is what keeps a blocked
     * tile from being buildable.
     */
    private void markBlocked(int x, int y) {
        if (this.isInBounds(x, y)) {
            this.blocked[x][y] = true;
            this.platform[x][y] = false;
        }
    }
}
