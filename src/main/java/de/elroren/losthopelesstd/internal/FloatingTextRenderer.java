/*
 * Draws floating labels in screen space on top of the 3D view: each world anchor is projected
 * through the camera, mapped into the scaled viewport, culled, lifted as it fades and pushed
 * upward past labels already placed this frame. Placement boxes are reused across frames, while
 * the lift found for each label is stored back on it so it does not drop back next frame. resize
 * must run before render, because until then the screen size is zero and every label is skipped;
 * texture must be set before any badge or shadow is drawn.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public final class FloatingTextRenderer {
    private static final Color badgeFill = Color.valueOf("171610d0"), badgeOutline = Color.valueOf("8c7b4eff"),
            shadowColor = Color.valueOf("050505aa");
    public final SpriteBatch batch = new SpriteBatch();
    public final PixelFont font = new PixelFont();
    private final Vector3 scratchPosition = new Vector3();
    private final Color tempColor = new Color(), shadowTint = new Color();
    private final Rectangle box = new Rectangle();
    /**
     * Boxes of labels placed in the current frame; entries are reused, and only the first
     * placedCount are live.
     */
    private final List<Rectangle> placedBoxes = new ArrayList<Rectangle>();
    private int screenWidth, screenHeight;
    public Texture texture;
    private final ViewportScaler viewport = new ViewportScaler();
    private int placedCount;

    public final void resize(int width, int height) {
        viewport.resize(width, height); screenWidth = viewport.scaledWidth; screenHeight = viewport.scaledHeight;
        batch.getProjectionMatrix().setToOrtho2D(0f, 0f, screenWidth, screenHeight);
    }
    public final void render(List<FloatingText> texts, Camera camera) {
        placedCount = 0; if (texts.isEmpty()) return; batch.begin();
        // Walks newest-first so the latest labels claim space first, stopping after 64 placements.
        for (int index = texts.size() - 1; index >= 0 && placedCount < 64; --index) {
            final FloatingText text = texts.get(index); scratchPosition.set(text.position); camera.project(scratchPosition);
            viewport.mapVector(scratchPosition);
            if (!Float.isFinite(scratchPosition.x) || !Float.isFinite(scratchPosition.y) || !Float.isFinite(scratchPosition.z) || scratchPosition.z < 0f || scratchPosition.z > 1f || scratchPosition.x < 0f || scratchPosition.x > screenWidth || scratchPosition.y < 0f || scratchPosition.y > screenHeight) continue;
            // Rises up to 42 pixels over the fade; e.g. at half fade it sits 21 pixels above its
            // anchor.
            final float baseY = scratchPosition.y + 42f * text.fadeRatio();
            final Color color = text.currentColor(); if (color.a <= .02f) continue;
            final boolean badge = text.tier != null; final float width = badge ? 31f : font.textWidth(text.text, 2) + 1f,
                    height = badge ? 23f : font.charAdvance(2) + 1f; if (width > screenWidth - 8f) continue;
            // Keeps a 4 pixel margin from the screen edges; a text box's bottom sits its own
            // height below baseY, a badge's one pixel below.
            final float y = Math.max(4f, Math.min(screenHeight - 4f - height, Math.round(baseY - (badge ? 1f : height))));
            box.set(Math.round(Math.max(4f, Math.min(screenWidth - 4f - width, scratchPosition.x - width * .5f))), y + text.offsetY, width, height);
            // The upward push from reserveSlot is kept as the label's offset, which only ever
            // grows.
            if (!reserveSlot(y)) continue; text.raiseOffset(box.y - y); shadowTint.set(shadowColor); shadowTint.a *= color.a;
            if (badge) drawBadge(text.tier, box.x, box.y + 1f, color);
            else { font.drawText(batch, text.text, box.x + 1f, box.y + height - 1f, 2, shadowTint); font.drawText(batch, text.text, box.x, box.y + height, 2, color); }
        }
        batch.end();
    }
    private boolean reserveSlot(float minimumY) {
        boolean moved; do { moved = false; for (int index = 0; index < placedCount; ++index) { final Rectangle other = placedBoxes.get(index);
            // The overlap test includes a 4 pixel gap; an overlapping box is moved just above the
            // other, and the scan repeats until a full pass moves nothing.
            if (box.x < other.x + other.width + 4f && box.x + box.width + 4f > other.x && box.y < other.y + other.height + 4f && box.y + box.height + 4f > other.y) { box.y = other.y + other.height + 4f; moved = true; } }
            // Gives up when pushed more than 100 pixels above its unpushed spot or past the top
            // margin.
            if (box.y - minimumY > 100f || box.y + box.height > screenHeight - 4f) return false; } while (moved);
        if (placedCount == placedBoxes.size()) placedBoxes.add(new Rectangle()); placedBoxes.get(placedCount++).set(box); return true;
    }
    private void drawBadge(Rank rank, float x, float y, Color color) {
        fillRect(x + 1f, y - 1f, 30f, 22f, shadowTint); fillRect(x, y, 30f, 22f, tint(badgeFill, color.a)); drawFrame(x, y, tint(badgeOutline, color.a));
        // One to three crests by rank order, centred vertically: one crest starts at y+9, three at
        // y+5.
        final int crests = Math.max(1, Math.min(3, rank.ordinal() + 1)); float crestY = y + 5f + Math.max(0, 3 - crests) * 2f;
        for (int i = 0; i < crests; i++) drawCrest(x + 6f, crestY + i * 4f, color);
        if (rank == Rank.HEROIC) fillRect(x + 13f, y + 17f, 4f, 3f, color);
    }
    private void drawCrest(float x, float y, Color color) { fillRect(x, y + 2f, 5f, 2f, color); fillRect(x + 5f, y, 8f, 2f, color); fillRect(x + 13f, y + 2f, 5f, 2f, color); }
    private void drawFrame(float x, float y, Color color) { fillRect(x, y, 30f, 1f, color); fillRect(x, y + 22f - 1f, 30f, 1f, color); fillRect(x, y, 1f, 22f, color); fillRect(x + 30f - 1f, y, 1f, 22f, color); }
    private void fillRect(float x, float y, float width, float height, Color color) { batch.setColor(color); batch.draw(texture, x, y, width, height); batch.setColor(Color.WHITE); }

    /**
     * Returns the shared scratch colour, so each result must be used before the next tint call.
     */
    private Color tint(Color color, float alpha) { tempColor.set(color); tempColor.a *= alpha; return tempColor; }
}
