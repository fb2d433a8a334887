/*
 * Drives the shared game world through runs to check wave spawning, tower and Command Post combat,
 * the range of an arc's jitter, the line width of a shell's target cross, and the path from a
 * destroyed HQ into the high scores. Most tests start a fresh paused run from the same seed with
 * newPausedRun. They change the world inside RunningGame.onGlThread, then advance it with simulate
 * until a condition holds or a budget of simulated seconds runs out. The world is static state
 * fetched once, so each run-based test relies on newPausedRun to reset it.
 */
package de.elroren.losthopelesstd.internal;

import static de.elroren.losthopelesstd.internal.RunningGame.newPausedRun;
import static de.elroren.losthopelesstd.internal.RunningGame.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Waves, combat and the end of a run, as the running game plays them: the simulation is stepped
 * through the world's own updateSimulation (with the game's speed set to pause, so only these steps run).
 */
class WaveCombatTest {
    /**
     * Every newPausedRun gets this same seed, so the runs repeat between tests.
     */
    private static final long SEED = 424242L;

    /**
     * The one world all tests share; it is set once before any test runs.
     */
    private static GameWorld world;

    @BeforeAll
    static void start() throws Exception {
        world = RunningGame.world();
    }

    @Test
    void aWaveSpawnsAtADockAndItsEnemiesReachAndDamageTheUndefendedHq() throws Exception {
        newPausedRun(SEED);
        // Lives must start equal to ratedCapacity, within a tolerance of 0.01.
        float fullHealth = RunningGame.onGlThread(() -> world.ratedCapacity());
        assertEquals(fullHealth, world.lives, 0.01f);
        assertFalse(world.waveActive);
        // A timer of 0.5 lets the first wave start well inside the 5-second budget below.
        RunningGame.onGlThread(() -> world.nextWaveTimer = 0.5f);

        // simulate returns true as soon as its condition holds within the given seconds; false
        // here means no enemy appeared within 5 s.
        assertTrue(simulate(5f, () -> !world.enemies.isEmpty()), "the first wave's first unit appears");
        assertTrue(world.waveActive);
        assertEquals(1, world.getDisplayedWave());
        assertTrue(world.getWaveTotal() > 0);
        // Exactly one spawned unit shows the check ran right at the first unit's appearance,
        // before the next one left the dock.
        assertEquals(1, world.getSpawnedInWave());
        GridCell dock = world.waveDock;
        assertNotNull(dock, "the active dock carries the wave lamp");
        assertTrue(world.grid.getSpawnDocks().contains(dock));
        Enemy first = world.enemies.get(0);
        Vector3 dockPoint = TileMap.toWorld(dock.column, dock.row, 0f);
        // The distance is measured on the ground plane with both y values zeroed, so spawn height
        // does not count; under one unit passes.
        assertTrue(Vector3.dst(first.position.x, 0f, first.position.z, dockPoint.x, 0f, dockPoint.z) < 1f,
                "it stands on the dock");
        assertSame(first.type, world.enemyIntel.getCurrent(), "a first-seen kind gets an intel card");

        // The 240-second budget covers the walk from the dock to the undefended HQ.
        assertTrue(simulate(240f, () -> world.lives < fullHealth), "an enemy reaches the HQ and hits it");
        assertTrue(world.hqAlarm.isActive(), "the HQ alarm pulses");
        assertTrue(world.hudNotice.contains("HQ"), world.hudNotice);
        // By the time the HQ is first hit, the spawned count has caught up with the wave's total.
        assertEquals(world.getWaveTotal(), world.getSpawnedInWave(), "the whole wave has left the dock by then");
    }

    @Test
    void aTowerKillsAnEnemyAndItsBountyIsPaid() throws Exception {
        newPausedRun(SEED);
        RunningGame.onGlThread(() -> {
            // An MG tower on the first buildable cell by the HQ, built at once.
            GridCell cell = null;
            // The search covers columns and rows 58 to 68, 121 cells, and both loops stop at the
            // first cell that is buildable and has a null placement problem.
            for (int x = 58; x <= 68 && cell == null; x++) {
                for (int y = 58; y <= 68 && cell == null; y++) {
                    if (world.grid.isBuildable(x, y) && world.placementProblem(BuildingType.MG_TOWER, x, y) == null) {
                        cell = new GridCell(x, y);
                    }
                }
            }
            assertNotNull(cell);
            // The building only takes part in the simulation once it is added to entities.
            Combatant tower = world.createBuilding(BuildingType.MG_TOWER, cell.column, cell.row);
            world.entities.add(tower);
            // A rioter on open ground within the tower's reach, as a transporter drops its escort.
            Vector3 at = TileMap.toWorld(cell.column, cell.row, GameWorld.ENEMY_GROUND_Y);
            Vector3 spot = new Vector3();
            // The probe is 1.5 units east of the cell with radius 0.2; canPlaceAt writes a usable
            // position into spot, and the assert makes sure it found one.
            assertTrue(world.canPlaceAt(new Vector3(at.x + 1.5f, at.y, at.z), 0.2f, spot));
            world.spawnUnit(EnemyType.RIOTER, spot, 1);
        });
        int goldBefore = world.gold;
        List<Enemy> seen = new ArrayList<>();
        // Killed enemies leave world.enemies, so each step records them in seen; the condition
        // holds once some enemy was seen and the list is empty again.
        assertTrue(simulate(30f, () -> {
            seen.addAll(world.enemies);
            return !seen.isEmpty() && world.enemies.isEmpty();
        }), "the tower shoots the rioter down");
        Enemy rioter = seen.get(0);
        assertFalse(rioter.alive);
        // The expected bounty uses the same argument 1 that was passed to spawnUnit.
        assertEquals(EnemyType.RIOTER.costAt(1), rioter.bounty);
        assertEquals(goldBefore + rioter.bounty, world.gold, "its bounty is paid");
        assertEquals(1, world.unitCounts[EnemyType.RIOTER.ordinal()], "the kill is counted");
        // An exact comparison is used because no damage at all should have reached the HQ.
        assertTrue(world.lives == world.ratedCapacity(), "it never reached the HQ");
    }

    @Test
    void aTeslaArcsPiecesGlowAtMostFully() {
        // Time steps through 58 frames from 0 up to 57/58, and each frame samples 40 pieces.
        Tuft arc = new Tuft(new Vector3(60f, 0.5f, 60f), new Vector3(64f, 0.5f, 63f), 0);
        for (int frame = 0; frame < 58; frame++) {
            arc.time = frame / 58f;
            for (int piece = 0; piece < 40; piece++) {
                // The bound 1.0001 leaves room for float rounding above 1.
                assertTrue(arc.getJitter(piece) <= 1.0001f, "the noise stays in [-1, 1)");
            }
        }
    }

    @Test
    void aShellsTargetCrossIsDrawnAtItsOwnLineWidth() throws Exception {
        int thickness = RunningGame.onGlThread(() -> {
            // A 4 x 4 view from straight above onto 128 x 128 pixels, 32 to the unit.
            OrthographicCamera camera = new OrthographicCamera(4f, 4f);
            camera.position.set(0f, 5f, 0f);
            camera.direction.set(0f, -1f, 0f);
            // Looking straight down along -y, up is set to -z, since it cannot point along the
            // view direction.
            camera.up.set(0f, 0f, -1f);
            camera.update();
            // The depth attachment is requested because the clear below also clears depth.
            FrameBuffer frame = new FrameBuffer(Pixmap.Format.RGBA8888, 128, 128, true);
            frame.begin();
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            // The shell sits at the origin, so its cross is centred on the framebuffer.
            Shell shell = new Shell(new Vector3(), new Vector3(), 0f, world.models.enemyBombModel);
            // Only the last list is non-empty, so the shell's cross is the only overlay drawn.
            world.overlays.renderAll(camera, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(shell));
            // Pixels are read before frame.end so they come from this framebuffer.
            byte[] pixels = ScreenUtils.getFrameBufferPixels(0, 0, 128, 128, false);
            frame.end();
            frame.dispose();
            // Near the centre, the column 3 pixels right of it crosses the cross's x arm only.
            int lit = 0;
            // Column 67 is 3 pixels right of centre, and rows 54 to 73 span 20 rows. Each pixel's
            // red byte sits at index (row * 128 + 67) * 4, and it counts as lit above 40 once read
            // unsigned through & 0xff.
            for (int row = 54; row < 74; row++) if ((pixels[(row * 128 + 67) * 4] & 0xff) > 40) lit++;
            return lit;
        });
        assertEquals(2, thickness, "1.8 wide, not the width the pass ends with");
    }

    @Test
    void aCommandPostHitsAnEnemyInsideItsRangeAndNotOneOutside() throws Exception {
        newPausedRun(SEED);
        Vector3 post = RunningGame.onGlThread(() -> {
            GridCell cell = RunningGame.buildableCell(BuildingType.COMMAND_POST);
            world.entities.add(world.createBuilding(BuildingType.COMMAND_POST, cell.column, cell.row));
            Vector3 at = TileMap.toWorld(cell.column, cell.row, GameWorld.ENEMY_GROUND_Y);
            Vector3 spot = new Vector3();
            assertTrue(world.canPlaceAt(new Vector3(at.x + 1.5f, at.y, at.z), 0.2f, spot));
            // The copy keeps the first enemy's position apart from spot, which the loop below
            // writes into again.
            world.spawnUnit(EnemyType.RIOTER, new Vector3(spot), 1);
            // The other one on open ground about 7 away, well beyond the 4.65 range.
            for (int i = 0; i < 16; i++) {
                float angle = i * MathUtils.PI2 / 16f;
                Vector3 far = new Vector3(at.x + 7f * MathUtils.cos(angle), at.y, at.z + 7f * MathUtils.sin(angle));
                // canPlaceAt may move the spot, so the distance is checked again and must stay
                // above 6.
                if (world.canPlaceAt(far, 0.2f, spot) && Vector3.dst(spot.x, 0f, spot.z, at.x, 0f, at.z) > 6f) {
                    world.spawnUnit(EnemyType.RIOTER, spot, 1);
                    break;
                }
            }
            return at;
        });
        // Within 2 simulated seconds both enemies must exist and the one in range must have lost
        // health; inside throws if either side is missing.
        assertTrue(simulate(2f, () -> world.enemies.size() == 2 && inside(world.enemies, post, true).health < inside(world.enemies, post, true).maxHealth),
                "the post's rounds hit the enemy in its range");
        Enemy outside = inside(world.enemies, post, false);
        assertEquals(outside.maxHealth, outside.health, "the enemy outside its range is untouched");
    }

    /** The enemy within (or beyond) the Command Post's range of the point. */
    private static Enemy inside(List<Enemy> enemies, Vector3 post, boolean within) {
        for (Enemy enemy : enemies) {
            // Only ground distance counts, and an enemy exactly at TURRET_RANGE counts as inside.
            boolean in = Vector3.dst(enemy.position.x, 0f, enemy.position.z, post.x, 0f, post.z) <= GameWorld.TURRET_RANGE;
            if (in == within) return enemy;
        }
        throw new AssertionError("no enemy " + (within ? "inside" : "outside") + " the range");
    }

    @Test
    void theHqAtZeroEndsTheRunAndTheRunIsListedInTheHighScoresWithItsReport() throws Exception {
        newPausedRun(SEED);
        String runId = world.runId;
        RunningGame.onGlThread(() -> {
            world.unitCounts[EnemyType.PUNK.ordinal()] = 3;
            // Damage equal to the current lives brings the HQ to zero, which ends the run.
            world.damageHq(world.lives, "Rioter attacked the HQ.");
        });
        assertEquals(GameState.GAME_OVER, world.phase);
        assertTrue(world.isGameOver(), "the cinematic runs");
        assertTrue(world.terrain.collapsed);
        assertEquals(0f, world.cameraTarget.x, 0.01f);
        assertEquals(0f, world.cameraTarget.z, 0.01f);

        // The game's own frames finish the run: the cinematic ends, finishRun submits the entry.
        long deadline = System.currentTimeMillis() + 30_000;
        while ((world.isGameOver() || world.runEntry == null) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(world.isGameOver());
        HighscoreEntry entry = world.runEntry;
        assertNotNull(entry, "finishRun has run");
        assertEquals(runId, entry.runId);
        // Expected kill points: 3 kills × 10 × PUNK.costAt(0).
        assertEquals(3 * 10L * EnemyType.PUNK.costAt(0), entry.killPoints);
        ReportBuilder report = RunningGame.onGlThread(() -> world.buildGameOverReport());
        // A second call must return the very same report object.
        assertSame(report, RunningGame.onGlThread(() -> world.buildGameOverReport()), "built once");
        assertEquals(String.valueOf(entry.getTotalPoints()), row(report.score, "Total score").value);
        assertEquals(String.valueOf(entry.getCombatPoints()), row(report.score, "Run score").value);
        assertEquals(String.valueOf(entry.getEconomyPoints()), row(report.score, "End bonus").value);
        assertEquals("3", row(report.enemies, "Punk").value);

        // Back in the main menu, the high-score screen lists the run and opens its report.
        RunningGame.onGlThread(() -> {
            world.selectPauseItem(MenuItem.MAIN_MENU);
            world.selectMenuItem(MenuItem2.HIGHSCORES);
        });
        List<HighscoreEntry> listed = world.highscores.getEntries();
        int index = -1;
        // If the run ID matched more than once, the last match would be kept.
        for (int i = 0; i < listed.size(); i++) {
            if (runId.equals(listed.get(i).runId)) index = i;
        }
        assertTrue(index >= 0, "the run is in the high scores");
        assertTrue(listed.get(index).report != null && listed.get(index).report.isValid());
        // An effectively final copy so the lambda can use it.
        int selected = index;
        ReportBuilder opened = RunningGame.onGlThread(() -> {
            world.highscoreIndex = selected;
            world.openRunReport();
            return world.openReport;
        });
        assertTrue(opened.visible);
        assertEquals("3", row(opened.enemies, "Punk").value);
        assertEquals(String.valueOf(entry.getTotalPoints()), row(opened.score, "Total score").value);
        RunningGame.onGlThread(() -> world.cancelAction());
        RunningGame.onGlThread(() -> world.cancelAction());
    }

    private static ReportBuilder.Row row(List<ReportBuilder.Row> rows, String label) {
        // Returns the first row whose label matches exactly; the error names the label and how
        // many rows were searched.
        for (ReportBuilder.Row row : rows) {
            if (row.label.equals(label)) return row;
        }
        throw new AssertionError("no row " + label + " in " + rows.size() + " rows");
    }
}
