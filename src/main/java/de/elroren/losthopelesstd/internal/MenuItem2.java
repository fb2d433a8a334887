/*
 * Main menu entries with their display labels; getMenuOrder returns a new array whose order
 * differs from declaration order, with HIGHSCORES third.
 */
package de.elroren.losthopelesstd.internal;

public enum MenuItem2 {
    NEW_RUN("NEW RUN"),
    LOAD("LOAD GAME"),
    OPTIONS("OPTIONS"),
    EXIT("EXIT"),
    HIGHSCORES("HIGHSCORES");

    final String label;


    MenuItem2(String label) {
        this.label = label;
    }

    public static MenuItem2[] getMenuOrder() {
        return new MenuItem2[]{NEW_RUN, LOAD, HIGHSCORES, OPTIONS, EXIT};
    }
}
