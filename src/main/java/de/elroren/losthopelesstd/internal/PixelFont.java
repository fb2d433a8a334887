/*
 * Bitmap font that draws each glyph from a 5x7 grid of strings, filling each 'X' cell with a
 * stretched copy of one white pixel texture tinted by the batch colour. drawText upper-cases the
 * text, places glyphs left to right with an advance of 6 units, or 4 for a space, and draws '?'
 * for any character without a grid. textWidth sums the same advances, so callers can centre or
 * right-align text before drawing it. Scales above 1 become fractional (2 becomes 1.8), so
 * positions are rounded to keep cells on whole pixels.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PixelFont {
    /**
     * Public so the owner can dispose it; glyphs share this one texture.
     */
    public final Texture texture;
    private final Map<Character, String[]> glyphs = new HashMap<>();

    public PixelFont() {
        // A 1x1 white pixel that can be stretched to any cell size; nearest filtering keeps the
        // stretched edges hard, and the pixmap can be disposed once the texture is uploaded.
        Pixmap p = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        p.setColor(Color.WHITE);
        p.fill();
        texture = new Texture(p);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        p.dispose();
        // Each glyph is seven rows of five columns, listed top row first, where 'X' is a filled
        // cell.
        define('A', " XXX ", "X   X", "X   X", "XXXXX", "X   X", "X   X", "X   X");
        define('B', "XXXX ", "X   X", "X   X", "XXXX ", "X   X", "X   X", "XXXX ");
        define('C', " XXX ", "X   X", "X    ", "X    ", "X    ", "X   X", " XXX ");
        define('D', "XXXX ", "X   X", "X   X", "X   X", "X   X", "X   X", "XXXX ");
        define('E', "XXXXX", "X    ", "X    ", "XXXX ", "X    ", "X    ", "XXXXX");
        define('F', "XXXXX", "X    ", "X    ", "XXXX ", "X    ", "X    ", "X    ");
        define('G', " XXX ", "X   X", "X    ", "X XXX", "X   X", "X   X", " XXXX");
        define('H', "X   X", "X   X", "X   X", "XXXXX", "X   X", "X   X", "X   X");
        define('I', "XXXXX", "  X  ", "  X  ", "  X  ", "  X  ", "  X  ", "XXXXX");
        define('J', "XXXXX", "    X", "    X", "    X", "    X", "X   X", " XXX ");
        define('K', "X   X", "X  X ", "X X  ", "XX   ", "X X  ", "X  X ", "X   X");
        define('L', "X    ", "X    ", "X    ", "X    ", "X    ", "X    ", "XXXXX");
        define('M', "X   X", "XX XX", "X X X", "X   X", "X   X", "X   X", "X   X");
        define('N', "X   X", "XX  X", "XX  X", "X X X", "X  XX", "X  XX", "X   X");
        define('O', " XXX ", "X   X", "X   X", "X   X", "X   X", "X   X", " XXX ");
        define('P', "XXXX ", "X   X", "X   X", "XXXX ", "X    ", "X    ", "X    ");
        define('Q', " XXX ", "X   X", "X   X", "X   X", "X X X", "X  X ", " XX X");
        define('R', "XXXX ", "X   X", "X   X", "XXXX ", "X X  ", "X  X ", "X   X");
        define('S', " XXXX", "X    ", "X    ", " XXX ", "    X", "    X", "XXXX ");
        define('T', "XXXXX", "  X  ", "  X  ", "  X  ", "  X  ", "  X  ", "  X  ");
        define('U', "X   X", "X   X", "X   X", "X   X", "X   X", "X   X", " XXX ");
        define('V', "X   X", "X   X", "X   X", "X   X", "X   X", " X X ", "  X  ");
        define('W', "X   X", "X   X", "X   X", "X   X", "X X X", "XX XX", "X   X");
        define('X', "X   X", "X   X", " X X ", "  X  ", " X X ", "X   X", "X   X");
        define('Y', "X   X", "X   X", " X X ", "  X  ", "  X  ", "  X  ", "  X  ");
        define('Z', "XXXXX", "    X", "   X ", "  X  ", " X   ", "X    ", "XXXXX");
        define('0', " XXX ", "X   X", "X  XX", "X X X", "XX  X", "X   X", " XXX ");
        define('1', "  X  ", " XX  ", "  X  ", "  X  ", "  X  ", "  X  ", " XXX ");
        define('2', " XXX ", "X   X", "    X", "   X ", "  X  ", " X   ", "XXXXX");
        define('3', "XXXX ", "    X", "    X", " XXX ", "    X", "    X", "XXXX ");
        define('4', "X   X", "X   X", "X   X", "XXXXX", "    X", "    X", "    X");
        define('5', "XXXXX", "X    ", "X    ", "XXXX ", "    X", "    X", "XXXX ");
        define('6', " XXX ", "X    ", "X    ", "XXXX ", "X   X", "X   X", " XXX ");
        define('7', "XXXXX", "    X", "   X ", "  X  ", " X   ", " X   ", " X   ");
        define('8', " XXX ", "X   X", "X   X", " XXX ", "X   X", "X   X", " XXX ");
        define('9', " XXX ", "X   X", "X   X", " XXXX", "    X", "    X", " XXX ");
        define(':', "     ", "  X  ", "  X  ", "     ", "  X  ", "  X  ", "     ");
        define(';', "     ", "  X  ", "  X  ", "     ", "  XX ", "  XX ", " X   ");
        define('.', "     ", "     ", "     ", "     ", "     ", " XX  ", " XX  ");
        define(',', "     ", "     ", "     ", "     ", "  XX ", "  XX ", " X   ");
        define('/', "    X", "    X", "   X ", "  X  ", " X   ", "X    ", "X    ");
        define('-', "     ", "     ", "     ", " XXX ", "     ", "     ", "     ");
        define('(', "   X ", "  X  ", " X   ", " X   ", " X   ", "  X  ", "   X ");
        define(')', " X   ", "  X  ", "   X ", "   X ", "   X ", "  X  ", " X   ");
        define('!', "  X  ", "  X  ", "  X  ", "  X  ", "  X  ", "     ", "  X  ");
        define('?', " XXX ", "X   X", "    X", "   X ", "  X  ", "     ", "  X  ");
        define('+', "     ", "  X  ", "  X  ", "XXXXX", "  X  ", "  X  ", "     ");
        define('<', "   X ", "  X  ", " X   ", "X    ", " X   ", "  X  ", "   X ");
        define('>', " X   ", "  X  ", "   X ", "    X", "   X ", "  X  ", " X   ");
        define('%', "XX  X", "XX X ", "   X ", "  X  ", " X   ", "X  XX", "   XX");
        define('\'', "  X  ", "  X  ", " X   ", "     ", "     ", "     ", "     ");
    }

    public final void drawText(SpriteBatch b, String text, float x, float y, int scale, Color color) {
        b.setColor(color);
        // The start is snapped to whole pixels so each glyph's cell grid lands on pixel
        // boundaries.
        x = Math.round(x);
        float visualScale = glyphScale(scale);
        y = Math.round(y);
        // Upper-casing with the root locale maps lowercase input onto the defined glyphs whatever
        // the default locale is.
        String s = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                x += 4 * visualScale;
                continue;
            }
            // x is rounded again for each glyph because fractional advances add up; at scale 2
            // each step is 10.8 units.
            drawGlyph(b, glyphs.getOrDefault(c, glyphs.get('?')), Math.round(x), y, visualScale);
            x += 6 * visualScale;
        }
        // Resets the batch colour so later draws in the same batch are not tinted.
        b.setColor(Color.WHITE);
    }

    /**
     * Uses 7 units per character; at scale 2 this is round(7 * 1.8) = 13.
     */
    public static int charAdvance(int scale) {
        return Math.round(7 * glyphScale(scale));
    }

    /**
     * Counts the same per-character units as drawText, including the gap after the last glyph, and
     * rounds once at the end: "LOADING" at scale 1 is 42, and "AB" at scale 2 is round(12 * 1.8) =
     * 22.
     */
    public static int textWidth(String text, int scale) {
        int units = 0;
        String s = text.toUpperCase(Locale.ROOT);
        for (int i = 0; i < s.length(); i++) units += s.charAt(i) == ' ' ? 4 : 6;
        return Math.round(units * glyphScale(scale));
    }

    // Scales above 1 are drawn slightly smaller to keep text compact.
    private static float glyphScale(int scale) { return scale <= 1 ? scale : scale - 0.2f; }

    /**
     * y is the top of the glyph and rows go downward. Each cell's edges are rounded cumulative
     * positions, so neighbouring cells meet with no gap or overlap; at scale 1.8, rows span 0-2,
     * 2-4 and 4-5, giving heights of 2, 2 and 1.
     */
    private void drawGlyph(SpriteBatch b, String[] rows, float x, float y, float scale) {
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            float py = y - Math.round((r + 1) * scale);
            float cellHeight = Math.round((r + 1) * scale) - Math.round(r * scale);
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) == ' ') continue;
                float px = x + Math.round(c * scale);
                float cellWidth = Math.round((c + 1) * scale) - Math.round(c * scale);
                b.draw(texture, px, py, cellWidth, cellHeight);
            }
        }
    }

    /**
     * Defining a character again replaces its earlier grid.
     */
    private void define(char c, String r0, String r1, String r2, String r3, String r4, String r5, String r6) {
        glyphs.put(c, new String[]{r0, r1, r2, r3, r4, r5, r6});
    }
}
