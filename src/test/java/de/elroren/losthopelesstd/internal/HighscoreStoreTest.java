package de.elroren.losthopelesstd.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The local top ten: kept best first, cut at ten, one entry per run id, and read back from the encrypted file. */
class HighscoreStoreTest {
    @BeforeAll
    static void files() {
        // Surefire points LOCALAPPDATA at target/, so the profile key never touches the user's.
        assertTrue(SaveStorage.getSaveFile("x").getPath().contains("target"));
        Gdx.files = new Lwjgl3Files();
    }

    private static FileHandle freshFile(String name) {
        FileHandle file = SaveStorage.getSaveHandle("test/" + name);
        file.delete();
        return file;
    }

    private static HighscoreStore open(FileHandle file) {
        HighscoreStore store = new HighscoreStore(file, EncryptedJsonStore.open());
        store.load();
        assertNull(store.loadError);
        return store;
    }

    /** The end-of-run path: a GameSave snapshot scored by HighscoreEntry.fromRun (wave x1000 + gold). */
    private static HighscoreEntry finishedRun(String runId, int wave, int gold) {
        GameSave save = new GameSave();
        save.runId = runId;
        save.wave = wave;
        save.gold = gold;
        return HighscoreEntry.fromRun(save);
    }

    private static List<String> runIds(HighscoreStore store) {
        List<String> ids = new ArrayList<>();
        for (HighscoreEntry entry : store.getEntries()) ids.add(entry.runId);
        return ids;
    }

    @Test
    void keepsTheTenBestRunsInOrder() {
        FileHandle file = freshFile("highscores-order.dat");
        HighscoreStore store = open(file);
        assertEquals(1, store.submit(finishedRun("a", 3, 0)));
        assertEquals(1, store.submit(finishedRun("b", 5, 0)));
        assertEquals(2, store.submit(finishedRun("c", 4, 0)));
        for (int i = 0; i < 7; i++) {
            store.submit(finishedRun("fill" + i, 6, i));
        }
        // Full at ten: a weaker run is not ranked and a stronger one pushes the last out.
        assertEquals(0, store.submit(finishedRun("low", 2, 0)));
        assertEquals(9, store.submit(finishedRun("d", 4, 500)));
        HighscoreEntry practice = finishedRun("practice", 99, 0);
        practice.practice = true;
        assertEquals(0, store.submit(practice));

        List<String> expected = List.of("fill6", "fill5", "fill4", "fill3", "fill2", "fill1", "fill0", "b", "d", "c");
        assertEquals(expected, runIds(store));
        assertEquals(expected, runIds(open(file)));
    }

    @Test
    void equalScoresKeepTheEarlierRunFirst() {
        FileHandle file = freshFile("highscores-ties.dat");
        HighscoreStore store = open(file);
        HighscoreEntry late = finishedRun("late", 5, 0);
        late.completedAt = 2_000L;
        HighscoreEntry early = finishedRun("early", 5, 0);
        early.completedAt = 1_000L;
        store.submit(late);
        assertEquals(1, store.submit(early));
        assertEquals(List.of("early", "late"), runIds(open(file)));
    }

    @Test
    void aRunIdHasOneEntryKeepingItsBestScore() {
        FileHandle file = freshFile("highscores-replace.dat");
        HighscoreStore store = open(file);
        store.submit(finishedRun("run-1", 4, 0));
        store.submit(finishedRun("run-2", 6, 0));

        // The same run finished again with more points replaces its entry and moves up.
        assertEquals(1, store.submit(finishedRun("run-1", 8, 50)));
        assertEquals(List.of("run-1", "run-2"), runIds(store));
        assertEquals(8_050L, store.getEntries().get(0).getTotalPoints());

        // With fewer points the stored entry stays and its rank is returned.
        assertEquals(1, store.submit(finishedRun("run-1", 2, 0)));
        HighscoreStore reloaded = open(file);
        assertEquals(List.of("run-1", "run-2"), runIds(reloaded));
        assertEquals(8_050L, reloaded.getEntries().get(0).getTotalPoints());
    }
}
