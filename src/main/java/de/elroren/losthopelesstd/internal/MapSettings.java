/*
 * Mutable map-generation options with defaults. createDefault stamps the current terrain version,
 * and copyClamped returns a new instance with every field forced into its allowed range, leaving
 * the original untouched.
 */
package de.elroren.losthopelesstd.internal;

public final class MapSettings {
    public static final int CURRENT_TERRAIN_VERSION = 2;
    public static final int SMALL_MAP_SIZE = 54;
    public static final int MEDIUM_MAP_SIZE = 90;

    /**
     * The plain constructor leaves this at 0; only createDefault sets CURRENT_TERRAIN_VERSION.
     */
    public int terrainVersion;
    public int mapSize = MEDIUM_MAP_SIZE;
    public int islandCount = 36;
    public int spawnDockCount = 16;
    public int resourceFieldsPerType = 14;

    public static MapSettings createDefault() {
        MapSettings settings = new MapSettings();
        settings.terrainVersion = CURRENT_TERRAIN_VERSION;
        return settings;
    }

    public final MapSettings copyClamped() {
        MapSettings copy = new MapSettings();
        copy.terrainVersion = Math.max(0, Math.min(CURRENT_TERRAIN_VERSION, terrainVersion));
        copy.mapSize = Math.max(SMALL_MAP_SIZE, Math.min(126, mapSize));
        copy.islandCount = Math.max(12, Math.min(36, islandCount));
        copy.spawnDockCount = Math.max(4, Math.min(16, spawnDockCount));
        copy.resourceFieldsPerType = Math.max(4, Math.min(28, resourceFieldsPerType));
        return copy;
    }
}
