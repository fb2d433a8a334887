/*
 * Lays out the high score screen in a fixed 1040 by 650 design space that is scaled down (never
 * up) to fit the window with a margin and centred. render draws the table, the detail panel for
 * the selected entry, scoring notes and two buttons, reading entries from the store and the
 * hovered row from the current mouse position. The static hit tests repeat the same scale and
 * centring maths on screen coordinates, so input code can test clicks without an instance; their
 * rectangles must stay equal to the ones render draws. selectedRow is owned by the caller and only
 * read here.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public final class HighScoreScreen {
	private final UiChrome chrome;
	/**
	 * Reused each frame; render installs it as the batch projection and leaves it there, replacing
	 * whatever projection the batch had before.
	 */
	private final Matrix4 uiMatrix = new Matrix4();

	HighScoreScreen(UiChrome chrome) { this.chrome = chrome; }

	public static boolean isBackHit(int screenX, int screenY, int screenWidth, int screenHeight) {
		// The back button spans x 24..204 and y 24..64 in design units, with y measured upward
		// from the bottom of the design area.
		return isHit(screenX, screenY, screenWidth, screenHeight, 24, 24, 180, 40);
	}

	/**
	 * Rows are 32 units tall and 34 apart, row 0 at y 526..558 down to row 9 at 220..252; a point
	 * in the gap, such as y 525, returns -1, and the result is not checked against how many
	 * entries exist.
	 */
	public static int rowIndexAt(int screenX, int screenY, int screenWidth, int screenHeight) {
		for (int row = 0; row < 10; row++) {
			if (isHit(screenX, screenY, screenWidth, screenHeight, 24, 526 - row * 34, 606, 32)) return row;
		}
		return -1;
	}

	public static boolean isReportButtonHit(int screenX, int screenY, int screenWidth, int screenHeight) {
		return isHit(screenX, screenY, screenWidth, screenHeight, 646, 24, 370, 40);
	}

	public final void render(SpriteBatch batch, Texture whiteTexture, PixelFont textRenderer,
		HighscoreStore store, int selectedRow, int screenWidth, int screenHeight, ViewportScaler viewport) {
		float uiWidth = 1040, uiHeight = 650;
		// Example: a 1280 by 720 window gives scale min(1, 1248/1040, 688/650) = 1, so offsetX =
		// (1280 - 1040) / 2 = 120 and offsetY = (720 - 650) / 2 = 35.
		float scale = computeScale(screenWidth, screenHeight);
		float offsetX = (screenWidth / scale - uiWidth) * 0.5f, offsetY = (screenHeight / scale - uiHeight) * 0.5f;
		// Starting the orthographic view at minus the offsets puts design coordinate (0, 0) at the
		// centred corner of the window.
		batch.setProjectionMatrix(uiMatrix.setToOrtho2D(-offsetX, -offsetY, screenWidth / scale, screenHeight / scale));

		// The background fills the whole visible area, including the margins outside the design
		// rectangle.
		fillRect(batch, whiteTexture, -offsetX, -offsetY, screenWidth / scale, screenHeight / scale, Palette.background);
		chrome.drawPanel(batch, whiteTexture, 0, 0, uiWidth, uiHeight, Palette.panelDark);
		textRenderer.drawText(batch, "HIGHSCORES", 24, 620, 3, Palette.accent);
		textRenderer.drawText(batch, "LOCAL TOP 10 / SELECT A RUN, THEN VIEW ITS RUN REPORT", 24, 588, 2, Palette.textDim);
		fillRect(batch, whiteTexture, 24, 574, uiWidth - 48, 1, Palette.lineGray);
		String[] headers = { "RK", "SCORE", "WAVE", "KILLS", "STRUCT / UNITS" };
		// Column start x for each header; a column's right edge is the next column's start, and
		// the last column ends at 622.
		int[] columns = { 36, 90, 250, 334, 440 };
		for (int i = 0; i < headers.length; i++) textRenderer.drawText(batch, headers[i], columns[i], 568, 1, Palette.cyan);

		List<HighscoreEntry> entries = store.getEntries();
		// Hover uses the same hit test as clicks, so the highlighted row is the one a click would
		// select.
		int hoveredRow = rowIndexAt(viewport.mapX(Gdx.input.getX()), viewport.mapY(Gdx.input.getY()), screenWidth, screenHeight);
		for (int row = 0; row < entries.size(); row++) {
			HighscoreEntry entry = entries.get(row);
			int y = 526 - row * 34;
			// The selected colour wins over the hover colour when both apply to the same row.
			fillRect(batch, whiteTexture, 24, y, 606, 32, row == selectedRow ? Palette.blueSteel : (row == hoveredRow ? Palette.blueSteelLit : Palette.steel));
			if (row == selectedRow) fillRect(batch, whiteTexture, 24, y, 3, 32, Palette.cyan);
			String[] values = { Integer.toString(row + 1), formatNumber(entry.getTotalPoints()), Integer.toString(entry.wave), formatNumber(entry.kills), entry.buildings + " / " + entry.units };
			for (int column = 0; column < values.length; column++) {
				int right = column + 1 < columns.length ? columns[column + 1] : 622;
				// Example: column 0 spans 36..90 and leaves 46 units for text; column 4 spans
				// 440..622 and leaves 174.
				int allowedWidth = right - columns[column] - 8;
				// Shrink the text when it does not fit the column at normal size.
				int textScale = PixelFont.textWidth(values[column], 2) > allowedWidth ? 1 : 2;
				textRenderer.drawText(batch, values[column], columns[column], y + 23, textScale, column == 1 ? Palette.accent : Palette.textLight);
			}
		}
		// A load error replaces the empty-list message; the two are never shown together.
		if (store.loadError != null) {
			textRenderer.drawText(batch, store.loadError, 24, 520, 1, Palette.alert);
		} else if (entries.isEmpty()) {
			textRenderer.drawText(batch, "NO FINISHED RUNS YET", 36, 526, 2, Palette.textLight);
			textRenderer.drawText(batch, "YOUR NEXT LAST STAND STARTS THE LIST.", 36, 492, 1, Palette.textDim);
		}
		if (!entries.isEmpty()) {
			// Clamps selectedRow into range, so -1 shows the first entry and 15 with 10 entries
			// shows the last.
			HighscoreEntry entry = entries.get(Math.max(0, Math.min(entries.size() - 1, selectedRow)));
			float detailX = 646;
			fillRect(batch, whiteTexture, detailX, 218, 370, 352, Palette.steel);
			textRenderer.drawText(batch, "RUN DETAILS", detailX + 16, 546, 2, Palette.cyan);
			textRenderer.drawText(batch, formatRunDate(entry), detailX + 16, 518, 1, Palette.textDim);
			textRenderer.drawText(batch, "MAP SIZE " + entry.describeMapSize(), detailX + 16, 500, 1, Palette.cyan);
			textRenderer.drawText(batch, "RUN " + formatNumber(entry.getCombatPoints()) + " + BONUS " + formatNumber(entry.getEconomyPoints()), detailX + 16, 482, 1, Palette.cyan);
			String[] labels = { "WAVES", "KILLS", "GOLD", "RESOURCES", "STRUCTURES", "ARMY", "PRODUCTION" };
			// Values must stay in the same order as labels, since both arrays are indexed
			// together.
			long[] values = { entry.wavePoints, entry.killPoints, entry.goldPoints, entry.resourcePoints, entry.buildingPoints, entry.unitPoints, entry.productionPoints };
			for (int i = 0; i < labels.length; i++) {
				int y = 460 - i * 24;
				textRenderer.drawText(batch, labels[i], detailX + 16, y, 2, Palette.textDim);
				String value = formatNumber(values[i]);
				// Long values drop to scale 1, and every value is right-aligned to detailX + 354.
				int textScale = value.length() > 12 ? 1 : 2;
				textRenderer.drawText(batch, value, detailX + 354 - PixelFont.textWidth(value, textScale), y, textScale, Palette.textLight);
			}
			fillRect(batch, whiteTexture, detailX + 16, 298, 338, 1, Palette.lineGray);
			textRenderer.drawText(batch, "TOTAL", detailX + 16, 276, 2, Palette.accent);
			String total = formatNumber(entry.getTotalPoints());
			textRenderer.drawText(batch, total, detailX + 354 - PixelFont.textWidth(total, 2), 276, 2, Palette.accent);
			textRenderer.drawText(batch, "SURVIVED: " + entry.buildings + " STRUCTURES / " + entry.units + " UNITS", detailX + 16, 244, 1, Palette.textDim);
			// Entries without a report, or with one that fails isValid, are shown as score data
			// only.
			boolean hasReport = entry.report != null && entry.report.isValid();
			textRenderer.drawText(batch, hasReport ? "FULL RUN REPORT AVAILABLE" : "OLDER ENTRY / SCORE DATA ONLY", detailX + 16, 226, 1, hasReport ? Palette.cyan : Palette.textDim);
		}
		textRenderer.drawText(batch, "SCORING / WAVE: 1000  -  KILLS: ENEMY BASE REWARD X 10", 24, 178, 1, Palette.textDim);
		textRenderer.drawText(batch, "GOLD: 1 EACH  -  STORED RESOURCES: 2 EACH  -  NO ENERGY STOCK BONUS", 24, 158, 1, Palette.textDim);
		textRenderer.drawText(batch, "ASSETS: GOLD COST + 2 X RESOURCE COST; UPGRADES / RANKS: +25% PER LEVEL", 24, 138, 1, Palette.textDim);
		textRenderer.drawText(batch, "PRODUCTION: PAID QUEUED ASSETS  /  DEBUG RUNS ARE NOT RANKED", 24, 118, 1, Palette.textDim);
		fillRect(batch, whiteTexture, 24, 84, uiWidth - 48, 1, Palette.lineGray);
		boolean backHover = isBackHit(viewport.mapX(Gdx.input.getX()), viewport.mapY(Gdx.input.getY()), screenWidth, screenHeight);
		chrome.drawControl(batch, whiteTexture, 24, 24, 180, 40, backHover ? Palette.blueSteelLit : Palette.slateDim, backHover, Palette.cyan);
		textRenderer.drawText(batch, "BACK", 24 + (180 - PixelFont.textWidth("BACK", 2)) * 0.5f, 24 + (40 + PixelFont.charAdvance(2)) * 0.5f, 2, Palette.textLight);
		boolean hasSelectedEntry = !entries.isEmpty();
		// With no entries the report button is drawn greyed out and never shows hover.
		boolean reportHover = hasSelectedEntry && isReportButtonHit(viewport.mapX(Gdx.input.getX()), viewport.mapY(Gdx.input.getY()), screenWidth, screenHeight);
		chrome.drawControl(batch, whiteTexture, 646, 24, 370, 40, !hasSelectedEntry ? Palette.steelDim : (reportHover ? Palette.blueSteelLit : Palette.slateDim), reportHover, Palette.cyan);
		textRenderer.drawText(batch, "VIEW RUN REPORT", 646 + (370 - PixelFont.textWidth("VIEW RUN REPORT", 2)) * 0.5f, 24 + (40 + PixelFont.charAdvance(2)) * 0.5f, 2, hasSelectedEntry ? Palette.cyan : Palette.lineGray);
	}

	/**
	 * Locale.ROOT fixes the grouping separator to a comma regardless of the user's locale, for
	 * example 1234567 becomes "1,234,567".
	 */
	public static String formatNumber(long value) { return String.format(Locale.ROOT, "%,d", value); }

	static String formatRunDate(HighscoreEntry entry) {
		// Formats the completion time as an ISO date in the machine's default time zone, so the
		// same entry can show a different day on another machine.
		String date = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(entry.completedAt));
		String build = entry.build == null ? "UNKNOWN BUILD" : entry.build;
		return date + " / " + build;
	}

	/**
	 * Inverts render's transform: input y is flipped to count from the bottom, then the centring
	 * offset and scale are removed; edges count as hits.
	 */
	private static boolean isHit(int screenX, int screenY, int screenWidth, int screenHeight, float x, float y, float width, float height) {
		float scale = computeScale(screenWidth, screenHeight);
		float mouseX = (screenX - (screenWidth - 1040 * scale) * 0.5f) / scale;
		// Example at 1280 by 720 and scale 1: a click at (150, 650) gives mouseX 150 - 120 = 30
		// and mouseY 720 - 650 - 35 = 35, which lies inside the back button.
		float mouseY = (screenHeight - screenY - (screenHeight - 650 * scale) * 0.5f) / scale;
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	private static float computeScale(int screenWidth, int screenHeight) {
		float available = 32;
		// Leaves 32 units of margin in total and caps at 1; for example 800 by 600 gives
		// min(768/1040, 568/650) = about 0.738.
		return Math.min(1, Math.min((screenWidth - available) / 1040, (screenHeight - available) / 650));
	}

	private static void fillRect(SpriteBatch batch, Texture whiteTexture, float x, float y, float width, float height, Color color) {
		batch.setColor(color);
		batch.draw(whiteTexture, x, y, width, height);
		// Resets the tint so text and chrome drawn afterwards are not coloured by this rectangle.
		batch.setColor(Color.WHITE);
	}
}
