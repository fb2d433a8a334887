/*
 * Draws the new-run world-generation screen and hit-tests clicks on it, both inside a fixed
 * 1120x650 layout that is scaled and centred on the screen. render draws the seed field, four
 * less/more setting rows, a top-view preview of the generated map with a legend, and back/start
 * buttons. buttonAt maps a pointer through the same scale and margins to the button under it, so
 * both must keep identical rectangles. The preview is baked into a texture that is rebuilt only
 * when the input object or its revision changes, and that texture is held here until dispose.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;

public final class SetupScreen implements Disposable {
    public enum SetupButton {SEED, RANDOM_SEED, ISLANDS_LESS, ISLANDS_MORE, RESOURCES_LESS, RESOURCES_MORE,
            DOCKS_LESS, DOCKS_MORE, SIZE_LESS, SIZE_MORE, BACK, START}

    /**
     * lessButtons and moreButtons are parallel by index to each other and to the row names in
     * render; row i sits at y = 366 - i * 74 in layout units.
     */
    private static final SetupButton[] lessButtons = {SetupButton.SIZE_LESS, SetupButton.ISLANDS_LESS,
            SetupButton.RESOURCES_LESS, SetupButton.DOCKS_LESS};
    private static final SetupButton[] moreButtons = {SetupButton.SIZE_MORE, SetupButton.ISLANDS_MORE,
            SetupButton.RESOURCES_MORE, SetupButton.DOCKS_MORE};
    /**
     * lineColor paints platform tiles in the preview; dimColor paints cliff edges and bridges.
     */
    private static final Color lineColor = Color.valueOf("566168ff");
    private static final Color dimColor = Color.valueOf("a38d6cff");
    /**
     * Indexed by resource ordinal when marking deposits, and matched by position to the last four
     * legend entries.
     */
    private static final Color[] legendColors = {
            Color.valueOf("b5b5a1ff"), Color.valueOf("b97448ff"), Color.valueOf("b68bd6ff"), Color.valueOf("83ae70ff")
    };

    private final UiChrome frames;
    private final Matrix4 projection = new Matrix4();
    private Texture mapTexture;
    /**
     * cachedMap and cachedVersion record which input and revision mapTexture shows; cachedMap
     * starts null, so the first render always bakes the preview.
     */
    private MapSeedInput cachedMap;
    private int cachedVersion = -1;

    SetupScreen(UiChrome frames) {
        this.frames = frames;
    }

    /**
     * Takes y growing downward, removes the centring margin, divides by scale and flips y into
     * layout units. At 1168x698 the scale is 1 and both margins are 24, so a point at (48, 650)
     * becomes (24, 24), which lies in BACK.
     */
    public static SetupButton buttonAt(int physicalX, int physicalY, int screenWidth, int screenHeight) {
        float scale = computeScale(screenWidth, screenHeight);
        float x = (physicalX - (screenWidth - 1120f * scale) * 0.5f) / scale;
        float y = (screenHeight - physicalY - (screenHeight - 650f * scale) * 0.5f) / scale;
        // Checks run in order and the first matching rectangle wins; every rectangle is 36 units
        // tall.
        if (inside(x, y, 24, 498, 330)) {
            return SetupButton.SEED;
        }
        if (inside(x, y, 24, 448, 330)) {
            return SetupButton.RANDOM_SEED;
        }
        for (int index = 0; index < lessButtons.length; index++) {
            int top = 366 - index * 74;
            if (inside(x, y, 24, top, 40)) {
                return lessButtons[index];
            }
            if (inside(x, y, 314, top, 40)) {
                return moreButtons[index];
            }
        }
        if (inside(x, y, 24, 24, 180)) {
            return SetupButton.BACK;
        }
        if (inside(x, y, 900, 24, 196)) {
            return SetupButton.START;
        }
        // No button covers the point.
        return null;
    }

    public final void render(SpriteBatch batch, Texture white, PixelFont text, MapSeedInput input,
                             int screenWidth, int screenHeight, ViewportScaler scaler) {
        // Margins in layout units are added to the ortho projection's origin, so layout point (0,
        // 0) is the panel's bottom-left corner at any screen size.
        float scale = computeScale(screenWidth, screenHeight);
        float marginX = (screenWidth / scale - 1120f) * 0.5f;
        float marginY = (screenHeight / scale - 650f) * 0.5f;
        batch.setProjectionMatrix(projection.setToOrtho2D(-marginX, -marginY,
                screenWidth / scale, screenHeight / scale));
        // The background fill starts at the projection origin and spans the whole screen, margins
        // included.
        fillRect(batch, white, -marginX, -marginY, screenWidth / scale, screenHeight / scale, Palette.background);

        frames.drawPanel(batch, white, 0, 0, 1120f, 650f, Palette.panelDark);
        text.drawText(batch, "NEW RUN / WORLD GENERATION", 24, 622, 2, Palette.accent);
        text.drawText(batch, "CONFIGURE YOUR OUTPOST BEFORE DEPLOYMENT", 24, 594, 2, Palette.textDim);
        fillRect(batch, white, 24, 574, 1072, 1, Palette.lineGray);

        // Hover is worked out each frame from the live pointer, mapped through the scaler, with
        // the same hit test used for clicks.
        SetupButton hovered = buttonAt(scaler.mapX(Gdx.input.getX()), scaler.mapY(Gdx.input.getY()),
                screenWidth, screenHeight);
        text.drawText(batch, "WORLD SEED", 24, 554, 2, Palette.accent);
        frames.drawControl(batch, white, 24, 498, 330, 36,
                input.replaceOnType ? Palette.blueSteel : Palette.steel, input.editing, Palette.cyan);
        text.drawText(batch, input.input, 36, 523, 2, input.valid ? Palette.textLight : Palette.alert);
        // nanoTime divided by half a second alternates parity, so the caret shows for 0.5 s and
        // hides for 0.5 s, and only while editing outside replace mode.
        if (input.editing && !input.replaceOnType && (System.nanoTime() / 500_000_000L) % 2L == 0) {
            // Places the caret as if each character advances 12 units at text scale 2.
            fillRect(batch, white, 36 + input.cursor * 12, 507, 2, 18, Palette.cyan);
        }
        drawButton(batch, white, text, "RANDOM SEED", 24, 448, 330, hovered == SetupButton.RANDOM_SEED, true);

        // The row labels are built from copyClamped's result, not from the live settings object.
        MapSettings settings = input.generationSettings.copyClamped();
        String[] names = {"MAP SIZE", "ISLANDS", "RESOURCE DEPOSITS", "ENEMY ENTRY POINTS"};
        // Only the two named constants and 126 get a size word; any other size shows CUSTOM.
        String sizeName = settings.mapSize == MapSettings.SMALL_MAP_SIZE ? "SMALL"
                : settings.mapSize == MapSettings.MEDIUM_MAP_SIZE ? "MEDIUM"
                : settings.mapSize == 126 ? "LARGE" : "CUSTOM";
        String[] values = {
                sizeName + " / " + settings.mapSize + " X " + settings.mapSize,
                Integer.toString(settings.islandCount),
                settings.resourceFieldsPerType + " + HQ / TYPE",
                Integer.toString(settings.spawnDockCount)
        };
        for (int index = 0; index < lessButtons.length; index++) {
            int top = 366 - index * 74;
            text.drawText(batch, names[index], 24, top + 58, 2, Palette.accent);
            fillRect(batch, white, 72, top, 234, 36, Palette.steel);
            // 189 is the centre of the value box (72 + 234 / 2), so the text is centred there.
            text.drawText(batch, values[index], 189 - PixelFont.textWidth(values[index], 2) * 0.5f, top + 25, 2, Palette.textLight);
            SetupButton less = lessButtons[index];
            SetupButton more = moreButtons[index];
            drawButton(batch, white, text, "<", 24, top, 40, hovered == less, true);
            drawButton(batch, white, text, ">", 314, top, 40, hovered == more, true);
        }
        text.drawText(batch, "HQ RESOURCES GUARANTEED", 24, 112, 2, Palette.textDim);
        text.drawText(batch, "ISLANDS: TARGET COUNT", 24, 94, 2, Palette.textDim);

        text.drawText(batch, "TOP VIEW / " + settings.mapSize + " X " + settings.mapSize, 400, 568, 2, Palette.cyan);
        // Rebuild only when a different input object is shown or its revision has moved on.
        if (cachedMap != input || cachedVersion != input.revision) {
            TileMap map = input.map;
            int size = map.getSize();
            int min = map.minBound;
            int max = map.maxBound;
            // Three texels per tile, so a 126-tile map bakes into a 378x378 pixmap.
            int texelsPerTile = 3;
            int textureSize = size * texelsPerTile;
            Pixmap pixmap = new Pixmap(textureSize, textureSize, Pixmap.Format.RGBA8888);
            pixmap.setColor(Palette.background);
            pixmap.fill();
            for (int column = min; column <= max; column++) {
                for (int row = min; row <= max; row++) {
                    // Bit 2 of the mask chooses the horizontal side and bit 1 the vertical side; a
                    // zero mask draws no cliff.
                    int mask = map.getCliffMask(column, row);
                    if (mask != 0) {
                        pixmap.setColor(dimColor);
                        int horizontal = (mask & 2) != 0 ? 1 : -1;
                        int vertical = (mask & 1) != 0 ? 1 : -1;
                        // fill the half of the tile on the side the mask points to
                        for (int i = 0; i < texelsPerTile; i++) {
                            for (int j = 0; j < texelsPerTile; j++) {
                                // Measured from the centre texel (1, 1): with mask 3 both signs
                                // are +1, so texels with i + j <= 2 are filled, six of nine,
                                // forming the triangle toward low i and j.
                                int distance = (1 - i) * horizontal + (1 - j) * vertical;
                                if (distance >= 0) {
                                    // Column max maps to pixmap x 0 and row max to pixmap y 0,
                                    // mirroring tile order on both axes.
                                    pixmap.drawPixel((max - column) * texelsPerTile + i,
                                            (max - row) * texelsPerTile + j);
                                }
                            }
                        }
                    }
                    // Terrain is filled after the cliff texels of the same tile, so it covers
                    // them.
                    if (map.hasTerrain(column, row)) {
                        pixmap.setColor(map.isBridge(column, row) ? dimColor : lineColor);
                        pixmap.fillRectangle((max - column) * texelsPerTile, (max - row) * texelsPerTile,
                                texelsPerTile, texelsPerTile);
                    }
                }
            }
            // Markers go in a second pass so that later tiles cannot paint over a marker larger
            // than its own tile.
            for (int column = min; column <= max; column++) {
                for (int row = min; row <= max; row++) {
                    Resource resource = map.getResource(column, row);
                    if (resource != null || TileMap.isHq(column, row) || map.isSpawn(column, row)) {
                        // Spawns get 5x5 markers and others 3x3; the offset (5 - 3) / 2 = 1
                        // centres a 5x5 marker over its 3x3 tile.
                        int markerSize = map.isSpawn(column, row) ? 5 : 3;
                        // HQ beats spawn, which beats resource; the legendColors branch is reached
                        // only when resource is non-null, because of the condition above.
                        pixmap.setColor(TileMap.isHq(column, row) ? Palette.cyan
                                : map.isSpawn(column, row) ? Palette.alert : legendColors[resource.ordinal()]);
                        pixmap.fillRectangle((max - column) * texelsPerTile - (markerSize - texelsPerTile) / 2,
                                (max - row) * texelsPerTile - (markerSize - texelsPerTile) / 2,
                                markerSize, markerSize);
                    }
                }
            }
            // A new texture is made only when none exists or the size changed; otherwise the
            // pixmap is uploaded into the existing one.
            if (mapTexture == null || mapTexture.getWidth() != textureSize) {
                if (mapTexture != null) {
                    mapTexture.dispose();
                }
                mapTexture = new Texture(pixmap);
                mapTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            } else {
                mapTexture.draw(pixmap, 0, 0);
            }
            // The texture was already filled from the pixmap, so the pixmap can be released here.
            pixmap.dispose();
            cachedMap = input;
            cachedVersion = input.revision;
        }
        // A 2-unit grey border framing the 450x450 preview.
        fillRect(batch, white, 398, 96, 454, 454, Palette.lineGray);
        // Reset the tint so the preview texture draws with its own colours.
        batch.setColor(Color.WHITE);
        batch.draw(mapTexture, 400, 98, 450, 450);

        String[] legendNames = {"HQ", "ENTRY POINT", "PLATFORM", "BRIDGE",
                "SCRAP", "IRON", "OIL", "CONCRETE"};
        // Parallel by index to legendNames.
        Color[] legendSwatches = {
                Palette.cyan, Palette.alert, lineColor, dimColor,
                legendColors[0], legendColors[1], legendColors[2], legendColors[3]
        };
        text.drawText(batch, "MAP LEGEND", 884, 548, 2, Palette.accent);
        for (int index = 0; index < legendNames.length; index++) {
            float legendY = 502 - index * 34;
            fillRect(batch, white, 884, legendY, 12, 12, legendSwatches[index]);
            text.drawText(batch, legendNames[index], 908, legendY + 13, 2, Palette.textLight);
        }
        if (input.valid) {
            text.drawText(batch, input.islandTiles + " TILES / " + input.fieldTiles
                    + " DEPOSITS / " + input.map.spawnDocks.size() + " ENTRIES", 400, 88, 2, Palette.textDim);
        } else {
            text.drawText(batch, "INVALID SEED / ENTER A SIGNED 64-BIT NUMBER", 400, 88, 2, Palette.alert);
        }

        fillRect(batch, white, 24, 72, 1072, 1, Palette.lineGray);
        drawButton(batch, white, text, "BACK", 24, 24, 180, hovered == SetupButton.BACK, true);
        // The disabled look is drawing only; buttonAt still returns START whatever input.valid is.
        drawButton(batch, white, text, "START RUN", 900, 24, 196, hovered == SetupButton.START, input.valid);
    }

    /**
     * Disabled buttons use steelDim and dim text; enabled ones use blueSteelLit when hovered and
     * slateDim otherwise. The accent marks show only when hovered and enabled, and the label is
     * centred across the width.
     */
    private void drawButton(SpriteBatch batch, Texture white, PixelFont text, String label,
                            float x, float y, float width, boolean hovered, boolean enabled) {
        frames.drawControl(batch, white, x, y, width, 36,
                enabled ? (hovered ? Palette.blueSteelLit : Palette.slateDim) : Palette.steelDim,
                hovered && enabled, Palette.cyan);
        text.drawText(batch, label, x + (width - PixelFont.textWidth(label, 2)) * 0.5f, y + 25,
                2, enabled ? Palette.textLight : Palette.textDim);
    }

    /**
     * Fits the layout with a 24-unit margin on each side, capped at 1.25 and floored at 0.10. At
     * 1920x1080 the ratios are 1.67 and 1.59, so the cap gives 1.25. At 800x600 they are 0.67 and
     * 0.85, giving 0.67.
     */
    private static float computeScale(int screenWidth, int screenHeight) {
        return Math.max(0.10f, Math.min(1.25f, Math.min((screenWidth - 48f) / 1120f,
                (screenHeight - 48f) / 650f)));
    }

    /**
     * Half-open on both axes, with a fixed height of 36, so touching buttons never both match.
     */
    private static boolean inside(float x, float y, float left, float bottom, float width) {
        return x >= left && x < left + width && y >= bottom && y < bottom + 36;
    }

    private static void fillRect(SpriteBatch batch, Texture white, float x, float y,
                                 float width, float height, Color color) {
        batch.setColor(color);
        batch.draw(white, x, y, width, height);
        // Restore white so later draws are not tinted.
        batch.setColor(Color.WHITE);
    }

    /**
     * Only the preview texture belongs to this screen; the chrome passed in is not released here.
     */
    public final void dispose() {
        if (mapTexture != null) {
            mapTexture.dispose();
        }
    }
}
