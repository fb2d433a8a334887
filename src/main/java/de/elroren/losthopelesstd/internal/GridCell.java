/*
 * Immutable column and row pair, used as start and goal cells for path jobs.
 */
package de.elroren.losthopelesstd.internal;

public final class GridCell {
    public final int column;
    public final int row;

    public GridCell(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
