/*
 * The four top-level states of the game: main menu, play, pause and game over.
 */
package de.elroren.losthopelesstd.internal;

public enum GameState {
    MAIN_MENU,
    GAME,
    PAUSE,
    GAME_OVER
}
