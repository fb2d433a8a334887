/*
 * Draws a two-pane report of a finished run from a ReportBuilder and turns clicks and wheel events
 * into tab, selection and scroll changes. render stores the run and the panel rectangle each
 * frame, rebuilds the score row order if needed, clamps the selection and then draws tabs, panes,
 * rows, the total box, the inspector and both scrollbars. Every hit test in onScroll, onTouch and
 * isOverClickable derives its geometry from the bounds and tab of the last render, so input is
 * ignored until render has run once. Scroll offsets, selections and detail offsets are kept per
 * tab in arrays indexed by ordinal, and the right pane's wrapped lines are cached until the
 * selection or width changes.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RunScorePanel {
    /**
     * Title labels the tab button and the left pane header; hint is drawn right-aligned in that
     * header and becomes the label of the fallback inspector line.
     */
    enum Tab {
        ENEMIES("Enemies", "Kills"),
        TOWERS("Towers", "Remaining"),
        BUILDINGS("Buildings", "Remaining"),
        UNITS("Units", "Remaining"),
        PRODUCTION("Production", "Queued"),
        SCORE("Score", "Points");

        final String title;
        final String hint;

        Tab(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }
    }
     // Score rows with these labels are listed first, in this order
     private static final String[] summaryLabels = {"Run score", "Waves", "Kills", "End bonus", "Gold", "Resources", "Structures", "Army", "Production"};

    private final Rectangle bounds = new Rectangle();
    /**
     * Per-tab row offset of the left list, indexed by Tab ordinal and clamped on every read by
     * scrollOffset.
     */
    private final int[] scrollOffsets = new int[Tab.values().length];
    /**
     * For the SCORE tab this holds an index into run.score, not into scoreRows, so the total row
     * can be selected although it is not listed.
     */
    private final int[] selectedRows = new int[Tab.values().length];
    private final int[] detailScrollOffsets = new int[Tab.values().length];
    /**
     * Cache key for inspectLines, compared by object identity together with inspectWidth.
     */
    private ReportBuilder.Row selectedEntry;
    private int inspectWidth;
    private final List<ReportBuilder.Row> inspectLines = new ArrayList<>();
    /**
     * Display order of run.score indexes on the SCORE tab, summary labels first and the total row
     * excluded.
     */
    private final List<Integer> scoreRows = new ArrayList<>();
    /**
     * The run.score list that scoreRows was built from, compared by identity to notice a new
     * report.
     */
    private List<ReportBuilder.Row> scoreSource;
    /**
     * Each of these is -1 while the score list has no row with that label.
     */
    private int totalScoreIndex = -1;
    private int runScoreIndex = -1;
    private int endBonusIndex = -1;
    private Tab tab = Tab.ENEMIES;
    private ReportBuilder run;

    RunScorePanel() {}

    /**
     * Does nothing while no run has been rendered; otherwise returns to the ENEMIES tab with
     * scrolls and selections zeroed, and the next render rebuilds score rows because scoreSource
     * is null.
     */
    public final void reset() {
        if (run == null) {
            return;
        }
        run = null;
        selectedEntry = null;
        inspectLines.clear();
        scoreSource = null;
        scoreRows.clear();
        totalScoreIndex = -1;
        tab = Tab.ENEMIES;
        Arrays.fill(scrollOffsets, 0);
        Arrays.fill(selectedRows, 0);
        Arrays.fill(detailScrollOffsets, 0);
    }

    /**
     * Returns the raw list for the active tab; on the SCORE tab this is the unordered run.score,
     * which selectedRows and the total index address directly.
     */
    private List<ReportBuilder.Row> currentList() {
        return switch (tab) {
            case ENEMIES -> run.enemies;
            case TOWERS -> run.towers;
            case BUILDINGS -> run.buildings;
            case UNITS -> run.units;
            case PRODUCTION -> run.production;
            case SCORE -> run.score;
        };
    }

    private Rectangle tabBounds(int index) {
        // Six tabs with five 8-pixel gaps fill the width exactly, since 6 * (W - 40) / 6 + 40 = W;
        // for W = 640 each tab is 100 wide and the last starts at x + 540.
        float width = (bounds.width - 40f) / 6f;
        return new Rectangle(bounds.x + index * (width + 8f), bounds.y + bounds.height - 32f, width, 32f);
    }

    private Rectangle paneBounds(boolean right) {
        // The left pane takes 53% of the width minus a 14-pixel gutter, floored; for W = 640 it is
        // floor(626 * 0.53) = 331 wide and the right pane starts at x + 345 with width 295. The 44
        // pixels taken from the height leave room for the 32-pixel tab strip.
        float split = (float) Math.floor((bounds.width - 14f) * 0.53f);
        return new Rectangle(
                right ? bounds.x + split + 14f : bounds.x,
                bounds.y,
                right ? bounds.width - split - 14f : split,
                bounds.height - 44f
        );
    }

    private Rectangle listBounds(boolean right) {
        Rectangle pane = paneBounds(right);
        // On the SCORE tab with a total row, the list is raised by the header height so the total
        // box fits at pane.y + 32 beneath it.
        int header = !right && tab == Tab.SCORE && totalScoreIndex >= 0 ? headerHeight() : 0;
        return new Rectangle(
                pane.x + 6f,
                pane.y + 32f + header,
                pane.width - 52f,
                Math.max(0f, pane.height - (right ? 106f : 68f) - header)
        );
    }

    private Rectangle scoreListBounds() {
        Rectangle pane = paneBounds(false);
        // Same slot the list gave up in listBounds, less a 6-pixel margin: 42 or 58 pixels high.
        return new Rectangle(pane.x + 6f, pane.y + 32f, pane.width - 12f, headerHeight() - 6f);
    }

    private int headerHeight() {
        // Panes shorter than 360 pixels get the smaller total box, and on the SCORE tab also
        // 20-pixel rows instead of 28.
        return paneBounds(false).height < 360f ? 48 : 64;
    }

    private int lineHeight() {
        return tab == Tab.SCORE && paneBounds(false).height < 360f ? 20 : 28;
    }

    private void refreshScoreRows() {
        // Skips the rebuild while the same list is shown and the row count still matches; with 12
        // score rows and a total present, 11 listed rows plus 1 equal 12.
        if (scoreSource == run.score && scoreRows.size() + (totalScoreIndex >= 0 ? 1 : 0) == run.score.size()) {
            return;
        }
        scoreSource = run.score;
        scoreRows.clear();
        totalScoreIndex = findRowIndex("Total score");
        runScoreIndex = findRowIndex("Run score");
        endBonusIndex = findRowIndex("End bonus");

        // findRowIndex returns the first case-insensitive match, so of two rows with a summary
        // label only the first is pulled forward; the second pass lists the other in its original
        // place.
        for (String label : summaryLabels) {
            int index = findRowIndex(label);
            if (index >= 0) {
                scoreRows.add(index);
            }
        }
        // The total score is drawn in its own box above the list
        for (int i = 0; i < run.score.size(); i++) {
            if (i != totalScoreIndex && !scoreRows.contains(i)) {
                scoreRows.add(i);
            }
        }
        // Runs only on rebuild, so the user's later choice survives frames; the default is the
        // total, then the run score, then row 0.
        selectedRows[Tab.SCORE.ordinal()] = totalScoreIndex >= 0 ? totalScoreIndex : Math.max(0, runScoreIndex);
    }

    private int findRowIndex(String label) {
        for (int i = 0; i < run.score.size(); i++) {
            if (label.equalsIgnoreCase(run.score.get(i).label)) {
                return i;
            }
        }
        return -1;
    }

    private int visibleRowCount(boolean right) {
        // Rows that fit completely, at least one; a 300-pixel list of 28-pixel rows shows 10. The
        // right pane always uses 22-pixel lines.
        return Math.max(1, (int) (listBounds(right).height / (right ? 22 : lineHeight())));
    }

    private Rectangle scrollButtonBounds(boolean right, boolean up) {
        Rectangle pane = paneBounds(right);
        Rectangle list = listBounds(right);
        // The button whose flag is up sits at the bottom edge of the list and is the one that
        // increases the offset; the other sits at the top.
        return new Rectangle(pane.x + pane.width - 30f - 6f, up ? list.y : list.y + list.height - 30f, 30f, 30f);
    }

    private Rectangle scrollTrackBounds(boolean right) {
        Rectangle list = listBounds(right);
        Rectangle up = scrollButtonBounds(right, true);
        // The track is centred under the buttons and spans the list height minus two 30-pixel
        // buttons and two 6-pixel gaps, never negative.
        return new Rectangle(up.x + (up.width - 6f) * 0.5f, list.y + 30f + 6f, 6f, Math.max(0f, list.height - 72f));
    }

    private int entryCount(boolean right) {
        if (right) {
            // Right-side count builds or refreshes the inspector line cache as a side effect.
            return inspectEntries().size();
        }
        return tab == Tab.SCORE ? scoreRows.size() : currentList().size();
    }

    private int scrollOffset(boolean right) {
        int[] offsets = right ? detailScrollOffsets : scrollOffsets;
        // Writes the clamped value back so lists that shrank or panes that got shorter pull a
        // stale offset into range; 25 entries with 10 visible allow offsets 0 to 15.
        offsets[tab.ordinal()] = MathUtils.clamp(offsets[tab.ordinal()], 0, Math.max(0, entryCount(right) - visibleRowCount(right)));
        return offsets[tab.ordinal()];
    }

    private void scrollBy(boolean right, int amount) {
        int[] offsets = right ? detailScrollOffsets : scrollOffsets;
        int maxOffset = Math.max(0, entryCount(right) - visibleRowCount(right));
        // Clamping the step to the maximum offset first keeps the addition from overflowing int
        // when a huge wheel amount arrives.
        offsets[tab.ordinal()] = MathUtils.clamp(scrollOffset(right) + MathUtils.clamp(amount, -maxOffset, maxOffset), 0, maxOffset);
    }

    private boolean canScroll(boolean right, boolean up) {
        return up ? scrollOffset(right) + visibleRowCount(right) < entryCount(right) : scrollOffset(right) > 0;
    }

    final boolean onScroll(float x, float y, float amountY) {
        // Any event inside the panel is consumed, including zero or non-finite amounts and those
        // over the gaps between panes, so it does not reach what lies below.
        if (run == null || !bounds.contains(x, y)) {
            return false;
        }
        if (!Float.isFinite(amountY) || amountY == 0f) {
            return true;
        }

        boolean right = paneBounds(true).contains(x, y);
        if (paneBounds(right).contains(x, y)) {
            // Rounds to whole rows but always moves at least one, so a 0.3 trackpad delta scrolls
            // one row and 2.6 scrolls three.
            scrollBy(right, (int) Math.signum(amountY) * Math.max(1, Math.round(Math.abs(amountY))));
        }
        return true;
    }

    final boolean onTouch(float x, float y) {
        if (run == null) {
            return false;
        }

        for (Tab candidate : Tab.values()) {
            if (tabBounds(candidate.ordinal()).contains(x, y)) {
                // While the run report is not visible only the SCORE tab responds, and a click on
                // another tab is reported as not handled.
                if (!run.visible && candidate != Tab.SCORE) {
                    return false;
                }
                tab = candidate;
                return true;
            }
        }
        for (boolean right : new boolean[]{false, true}) {
            for (boolean up : new boolean[]{false, true}) {
                // A button counts only while it can move in its direction, so a click on a
                // disabled button falls through to row hit testing.
                if (canScroll(right, up) && scrollButtonBounds(right, up).contains(x, y)) {
                    scrollBy(right, up ? 1 : -1);
                    return true;
                }
            }
        }
        int index = rowAt(x, y);
        if (index >= 0) {
            selectedRows[tab.ordinal()] = index;
            // Selecting a row restarts the details pane at its first line for this tab.
            detailScrollOffsets[tab.ordinal()] = 0;
            return true;
        }
        return false;
    }

    /**
     * Gives the same hit areas as onTouch, without changing state, so the cursor can reflect what
     * a click would do.
     */
    final boolean isOverClickable(float x, float y) {
        if (run == null) {
            return false;
        }

        for (Tab candidate : Tab.values()) {
            if ((run.visible || candidate == Tab.SCORE) && tabBounds(candidate.ordinal()).contains(x, y)) {
                return true;
            }
        }
        if (rowAt(x, y) >= 0) {
            return true;
        }
        for (boolean right : new boolean[]{false, true}) {
            for (boolean up : new boolean[]{false, true}) {
                if (canScroll(right, up) && scrollButtonBounds(right, up).contains(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int rowAt(float x, float y) {
        // The total box is checked first because it lies outside listBounds on the SCORE tab.
        if (tab == Tab.SCORE && totalScoreIndex >= 0 && scoreListBounds().contains(x, y)) {
            return totalScoreIndex;
        }

        Rectangle list = listBounds(false);
        // The last 6 pixels of the list width are not part of any row.
        if (!list.contains(x, y) || x >= list.x + list.width - 6f) {
            return -1;
        }
        // Rows are counted down from the list's top edge; with the top at 500, 28-pixel rows, y =
        // 443 and offset 3 this is row 2 and entry 5.
        int row = (int) ((list.y + list.height - y) / lineHeight());
        int index = scrollOffset(false) + row;
        if (row >= visibleRowCount(false) || index >= entryCount(false)) {
            return -1;
        }
        // Translates a SCORE display position back to its run.score index, matching what
        // selectedRows stores.
        return tab == Tab.SCORE ? scoreRows.get(index) : index;
    }

    final void render(SpriteBatch batch, Texture pixel, PixelFont ui, UiChrome chrome, ReportBuilder run, Rectangle result, float mouseX, float mouseY) {
        // Input handlers rely on these values until the next frame.
        this.run = run;
        bounds.set(result);
        refreshScoreRows();
        if (!run.visible) {
            tab = Tab.SCORE;
        }
        // Keeps the selection valid after the active list shrank; an empty list clamps it to 0.
        selectedRows[tab.ordinal()] = MathUtils.clamp(selectedRows[tab.ordinal()], 0, Math.max(0, currentList().size() - 1));

        for (Tab candidate : Tab.values()) {
            Rectangle bounds = tabBounds(candidate.ordinal());
            boolean active = candidate == tab;
            boolean available = run.visible || candidate == Tab.SCORE;
            // Colour precedence: unavailable, then active, then hovered, then idle.
            chrome.drawControl(batch, pixel, bounds.x, bounds.y, bounds.width, bounds.height, !available ? Palette.steelDim : active ? Palette.blueSteel : bounds.contains(mouseX, mouseY) ? Palette.blueSteelLit : Palette.slateDim, active, Palette.cyan);
            // Titles use scale 2 only if they fit with 8 pixels of padding on each side.
            int scale = PixelFont.textWidth(candidate.title, 2) <= bounds.width - 16f ? 2 : 1;
            ui.drawText(batch, candidate.title, bounds.x + (bounds.width - PixelFont.textWidth(candidate.title, scale)) * 0.5f, bounds.y + (scale == 2 ? 23f : 20f), scale, !available ? Palette.lineGray : active ? Palette.cyan : Palette.textLight);
        }
        for (boolean right : new boolean[]{false, true}) {
            Rectangle pane = paneBounds(right);
            chrome.drawControl(batch, pixel, pane.x, pane.y, pane.width, pane.height, Palette.steel, false, Palette.cyan);
            fillRect(batch, pixel, pane.x, pane.y + pane.height - 28f, pane.width, 28f, Palette.blueSteel);
            ui.drawText(batch, right ? "DETAILS" : tab.title, pane.x + 10f, pane.y + pane.height - 10f, 1, Palette.accent);
            if (right) {
                ui.drawText(batch, "CLICK A ROW", pane.x + pane.width - 78f, pane.y + pane.height - 10f, 1, Palette.textDim);
            }
            if (!right) {
                ui.drawText(batch, tab.hint, pane.x + pane.width - 12f - PixelFont.textWidth(tab.hint, 1), pane.y + pane.height - 10f, 1, Palette.textDim);
            }
        }

        // Rows, the total box, inspector and scrollbars are drawn after the pane backgrounds so
        // they appear on top.
        renderEntryRows(batch, pixel, ui, mouseX, mouseY);
        if (tab == Tab.SCORE && totalScoreIndex >= 0) {
            renderTotalScore(batch, pixel, ui, chrome, mouseX, mouseY);
        }
        renderInspector(batch, pixel, ui);
        renderScrollbar(batch, pixel, ui, chrome, false, mouseX, mouseY);
        renderScrollbar(batch, pixel, ui, chrome, true, mouseX, mouseY);
    }

    private void renderEntryRows(SpriteBatch batch, Texture pixel, PixelFont ui, float mouseX, float mouseY) {
        if (tab == Tab.SCORE) {
            renderScoreRows(batch, pixel, ui, mouseX, mouseY);
            return;
        }

        Rectangle list = listBounds(false);
        int offset = scrollOffset(false);
        int count = Math.min(visibleRowCount(false), currentList().size() - offset);
        for (int i = 0; i < count; i++) {
            int index = offset + i;
            ReportBuilder.Row row = currentList().get(index);
            float y = list.y + list.height - i * 28;
            boolean selected = selectedRows[tab.ordinal()] == index;
            boolean hover = mouseX >= list.x && mouseX <= list.x + list.width && mouseY <= y && mouseY >= y - 28f;
            // Stripes alternate by list index rather than screen position, so a row keeps its
            // shade while scrolling; the 26-pixel fill leaves a 2-pixel gap between rows.
            fillRect(batch, pixel, list.x, y - 28f + 2f, list.width - 8f, 26f, selected ? Palette.blueSteel : hover ? Palette.blueSteelLit : index % 2 == 0 ? Palette.slateDim : Palette.steel);
            if (selected) {
                fillRect(batch, pixel, list.x, y - 28f + 2f, 2f, 26f, Palette.cyan);
            }

            String value = formatValue(row.value);
            // The value gets the larger scale if it takes less than 45% of the width; the label
            // gets what is left minus 36 pixels and is shortened with an ellipsis if it still does
            // not fit at scale 1.
            int valueScale = PixelFont.textWidth(value, 2) < list.width * 0.45f ? 2 : 1;
            float labelWidth = list.width - PixelFont.textWidth(value, valueScale) - 36f;
            int labelScale = PixelFont.textWidth(row.label, 2) <= labelWidth ? 2 : 1;
            ui.drawText(batch, ellipsize(row.label, labelWidth, labelScale), list.x + 8f, y - 7f, labelScale, Palette.textLight);
            ui.drawText(batch, value, list.x + list.width - PixelFont.textWidth(value, valueScale) - 14f, y - 7f, valueScale, Palette.accent);
        }
        if (currentList().isEmpty()) {
            ui.drawText(batch, "NO ENTRIES", list.x + 8f, list.y + list.height - 8f, 2, Palette.textDim);
        }
    }

    private void renderScoreRows(SpriteBatch batch, Texture pixel, PixelFont ui, float mouseX, float mouseY) {
        Rectangle list = listBounds(false);
        int rowHeight = lineHeight();
        int offset = scrollOffset(false);
        int count = Math.min(visibleRowCount(false), scoreRows.size() - offset);
        for (int i = 0; i < count; i++) {
            int index = scoreRows.get(offset + i);
            ReportBuilder.Row row = currentList().get(index);
            // Run score and end bonus are drawn as summaries with a permanent background and a
            // coloured edge; the end bonus uses Palette.accent instead of cyan.
            boolean summary = index == runScoreIndex || index == endBonusIndex;
            Color accent = index == endBonusIndex ? Palette.accent : Palette.cyan;
            boolean selected = selectedRows[tab.ordinal()] == index;
            float y = list.y + list.height - i * rowHeight;
            boolean hover = mouseX >= list.x && mouseX < list.x + list.width - 8f && mouseY <= y && mouseY > y - rowHeight;
            if (summary || selected || hover) {
                fillRect(batch, pixel, list.x, y - rowHeight + 2f, list.width - 8f, rowHeight - 2f, selected ? Palette.blueSteel : hover ? Palette.blueSteelLit : Palette.slateDim);
            }
            if (summary || selected) {
                fillRect(batch, pixel, list.x, y - rowHeight + 2f, 2f, rowHeight - 2f, summary ? accent : Palette.cyan);
            }

            String value = formatValue(row.value);
            if (index == endBonusIndex) {
                value = "+ " + value;
            }
            int valueScale = PixelFont.textWidth(value, 2) < list.width * 0.52f ? 2 : 1;
            float labelX = list.x + (summary ? 8f : 22f);
            float labelWidth = list.x + list.width - PixelFont.textWidth(value, valueScale) - 28f - labelX;
            int labelScale = PixelFont.textWidth(row.label, 2) <= labelWidth ? 2 : 1;
            // Text is centred vertically from the font's character advance, so it stays centred
            // when rows shrink from 28 to 20 pixels.
            ui.drawText(batch, ellipsize(row.label, labelWidth, labelScale), labelX, y - Math.round((rowHeight - PixelFont.charAdvance(labelScale)) * 0.5f), labelScale, summary ? accent : Palette.textDim);
            // The zero test uses the raw value string, before formatting.
            ui.drawText(batch, value, list.x + list.width - PixelFont.textWidth(value, valueScale) - 14f, y - Math.round((rowHeight - PixelFont.charAdvance(valueScale)) * 0.5f), valueScale, summary ? accent : "0".equals(row.value) ? Palette.textDim : Palette.textLight);
            if (!summary) {
                // Bullet in front of non-summary rows
                fillRect(batch, pixel, list.x + 11f, y - rowHeight * 0.5f, 2f, 2f, Palette.lineGray);
            }
        }
        // With only a total row the list is empty but the total box fills the pane, so no
        // placeholder is drawn.
        if (scoreRows.isEmpty() && totalScoreIndex < 0) {
            ui.drawText(batch, "NO ENTRIES", list.x + 8f, list.y + list.height - 8f, 2, Palette.textDim);
        }
    }

    private void renderTotalScore(SpriteBatch batch, Texture pixel, PixelFont ui, UiChrome chrome, float mouseX, float mouseY) {
        Rectangle row = scoreListBounds();
        boolean selected = selectedRows[tab.ordinal()] == totalScoreIndex;
        chrome.drawControl(batch, pixel, row.x, row.y, row.width, row.height, row.contains(mouseX, mouseY) ? Palette.blueSteelLit : Palette.blueSteel, selected, Palette.cyan);
        String label = "TOTAL SCORE";
        String value = formatValue(currentList().get(totalScoreIndex).value);
        int labelScale = PixelFont.textWidth(label, 2) < row.width * 0.45f ? 2 : 1;
        // Largest scale (3 down to 1) at which label and value still fit side by side
        int valueScale = 3;
        // For example with a 300-pixel box and a 120-pixel label, a value measuring 200 at scale 3
        // gives 354 and drops a scale; if it measures 140 at scale 2, 294 fits.
        while (valueScale > 1 && PixelFont.textWidth(value, valueScale) + PixelFont.textWidth(label, labelScale) + 34f > row.width) {
            valueScale--;
        }
        // A 42-pixel box from the 48 header is compact; a 58-pixel box from the 64 header is not.
        boolean compact = row.height < 50f;
        float baseline = row.y + row.height - (compact ? 8f : 14f);
        ui.drawText(batch, label, row.x + 12f, baseline, labelScale, Palette.textLight);
        ui.drawText(batch, value, row.x + row.width - 12f - PixelFont.textWidth(value, valueScale), baseline, valueScale, Palette.cyan);
        ui.drawText(batch, "RUN SCORE + END BONUS", row.x + 12f, row.y + (compact ? 10f : 18f), 1, Palette.textDim);
    }

    private List<ReportBuilder.Row> inspectEntries() {
        // An empty list also drops the cache key, so the next non-empty list rebuilds its lines.
        if (currentList().isEmpty()) {
            selectedEntry = null;
            inspectLines.clear();
            return inspectLines;
        }
        // Clamped because entryCount may call this before render has clamped the selection for the
        // active tab.
        ReportBuilder.Row selected = currentList().get(Math.min(selectedRows[tab.ordinal()], currentList().size() - 1));
        float width = listBounds(true).width - 22f;
        // Lines are cached until the selection or the available width changes
        if (selectedEntry == selected && inspectWidth == (int) width) {
            return inspectLines;
        }
        selectedEntry = selected;
        inspectWidth = (int) width;
        inspectLines.clear();
        List<ReportBuilder.Row> lines = inspectLines;

        // Wrapped lines have an empty value, which renderInspector draws as plain text.
        wrapText(lines, selected.description, width);

        for (ReportBuilder.Row row : selected.details) {
            // A detail that fits on one line at scale 1 with 16 pixels between label and value
            // stays a key and value row; otherwise label and value are wrapped into separate plain
            // lines.
            if (PixelFont.textWidth(row.label, 1) + PixelFont.textWidth(formatValue(row.value), 1) + 16f <= width) {
                lines.add(row);
            } else {
                wrapText(lines, row.label + ":", width);
                wrapText(lines, row.value, width);
            }
        }
        if (lines.isEmpty()) {
            // A row without description or details still shows its own value, under the tab's
            // hint.
            lines.add(new ReportBuilder.Row(tab.hint, selected.value));
        }
        return lines;
    }

    private void renderInspector(SpriteBatch batch, Texture pixel, PixelFont ui) {
        Rectangle list = listBounds(true);
        Rectangle pane = paneBounds(true);
        if (currentList().isEmpty()) {
            ui.drawText(batch, "NOTHING TO INSPECT", pane.x + 12f, pane.y + pane.height - 48f, 1, Palette.textDim);
            return;
        }
        ReportBuilder.Row selected = currentList().get(selectedRows[tab.ordinal()]);
        int titleScale = PixelFont.textWidth(selected.label, 2) <= pane.width - 24f ? 2 : 1;
        ui.drawText(batch, ellipsize(selected.label, pane.width - 24f, titleScale), pane.x + 12f, pane.y + pane.height - 43f, titleScale, Palette.cyan);
        List<ReportBuilder.Row> lines = inspectEntries();
        int offset = scrollOffset(true);
        int count = Math.min(visibleRowCount(true), lines.size() - offset);
        for (int i = 0; i < count; i++) {
            ReportBuilder.Row line = lines.get(offset + i);
            float y = list.y + list.height - i * 22;
            // An empty value marks a wrapped text line, drawn without a background.
            if (line.value.isEmpty()) {
                ui.drawText(batch, line.label, list.x + 6f, y - 7f, 1, Palette.textDim);
            } else {
                fillRect(batch, pixel, list.x, y - 22f + 2f, list.width - 8f, 20f, Palette.slateDim);
                ui.drawText(batch, line.label, list.x + 6f, y - 7f, 1, Palette.textDim);
                String value = formatValue(line.value);
                // The value is enlarged only if it fits beside the label with 30 pixels to spare.
                int valueScale = PixelFont.textWidth(value, 2) + PixelFont.textWidth(line.label, 1) + 30f <= list.width ? 2 : 1;
                ui.drawText(batch, value, list.x + list.width - PixelFont.textWidth(value, valueScale) - 14f, y - 5f, valueScale, Palette.textLight);
            }
        }
    }

    private void renderScrollbar(SpriteBatch batch, Texture pixel, PixelFont ui, UiChrome chrome, boolean right, float mouseX, float mouseY) {
        int total = entryCount(right);
        int offset = scrollOffset(right);
        Rectangle pane = paneBounds(right);
        // When the whole score list fits, the status line prompts for a selection; otherwise it
        // reads like 11-20 OF 25 for offset 10, 10 visible rows and 25 entries.
        String status = tab == Tab.SCORE && !right && total > 0 && total <= visibleRowCount(false)
                ? "SELECT A SCORE ITEM"
                : total == 0 ? "0 ENTRIES" : offset + 1 + "-" + Math.min(total, offset + visibleRowCount(right)) + " OF " + total;
        ui.drawText(batch, status, pane.x + 12f, pane.y + 18f, 1, Palette.textDim);
        // Returning here also guarantees that total exceeds the visible count, so the progress
        // division below never divides by zero.
        if (total <= visibleRowCount(right)) {
            return;
        }

        String hint = "MOUSE WHEEL";
        ui.drawText(batch, hint, pane.x + pane.width - PixelFont.textWidth(hint, 1) - 12f, pane.y + 18f, 1, Palette.textDim);
        for (boolean up : new boolean[]{false, true}) {
            Rectangle button = scrollButtonBounds(right, up);
            boolean available = canScroll(right, up);
            chrome.drawControl(batch, pixel, button.x, button.y, button.width, button.height,
                    !available ? Palette.steelDim : button.contains(mouseX, mouseY) ? Palette.blueSteelLit : Palette.slateDim,
                    false, Palette.cyan);
            Color arrow = available ? Palette.cyan : Palette.lineGray;
            // Arrow drawn as five stacked bars of growing width
            for (int i = 0; i < 5; i++) {
                float width = 2f + i * 4f;
                // Bars widen from 2 to 18 pixels; for the up-flagged button the narrowest bar is
                // at the bottom, for the other at the top.
                fillRect(batch, pixel, button.x + (button.width - width) * 0.5f, button.y + button.height * 0.5f + (up ? -5f + i * 2f : 3f - i * 2f), width, 2f, arrow);
            }
        }

        Rectangle track = scrollTrackBounds(right);
        if (track.height > 0f) {
            // Thumb length is proportional to the visible share, at least 10 pixels; a 200-pixel
            // track with 10 of 25 rows visible gives 80.
            float thumbHeight = Math.min(track.height, Math.max(10f, track.height * visibleRowCount(right) / total));
            float progress = (float) offset / (total - visibleRowCount(right));
            fillRect(batch, pixel, track.x, track.y, track.width, track.height, Palette.slateDim);
            // Progress 0 puts the thumb at the top of the track and progress 1 at its bottom edge.
            fillRect(batch, pixel, track.x, track.y + (track.height - thumbHeight) * (1f - progress), track.width, thumbHeight, Palette.cyan);
        }
    }

    // Breaks text into label-only rows of about width / 6 characters, preferring spaces
    private static void wrapText(List<ReportBuilder.Row> lines, String text, float width) {
        // Assumes about 6 pixels per character; a 200-pixel width allows 33 characters per line.
        int perLine = Math.max(1, (int) (width / 6f));
        String remaining = text.trim();
        while (!remaining.isEmpty()) {
            int end = Math.min(perLine, remaining.length());
            if (end < remaining.length()) {
                // Looks back from the cut point for a space, which the trim on the next pass
                // drops; a word longer than a line is cut hard at perLine.
                int space = remaining.lastIndexOf(' ', end);
                if (space > 0) {
                    end = space;
                }
            }
            lines.add(new ReportBuilder.Row(remaining.substring(0, end), ""));
            remaining = remaining.substring(end).trim();
        }
    }

    static String formatValue(String value) {
        try {
            // Only strings that parse as a whole long are reformatted; decimals, empty strings and
            // numbers out of long range are returned unchanged.
            return HighScoreScreen.formatNumber(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    private static String ellipsize(String text, float width, int scale) {
        if (PixelFont.textWidth(text, scale) <= width) {
            return text;
        }
        int end = text.length();
        // Drops one character at a time until text plus the ellipsis fits; if not even the
        // ellipsis fits, it is returned alone.
        while (end > 0 && PixelFont.textWidth(text.substring(0, end) + "...", scale) > width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    private static void fillRect(SpriteBatch batch, Texture pixel, float x, float y, float width, float height, Color color) {
        // Stretches the pixel texture to the rectangle with a tint, then restores white so later
        // draws in the batch are not tinted.
        batch.setColor(color);
        batch.draw(pixel, x, y, width, height);
        batch.setColor(Color.WHITE);
    }
}
