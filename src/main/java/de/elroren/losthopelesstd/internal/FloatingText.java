/*
 * Holds one on-screen label anchored at a copied world position, either text or a rank badge, with
 * an age that drives fading and an offset used to avoid overlaps. Resource-gain labels can absorb
 * later gains to show a running total.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

public final class FloatingText {
    final Vector3 position;
    String text;
    final Rank tier;
    private final Color baseColor;
    public float age;
    float offsetY;
    private ResourceCost stackedGain;

    public FloatingText(Vector3 v, String text, Color hl) {
        this.position = new Vector3(v); this.text = text; this.tier = null; this.baseColor = new Color(hl); }

    public FloatingText(Vector3 v, Rank tier, Color hl) { this.position = new Vector3(v); this.text = ""; this.tier = tier; this.baseColor = new Color(hl); }

    public static FloatingText create(Vector3 v, ResourceCost gain, Color hl) {
        final FloatingText text = new FloatingText(v, "+" + gain.describe(), hl); text.stackedGain = gain; return text;
    }

    /**
     * Merges only into gain labels younger than 0.35 age units whose anchor lies within 1.5 units
     * (squared distance 2.25) of v.
     */
    public final boolean absorb(Vector3 v, ResourceCost gain) {
        if (stackedGain == null || age > .35f || position.dst2(v) > 2.25f) return false;
        stackedGain = stackedGain.plus(gain); text = "+" + stackedGain.describe(); return true;
    }

    public final void raiseOffset(float next) { offsetY = Math.max(offsetY, next); }
    public final Color currentColor() { final Color tint = new Color(baseColor); tint.a *= 1f - fadeRatio(); return tint; }
    final float fadeRatio() { return Math.min(1f, age / 1.45f); }
}
