/*
 * Draws the menu image scaled to fit and centred inside a given area, as a 3×3 grid of quads whose
 * outer vertices are fully transparent so the image fades out toward its border. drawFitted
 * computes the fitted bounds and rebuilds the shared vertex array through writeVertex only when
 * those bounds change, then submits it to the SpriteBatch. The texture is created with mipmaps in
 * the constructor and released by dispose.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Disposable;

public final class MenuArtRenderer implements Disposable {
    /**
     * Fractions of width and height where the grid lines fall; the inner stops set how wide the
     * faded border is.
     */
    private static final float[] uStops = {0.0f, 0.08f, 0.92f, 1.0f};
    private static final float[] vStops = {0.0f, 0.12f, 0.88f, 1.0f};
    private static final float whiteColor = Color.WHITE.toFloatBits();
    private static final float transparentColor = Color.toFloatBits(1.0f, 1.0f, 1.0f, 0.0f);

    private final Texture artTexture;
    /**
     * 180 = 9 quads × 4 vertices × 5 floats (x, y, packed color, u, v), the layout
     * SpriteBatch.draw takes.
     */
    private final float[] vertices = new float[180];
    /**
     * Starts at all zeros, and drawFitted always yields a positive size, so the first call always
     * builds the vertices.
     */
    private final Rectangle bounds = new Rectangle();

    MenuArtRenderer() {
        artTexture = new Texture(Gdx.files.internal("ui/lost-hopeless-td-menu-art.png"), true);
        artTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear);
    }

    final void drawFitted(SpriteBatch batch, float x, float y, float width, float height) {
        if (width <= 0f || height <= 0f) return;
        // Fit example: a 1600×900 texture in an 800×600 area gives artWidth = min(800, 1066.7) =
        // 800, artHeight = 450 and artY = y + 75.
        float aspectRatio = artTexture.getWidth() / (float) artTexture.getHeight();
        float artWidth = Math.min(width, height * aspectRatio);
        float artHeight = artWidth / aspectRatio;
        float artX = x + (width  - artWidth)  * 0.5f;
        float artY = y + (height - artHeight)  * 0.5f;
        // The cached vertices are reused while the fitted rectangle stays the same.
        if (bounds.x != artX || bounds.y != artY || bounds.width != artWidth || bounds.height != artHeight) {
            bounds.set(artX, artY, artWidth, artHeight);
            int vertexIndex = 0;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    vertexIndex = writeVertex(vertexIndex, col,     row);
                    vertexIndex = writeVertex(vertexIndex, col,     row + 1);
                    vertexIndex = writeVertex(vertexIndex, col + 1, row + 1);
                    vertexIndex = writeVertex(vertexIndex, col + 1, row);
                }
            }
        }
        batch.draw(artTexture, vertices, 0, vertices.length);
    }

    private int writeVertex(int vertexIndex, int col, int row) {
        float u = uStops[col];
        float v = vStops[row];
        vertices[vertexIndex] = bounds.x + u * bounds.width;
        vertices[vertexIndex + 1] = bounds.y + v * bounds.height;
        // Outer ring of vertices is transparent so the art fades out at its edges
        vertices[vertexIndex + 2] = (col == 0 || col == 3 || row == 0 || row == 3) ? transparentColor : whiteColor;
        vertices[vertexIndex + 3] = u;
        // v is flipped because texture v runs downward from the top of the image while vertex y
        // grows upward.
        vertices[vertexIndex + 4] = 1f - v;
        return vertexIndex + 5;
    }

    @Override
    public final void dispose() {
        artTexture.dispose();
    }
}
