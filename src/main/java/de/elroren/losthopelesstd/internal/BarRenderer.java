/*
 * Draws health bars over damaged targets and progress bars over entries of a jobs map, in screen
 * space, using rectangles stretched from one white texture. resize must run before drawing so the
 * batch projection matches the coordinate space that viewport.mapVector produces. Each bar
 * projects a world point through the camera, maps it through the viewport, then stacks a shadow, a
 * track and a fill rectangle. renderBars opens and closes the batch once per frame, and drawBar
 * and drawProgressBar share the scratch vectors, so each projected point is only valid until the
 * next bar.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;
import java.util.Map;

public final class BarRenderer {
	/**
	 * Supplies progress bar values; a non-finite fraction skips the bar and any other value is
	 * clamped to 0..1 before drawing.
	 */
	public interface FractionSource { float getFraction(); }

	public final SpriteBatch batch = new SpriteBatch();
	public final Texture whiteTexture;
	/**
	 * Scratch vectors reused for every bar to avoid allocating per frame; their contents are
	 * overwritten by each drawBar or drawProgressBar call.
	 */
	private final Vector3 projected = new Vector3();
	private final Vector3 worldPosition = new Vector3();
	private static final Color shadowColor = Color.valueOf("080706dd");
	private static final Color trackColor = Color.valueOf("24130faa");
	private static final Color healthyColor = Color.valueOf("9aa25cff");
	private static final Color warningColor = Color.valueOf("c47b32ff");
	private static final Color criticalColor = Color.valueOf("a83224ff");

	private final ViewportScaler viewport = new ViewportScaler();

	/**
	 * A 1x1 white pixel tinted through the batch colour gives solid rectangles of any size;
	 * nearest filtering keeps the stretched edges hard, and the pixmap can be disposed once the
	 * texture has been created from it.
	 */
	public BarRenderer() {
		Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
		pixmap.setColor(Color.WHITE);
		pixmap.fill();
		whiteTexture = new Texture(pixmap);
		whiteTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		pixmap.dispose();
	}

	public final void resize(int width, int height) {
		viewport.resize(width, height);
		// Batch coordinates run from 0 to the viewport's scaled size, the same space the projected
		// bar positions are mapped into.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, viewport.scaledWidth, viewport.scaledHeight);
	}

	/**
	 * Health bars are drawn first and progress bars last, so progress bars sit on top; a null key
	 * in jobs stands for the castle.
	 */
	public final void renderBars(List<Combatant> combatants, List<Enemy> enemies, List<Soldier> soldiers, Vector3 castlePosition, float castleHealth, float castleMaxHealth, Camera camera, Map<Combatant, ? extends FractionSource> jobs) {
		batch.begin();
		// The castle bar appears only while it is damaged, as with every other health bar.
		if (castleHealth < castleMaxHealth) drawBar(castlePosition, castleHealth, castleMaxHealth, camera, 64, 6);
		for (Combatant combatant : combatants) {
			if (!combatant.isAlive() || combatant.getHealth() >= combatant.getMaxHealth()) continue;
			combatant.copyPosition(worldPosition);
			drawBar(worldPosition, combatant.getHealth(), combatant.getMaxHealth(), camera, 64, 6);
		}
		for (Enemy enemy : enemies) {
			if (!enemy.alive || enemy.health >= enemy.maxHealth) continue;
			enemy.getTopPoint(worldPosition);
			drawBar(worldPosition, enemy.health, enemy.maxHealth, camera, 38, 5);
		}
		for (Soldier soldier : soldiers) {
			if (!soldier.alive || soldier.health >= soldier.type.health) continue;
			soldier.getHeadPosition(worldPosition);
			drawBar(worldPosition, soldier.health, soldier.type.health, camera, 36, 5);
		}
		for (Map.Entry<Combatant, ? extends FractionSource> e : jobs.entrySet()) {
			Combatant c = e.getKey();
			if (c == null) {
				// A null job key is placed at the castle, but skipped once the castle has no
				// health left.
				if (castleHealth <= 0f) continue;
				worldPosition.set(castlePosition);
			}
			else {
				if (!c.isAlive()) continue;
				c.copyPosition(worldPosition);
			}
			drawProgressBar(worldPosition, e.getValue().getFraction(), camera);
		}
		batch.end();
	}

	private void drawBar(Vector3 position, float health, float maxHealth, Camera camera, int width, int height) {
		// Guards the health / maxHealth division below against a zero or negative maximum.
		if (maxHealth <= 0f) return;
		projected.set(position);
		camera.project(projected);
		viewport.mapVector(projected);
		// A depth outside 0..1 after camera.project means the point lies behind the camera or past
		// the far plane, so nothing is drawn.
		if (projected.z < 0f || projected.z > 1f) return;
		float fraction = MathUtils.clamp(health / maxHealth, 0f, 1f);
		// Centres the bar on the point with its bottom edge at the point, snapped to whole pixels;
		// for example projected.x 100.3 and width 64 give x = round(68.3) = 68.
		float x = Math.round(projected.x - width * 0.5f);
		float y = Math.round(projected.y);
		// The shadow is one pixel larger on every side, forming a border around the track.
		fillRect(x - 1, y - 1, width + 2, height + 2, shadowColor);
		fillRect(x, y, width, height, trackColor);
		// Example: width 38 at fraction 0.5 fills 19 pixels, while fraction 0.01 rounds to 0, so
		// the fill is skipped and only the track shows.
		float fillWidth = Math.round(width * fraction);
		if (fillWidth > 0) fillRect(x, y, fillWidth, height, colorFor(fraction));
	}

	private void drawProgressBar(Vector3 position, float fraction, Camera camera) {
		if (!Float.isFinite(fraction)) return;
		projected.set(position);
		camera.project(projected);
		viewport.mapVector(projected);
		if (projected.z < 0f || projected.z > 1f) return;
		// A fixed 48-pixel bar centred on the point (24 each side) and placed 8 pixels below it.
		float x = Math.round(projected.x - 24f);
		float y = Math.round(projected.y) - 8f;
		int width = 48;
		int height = 4;
		fillRect(x - 1, y - 1, width + 2, height + 2, shadowColor);
		fillRect(x, y, width, height, Palette.steel);
		float fillWidth = Math.round(width * MathUtils.clamp(fraction, 0f, 1f));
		if (fillWidth > 0) fillRect(x, y, fillWidth, height, Palette.cyan);
	}

	/**
	 * Thresholds are inclusive: 0.32 is critical, 0.5 is warning, 0.63 is healthy.
	 */
	private static Color colorFor(float fraction) {
		if (fraction <= 0.32f) return criticalColor;
		if (fraction <= 0.62f) return warningColor;
		return healthyColor;
	}

	private void fillRect(float x, float y, float width, float height, Color color) {
		batch.setColor(color);
		batch.draw(whiteTexture, x, y, width, height);
		// Resets the tint so later batch draws are not coloured by the last rectangle.
		batch.setColor(Color.WHITE);
	}
}
