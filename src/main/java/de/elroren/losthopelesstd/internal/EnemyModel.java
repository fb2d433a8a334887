package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;

import java.util.EnumMap;
import java.util.Map;

/** An enemy model plus per-part models and colors. */
public final class EnemyModel {
  public final Model model;
  /** Separate models for the individual body parts. */
  public final Map<BodyPart, Model> partModels = new EnumMap<>(BodyPart.class);
  /**
   * Starts empty rather than null, so callers can iterate it without a null check.
   */
  public Color[] tints = new Color[0];

  public EnemyModel(Model model) {
    this.model = model;
  }
}
