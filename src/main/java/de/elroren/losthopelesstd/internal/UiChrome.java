/*
 * Draws framed panels and controls as a flat fill from a white texture plus a nine-patch border
 * cut from an image under ui/chrome. Both images load when the object is built, so a live graphics
 * context is needed, and dispose releases them. The nine-patches only reference those textures and
 * cannot be drawn after dispose.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

public final class UiChrome implements Disposable {
    private final Texture panelFrame = loadTexture("panel-frame.png");
    private final Texture controlFrame = loadTexture("control-frame.png");
    /**
     * Panel borders are drawn 20 units thick and control borders 12; the ratio sets how much of
     * each image's edge counts as border.
     */
    private final NinePatch panelPatch = createNinePatch(panelFrame, 20f, 0.12f);
    private final NinePatch controlPatch = createNinePatch(controlFrame, 12f, 0.08f);

    UiChrome() {
    }

    /**
     * A shadow extends 2 units past the fill and the frame 6 units, so the panel covers more than
     * its nominal rectangle.
     */
    final void drawPanel(SpriteBatch batch, Texture white, float x, float y, float width, float height, Color fill) {
        drawRect(batch, white, x - 2, y - 2, width + 4, height + 4, Palette.shadow);
        drawRect(batch, white, x, y, width, height, fill);
        panelPatch.draw(batch, x - 6, y - 6, width + 12, height + 12);
    }

    final void drawControl(SpriteBatch batch, Texture white, float x, float y, float width, float height,
                           Color fill, boolean active, Color accent) {
        drawRect(batch, white, x, y, width, height, fill);
        controlPatch.draw(batch, x - 2, y - 2, width + 4, height + 4);
        // Active controls gain a thin bar on the left and a 1-unit line along the bottom edge.
        if (active) {
            drawRect(batch, white, x + 3, y + 4, 2, height - 8, accent);
            drawRect(batch, white, x + 8, y, width - 16, 1, accent);
        }
    }

    public final void dispose() {
        panelFrame.dispose();
        controlFrame.dispose();
    }

    private static Texture loadTexture(String name) {
        Texture texture = new Texture(Gdx.files.internal("ui/chrome/" + name));
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        return texture;
    }

    /**
     * Border sizes are fractions of the image size: a 100-pixel-wide image with ratio 0.12 gets
     * 12-pixel columns at x 0, 12 and 88, with widths 12, 76 and 12.
     */
    private static NinePatch createNinePatch(Texture texture, float drawnBorder, float sourceBorderRatio) {
        int border = Math.round(texture.getWidth() * sourceBorderRatio);
        int verticalBorder = Math.round(texture.getHeight() * sourceBorderRatio);
        int[] xSplits = {0, border, texture.getWidth() - border};
        int[] ySplits = {0, verticalBorder, texture.getHeight() - verticalBorder};
        int[] widths = {border, texture.getWidth() - border * 2, border};
        int[] heights = {verticalBorder, texture.getHeight() - verticalBorder * 2, verticalBorder};
        TextureRegion[] regions = new TextureRegion[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                int index = row * 3 + column;
                // The centre region stays null, so only the frame is drawn and the fill comes from
                // drawRect.
                if (index == 4) {
                    continue;
                }
                regions[index] = new TextureRegion(texture, xSplits[column], ySplits[row], widths[column], heights[row]);
            }
        }
        NinePatch patch = new NinePatch(regions);
        // Scales the source border to the requested thickness: 12 source pixels drawn as 20 units
        // gives a factor of about 1.67.
        patch.scale(drawnBorder / border, drawnBorder / verticalBorder);
        return patch;
    }

    private static void drawRect(SpriteBatch batch, Texture white, float x, float y, float width, float height, Color color) {
        batch.setColor(color);
        batch.draw(white, x, y, width, height);
        batch.setColor(Color.WHITE);
    }
}
