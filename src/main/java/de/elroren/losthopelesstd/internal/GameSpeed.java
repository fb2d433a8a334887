package de.elroren.losthopelesstd.internal;

/**
 * Simulation speed steps, each pairing a time multiplier with its icon file. isPaused is true only
 * for PAUSE, whose multiplier is 0.
 */
public enum GameSpeed {
    PAUSE(0f, "speed_pause.png"),
    NORMAL(1f, "speed_play.png"),
    FAST(3f, "speed_fast_3.png"),
    TURBO(6f, "speed_fast_6.png");

    public final float multiplier;
    public final String iconFile;

    GameSpeed(float multiplier, String iconFile) {
        this.multiplier = multiplier;
        this.iconFile = iconFile;
    }

    public float getMultiplier() { return multiplier; }

    public boolean isPaused() { return multiplier <= 0f; }
}
