/*
 * Edits a map seed as text and keeps a preview TileMap generated from that seed and a private copy
 * of the map settings. Text edits, option cycles and map-size cycles all end in regenerate, which
 * parses the text as a long. When parsing fails, valid becomes false and the map, tile counts and
 * revision keep their earlier values. revision increases on every successful generation, so
 * readers can tell when a new map is ready. startEditing turns on replace-on-type, so the first
 * typed key or backspace replaces the whole text.
 */
package de.elroren.losthopelesstd.internal;

public final class MapSeedInput {
    public final TileMap map = new TileMap();
    private final MapGenerator generator = new MapGenerator();
    public final MapSettings generationSettings;
    public String input;
    public boolean valid;
    public int revision;
    public int islandTiles;
    public int fieldTiles;
    public int cursor;
    public boolean editing;
    public boolean replaceOnType;

    public MapSeedInput(long initialSeed, MapSettings settings) {
        // copyClamped gives this object its own settings; a null argument falls back to default
        // settings.
        this.generationSettings = settings == null ? new MapSettings() : settings.copyClamped();
        this.generationSettings.terrainVersion = MapSettings.CURRENT_TERRAIN_VERSION;
        setText(Long.toString(initialSeed));
    }

    public final void setText(String text) {
        input = text == null ? "" : text.trim();
        // Twenty characters hold any long, including "-9223372036854775808". Longer text is cut,
        // and values beyond the long range fail parsing and mark the seed invalid.
        if (input.length() > 20) input = input.substring(0, 20);
        cursor = input.length();
        replaceOnType = false;
        regenerate();
    }

    public final void typeChar(char c) {
        if (!editing) return;
        // In replace mode a backspace clears the whole text; the cursor is then set to 0 further
        // down.
        if (c == '\b') {
            if (replaceOnType) {
                input = "";
            } else if (cursor > 0) {
                input = input.substring(0, cursor - 1) + input.substring(cursor);
                cursor--;
            }
        } else if ((c < '0' || c > '9') && c != '-') {
            return;
        } else {
            if (replaceOnType) {
                input = "";
                cursor = 0;
            }
            // At 20 characters further digits are dropped, but regenerate still runs.
            if (input.length() < 20) {
                input = input.substring(0, cursor) + c + input.substring(cursor);
                cursor++;
            }
        }
        if (replaceOnType) cursor = input.length();
        replaceOnType = false;
        regenerate();
    }

    public final void moveCursor(int delta) {
        cursor = Math.max(0, Math.min(input.length(), cursor + delta));
        replaceOnType = false;
    }

    /**
     * Deletes the character after the cursor, not before it. For example, "123" with the cursor at
     * 1 becomes "13". In replace mode it clears the text instead.
     */
    public final void backspace() {
        if (replaceOnType) {
            typeChar('\b');
            return;
        }
        if (cursor < input.length()) {
            input = input.substring(0, cursor) + input.substring(cursor + 1);
            regenerate();
        }
    }

    public final void startEditing() {
        editing = true;
        replaceOnType = true;
        cursor = input.length();
    }

    public final void stopEditing() {
        editing = false;
        replaceOnType = false;
    }

    /**
     * Option 0 cycles island count, 1 cycles resource fields, and 2 cycles spawn docks. Any other
     * option still regenerates the map with the settings unchanged.
     */
    public final void cycleOption(int option, int direction) {
        if (option == 0) {
            generationSettings.islandCount = cycleValue(generationSettings.islandCount, direction,
                    12, 24, 36);
        } else if (option == 1) {
            generationSettings.resourceFieldsPerType = cycleValue(generationSettings.resourceFieldsPerType, direction,
                    7, 14, 21);
        } else if (option == 2) {
            generationSettings.spawnDockCount = cycleValue(generationSettings.spawnDockCount, direction,
                    8, 12, 16);
        }
        regenerate();
    }

    public final void cycleMapSize(int direction) {
        generationSettings.mapSize = cycleValue(generationSettings.mapSize, direction,
                MapSettings.SMALL_MAP_SIZE, MapSettings.MEDIUM_MAP_SIZE, 126);
        regenerate();
    }

    /**
     * A current value not in the list counts as index 0. floorMod wraps around, so 12 with step -1
     * gives index -1, then 2, which selects 36.
     */
    private static int cycleValue(int current, int step, int... values) {
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) index = i;
        }
        return values[Math.floorMod(index + step, values.length)];
    }

    private void regenerate() {
        long seed;
        try {
            seed = Long.parseLong(input);
        } catch (NumberFormatException ex) {
            valid = false;
            return;
        }
        valid = true;
        generator.generate(map, seed, generationSettings);
        fieldTiles = 0;
        islandTiles = 0;
        // Scans a fixed 126 by 126 area, the largest size cycleMapSize offers, to count terrain
        // and resource tiles.
        for (int x = 0; x < 126; x++) {
            for (int y = 0; y < 126; y++) {
                if (map.hasTerrain(x, y)) islandTiles++;
                if (map.hasResource(x, y)) fieldTiles++;
            }
        }
        revision++;
    }

    public final boolean isValid() { return valid; }

}
