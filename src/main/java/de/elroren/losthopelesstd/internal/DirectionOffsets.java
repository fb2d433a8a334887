/*
 * Grid neighbour steps, with DX[i] paired with DY[i]: +x, −x, +y, −y.
 */
package de.elroren.losthopelesstd.internal;

public final class DirectionOffsets {
    public static final int[] DX = {1, -1, 0, 0};
    public static final int[] DY = {0, 0, 1, -1};
}
