/*
 * Draws flat circles just above y 0 as line segments with twelve short inward ticks, for any
 * number of rings drawn between begin and end. begin turns on depth testing with LEQUAL, stops
 * depth writes, enables alpha blending and opens the line batch. end closes the batch, restores
 * depth writes, disables blending and sets the depth function back to LESS. The start and end
 * vectors are scratch space shared by both draw helpers.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

/** Draws thin translucent ground rings with a ShapeRenderer. */
public final class RingDebugRenderer {
	public final ShapeRenderer shapes = new ShapeRenderer();
	private final Vector3 start = new Vector3();
	private final Vector3 end = new Vector3();

	/** Starts a translucent line pass; callers draw any number of rings before {@link #end}. */
	public final void begin(Camera camera) {
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		// With depth writes off, existing geometry still hides the translucent lines, but the
		// lines do not occlude each other.
		Gdx.gl.glDepthMask(false);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		Gdx.gl.glLineWidth(1f);
		shapes.setProjectionMatrix(camera.combined);
		shapes.begin(ShapeRenderer.ShapeType.Line);
	}

	/** Draws the ring outline plus short radial ticks along its inner edge. */
	public final void drawCircle(float centerX, float centerZ, float radius, Color color) {
		if (radius <= 0f) return;
		shapes.setColor(color);
		drawOuterRing(centerX, centerZ, radius);
		drawInnerRing(centerX, centerZ, radius);
	}

	/** Ends the line pass and resets depth and blend state. */
	public final void end() {
		shapes.end();
		Gdx.gl.glLineWidth(1f);
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glDisable(GL20.GL_BLEND);
		Gdx.gl.glDepthFunc(GL20.GL_LESS);
	}

	private void drawOuterRing(float centerX, float centerZ, float radius) {
		final int SEGMENTS = 96;
		// Every ring point uses this fixed height, and drawInnerRing repeats the same value.
		final float Y = 0.105f;
		for (int segment = 0; segment < SEGMENTS; ++segment) {
			float from = segment / (float) SEGMENTS * MathUtils.PI2;
			float to = (segment + 1) / (float) SEGMENTS * MathUtils.PI2;
			start.set(centerX + MathUtils.cos(from) * radius, Y, centerZ + MathUtils.sin(from) * radius);
			end.set(centerX + MathUtils.cos(to) * radius, Y, centerZ + MathUtils.sin(to) * radius);
			shapes.line(start, end);
		}
	}

	private void drawInnerRing(float centerX, float centerZ, float radius) {
		final int SPOKES = 12;
		final float INNER_STEP = 0.12f;
		// Ticks run from 0.12 inside the radius out to it; for radii under 0.12 they start at the
		// centre.
		float innerRadius = Math.max(0f, radius - INNER_STEP);
		for (int spoke = 0; spoke < SPOKES; ++spoke) {
			float angle = spoke / (float) SPOKES * MathUtils.PI2;
			float cos = MathUtils.cos(angle);
			float sin = MathUtils.sin(angle);
			start.set(centerX + cos * innerRadius, 0.105f, centerZ + sin * innerRadius);
			end.set(centerX + cos * radius, 0.105f, centerZ + sin * radius);
			shapes.line(start, end);
		}
	}
}
