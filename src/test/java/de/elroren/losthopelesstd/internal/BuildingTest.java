/*
 * Drives a fresh seeded run through the same input processor a player uses and checks building
 * from the start: placing and paying for a tower, refused placements, extractor output over time,
 * and a timed upgrade. The world is paused on setup, so time only moves through step, which calls
 * updateSimulation in fixed quarter-second slices on the GL thread. Clicks are real touch events
 * on a cell whose screen position comes from projecting it through the world camera. The helpers
 * cellNearHq, clickCell, step and placeFinished build on each other and all read the static world
 * set before each test.
 */
package de.elroren.losthopelesstd.internal;

import static de.elroren.losthopelesstd.internal.RunningGame.input;
import static de.elroren.losthopelesstd.internal.RunningGame.onGlThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Building from a run's start: placing, paying, extractors working and upgrades finishing. */
class BuildingTest {
    static final long SEED = 424242L;
    /** The simulation step the tests drive updateSimulation with. */
    static final float STEP = 0.25f;
    static GameWorld world;

    @BeforeEach
    void newRun() throws Exception {
        // Each test starts from a new run with the same seed, so the map and the cells the helpers
        // find are repeatable.
        world = RunningGame.newRun(SEED);
        // Paused, the frames leave the simulation to the test's own steps.
        onGlThread(() -> world.difficulty = GameSpeed.PAUSE);
    }

    /** A buildable, free cell near the HQ, on a deposit or off one. */
    static GridCell cellNearHq(boolean deposit) throws Exception {
        return onGlThread(() -> {
            // Searches square rings outward from cell (63, 63); ring 2 covers x and y 61..65, and
            // only the 16 cells on its edge are tried, so rings 0 and 1 are never used.
            for (int ring = 2; ring < 40; ring++) {
                for (int x = 63 - ring; x <= 63 + ring; x++) {
                    for (int y = 63 - ring; y <= 63 + ring; y++) {
                        if (Math.max(Math.abs(x - 63), Math.abs(y - 63)) != ring) continue;
                        if (world.grid.isBuildable(x, y) && world.grid.hasResource(x, y) == deposit && world.structureAt(x, y) == null) {
                            return new GridCell(x, y);
                        }
                    }
                }
            }
            // fail throws, and its generic return type lets it stand as the lambda's result.
            return fail("no free cell near the HQ");
        });
    }

    /** A left click on a cell, with the camera centred on it, through the game's input processor. */
    static void clickCell(GridCell cell) throws Exception {
        int[] screen = onGlThread(() -> {
            Vector3 at = TileMap.toWorld(cell.column, cell.row, 0f);
            // Panning first puts the cell on screen, so the projected point is a valid click
            // position.
            world.worldCamera.panTo(at.x, at.z);
            Vector3 projected = world.worldCamera.getCamera().project(at.cpy());
            // The projection counts y from the bottom while touch input counts from the top; with
            // a 720-pixel window, a projected y of 300 becomes touch y 420.
            return new int[] {Math.round(projected.x), Gdx.graphics.getHeight() - Math.round(projected.y)};
        });
        onGlThread(() -> input().touchDown(screen[0], screen[1], 0, Input.Buttons.LEFT));
        onGlThread(() -> input().touchUp(screen[0], screen[1], 0, Input.Buttons.LEFT));
    }

    static void step(float seconds) throws Exception {
        // Rounds to whole steps: 1.0 s gives 4 steps and 0.5 s gives 2.
        int steps = Math.round(seconds / STEP);
        onGlThread(() -> {
            for (int i = 0; i < steps; i++) world.updateSimulation(STEP);
        });
    }

    static Combatant placeFinished(BuildingType type, GridCell cell) throws Exception {
        onGlThread(() -> world.chooseBuilding(type));
        clickCell(cell);
        // Read right after the click because placement happens on the touch itself, before any
        // simulation time passes.
        Combatant building = world.structureAt(cell.column, cell.row);
        step(type.buildTime);
        assertTrue(world.isOperational(building), "built after its construction time");
        return building;
    }

    @Test
    void aPlacedTowerIsPaidForAndTakesItsCell() throws Exception {
        GridCell cell = cellNearHq(false);
        // Stock and path version are saved before the click so the tower's price and the path
        // update can be checked as differences.
        int gold = world.gold;
        int scrap = world.resources.get(Resource.SCRAP);
        int iron = world.resources.get(Resource.IRON);
        int pathVersion = world.getPathVersion();
        onGlThread(() -> world.chooseBuilding(BuildingType.MG_TOWER));
        assertSame(BuildingType.MG_TOWER, world.getPlacementBuilding());

        clickCell(cell);

        Combatant tower = world.structureAt(cell.column, cell.row);
        assertTrue(tower instanceof Tower2, "an MG tower stands on the cell");
        // The MG tower's price is read from TurretType.MG.cost, and each resource is checked on
        // its own.
        ResourceCost cost = TurretType.MG.cost;
        assertEquals(gold - cost.gold, world.gold);
        assertEquals(scrap - cost.getAmount(Resource.SCRAP), world.resources.get(Resource.SCRAP));
        assertEquals(iron - cost.getAmount(Resource.IRON), world.resources.get(Resource.IRON));
        assertNull(world.getPlacementBuilding(), "without Shift the building leaves the hand");
        // Enemies drop path jobs whose id isn't the current path version, so a rise here makes
        // them route around the new tower.
        assertTrue(world.getPathVersion() > pathVersion, "enemy paths follow");
        // The construction appears as one queue-strip entry owned by MG_TOWER and is gone once
        // building finishes.
        Spawn[] queue = world.getQueueStrip();
        assertEquals(1, queue.length);
        assertSame(BuildingType.MG_TOWER, queue[0].owner);
        assertFalse(world.isOperational(tower), "under construction at first");
        assertEquals("CELL TAKEN", world.placementProblem(BuildingType.CANNON_TOWER, cell.column, cell.row));

        step(BuildingType.MG_TOWER.buildTime);
        assertTrue(world.isOperational(tower));
        assertEquals(0, world.getQueueStrip().length);
    }

    @Test
    void aPlacementOnABlockedOrUnaffordableCellIsRefused() throws Exception {
        int gold = world.gold;
        onGlThread(() -> world.chooseBuilding(BuildingType.CANNON_TOWER));
        // (63, 62) is part of the HQ.
        clickCell(new GridCell(63, 62));
        assertNull(world.structureAt(63, 62));
        assertEquals(gold, world.gold);
        assertEquals("CANNOT BUILD HERE", world.hudNotice);
        assertSame(BuildingType.CANNON_TOWER, world.getPlacementBuilding(), "a refused click keeps the building in hand");

        GridCell cell = cellNearHq(false);
        // 20 gold is set so the second placement fails on price rather than on the cell.
        onGlThread(() -> world.gold = 20);
        clickCell(cell);
        assertNull(world.structureAt(cell.column, cell.row));
        assertEquals(20, world.gold);
        assertEquals("NOT ENOUGH GOLD", world.hudNotice);
        // Neither refused click created an entity.
        assertTrue(world.entities.isEmpty());
    }

    @Test
    void anExtractorProducesItsDepositsResourceOverTime() throws Exception {
        GridCell deposit = cellNearHq(true);
        Resource site = world.grid.getResource(deposit.column, deposit.row);
        Tower extractor = (Tower) placeFinished(BuildingType.EXTRACTOR, deposit);
        int before = world.resources.get(site);

        // One yield every production interval (extractor.productionInterval, 3.25 s at level 1).
        step(extractor.productionInterval * 3f + 0.5f);

        // With a 3.25 s interval the test steps 10.25 s (41 steps), passing yields at 3.25, 6.5
        // and 9.75 s and stopping before the fourth at 13 s.
        assertEquals(before + 3 * GameWorld.EXTRACTOR_YIELD, world.resources.get(site));
    }

    @Test
    void anUpgradeCompletesAfterItsTimeAndRaisesTheLevel() throws Exception {
        Tower2 tower = (Tower2) placeFinished(BuildingType.MG_TOWER, cellNearHq(false));
        onGlThread(() -> world.selectedUnit = tower);
        // The offer gives what the order charges (paid) and how long it takes (total).
        GameWorld.Upgrade offer = onGlThread(() -> world.nextUpgrade(tower, OrderType.UPGRADE_BASE));
        int gold = world.gold;
        float range = tower.getRange();

        // keyDown returns true when the key was handled; Q needs the tower selected just above.
        assertTrue(onGlThread(() -> input().keyDown(Input.Keys.Q)), "Q is the base upgrade");
        assertEquals(gold - offer.paid.gold, world.gold);
        assertFalse(world.isOperational(tower), "offline while upgrading");

        // Stepping to half a second before the end, then past it, shows the level changes only
        // when the full time has passed; a 10 s total runs 38 steps, then 2.
        step(offer.total - 0.5f);
        assertEquals(1, tower.level);
        step(0.5f);
        assertEquals(2, tower.level);
        assertTrue(tower.getRange() > range, "a higher base reaches further");
        assertTrue(world.isOperational(tower));

        // An order the stock cannot pay is refused with a notice.
        onGlThread(() -> world.gold = 0);
        // With no gold the E order is refused, so headLevel stays at 1 and the tower keeps
        // working.
        onGlThread(() -> input().keyDown(Input.Keys.E));
        assertEquals(1, tower.headLevel);
        assertEquals("NOT ENOUGH GOLD", world.hudNotice);
        assertTrue(world.isOperational(tower));
    }
}
