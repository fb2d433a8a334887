/*
 * A fixed structure on a grid cell that takes part in combat through Combatant with 364 health.
 * Damage clamps health at zero and heal refuses a dead outpost. Once dead, it is neither drawn,
 * outlined nor hit by ray picks.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

public final class Outpost implements Combatant {
  static final float MAX_HEALTH = 364;
  private int gridX, gridZ;
  private final Vector3 position;
  private final ModelInstance instance;
  private float health = MAX_HEALTH;

  public Outpost(int gx, int gz, Vector3 position, Model model) {
    gridX = gx;
    gridZ = gz;
    this.position = new Vector3(position);
    instance = new ModelInstance(model);
    instance.transform.setToTranslation(position.x, 0, position.z);
  }

  @Override
  public int getGridX() {
    return gridX;
  }

  @Override
  public int getGridY() {
    return gridZ;
  }

  @Override
  public boolean isAlive() {
    return health > 0;
  }

  @Override
  public float getHealth() {
    return health;
  }

  @Override
  public float getMaxHealth() {
    return MAX_HEALTH;
  }

  @Override
  public void damage(float amount) {
    health = Math.max(0, health - amount);
  }

  @Override
  public void heal(float amount) {
    if (!isAlive() || amount <= 0) return;
    // Healing stops at the 364 cap.
    health = Math.min(getMaxHealth(), health + amount);
  }

  @Override
  public void copyPosition(Vector3 anchor) {
    // Anchors 1.3 above the ground point, whatever y the stored position has.
    anchor.set(position.x, 1.3f, position.z);
  }

  @Override
  public boolean hitTest(Ray ray, Vector3 out) {
    return isAlive() && RayPicker.intersect(instance, ray, out);
  }

  @Override
  public void render(TintedModelBatch batch, Environment environment) {
    if (isAlive()) batch.render(instance, environment);
  }

  @Override
  public void addToBatch(WireframeRenderer renderer) {
    if (isAlive()) renderer.drawSilhouette(instance);
  }

  @Override
  public void addToOverlay(WireframeRenderer renderer) {
    if (isAlive()) renderer.drawEdges(instance);
  }
}
