/*
 * Lays out a static keyboard and mouse reference inside a rectangle: camera and selection sections
 * stacked in the left column, building and simulation in the right. drawLegend picks one shared
 * row height, then each drawSection call draws a title row and one row per key pair, returning the
 * y below its last row so the next section in that column starts there.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

/**
 * Draws the hotkey legend as two columns of titled key/description sections.
 */
final class HotkeyLegend {

    private static final String[][] CAMERA_KEYS = {
            {"W / A / S / D", "Pan camera"}, {"MMB + DRAG", "Rotate camera"}, {"WHEEL", "Zoom / UI scroll"}
    };

    private static final String[][] SELECTION_KEYS = {
            {"LMB", "Select / interact"}, {"LMB + DRAG", "Box select"}, {"SHIFT + LMB", "Add selection"},
            {"DOUBLE LMB", "Same visible type"}, {"RMB", "Move / attack"}, {"RMB + DRAG", "Face formation"},
            {"SPACE", "Change formation"}, {"CTRL + 1-9/0", "Assign group"}, {"1-9 / 0", "Select group"}
    };

    private static final String[][] BUILD_KEYS = {
            {"LMB TILE", "Build / place"}, {"SHIFT + LMB", "Queue up to 5"}, {"RMB TILE", "Cancel queue"},
            {"Q", "Base upgrade"}, {"E", "Turret upgrade"}, {"HELIPORT Q/E", "Strike / Guard"},
            {"ALT + 1-6", "Quick build"}, {"HERO CARD", "Ability / focus"}
    };

    private static final String[][] SIMULATION_KEYS = {
            {"TAB", "Cycle speed"}, {"P", "Pause / resume"}, {"ESC", "Cancel / menu"}, {"F11", "Toggle fullscreen"}
    };

    static void drawLegend(SpriteBatch batch, Texture texture, PixelFont font, Rectangle bounds) {
        // Two equal columns separated by a 16 pixel gutter; e.g. width 656 gives 320 per column.
        float columnWidth = (bounds.width - 16) * 0.5f;
        // Both columns hold twelve entries, plus two rows for the section titles, so rowCount is
        // 14.
        int rowCount = Math.max(CAMERA_KEYS.length + SELECTION_KEYS.length,
                BUILD_KEYS.length + SIMULATION_KEYS.length) + 2;
        // Row height is capped at 24 and floored at 1; e.g. height 280 gives 20.
        float rowHeight = Math.min(24, Math.max(1, bounds.height / rowCount));
        float currentY = bounds.y + bounds.height;
        float leftY = drawSection(batch, texture, font, "CAMERA", CAMERA_KEYS,
                bounds.x, currentY, columnWidth, rowHeight);
        drawSection(batch, texture, font, "SELECTION / ORDERS", SELECTION_KEYS,
                bounds.x, leftY, columnWidth, rowHeight);
        float rightX = bounds.x + columnWidth + 16;
        float rightY = drawSection(batch, texture, font, "BUILDING / ABILITIES", BUILD_KEYS,
                rightX, currentY, columnWidth, rowHeight);
        drawSection(batch, texture, font, "SIMULATION", SIMULATION_KEYS,
                rightX, rightY, columnWidth, rowHeight);
    }

    private static float drawSection(SpriteBatch batch, Texture texture, PixelFont font,
                                    String title, String[][] rows, float x, float topY,
                                    float width, float rowHeight) {
        // Falls back to scale 1 when the scale-2 title would not fit within the column less 8
        // pixels.
        int titleScale = PixelFont.textWidth(title, 2) <= width - 8 ? 2 : 1;
        font.drawText(batch, title, x + 4,
                topY - (rowHeight - PixelFont.charAdvance(titleScale)) * 0.5f,
                titleScale, Palette.accent);
        float y = topY - rowHeight;
        // The key box is 32 percent of the column, capped at 106; e.g. 320 gives 102.4.
        float keyWidth = Math.min(106, width * 0.32f);
        for (String[] row : rows) {
            batch.setColor(Palette.slateDim);
            // The row background is inset one pixel top and bottom, leaving a two pixel seam
            // between rows.
            batch.draw(texture, x, y - rowHeight + 1, width, rowHeight - 2);
            batch.setColor(Palette.steel);
            batch.draw(texture, x + 2, y - rowHeight + 2, keyWidth, rowHeight - 4);
            batch.setColor(Color.WHITE);
            // Key text is centred horizontally in the key box at scale 1.
            font.drawText(batch, row[0], x + 2 + (keyWidth - PixelFont.textWidth(row[0], 1)) * 0.5f,
                    y - (rowHeight - PixelFont.charAdvance(1)) * 0.5f, 1, Palette.cyan);
            // The description uses scale 2 only if it fits beside the key box with 16 pixels to
            // spare.
            int descriptionScale = PixelFont.textWidth(row[1], 2) <= width - keyWidth - 16 ? 2 : 1;
            font.drawText(batch, row[1], x + keyWidth + 10,
                    y - (rowHeight - PixelFont.charAdvance(descriptionScale)) * 0.5f,
                    descriptionScale, Palette.textLight);
            y -= rowHeight;
        }
        return y;
    }
}
