/*
 * Lays out, draws and hit-tests the bottom quick-build bar and the slot editor from two
 * rectangles. configure must run before any other method: it stores the settings, decides whether
 * the bar is active and copies the bar and editor areas. All bounds are then recomputed from those
 * copies on demand, so rendering, hit tests, tooltips and icon placement stay in agreement. Slot
 * contents come from the settings, and a slot's UnitStats is found by matching its building type.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

import java.util.List;

/**
 * Six quick-build slots in the bottom bar, plus a slot editor. Item indices 0-5 are the slots and
 * 6 onward are the buildingTypes entries.
 */
public final class QuickBuildPanel {
    /**
     * The order of this array sets the order of the type buttons and the item indices from 6
     * onward.
     */
    public static final BuildingType[] buildingTypes = BuildingType.values();
    private final Rectangle barBounds = new Rectangle();
    private final Rectangle slotBounds = new Rectangle();
    public boolean showSlots;
    /**
     * Zero-based slot that the editor edits and names in its header.
     */
    public int selectedSlot;
    public GameSettings state;
    private boolean enabled;

    QuickBuildPanel() {}

    void configure(GameSettings settings, boolean interactive, boolean showSlots,
                          Rectangle bottomBar, Rectangle slotArea) {
        state = settings;
        // The bar is active only when it is both interactive and switched on in the settings;
        // otherwise it takes no height, registers no hits and draws nothing.
        enabled = interactive && settings.quickBuildEnabled;
        this.showSlots = showSlots;
        barBounds.set(bottomBar);
        slotBounds.set(slotArea);
    }

    int getPanelHeight() { return enabled ? 94 : 0; }
    boolean isOverBar(float x, float y) { return enabled && barBounds.contains(x, y); }
    private Rectangle getOptionsButtonBounds() {
        // A 24x18 button in the top-right corner, 10 units from the right edge and 6 from the top;
        // each call returns a new rectangle.
        return new Rectangle(barBounds.x + barBounds.width - 34f, barBounds.y + barBounds.height - 24f, 24f, 18f);
    }
    boolean isOverOptionsButton(float x, float y) { return enabled && getOptionsButtonBounds().contains(x, y); }

    /**
     * Splits the source width into six equal columns with five gaps; for a bar 400 wide,
     * floor((400 - 20 - 30) / 6) = 58, so slot i starts at x + 10 + i * 64. Bar slots are 46 high,
     * editor slots are 18% of the area height up to 56, and each slot's top sits 28 below the
     * source top.
     */
    public Rectangle getSlotBounds(int slot, boolean slotEditor) {
        Rectangle source = slotEditor ? slotBounds : barBounds;
        float gap = slotEditor ? 8 : 6, inset = slotEditor ? 0 : 10;
        float width = (float) Math.floor((source.width - inset * 2f - gap * 5f) / 6f);
        float height = slotEditor ? Math.min(56f, slotBounds.height * 0.18f) : 46;
        return new Rectangle(source.x + inset + slot * (width + gap), source.y + source.height - 28f - height, width, height);
    }

    BuildingType findBuildingAt(float x, float y) {
        if (!enabled) return null;
        // A hit on an empty slot returns null, the same as a miss.
        for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) if (getSlotBounds(i, false).contains(x, y)) return state.getQuickBuildSlot(i);
        return null;
    }

    /**
     * Lays the types out in five columns below the editor slots, with rows = ceil(count / 5), so
     * 12 types need 3 rows. The row height shares the space left after 24 units under the slots
     * and 40 above the area bottom, less a 6-unit gap, up to 58; the column width deducts four
     * 8-unit gaps.
     */
    public Rectangle getTypeButtonBounds(int index) {
        float buttonTop = getSlotBounds(0, true).y - 24f;
        int rows = (buildingTypes.length + 4) / 5;
        float height = Math.min(58f, ((buttonTop - slotBounds.y - 40f) / rows) - 6f);
        float width = (float) Math.floor((slotBounds.width - 32f) / 5f);
        return new Rectangle(slotBounds.x + (index % 5) * (width + 8f),
                buttonTop - ((index / 5) + 1) * (height + 6f), width, height);
    }

    /**
     * Three buttons, 134 wide and spaced every 144 units, along the bottom of the editor area.
     */
    public Rectangle getEditorButtonBounds(int index) {
        return new Rectangle(slotBounds.x + index * 144f, slotBounds.y, 134f, 30f);
    }

    /**
     * Gaps between controls do not count as over the panel.
     */
    boolean isOverPanel(float x, float y) {
        if (!showSlots) return false;
        for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) if (getSlotBounds(i, true).contains(x, y)) return true;
        for (int i = 0; i < buildingTypes.length; i++) if (getTypeButtonBounds(i).contains(x, y)) return true;
        for (int i = 0; i < 3; i++) if (getEditorButtonBounds(i).contains(x, y)) return true;
        return false;
    }

    void renderBar(SpriteBatch batch, Texture pixel, PixelFont font, UiChrome chrome,
                          List<UnitStats> buildings, float mouseX, float mouseY) {
        if (!enabled) return;
        chrome.drawPanel(batch, pixel, barBounds.x, barBounds.y, barBounds.width, barBounds.height,
                Palette.panelDark);
        font.drawText(batch, "QUICK BUILD / ALT+1-6", barBounds.x + 10, barBounds.y + barBounds.height - 9,
                1, Palette.accent);
        drawButton(batch, pixel, font, chrome, getOptionsButtonBounds(), "...", false, mouseX, mouseY);
        for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) {
            Rectangle b = getSlotBounds(i, false);
            BuildingType type = state.getQuickBuildSlot(i);
            UnitStats building = findBuild(type, buildings);
            // Upgradable or armored buildings count as advanced and are drawn with the highlighted
            // control style.
            boolean advanced = building != null && (building.upgradable || building.armored);
            // Hover takes priority; otherwise empty, flying, advanced or nonzero-baseLevels slots
            // use the dim slate fill and the rest use steel.
            chrome.drawControl(batch, pixel, b.x, b.y, b.width, b.height,
                    b.contains(mouseX, mouseY) ? Palette.blueSteelLit
                            : building == null || building.flying || advanced || building.baseLevels != 0
                            ? Palette.slateDim : Palette.steelDim, advanced, Palette.cyan);
            font.drawText(batch, "A" + (i + 1), b.x + 3, b.y + b.height - 3, 1, Palette.textDim);
            if (type == null) font.drawText(batch, "+", b.x + b.width * .5f - 3, b.y + 26, 1, Palette.lineGray);
            if (building != null && (building.baseLevels > 0 || building.upgradable || building.armored)) {
                // The range is clamped to 0-1 and used as the fill fraction of a 3-unit bar along
                // the slot bottom.
                float ratio = Math.max(0f, Math.min(1f, building.range));
                float barWidth = b.width - 6f;
                batch.setColor(building.upgradable || building.turretLevels > 0 ? Palette.cyan : Palette.accent);
                batch.draw(pixel, b.x + 3f, b.y + 3f, barWidth * ratio, 3f);
                // Resets the batch colour so later batch draws are not tinted.
                batch.setColor(Color.WHITE);
            }
        }
    }

    void renderSlots(SpriteBatch batch, Texture pixel, PixelFont font, UiChrome chrome,
                            float mouseX, float mouseY) {
        if (!showSlots) return;
        BuildingType current = state.getQuickBuildSlot(selectedSlot);
        // The header names the selected slot one-based, e.g. "SLOT 1: EMPTY".
        font.drawText(batch, "SLOT " + (selectedSlot + 1) + ": " +
                        (current == null ? "EMPTY" : current.displayName),
                slotBounds.x, slotBounds.y + slotBounds.height - 5, 1, Palette.cyan);
        for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) {
            Rectangle b = getSlotBounds(i, true);
            drawButton(batch, pixel, font, chrome, b, "", i == selectedSlot, mouseX, mouseY);
            font.drawText(batch, "ALT+" + (i + 1), b.x + 5, b.y + b.height - 5, 1, Palette.textDim);
            if (state.getQuickBuildSlot(i) == null)
                font.drawText(batch, "+", b.x + b.width * .5f - 3, b.y + 24, 1, Palette.textDim);
        }
        font.drawText(batch, "CHOOSE A TOWER OR BUILDING", slotBounds.x,
                getSlotBounds(0, true).y - 10, 1, Palette.accent);
        for (int i = 0; i < buildingTypes.length; i++) {
            Rectangle b = getTypeButtonBounds(i);
            drawButton(batch, pixel, font, chrome, b, "", buildingTypes[i] == current, mouseX, mouseY);
            String label = buildingTypes[i].displayName;
            // Counts the letters that fit after the 40-unit icon offset at 6 units each, with at
            // least 3; for a width of 100 that is 9, so longer names are cut to 6 letters plus
            // "...".
            int maxLetters = Math.max(3, (int) ((b.width - 44f) / 6f));
            if (label.length() > maxLetters) label = label.substring(0, maxLetters - 3) + "...";
            font.drawText(batch, label, b.x + 40, b.y + b.height * .5f + 4, 1, Palette.textLight);
        }
        // The toggle shows the current setting and is drawn as selected while the bar is on.
        drawButton(batch, pixel, font, chrome, getEditorButtonBounds(0),
                state.quickBuildEnabled ? "BAR: ON" : "BAR: OFF", state.quickBuildEnabled, mouseX, mouseY);
        drawButton(batch, pixel, font, chrome, getEditorButtonBounds(1), "CLEAR SLOT", false, mouseX, mouseY);
        drawButton(batch, pixel, font, chrome, getEditorButtonBounds(2), "RESET", false, mouseX, mouseY);
    }

    /**
     * Open editor: 6 plus the type count; bar only: 6; otherwise 0.
     */
    public int getItemCount() {
        // Must match the index layout used by getBuildingAt and getIconBounds.
        return showSlots ? GameSettings.QUICK_BUILD_SLOTS + buildingTypes.length : enabled ? GameSettings.QUICK_BUILD_SLOTS : 0;
    }

    BuildingType getBuildingAt(int index) {
        // Index 8, for example, maps to buildingTypes[2]; slot indices can return null for empty
        // slots.
        return index < GameSettings.QUICK_BUILD_SLOTS ? state.getQuickBuildSlot(index) : buildingTypes[index - GameSettings.QUICK_BUILD_SLOTS];
    }

    Rectangle getIconBounds(int index) {
        boolean slotEditor = index >= GameSettings.QUICK_BUILD_SLOTS;
        // Slot icons follow the editor's slot rectangles while it is open and the bar's otherwise.
        // The icon is square, 10 smaller than its control and at most 32; it is centred in slots
        // and sits left at x + 4 in type buttons, before the label.
        Rectangle source = slotEditor ? getTypeButtonBounds(index - GameSettings.QUICK_BUILD_SLOTS) : getSlotBounds(index, showSlots);
        float size = Math.min(32f, source.height - 10f);
        return new Rectangle(slotEditor ? source.x + 4f : source.x + (source.width - size) * .5f,
                source.y + (source.height - size) * .5f, size, size);
    }

    String getTooltip(float mouseX, float mouseY, List<UnitStats> units) {
        // Checks in order: options button, bar slots, then type buttons; returns null when the
        // pointer is over none of them.
        if (isOverOptionsButton(mouseX, mouseY)) return "CUSTOMIZE QUICK BUILD / OPTIONS";
        if (enabled) for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) if (getSlotBounds(i, false).contains(mouseX, mouseY)) {
            BuildingType type = state.getQuickBuildSlot(i);
            if (type == null) return "EMPTY SLOT / CONFIGURE VIA ...";
            UnitStats u = findBuild(type, units);
            return type.displayName + " / " + type.getCost().describe() + (u == null ? "" : " / " + u.name) +
                    " / ALT+" + (i + 1) + " OR LEFT: BUILD / RIGHT: CANCEL";
        }
        if (showSlots) for (int i = 0; i < buildingTypes.length; i++) if (getTypeButtonBounds(i).contains(mouseX, mouseY)) {
            BuildingType type = buildingTypes[i];
            return type.displayName + " / " + type.getCost().describe();
        }
        return null;
    }

    /**
     * Returns the first unit whose building matches, or null for a null type or no match.
     */
    private static UnitStats findBuild(BuildingType type, List<UnitStats> units) {
        if (type == null) return null;
        for (UnitStats unit : units) if (unit.building == type) return unit;
        return null;
    }

    private static void drawButton(SpriteBatch batch, Texture pixel, PixelFont font, UiChrome chrome,
                                   Rectangle b, String label, boolean selected, float mouseX, float mouseY) {
        // A selected button keeps its selected fill even under the pointer.
        chrome.drawControl(batch, pixel, b.x, b.y, b.width, b.height,
                selected ? Palette.blueSteel : b.contains(mouseX, mouseY) ? Palette.blueSteelLit
                        : Palette.slateDim, selected, Palette.cyan);
        // The label is centred horizontally; because y is the glyph top, adding 4 to the midline
        // places the 7-unit glyph about the centre.
        font.drawText(batch, label, b.x + (b.width - PixelFont.textWidth(label, 1)) * .5f,
                b.y + b.height * .5f + 4, 1, selected ? Palette.cyan : Palette.textLight);
    }
}
