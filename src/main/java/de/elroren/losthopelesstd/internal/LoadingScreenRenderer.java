/*
 * Draws one frame of the loading screen on each call: it sizes a scaled viewport to the window and
 * clears the screen, then draws a twinkling starfield and a progress bar with the shape renderer,
 * then the title, the "LOADING" label and the percentage with the pixel font. The renderer, batch,
 * font, projection matrix and scratch colour are created once and reused every frame, so dispose
 * must be called once when the screen is no longer drawn.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

public final class LoadingScreenRenderer {
    private final ShapeRenderer shapes = new ShapeRenderer();
    private final SpriteBatch batch = new SpriteBatch();
    private final PixelFont font = new PixelFont();
    private final Matrix4 projection = new Matrix4();
    private final Color tmpColor = new Color();
    private final ViewportScaler viewport = new ViewportScaler();

    public void render(TimeScaleTimer timer) {
        viewport.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        int width = viewport.scaledWidth, height = viewport.scaledHeight;
        projection.setToOrtho2D(0, 0, width, height);
        // The GL viewport covers the full backbuffer in real pixels while the projection uses the
        // scaled size, so scaled units stretch over the whole window.
        HdpiUtils.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glClearColor(0.018f, 0.028f, 0.036f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // The bar is at most 240 units wide or 40% of the width; for width 400 it is 160 wide and
        // starts at x 120, so it is centred.
        float barWidth = Math.min(240f, width * 0.4f);
        float barX = (width - barWidth) * 0.5f;
        float fade = timer.getFadeOut();
        shapes.setProjectionMatrix(projection);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        // The 48 star positions come from fixed modular arithmetic, so they are the same every
        // frame; for example, star 1 sits at 468/1009 of the width.
        for (int i = 0; i < 48; i++) {
            float sx = (float) ((i * 397 + 71) % 1009) / 1009f * width;
            float sy = (float) ((i * 239 + 113) % 719) / 719f * height;
            // Alpha swings between 0.11 and 0.25, and adding i to the phase keeps the stars from
            // pulsing in step.
            float twinkle = 0.18f + 0.07f * MathUtils.sin(timer.progress * 0.8f + i);
            shapes.setColor(0.42f, 0.61f, 0.66f, twinkle);
            // Every seventh star, from star 0 on, is two units wide.
            shapes.rect(sx, sy, (i % 7 == 0) ? 2f : 1f, 1f);
        }
        shapes.setColor(0.2f, 0.27f, 0.29f, fade * 0.6f);
        shapes.rect(barX, 66f, barWidth, 3f);
        shapes.setColor(Palette.cyan.r, Palette.cyan.g, Palette.cyan.b, fade * 0.7f);
        // The filled part is timer.speed times the track width, so a value of 0.5 fills half the
        // track.
        shapes.rect(barX, 66f, barWidth * timer.speed, 3f);
        shapes.end();
        batch.setProjectionMatrix(projection);
        batch.begin();
        String title = "STUDIO.EXAMPLE PRESENTS";
        font.drawText(batch, title, (width - PixelFont.textWidth(title, 2)) * 0.5f, height * 0.56f,
                2, tmpColor.set(Palette.cyan.r, Palette.cyan.g, Palette.cyan.b, timer.getBlend()));
        // Reusing tmpColor works because the SpriteBatch copies the colour when drawText sets it.
        tmpColor.set(Palette.textDim.r, Palette.textDim.g, Palette.textDim.b, fade);
        font.drawText(batch, "LOADING", barX, 82, 1, tmpColor);
        // The percentage is right-aligned to the bar's end by subtracting its measured width.
        String pct = Math.round(timer.speed * 100) + "%";
        font.drawText(batch, pct, barX + barWidth - PixelFont.textWidth(pct, 1), 82, 1, tmpColor);
        batch.end();
    }

    public void dispose() {
        shapes.dispose();
        batch.dispose();
        // Releases the font's one-pixel texture, which the font itself holds as a public field.
        font.texture.dispose();
    }
}
