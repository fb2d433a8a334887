/*
 * Draws a fixed-size minimap panel through a SpriteBatch, tinting a white texture for every
 * rectangle, and maps points on it back to grid cells. Each render call reads the map's index
 * bounds and computes the cell size, storing them in fields. pickCell and the coordinate helpers
 * then use those fields, so they reflect the most recent render. Terrain is drawn row by row as
 * merged runs, followed by cliff corners, the cursor, three kinds of markers and a ray arrow.
 * Columns are mirrored, so higher columns appear further left, while rows grow upward.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

/** Draws the tactical minimap with terrain, units, the cursor cell and the camera ray arrow. */
public final class TacticalMapRenderer {
  /**
   * Panel colours come from Palette. The rest are eight-digit RGBA hex values, and those with an
   * alpha below ff draw translucent.
   */
  private static final Color panelColor = Palette.slate;
  private static final Color mapBackground = Palette.steel;
  private static final Color borderColor = Palette.lineGray;
  private static final Color titleColor = Palette.accent;
  private static final Color countColor = Palette.textDim;
  private static final Color tileDark = Color.valueOf("302f28ff");
  private static final Color tileEdge = Color.valueOf("3b352bff");
  private static final Color tileBrown = Color.valueOf("5a3218ff");
  private static final Color playerColor = Color.valueOf("d66f28ff");
  private static final Color lightTile = Color.valueOf("b8b8adff");
  private static final Color markerShadow = Color.valueOf("080807d8");
  private static final Color markerFill = Color.valueOf("c6c6b8ff");
  private static final Color unitShadow = Color.valueOf("031006e8");
  private static final Color unitColor = Color.valueOf("56d96cff");
  private static final Color hostileShadow = Color.valueOf("170606e8");
  private static final Color hostileColor = Color.valueOf("d23b28ff");
  private static final Color arrowShadow = Color.valueOf("041218e8");
  private static final Color arrowTip = Color.valueOf("7ce8ffff");
  private static final Color arrowColor = Color.valueOf("2fb8d8e4");
  private final UiChrome frame;
  /**
   * The defaults 18 to 107 cover 90 cells, and 90 cells of 2 px fill the 180 px map area; render
   * replaces all three values from the map before drawing.
   */
  private int minIndex = 18;
  private int maxIndex = 107;
  private float cellSize = 2f;

  TacticalMapRenderer(UiChrome frame) {
    this.frame = frame;
  }

  /**
   * Must be called while the batch is drawing, since SpriteBatch.draw requires it. A null map
   * draws nothing and leaves the stored bounds unchanged. Null or empty unit lists, a null cursor
   * and a null ray part are skipped.
   */
  public final void render(
      SpriteBatch batch,
      Texture whiteTexture,
      PixelFont font,
      TileMap map,
      List<Combatant> combatants,
      List<Soldier> soldiers,
      List<Enemy> enemies,
      GridCell cursor,
      Vector3 raycastOrigin,
      Vector3 raycastDirection) {
    if (map == null) return;
    minIndex = map.minBound;
    maxIndex = map.maxBound;
    // The map area is 180 px square, so a map size of 90 gives 2 px cells.
    cellSize = 180f / map.getSize();
    var enemyCount = 0;
    if (enemies != null)
      for (var enemy : enemies)
        if (enemy.alive) enemyCount++;
    // The panel spans x 18 to 224 and y 152 to 374. The one-pixel border lines below surround the
    // map area, which runs from x 31 to 211 and y 164 to 344.
    frame.drawPanel(batch, whiteTexture, 18f, 152f, 206f, 222f, panelColor);
    font.drawText(batch, "TACTICAL MAP", 28f, 362f, 1, titleColor);
    font.drawText(batch, "EN " + enemyCount, 176f, 362f, 1, countColor);
    drawRect(batch, whiteTexture, 30f, 163f, 182f, 1f, borderColor);
    drawRect(batch, whiteTexture, 30f, 344f, 182f, 1f, borderColor);
    drawRect(batch, whiteTexture, 30f, 163f, 1f, 182f, borderColor);
    drawRect(batch, whiteTexture, 211f, 163f, 1f, 182f, borderColor);
    drawRect(batch, whiteTexture, 31f, 164f, 180f, 180f, mapBackground);
    // Each row is drawn as horizontal runs of equal colour rather than one rectangle per cell.
    for (var y = minIndex; y <= maxIndex; y++) {
      Color runColor = null;
      int runStart = minIndex;
      // Running one column past maxIndex yields a null colour, which flushes the last run of the
      // row.
      for (var x = minIndex; x <= maxIndex + 1; x++) {
        // Priority is HQ, then spawn, then bridge, then plain terrain; cells without terrain give
        // null and show the background.
        Color nextColor =
            x <= maxIndex && map.hasTerrain(x, y)
                ? TileMap.isHq(x, y)
                    ? lightTile
                    : map.isSpawn(x, y)
                        ? tileBrown
                        : map.isBridge(x, y) ? tileEdge : tileDark
                : null;
        // Colours are compared by reference, which works because every value is one of the static
        // constants or null.
        if (nextColor == runColor) continue;
        // A run covers columns runStart to x - 1, and with mirroring its left edge belongs to its
        // highest column. Example with bounds 18..107 and 2 px cells: a run 18..20 flushed at x 21
        // starts at 31 + (108 - 21) * 2 = 205 and is 6 px wide, ending at 211.
        if (runColor != null)
          drawRect(
              batch,
              whiteTexture,
              31f + (maxIndex + 1 - x) * cellSize,
              164f + (y - minIndex) * cellSize,
              (x - runStart) * cellSize,
              cellSize,
              runColor);
        runStart = x;
        runColor = nextColor;
      }
      // Cliff cells are drawn over the terrain as quarter-cell squares. Bit 2 of the mask picks
      // the horizontal side and bit 1 the vertical side; other bits are ignored.
      for (var x = minIndex; x <= maxIndex; x++) {
        int mask = map.getCliffMask(x, y);
        if (mask == 0) continue;
        var sx = (mask & 2) != 0 ? 1 : -1;
        var sy = (mask & 1) != 0 ? 1 : -1;
        for (var xx = 0; xx < 2; xx++)
          for (var yy = 0; yy < 2; yy++) {
            // xx 0 is the left screen quarter with xshift 1 and xx 1 the right with -1; yy 0 is
            // the lower quarter with yshift -1 and yy 1 the upper with 1.
            var xshift = 1 - (xx << 1);
            var yshift = (yy << 1) - 1;
            // Each term is +1 or -1, so the sum is -2, 0 or 2. Only the one quarter that disagrees
            // on both axes is skipped, so every nonzero mask draws three quarters. Example mask 3:
            // sx and sy are 1, so the lower right quarter (-1 - 1 = -2) is left out.
            if (xshift * sx + yshift * sy < 0) continue;
            drawRect(
                batch,
                whiteTexture,
                gridToScreenX(x) + (xx - 1) * cellSize * 0.5f,
                164f + (y - minIndex + yy * 0.5f) * cellSize,
                cellSize * 0.5f,
                cellSize * 0.5f,
                tileEdge);
          }
      }
    }

    // The cursor is a 6 px square centred on its cell and, unlike the markers, is not clamped.
    if (cursor != null)
      drawRect(
          batch, whiteTexture, gridToScreenX(cursor.column) - 3f, gridToScreenY(cursor.row) - 3f, 6f, 6f, playerColor);
    // Combatants report grid coordinates directly. Soldiers and enemies below give world
    // positions, which are shifted by 63 on x and z into grid space.
    if (combatants != null && !combatants.isEmpty())
      for (var combatant : combatants)
        if (combatant.isAlive())
          drawMarker(
              batch,
              whiteTexture,
              clampX(gridToScreenX(combatant.getGridX())),
              clampY(gridToScreenY(combatant.getGridY())),
              5,
              markerShadow,
              markerFill);
    if (soldiers != null && !soldiers.isEmpty())
      for (var soldier : soldiers)
        if (soldier.alive)
          drawMarker(
              batch,
              whiteTexture,
              clampX(
                  gridToScreenX(soldier.position.x + 63f)),
              clampY(
                  gridToScreenY(soldier.position.z + 63f)),
              4,
              unitShadow,
              unitColor);

    // Enemy markers use a narrower clamp than clampX and clampY, which keeps them 1.5 px further
    // inside each edge.
    if (enemies != null && !enemies.isEmpty())
      for (var enemy : enemies)
        if (enemy.alive)
          drawMarker(
              batch,
              whiteTexture,
              MathUtils.clamp(
                  gridToScreenX(enemy.position.x + 63f), 33.5f, 208.5f),
              MathUtils.clamp(
                  gridToScreenY(enemy.position.z + 63f), 166.5f, 341.5f),
              5,
              hostileShadow,
              hostileColor);
    // The ray is intersected with the plane y = 0 at t = -origin.y / direction.y. Nearly
    // horizontal rays (|y| < 0.001) and hits behind the origin (t < 0) draw nothing. Example:
    // origin y 10 and direction y -0.5 give t 20.
    if (raycastOrigin != null && raycastDirection != null && !(Math.abs(raycastDirection.y) < 0.001f))
      if (!((-raycastOrigin.y / raycastDirection.y) < 0))
      {

        var hitx = raycastOrigin.x + (-raycastOrigin.y / raycastDirection.y) * raycastDirection.x;
        var hitz = raycastOrigin.z + (-raycastOrigin.y / raycastDirection.y) * raycastDirection.z;
        var x0 = gridToScreenX(hitx + 63f);
        var y0 = gridToScreenY(hitz + 63f);
        x0 = clampX(x0);
        y0 = clampY(y0);

        // x1, y1 is the map position of the ray origin, where the arrow starts; x0, y0 only
        // supplies its direction.
        var x1 = gridToScreenX(raycastOrigin.x + 63f);
        var y1 = gridToScreenY(raycastOrigin.z + 63f);
        x1 = clampX(x1);
        y1 = clampY(y1);

        var dx = (x0 - x1);
        var dy = (y0 - y1);
        var len = (float) Math.sqrt(dx * dx + dy * dy);
        // The shaft has a fixed 22 px length whatever the distance, clamped to the map. A 4 px
        // shadow sits under a 2 px line, and two head strokes reach 7 px back and 4 px to each
        // side. If both points land on the same spot, only the origin square is drawn.
        if (len > 0.001f) {
          dx /= len;
          dy /= len;
          var x2 = clampX(x1 + dx * 22f);
          var y2 = clampY(y1 + dy * 22f);
          drawSegment(batch, whiteTexture, x1, y1, x2, y2, 4f, arrowShadow);
          drawSegment(batch, whiteTexture, x1, y1, x2, y2, 2f, arrowColor);
          var headX = x2 - dx * 7f;
          var headY = y2 - dy * 7f;
          var px = -dy * 4f;
          var py = dx * 4f;
          drawSegment(batch, whiteTexture, x2, y2, headX + px, headY + py, 2f, arrowColor);
          drawSegment(batch, whiteTexture, x2, y2, headX - px, headY - py, 2f, arrowColor);
        }
        // The 5 px square at the origin sits on a 7 px shadow that shows one pixel on every side.
        drawRect(batch, whiteTexture, x1 - 2.5f - 1f, y1 - 2.5f - 1f, 7f, 7f, arrowShadow);
        drawRect(batch, whiteTexture, x1 - 2.5f, y1 - 2.5f, 5f, 5f, arrowTip);
      }

  }

  /**
   * Inverts gridToScreenX and gridToScreenY using the bounds and cell size stored by the last
   * render, so calls before any render use the defaults. screenY must be in the same
   * upward-growing space the panel is drawn in. Points outside the 180 px map square return null.
   */
  public final GridCell pickCell(int screenX, float screenY) {
    if (screenX < 31
        || screenX >= 211
        || screenY < 164f
        || (screenY >= 344f)) return null;
    // Example with bounds 18..107 and 2 px cells: screenX 31 gives column 107, screenX 210 gives
    // 107 - 89 = 18, and screenY 200 gives row 18 + 18 = 36.
    return new GridCell(
        MathUtils.clamp(maxIndex - (int) ((screenX - 31) / cellSize), minIndex, maxIndex),
        MathUtils.clamp(minIndex + (int) ((screenY - 164f) / cellSize), minIndex, maxIndex));
  }

  /**
   * With 2 px cells and the default bounds these limits equal the outermost cell centres: column
   * 107 maps to 32 and column 18 to 210.
   */
  private static float clampX(float v) {
    return MathUtils.clamp(v, 32f, 210f);
  }

  /**
   * Returns the cell centre on a mirrored axis, so column maxIndex maps to 31 + 0.5 * cellSize at
   * the left edge. The float argument lets fractional grid positions land between cells.
   */
  private float gridToScreenX(float world) {
    return 31f + (maxIndex - world + 0.5f) * cellSize;
  }

  private static float clampY(float v) {
    return MathUtils.clamp(v, 165f, 343f);
  }

  /**
   * Rows grow upward from 164, so row minIndex sits at the bottom with its centre half a cell up.
   */
  private float gridToScreenY(float world) {
    return 164f + (world - minIndex + 0.5f) * cellSize;
  }

  /**
   * The shadow is one pixel larger and shifted one pixel left and down, so it shows only along the
   * left and bottom edges of the fill.
   */
  private static void drawMarker(
      SpriteBatch batch,
      Texture whiteTexture,
      float x,
      float y,
      int size,
      Color shadow,
      Color fill) {
    var half = size * 0.5f;
    drawRect(batch, whiteTexture, x - half - 1f, y - half - 1f, size + 1f, size + 1f, shadow);
    drawRect(batch, whiteTexture, x - half, y - half, size, size, fill);
  }

  /**
   * The batch colour is reset to white afterwards so later draws are not tinted by it.
   */
  private static void drawRect(
      SpriteBatch batch, Texture texture, float x, float y, float width, float height, Color color) {
    batch.setColor(color);
    batch.draw(texture, x, y, width, height);
    batch.setColor(Color.WHITE);
  }

  /**
   * Draws a line as a rotated strip starting at x1. Its origin is the middle of its left edge, so
   * rotation pivots at the start point. Lowering y by half the thickness centres the strip on the
   * line. Only a one-texel region at the texture's corner is sampled, and segments of 0.001 px or
   * less are skipped.
   */
  private static void drawSegment(
      SpriteBatch batch,
      Texture texture,
      float x1,
      float y1,
      float x2,
      float y2,
      float thickness,
      Color color) {
    var dx = x2 - x1;
    var dy = y2 - y1;
    var len = (float) Math.sqrt(dx * dx + dy * dy);
    if (len <= 0.001f) return;
    var angle = MathUtils.atan2(dy, dx) * MathUtils.radiansToDegrees;
    batch.setColor(color);
    batch.draw(
        texture,
        x1,
        y1 - thickness * 0.5f,
        0f,
        thickness * 0.5f,
        len,
        thickness,
        1f,
        1f,
        angle,
        0,
        0,
        1,
        1,
        false,
        false);
    batch.setColor(Color.WHITE);
  }
}
