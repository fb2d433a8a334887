/*
 * Declares every call an enemy unit can make on the game world, all in one interface. The calls
 * cover converting between grid cells and world positions, and checking reachability and
 * placement. They also cover planning paths, which come back as a PathJob, and finding structures,
 * towers, soldiers and the HQ cell to attack. The rest deal damage to the HQ, soldiers, structures
 * or an area, or start effects and on-screen messages. Positions come in as Vector3, and grid
 * cells as an x,y pair or a GridCell.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import java.util.List;
import java.util.Set;

/**
 * What enemy units may ask of the game world and do to it.
 */
public interface Battlefield {

    int getPathVersion();

    List<Enemy> getUnits();

    Combatant getTargetFor(int x, int y);

    boolean isHqCell(int x, int y);

    GridCell worldToTile(Vector3 worldPosition);

    Vector3 tileToWorld(int x, int y, float elevation);

    boolean allowsFormation(Vector3 position);

    boolean isEnemyGroundReachable(Vector3 position, float clearance);

    PathJob planPath(GridCell start, float clearance);

    PathJob planPathBetween(GridCell start, GridCell goal, float reach);

    /**
     * Returns only yes or no, so any placement point the implementation works out can come back
     * only through out.
     */
    boolean canPlaceAt(Vector3 position, float clearance, Vector3 out);

    boolean canSeeFrom(Vector3 position, float range);

    Combatant findStructureNear(Vector3 position, float range);

    Combatant findSabotageTarget(Vector3 origin, Set<Combatant> ignored);

    Combatant findSiegeTarget(Vector3 position, float range);

    void applyBlast(Vector3 damageCenter, float damageRadius, float damage);

    void showExplosion(Vector3 effectCenter, float effectRadius, float damage);

    void showMessage(String text, float seconds);

    void fireSiegeShot(Vector3 origin, Vector3 target, float damage);

    void reportLanding(Enemy unit, boolean burst);

    void spawnUnit(EnemyType type, Vector3 position, int tier);

    void spawnAttackSpark(EnemyType type, Vector3 from, Vector3 to);

    void spawnAbilityEffect(EnemyType type, Vector3 from, Vector3 to, boolean done);

    Tower2 findDisruptTarget(Vector3 position, float range);

    void disrupt(Vector3 center, float radius);

    void addGlow(Vector3 center, float radius);

    void spawnRipple(Vector3 center, float scale);

    void spawnPuff(Vector3 center, float scale);

    void spawnDeathEffect(Vector3 center, float scale, Color[] tints);

    /**
     * There is no return value, so the chosen point can come back only by writing into out.
     */
    void pickDroneTarget(Vector3 from, Vector3 out);

    void fireDroneShot(Vector3 origin, Vector3 target, float damage);

    void damageHq(int amount, String message);

    Soldier findSoldierNear(Vector3 position, float range);

    void damageSoldier(Soldier soldier, float damage);

    void damageStructure(Combatant target, float damage);
}
