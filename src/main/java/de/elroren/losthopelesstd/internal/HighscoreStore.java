/*
 * Keeps the top ten non-practice runs in memory and saves them encrypted under the "highscores"
 * purpose. load replaces the in-memory list only when the whole file validates; otherwise it
 * records loadError and keeps what it had. submit ranks the new run in an updated copy, and writes
 * and adopts that copy only if the run made the list. While loadError is set, submit refuses to
 * write, so an unreadable file is not overwritten.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Stores only the ten highest encrypted score entries. */
public final class HighscoreStore {
    private final FileHandle file;
    private final EncryptedJsonStore profileStore;
    private HighscoreData highscores = new HighscoreData();
    public String loadError;

    public HighscoreStore(FileHandle file, EncryptedJsonStore profileStore) {
        this.file = file;
        this.profileStore = profileStore;
    }

    public void load() {
        loadError = null;
        // A missing file is not an error, and the current list stays as it is.
        if (!file.exists()) return;

        try {
            HighscoreData loaded = profileStore.read(file, HighscoreData.class, "highscores");
            if (loaded == null || loaded.version != 1 || loaded.entries == null || loaded.entries.size() > 10) {
                throw new GdxRuntimeException("Invalid highscore data.");
            }
            for (HighscoreEntry entry : loaded.entries) {
                if (entry == null || entry.version != 1 || entry.runId == null || entry.practice || entry.getTotalPoints() < 0) {
                    throw new GdxRuntimeException("Invalid highscore entry.");
                }
            }
            sortEntries(loaded.entries);
            highscores = loaded;
        } catch (RuntimeException error) {
            loadError = "HIGHSCORES UNAVAILABLE / CHECK PROFILE KEY";
        }
    }

    /** @return 1-based leaderboard rank, or zero for practice runs and runs that did not reach the top ten. */
    public int submit(HighscoreEntry completedRun) {
        // Practice runs return 0 before the load-error check, so they never throw.
        if (completedRun.practice) return 0;
        if (loadError != null) {
            throw new GdxRuntimeException("Highscore file cannot be read. The existing file has been preserved.");
        }

        HighscoreData updated = new HighscoreData();
        updated.entries.addAll(highscores.entries);
        HighscoreEntry replaced = null;
        // A run keeps only its best score per runId: if the stored entry scores at least as much,
        // its current rank is returned and nothing is written.
        for (HighscoreEntry entry : updated.entries) {
            if (entry.runId.equals(completedRun.runId)) replaced = entry;
        }
        if (replaced != null && replaced.getTotalPoints() >= completedRun.getTotalPoints()) {
            return updated.entries.indexOf(replaced) + 1;
        }
        if (replaced != null) updated.entries.remove(replaced);

        updated.entries.add(completedRun);
        sortEntries(updated.entries);
        while (updated.entries.size() > 10) updated.entries.remove(updated.entries.size() - 1);
        // indexOf matches by identity because HighscoreEntry does not override equals; a run cut
        // off by the top-ten trim gives -1 + 1 = 0, and nothing is written.
        int rank = updated.entries.indexOf(completedRun) + 1;
        if (rank > 0) {
            // Writing before assigning leaves the in-memory list unchanged if write throws.
            profileStore.write(file, updated, "highscores");
            highscores = updated;
        }
        return rank;
    }

    /**
     * The view wraps the list held at call time; a later successful submit swaps in a new list
     * that this view won't show.
     */
    public List<HighscoreEntry> getEntries() { return Collections.unmodifiableList(highscores.entries); }

    private static void sortEntries(List<HighscoreEntry> entries) {
        // Highest total comes first, and equal totals put the earlier completedAt first.
        entries.sort(Comparator
            .comparingLong(HighscoreEntry::getTotalPoints)
            .reversed()
            .thenComparingLong(entry -> entry.completedAt));
    }

    public static final class HighscoreData {
        public int version = 1;
        public ArrayList<HighscoreEntry> entries = new ArrayList<>();
    }
}
