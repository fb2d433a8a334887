/*
 * Builds custom mouse cursors from 16x16 character grids and installs them through libGDX. Each
 * grid is rendered into a 32x32 RGBA image in layers: a drop shadow, a dark outline, a coloured
 * fill and bevel edges. The image is then enlarged by a whole-number factor of 1 or 2, taken from
 * the viewport scale. createCursors must run first: until it does, setCursorType and onResize do
 * nothing. The created flag, the cache and the scale tie the methods together, so onResize
 * rebuilds everything only when the clamped scale changes. Any type with no cached cursor falls
 * back to its system cursor.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.Disposable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Owns every Cursor it creates and releases them in dispose, so callers only pick a CursorType.
 */
public final class CursorManager implements Disposable {

    /**
     * Fill and bevel colours, given as RRGGBBAA hex; the letters W, C, A, R and X take their
     * colours from Palette instead.
     */
    private static final Color lightFill = Color.valueOf("b3b39fff");
    private static final Color midFill = Color.valueOf("7a8177ff");
    private static final Color darkFill = Color.valueOf("404a43ff");
    private static final Color highlight = Color.valueOf("cbc6b2ff");
    private static final Color shadow = Color.valueOf("4d5145ff");
    private static final Color outline = Color.valueOf("090b09ff");
    /**
     * The only colour with partial alpha; because blending is off, that alpha is written into the
     * image as is rather than darkening what lies below.
     */
    private static final Color dropShadow = Color.valueOf("00000066");

    // Each cursor is a 16x16 grid; '.' is transparent, letters select a fill color.
    public enum CursorType {
        /**
         * Hotspots are pixel positions in the 32x32 image, not grid cells: the POINTER tip 'W'
         * sits in grid cell (1,1), which covers pixels 2..3, so hotspot (2,2) is its top-left
         * pixel.
         */
        POINTER(2, 2, Cursor.SystemCursor.Arrow,
                "................",
                ".W..............",
                ".WL.............",
                ".WML............",
                ".WMDL...........",
                ".WMMML..........",
                ".WMMDML.........",
                ".WMRMMML........",
                ".WLLLLLLL.......",
                ".WLLLDD.........",
                ".WML.MD.........",
                ".WL..ML.........",
                ".W....ML........",
                "......MC........",
                ".......D........",
                "................"),
        INTERACT(13, 3, Cursor.SystemCursor.Hand,
                "................",
                "......WL........",
                "......WM........",
                "......WM........",
                "......WD........",
                "......WL.WL.....",
                "......WMLMDL....",
                "...WL.WMLMDL....",
                "...WMLLMLMDLD...",
                "...WMMMMMDMDD...",
                "....LMRMMMDMD...",
                "....LMMMMDDD....",
                ".....LDRDDL.....",
                ".....WLLLRD.....",
                ".....DRACDD.....",
                "................"),
        SELECT(15, 15, Cursor.SystemCursor.Crosshair,
                "................",
                ".WLL........WLL.",
                ".MD..........MD.",
                ".D............D.",
                "................",
                "................",
                ".......A........",
                "......LWL.......",
                ".......D........",
                "................",
                "................",
                "................",
                ".L............L.",
                ".MD..........MD.",
                ".DRL........DCL.",
                "................"),
        MOVE(15, 15, Cursor.SystemCursor.AllResize,
                "................",
                ".......W........",
                "......WLL.......",
                ".....LMMMD......",
                ".......M........",
                "...W...M...W....",
                "..WL...C...LM...",
                ".WLLMMMWMMMMLD..",
                "..LM...M...MD...",
                "...D...M...D....",
                ".......M........",
                ".....LMMMD......",
                "......LRD.......",
                ".......D........",
                "................",
                "................"),
        ATTACK(15, 15, Cursor.SystemCursor.Crosshair,
                "................",
                "......WLL.......",
                "...WL..M..WL....",
                "..WM...D...MD...",
                "..D.........D...",
                "................",
                ".L.....R.....L..",
                ".WMD..AWA..LMD..",
                ".D.....X.....D..",
                "................",
                "..L.........L...",
                "..LM...L...MD...",
                "...MD..M..MD....",
                "......DRD.......",
                "................",
                "................"),
        BUILD(13, 11, Cursor.SystemCursor.Crosshair,
                "................",
                "..WLLLLLLLD.....",
                "..LM.....MD.....",
                "..L..LLL..D.....",
                "..M...L...D.....",
                "..M.LLALL.D.....",
                "..M...L...D.....",
                "..M..LLL..D.....",
                "..R.......D.....",
                "..DLLLLDLCD.....",
                ".........RD.....",
                "..........RM....",
                "...........RD...",
                "............D...",
                "................",
                "................"),
        BLOCKED(15, 15, Cursor.SystemCursor.NotAllowed,
                "................",
                ".....WLLLD......",
                "...WL.....MD....",
                "..L.........D...",
                "..L........RD...",
                ".L........R..D..",
                ".L.......A...D..",
                ".L......X....D..",
                ".M.....R.....D..",
                ".M....A......D..",
                "..M..R......D...",
                "..DRL.......D...",
                "...MD.....MD....",
                ".....DRRDD......",
                "................",
                "................"),
        TEXT(15, 15, Cursor.SystemCursor.Ibeam,
                "................",
                "....WLLLLLD.....",
                ".......M........",
                ".......M........",
                ".......L........",
                ".......M........",
                ".......C........",
                ".......W........",
                ".......R........",
                ".......M........",
                ".......M........",
                ".......L........",
                ".......M........",
                "....DLLLLRD.....",
                "................",
                "................");

        public final int hotspotX;
        public final int hotspotY;
        /**
         * Shown instead of the drawn image when creating the custom cursor failed.
         */
        final Cursor.SystemCursor systemCursor;
        /**
         * Must hold 16 strings of at least 16 characters, since drawing and isTransparent index
         * both axes 0..15 with no length check.
         */
        final String[] pixelRows;

        CursorType(int hotspotX, int hotspotY, Cursor.SystemCursor systemCursor, String... pixelRows) {
            this.hotspotX = hotspotX;
            this.hotspotY = hotspotY;
            this.systemCursor = systemCursor;
            this.pixelRows = pixelRows;
        }
    }

    /**
     * Holds only the types whose cursor was created; a missing key means the system fallback is
     * used.
     */
    private final Map<CursorType, Cursor> cursorCache = new EnumMap<>(CursorType.class);
    /**
     * Null before the first setCursorType and after dispose, so the next setCursorType always
     * applies.
     */
    private CursorType currentType;
    private boolean created;
    /**
     * Multiplier for the 32x32 image and its hotspot, kept between 1 and 2.
     */
    private int scale = 1;

    public void createCursors() {
        if (created) return;

        // Example of the clamp: a viewport scale of 2.7 truncates to 2, 3.4 becomes 2, and 0.5
        // becomes 0 and is raised to 1.
        ViewportScaler viewport = new ViewportScaler();
        viewport.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        scale = Math.max(1, Math.min(2, (int) viewport.scale));
        created = true;
        for (CursorType t : CursorType.values()) {
            // Each grid cell maps to a 2x2 block, so the 16-cell grid fills all 32 pixels; the
            // passes below must run in this order, because each one overwrites the last.
            Pixmap pixmap = new Pixmap(32, 32, Pixmap.Format.RGBA8888);
            // With blending off, later colours replace earlier pixels outright instead of mixing
            // with them.
            pixmap.setBlending(Pixmap.Blending.None);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    if (t.pixelRows[y].charAt(x) == '.') continue;
                    pixmap.setColor(dropShadow);
                    // 2 << 1 is 4, so the shadow covers the cell's 2x2 block plus two pixels to
                    // the right and below; the outline and fill then paint over all of it except
                    // that offset rim.
                    pixmap.fillRectangle((x << 1), (y << 1), 2 << 1, 2 << 1);
                }
            }
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    if (t.pixelRows[y].charAt(x) == '.') continue;
                    pixmap.setColor(outline);
                    // Starting one pixel up and left with size 4 leaves a one-pixel outline ring
                    // around each 2x2 block.
                    pixmap.fillRectangle((x << 1) - 1, (y << 1) - 1, (2 << 1), (2 << 1));
                }
            }
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    char p = t.pixelRows[y].charAt(x);
                    if (p == '.') continue;
                    switch (p) {
                        case 'C': pixmap.setColor(Palette.cyan); break;
                        case 'A': pixmap.setColor(Palette.accent); break;
                        case 'W': pixmap.setColor(Palette.textLight); break;
                        case 'L': pixmap.setColor(lightFill); break;
                        case 'M': pixmap.setColor(midFill); break;
                        case 'R': pixmap.setColor(Palette.rust); break;
                        case 'D': pixmap.setColor(darkFill); break;
                        case 'X': pixmap.setColor(Palette.alert); break;
                        // Only these eight letters are accepted; any other character in a grid
                        // throws here, outside the try below.
                        default: throw new IllegalArgumentException("Unknown cursor pixel: " + p);
                    }
                    pixmap.fillRectangle((x << 1), (y << 1), 2, 2);
                    // The accent letters C, A, X and R get no bevel; the other letters get a
                    // highlight on their top and left edges and a shadow on their right and bottom
                    // edges, but only where the neighbouring cell is empty.
                    if (p != 'C' && p != 'A' && p != 'X' && p != 'R') {
                        pixmap.setColor(highlight);
                        // For example, a cell at (1,1) with an empty cell above gets a highlight
                        // line from (2,2) to (3,2).
                        if (isTransparent(t, x, y - 1))
                            pixmap.drawLine((x << 1), (y << 1), (x << 1) + 2 - 1, (y << 1));
                        if (isTransparent(t, x - 1, y))
                            pixmap.drawLine((x << 1), (y << 1), (x << 1), (y << 1) + 2 - 1);
                        pixmap.setColor(shadow);
                        if (isTransparent(t, x + 1, y))
                            pixmap.drawLine((x << 1) + 2 - 1, (y << 1), (x << 1) + 2 - 1, (y << 1) + 2 - 1);
                        if (isTransparent(t, x, y + 1))
                            pixmap.drawLine((x << 1), (y << 1) + 2 - 1, (x << 1) + 2 - 1, (y << 1) + 2 - 1);
                    }
                }
            }
            Pixmap source = pixmap;
            // Nearest-neighbour filtering keeps the pixel art sharp; for example, at scale 2 the
            // image becomes 64x64 and hotspot (2,2) becomes (4,4).
            if (scale > 1) {
                Pixmap scaled = new Pixmap(source.getWidth() * scale, source.getHeight() * scale, Pixmap.Format.RGBA8888);
                scaled.setBlending(Pixmap.Blending.None);
                scaled.setFilter(Pixmap.Filter.NearestNeighbour);
                scaled.drawPixmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        0, 0, scaled.getWidth(), scaled.getHeight());
                source.dispose();
                source = scaled;
            }
            // A failed or null cursor is simply left out of the cache, so setCursorType later
            // falls back to the system cursor for that type.
            try {
                Cursor c = Gdx.graphics.newCursor(source, t.hotspotX * scale, t.hotspotY * scale);
                if (c != null) cursorCache.put(t, c);
            } catch (RuntimeException e) {
                Log.log("Custom cursor unavailable: " + t + ": " + e.getMessage());
            } finally {
                // The image is disposed on every path, whether creation succeeded or not.
                source.dispose();
            }
        }
        // Runs after the loop so that the first visible cursor is the pointer.
        setCursorType(CursorType.POINTER);
    }

    /**
     * The cursors are rebuilt only when the clamped scale actually changes; for example, resizing
     * from viewport scale 2.2 to 2.9 keeps scale 2 and returns early.
     */
    public void onResize(int width, int height) {
        if (!created) return;
        ViewportScaler viewport = new ViewportScaler();
        viewport.resize(width, height);
        if (scale == Math.max(1, Math.min(2, (int) viewport.scale))) return;
        // The type must be saved before dispose clears currentType, because createCursors always
        // resets the cursor to POINTER.
        CursorType saved = currentType;
        dispose();
        createCursors();
        if (saved != null) setCursorType(saved);
    }

    /**
     * Setting the same type twice is skipped, which avoids resetting the OS cursor on every frame.
     */
    public void setCursorType(CursorType cursorType) {
        if (!created || currentType == cursorType) return;
        Cursor c = cursorCache.get(cursorType);
        if (c == null) Gdx.graphics.setSystemCursor(cursorType.systemCursor);
        else Gdx.graphics.setCursor(c);
        currentType = cursorType;
    }

    /**
     * Cells outside the grid count as empty, so cells on the border still get bevel lines.
     */
    private static boolean isTransparent(CursorType t, int x, int y) {
        return x < 0 || y < 0 || x >= 16 || y >= 16 || t.pixelRows[y].charAt(x) == '.';
    }

    @Override
    public void dispose() {
        if (!created) return;
        // Switches to the system arrow first, so that none of the cached cursors is the active one
        // while it is being disposed.
        Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
        for (Cursor c : cursorCache.values()) c.dispose();
        cursorCache.clear();
        currentType = null;
        // Clearing the flag lets createCursors build the cursors again, as onResize relies on.
        created = false;
    }
}
