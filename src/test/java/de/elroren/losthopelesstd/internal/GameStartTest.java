package de.elroren.losthopelesstd.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Files;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Json;

import de.elroren.losthopeless2.lwjgl3.Lwjgl3Launcher;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the real game through its launcher (under Xvfb in CI) and drives it through its own
 * input processor, the way a player's keys and clicks reach it.
 */
class GameStartTest {
    static Thread game;
    static GameWorld world;

    @BeforeAll
    static void start() throws Exception {
        Gdx.files = new Lwjgl3Files();
        SaveStorage.getSaveHandle(GameWorld.CONFIG_FILE).delete();
        // A finished run in the high-score file, as the end of a run leaves it.
        GameSave save = new GameSave();
        save.runId = "stored-run";
        save.wave = 4;
        save.worldGeneration = MapSettings.createDefault();
        HighscoreEntry entry = HighscoreEntry.fromRun(save);
        entry.report = new RunReport();
        ReportBuilder rows = new ReportBuilder();
        rows.enemies.add(new ReportBuilder.Row("Raider", "12"));
        rows.score.add(new ReportBuilder.Row("Total score", Long.toString(entry.getTotalPoints())));
        ReportBuilder.toApiItems(rows.enemies, entry.report.killRows);
        ReportBuilder.toApiItems(rows.score, entry.report.scoreRows);
        SaveStorage.getSaveHandle(GameWorld.HIGHSCORE_FILE).delete();
        new HighscoreStore(SaveStorage.getSaveHandle(GameWorld.HIGHSCORE_FILE), EncryptedJsonStore.open()).submit(entry);

        game = new Thread(() -> Lwjgl3Launcher.main(new String[] {"--no-audio"}), "game");
        game.start();
        long deadline = System.currentTimeMillis() + 240_000;
        while (world == null || !world.ready) {
            assertTrue(System.currentTimeMillis() < deadline, "the game reaches the end of loading");
            Thread.sleep(200);
            // The listener is known once the window exists; the world once loading has begun.
            if (Gdx.app != null && Gdx.graphics != null) {
                Field field = GameApplication.class.getDeclaredField("world");
                field.setAccessible(true);
                world = (GameWorld) field.get(Gdx.app.getApplicationListener());
            }
        }
        // Any key skips the intro.
        onGlThread(() -> input().keyDown(Input.Keys.SPACE));
        assertFalse(onGlThread(world.inputState::isRunning));
    }

    @AfterAll
    static void exit() throws Exception {
        if (Gdx.app != null) Gdx.app.exit();
        if (game != null) game.join(30_000);
    }

    @Test
    void startsIntoTheMainMenuWithTheWorldReady() {
        assertEquals(GameState.MAIN_MENU, world.phase);
        assertTrue(world.grid.hasTerrain(63, 63), "the backdrop map is built");
        assertTrue(world.camera.tileInstances.size() > 0, "its terrain is in the scene");
        assertNotNull(world.decalPool.sparkLights[0], "every light slot is filled");
        assertEquals(BuildingType.values().length, world.drillStats.enumModels.size());
        assertTrue(Gdx.input.getInputProcessor() instanceof GameInputAdapter);
    }

    @Test
    void anOptionChangedIsWrittenAndReadBack() throws Exception {
        HitTester hud = world.hitTester;
        // OPTIONS is the fourth of the five main-menu items; the AUDIO tab's first row is sound.
        click(hud.mainMenuItem(3, MenuItem2.getMenuOrder().length, new Rectangle()));
        assertTrue(world.optionsOpen);
        onGlThread(() -> world.optionsTab = OptionsTab.AUDIO);
        boolean before = world.options.soundEnabled;
        click(HitTester.toggleButton(onGlThread(() -> hud.optionRow(0, new Rectangle())), new Rectangle()));

        assertEquals(!before, world.options.soundEnabled);
        GameSettings stored = new Json().fromJson(GameSettings.class, SaveStorage.getSaveHandle(GameWorld.CONFIG_FILE));
        assertEquals(!before, stored.soundEnabled);
        onGlThread(world::cancelAction);
        assertFalse(world.optionsOpen);
    }

    @Test
    void aStoredHighscoreIsListedAndItsReportOpens() throws Exception {
        onGlThread(() -> world.selectMenuItem(MenuItem2.HIGHSCORES));
        assertTrue(world.highscoresOpen);
        assertEquals(1, world.highscores.getEntries().size());
        assertEquals("stored-run", world.highscores.getEntries().get(0).runId);

        onGlThread(world::openRunReport);
        assertTrue(world.hoveredCell.visible);
        assertEquals("Raider", world.hoveredCell.enemies.get(0).label);
        onGlThread(world::cancelAction);
        onGlThread(world::cancelAction);
        assertFalse(world.highscoresOpen);
    }

    @Test
    void aRunStartsFromTheTypedSeedAndAnInvalidSeedIsRefused() throws Exception {
        onGlThread(() -> world.selectMenuItem(MenuItem2.NEW_RUN));
        onGlThread(() -> world.activeTool.startEditing());
        type("12-3\n");
        onGlThread(world::startRun);
        assertNotNull(world.activeTool, "START RUN refuses an invalid seed");
        assertFalse(world.activeTool.valid);

        onGlThread(() -> world.activeTool.startEditing());
        type("4242\n");
        assertFalse(world.isEditing(), "Enter ends the editing");
        onGlThread(world::startRun);
        assertEquals(GameState.GAME, world.phase);
        assertEquals(4242L, world.grid.getSeed());
        TileMap expected = new TileMap();
        new MapGenerator().generate(expected, 4242L, MapSettings.createDefault());
        assertArrayEquals(expected.copyTerrain(), world.grid.copyTerrain());
        assertEquals(world.ratedCapacity(), world.lives);

        // P pauses the simulation; Tab steps the speed on from there.
        onGlThread(() -> input().keyDown(Input.Keys.P));
        float paused = world.nextWaveTimer;
        Thread.sleep(500);
        assertEquals(paused, world.nextWaveTimer);
        onGlThread(() -> input().keyDown(Input.Keys.TAB));
        assertEquals(GameSpeed.NORMAL, world.difficulty);
        float normal = elapsedOnTimer();
        onGlThread(() -> world.difficulty = GameSpeed.TURBO);
        float turbo = elapsedOnTimer();
        assertTrue(turbo > normal * 3f, "TURBO moves the run six times as far: " + normal + " vs " + turbo);

        onGlThread(() -> input().keyDown(Input.Keys.ESCAPE));
        assertEquals(GameState.PAUSE, world.phase);
        onGlThread(() -> world.selectPauseItem(MenuItem.MAIN_MENU));
        assertEquals(GameState.MAIN_MENU, world.phase);
    }

    /** How far the wave timer runs down in one second of frames. */
    static float elapsedOnTimer() throws Exception {
        float before = onGlThread(() -> world.nextWaveTimer);
        Thread.sleep(1000);
        return before - onGlThread(() -> world.nextWaveTimer);
    }

    static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                onGlThread(() -> input().keyDown(Input.Keys.ENTER));
            } else {
                onGlThread(() -> input().keyTyped(c));
            }
        }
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
