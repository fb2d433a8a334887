package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The HUD and menu layer: draws every 2-D screen (loading and intro, main menu, pause menu, options,
 * high scores, run reports, new-run setup, the in-game HUD) and answers the hit tests for them.
 * Layout is in logical, y-up UI units from the ViewportScaler; physical pointer positions are
 * mapped with mapX/mapY, and the y-up panels flip y against scaledHeight. The in-game layout is
 * taken from the last drawHud call, so the hit tests and the 3-D preview cells match what was
 * drawn in the previous frame.
 */
public final class HitTester {
    /**
     * The HUD's 5x7 pixel font together with its glyph texture: atlas is the 1x1 white texel every
     * glyph cell is drawn from.
     */
    public static final class GlyphSheet {
        public final PixelFont font = new PixelFont();
        public final Texture atlas = font.texture;
    }

    /**
     * Quick-build slots that get 3-D previews: the bar's six slots, plus the editor's slots and
     * type buttons while the QUICK BUILD options tab is open. Indices follow QuickBuildPanel.
     */
    public static final class SlotLayout {
        private final QuickBuildPanel panel;

        SlotLayout(QuickBuildPanel panel) {
            this.panel = panel;
        }

        public int count() {
            return panel.getItemCount();
        }
    }

    /**
     * One setting row on the AUDIO, VIDEO and GAMEPLAY tabs. Steppers have < and > buttons around
     * their value; the others are ON/OFF toggles.
     */
    private enum OptionSetting {
        SOUND("SOUND EFFECTS", false),
        SOUND_VOLUME("SOUND VOLUME", true),
        MUSIC("MUSIC", false),
        MUSIC_VOLUME("MUSIC VOLUME", true),
        TRACK("GAMEPLAY TRACK", true),
        AUTO_ADVANCE("AUTO-ADVANCE TRACKS", false),
        VSYNC("VSYNC", false),
        FULLSCREEN("FULLSCREEN", false),
        SHOW_FPS("SHOW FPS", false),
        AUTOSAVE("AUTOSAVE / EVERY 2 MINUTES", false);

        final String label;
        final boolean stepper;

        OptionSetting(String label, boolean stepper) {
            this.label = label;
            this.stepper = stepper;
        }
    }

    /**
     * Rows per options tab, indexed by OptionsTab ordinal. CONTROLS and QUICK BUILD draw their own
     * content instead of rows.
     */
    private static final OptionSetting[][] tabSettings = {
            {OptionSetting.SOUND, OptionSetting.SOUND_VOLUME, OptionSetting.MUSIC, OptionSetting.MUSIC_VOLUME,
                    OptionSetting.TRACK, OptionSetting.AUTO_ADVANCE},
            {OptionSetting.VSYNC, OptionSetting.FULLSCREEN, OptionSetting.SHOW_FPS},
            {OptionSetting.AUTOSAVE},
            {},
            {}
    };

    /**
     * The colour GameApplication clears loading frames with, so the intro veil matches the empty
     * screen behind it.
     */
    private static final Color veilColor = new Color(0.018f, 0.028f, 0.036f, 1f);
    // Icon sheet cells, 12x12 each, left to right.
    private static final int ICON_LOCK = 0;
    private static final int ICON_HQ = 1;
    private static final int ICON_WAVE = 2;
    private static final int ICON_STRUCTURE = 3;
    private static final int ICON_UNITS = 4;
    private static final int ICON_MUSIC = 5;
    // Build cards: 84x104 with 8-unit gaps, at most two rows.
    private static final float CARD_WIDTH = 84f;
    private static final float CARD_HEIGHT = 104f;
    private static final float CARD_GAP = 8f;
    // The UNITS tab starts each UnitCategory2 section on a row of its own under a 16-unit header.
    private static final float SECTION_HEADER = 16f;
    // The selection panel sits in the bottom-right corner, 16 from the right edge and 24 up.
    private static final float SELECTION_WIDTH = 360f;
    private static final float SELECTION_HEIGHT = 220f;
    // Preview cells in the selection panel are 52 wide on a 58 pitch, so five fit in 336 units.
    private static final int SELECTION_CELLS = 5;
    // Queue cells are 40 wide on a 44 pitch, so eight fit in the 360-wide strip.
    private static final int QUEUE_CELLS = 8;
    // Hero cards are 64 wide on a 72 pitch above the tactical map, whose panel is 206 wide.
    private static final int HERO_CARDS = 3;
    private static final Soldier[] noHeroes = new Soldier[0];

    private final GameWorld world;

    /**
     * The 2-D pass for screens, menus and HUD panels, drawn before the 3-D previews.
     */
    public final SpriteBatch batch = new SpriteBatch();
    /**
     * The second 2-D pass, drawn over the 3-D previews: card labels, counts, tooltips and status.
     */
    public final SpriteBatch overlayBatch = new SpriteBatch();
    public final GlyphSheet glyphSheet = new GlyphSheet();
    private final PixelFont font = glyphSheet.font;
    /**
     * The 1x1 white pixel for every fill, tooltip backgrounds included.
     */
    public final Texture whitePixel = createWhitePixel();
    /**
     * Draws the loading screen's veil and stars.
     */
    public final ShapeRenderer shapeRenderer = new ShapeRenderer();
    /**
     * Panel and control frames, shared by every screen.
     */
    public final UiChrome chrome = new UiChrome();
    /**
     * The new-run screen; it owns the cached top-view map texture.
     */
    public final SetupScreen setupScreen = new SetupScreen(chrome);
    /**
     * The title art, faded in by the intro and drawn beside the main menu.
     */
    public final MenuArtRenderer menuArt = new MenuArtRenderer();
    /**
     * Small HUD icons: lock, HQ, wave, structure, units and music, 12x12 each.
     */
    public final Texture iconSheet = createIconSheet();
    /**
     * Vertical shade, transparent at the top row and dark at the bottom; keeps the top bar text
     * readable over the world.
     */
    public final Texture topShade = createShade(false);
    /**
     * Horizontal shade, dark at the left and transparent at the right; lies under the main menu
     * column over the 3-D backdrop.
     */
    public final Texture menuShade = createShade(true);
    public final UiTextures uiTextures = new UiTextures();
    public final ViewportScaler viewport = new ViewportScaler();
    private final HighScoreScreen highScores = new HighScoreScreen(chrome);
    private final RunScorePanel runScore = new RunScorePanel();
    private final TacticalMapRenderer tacticalMap = new TacticalMapRenderer(chrome);
    private final QuickBuildPanel quickBuild = new QuickBuildPanel();
    public final SlotLayout slots = new SlotLayout(quickBuild);

    // Copies of GameSettings, refreshed by GameApplication every frame.
    public boolean soundEnabled = true;
    public float soundVolume = 0.70f;
    public MusicTrack musicTrack = MusicTrack.RUST_PERIMETER;
    public boolean autoAdvanceMusic = true;
    public boolean autosaveEnabled = true;
    public boolean showFps = true;

    // Per-frame HUD state handed over before drawHud.
    public boolean pulseActive;
    public float pulse;
    public long score;
    public boolean canUndo;
    public GameSpeed shownSpeed = GameSpeed.NORMAL;
    public boolean speedEnabled;
    public int structuresUsed, energySupplyUsed, unitsUsed, structureCap, energySupplyCap, unitCap;
    /**
     * The player's structures, for the damaged-structure count in the top bar.
     */
    public List<Combatant> playerStructures = Collections.emptyList();
    /**
     * The heroes (living soldiers with a super weapon) that got a hero card in the last drawHud.
     */
    public Soldier[] shownHeroes = noHeroes;
    /**
     * The enemy shown on the new-enemy intel card, null while no card is drawn.
     */
    public EnemyType selectedEnemy;
    private EnemyType pendingIntel;
    // The counters handed over by drawCounters. What they count is not shown by the code, so they
    // are kept and not drawn.
    public boolean selectionActive;
    public int placeCount, gridX, cursorX;
    public long counterScore;
    /**
     * Lines that GameWorld.updateStatusText adds between beginList and endFrame; endFrame draws
     * them at the pointer and clears them.
     */
    public final List<String> statusLines = new ArrayList<>();

    // Layout captured by the last drawHud.
    private boolean hudVisible;
    private List<UnitStats> cards = Collections.emptyList();
    private UnitBlueprint shownBlueprint;
    private BuildSummary shownBuild;
    /** Each card's row (0 on top, -1 when not shown) and column, as layoutCards placed them. */
    private int[] cardRow = new int[0];
    private int[] cardColumn = new int[0];
    /** The section whose header stands above a row, or null; the rows that are shown. */
    private UnitCategory2[] rowSection = new UnitCategory2[0];
    private int cardRows;
    private UnitSummary shownEnemies;
    private Spawn[] shownQueue;

    private final Matrix4 projection = new Matrix4();
    private final Color tint = new Color();
    private final Rectangle panelRect = new Rectangle();
    private final Rectangle rowRect = new Rectangle();
    private final Rectangle controlRect = new Rectangle();
    private final Rectangle itemRect = new Rectangle();
    private final Rectangle cellRect = new Rectangle();
    private final Rectangle queryRect = new Rectangle();
    /**
     * Pointer in logical y-up units, refreshed whenever a pass begins.
     */
    private float mouseX, mouseY;

    public HitTester(GameWorld world) {
        this.world = world;
    }

    /**
     * Needs the icon files, so it runs from the TEXTURES loading task.
     */
    public void loadTextures() {
        uiTextures.loadTextures();
    }

    public void resize(int width, int height) {
        viewport.resize(width, height);
    }

    public void setAutosaveEnabled(boolean enabled) {
        autosaveEnabled = enabled;
    }

    public void setShowFps(boolean show) {
        showFps = show;
    }

    /**
     * The loading screen while the startup queue runs, then the rest of the intro over the world.
     * Progress 0 to 3.8 shows "STUDIO.EXAMPLE PRESENTS" (getBlend); the title art fades in from
     * 3.8 to 5.3; from 8.9 (where progress holds while loading) to 11.3 the veil lifts off the
     * 3-D backdrop. The loading bar shows timer.speed and fades out with getFadeOut.
     */
    public void render(TimeScaleTimer timer) {
        int width = viewport.scaledWidth, height = viewport.scaledHeight;
        boolean loading = world.loading != null;
        float veil = loading ? 1f : 1f - timer.smoothstep(8.9f, 2.4f);
        float art = timer.smoothstep(3.8f, 1.5f);
        float fade = timer.getFadeOut();

        HdpiUtils.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        projection.setToOrtho2D(0, 0, width, height);
        shapeRenderer.setProjectionMatrix(projection);
        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        shapeRenderer.setColor(veilColor.r, veilColor.g, veilColor.b, veil);
        shapeRenderer.rect(0, 0, width, height);
        for (int i = 0; i < 48; i++) {
            // The same 48 stars as the splash screen, so the hand-over from it does not jump.
            float sx = (float) ((i * 397 + 71) % 1009) / 1009f * width;
            float sy = (float) ((i * 239 + 113) % 719) / 719f * height;
            float twinkle = 0.18f + 0.07f * MathUtils.sin(timer.progress * 0.8f + i);
            shapeRenderer.setColor(0.42f, 0.61f, 0.66f, twinkle * veil);
            shapeRenderer.rect(sx, sy, (i % 7 == 0) ? 2f : 1f, 1f);
        }
        shapeRenderer.end();

        batch.setProjectionMatrix(projection);
        batch.begin();
        if (art > 0f) {
            Rectangle bounds = menuArtBounds(panelRect);
            menuArt.drawFitted(batch, bounds.x, bounds.y, bounds.width, bounds.height);
            // The art's vertex colours ignore the batch tint, so it fades in under a veil-coloured
            // cover instead. Until the art is fully in, the veil behind it is still opaque.
            if (art < 1f) {
                fill(batch, bounds.x, bounds.y, bounds.width, bounds.height, tint.set(veilColor.r, veilColor.g, veilColor.b, 1f - art));
            }
        }
        String title = "STUDIO.EXAMPLE PRESENTS";
        font.drawText(batch, title, (width - PixelFont.textWidth(title, 2)) * 0.5f, height * 0.56f, 2,
                tint.set(Palette.cyan.r, Palette.cyan.g, Palette.cyan.b, timer.getBlend()));
        float barWidth = Math.min(240f, width * 0.4f);
        float barX = (width - barWidth) * 0.5f;
        if (fade > 0f) {
            fill(batch, barX, 66f, barWidth, 3f, tint.set(0.2f, 0.27f, 0.29f, fade * 0.6f));
            fill(batch, barX, 66f, barWidth * timer.speed, 3f, tint.set(Palette.cyan.r, Palette.cyan.g, Palette.cyan.b, fade * 0.7f));
            tint.set(Palette.textDim.r, Palette.textDim.g, Palette.textDim.b, fade);
            font.drawText(batch, "LOADING", barX, 82, 1, tint);
            String pct = Math.round(timer.speed * 100) + "%";
            font.drawText(batch, pct, barX + barWidth - PixelFont.textWidth(pct, 1), 82, 1, tint);
            if (loading) {
                // status names the task that ran last; nextIndex counts the finished tasks.
                LoadingSteps steps = world.loading;
                String step = steps.status + "  " + steps.nextIndex + " / " + steps.tasks.size();
                font.drawText(batch, step, (width - PixelFont.textWidth(step, 1)) * 0.5f, 56, 1, tint);
            }
        }
        if (!loading) {
            String hint = "PRESS ANY KEY OR CLICK TO SKIP";
            font.drawText(batch, hint, (width - PixelFont.textWidth(hint, 1)) * 0.5f, 30, 1,
                    tint.set(Palette.textDim.r, Palette.textDim.g, Palette.textDim.b, 0.6f));
        }
        batch.end();
    }

    public void drawSetup(MapSeedInput tool) {
        beginPass(batch);
        setupScreen.render(batch, whitePixel, font, tool, viewport.scaledWidth, viewport.scaledHeight, viewport);
        batch.end();
    }

    public void drawHighscores(HighscoreStore store, int selectedRow) {
        // No report is open (closed by BACK or by Escape), so the next one starts on its first tab.
        runScore.reset();
        beginPass(batch);
        highScores.render(batch, whitePixel, font, store, selectedRow, viewport.scaledWidth, viewport.scaledHeight, viewport);
        batch.end();
    }

    /**
     * The run report of a high-score entry, with its rank, in a full-screen frame with BACK.
     */
    public void drawRunReport(ReportBuilder report, int rank) {
        beginPass(batch);
        fill(batch, 0, 0, viewport.scaledWidth, viewport.scaledHeight, Palette.background);
        Rectangle frame = reportFrame(panelRect);
        chrome.drawPanel(batch, whitePixel, frame.x, frame.y, frame.width, frame.height, Palette.panelDark);
        String title = report.title.isEmpty() ? "RUN REPORT" : report.title;
        font.drawText(batch, title, frame.x + 24, frame.y + frame.height - 20, 3, Palette.accent);
        HighscoreEntry entry = report.entry;
        String subtitle = "RANK " + rank;
        if (entry != null) {
            subtitle += " / " + HighScoreScreen.formatNumber(entry.getTotalPoints()) + " POINTS / "
                    + HighScoreScreen.formatRunDate(entry);
        }
        if (!report.subtitle.isEmpty()) {
            subtitle += " / " + report.subtitle;
        }
        font.drawText(batch, subtitle, frame.x + 24, frame.y + frame.height - 50, 1, Palette.textDim);
        runScore.render(batch, whitePixel, font, chrome, report, reportBody(frame, itemRect), mouseX, mouseY);
        drawButton(batch, reportBackButton(frame, controlRect), "BACK", false, true);
        batch.end();
    }

    public void drawPulse(boolean active, float pulse) {
        pulseActive = active;
        this.pulse = pulse;
    }

    public void drawScore(long score, boolean canUndo) {
        this.score = score;
        this.canUndo = canUndo;
    }

    public void drawSpeed(GameSpeed speed, boolean enabled) {
        shownSpeed = speed;
        speedEnabled = enabled;
    }

    /**
     * Used counts first, then the caps, in the order structures, energy, units.
     */
    public void drawSupply(int structuresUsed, int energyUsed, int unitsUsed, int structureCap, int energyCap, int unitCap) {
        this.structuresUsed = structuresUsed;
        this.energySupplyUsed = energyUsed;
        this.unitsUsed = unitsUsed;
        this.structureCap = structureCap;
        this.energySupplyCap = energyCap;
        this.unitCap = unitCap;
    }

    /**
     * The enemy type for the new-enemy intel card, or null for none.
     */
    public void setIntelEnemy(EnemyType enemy) {
        pendingIntel = enemy;
    }

    /**
     * Lays out the quick-build bar and its slot editor (the options content area). The bar stays
     * inactive while the options overlay covers it, so its slot previews are not drawn over it.
     */
    public void layoutQuickBuild(GameSettings settings, boolean interactive, boolean showSlots) {
        quickBuild.configure(settings, interactive && !world.optionsOpen, showSlots,
                quickBarBounds(rowRect), optionsContent(cellRect));
    }

    public void drawCounters(boolean selectionActive, int placeCount, int gridX, int cursorX, long score) {
        this.selectionActive = selectionActive;
        this.placeCount = placeCount;
        this.gridX = gridX;
        this.cursorX = cursorX;
        this.counterScore = score;
    }

    /**
     * Draws what the phase shows: the main menu, the pause menu, the game-over report or the game
     * HUD, with the options overlay on top when it is open. The arguments after buildMode are
     * exactly TacticalMapRenderer.render's data.
     */
    public void drawHud(int gold, ResourceStock resources, float energyUsed, float energyCapacity, float freeEnergy,
                        float hqHealth, float hqMaxHealth, int wave, boolean waveActive, int aliveEnemies,
                        int spawnedInWave, int waveTotal, float nextWaveTime, float nextWaveDelay,
                        float waveCountdown, float currentCountdown, long seed, GameSpeed speed, GameState phase,
                        List<UnitStats> cards, UnitBlueprint selectedCard, BuildSummary selectedBuild,
                        UnitSummary selectedEnemies, Spawn[] trainingQueue, ReportBuilder report, boolean buildMode,
                        TileMap grid, List<Combatant> entities, List<Soldier> soldiers, List<Enemy> enemies,
                        GridCell waveDock, Vector3 cameraPosition, Vector3 cameraDirection, String notice,
                        boolean noticeVisible, boolean optionsOpen, OptionsTab optionsTab, boolean musicEnabled,
                        float musicVolume, boolean cameraLocked) {
        this.cards = cards == null ? Collections.<UnitStats>emptyList() : cards;
        hudVisible = phase == GameState.GAME && !optionsOpen;
        layoutCards();
        if (phase != GameState.GAME_OVER) {
            runScore.reset();
        }
        beginPass(batch);
        if (phase == GameState.MAIN_MENU) {
            drawMainMenu();
            // The menus' own actions (saving, loading) answer with a notice too.
            drawNotice(notice, noticeVisible, viewport.scaledHeight * 0.70f);
        } else if (phase == GameState.PAUSE) {
            drawPauseMenu();
            // Under the pause menu's panel: at 0.70 of the height it would cover its title on taller screens.
            int count = MenuItem.values().length;
            drawNotice(notice, noticeVisible, pauseMenuItem(count - 1, count, itemRect).y - 84f);
        } else if (phase == GameState.GAME_OVER) {
            drawGameOver(report);
        } else {
            drawTopBar(gold, resources, energyUsed, energyCapacity, freeEnergy, hqHealth, hqMaxHealth, wave, waveActive,
                    aliveEnemies, spawnedInWave, waveTotal, nextWaveTime, nextWaveDelay, seed, speed);
            tacticalMap.render(batch, whitePixel, font, grid, entities, soldiers, enemies, waveDock, cameraPosition, cameraDirection);
            if (cameraLocked) {
                drawIcon(batch, ICON_LOCK, 156f, 353f, 12f);
                font.drawText(batch, "LOCK", 128f, 362f, 1, Palette.cyan);
            }
            quickBuild.renderBar(batch, whitePixel, font, chrome, this.cards, mouseX, mouseY);
            drawCards(buildMode);
            drawSelection(selectedCard, selectedBuild, selectedEnemies);
            drawQueue(trainingQueue);
            drawHeroCards(soldiers);
            drawIntelCard();
            drawStatusFlags(musicEnabled, musicVolume);
            drawNotice(notice, noticeVisible, viewport.scaledHeight * 0.70f);
            if (pulseActive) {
                // HQ alarm: red bars along the screen edges, 6 units thick, pulsing up to 35 %.
                tint.set(Palette.alert.r, Palette.alert.g, Palette.alert.b, 0.35f * pulse);
                fill(batch, 0, 0, viewport.scaledWidth, 6f, tint);
                fill(batch, 0, viewport.scaledHeight - 6f, viewport.scaledWidth, 6f, tint);
                fill(batch, 0, 6f, 6f, viewport.scaledHeight - 12f, tint);
                fill(batch, viewport.scaledWidth - 6f, 6f, 6f, viewport.scaledHeight - 12f, tint);
            }
        }
        if (!hudVisible) {
            // No hero cards or intel card are drawn, so none get a 3-D preview either.
            shownHeroes = noHeroes;
            selectedEnemy = null;
        }
        shownBlueprint = hudVisible ? selectedCard : null;
        shownBuild = hudVisible ? selectedBuild : null;
        shownEnemies = hudVisible ? selectedEnemies : null;
        shownQueue = hudVisible ? trainingQueue : null;
        if (optionsOpen) {
            drawOptionsOverlay(optionsTab);
        }
        batch.end();
    }

    /**
     * Card names and costs over the 3-D previews, plus the counts and names of the other preview
     * cells. Opens the overlay pass that endFrame closes.
     */
    public void drawOverlayLabels(List<UnitStats> cards) {
        beginOverlay();
        if (!hudVisible) {
            return;
        }
        for (int i = 0; i < cards.size(); i++) {
            Rectangle card = cardBounds(i, itemRect);
            if (card.width <= 0f) {
                continue;
            }
            UnitStats option = cards.get(i);
            // 76 units of text width hold 12 characters at scale 1 (6 units each).
            drawFitted(overlayBatch, option.getName(), card.x + 4f, card.y + 30f, card.width - 8f, Palette.textLight);
            drawFitted(overlayBatch, option.getStats().describe(), card.x + 4f, card.y + 16f, card.width - 8f,
                    option.flying ? Palette.alert : Palette.accent);
        }
        if (shownBlueprint != null && shownEnemies == null && shownBuild != null) {
            for (int i = 0; i < shownBuild.entries.length && i < SELECTION_CELLS; i++) {
                Rectangle cell = selectionCell(i, cellRect);
                font.drawText(overlayBatch, "X" + shownBuild.entries[i].count, cell.x + 3f, cell.y + 11f, 1, Palette.textLight);
            }
        }
        if (shownEnemies != null) {
            for (int i = 0; i < shownEnemies.groups.length && i < SELECTION_CELLS; i++) {
                Rectangle cell = selectionCell(i, cellRect);
                font.drawText(overlayBatch, "X" + shownEnemies.groups[i].count, cell.x + 3f, cell.y + 11f, 1, Palette.alert);
            }
        }
        for (int i = 0; i < shownHeroes.length; i++) {
            Rectangle card = heroCard(i, itemRect);
            drawFitted(overlayBatch, shownHeroes[i].type.code, card.x + 4f, card.y + 12f, card.width - 8f, Palette.textLight);
        }
        // A training order's cell shows how many units of its type are queued (Spawn.row).
        for (int i = 0; shownQueue != null && i < shownQueue.length; i++) {
            Spawn spawn = shownQueue[i];
            if (spawn.kind == null || spawn.column < 0 || spawn.column >= QUEUE_CELLS) {
                continue;
            }
            Rectangle cell = queueCell(spawn.column, cellRect);
            font.drawText(overlayBatch, "X" + spawn.row, cell.x + 3f, cell.y + 11f, 1, Palette.textLight);
        }
    }

    /**
     * Starts the status list for this frame; GameWorld.updateStatusText fills statusLines next.
     */
    public void beginList() {
        beginOverlay();
        statusLines.clear();
    }

    /**
     * Draws the tooltip under the pointer (quick-build slot or button, build card, else the
     * status lines) and the FPS counter, then closes the overlay pass.
     */
    public void endFrame() {
        beginOverlay();
        String tooltip = quickBuild.getTooltip(mouseX, mouseY, cards);
        if (tooltip == null && hudVisible) {
            for (int i = 0; i < cards.size(); i++) {
                if (cardBounds(i, itemRect).contains(mouseX, mouseY)) {
                    UnitStats option = cards.get(i);
                    tooltip = option.getName() + " / " + option.getStats().describe() + " / " + option.name;
                }
            }
            if (tooltip == null) {
                tooltip = buildPanelTooltip();
            }
            if (tooltip == null) {
                tooltip = unitPanelTooltip();
            }
        }
        if (tooltip != null) {
            drawTooltip(Collections.singletonList(tooltip));
        } else if (hudVisible && !statusLines.isEmpty() && !overGameHud(mouseX, mouseY)) {
            drawTooltip(statusLines);
        }
        statusLines.clear();
        if (showFps && hudVisible) {
            String fps = "FPS " + Gdx.graphics.getFramesPerSecond();
            font.drawText(overlayBatch, fps, viewport.scaledWidth - 16f - PixelFont.textWidth(fps, 1), viewport.scaledHeight - 92f, 1, Palette.textDim);
        }
        overlayBatch.end();
    }

    /**
     * A left click at a physical, y-down pointer position on whatever the HUD shows. Returns true
     * when the HUD consumed it. Clicks on the tactical map are left to the world (pickMapCell).
     */
    public boolean click(int screenX, int screenY) {
        // While the intro runs no menu is shown yet; GameWorld turns the click into the skip.
        if (world.introTimer.isRunning()) {
            return false;
        }
        int logicalX = viewport.mapX(screenX);
        int logicalY = viewport.mapY(screenY);
        float x = logicalX;
        float y = viewport.scaledHeight - logicalY;
        if (world.activeTool != null) {
            return clickSetup(world.activeTool, logicalX, logicalY);
        }
        if (world.highscoresOpen) {
            return world.openReport == null ? clickHighscores(logicalX, logicalY) : clickReport(x, y);
        }
        if (world.optionsOpen) {
            return clickOptions(x, y);
        }
        if (world.phase == GameState.MAIN_MENU) {
            MenuItem2[] items = MenuItem2.getMenuOrder();
            for (int i = 0; i < items.length; i++) {
                if (mainMenuItem(i, items.length, itemRect).contains(x, y)) {
                    world.selectMenuItem(items[i]);
                    return true;
                }
            }
            return false;
        }
        if (world.phase == GameState.PAUSE) {
            MenuItem[] items = MenuItem.values();
            for (int i = 0; i < items.length; i++) {
                if (pauseMenuItem(i, items.length, itemRect).contains(x, y)) {
                    world.selectPauseItem(items[i]);
                    return true;
                }
            }
            return false;
        }
        if (world.phase == GameState.GAME_OVER) {
            if (gameOverButton(reportFrame(panelRect), controlRect).contains(x, y)) {
                runScore.reset();
                world.selectPauseItem(MenuItem.MAIN_MENU);
                return true;
            }
            if (runScore.onTouch(x, y)) {
                sound(SoundEffect.UI_CLICK);
            }
            return true;
        }
        return clickGameHud(x, y);
    }

    /**
     * Mouse wheel: scrolls the run report (high-score viewer or game over). The full-screen
     * screens and the options overlay swallow the wheel so the camera behind them does not zoom.
     */
    public boolean scroll(float amountY) {
        updatePointer();
        if (world.activeTool != null || world.optionsOpen) {
            return true;
        }
        if (world.highscoresOpen) {
            if (world.openReport != null) {
                runScore.onScroll(mouseX, mouseY, amountY);
            }
            return true;
        }
        if (world.phase == GameState.GAME_OVER) {
            return runScore.onScroll(mouseX, mouseY, amountY);
        }
        return false;
    }

    /**
     * True when the pointer is over a HUD panel or control in GAME, and everywhere while a menu,
     * report or the options overlay covers the world.
     */
    public boolean isOverUi(int screenX, int screenY) {
        if (world.phase != GameState.GAME || world.optionsOpen || world.highscoresOpen || world.activeTool != null) {
            return true;
        }
        return overGameHud(viewport.mapX(screenX), viewport.scaledHeight - viewport.mapY(screenY));
    }

    /**
     * True when the point is on the tactical map.
     */
    public boolean hits(int screenX, int screenY) {
        return pickMapCell(screenX, screenY) != null;
    }

    /**
     * The grid cell under the pointer on the tactical map, or null off the map or while the map
     * is hidden.
     */
    public GridCell pickMapCell(int screenX, int screenY) {
        if (!hudVisible || world.phase != GameState.GAME) {
            return null;
        }
        return tacticalMap.pickCell(viewport.mapX(screenX), viewport.scaledHeight - viewport.mapY(screenY));
    }

    public boolean hasBuildingSlot(BuildingType type) {
        return cardIndexOf(type, null, cards) >= 0;
    }

    public Rectangle buildingSlotBounds(BuildingType type) {
        return cardPreview(cardIndexOf(type, null, cards), queryRect);
    }

    public boolean hasUnitSlot(Unit type, List<UnitStats> cards) {
        return cardIndexOf(null, type, cards) >= 0;
    }

    public Rectangle unitSlotBounds(Unit type, List<UnitStats> cards) {
        return cardPreview(cardIndexOf(null, type, cards), queryRect);
    }

    public boolean hasBuildEntry(BuildSummary summary, int index) {
        return summary != null && summary == shownBuild && shownBlueprint != null && shownEnemies == null
                && index < SELECTION_CELLS;
    }

    public Rectangle buildEntryBounds(BuildSummary summary, int index) {
        if (!hasBuildEntry(summary, index)) {
            return queryRect.set(0, 0, 0, 0);
        }
        return inset(selectionCell(index, queryRect), 2f);
    }

    /**
     * The preview cell of queue slot column, or an empty rectangle past the strip's eight cells.
     */
    public Rectangle spawnSlotBounds(int column) {
        if (shownQueue == null || column < 0 || column >= QUEUE_CELLS) {
            return queryRect.set(0, 0, 0, 0);
        }
        return inset(queueCell(column, queryRect), 2f);
    }

    public Rectangle unitGroupBounds(UnitSummary summary, int index) {
        if (summary == null || summary != shownEnemies || index >= SELECTION_CELLS) {
            return queryRect.set(0, 0, 0, 0);
        }
        return inset(selectionCell(index, queryRect), 2f);
    }

    public Rectangle selectedEnemyBounds() {
        Rectangle card = intelCard(queryRect);
        return queryRect.set(card.x + 10f, card.y + 14f, 100f, 100f);
    }

    public Rectangle shownHeroBounds(int index) {
        if (index < 0 || index >= shownHeroes.length) {
            return queryRect.set(0, 0, 0, 0);
        }
        Rectangle card = heroCard(index, queryRect);
        return queryRect.set(card.x + 4f, card.y + 18f, card.width - 8f, card.height - 22f);
    }

    public BuildingType slotBuilding(int index) {
        return quickBuild.getBuildingAt(index);
    }

    public Rectangle slotBounds(int index) {
        return quickBuild.getIconBounds(index);
    }

    /**
     * Logical y-up rectangle to physical pixels, edges rounded separately.
     */
    public Rectangle toScreenRect(Rectangle logical, Rectangle out) {
        return viewport.mapRect(logical, out);
    }

    /** The notice, centred across the screen with its box's bottom at y. */
    private void drawNotice(String notice, boolean noticeVisible, float y) {
        if (noticeVisible && notice != null && !notice.isEmpty()) {
            float width = PixelFont.textWidth(notice, 2) + 32f;
            float x = (viewport.scaledWidth - width) * 0.5f;
            chrome.drawControl(batch, whitePixel, x, y, width, 36f, Palette.slate, false, Palette.accent);
            font.drawText(batch, notice, x + 16f, y + 25f, 2, Palette.accent);
        }
    }

    private void drawMainMenu() {
        // The shade darkens the 3-D backdrop behind the menu column; 560 units covers the column
        // (48 to 368) and fades out before the art.
        batch.draw(menuShade, 0, 0, 560f, viewport.scaledHeight);
        Rectangle art = menuArtBounds(panelRect);
        menuArt.drawFitted(batch, art.x, art.y, art.width, art.height);
        MenuItem2[] items = MenuItem2.getMenuOrder();
        Rectangle first = mainMenuItem(0, items.length, itemRect);
        float top = first.y + first.height;
        Rectangle last = mainMenuItem(items.length - 1, items.length, itemRect);
        // The panel frames the items with 24 units below and 96 above for the title.
        chrome.drawPanel(batch, whitePixel, 48f, last.y - 24f, 320f, top - last.y + 120f, Palette.slate);
        font.drawText(batch, "LOST HOPELESS TD", 72f, top + 80f, 3, Palette.accent);
        font.drawText(batch, "MAIN MENU", 72f, top + 42f, 2, Palette.textDim);
        for (int i = 0; i < items.length; i++) {
            Rectangle item = mainMenuItem(i, items.length, itemRect);
            drawMenuButton(item, items[i].label);
        }
    }

    private void drawPauseMenu() {
        fill(batch, 0, 0, viewport.scaledWidth, viewport.scaledHeight, Palette.shadow);
        MenuItem[] items = MenuItem.values();
        Rectangle first = pauseMenuItem(0, items.length, itemRect);
        float top = first.y + first.height;
        Rectangle last = pauseMenuItem(items.length - 1, items.length, itemRect);
        chrome.drawPanel(batch, whitePixel, last.x - 24f, last.y - 24f, last.width + 48f, top - last.y + 96f, Palette.slate);
        String title = "PAUSED";
        font.drawText(batch, title, (viewport.scaledWidth - PixelFont.textWidth(title, 3)) * 0.5f, top + 56f, 3, Palette.accent);
        for (int i = 0; i < items.length; i++) {
            drawMenuButton(pauseMenuItem(i, items.length, itemRect), items[i].label);
        }
    }

    private void drawMenuButton(Rectangle item, String label) {
        boolean hovered = item.contains(mouseX, mouseY);
        chrome.drawControl(batch, whitePixel, item.x, item.y, item.width, item.height,
                hovered ? Palette.blueSteelLit : Palette.slateDim, hovered, Palette.cyan);
        font.drawText(batch, label, item.x + (item.width - PixelFont.textWidth(label, 3)) * 0.5f,
                item.y + (item.height + PixelFont.charAdvance(3)) * 0.5f, 3, hovered ? Palette.cyan : Palette.textLight);
    }

    /**
     * Menu items are 272x48 with 12-unit gaps; the list is centred 30 units below the middle of
     * the screen to leave room for the title above it.
     */
    private Rectangle menuItem(float x, int index, int count, Rectangle out) {
        float itemHeight = 48f, gap = 12f;
        float listHeight = count * itemHeight + (count - 1) * gap;
        float top = viewport.scaledHeight * 0.5f + listHeight * 0.5f - 30f;
        return out.set(x, top - itemHeight - index * (itemHeight + gap), 272f, itemHeight);
    }

    Rectangle mainMenuItem(int index, int count, Rectangle out) {
        return menuItem(72f, index, count, out);
    }

    private Rectangle pauseMenuItem(int index, int count, Rectangle out) {
        return menuItem((viewport.scaledWidth - 272f) * 0.5f, index, count, out);
    }

    /**
     * The art fills the screen right of the menu panel (which ends at 368) with a 40-unit margin.
     */
    private Rectangle menuArtBounds(Rectangle out) {
        return out.set(408f, 40f, Math.max(0f, viewport.scaledWidth - 448f), Math.max(0f, viewport.scaledHeight - 80f));
    }

    private void drawGameOver(ReportBuilder report) {
        fill(batch, 0, 0, viewport.scaledWidth, viewport.scaledHeight, Palette.shadow);
        Rectangle frame = reportFrame(panelRect);
        chrome.drawPanel(batch, whitePixel, frame.x, frame.y, frame.width, frame.height, Palette.panelDark);
        String title = report == null || report.title.isEmpty() ? "RUN OVER" : report.title;
        font.drawText(batch, title, frame.x + 24, frame.y + frame.height - 20, 3, Palette.alert);
        if (report != null) {
            if (!report.subtitle.isEmpty()) {
                font.drawText(batch, report.subtitle, frame.x + 24, frame.y + frame.height - 50, 1, Palette.textDim);
            }
            runScore.render(batch, whitePixel, font, chrome, report, reportBody(frame, itemRect), mouseX, mouseY);
        }
        drawButton(batch, gameOverButton(frame, controlRect), "MAIN MENU", false, true);
    }

    /**
     * At most 1180x720, centred with at least 32 units of margin.
     */
    private Rectangle reportFrame(Rectangle out) {
        float width = Math.min(1180f, viewport.scaledWidth - 64f);
        float height = Math.min(720f, viewport.scaledHeight - 64f);
        return out.set((viewport.scaledWidth - width) * 0.5f, (viewport.scaledHeight - height) * 0.5f, width, height);
    }

    /**
     * Between the 72-unit header and the 76-unit button row.
     */
    private static Rectangle reportBody(Rectangle frame, Rectangle out) {
        return out.set(frame.x + 24f, frame.y + 76f, frame.width - 48f, Math.max(0f, frame.height - 72f - 76f));
    }

    private static Rectangle reportBackButton(Rectangle frame, Rectangle out) {
        return out.set(frame.x + 24f, frame.y + 24f, 180f, 40f);
    }

    private static Rectangle gameOverButton(Rectangle frame, Rectangle out) {
        return out.set(frame.x + frame.width - 24f - 220f, frame.y + 24f, 220f, 40f);
    }

    private boolean clickReport(float x, float y) {
        if (reportBackButton(reportFrame(panelRect), controlRect).contains(x, y)) {
            sound(SoundEffect.UI_BACK);
            runScore.reset();
            world.openReport = null;
        } else if (runScore.onTouch(x, y)) {
            sound(SoundEffect.UI_CLICK);
        }
        return true;
    }

    private boolean clickHighscores(int logicalX, int logicalY) {
        int width = viewport.scaledWidth, height = viewport.scaledHeight;
        List<HighscoreEntry> entries = world.highscores.getEntries();
        if (HighScoreScreen.isBackHit(logicalX, logicalY, width, height)) {
            sound(SoundEffect.UI_BACK);
            world.highscoresOpen = false;
        } else if (HighScoreScreen.isReportButtonHit(logicalX, logicalY, width, height)) {
            if (entries.isEmpty()) {
                sound(SoundEffect.UI_DENIED);
            } else {
                // The screen shows the clamped selection, so the report opened is the one shown.
                world.highscoreIndex = MathUtils.clamp(world.highscoreIndex, 0, entries.size() - 1);
                sound(SoundEffect.UI_CONFIRM);
                world.openRunReport();
            }
        } else {
            int row = HighScoreScreen.rowIndexAt(logicalX, logicalY, width, height);
            if (row >= 0 && row < entries.size()) {
                sound(SoundEffect.UI_CLICK);
                world.highscoreIndex = row;
            }
        }
        return true;
    }

    private boolean clickSetup(MapSeedInput tool, int logicalX, int logicalY) {
        SetupScreen.SetupButton button = SetupScreen.buttonAt(logicalX, logicalY, viewport.scaledWidth, viewport.scaledHeight);
        if (button != SetupScreen.SetupButton.SEED) {
            tool.stopEditing();
        }
        if (button == null) {
            return true;
        }
        switch (button) {
            case SEED -> tool.startEditing();
            case RANDOM_SEED -> tool.setText(Long.toString(MathUtils.random.nextLong()));
            // The rows are drawn SIZE, ISLANDS, RESOURCES, DOCKS; cycleOption counts islands 0,
            // resources 1, docks 2.
            case ISLANDS_LESS -> tool.cycleOption(0, -1);
            case ISLANDS_MORE -> tool.cycleOption(0, 1);
            case RESOURCES_LESS -> tool.cycleOption(1, -1);
            case RESOURCES_MORE -> tool.cycleOption(1, 1);
            case DOCKS_LESS -> tool.cycleOption(2, -1);
            case DOCKS_MORE -> tool.cycleOption(2, 1);
            case SIZE_LESS -> tool.cycleMapSize(-1);
            case SIZE_MORE -> tool.cycleMapSize(1);
            case BACK -> {
                sound(SoundEffect.UI_BACK);
                world.activeTool = null;
                return true;
            }
            case START -> {
                // START is drawn disabled for an invalid seed but still hit-tested.
                if (tool.valid) {
                    world.startRun();
                } else {
                    sound(SoundEffect.UI_DENIED);
                }
                return true;
            }
        }
        sound(SoundEffect.UI_CLICK);
        return true;
    }

    private void drawOptionsOverlay(OptionsTab selected) {
        fill(batch, 0, 0, viewport.scaledWidth, viewport.scaledHeight, Palette.shadow);
        Rectangle panel = optionsPanel(panelRect);
        chrome.drawPanel(batch, whitePixel, panel.x, panel.y, panel.width, panel.height, Palette.panelDark);
        font.drawText(batch, "OPTIONS", panel.x + 24f, panel.y + panel.height - 20f, 3, Palette.accent);
        OptionsTab[] tabs = OptionsTab.values();
        for (int i = 0; i < tabs.length; i++) {
            drawButton(batch, optionsTabBounds(i, controlRect), tabs[i].label, tabs[i] == selected, true);
        }
        Rectangle content = optionsContent(itemRect);
        if (selected == OptionsTab.CONTROLS) {
            HotkeyLegend.drawLegend(batch, whitePixel, font, content);
        } else if (selected == OptionsTab.QUICK_BUILD) {
            quickBuild.renderSlots(batch, whitePixel, font, chrome, mouseX, mouseY);
        } else {
            OptionSetting[] settings = tabSettings[selected.ordinal()];
            for (int row = 0; row < settings.length; row++) {
                drawSetting(settings[row], optionRow(row, rowRect));
            }
        }
        drawButton(batch, optionsBackButton(controlRect), "BACK", false, true);
    }

    private void drawSetting(OptionSetting setting, Rectangle row) {
        fill(batch, row.x, row.y, row.width, row.height, Palette.steel);
        font.drawText(batch, setting.label, row.x + 12f, row.y + 27f, 2, Palette.textLight);
        String value = settingValue(setting);
        if (setting.stepper) {
            drawButton(batch, lessButton(row, controlRect), "<", false, true);
            Rectangle box = valueBox(row, controlRect);
            fill(batch, box.x, box.y, box.width, box.height, Palette.slateDim);
            font.drawText(batch, value, box.x + (box.width - PixelFont.textWidth(value, 2)) * 0.5f, box.y + 27f, 2, Palette.cyan);
            drawButton(batch, moreButton(row, controlRect), ">", false, true);
        } else {
            drawButton(batch, toggleButton(row, controlRect), value, settingOn(setting), true);
        }
    }

    private String settingValue(OptionSetting setting) {
        GameSettings options = world.options;
        return switch (setting) {
            case SOUND_VOLUME -> Math.round(options.soundVolume * 100f) + "%";
            case MUSIC_VOLUME -> Math.round(options.musicVolume * 100f) + "%";
            case TRACK -> options.getGameplayMusic().title;
            default -> settingOn(setting) ? "ON" : "OFF";
        };
    }

    private boolean settingOn(OptionSetting setting) {
        GameSettings options = world.options;
        return switch (setting) {
            case SOUND -> options.soundEnabled;
            case MUSIC -> options.musicEnabled;
            case AUTO_ADVANCE -> options.autoAdvanceMusic;
            case VSYNC -> options.vsyncEnabled;
            case FULLSCREEN -> options.fullscreenEnabled;
            case SHOW_FPS -> options.showFps;
            case AUTOSAVE -> options.autosaveEnabled;
            default -> false;
        };
    }

    private boolean clickOptions(float x, float y) {
        OptionsTab[] tabs = OptionsTab.values();
        for (int i = 0; i < tabs.length; i++) {
            if (optionsTabBounds(i, controlRect).contains(x, y)) {
                sound(SoundEffect.UI_CLICK);
                selectOptionsTab(tabs[i]);
                return true;
            }
        }
        if (optionsBackButton(controlRect).contains(x, y)) {
            sound(SoundEffect.UI_BACK);
            world.optionsOpen = false;
            return true;
        }
        if (world.optionsTab == OptionsTab.QUICK_BUILD) {
            clickQuickBuildEditor(x, y);
            return true;
        }
        OptionSetting[] settings = tabSettings[world.optionsTab.ordinal()];
        for (int row = 0; row < settings.length; row++) {
            Rectangle bounds = optionRow(row, rowRect);
            OptionSetting setting = settings[row];
            if (setting.stepper) {
                if (lessButton(bounds, controlRect).contains(x, y)) {
                    stepSetting(setting, -1);
                } else if (moreButton(bounds, controlRect).contains(x, y)) {
                    stepSetting(setting, 1);
                } else {
                    continue;
                }
            } else if (toggleButton(bounds, controlRect).contains(x, y)) {
                toggleSetting(setting);
            } else {
                continue;
            }
            sound(SoundEffect.UI_CLICK);
            return true;
        }
        return true;
    }

    private void selectOptionsTab(OptionsTab tab) {
        world.optionsTab = tab;
        world.options.activeOptionsTab = tab.name();
        world.saveOptions();
    }

    /**
     * Volumes move in 10 % steps within 0-1, rounded to whole percent so repeated steps do not
     * drift; the track steps through the loopable gameplay rotation.
     */
    private void stepSetting(OptionSetting setting, int direction) {
        GameSettings options = world.options;
        if (setting == OptionSetting.SOUND_VOLUME) {
            options.soundVolume = Math.round(MathUtils.clamp(options.soundVolume + direction * 0.1f, 0f, 1f) * 100f) / 100f;
        } else if (setting == OptionSetting.MUSIC_VOLUME) {
            options.musicVolume = Math.round(MathUtils.clamp(options.musicVolume + direction * 0.1f, 0f, 1f) * 100f) / 100f;
        } else if (setting == OptionSetting.TRACK) {
            options.gameplayMusicTrack = options.getGameplayMusic().next(direction).name();
        }
        world.saveOptions();
    }

    private void toggleSetting(OptionSetting setting) {
        GameSettings options = world.options;
        switch (setting) {
            case SOUND -> options.soundEnabled = !options.soundEnabled;
            case MUSIC -> options.musicEnabled = !options.musicEnabled;
            case AUTO_ADVANCE -> options.autoAdvanceMusic = !options.autoAdvanceMusic;
            case VSYNC -> {
                options.vsyncEnabled = !options.vsyncEnabled;
                Gdx.graphics.setVSync(options.vsyncEnabled);
            }
            // toggleFullscreen switches the display mode, sets fullscreenEnabled and saves.
            case FULLSCREEN -> {
                world.toggleFullscreen();
                return;
            }
            case SHOW_FPS -> options.showFps = !options.showFps;
            case AUTOSAVE -> options.autosaveEnabled = !options.autosaveEnabled;
            default -> {
                return;
            }
        }
        world.saveOptions();
    }

    /**
     * The slot editor: a slot selects it, a type button assigns that building to the selected slot
     * (swapping with a slot that already holds it), then BAR ON/OFF, CLEAR SLOT and RESET.
     */
    private void clickQuickBuildEditor(float x, float y) {
        GameSettings options = world.options;
        for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) {
            if (quickBuild.getSlotBounds(i, true).contains(x, y)) {
                sound(SoundEffect.UI_CLICK);
                quickBuild.selectedSlot = i;
                return;
            }
        }
        for (int i = 0; i < QuickBuildPanel.buildingTypes.length; i++) {
            if (quickBuild.getTypeButtonBounds(i).contains(x, y)) {
                sound(SoundEffect.UI_CLICK);
                options.setQuickBuildSlot(quickBuild.selectedSlot, QuickBuildPanel.buildingTypes[i]);
                world.saveOptions();
                return;
            }
        }
        if (quickBuild.getEditorButtonBounds(0).contains(x, y)) {
            options.quickBuildEnabled = !options.quickBuildEnabled;
        } else if (quickBuild.getEditorButtonBounds(1).contains(x, y)) {
            options.setQuickBuildSlot(quickBuild.selectedSlot, null);
        } else if (quickBuild.getEditorButtonBounds(2).contains(x, y)) {
            options.quickBuildSlots = GameSettings.defaultQuickBuildSlots();
        } else {
            return;
        }
        sound(SoundEffect.UI_CLICK);
        world.saveOptions();
    }

    /**
     * At most 980x640, centred with at least 32 units of margin.
     */
    private Rectangle optionsPanel(Rectangle out) {
        float width = Math.min(980f, viewport.scaledWidth - 64f);
        float height = Math.min(640f, viewport.scaledHeight - 64f);
        return out.set((viewport.scaledWidth - width) * 0.5f, (viewport.scaledHeight - height) * 0.5f, width, height);
    }

    /**
     * Five tabs with four 8-unit gaps across the panel width minus 24 units on each side, in a
     * 36-unit row 64 units below the panel top.
     */
    private Rectangle optionsTabBounds(int index, Rectangle out) {
        float width = Math.min(980f, viewport.scaledWidth - 64f);
        float height = Math.min(640f, viewport.scaledHeight - 64f);
        float x = (viewport.scaledWidth - width) * 0.5f;
        float top = (viewport.scaledHeight - height) * 0.5f + height;
        float tabWidth = (width - 48f - 32f) / 5f;
        return out.set(x + 24f + index * (tabWidth + 8f), top - 100f, tabWidth, 36f);
    }

    /**
     * From 16 units below the tabs down to the 80-unit BACK row.
     */
    private Rectangle optionsContent(Rectangle out) {
        float width = Math.min(980f, viewport.scaledWidth - 64f);
        float height = Math.min(640f, viewport.scaledHeight - 64f);
        float x = (viewport.scaledWidth - width) * 0.5f;
        float y = (viewport.scaledHeight - height) * 0.5f;
        return out.set(x + 24f, y + 80f, width - 48f, Math.max(0f, height - 116f - 80f));
    }

    private Rectangle optionsBackButton(Rectangle out) {
        float width = Math.min(980f, viewport.scaledWidth - 64f);
        float height = Math.min(640f, viewport.scaledHeight - 64f);
        return out.set((viewport.scaledWidth - width) * 0.5f + 24f, (viewport.scaledHeight - height) * 0.5f + 24f, 180f, 40f);
    }

    /**
     * Rows are 40 high on a 52 pitch from the top of the content area.
     */
    Rectangle optionRow(int row, Rectangle out) {
        Rectangle content = optionsContent(out);
        return out.set(content.x, content.y + content.height - (row + 1) * 52f, content.width, 40f);
    }

    // The controls start 360 units into the row, right of the longest label at scale 2.
    static Rectangle toggleButton(Rectangle row, Rectangle out) {
        return out.set(row.x + 360f, row.y, 140f, row.height);
    }

    private static Rectangle lessButton(Rectangle row, Rectangle out) {
        return out.set(row.x + 360f, row.y, 40f, row.height);
    }

    private static Rectangle valueBox(Rectangle row, Rectangle out) {
        return out.set(row.x + 408f, row.y, 220f, row.height);
    }

    private static Rectangle moreButton(Rectangle row, Rectangle out) {
        return out.set(row.x + 636f, row.y, 40f, row.height);
    }

    private void drawTopBar(int gold, ResourceStock resources, float energyUsed, float energyCapacity, float freeEnergy,
                            float hqHealth, float hqMaxHealth, int wave, boolean waveActive, int aliveEnemies,
                            int spawnedInWave, int waveTotal, float nextWaveTime, float nextWaveDelay, long seed,
                            GameSpeed speed) {
        int width = viewport.scaledWidth, height = viewport.scaledHeight;
        // Dark at the top edge, fading out 96 units down.
        batch.draw(topShade, 0, height - 96f, width, 96f, 0, 0, 1, 64, false, true);

        // Line 1: gold and the physical resources, each an icon and a scale-2 amount.
        float x = 16f;
        x = drawAmount(uiTextures.getGoldIcon(), HighScoreScreen.formatNumber(gold), x, Palette.accent);
        for (Resource resource : Resource.getPhysicalResources()) {
            x = drawAmount(uiTextures.getResourceIcon(resource), Integer.toString(resources.get(resource)), x, Palette.textLight);
        }
        x = drawAmount(uiTextures.getResourceIcon(Resource.ENERGY), Math.round(energyUsed) + " / " + Math.round(energyCapacity), x,
                freeEnergy < 0f ? Palette.alert : Palette.cyan);
        font.drawText(batch, Math.round(freeEnergy) + " FREE", x, height - 18f, 1, Palette.textDim);

        // Line 2: HQ health and the supply counters.
        float y = height - 44f;
        drawIcon(batch, ICON_HQ, 16f, y - 11f, 12f);
        boolean hqLow = hqMaxHealth > 0f && hqHealth < hqMaxHealth * 0.35f;
        String hq = "HQ " + Math.round(hqHealth) + " / " + Math.round(hqMaxHealth);
        font.drawText(batch, hq, 34f, y, 1, hqLow ? Palette.alert : Palette.textLight);
        float supplyX = 34f + PixelFont.textWidth(hq, 1) + 24f;
        drawIcon(batch, ICON_STRUCTURE, supplyX, y - 11f, 12f);
        String structures = structuresUsed + " / " + structureCap;
        font.drawText(batch, structures, supplyX + 18f, y, 1, structuresUsed >= structureCap ? Palette.alert : Palette.textLight);
        supplyX += 18f + PixelFont.textWidth(structures, 1) + 20f;
        Texture energyIcon = uiTextures.getResourceIcon(Resource.ENERGY);
        if (energyIcon != null) {
            batch.draw(energyIcon, supplyX, y - 11f, 12f, 12f);
        }
        String energy = energySupplyUsed + " / " + energySupplyCap;
        font.drawText(batch, energy, supplyX + 18f, y, 1, energySupplyUsed >= energySupplyCap ? Palette.alert : Palette.textLight);
        supplyX += 18f + PixelFont.textWidth(energy, 1) + 20f;
        drawIcon(batch, ICON_UNITS, supplyX, y - 11f, 12f);
        String units = unitsUsed + " / " + unitCap;
        font.drawText(batch, units, supplyX + 18f, y, 1, unitsUsed >= unitCap ? Palette.alert : Palette.textLight);
        supplyX += 18f + PixelFont.textWidth(units, 1) + 20f;
        int damaged = 0;
        for (Combatant structure : playerStructures) {
            if (structure.isAlive() && structure.getHealth() < structure.getMaxHealth()) {
                damaged++;
            }
        }
        if (damaged > 0) {
            font.drawText(batch, damaged + " DAMAGED", supplyX, y, 1, Palette.alert);
        }

        // Centre: the wave number, then the wave's progress or the countdown to the next one.
        String waveText = "WAVE " + wave;
        float centre = width * 0.5f;
        drawIcon(batch, ICON_WAVE, centre - PixelFont.textWidth(waveText, 3) * 0.5f - 20f, height - 32f, 14f);
        font.drawText(batch, waveText, centre - PixelFont.textWidth(waveText, 3) * 0.5f, height - 12f, 3, Palette.accent);
        String status;
        float ratio;
        if (waveActive) {
            status = "ALIVE " + aliveEnemies + "  /  SPAWNED " + spawnedInWave + " OF " + waveTotal;
            ratio = waveTotal > 0 ? (float) spawnedInWave / waveTotal : 0f;
        } else {
            status = "NEXT WAVE IN " + (int) Math.ceil(Math.max(0f, nextWaveTime)) + " S";
            ratio = nextWaveDelay > 0f ? 1f - nextWaveTime / nextWaveDelay : 0f;
        }
        font.drawText(batch, status, centre - PixelFont.textWidth(status, 1) * 0.5f, height - 42f, 1, waveActive ? Palette.alert : Palette.textLight);
        fill(batch, centre - 100f, height - 60f, 200f, 3f, Palette.lineGray);
        fill(batch, centre - 100f, height - 60f, 200f * MathUtils.clamp(ratio, 0f, 1f), 3f, waveActive ? Palette.alert : Palette.cyan);
        if (speed.isPaused()) {
            String paused = "SIMULATION PAUSED";
            font.drawText(batch, paused, centre - PixelFont.textWidth(paused, 2) * 0.5f, height - 70f, 2, Palette.cyan);
        }

        // Right: speed buttons, then score and seed under them.
        GameSpeed[] speeds = GameSpeed.values();
        for (int i = 0; i < speeds.length; i++) {
            Rectangle button = speedButton(i, controlRect);
            boolean active = speeds[i] == shownSpeed;
            boolean hovered = speedEnabled && button.contains(mouseX, mouseY);
            chrome.drawControl(batch, whitePixel, button.x, button.y, button.width, button.height,
                    !speedEnabled ? Palette.steelDim : active ? Palette.blueSteel : hovered ? Palette.blueSteelLit : Palette.slateDim,
                    active, Palette.cyan);
            Texture icon = uiTextures.speedIcons.get(speeds[i]);
            if (icon != null) {
                // A 20x20 icon on the left of the 44x36 button, the multiplier ("X3") right of it.
                batch.draw(icon, button.x + 4f, button.y + 8f, 20f, 20f);
            }
            font.drawText(batch, "X" + Math.round(speeds[i].getMultiplier()), button.x + 26f, button.y + 22f, 1,
                    active ? Palette.cyan : Palette.textLight);
        }
        String scoreText = "SCORE " + HighScoreScreen.formatNumber(score);
        font.drawText(batch, scoreText, width - 16f - PixelFont.textWidth(scoreText, 2), height - 54f, 2, Palette.accent);
        String seedText = "SEED " + seed;
        font.drawText(batch, seedText, width - 16f - PixelFont.textWidth(seedText, 1), height - 76f, 1, Palette.textDim);
    }

    /**
     * Icon at 16x16 and the amount at scale 2; returns the x for the next pair.
     */
    private float drawAmount(Texture icon, String amount, float x, Color color) {
        float top = viewport.scaledHeight - 10f;
        if (icon != null) {
            batch.draw(icon, x, top - 16f, 16f, 16f);
        }
        font.drawText(batch, amount, x + 20f, top - 2f, 2, color);
        return x + 20f + PixelFont.textWidth(amount, 2) + 18f;
    }

    /**
     * A line of flags under the seed: music track, muted sound, autosave off.
     */
    private void drawStatusFlags(boolean musicEnabled, float musicVolume) {
        float y = viewport.scaledHeight - 106f;
        float right = viewport.scaledWidth - 16f;
        StringBuilder flags = new StringBuilder();
        if (!soundEnabled || soundVolume <= 0f) {
            flags.append("SOUND OFF  ");
        }
        if (!autosaveEnabled) {
            flags.append("AUTOSAVE OFF  ");
        }
        if (musicEnabled && musicVolume > 0f && musicTrack != null) {
            String track = musicTrack.title + (autoAdvanceMusic ? " / AUTO" : "");
            float x = right - PixelFont.textWidth(track, 1);
            font.drawText(batch, track, x, y, 1, Palette.textDim);
            drawIcon(batch, ICON_MUSIC, x - 16f, y - 10f, 12f);
            y -= 16f;
        }
        String text = flags.toString().trim();
        if (!text.isEmpty()) {
            font.drawText(batch, text, right - PixelFont.textWidth(text, 1), y, 1, Palette.alert);
        }
    }

    private Rectangle speedButton(int index, Rectangle out) {
        // Four 44x36 buttons on a 48 pitch, ending 16 units from the right edge.
        return out.set(viewport.scaledWidth - 16f - (GameSpeed.values().length - index) * 48f + 4f,
                viewport.scaledHeight - 44f, 44f, 36f);
    }

    /**
     * The quick-build bar: 400 wide and QuickBuildPanel's 94 high, below the tactical map panel.
     */
    private static Rectangle quickBarBounds(Rectangle out) {
        return out.set(18f, 24f, 400f, 94f);
    }

    private void drawCards(boolean buildMode) {
        drawBuildTabs();
        Rectangle area = cardsArea(panelRect);
        if (area.width <= 0f) {
            return;
        }
        chrome.drawPanel(batch, whitePixel, area.x - 8f, area.y - 8f, area.width + 16f, area.height + 16f, Palette.slate);
        String header = "BUILD / " + cards.get(0).getCategory().label;
        font.drawText(batch, header, area.x, area.y + area.height + 22f, 1, buildMode ? Palette.cyan : Palette.accent);
        for (int row = 0; row < cardRows; row++) {
            UnitCategory2 section = rowSection[row];
            if (section == null) {
                continue;
            }
            // The header band above the section's first row: its icon, its name and its building.
            float top = rowBottom(row) + CARD_HEIGHT;
            Texture icon = uiTextures.getUnitCategoryIcon(section);
            if (icon != null) {
                batch.draw(icon, area.x, top + 2f, 12f, 12f);
            }
            font.drawText(batch, section.displayName + " / " + section.buildingName, area.x + 16f, top + 11f, 1, Palette.accent);
        }
        for (int i = 0; i < cards.size(); i++) {
            Rectangle card = cardBounds(i, itemRect);
            if (card.width <= 0f) {
                continue;
            }
            boolean hovered = card.contains(mouseX, mouseY);
            // A building card reads UnitStats as GameWorld.buildCard fills it: armored = in hand,
            // upgradable = under construction with range as its progress.
            UnitStats option = cards.get(i);
            boolean inHand = option.building != null && option.armored;
            chrome.drawControl(batch, whitePixel, card.x, card.y, card.width, card.height,
                    hovered ? Palette.blueSteelLit : inHand ? Palette.blueSteel : Palette.slateDim, hovered || inHand, Palette.cyan);
            if (option.upgradable) {
                fill(batch, card.x + 4f, card.y + 4f, (card.width - 8f) * MathUtils.clamp(option.range, 0f, 1f), 3f, Palette.cyan);
            }
        }
    }

    /**
     * One tab per Category right of the cards' header, 36x20 on a 40 pitch. They stay when a tab
     * has no cards, with the header above an empty one-row area.
     */
    private Rectangle buildTabBounds(int index, Rectangle out) {
        if (!hudVisible || cardColumns() == 0) {
            return out.set(0, 0, 0, 0);
        }
        return out.set(436f + 112f + index * 40f, cardsTop() + 10f, 36f, 20f);
    }

    private void drawBuildTabs() {
        Category[] tabs = Category.values();
        for (int i = 0; i < tabs.length; i++) {
            Rectangle tab = buildTabBounds(i, controlRect);
            if (tab.width <= 0f) {
                return;
            }
            boolean selected = world.buildTab == tabs[i];
            boolean hovered = tab.contains(mouseX, mouseY);
            chrome.drawControl(batch, whitePixel, tab.x, tab.y, tab.width, tab.height,
                    selected ? Palette.blueSteel : hovered ? Palette.blueSteelLit : Palette.slateDim, selected || hovered, Palette.cyan);
            Texture icon = uiTextures.getBuildTabIcon(tabs[i]);
            if (icon != null) {
                batch.draw(icon, tab.x + (tab.width - 16f) * 0.5f, tab.y + 2f, 16f, 16f);
            }
            if (i == 0 && cards.isEmpty()) {
                font.drawText(batch, "BUILD / " + world.buildTab.label, 436f, tab.y + 12f, 1, Palette.accent);
            }
        }
    }

    /** The order buttons of a building's (or the HQ's) panel, one row above its progress bar. */
    private static final OrderType[] panelOrders = {OrderType.UPGRADE_BASE, OrderType.UPGRADE_TURRET, OrderType.SET_PRIMARY, OrderType.SELL};
    /** Target priorities in TargetPriority order, short enough for a 52-unit cell. */
    private static final String[] priorityLabels = {"FIRST", "NEAREST", "STRONG", "MOST HP", "LOW HP"};

    private Rectangle orderButton(int index, Rectangle out) {
        Rectangle panel = selectionPanel(out);
        float width = (panel.width - 24f - 18f) / 4f;
        return out.set(panel.x + 12f + index * (width + 6f), panel.y + 96f, width, 20f);
    }

    private static String orderLabel(UnitBlueprint blueprint, OrderType order) {
        switch (order) {
            case UPGRADE_BASE: return "Q " + actionName(blueprint.getPrimaryAction());
            case UPGRADE_TURRET: return "E " + actionName(blueprint.getSecondaryAction());
            case SET_PRIMARY: return blueprint.pendingAction == OrderType.TOGGLE_HOVERCRAFT_REPEAT ? "REPEAT" : "PRIMARY";
            default: return "SELL";
        }
    }

    private static String actionName(OrderType action) {
        switch (action) {
            case STRIKE_HOVERCRAFT: return "STRIKE";
            case GUARD_HOVERCRAFT: return "GUARD";
            case RECALL_HOVERCRAFT: return "RECALL";
            default: return "UPGRADE";
        }
    }

    /** SELL needs a sale value (the blueprint's fixed stats); PRIMARY a building that trains units or a heliport's REPEAT. */
    private static boolean orderEnabled(UnitBlueprint blueprint, OrderType order) {
        switch (order) {
            case UPGRADE_BASE:
                return blueprint.getPrimaryAction() == OrderType.UPGRADE_BASE ? blueprint.canUpgrade && blueprint.upgradeStats != null : blueprint.canStrike;
            case UPGRADE_TURRET:
                return blueprint.getSecondaryAction() == OrderType.UPGRADE_TURRET ? blueprint.canUpgrade && blueprint.turretStats != null : blueprint.canGuard;
            case SET_PRIMARY:
                return blueprint.pendingAction == OrderType.SET_PRIMARY || blueprint.pendingAction == OrderType.TOGGLE_HOVERCRAFT_REPEAT;
            default:
                return blueprint.stats != null;
        }
    }

    /** Q, E, PRIMARY and SELL, and a tower's target priorities in the panel's cells. */
    private void drawBuildingOrders(UnitBlueprint blueprint) {
        for (int i = 0; i < panelOrders.length; i++) {
            // Like drawButton, but every label at scale 1 so the row reads evenly.
            Rectangle button = orderButton(i, controlRect);
            boolean enabled = orderEnabled(blueprint, panelOrders[i]);
            boolean selected = panelOrders[i] == OrderType.SET_PRIMARY && blueprint.pendingEnabled;
            boolean hovered = enabled && button.contains(mouseX, mouseY);
            chrome.drawControl(batch, whitePixel, button.x, button.y, button.width, button.height,
                    !enabled ? Palette.steelDim : selected ? Palette.blueSteel : hovered ? Palette.blueSteelLit : Palette.slateDim,
                    selected || hovered, Palette.cyan);
            String label = orderLabel(blueprint, panelOrders[i]);
            font.drawText(batch, label, button.x + (button.width - PixelFont.textWidth(label, 1)) * 0.5f,
                    button.y + (button.height + PixelFont.charAdvance(1)) * 0.5f, 1,
                    selected ? Palette.cyan : enabled ? Palette.textLight : Palette.textDim);
        }
        if (!blueprint.canTarget) {
            return;
        }
        TargetPriority[] priorities = TargetPriority.values();
        for (int i = 0; i < priorities.length && i < SELECTION_CELLS; i++) {
            Rectangle cell = selectionCell(i, cellRect);
            boolean selected = priorities[i] == blueprint.defaultPriority;
            boolean hovered = cell.contains(mouseX, mouseY);
            chrome.drawControl(batch, whitePixel, cell.x, cell.y, cell.width, cell.height,
                    selected ? Palette.blueSteel : hovered ? Palette.blueSteelLit : Palette.slateDim, selected || hovered, Palette.cyan);
            Texture icon = uiTextures.targetPriorityIcons.get(priorities[i]);
            if (icon != null) {
                batch.draw(icon, cell.x + (cell.width - 24f) * 0.5f, cell.y + 20f, 24f, 24f);
            }
            font.drawText(batch, priorityLabels[i], cell.x + (cell.width - PixelFont.textWidth(priorityLabels[i], 1)) * 0.5f,
                    cell.y + 13f, 1, selected ? Palette.cyan : Palette.textLight);
        }
    }

    /** FORMATION (0) and STANCE (1) of a soldier selection's panel: each as wide as two order buttons. */
    private Rectangle unitButton(int index, Rectangle out) {
        Rectangle right = orderButton(index * 2 + 1, out);
        float end = right.x + right.width;
        Rectangle left = orderButton(index * 2, out);
        return out.set(left.x, left.y, end - left.x, left.height);
    }

    /** FORMATION and STANCE of a soldier selection's panel, where a building's panel has its orders. */
    private void drawUnitOrders() {
        drawButton(batch, unitButton(0, controlRect), "FORMATION", false, true);
        drawButton(batch, unitButton(1, controlRect), "STANCE", false, true);
    }

    /** Tooltips of a soldier panel's buttons and cells, the hero cards and the training queue, or null. */
    private String unitPanelTooltip() {
        for (int i = 0; i < shownHeroes.length; i++) {
            if (heroCard(i, queryRect).contains(mouseX, mouseY)) {
                Soldier hero = shownHeroes[i];
                SpecialAbility ability = hero.type.getSuperWeapon();
                return hero.type.displayName + " / " + ability.displayName
                        + (hero.reloadTimer > 0f ? " IN " + MathUtils.ceil(hero.reloadTimer) + "S / CLICK: FOCUS" : " READY / CLICK: AIM");
            }
        }
        for (int i = 0; shownQueue != null && i < shownQueue.length; i++) {
            Spawn spawn = shownQueue[i];
            if (spawn.owner == null && spawn.kind != null && spawn.column >= 0 && spawn.column < QUEUE_CELLS
                    && queueCell(spawn.column, queryRect).contains(mouseX, mouseY)) {
                return spawn.kind.displayName + " X" + spawn.row + (spawn.enabled ? "" : " / WAITING FOR ITS BUILDING")
                        + " / CLICK: CANCEL ONE";
            }
        }
        UnitBlueprint blueprint = shownBlueprint;
        if (blueprint == null || shownEnemies != null) {
            return null;
        }
        if (!GameWorld.UNIT_PANEL.equals(blueprint.id)) {
            for (int i = 0; shownBuild != null && i < shownBuild.entries.length && i < SELECTION_CELLS; i++) {
                if (selectionCell(i, queryRect).contains(mouseX, mouseY)) {
                    return shownBuild.entries[i].type.displayName + " X" + shownBuild.entries[i].count + " QUEUED / CLICK: CANCEL ONE";
                }
            }
            return null;
        }
        if (unitButton(0, queryRect).contains(mouseX, mouseY)) {
            return blueprint.baseSlotLabel + ": " + blueprint.baseSlotName + " / SPACE: NEXT";
        }
        if (unitButton(1, queryRect).contains(mouseX, mouseY)) {
            return blueprint.turretSlotLabel + ": " + blueprint.turretSlotName + " / PASSIVE HOLDS FIRE ON THE MOVE, ATTACK CHASES";
        }
        for (int i = 0; shownBuild != null && i < shownBuild.entries.length && i < SELECTION_CELLS; i++) {
            if (selectionCell(i, queryRect).contains(mouseX, mouseY)) {
                return shownBuild.entries[i].type.displayName + " X" + shownBuild.entries[i].count + " / CLICK: ONLY THESE";
            }
        }
        return null;
    }

    /**
     * Unit cards queue their unit; hero cards arm the super weapon or look at the hero; a soldier
     * panel's buttons cycle formation and stance and its cells keep one type; a training queue
     * cell takes one unit off the queue.
     */
    private boolean clickUnitPanel(float x, float y) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).unit != null && cardBounds(i, controlRect).contains(x, y)) {
                world.trainUnit(cards.get(i).unit);
                return true;
            }
        }
        for (int i = 0; i < shownHeroes.length; i++) {
            if (heroCard(i, controlRect).contains(x, y)) {
                world.activateHero(shownHeroes[i]);
                return true;
            }
        }
        if (shownBlueprint != null && shownEnemies == null && GameWorld.UNIT_PANEL.equals(shownBlueprint.id)) {
            if (unitButton(0, controlRect).contains(x, y)) {
                world.cycleFormation();
                return true;
            }
            if (unitButton(1, controlRect).contains(x, y)) {
                world.cycleStance();
                return true;
            }
            for (int i = 0; shownBuild != null && i < shownBuild.entries.length && i < SELECTION_CELLS; i++) {
                if (selectionCell(i, controlRect).contains(x, y)) {
                    world.selectUnitType(shownBuild.entries[i].type);
                    return true;
                }
            }
        } else if (shownBlueprint != null && shownEnemies == null && shownBuild != null) {
            // A training building's cells are its queued units.
            for (int i = 0; i < shownBuild.entries.length && i < SELECTION_CELLS; i++) {
                if (selectionCell(i, controlRect).contains(x, y)) {
                    world.cancelTraining(shownBuild.entries[i].type);
                    return true;
                }
            }
        }
        for (int i = 0; shownQueue != null && i < shownQueue.length; i++) {
            Spawn spawn = shownQueue[i];
            if (spawn.owner == null && spawn.kind != null && spawn.column >= 0 && spawn.column < QUEUE_CELLS
                    && queueCell(spawn.column, controlRect).contains(x, y)) {
                world.cancelTraining(spawn.kind);
                return true;
            }
        }
        return false;
    }

    /** Build tabs and cards; the order buttons and target priorities of a building's panel. */
    private boolean clickBuildPanel(float x, float y) {
        Category[] tabs = Category.values();
        for (int i = 0; i < tabs.length; i++) {
            if (buildTabBounds(i, controlRect).contains(x, y)) {
                sound(SoundEffect.UI_CLICK);
                world.buildTab = tabs[i];
                return true;
            }
        }
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).building != null && cardBounds(i, controlRect).contains(x, y)) {
                world.chooseBuilding(cards.get(i).building);
                return true;
            }
        }
        if (shownBlueprint == null || shownEnemies != null || GameWorld.UNIT_PANEL.equals(shownBlueprint.id)) {
            return false;
        }
        for (int i = 0; i < panelOrders.length; i++) {
            if (orderButton(i, controlRect).contains(x, y)) {
                // A heliport's third button switches repeated sorties instead of PRIMARY.
                OrderType order = panelOrders[i] == OrderType.SET_PRIMARY && shownBlueprint.pendingAction != null
                        ? shownBlueprint.pendingAction : panelOrders[i];
                boolean taken = order == OrderType.UPGRADE_BASE || order == OrderType.UPGRADE_TURRET
                        ? world.tryUpgrade(order) : world.issueOrder(order);
                if (!taken) {
                    sound(SoundEffect.UI_DENIED);
                }
                return true;
            }
        }
        TargetPriority[] priorities = TargetPriority.values();
        for (int i = 0; shownBlueprint.canTarget && i < priorities.length && i < SELECTION_CELLS; i++) {
            if (selectionCell(i, controlRect).contains(x, y)) {
                world.issueOrder(OrderType.fromPriority(priorities[i]));
                return true;
            }
        }
        return false;
    }

    /** Tooltips of the build tabs, the order buttons and the target priorities, or null. */
    private String buildPanelTooltip() {
        Category[] tabs = Category.values();
        for (int i = 0; i < tabs.length; i++) {
            if (buildTabBounds(i, queryRect).contains(mouseX, mouseY)) {
                return "BUILD / " + tabs[i].label;
            }
        }
        UnitBlueprint blueprint = shownBlueprint;
        if (blueprint == null || shownEnemies != null || GameWorld.UNIT_PANEL.equals(blueprint.id)) {
            return null;
        }
        for (int i = 0; i < panelOrders.length; i++) {
            if (!orderButton(i, queryRect).contains(mouseX, mouseY)) {
                continue;
            }
            switch (panelOrders[i]) {
                case UPGRADE_BASE: return blueprint.baseSlotLabel + ": " + blueprint.baseSlotName;
                case UPGRADE_TURRET: return blueprint.turretSlotLabel + ": " + blueprint.turretSlotName;
                case SET_PRIMARY: return blueprint.pendingAction == OrderType.TOGGLE_HOVERCRAFT_REPEAT
                        ? "REPEAT: THE GUNSHIP FLIES ITS MISSION AGAIN" : "PRIMARY: NEW UNITS OF ITS KIND COME FROM HERE";
                default: return blueprint.stats == null ? "CANNOT BE SOLD" : "SELL: +" + blueprint.stats.describe();
            }
        }
        TargetPriority[] priorities = TargetPriority.values();
        for (int i = 0; blueprint.canTarget && i < priorities.length && i < SELECTION_CELLS; i++) {
            if (selectionCell(i, queryRect).contains(mouseX, mouseY)) {
                return blueprint.targetLabel + ": " + priorities[i].getLabel();
            }
        }
        return null;
    }

    /**
     * Cards run from x 436 (right of the quick-build bar) to 16 units left of the selection panel,
     * so that at 1280 wide five columns hold a whole tab of towers or buildings in two rows.
     */
    private int cardColumns() {
        float right = viewport.scaledWidth - 16f - SELECTION_WIDTH - 16f;
        return Math.max(0, (int) ((right - 436f + CARD_GAP) / (CARD_WIDTH + CARD_GAP)));
    }

    /**
     * Cards fill rows left to right, first row on top, at most two rows outside the UNITS tab. On
     * the UNITS tab each UnitCategory2 section (accepts) starts a row under its header, and the rows
     * go up as far as the tabs (30 above them) stay under the top bar's 96-unit shade. Cards past
     * the last row are not shown.
     */
    private void layoutCards() {
        int columns = cardColumns(), count = cards.size();
        boolean units = world.buildTab == Category.UNITS;
        cardRow = new int[count];
        cardColumn = new int[count];
        Arrays.fill(cardRow, -1);
        rowSection = new UnitCategory2[count];
        int row = -1;
        float top = 24f - CARD_GAP;
        for (UnitCategory2 section : units ? UnitCategory2.values() : new UnitCategory2[] {null}) {
            // The section's first card opens a row, and so does each card after a full one.
            int column = columns;
            boolean first = true;
            for (int i = 0; i < count && columns > 0; i++) {
                if (section != null && !section.accepts(cards.get(i).unit)) {
                    continue;
                }
                if (column == columns) {
                    UnitCategory2 header = first ? section : null;
                    float rise = CARD_HEIGHT + CARD_GAP + (header != null ? SECTION_HEADER : 0f);
                    if (units ? top + rise + 30f > viewport.scaledHeight - 96f : row == 1) {
                        break;
                    }
                    top += rise;
                    rowSection[++row] = header;
                    column = 0;
                    first = false;
                }
                cardRow[i] = row;
                cardColumn[i] = column++;
            }
        }
        cardRows = row + 1;
    }

    private float headerAbove(int row) {
        return rowSection[row] != null ? SECTION_HEADER : 0f;
    }

    /** The bottom of a row: the rows below it, each with the header above it, stand under it. */
    private float rowBottom(int row) {
        float y = 24f;
        for (int below = row + 1; below < cardRows; below++) {
            y += CARD_HEIGHT + CARD_GAP + headerAbove(below);
        }
        return y;
    }

    /** The top of the rows and their headers; one empty row high when no card is shown. */
    private float cardsTop() {
        return cardRows == 0 ? 24f + CARD_HEIGHT : rowBottom(0) + CARD_HEIGHT + headerAbove(0);
    }

    /**
     * The area the shown cards cover, or an empty rectangle when there are none.
     */
    private Rectangle cardsArea(Rectangle out) {
        int columns = cardColumns();
        if (!hudVisible || cardRows == 0) {
            return out.set(0, 0, 0, 0);
        }
        int shown = Math.min(columns, cards.size());
        return out.set(436f, 24f, shown * (CARD_WIDTH + CARD_GAP) - CARD_GAP, cardsTop() - 24f);
    }

    /** Where layoutCards placed the card; an empty rectangle when it is not shown. */
    private Rectangle cardBounds(int index, Rectangle out) {
        if (!hudVisible || index >= cardRow.length || cardRow[index] < 0) {
            return out.set(0, 0, 0, 0);
        }
        return out.set(436f + cardColumn[index] * (CARD_WIDTH + CARD_GAP), rowBottom(cardRow[index]), CARD_WIDTH, CARD_HEIGHT);
    }

    /**
     * The model cell above the two label lines.
     */
    private Rectangle cardPreview(int index, Rectangle out) {
        if (index < 0) {
            return out.set(0, 0, 0, 0);
        }
        Rectangle card = cardBounds(index, out);
        return out.set(card.x + 6f, card.y + 36f, card.width - 12f, card.height - 42f);
    }

    /**
     * The index of the shown card for a building or unit type, or -1.
     */
    private int cardIndexOf(BuildingType building, Unit unit, List<UnitStats> list) {
        if (!hudVisible || list == null) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            UnitStats option = list.get(i);
            boolean match = building != null ? option.building == building : option.unit == unit;
            if (match) {
                return cardBounds(i, cellRect).width > 0f ? i : -1;
            }
        }
        return -1;
    }

    private Rectangle selectionPanel(Rectangle out) {
        return out.set(viewport.scaledWidth - 16f - SELECTION_WIDTH, 24f, SELECTION_WIDTH, SELECTION_HEIGHT);
    }

    private Rectangle selectionCell(int index, Rectangle out) {
        Rectangle panel = selectionPanel(out);
        return out.set(panel.x + 12f + index * 58f, panel.y + 12f, 52f, 52f);
    }

    private static Rectangle inset(Rectangle rect, float amount) {
        return rect.set(rect.x + amount, rect.y + amount, rect.width - amount * 2f, rect.height - amount * 2f);
    }

    /**
     * Enemy selections take the panel before a building's blueprint.
     */
    private void drawSelection(UnitBlueprint blueprint, BuildSummary build, UnitSummary enemies) {
        if (enemies == null && blueprint == null) {
            return;
        }
        Rectangle panel = selectionPanel(panelRect);
        chrome.drawPanel(batch, whitePixel, panel.x, panel.y, panel.width, panel.height, Palette.slate);
        float top = panel.y + panel.height - 12f;
        if (enemies != null) {
            font.drawText(batch, "HOSTILES / " + enemies.count, panel.x + 12f, top, 2, Palette.alert);
            // Up to two columns of label/value rows, 14 units apart, above the group cells.
            int perColumn = 7;
            for (int i = 0; i < enemies.labels.length && i < perColumn * 2; i++) {
                float x = panel.x + 12f + (i / perColumn) * 174f;
                float y = top - 26f - (i % perColumn) * 14f;
                font.drawText(batch, enemies.labels[i], x, y, 1, Palette.textDim);
                font.drawText(batch, enemies.values[i], x + 164f - PixelFont.textWidth(enemies.values[i], 1), y, 1, Palette.textLight);
            }
            for (int i = 0; i < enemies.groups.length && i < SELECTION_CELLS; i++) {
                Rectangle cell = selectionCell(i, cellRect);
                fill(batch, cell.x, cell.y, cell.width, cell.height, Palette.steel);
                UnitSummary.UnitTypeStat group = enemies.groups[i];
                // The health strip under each cell is the group's summed health over its summed
                // maximum.
                float ratio = group.totalMaxHp > 0f ? group.totalHp / group.totalMaxHp : 0f;
                fill(batch, cell.x, cell.y - 4f, cell.width * MathUtils.clamp(ratio, 0f, 1f), 2f, Palette.alert);
            }
            return;
        }
        drawFitted(batch, blueprint.name, panel.x + 12f, top, panel.width - 24f, 2, Palette.accent);
        float y = top - 24f;
        for (String line : wrap(blueprint.description, (int) ((panel.width - 24f) / 6f), 3)) {
            font.drawText(batch, line, panel.x + 12f, y, 1, Palette.textDim);
            y -= 12f;
        }
        y -= 6f;
        font.drawText(batch, blueprint.baseSlotLabel + ": " + blueprint.baseSlotName, panel.x + 12f, y, 1, Palette.textLight);
        font.drawText(batch, blueprint.turretSlotLabel + ": " + blueprint.turretSlotName, panel.x + 12f, y - 14f, 1, Palette.textLight);
        if (blueprint.progress > 0f) {
            fill(batch, panel.x + 12f, panel.y + 72f, panel.width - 24f, 4f, Palette.lineGray);
            fill(batch, panel.x + 12f, panel.y + 72f, (panel.width - 24f) * blueprint.progress, 4f, Palette.cyan);
        }
        if (blueprint.pendingTitle != null) {
            font.drawText(batch, blueprint.pendingTitle, panel.x + 12f, panel.y + 92f, 1,
                    blueprint.pendingEnabled ? Palette.cyan : Palette.textDim);
        }
        if (GameWorld.UNIT_PANEL.equals(blueprint.id)) {
            drawUnitOrders();
        } else {
            drawBuildingOrders(blueprint);
        }
        for (int i = 0; build != null && i < build.entries.length && i < SELECTION_CELLS; i++) {
            Rectangle cell = selectionCell(i, cellRect);
            fill(batch, cell.x, cell.y, cell.width, cell.height, Palette.steel);
        }
    }

    private Rectangle queueCell(int column, Rectangle out) {
        Rectangle panel = selectionPanel(out);
        return out.set(panel.x + column * 44f, panel.y + panel.height + 14f, 40f, 40f);
    }

    private Rectangle queueStrip(Rectangle out) {
        Rectangle panel = selectionPanel(out);
        return out.set(panel.x, panel.y + panel.height + 14f, panel.width, 40f);
    }

    private void drawQueue(Spawn[] queue) {
        if (!hudVisible || queue == null || queue.length == 0) {
            return;
        }
        Rectangle strip = queueStrip(panelRect);
        font.drawText(batch, "QUEUE", strip.x, strip.y + strip.height + 14f, 1, Palette.accent);
        for (Spawn spawn : queue) {
            if (spawn.column < 0 || spawn.column >= QUEUE_CELLS) {
                continue;
            }
            Rectangle cell = queueCell(spawn.column, cellRect);
            chrome.drawControl(batch, whitePixel, cell.x, cell.y, cell.width, cell.height,
                    spawn.enabled ? Palette.slateDim : Palette.steelDim, false, Palette.cyan);
        }
    }

    private Rectangle heroCard(int index, Rectangle out) {
        return out.set(18f + index * 72f, 392f, 64f, 76f);
    }

    /**
     * One card per living hero (a soldier whose unit has a super weapon), at most three above the
     * tactical map, each with a health strip along its bottom.
     */
    private void drawHeroCards(List<Soldier> soldiers) {
        List<Soldier> heroes = new ArrayList<>();
        for (int i = 0; hudVisible && soldiers != null && i < soldiers.size() && heroes.size() < HERO_CARDS; i++) {
            Soldier soldier = soldiers.get(i);
            if (soldier.alive && soldier.type.hasSuperWeapon()) {
                heroes.add(soldier);
            }
        }
        shownHeroes = heroes.toArray(noHeroes);
        for (int i = 0; i < shownHeroes.length; i++) {
            Rectangle card = heroCard(i, itemRect);
            boolean hovered = card.contains(mouseX, mouseY);
            chrome.drawControl(batch, whitePixel, card.x, card.y, card.width, card.height,
                    hovered ? Palette.blueSteelLit : Palette.slateDim, hovered, Palette.accent);
            Soldier hero = shownHeroes[i];
            float ratio = hero.type.health > 0f ? hero.health / hero.type.health : 0f;
            fill(batch, card.x + 4f, card.y + 3f, (card.width - 8f) * MathUtils.clamp(ratio, 0f, 1f), 2f, Palette.cyan);
        }
        if (shownHeroes.length > 0) {
            font.drawText(batch, "HEROES", 18f, 392f + 76f + 14f, 1, Palette.accent);
        }
    }

    /**
     * Left, under the 96-unit top bar, so it stays clear of the centred notice.
     */
    private Rectangle intelCard(Rectangle out) {
        return out.set(18f, viewport.scaledHeight - 96f - 128f, 360f, 128f);
    }

    private void drawIntelCard() {
        selectedEnemy = hudVisible ? pendingIntel : null;
        if (selectedEnemy == null) {
            return;
        }
        Rectangle card = intelCard(panelRect);
        chrome.drawPanel(batch, whitePixel, card.x, card.y, card.width, card.height, Palette.maroon);
        fill(batch, card.x + 10f, card.y + 14f, 100f, 100f, Palette.steel);
        float textX = card.x + 122f;
        float textWidth = card.width - 132f;
        font.drawText(batch, "NEW ENEMY", textX, card.y + card.height - 10f, 1, Palette.alert);
        drawFitted(batch, selectedEnemy.displayName, textX, card.y + card.height - 24f, textWidth, 2, Palette.textLight);
        float y = card.y + card.height - 48f;
        for (String line : wrap(selectedEnemy.getDescription(), (int) (textWidth / 6f), 3)) {
            font.drawText(batch, line, textX, y, 1, Palette.textDim);
            y -= 12f;
        }
        for (String line : wrap(selectedEnemy.getTip(), (int) (textWidth / 6f), 2)) {
            font.drawText(batch, line, textX, y - 4f, 1, Palette.cyan);
            y -= 12f;
        }
    }

    /**
     * Everything in GAME that blocks world picking: speed buttons, the panels and cards.
     */
    private boolean overGameHud(float x, float y) {
        if (!hudVisible) {
            return false;
        }
        for (int i = 0; i < GameSpeed.values().length; i++) {
            if (speedButton(i, queryRect).contains(x, y)) {
                return true;
            }
        }
        // The tactical map panel as TacticalMapRenderer draws it: 206x222 at 18,152.
        if (quickBuild.isOverBar(x, y) || queryRect.set(18f, 152f, 206f, 222f).contains(x, y)) {
            return true;
        }
        if (cardsArea(queryRect).contains(x, y)) {
            return true;
        }
        for (int i = 0; i < Category.values().length; i++) {
            if (buildTabBounds(i, queryRect).contains(x, y)) {
                return true;
            }
        }
        if ((shownBlueprint != null || shownEnemies != null) && selectionPanel(queryRect).contains(x, y)) {
            return true;
        }
        if (shownQueue != null && shownQueue.length > 0 && queueStrip(queryRect).contains(x, y)) {
            return true;
        }
        for (int i = 0; i < shownHeroes.length; i++) {
            if (heroCard(i, queryRect).contains(x, y)) {
                return true;
            }
        }
        return selectedEnemy != null && intelCard(queryRect).contains(x, y);
    }

    /**
     * Speed buttons set the game speed; the quick-build bar builds from a slot or opens its
     * editor; other panels only consume the click. The tactical map is left to the world.
     */
    private boolean clickGameHud(float x, float y) {
        if (!hudVisible) {
            return false;
        }
        GameSpeed[] speeds = GameSpeed.values();
        for (int i = 0; i < speeds.length; i++) {
            if (speedButton(i, controlRect).contains(x, y)) {
                if (speedEnabled) {
                    sound(SoundEffect.UI_CLICK);
                    world.setSpeed(speeds[i]);
                }
                return true;
            }
        }
        if (quickBuild.isOverOptionsButton(x, y)) {
            sound(SoundEffect.UI_CLICK);
            world.optionsOpen = true;
            selectOptionsTab(OptionsTab.QUICK_BUILD);
            return true;
        }
        if (clickUnitPanel(x, y) || clickBuildPanel(x, y)) {
            return true;
        }
        if (quickBuild.isOverBar(x, y)) {
            for (int i = 0; i < GameSettings.QUICK_BUILD_SLOTS; i++) {
                if (quickBuild.getSlotBounds(i, false).contains(x, y)) {
                    if (quickBuild.findBuildingAt(x, y) != null) {
                        world.quickBuild(i);
                    } else {
                        sound(SoundEffect.UI_DENIED);
                    }
                }
            }
            return true;
        }
        if (tacticalMap.pickCell((int) x, y) != null) {
            return false;
        }
        // A click dismisses the new-enemy intel card; the next first-seen enemy takes its place.
        if (selectedEnemy != null && intelCard(queryRect).contains(x, y)) {
            sound(SoundEffect.UI_CLICK);
            world.enemyIntel.advance();
            return true;
        }
        return overGameHud(x, y);
    }

    /**
     * Opens a 2-D pass over the whole backbuffer in logical units, with depth and scissor off
     * (the 3-D passes leave them on), and refreshes the pointer.
     */
    private void beginPass(SpriteBatch target) {
        HdpiUtils.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        projection.setToOrtho2D(0, 0, viewport.scaledWidth, viewport.scaledHeight);
        target.setProjectionMatrix(projection);
        target.begin();
        updatePointer();
    }

    private void beginOverlay() {
        if (!overlayBatch.isDrawing()) {
            beginPass(overlayBatch);
        }
    }

    private void updatePointer() {
        mouseX = viewport.mapX(Gdx.input.getX());
        mouseY = viewport.scaledHeight - viewport.mapY(Gdx.input.getY());
    }

    private void sound(SoundEffect effect) {
        world.soundManager.requestEffect(effect);
    }

    private void fill(SpriteBatch target, float x, float y, float width, float height, Color color) {
        target.setColor(color);
        target.draw(whitePixel, x, y, width, height);
        target.setColor(Color.WHITE);
    }

    private void drawIcon(SpriteBatch target, int icon, float x, float y, float size) {
        target.draw(iconSheet, x, y, size, size, icon * 12, 0, 12, 12, false, false);
    }

    /**
     * A control with a centred scale-2 label, styled like the screens' own buttons.
     */
    private void drawButton(SpriteBatch target, Rectangle bounds, String label, boolean selected, boolean enabled) {
        boolean hovered = enabled && bounds.contains(mouseX, mouseY);
        chrome.drawControl(target, whitePixel, bounds.x, bounds.y, bounds.width, bounds.height,
                !enabled ? Palette.steelDim : selected ? Palette.blueSteel : hovered ? Palette.blueSteelLit : Palette.slateDim,
                selected || hovered, Palette.cyan);
        int scale = PixelFont.textWidth(label, 2) <= bounds.width - 12f ? 2 : 1;
        font.drawText(target, label, bounds.x + (bounds.width - PixelFont.textWidth(label, scale)) * 0.5f,
                bounds.y + (bounds.height + PixelFont.charAdvance(scale)) * 0.5f, scale,
                selected ? Palette.cyan : enabled ? Palette.textLight : Palette.textDim);
    }

    private void drawFitted(SpriteBatch target, String text, float x, float y, float width, Color color) {
        drawFitted(target, text, x, y, width, 1, color);
    }

    /**
     * Drops to scale 1 and then cuts the text with "..." until it fits the width.
     */
    private void drawFitted(SpriteBatch target, String text, float x, float y, float width, int scale, Color color) {
        if (PixelFont.textWidth(text, scale) > width) {
            scale = 1;
        }
        String shown = text;
        if (PixelFont.textWidth(shown, scale) > width) {
            // Characters are dropped until the text plus "..." fits, which can leave just "...".
            int end = text.length();
            while (end > 0 && PixelFont.textWidth(text.substring(0, end) + "...", scale) > width) {
                end--;
            }
            shown = text.substring(0, end) + "...";
        }
        font.drawText(target, shown, x, y, scale, color);
    }

    /**
     * A box of scale-1 lines beside the pointer, kept on screen.
     */
    private void drawTooltip(List<String> lines) {
        float width = 0f;
        for (String line : lines) {
            width = Math.max(width, PixelFont.textWidth(line, 1));
        }
        width += 16f;
        float height = lines.size() * 12f + 10f;
        float x = Math.min(mouseX + 16f, viewport.scaledWidth - width - 4f);
        float y = Math.max(4f, mouseY - 20f - height);
        fill(overlayBatch, x, y, width, height, Palette.slate);
        fill(overlayBatch, x, y + height - 1f, width, 1f, Palette.lineGray);
        float lineY = y + height - 6f;
        for (String line : lines) {
            font.drawText(overlayBatch, line, x + 8f, lineY, 1, Palette.textLight);
            lineY -= 12f;
        }
    }

    /**
     * Breaks text at spaces into at most maxLines lines of maxChars characters; the last line is
     * cut with "..." when text remains.
     */
    private static List<String> wrap(String text, int maxChars, int maxLines) {
        List<String> lines = new ArrayList<>();
        String remaining = text == null ? "" : text.trim().toUpperCase(Locale.ROOT);
        int perLine = Math.max(4, maxChars);
        while (!remaining.isEmpty() && lines.size() < maxLines) {
            int end = Math.min(perLine, remaining.length());
            if (end < remaining.length()) {
                int space = remaining.lastIndexOf(' ', end);
                if (space > 0) {
                    end = space;
                }
            }
            String line = remaining.substring(0, end);
            remaining = remaining.substring(end).trim();
            if (lines.size() == maxLines - 1 && !remaining.isEmpty()) {
                line = line.substring(0, Math.min(line.length(), perLine - 3)) + "...";
            }
            lines.add(line);
        }
        return lines;
    }

    private static Texture createWhitePixel() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }

    /**
     * 64 texels of black whose alpha rises from 0 to 0.8: a 1x64 column (top transparent) or a
     * 64x1 row (left dark, mirrored). Linear filtering keeps the stretched ramp smooth.
     */
    private static Texture createShade(boolean horizontal) {
        Pixmap pixmap = new Pixmap(horizontal ? 64 : 1, horizontal ? 1 : 64, Pixmap.Format.RGBA8888);
        // Without blending each texel gets exactly the alpha set here.
        pixmap.setBlending(Pixmap.Blending.None);
        for (int i = 0; i < 64; i++) {
            float alpha = 0.8f * i / 63f;
            pixmap.setColor(0f, 0f, 0f, alpha);
            if (horizontal) {
                pixmap.drawPixel(63 - i, 0);
            } else {
                pixmap.drawPixel(0, i);
            }
        }
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pixmap.dispose();
        return texture;
    }

    /**
     * Six 12x12 icons side by side in pixmap space (rows run downward): lock, HQ, wave, structure,
     * units, music. Later fills paint over earlier ones.
     */
    private static Texture createIconSheet() {
        Pixmap pixmap = new Pixmap(72, 12, Pixmap.Format.RGBA8888);
        int x = ICON_LOCK * 12;
        pixmap.setColor(Palette.textLight);
        pixmap.fillRectangle(x + 3, 0, 6, 2);
        pixmap.fillRectangle(x + 3, 0, 2, 6);
        pixmap.fillRectangle(x + 7, 0, 2, 6);
        pixmap.setColor(Palette.accent);
        pixmap.fillRectangle(x + 1, 5, 10, 7);
        pixmap.setColor(Palette.iron);
        pixmap.fillRectangle(x + 5, 7, 2, 3);
        x = ICON_HQ * 12;
        pixmap.setColor(Palette.textLight);
        pixmap.fillRectangle(x + 3, 1, 6, 4);
        pixmap.setColor(Palette.cyan);
        pixmap.fillRectangle(x + 1, 5, 10, 7);
        pixmap.setColor(Palette.iron);
        pixmap.fillRectangle(x + 5, 8, 2, 4);
        x = ICON_WAVE * 12;
        pixmap.setColor(Palette.alert);
        // Three rising bars, 3 wide and 3, 6 and 9 high.
        for (int i = 0; i < 3; i++) {
            pixmap.fillRectangle(x + 1 + i * 4, 9 - i * 3, 3, 3 + i * 3);
        }
        x = ICON_STRUCTURE * 12;
        pixmap.setColor(Palette.textLight);
        pixmap.fillRectangle(x + 4, 1, 4, 9);
        pixmap.setColor(Palette.textDim);
        pixmap.fillRectangle(x + 2, 9, 8, 3);
        pixmap.setColor(Palette.cyan);
        pixmap.fillRectangle(x + 5, 3, 2, 2);
        x = ICON_UNITS * 12;
        pixmap.setColor(Palette.textLight);
        pixmap.fillRectangle(x + 4, 0, 4, 4);
        pixmap.fillRectangle(x + 3, 5, 6, 4);
        pixmap.setColor(Palette.textDim);
        pixmap.fillRectangle(x + 3, 9, 2, 3);
        pixmap.fillRectangle(x + 7, 9, 2, 3);
        x = ICON_MUSIC * 12;
        pixmap.setColor(Palette.cyan);
        pixmap.fillRectangle(x + 7, 1, 1, 8);
        pixmap.fillRectangle(x + 8, 1, 3, 2);
        pixmap.fillRectangle(x + 3, 7, 5, 4);
        Texture texture = new Texture(pixmap);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixmap.dispose();
        return texture;
    }
}
