/*
 * Checks the launched game from its main menu: the backdrop world and scene being ready, an option
 * being written to the config file, a stored high score and its report, and starting a run from a
 * typed seed. Every test shares the one world from RunningGame, and each acts on it through
 * onGlThread or the real input processor, so the frames keep running between calls. Tests close
 * what they open with cancelAction or the pause menu, so the next test finds the main menu again.
 * Timing checks compare how far the wave timer runs down in real seconds at different speeds.
 */
package de.elroren.losthopelesstd.internal;

import static de.elroren.losthopelesstd.internal.RunningGame.click;
import static de.elroren.losthopelesstd.internal.RunningGame.input;
import static de.elroren.losthopelesstd.internal.RunningGame.onGlThread;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Json;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game started through its launcher: the main menu and the jobs reached from it. */
class GameStartTest {
    static GameWorld world;

    @BeforeAll
    static void start() throws Exception {
        world = RunningGame.world();
        onGlThread(() -> world.phase = GameState.MAIN_MENU);
        // The intro must be skipped already, or menu clicks would land on the intro instead.
        assertFalse(onGlThread(world.introTimer::isRunning), "any key skips the intro");
    }

    /** A finished run in the high-score file, as the end of a run leaves it. */
    static void storeFinishedRun() {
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
        // The file is deleted before submitting, so the list holds exactly this one entry.
        SaveStorage.getSaveHandle(GameWorld.HIGHSCORE_FILE).delete();
        new HighscoreStore(SaveStorage.getSaveHandle(GameWorld.HIGHSCORE_FILE), EncryptedJsonStore.open()).submit(entry);
    }

    @Test
    void startsIntoTheMainMenuWithTheWorldReady() {
        assertEquals(GameState.MAIN_MENU, world.phase);
        assertTrue(world.grid.hasTerrain(63, 63), "the backdrop map is built");
        assertTrue(world.terrain.tileInstances.size() > 0, "its terrain is in the scene");
        assertNotNull(world.lighting.sparkLights[0], "every light slot is filled");
        assertEquals(BuildingType.values().length, world.previews.buildingModels.size());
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
        // optionRow gives the first row's box on the AUDIO tab, and toggleButton derives the
        // switch inside it.
        click(HitTester.toggleButton(onGlThread(() -> hud.optionRow(0, new Rectangle())), new Rectangle()));

        assertEquals(!before, world.options.soundEnabled);
        // Reading the config file back with libGDX Json shows the change was saved, not only kept
        // in memory.
        GameSettings stored = new Json().fromJson(GameSettings.class, SaveStorage.getSaveHandle(GameWorld.CONFIG_FILE));
        assertEquals(!before, stored.soundEnabled);
        onGlThread(world::cancelAction);
        assertFalse(world.optionsOpen);
    }

    @Test
    void aStoredHighscoreIsListedAndItsReportOpens() throws Exception {
        storeFinishedRun();
        onGlThread(() -> world.selectMenuItem(MenuItem2.HIGHSCORES));
        assertTrue(world.highscoresOpen);
        assertEquals(1, world.highscores.getEntries().size());
        assertEquals("stored-run", world.highscores.getEntries().get(0).runId);

        onGlThread(world::openRunReport);
        assertTrue(world.openReport.visible);
        assertEquals("Raider", world.openReport.enemies.get(0).label);
        // The first cancel closes the report, the second the high-score list.
        onGlThread(world::cancelAction);
        onGlThread(world::cancelAction);
        assertFalse(world.highscoresOpen);
    }

    @Test
    void aRunStartsFromTheTypedSeedAndAnInvalidSeedIsRefused() throws Exception {
        onGlThread(() -> world.selectMenuItem(MenuItem2.NEW_RUN));
        onGlThread(() -> world.activeTool.startEditing());
        type("12-3\n");
        // An invalid seed keeps the seed tool open and marked invalid, with the phase unchanged.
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
        // An independent generator with the same seed and default settings must give identical
        // terrain.
        new MapGenerator().generate(expected, 4242L, MapSettings.createDefault());
        assertArrayEquals(expected.copyTerrain(), world.grid.copyTerrain());
        assertEquals(world.ratedCapacity(), world.lives);

        // P pauses the simulation; Tab steps the speed on from there.
        onGlThread(() -> input().keyDown(Input.Keys.P));
        float paused = world.nextWaveTimer;
        // Frames run on during the sleep, so an unchanged timer shows the pause holds.
        Thread.sleep(500);
        assertEquals(paused, world.nextWaveTimer);
        onGlThread(() -> input().keyDown(Input.Keys.TAB));
        assertEquals(GameSpeed.NORMAL, world.difficulty);
        float normal = elapsedOnTimer();
        onGlThread(() -> world.difficulty = GameSpeed.TURBO);
        float turbo = elapsedOnTimer();
        // Both figures come from real time, so the margin is kept below the full speed ratio.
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
        // The timer counts down, so before minus after is the time passed; 30.0 falling to 29.0
        // gives 1.0.
        return before - onGlThread(() -> world.nextWaveTimer);
    }

    static void type(String text) throws Exception {
        for (char c : text.toCharArray()) {
            // Enter goes through keyDown, while every other character arrives through keyTyped,
            // one GL call each.
            if (c == '\n') {
                onGlThread(() -> input().keyDown(Input.Keys.ENTER));
            } else {
                onGlThread(() -> input().keyTyped(c));
            }
        }
    }
}
