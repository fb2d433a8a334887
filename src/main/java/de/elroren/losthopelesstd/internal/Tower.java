/*
 * A tower bound to a resource site and grid cell, whose production interval shrinks as it is
 * upgraded, up to level 3. Each upgrade replaces the model instance at a new height. Health has a
 * fixed cap, and the separate alive flag, cleared once damage reaches zero, gates healing, ray
 * picking and all drawing.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class Tower implements Combatant {
  public final Vector3 position;
  public final Resource site;
  private int gridX, gridZ;
  public int level = 1;
  /**
   * Towers start at full health, and getMaxHealth returns the same cap.
   */
  private float health = 93.600006f;
  /**
   * Starts at the level 1 interval, and upgrade can only lower it.
   */
  public float productionInterval = 3.25f;
  public boolean alive = true;
  private ModelInstance instance;

  public Tower(int gx, int gz, Vector3 p, Resource r, Model m, float height) {
    gridX = gx;
    gridZ = gz;
    position = new Vector3(p);
    site = r;
    instance = new ModelInstance(m);
    instance.transform.setToTranslation(position.x, height, position.z);
  }

  @Override
  public int getGridX() {
    return gridX;
  }

  @Override
  public int getGridY() {
    return gridZ;
  }

  public Resource getSite() {
    return site;
  }

  public int getLevel() {
    return level;
  }

  /**
   * The interval shrinks 0.45 per level above 1: level 1 is 3.25, level 2 is 2.8, level 3 is
   * 2.35. The 1.8 floor only applies from level 4 upward.
   */
  public float getLevelInterval() {
    return Math.max(1.8f, 3.25f - 0.45f * (level - 1));
  }

  public void upgrade(int newLevel, Model m, float height) {
    if (!alive || newLevel <= level) return;
    // Equal or lower levels are ignored, and higher requests are capped at 3.
    level = Math.min(newLevel, 3);
    // The old instance is replaced, so hit tests and drawing use the new model at the given
    // height.
    instance = new ModelInstance(m);
    instance.transform.setToTranslation(position.x, height, position.z);
    // The interval can only shrink here, so an interval already below the new level's is kept.
    productionInterval = Math.min(productionInterval, getLevelInterval());
  }

  @Override
  public boolean isAlive() {
    return alive;
  }

  @Override
  public float getHealth() {
    return health;
  }

  @Override
  public float getMaxHealth() {
    return 93.600006f;
  }

  @Override
  public void copyPosition(Vector3 anchor) {
    // The anchor rises 0.1 per level: 0.98 at level 1 and 1.18 at level 3.
    anchor.set(position.x, 0.98f + 0.1f * (level - 1), position.z);
  }

  @Override
  public void damage(float amount) {
    health -= amount;
    // Health is clamped to zero and alive is cleared. heal() refuses dead towers, so death is
    // final.
    if (health <= 0) {
      health = 0;
      alive = false;
    }
  }

  @Override
  public void heal(float amount) {
    // Healing stops at the full health of 93.6.
    if (!alive || amount <= 0) return;
    health = Math.min(getMaxHealth(), health + amount);
  }

  @Override
  public boolean hitTest(Ray ray, Vector3 out) {
    if (!alive) return false;
    return RayPicker.intersect(instance, ray, out);
  }

  @Override
  public void render(TintedModelBatch batch, Environment environment) {
    if (alive) batch.render(instance, environment);
  }

  @Override
  public void addToBatch(WireframeRenderer renderer) {
    if (alive) renderer.drawSilhouette(instance);
  }

  @Override
  public void addToOverlay(WireframeRenderer renderer) {
    if (alive) renderer.drawEdges(instance);
  }
}
