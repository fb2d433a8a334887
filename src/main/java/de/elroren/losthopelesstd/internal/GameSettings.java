/*
 * Holds player preferences as public mutable fields, with enum choices stored as names. normalize
 * repairs loaded values: it rebuilds the quick-build slots as exactly six valid, distinct building
 * names, clamps both volumes to 0..1, and rewrites the tab and track names to what the getters
 * resolve. The getters handle unknown or null names by returning null or a fixed default.
 * setQuickBuildSlot normalizes first, so it always indexes a six-slot array.
 */
package de.elroren.losthopelesstd.internal;

import java.util.HashSet;
import java.util.Set;

/** Persisted player preferences. Invalid values fall back to defaults when normalized. */
public final class GameSettings {
    public static final int QUICK_BUILD_SLOTS = 6;

    public boolean quickBuildEnabled = true;
    public String[] quickBuildSlots = defaultQuickBuildSlots();
    public boolean musicEnabled = true;
    public float musicVolume = 0.34f;
    public boolean soundEnabled = true;
    public float soundVolume = 0.70f;
    public String gameplayMusicTrack = MusicTrack.RUST_PERIMETER.name();
    public boolean autoAdvanceMusic = true;
    public boolean autosaveEnabled = true;
    public boolean vsyncEnabled = true;
    public boolean fullscreenEnabled;
    public boolean showFps = true;
    public String activeOptionsTab = OptionsTab.AUDIO.name();

    public GameSettings() {}

    public OptionsTab getActiveOptionsTab() {
        try {
            return OptionsTab.valueOf(activeOptionsTab);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return OptionsTab.AUDIO;
        }
    }

    public void normalize() {
        String[] normalized = new String[QUICK_BUILD_SLOTS];
        Set<String> assigned = new HashSet<>();
        for (int i = 0; i < normalized.length; i++) {
            BuildingType building = getQuickBuildSlot(i);
            // Blank, unknown and repeated names become "", and the first occurrence keeps its
            // building; for example MG_TOWER, MG_TOWER, null gives MG_TOWER, "", "".
            normalized[i] = building == null || !assigned.add(building.name()) ? "" : building.name();
        }
        quickBuildSlots = normalized;
        // Non-finite volumes such as NaN revert to the defaults, and finite ones are clamped, so
        // 1.5 becomes 1.0.
        musicVolume = Float.isFinite(musicVolume)
            ? Math.max(0.0f, Math.min(1.0f, musicVolume))
            : 0.34f;
        soundVolume = Float.isFinite(soundVolume)
            ? Math.max(0.0f, Math.min(1.0f, soundVolume))
            : 0.70f;
        activeOptionsTab = getActiveOptionsTab().name();
        gameplayMusicTrack = getGameplayMusic().name();
    }

    public BuildingType getQuickBuildSlot(int slot) {
        // Out-of-range slots, a null array, and blank or unknown names all give null.
        if (quickBuildSlots == null || slot < 0 || slot >= quickBuildSlots.length) return null;
        try {
            return BuildingType.valueOf(quickBuildSlots[slot]);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    public void setQuickBuildSlot(int slot, BuildingType building) {
        if (slot < 0 || slot >= QUICK_BUILD_SLOTS) return;
        // Normalizing first guarantees six distinct entries before this method writes by index.
        normalize();
        BuildingType previous = getQuickBuildSlot(slot);
        if (building != null) {
            // A building that already sits in another slot swaps places: with MG_TOWER in slot 0
            // and BARRACKS in slot 3, putting BARRACKS into slot 0 moves MG_TOWER to slot 3.
            for (int other = 0; other < QUICK_BUILD_SLOTS; other++) {
                if (other != slot && getQuickBuildSlot(other) == building) {
                    quickBuildSlots[other] = previous == null ? "" : previous.name();
                }
            }
        }
        quickBuildSlots[slot] = building == null ? "" : building.name();
    }

    static String[] defaultQuickBuildSlots() {
        return new String[] {
            "MG_TOWER",
            "CANNON_TOWER",
            "EXTRACTOR",
            "BARRACKS",
            "POWER_PLANT",
            "WEAPONS_FACTORY"
        };
    }

    public MusicTrack getGameplayMusic() {
        try {
            MusicTrack selected = MusicTrack.valueOf(gameplayMusicTrack);
            // Tracks that are not loopable fall back to RUST_PERIMETER.
            return selected.isLoopable() ? selected : MusicTrack.RUST_PERIMETER;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return MusicTrack.RUST_PERIMETER;
        }
    }
}
