/*
 * Lists the music tracks with their file paths, display titles and durations in seconds, and
 * defines the gameplay rotation that auto-advance follows. MAIN_THEME and GAME_OVER are the only
 * non-loopable tracks and sit outside the rotation.
 */
package de.elroren.losthopelesstd.internal;

public enum MusicTrack {
    MAIN_THEME("Lost Hopeless Rising_pcm16", "Lost Hopeless Rising", 91.42854f),
    RUST_PERIMETER("01_Rust_Perimeter", "Rust Perimeter", 96f),
    CONVEYOR_GRAVE("02_Conveyor_Grave", "Conveyor Grave", 80f),
    BLACKOUT_PROTOCOL("03_Blackout_Protocol", "Blackout Protocol", 87.27272f),
    SIEGE_ENGINE("04_Siege_Engine", "Siege Engine", 71.11111f),
    LAST_REACTOR("05_Last_Reactor", "Last Reactor", 106.66667f),
    SILENT_ORBIT("06_Silent_Orbit", "Silent Orbit", 151.57896f),
    CONTACT_BELOW("07_Contact_Below", "Contact Below", 115.2f),
    PSI_SHADOW("08_Psi_Shadow", "Psi Shadow", 169.41174f),
    TERMINAL_BREACH("09_Terminal_Breach", "Terminal Breach", 102.85714f),
    GAME_OVER("10_Last_Transmission", "Last Transmission", 48f);

    public final String path;
    public final String title;
    public final float duration;

    MusicTrack(String path, String title, float duration) {
        // Example: RUST_PERIMETER resolves to audio/music/01_Rust_Perimeter.wav.
        this.path = "audio/music/" + path + ".wav";
        this.title = title;
        this.duration = duration;
    }

    public boolean isLoopable() {
        return this != MAIN_THEME && this != GAME_OVER;
    }

    /**
     * The rotation order differs from the declaration order and leaves out the two non-loopable
     * tracks.
     */
    private static final MusicTrack[] rotation = {RUST_PERIMETER, CONTACT_BELOW, SILENT_ORBIT, SIEGE_ENGINE,
            PSI_SHADOW, TERMINAL_BREACH, LAST_REACTOR, CONVEYOR_GRAVE, BLACKOUT_PROTOCOL};

    // Steps through the gameplay rotation; a track outside it counts from the first entry.
    public MusicTrack next(int direction) {
        int index = 0;
        for (int i = 0; i < rotation.length; i++) {
            if (rotation[i] == this) {
                index = i;
                break;
            }
        }
        // floorMod keeps negative directions in range. Example: next(-1) from RUST_PERIMETER gives
        // index 8, BLACKOUT_PROTOCOL, and next(1) from MAIN_THEME gives CONTACT_BELOW.
        int step = Math.floorMod(direction, rotation.length);
        return rotation[(index + step) % rotation.length];
    }
}
