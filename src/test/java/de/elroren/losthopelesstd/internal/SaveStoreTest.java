/*
 * Checks the encrypted store on a real file under the save directory: a written object reads back,
 * while a different purpose, a changed byte or unencrypted JSON each make the read throw
 * GdxRuntimeException. A second test shows that map generation depends only on the seed.
 */
package de.elroren.losthopelesstd.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The encrypted save format: a round trip, and refusal of a damaged file or another purpose. */
class SaveStoreTest {
    @BeforeAll
    static void files() {
        // Surefire points LOCALAPPDATA at target/, so the profile key never touches the user's.
        assertTrue(SaveStorage.getSaveFile("x").getPath().contains("target"));
        // No application runs here, so the files backend is set by hand before any FileHandle is
        // used.
        Gdx.files = new Lwjgl3Files();
    }

    @Test
    void encryptedJsonRoundTripsAndRefusesTampering() {
        EncryptedJsonStore store = EncryptedJsonStore.open();
        FileHandle file = SaveStorage.getSaveHandle("test/settings.dat");
        MapSettings settings = MapSettings.createDefault();
        settings.islandCount = 17;
        // The third argument is the purpose; it must be the same when the file is read back.
        store.write(file, settings, "settings");

        assertTrue(EncryptedJsonStore.hasHeader(file.readBytes()));
        assertEquals(17, store.read(file, MapSettings.class, "settings").islandCount);
        // The purpose is bound into the tag: the same bytes can't be read as another document.
        assertThrows(GdxRuntimeException.class, () -> store.read(file, MapSettings.class, "save"));

        byte[] damaged = file.readBytes();
        // Flipping the lowest bit of the last byte is enough to make the read fail.
        damaged[damaged.length - 1] ^= 1;
        file.writeBytes(damaged, false);
        assertThrows(GdxRuntimeException.class, () -> store.read(file, MapSettings.class, "settings"));
        // Plain JSON without the header is refused rather than parsed, even though it would fit
        // MapSettings.
        file.writeString("{\"islandCount\":3}", false);
        assertThrows(GdxRuntimeException.class, () -> store.read(file, MapSettings.class, "settings"));
    }

    @Test
    void oneSeedGivesOneMap() {
        TileMap first = new TileMap();
        TileMap second = new TileMap();
        // Two separate generators with the same seed and settings must give the same terrain and
        // number of spawn docks.
        new MapGenerator().generate(first, 4242L, MapSettings.createDefault());
        new MapGenerator().generate(second, 4242L, MapSettings.createDefault());
        assertArrayEquals(first.copyTerrain(), second.copyTerrain());
        assertEquals(first.getSpawnDocks().size(), second.getSpawnDocks().size());
        assertTrue(first.hasTerrain(63, 63), "the start island sits at the HQ");

        new MapGenerator().generate(second, 4243L, MapSettings.createDefault());
        boolean differs = false;
        // The columns are compared one at a time, and the loop stops at the first one that
        // differs.
        for (int x = 0; x < 126 && !differs; x++) {
            differs = !java.util.Arrays.equals(first.copyTerrain()[x], second.copyTerrain()[x]);
        }
        assertTrue(differs, "another seed gives another map");
    }
}
