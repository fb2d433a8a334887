/*
 * Holds a unit's whole model, plus optional per-part models and bounds keyed by ModelPart and a
 * tint array that starts empty; the getters return null for a part that is not present.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g3d.Model;

import java.util.EnumMap;
import java.util.Map;

public final class UnitModel {
    public final Model model;
    public final Map<ModelPart, Model> parts = new EnumMap<>(ModelPart.class);
    public final Map<ModelPart, Bounds> bindings = new EnumMap<>(ModelPart.class);
    public Color[] tints = new Color[0];
    public UnitModel(Model model) { this.model = model; }
    public final boolean hasPart(ModelPart part) { return parts.containsKey(part); }
    public final Model getPart(ModelPart part) { return parts.get(part); }
    public final Bounds getBinding(ModelPart part) { return bindings.get(part); }
}
