/*
 * Tests units in the running game through the world's own calls and the game's input processor:
 * training at the barracks, control groups, a right-click move, turning, the heliport's gunship
 * and supply crates. Each test starts a new paused run from the same seed with newPausedRun, so
 * only the steps taken through simulate or updateSimulation advance the game. build places
 * buildings on the first free cells near the HQ and waits for their construction, and deploy puts
 * soldiers by the HQ, both on the GL thread. The world is shared by all tests, so each one begins
 * by replacing the run.
 */
package de.elroren.losthopelesstd.internal;

import static de.elroren.losthopelesstd.internal.RunningGame.buildableCell;
import static de.elroren.losthopelesstd.internal.RunningGame.newPausedRun;
import static de.elroren.losthopelesstd.internal.RunningGame.simulate;
import static de.elroren.losthopelesstd.internal.RunningGame.input;
import static de.elroren.losthopelesstd.internal.RunningGame.onGlThread;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Units as the running game trains, selects, orders and supplies them: the simulation is stepped
 * through the world's own updateSimulation, with the game's speed set to pause so only these steps run.
 */
class UnitsTest {
    private static final long SEED = 515151L;
    /**
     * The same step length that RunningGame.simulate uses, so the six manual steps in the turning
     * test match its timing.
     */
    private static final float STEP = 1f / 30f;

    private static GameWorld world;

    @BeforeAll
    static void start() throws Exception {
        world = RunningGame.world();
    }

    /** Places buildings as a click does and lets their construction finish. */
    private static List<Combatant> build(BuildingType... types) throws Exception {
        // All buildings are placed in one runnable and returned in the order of the types, then
        // one simulate waits up to 60 simulated seconds for the whole queue.
        List<Combatant> built = onGlThread(() -> {
            List<Combatant> placed = new ArrayList<>();
            for (BuildingType type : types) {
                GridCell cell = buildableCell(type);
                assertNotNull(cell, "room for " + type);
                world.placeBuilding(type, cell.column, cell.row);
                placed.add(world.structureAt(cell.column, cell.row));
            }
            return placed;
        });
        assertTrue(simulate(60f, () -> world.constructions.isEmpty()), "the construction finishes");
        return built;
    }

    /** Soldiers of one type on free cells by the HQ. */
    private static List<Soldier> deploy(Unit unit, int count) throws Exception {
        return onGlThread(() -> {
            List<Soldier> soldiers = new ArrayList<>();
            // Every soldier is asked for at the same HQ cell.
            for (int i = 0; i < count; i++) soldiers.add(world.deploySoldier(unit, 63, 63));
            return soldiers;
        });
    }

    @Test
    void aUnitTrainedAtTheBarracksAppearsAndIsPaidFor() throws Exception {
        newPausedRun(SEED);
        List<Combatant> built = build(BuildingType.BARRACKS, BuildingType.INFANTRY_COMMAND);
        Combatant barracks = built.get(0);
        // The true argument asks for the capacity, the false one below for what queued and living
        // units take.
        assertEquals(30, world.getUnitSupply(true), "a rank-1 infantry command holds 30");
        int gold = world.gold;
        int scrap = world.resources.get(Resource.SCRAP);
        ResourceCost cost = Unit.RIFLEMAN.getCost();

        assertTrue(onGlThread(() -> world.trainUnit(Unit.RIFLEMAN)));
        assertTrue(onGlThread(() -> world.trainUnit(Unit.RIFLEMAN)));
        // Gold and scrap both drop at queue time, twice the unit's cost, before any rifleman
        // exists.
        assertEquals(gold - 2 * cost.gold, world.gold, "both are paid when queued");
        assertEquals(scrap - 2 * cost.getAmount(Resource.SCRAP), world.resources.get(Resource.SCRAP));
        // Two riflemen of one type share a single queue cell, whose row field carries the count.
        Spawn[] queue = onGlThread(world::getQueueStrip);
        assertEquals(1, queue.length, "one queue cell for the type");
        assertEquals(Unit.RIFLEMAN, queue[0].kind);
        assertEquals(2, queue[0].row, "with its count");
        assertEquals(2, world.getUnitSupply(false), "queued units take capacity");

        assertTrue(simulate(10f, () -> world.soldiers.size() == 2), "both riflemen come out");
        assertTrue(world.trainingOrders.isEmpty());
        Vector3 at = new Vector3();
        barracks.copyPosition(at);
        for (Soldier soldier : world.soldiers) {
            assertEquals(Unit.RIFLEMAN, soldier.type);
            // Only the horizontal distance counts; each new rifleman must stand within 2.5 units
            // of the barracks.
            assertTrue(Vector3.dst(soldier.position.x, 0f, soldier.position.z, at.x, 0f, at.z) < 2.5f, "by the barracks");
        }
        assertEquals(2, world.getUnitSupply(false));

        // Without capacity for it nothing more is queued or paid.
        onGlThread(() -> world.entities.removeIf(structure -> structure instanceof CommandPost));
        int goldNow = world.gold;
        assertFalse(onGlThread(() -> world.trainUnit(Unit.RIFLEMAN)));
        assertEquals(goldNow, world.gold);
    }

    @Test
    void aStoredControlGroupIsRecalled() throws Exception {
        newPausedRun(SEED);
        List<Soldier> soldiers = deploy(Unit.RIFLEMAN, 3);
        onGlThread(() -> {
            world.selectedSoldiers.clear();
            world.selectedSoldiers.add(soldiers.get(0));
            world.selectedSoldiers.add(soldiers.get(2));
            // Ctrl+4 stores the selection in group 3.
            world.setControlGroup(3, true);
            world.selectedSoldiers.clear();
            world.selectedSoldiers.add(soldiers.get(1));
        });
        // The key 4 alone recalls it.
        onGlThread(() -> input().keyDown(Input.Keys.NUM_4));
        // The list comparison checks order as well, so the recalled selection is soldier 0 then
        // soldier 2.
        assertEquals(List.of(soldiers.get(0), soldiers.get(2)), world.selectedSoldiers);
        assertTrue(world.selectionActive);
        // A dead member drops out of the group.
        onGlThread(() -> world.damageSoldier(soldiers.get(0), 1000f));
        // One step lets the simulation remove the dead soldier before the group is recalled again.
        simulate(STEP, () -> false);
        onGlThread(() -> input().keyDown(Input.Keys.NUM_4));
        assertEquals(List.of(soldiers.get(2)), world.selectedSoldiers);
    }

    @Test
    void aRightClickMovesTheSelectionThere() throws Exception {
        newPausedRun(SEED);
        Soldier soldier = deploy(Unit.RIFLEMAN, 1).get(0);
        onGlThread(() -> {
            world.selectedSoldiers.clear();
            world.selectedSoldiers.add(soldier);
        });
        // An open cell a few steps from the soldier, on screen and clear of the HUD.
        int[] pointer = onGlThread(() -> {
            GridCell from = world.grid.toTile(soldier.position);
            for (int radius = 4; radius <= 8; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dy = -radius; dy <= radius; dy++) {
                        int x = from.column + dx, y = from.row + dy;
                        if (Math.max(Math.abs(dx), Math.abs(dy)) != radius || !world.grid.hasTerrain(x, y)
                                || world.grid.hasResource(x, y) || TileMap.isHq(x, y) || world.structureAt(x, y) != null) continue;
                        Vector3 screen = world.worldCamera.getCamera().project(TileMap.toWorld(x, y, 0f));
                        int sx = Math.round(screen.x), sy = Gdx.graphics.getHeight() - Math.round(screen.y);
                        if (sx > 0 && sy > 0 && sx < Gdx.graphics.getWidth() && sy < Gdx.graphics.getHeight()
                                && !world.isOccupied(sx, sy)) {
                            GridCell picked = world.worldCamera.pickTile(sx, sy);
                            if (picked.column == x && picked.row == y) return new int[] {sx, sy, x, y};
                        }
                    }
                }
            }
            return null;
        });
        assertNotNull(pointer, "an open cell on screen");
        // Press and release go as two GL runnables, as a real right click would reach the input
        // processor.
        onGlThread(() -> input().touchDown(pointer[0], pointer[1], 0, Input.Buttons.RIGHT));
        onGlThread(() -> input().touchUp(pointer[0], pointer[1], 0, Input.Buttons.RIGHT));
        Vector3 target = TileMap.toWorld(pointer[2], pointer[3], 0f);
        // Within 0.2 units horizontally of the cell's centre counts as arrived, with 30 simulated
        // seconds allowed.
        assertTrue(simulate(30f, () -> Vector3.dst(soldier.position.x, 0f, soldier.position.z, target.x, 0f, target.z) < 0.2f),
                "the soldier walks to the clicked cell");
        assertTrue(simulate(1f, () -> !soldier.isMoving()), "and stops there");
    }

    @Test
    void aUnitTurnedTheSameWayAgainAndAgainStillTurnsTheShortWay() throws Exception {
        newPausedRun(SEED);
        Soldier soldier = deploy(Unit.RIFLEMAN, 1).get(0);
        // Each order turns it 170 degrees further the same way, to a facing of 510 (never
        // wrapped); then -170 is 40 more.
        for (float yaw : new float[] {170f, -20f, 150f}) {
            onGlThread(() -> soldier.moveTo(null, null, yaw));
            simulate(1f, () -> false);
        }
        // The last order and its six steps run in one runnable, so no game frame falls between
        // them; the weapon position after 0.2 seconds must equal the one after a further second.
        Vector3 muzzle = onGlThread(() -> {
            soldier.moveTo(null, null, -170f);
            for (int i = 0; i < 6; i++) world.updateSimulation(STEP);
            return soldier.getWeaponPosition(new Vector3());
        });
        simulate(1f, () -> false);
        Vector3 settled = onGlThread(() -> soldier.getWeaponPosition(new Vector3()));
        assertTrue(muzzle.epsilonEquals(settled, 0.001f), "the 40 degrees take a fifth of a second, not the 320 the long way");
    }

    @Test
    void theHeliportPanelRepeatsAndRecallsItsGunship() throws Exception {
        newPausedRun(SEED);
        Fighter gunship = (Fighter) build(BuildingType.HELIPORT).get(0);
        onGlThread(() -> world.selectedUnit = gunship);
        // Docked, the gunship's primary action is the hovercraft strike.
        UnitBlueprint docked = onGlThread(world::getBlueprint);
        assertEquals(OrderType.STRIKE_HOVERCRAFT, docked.getPrimaryAction());
        assertTrue(onGlThread(() -> world.issueOrder(docked.pendingAction)), "the third button switches repeat");
        assertTrue(gunship.repeatEnabled);

        Vector3 anchor = new Vector3();
        gunship.copyPosition(anchor);
        // add changes anchor itself, so the guard point is three units along x from the gunship's
        // position.
        assertTrue(onGlThread(() -> gunship.guard(anchor.add(3f, 0f, 0f))));
        assertEquals(OrderType.RECALL_HOVERCRAFT, onGlThread(world::getBlueprint).getPrimaryAction(), "Q calls it home while out");
        // With the gunship selected and out, the UPGRADE_BASE slot sends the recall: the gunship
        // turns home and repeat is switched off.
        assertTrue(onGlThread(() -> world.tryUpgrade(OrderType.UPGRADE_BASE)));
        assertEquals(Fighter.FighterState.RETURNING, gunship.state);
        assertFalse(gunship.repeatEnabled);
    }

    @Test
    void aCratePickedUpGivesItsReward() throws Exception {
        newPausedRun(SEED);
        Soldier soldier = deploy(Unit.RIFLEMAN, 1).get(0);
        int gold = world.gold;
        int iron = world.resources.get(Resource.IRON);
        onGlThread(() -> {
            GridCell cell = world.grid.toTile(soldier.position);
            // The crate falls on the soldier's own cell, worth 9 iron and 55 gold, which is why
            // one simulated second is enough to pick it up.
            world.dropSupplies(cell, SupplyType.SUPPLIES, Resource.IRON, 9, 55, null, 0, 0, 0);
        });
        assertEquals(1, world.crates.size());
        assertTrue(simulate(1f, () -> world.crates.isEmpty()), "the soldier on it picks it up");
        assertEquals(gold + 55, world.gold);
        assertEquals(iron + 9, world.resources.get(Resource.IRON));
        assertEquals(1, world.pickupMarkers.size(), "its marker pops up");

        // A reinforcement crate with two grenadiers; after pickup the rifleman and the two
        // grenadiers make three soldiers, and the first grenadier is at index 2.
        onGlThread(() -> world.dropSupplies(world.grid.toTile(soldier.position), SupplyType.REINFORCEMENTS, null, 0, 0, Unit.GRENADIER, 2, 0, 0));
        assertTrue(simulate(1f, () -> world.crates.isEmpty()));
        assertEquals(3, world.soldiers.size(), "two grenadiers join");
        assertEquals(Unit.GRENADIER, world.soldiers.get(2).type);
    }
}
