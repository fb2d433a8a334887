package de.elroren.losthopelesstd.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Enemy routes to the HQ as the world asks for them (PathfindingService over a Grid snapshot),
 * and the seeded wave make-up.
 */
class EnemyPathTest {
    private static PathfindingService pathfinding;

    @BeforeAll
    static void start() {
        pathfinding = new PathfindingService();
    }

    @AfterAll
    static void stop() {
        pathfinding.executor.shutdownNow();
    }

    /** Open ground with a wall of blocked cells along x = 55; cells gapFrom..gapTo stay open. */
    private static boolean[][] walledMap(int gapFrom, int gapTo) {
        boolean[][] walkable = new boolean[126][126];
        for (boolean[] column : walkable) Arrays.fill(column, true);
        for (int y = 0; y < 126; y++) {
            if (y < gapFrom || y > gapTo) walkable[55][y] = false;
        }
        return walkable;
    }

    /** Requests an HQ route from cell (40, 63) and waits for it, as Enemy.ensurePath polls it. */
    private static PathJob requestRoute(boolean[][] walkable, int pathVersion) {
        Grid grid = Grid.create(walkable, List.<Combatant>of(), pathVersion);
        return pathfinding.findPath(new GridCell(40, 63), grid, 0.2f);
    }

    @Test
    void routeGoesAroundBlockedCellsToTheHq() {
        boolean[][] walkable = walledMap(20, 22);
        PathJob job = requestRoute(walkable, 7);
        PathResult route = job.await();
        // Enemies drop jobs whose id is not the current path version.
        assertEquals(7, job.getId());
        assertNotNull(route);
        assertFalse(route.breach);
        Waypoint last = route.waypoints.get(route.waypoints.size() - 1);
        assertTrue(Grid.isNearCenter(last.cellX, last.cellY), "ends on the HQ cross");
        // Every stretch between waypoints stays on open cells, so the wall is passed at the gap.
        boolean crossedGap = false;
        for (int i = 1; i < route.waypoints.size(); i++) {
            Waypoint a = route.waypoints.get(i - 1);
            Waypoint b = route.waypoints.get(i);
            for (int step = 0; step <= 50; step++) {
                float t = step / 50f;
                int x = Math.round(a.x + (b.x - a.x) * t + 63f);
                int y = Math.round(a.z + (b.z - a.z) * t + 63f);
                assertTrue(walkable[x][y], "cell " + x + "," + y + " is blocked");
                crossedGap |= x == 55;
            }
        }
        assertTrue(crossedGap);
    }

    @Test
    void noRouteWhenTheHqIsWalledOff() {
        PathJob job = requestRoute(walledMap(-1, -1), 3);
        // Both the clear and the breach attempt fail, so the enemy gets null and retries later.
        assertNull(job.await());
    }

    private static List<String> describe(WaveLayout layout) {
        List<String> spawns = new ArrayList<>();
        for (WaveLayout.Spawn spawn : layout.spawns) {
            spawns.add(spawn.type + "/" + spawn.group + "/" + spawn.slot + "/" + spawn.distance);
        }
        return spawns;
    }

    @Test
    void sameSeedAndWaveGiveTheSameWave() {
        WaveLayout first = WaveLayout.generate(1234L, 8, 40, 0.56f, 3);
        WaveLayout again = WaveLayout.generate(1234L, 8, 40, 0.56f, 3);
        assertEquals(describe(first), describe(again));
        assertNotEquals(describe(first), describe(WaveLayout.generate(98765L, 8, 40, 0.56f, 3)));
        assertNotEquals(describe(first), describe(WaveLayout.generate(1234L, 9, 40, 0.56f, 3)));

        // From wave 4 the first tactical group follows the first four single spawns; its members
        // share one group id and fill the slots from 0.
        WaveLayout.Spawn leader = first.getSpawn(4);
        assertNotEquals(0, leader.group);
        assertEquals(0, leader.slot);
        assertEquals(1, first.getSpawn(5).slot);
        assertEquals(leader.group, first.getSpawn(5).group);
        for (int i = 0; i < 4; i++) assertEquals(0, first.getSpawn(i).group);
    }
}
