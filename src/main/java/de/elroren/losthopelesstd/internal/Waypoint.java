package de.elroren.losthopelesstd.internal;

/**
 * An immutable path waypoint: world x and z plus its grid cell; values are stored without
 * validation. The shorter constructors default isExit and isJump to false.
 */
public final class Waypoint {
    public final float x;
    public final float z;
    public final int cellX;
    public final int cellY;
    public final boolean isExit;
    public final boolean isJump;

    public Waypoint(float x, float z, int cellX, int cellY) {
        this(x, z, cellX, cellY, false);
    }

    public Waypoint(float x, float z, int cellX, int cellY, boolean isExit) {
        this(x, z, cellX, cellY, isExit, false);
    }

    public Waypoint(float x, float z, int cellX, int cellY, boolean isExit, boolean isJump) {
        this.x = x;
        this.z = z;
        this.cellX = cellX;
        this.cellY = cellY;
        this.isExit = isExit;
        this.isJump = isJump;
    }
}
