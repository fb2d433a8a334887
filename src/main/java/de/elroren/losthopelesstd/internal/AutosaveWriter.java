/*
 * Runs game-save writes on one daemon background thread and decides when the next autosave is due.
 * The caller feeds frame time to shouldSave, calls startSave when it returns true, then collects
 * the outcome with pollResult (non-blocking) or awaitResult (blocking). pendingSave is the shared
 * state. While it is set, shouldSave stays false and startSave does nothing, so at most one write
 * is in flight. Taking the result clears it.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AutosaveWriter {
    /**
     * Measured in the same unit as the delta passed to shouldSave.
     */
    private static final float AUTOSAVE_INTERVAL = 120.0f;

    public static final class SaveResult {
        public final RuntimeException error;

        SaveResult(RuntimeException error) {
            this.error = error;
        }
    }

    /**
     * A single worker keeps writes in order. Because it is a daemon thread, an unfinished write
     * does not keep the JVM alive at exit.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "autosave-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by startSave and cleared in awaitResult once the outcome has been taken.
     */
    private Future<SaveResult> pendingSave;
    float elapsed;

    public boolean shouldSave(float delta, boolean active) {
        // An inactive game, or a non-finite or non-positive delta, leaves the timer untouched.
        if (!active || !Float.isFinite(delta) || delta <= 0f) {
            return false;
        }
        // The clamp holds elapsed at the interval. For example, 119.8 plus 0.5 gives 120, not
        // 120.3, so the save fires as soon as any pending write is collected.
        elapsed = Math.min(AUTOSAVE_INTERVAL, elapsed + delta);
        return elapsed >= AUTOSAVE_INTERVAL && pendingSave == null;
    }

    public void resetTimer() {
        elapsed = 0.0f;
    }

    public void startSave(GameSave save, FileHandle file) {
        if (pendingSave != null) {
            return;
        }
        // A RuntimeException is turned into a SaveResult, so the Future completes normally. Any
        // other throwable reaches awaitResult as an ExecutionException.
        pendingSave = executor.submit(() -> {
            try {
                writeSave(file, save);
                return new SaveResult(null);
            } catch (RuntimeException error) {
                return new SaveResult(error);
            }
        });
        // The next interval counts from submission, not from completion.
        elapsed = 0.0f;
    }

    public SaveResult pollResult() {
        // Returns null both when nothing is pending and when the write is still running.
        if (pendingSave == null || !pendingSave.isDone()) {
            return null;
        }
        return awaitResult();
    }

    public SaveResult awaitResult() {
        if (pendingSave == null) {
            return null;
        }
        // Interrupts are swallowed so get can be retried, and the flag is restored in finally so
        // the caller still sees it.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return pendingSave.get();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException error) {
                    return new SaveResult(new GdxRuntimeException("Autosave writer failed", error.getCause()));
                }
            }
        } finally {
            // Cleared on success and on failure alike, so a later startSave can submit again.
            pendingSave = null;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void writeSave(FileHandle file, GameSave save) {
        EncryptedJsonStore.open().write(file, save, "save");
    }
}
