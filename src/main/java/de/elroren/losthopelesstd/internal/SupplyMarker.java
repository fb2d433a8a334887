/*
 * A supply pickup at a grid cell that holds its reward data and draws itself as a spinning,
 * bobbing model inside a larger translucent copy. The caller advances age and then calls
 * updateTransform to move both instances. computeGlow turns age and a per-cell phase into a
 * brightness with a short flare every 3.8 time units, so markers on different cells pulse out of
 * step. getLabel builds the pickup text from the type and the reward fields.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

public final class SupplyMarker {
    /**
     * Hex RRGGBBAA; alpha 0x33 is 51/255, about 0.2, and is reused as the outline blend opacity.
     */
    private static final Color TINT = Color.valueOf("d7b86c33");

    public final int x, y;
    public final Vector3 position;
    private final ModelInstance body;
    private final ModelInstance outline;
    private final float height;
    private final float phase;
    public final SupplyType type;
    public final Resource card;
    public final int cardCount;
    public final int gold;
    public final Unit unit;
    public final int unitCount;
    public final int hqHp;
    public final int unitHp;
    public float age;

    public SupplyMarker(int x, int y, Vector3 position, Model model, float size, SupplyType type, Resource card, int count, int gold, Unit unit, int unitCount, int hqHp, int unitHp) {
        this.x = x;
        this.y = y;
        // Copied, so changing the caller's vector later does not move the marker.
        this.position = new Vector3(position);
        body = new ModelInstance(model);
        outline = new ModelInstance(model);
        for (int i = 0; i < outline.materials.size; i++) {
            Material material = outline.materials.get(i);
            // A new Color per material, so the shared TINT constant itself is never handed to a
            // material.
            material.set(ColorAttribute.createDiffuse(new Color(TINT)));
            material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA, TINT.a));
        }
        height = size;
        // A null type falls back to SUPPLIES; the counts below are clamped so none is negative.
        this.type = type == null ? SupplyType.SUPPLIES : type;
        this.card = card;
        this.cardCount = Math.max(0, count);
        this.gold = Math.max(0, gold);
        this.unit = unit;
        this.unitCount = Math.max(0, unitCount);
        this.hqHp = Math.max(0, hqHp);
        this.unitHp = Math.max(0, unitHp);
        // Per-cell offset in the range 0 to 3.8, matching the flare cycle. Example: x=2, y=3 gives
        // 74 + 159 = 233, and 233 / 255 * 3.8 is about 3.47.
        phase = (((x * 37) + (y * 53)) & 255) / 255f * 3.8f;
        // Places both instances at age 0 so the marker is positioned before its first update.
        updateTransform();
    }

    /**
     * The body is drawn before the translucent outline.
     */
    public final void render(TintedModelBatch modelBatch, Environment environment) {
        modelBatch.render(body, environment);
        modelBatch.render(outline, environment);
    }

    public final void addToScene(WireframeRenderer renderer) {
        // Only the body gets wireframe edges; the outline shell is left out.
        renderer.drawEdges(body);
    }

    public final String getLabel() {
        if (type == SupplyType.FIELD_PROMOTION) return "FIELD PROMOTION";
        if (type == SupplyType.HQ_REPAIR) return "+" + hqHp + " HQ HP";
        if (type == SupplyType.REINFORCEMENTS) {
            String label = unit == null ? "UNITS" : unit.displayName.toUpperCase();
            // At least 1 is shown, so a zero count still reads as +1.
            return "+" + Math.max(1, unitCount) + " " + label;
        }
        if (type == SupplyType.UNIT_HEAL) return "+" + unitHp + " UNIT HP";
        StringBuilder label = new StringBuilder();
        // Example: gold 25 and two cards with code AB give "+25G  +2 AB"; with neither,
        // "SUPPLIES".
        if (gold > 0) label.append("+").append(gold).append("G");
        if (card != null && cardCount > 0) {
            if (!label.isEmpty()) label.append("  ");
            label.append("+").append(cardCount).append(" ").append(card.code);
        }
        return label.isEmpty() ? "SUPPLIES" : label.toString();
    }

    public final void getRenderPosition(Vector3 target) {
        // The vertical position comes from the marker height, not position.y, and excludes the
        // hover offset.
        target.set(position.x, height + 0.24f, position.z);
    }

    public final float computeGlow(float criticalPathPulse) {
        // Ambient swings between 0 and 1 with a period of about 4.65 (2π / 1.35).
        float ambient = 0.5f + 0.5f * MathUtils.sin(age * 1.35f + phase);
        float cycle = (age + phase) % 3.8f;
        float flare = 0f;
        // The flare lasts 0.18 of each 3.8 cycle: t falls from 1 to 0 and is squared, and the
        // flicker factor stays between 0.56 and 1.
        if (cycle <= 0.18f) {
            float t = 1f - cycle / 0.18f;
            flare = t * t * (0.78f + 0.22f * MathUtils.sin(criticalPathPulse * 48f + phase * 7.3f));
        }
        // Result lies between 0.42 and about 1.97 (0.42 + 0.1 + 1.45).
        return 0.42f + ambient * 0.1f + flare * 1.45f;
    }

    /**
     * Fixed light colour components, the same for every marker.
     */
    public static float getLightRed() {
        return 0.78f;
    }

    public static float getLightGreen() {
        return 0.56f;
    }

    public static float getLightBlue() {
        return 0.22f;
    }

    public final void updateTransform() {
        // Bobs between 0 and 0.035 above height, with a per-cell offset in the sine.
        float hover = (MathUtils.sin(age * 2.15f + x * 0.41f + y * 0.27f) + 1f) * 0.5f * 0.035f;
        // Spins 14 degrees per unit of age, starting from a per-cell angle below 360 degrees.
        body.transform.idt().translate(position.x, height + hover, position.z).rotate(Vector3.Y, age * 14f + ((x * 17 + y * 11) % 360));
        // The outline copies the full body transform and is scaled 8% larger, so the translucent
        // shell surrounds the body.
        outline.transform.set(body.transform).scale(1.08f, 1.08f, 1.08f);
    }
}
