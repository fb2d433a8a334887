/*
 * Builds a run in progress in the shared running game, saves it through the pause menu, the
 * autosave or the exit path, loads it back and compares a text description of the world before and
 * after. Every test starts from playARun, which sets the game's speed to pause and advances only
 * through RunningGame.simulate, so the state that is saved is exactly what those steps produced.
 * The world is one static instance for the whole class, so the per-test setup waits for any
 * autosave, resets its clock, turns the option off and deletes all three save files, and the
 * teardown puts the player's option back. Changes to the world are posted to the GL thread through
 * onGlThread, and damaged saves are written straight into the save file to show that loading
 * refuses them and leaves the run in the pause menu as it was.
 */
package de.elroren.losthopelesstd.internal;

import static de.elroren.losthopelesstd.internal.RunningGame.buildableCell;
import static de.elroren.losthopelesstd.internal.RunningGame.simulate;
import static de.elroren.losthopelesstd.internal.RunningGame.onGlThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Saving and loading as the menus, the autosave and the exit do it: a run in play (buildings,
 * upgrades, a construction, soldiers, a running wave) is saved, replaced, loaded and compared;
 * missing and damaged saves are refused and the game goes on. The simulation is stepped through
 * updateSimulation with the game's speed at pause, so the frames between steps change nothing.
 */
class SaveLoadTest {
    /**
     * Each test replays the same map and base from this seed, while SEED + 1 and SEED + 2 give the
     * other runs that later get replaced by a load.
     */
    private static final long SEED = 737373L;

    /**
     * Taken once from RunningGame, which starts the game only on first use, so every test here
     * acts on the same game and must leave it usable.
     */
    private static GameWorld world;
    /**
     * Holds the player's autosave setting from before the test so that restoreOption can put it
     * back after the test switched it on and off.
     */
    private boolean autosaveOption;

    @BeforeAll
    static void start() throws Exception {
        world = RunningGame.world();
    }

    /** No autosave of the game's own frames, and no save files left from before. */
    @BeforeEach
    void clearSaves() throws Exception {
        // Read on the GL thread before the next block overwrites it.
        autosaveOption = onGlThread(() -> world.options.autosaveEnabled);
        onGlThread(() -> {
            world.options.autosaveEnabled = false;
            // The result is awaited before the deletes below, so a write already under way
            // finishes first instead of after them.
            world.autosave.awaitResult();
            // Restarting the clock keeps play time from an earlier test from starting an autosave
            // during this one.
            world.autosave.resetTimer();
            for (FileHandle file : saveFiles()) file.delete();
        });
    }

    @AfterEach
    void restoreOption() throws Exception {
        onGlThread(() -> world.options.autosaveEnabled = autosaveOption);
    }

    /**
     * The menu save, the autosave and the quicksave; each test starts with none of them on disk.
     */
    private static FileHandle[] saveFiles() {
        return new FileHandle[] {SaveStorage.getSaveHandle(GameWorld.SAVE_FILE),
                SaveStorage.getSaveHandle(GameWorld.AUTOSAVE_FILE), SaveStorage.getSaveHandle(GameWorld.QUICKSAVE_FILE)};
    }

    /**
     * Runs on the GL thread; if no cell is free, the failed assertion completes the future
     * exceptionally, so onGlThread throws it in the test.
     */
    private static Combatant place(BuildingType type) throws Exception {
        return onGlThread(() -> {
            GridCell cell = buildableCell(type);
            assertNotNull(cell, "room for " + type);
            world.placeBuilding(type, cell.column, cell.row);
            return world.structureAt(cell.column, cell.row);
        });
    }

    /**
     * A run in the middle of things: towers (one upgraded, one upgrading), an extractor, a
     * barracks, a heliport, a construction under way, soldiers in a control group, training,
     * a crate, a hero strike, a gunship out on guard, and the fifth wave on its way in.
     */
    private static void playARun() throws Exception {
        RunningGame.newRun(SEED);
        onGlThread(() -> {
            world.difficulty = GameSpeed.PAUSE;
            // No wave before the base stands.
            world.nextWaveTimer = 100000f;
            world.gold = 20000;
            for (Resource resource : Resource.getPhysicalResources()) world.resources.set(resource, 2000);
        });
        place(BuildingType.POWER_PLANT);
        place(BuildingType.POWER_PLANT);
        // Each wait is capped in simulated seconds; simulate returns false if the queue is not
        // empty by then, which fails the assertion.
        assertTrue(simulate(60f, () -> world.constructions.isEmpty()), "the power plants are finished");
        Combatant tower = place(BuildingType.MG_TOWER);
        place(BuildingType.EXTRACTOR);
        place(BuildingType.BARRACKS);
        place(BuildingType.INFANTRY_COMMAND);
        Combatant heliport = place(BuildingType.HELIPORT);
        assertTrue(simulate(300f, () -> world.constructions.isEmpty()), "the buildings are finished");
        onGlThread(() -> {
            world.selectedUnit = tower;
            // Both orders go to the tower selected just above; the targeting choice shows up as
            // its priority in describe.
            assertTrue(world.issueOrder(OrderType.UPGRADE_TURRET));
            assertTrue(world.issueOrder(OrderType.TARGET_STRONGEST));
        });
        // headLevel belongs to Tower2, hence the cast; 120 simulated seconds are the limit for the
        // turret upgrade.
        assertTrue(simulate(120f, () -> ((Tower2) tower).headLevel == 2), "the turret upgrade is finished");
        onGlThread(() -> {
            // Four waves are behind it: the fifth is long and brings squads.
            world.waveNumber = 4;
            // Half a second on the timer starts the wave within the first steps of the next
            // simulate.
            world.nextWaveTimer = 0.5f;
        });
        // Three enemies on the map show the wave has begun; the last check of playARun also needs
        // it to be still spawning.
        assertTrue(simulate(30f, () -> world.enemies.size() >= 3), "the fifth wave comes in");
        onGlThread(() -> {
            world.selectedUnit = tower;
            // The tower's base upgrade runs during the wave; the HQ's own upgrade follows with no
            // unit selected and hqSelected set, and describe reads it as the upgrade stored under
            // a null key.
            assertTrue(world.issueOrder(OrderType.UPGRADE_BASE));
            world.selectedUnit = null;
            world.hqSelected = true;
            assertTrue(world.issueOrder(OrderType.UPGRADE_BASE));
            world.hqSelected = false;
        });
        // These two are placed while the rest is finished, giving one construction under way and
        // one waiting, which makes two entries in the queue.
        place(BuildingType.CANNON_TOWER);
        place(BuildingType.MG_TOWER);
        onGlThread(() -> {
            List<Soldier> soldiers = new ArrayList<>();
            for (int i = 0; i < 3; i++) soldiers.add(world.deploySoldier(Unit.RIFLEMAN, 63, 60));
            soldiers.add(world.deploySoldier(Unit.MEDIC, 63, 60));
            // Soldier 0 is promoted and soldier 1 gets the attack stance, so rank and stance both
            // appear in the description; group 4 then holds soldiers 0 and 2.
            soldiers.get(0).promote();
            soldiers.get(1).setStance(Stance.ATTACK);
            world.selectedSoldiers.clear();
            world.selectedSoldiers.add(soldiers.get(0));
            world.selectedSoldiers.add(soldiers.get(2));
            world.setControlGroup(4, true);
            // The selection is emptied again after the group is stored, so only the group
            // remembers these soldiers.
            world.selectedSoldiers.clear();
            assertTrue(world.trainUnit(Unit.GRENADIER));
            assertTrue(world.trainUnit(Unit.GRENADIER));
            assertNotNull(world.dropSupplies());
            // The strike is added to the list directly rather than through a game order.
            world.heroStrikes.add(new Hero(Unit.BASTION, new Vector3(2f, 0f, 1f)));
            assertTrue(((Fighter) heliport).guard(new Vector3(0f, 0f, 6f)), "the gunship flies out");
        });
        // One simulated second lets the orders above take effect before the checks below.
        simulate(1f, () -> false);
        assertEquals(2, world.constructions.size(), "a construction is under way and one waits");
        // The turret upgrade is already finished, so the job stored for the tower now is the base
        // upgrade.
        assertTrue(world.upgrades.get(tower) instanceof GameWorld.Upgrade, "the tower's base is upgrading");
        assertTrue(world.waveActive);
        // Fewer spawned than planned means the save falls in the middle of the wave.
        assertTrue(world.spawnedThisWave < world.totalThisWave, "the wave is still leaving its dock");
    }

    /** What a player sees of the run, rounded: the same text means the same run. */
    private static List<String> describe() throws Exception {
        // Everything is read on the GL thread in one runnable, so the lines come from one
        // consistent moment; floats use Locale.ROOT and fixed decimals, so equal state gives equal
        // text on any system locale.
        return onGlThread(() -> {
            List<String> lines = new ArrayList<>();
            lines.add("run " + world.runId + " seed " + world.grid.getSeed() + " phase " + world.phase + " speed " + world.difficulty);
            lines.add("gold " + world.gold + " hq " + world.lives + "/" + world.ratedCapacity()
                    + " tiers " + world.hqReinforcementTier + "/" + world.hqDefenseTier);
            for (Resource resource : Resource.values()) lines.add(resource + " " + world.resources.get(resource));
            lines.add(String.format(Locale.ROOT, "wave %d active %b spawned %d/%d next %.2f countdown %.2f/%.2f",
                    world.waveNumber, world.waveActive, world.spawnedThisWave, world.totalThisWave, world.nextWaveTimer,
                    world.getCurrentCountdown(), world.getWaveCountdown()));
            lines.add("dock " + (world.waveDock == null ? "-" : world.waveDock.column + "," + world.waveDock.row));
            // Arrays.toString prints the contents of the kill counts rather than the array's
            // identity.
            lines.add("kills " + java.util.Arrays.toString(world.unitCounts));
            for (Combatant structure : world.entities) {
                StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s at %d,%d hp %.2f",
                        GameWorld.buildingTypeOf(structure), structure.getGridX(), structure.getGridY(), structure.getHealth()));
                if (structure instanceof Tower2) {
                    Tower2 tower = (Tower2) structure;
                    line.append(" level ").append(tower.level).append("/").append(tower.headLevel).append(" ").append(tower.priority);
                }
                if (structure instanceof Fighter) {
                    Fighter gunship = (Fighter) structure;
                    line.append(String.format(Locale.ROOT, " %s %s at %.2f,%.2f", gunship.state, gunship.mission, gunship.position.x, gunship.position.z));
                }
                // The upgrade map is keyed by structure, and the HQ's upgrade is read separately
                // below under the null key.
                BarRenderer.FractionSource job = world.upgrades.get(structure);
                if (job != null) line.append(String.format(Locale.ROOT, " job %.3f", job.getFraction()));
                line.append(" invested ").append(world.invested.get(structure).describe());
                lines.add(line.toString());
            }
            BarRenderer.FractionSource hqJob = world.upgrades.get(null);
            lines.add("hq job " + (hqJob == null ? "-" : String.format(Locale.ROOT, "%.3f", hqJob.getFraction())));
            for (GameWorld.Construction job : world.constructions) {
                lines.add(String.format(Locale.ROOT, "queued %s at %d,%d %.2f", job.type, job.building.getGridX(), job.building.getGridY(), job.remaining));
            }
            for (Soldier soldier : world.soldiers) {
                lines.add(String.format(Locale.ROOT, "%s %s %s at %.2f,%.2f hp %.2f", soldier.type, soldier.rank, soldier.stance,
                        soldier.position.x, soldier.position.z, soldier.health));
            }
            for (TrainingOrder order : world.trainingOrders) {
                lines.add(String.format(Locale.ROOT, "training %s x%d %.2f", order.type, order.queuedCount, order.remainingTime));
            }
            for (int slot = 0; slot < world.controlGroups.size(); slot++) {
                List<String> members = new ArrayList<>();
                // Members are written as their index in world.soldiers, so the comparison also
                // requires that loading keeps the soldiers in the same order.
                for (Soldier soldier : world.controlGroups.get(slot)) members.add(Integer.toString(world.soldiers.indexOf(soldier)));
                if (!members.isEmpty()) lines.add("group " + slot + " " + members);
            }
            for (Enemy enemy : world.enemies) {
                // -1 marks an enemy without a squad; otherwise its slot in the squad is shown.
                lines.add(String.format(Locale.ROOT, "%s tier %d at %.2f,%.2f hp %.1f squad %d", enemy.type, enemy.tier,
                        enemy.position.x, enemy.position.z, enemy.health, enemy.squad == null ? -1 : enemy.squadSlot));
            }
            for (SupplyMarker crate : world.crates) lines.add("crate " + crate.x + "," + crate.y + " " + crate.getLabel());
            for (Hero strike : world.heroStrikes) lines.add(String.format(Locale.ROOT, "strike %s at %.2f,%.2f", strike.heroType, strike.position.x, strike.position.z));
            return lines;
        });
    }

    @Test
    void aRunSavedFromThePauseMenuLoadsBackFromTheMainMenu() throws Exception {
        playARun();
        List<String> before = describe();
        // Escape, which opens the pause menu.
        onGlThread(() -> world.cancelAction());
        assertEquals(GameState.PAUSE, world.phase, "Escape opens the pause menu");
        onGlThread(() -> world.selectPauseItem(MenuItem.SAVE));
        assertEquals("GAME SAVED", world.hudNotice);
        FileHandle file = SaveStorage.getSaveHandle(GameWorld.SAVE_FILE);
        assertTrue(file.exists());
        // The file starts with the store's header, so it is not plain JSON.
        assertTrue(EncryptedJsonStore.hasHeader(file.readBytes()), "the save is encrypted");

        // The player leaves for the main menu and plays another run before loading.
        onGlThread(() -> world.selectPauseItem(MenuItem.MAIN_MENU));
        // Another seed replaces the whole run, so nothing compared after the load can be left over
        // from the saved run.
        RunningGame.newRun(SEED + 1);
        onGlThread(() -> world.selectPauseItem(MenuItem.MAIN_MENU));
        assertEquals(GameState.MAIN_MENU, world.phase);
        onGlThread(() -> world.selectMenuItem(MenuItem2.LOAD));
        assertEquals("GAME LOADED", world.hudNotice);
        assertEquals(GameState.GAME, world.phase);
        List<String> after = describe();
        // Joining the lines makes a failure show a single text diff of the two descriptions.
        assertEquals(String.join("\n", before), String.join("\n", after));

        // The loaded run plays on: the wave keeps leaving its dock and the queue keeps building.
        int spawned = world.spawnedThisWave;
        // The remaining time of the first construction is taken before stepping, so the check
        // below can tell the queue still advances.
        float remaining = world.constructions.get(0).remaining;
        assertTrue(simulate(20f, () -> world.spawnedThisWave > spawned), "the next unit leaves the dock");
        // Either the queue has finished within the 20 seconds or the first job has less time left.
        assertTrue(world.constructions.isEmpty() || world.constructions.get(0).remaining < remaining);
    }

    @Test
    void theAutosaveAndTheExitSaveTheRunAndTheNewestLoads() throws Exception {
        playARun();
        onGlThread(() -> {
            // Nothing is written while the option is off.
            world.updateAutosave(120f);
            assertTrue(world.autosave.pollResult() == null);
            world.options.autosaveEnabled = true;
            // Two 60-second updates make the 120 seconds after which the autosave is written.
            world.updateAutosave(60f);
            world.updateAutosave(60f);
        });
        FileHandle autosaveFile = SaveStorage.getSaveHandle(GameWorld.AUTOSAVE_FILE);
        long deadline = System.currentTimeMillis() + 10_000;
        while (!autosaveFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(autosaveFile.exists(), "120 s of play write the autosave");
        // The bytes of the periodic autosave are kept to show later that the exit wrote the file
        // again.
        byte[] periodic = autosaveFile.readBytes();

        // One more simulated second changes the run, so the exit save has different state from the
        // periodic one.
        simulate(1f, () -> false);
        List<String> atExit = describe();
        // As GameApplication.dispose does on exit.
        onGlThread(() -> {
            world.autosaveNow();
            // The quicksave is written from the result of the autosave just started, which is
            // awaited first.
            world.writeQuicksave(world.autosave.awaitResult());
        });
        assertFalse(java.util.Arrays.equals(periodic, autosaveFile.readBytes()), "the exit writes the autosave again");
        FileHandle quicksave = SaveStorage.getSaveHandle(GameWorld.QUICKSAVE_FILE);
        assertTrue(quicksave.exists(), "the exit writes the quicksave");

        // The old run's 100 s of play do not carry over: a new run starts the autosave clock again.
        onGlThread(() -> world.updateAutosave(100f));
        RunningGame.newRun(SEED + 2);
        assertTrue(world.autosave.elapsed < 1f, "a new run restarts the autosave clock");
        onGlThread(() -> world.selectPauseItem(MenuItem.MAIN_MENU));
        onGlThread(() -> world.selectMenuItem(MenuItem2.LOAD));
        assertEquals(GameState.GAME, world.phase);
        // Only the autosave and quicksave from the exit exist here, since the menu save was
        // deleted before the test.
        assertEquals(atExit, describe(), "the newest save, the exit's, is loaded");
    }

    @Test
    void missingAndDamagedSavesAreRefusedAndPlayGoesOn() throws Exception {
        playARun();
        // Escape opens the pause menu; before is taken there, so the state after each refused load
        // can be compared with it.
        onGlThread(() -> world.cancelAction());
        List<String> before = describe();
        // The setup deleted every save file, so loading has nothing to find.
        onGlThread(() -> world.selectPauseItem(MenuItem.LOAD));
        assertEquals("NO SAVED GAME", world.hudNotice);

        // A save cut short, one with its bytes changed, and plain JSON that is no run.
        FileHandle file = SaveStorage.getSaveHandle(GameWorld.SAVE_FILE);
        // A real save made first supplies the bytes that are damaged below.
        onGlThread(() -> world.selectPauseItem(MenuItem.SAVE));
        byte[] good = file.readBytes();
        byte[] flipped = good.clone();
        // XOR with 0x20 changes one bit of the byte in the middle of the file.
        flipped[flipped.length / 2] ^= 0x20;
        // Four cases: the first half of a good save, the good save with that one bit flipped, JSON
        // without the header, and text that is not JSON.
        byte[][] damaged = {java.util.Arrays.copyOf(good, good.length / 2), flipped,
                "{\"version\":1,\"gold\":5}".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "not a save".getBytes(java.nio.charset.StandardCharsets.UTF_8)};
        for (byte[] bytes : damaged) {
            file.writeBytes(bytes, false);
            // Clearing the notice makes each assertion see the message from this load, not from
            // the one before it.
            onGlThread(() -> world.hudNotice = "");
            onGlThread(() -> world.selectPauseItem(MenuItem.LOAD));
            assertEquals("SAVE DAMAGED / NOT LOADED", world.hudNotice);
            assertEquals(GameState.PAUSE, world.phase, "the pause menu stays open");
            assertEquals(before, describe(), "the run is untouched");
        }

        // Resuming from the pause menu returns to play, and new units leaving the dock show the
        // wave went on.
        onGlThread(() -> world.selectPauseItem(MenuItem.RESUME));
        assertEquals(GameState.GAME, world.phase);
        int spawned = world.spawnedThisWave;
        assertTrue(simulate(20f, () -> world.spawnedThisWave > spawned), "play goes on");
    }
}
