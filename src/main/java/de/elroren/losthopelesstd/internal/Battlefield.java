package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import java.util.List;
import java.util.Set;

/**
 * What enemy units may ask of the game world and do to it.
 */
public interface Battlefield {

    int getWave();

    List<Enemy> getUnits();

    Combatant unitAt(int x, int y);

    boolean isTileFree(int x, int y);

    GridCell worldToTile(Vector3 worldPosition);

    Vector3 tileToWorld(int x, int y, float elevation);

    boolean isInBounds(Vector3 position);

    boolean isEnemyGroundReachable(Vector3 position, float elevation);

    PathJob planPath(GridCell start, float elevation);

    PathJob planPathBetween(GridCell start, GridCell goal, float elevation);

    boolean canSeeFrom(Vector3 target, float elevation, Vector3 ignored);

    boolean isBlocked(Vector3 position, float elevation);

    Combatant findNearestUnit(Vector3 position, float range);

    Combatant findTargetIn(Vector3 origin, Set<Combatant> faction);

    Combatant findTargetAt(Vector3 clickPosition, float pickRadius);

    void applyBlast(Vector3 damageCenter, float damageRadius, float damage);

    void showExplosion(Vector3 effectCenter, float effectRadius, float ringTone);

    void showMessage(String text, float seconds);

    void spawnBeam(Vector3 origin, Vector3 targetCenter, float ringTone);

    void setUnitSelected(Enemy unit, boolean holdAtWaypoint);

    void spawnUnit(EnemyType type, Vector3 position, int tier);

    void spawnUnitFacing(EnemyType type, Vector3 position, Vector3 facing);

    void spawnUnitOrdered(EnemyType type, Vector3 position, Vector3 hold, boolean heading);

    Tower2 findPickupAt(Vector3 tileCenter, float range);

    void clearAreaAt(Vector3 markerCenter, float radius);

    void highlightArea(Vector3 rangeCenter, float radius);

    void flashArea(Vector3 rangeCenter, float radius);

    void pulseArea(Vector3 rangeCenter, float radius);

    void drawBands(Vector3 fieldCenter, float radius, Color[] band);

    void addOverlayLine(Vector3 poleA, Vector3 poleB);

    void spawnTrail(Vector3 trailStart, Vector3 trailEnd, float weight);

    void logEvent(int hitCount, String message);

    Soldier findBuildingAt(Vector3 worldPosition, float range);

    void damageBuilding(Soldier building, float damage);

    void damageUnit(Combatant target, float damage);
}
