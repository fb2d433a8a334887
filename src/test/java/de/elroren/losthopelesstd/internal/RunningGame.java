package de.elroren.losthopelesstd.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.math.Rectangle;

import de.elroren.losthopeless2.lwjgl3.Lwjgl3Launcher;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The real game, started once per test run through its launcher (under Xvfb in CI), with its
 * intro skipped. Tests act on the GL thread, through the game's own input processor or its world.
 */
final class RunningGame {
    static Thread game;
    static GameWorld world;

    private RunningGame() {
    }

    /** Starts the game on first use; before that, prepare() may write files it should find. */
    static synchronized GameWorld world(Runnable prepare) throws Exception {
        if (world != null) return world;
        Gdx.files = new Lwjgl3Files();
        prepare.run();
        game = new Thread(() -> Lwjgl3Launcher.main(new String[] {"--no-audio"}), "game");
        game.setDaemon(true);
        game.start();
        long deadline = System.currentTimeMillis() + 240_000;
        GameWorld started = null;
        while (started == null || !started.ready) {
            assertTrue(System.currentTimeMillis() < deadline, "the game reaches the end of loading");
            Thread.sleep(200);
            // The listener is known once the window exists; the world once loading has begun.
            if (Gdx.app != null && Gdx.graphics != null) {
                Field field = GameApplication.class.getDeclaredField("world");
                field.setAccessible(true);
                started = (GameWorld) field.get(Gdx.app.getApplicationListener());
            }
        }
        world = started;
        // Any key skips the intro.
        onGlThread(() -> input().keyDown(Input.Keys.SPACE));
        return world;
    }

    static GameWorld world() throws Exception {
        return world(() -> { });
    }

    /** A new run from a fixed seed, as START RUN begins it. */
    static GameWorld newRun(long seed) throws Exception {
        GameWorld started = world();
        onGlThread(() -> started.newRun(seed, MapSettings.createDefault()));
        return started;
    }

    /** A new run whose own frames do not advance the simulation: tests step it themselves. */
    static void newPausedRun(long seed) throws Exception {
        newRun(seed);
        onGlThread(() -> world.difficulty = GameSpeed.PAUSE);
    }

    /**
     * Steps the simulation through updateSimulation until the condition holds or the simulated time runs
     * out; a second of steps per frame, so the path jobs on the worker threads keep up.
     */
    static boolean simulate(float seconds, BooleanSupplier until) throws Exception {
        float step = 1f / 30f;
        int chunks = (int) Math.ceil(seconds / (step * 30));
        for (int chunk = 0; chunk < chunks; chunk++) {
            boolean done = onGlThread(() -> {
                for (int i = 0; i < 30; i++) {
                    if (until.getAsBoolean()) return true;
                    world.updateSimulation(step);
                }
                return until.getAsBoolean();
            });
            if (done) return true;
            Thread.sleep(5);
        }
        return false;
    }

    /** The first cell near the HQ, ring by ring, where the building can be placed now. */
    static GridCell buildableCell(BuildingType type) {
        for (int radius = 2; radius <= 40; radius++) {
            for (int x = 63 - radius; x <= 63 + radius; x++) {
                for (int y = 63 - radius; y <= 63 + radius; y++) {
                    if (world.placementProblem(type, x, y) == null) return new GridCell(x, y);
                }
            }
        }
        return null;
    }

    static InputProcessor input() {
        return Gdx.input.getInputProcessor();
    }

    /** A left click at the centre of a logical HUD rectangle. */
    static void click(Rectangle logical) throws Exception {
        Rectangle screen = world.hitTester.toScreenRect(logical, new Rectangle());
        int x = (int) (screen.x + screen.width / 2);
        int y = Gdx.graphics.getHeight() - (int) (screen.y + screen.height / 2);
        onGlThread(() -> input().touchDown(x, y, 0, Input.Buttons.LEFT));
        onGlThread(() -> input().touchUp(x, y, 0, Input.Buttons.LEFT));
    }

    static void onGlThread(Runnable action) throws Exception {
        onGlThread(() -> {
            action.run();
            return null;
        });
    }

    static <T> T onGlThread(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(action.get());
            } catch (Throwable error) {
                result.completeExceptionally(error);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }
}
