package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.environment.PointLight;
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The world and the game flow: it owns every part GameApplication draws and drives, runs the
 * loading steps, the menus' actions and the run itself, and answers what enemies ask of the world.
 */
public final class GameWorld implements Battlefield {
    /** Plain JSON, so the launcher can read the fullscreen flag before the game starts. */
    static final String CONFIG_FILE = "data/config.json";
    static final String HIGHSCORE_FILE = "data/highscores.dat";
    // What a new run starts with. The HQ holds HQ_HEALTH, plus HQ_HEALTH_PER_TIER per defence tier.
    static final int START_GOLD = 600;
    static final int START_SCRAP = 80;
    static final int START_IRON = 60;
    static final int START_OIL = 20;
    static final int START_CONCRETE = 60;
    static final int HQ_HEALTH = 500;
    static final int HQ_HEALTH_PER_TIER = 250;
    /** Seconds before the first wave, and between waves. */
    static final float FIRST_WAVE_DELAY = 45f;
    static final float WAVE_DELAY = 30f;

    // Lifecycle and loading.
    public boolean ready;
    public LoadingSteps loading;
    public final FrameProfiler ambient = new FrameProfiler();
    /** The intro timer; GameApplication copies the splash timer into it when loading ends. */
    public final TimeScaleTimer inputState = new TimeScaleTimer();
    public GameSettings options = new GameSettings();
    public final AudioManager soundManager = new AudioManager();
    public final HitTester hitTester;
    /** The mouse cursors; disposed with the world. */
    public final CursorManager audio = new CursorManager();
    public final AutosaveWriter autosave = new AutosaveWriter();
    public boolean autosaveSuppressed;
    public HighscoreStore highscores;

    // Scene parts.
    public final ModelLibrary costs = new ModelLibrary();
    public final TerrainScene camera = new TerrainScene();
    public final GalaxyScene costTable = new GalaxyScene();
    public final SceneLighting decalPool = new SceneLighting();
    public final BillboardRenderer particleSystem = new BillboardRenderer();
    public final DebugRenderer scoreTracker = new DebugRenderer();
    /** Ground rings: tower ranges, selection and placement. */
    public final RingDebugRenderer effectsLayer = new RingDebugRenderer();
    /** Outlines of the hovered and selected objects. */
    public final WireframeRenderer progress = new WireframeRenderer();
    public final OrbitalRenderer effectsRenderer = new OrbitalRenderer();
    public final FloatingTextRenderer stats = new FloatingTextRenderer();
    public final BarRenderer targeting = new BarRenderer();
    public final MinimapRenderer drillStats = new MinimapRenderer();
    public final PathfindingService pathfinder = new PathfindingService();
    public final TintedModelBatch hud;
    public final WireframeRenderer renderSink = new WireframeRenderer();
    public RenderMode renderMode = RenderMode.SOLID;
    /** Model of the placement marker, built here rather than in the library. */
    public Model baseModel;
    public final CameraController worldCamera = new CameraController();
    public final TileMap grid = new TileMap();
    private final MapGenerator generator = new MapGenerator();
    private Grid pathGrid;
    private int pathVersion;

    // Screens and menus.
    public GameState phase = GameState.MAIN_MENU;
    public GameSpeed difficulty = GameSpeed.NORMAL;
    /** The speed P returns to. */
    private GameSpeed resumeSpeed = GameSpeed.NORMAL;
    public MapSeedInput activeTool;
    public boolean optionsOpen;
    public OptionsTab optionsTab = OptionsTab.AUDIO;
    public boolean highscoresOpen;
    public int highscoreIndex;
    /** The run report opened from the high-score screen, or null. */
    public ReportBuilder hoveredCell;
    /** A modal screen that takes only left clicks and Escape. */
    public boolean buildMode2;
    public String hudNotice = "";
    /** Seconds the notice stays up. */
    public float cameraZoom;
    public boolean cameraLocked;
    public boolean debugMode2;
    public float angle;

    // The run.
    public String runId;
    public int gold;
    public final ResourceStock resources = new ResourceStock();
    public int lives;
    public int hqDefenseTier;
    public boolean waveActive;
    public float nextWaveTimer;
    public float nextWaveDelay;
    public int score2;
    public int[] unitCounts = new int[EnemyType.values().length];
    public HighscoreEntry event;
    public int score;
    public boolean canUndo;
    public boolean selectionActive;
    public int placeCount;
    public int gridX;
    public int cursorX;
    public final Vector3 cameraTarget = new Vector3();
    public GridCell hoverTile;
    public final Pulse cameraState = new Pulse();
    public final ResearchQueue cursor = new ResearchQueue();
    public final List<Combatant> entities = new ArrayList<>();
    public final List<Soldier> units2 = new ArrayList<>();
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<Hero> units = new ArrayList<>();
    public final Map<Combatant, BarRenderer.FractionSource> upgrades = new HashMap<>();
    public final List<FloatingText> floatingTexts = new ArrayList<>();
    public final List<Chaser> effects3 = new ArrayList<>();
    public final List<Puff> effects = new ArrayList<>();
    public final List<Tracer> explosions = new ArrayList<>();
    public final List<Tuft> beams = new ArrayList<>();
    public final List<Segment> shells = new ArrayList<>();
    public final List<Ripple> bombers = new ArrayList<>();
    public final List<Missile> obstacles = new ArrayList<>();
    public final List<Shell> bloodStains = new ArrayList<>();
    public final List<BobbingMarker> beams2 = new ArrayList<>();
    public final List<SupplyMarker> effects2 = new ArrayList<>();

    // Pointer, picking and placement.
    public GridCell focusTile2;
    /** The hovered own soldier or structure. */
    public Object focusTile3;
    public Enemy selectedEnemy;
    public Resource dialog;
    public int pointerX = -1;
    public int hoverIndex = -1;
    public boolean commandMode;
    public boolean hovering;
    public float lowestCost = Float.MAX_VALUE;
    public float bestTime = Float.MAX_VALUE;
    public final Vector3 cameraTarget2 = new Vector3();
    public ModelInstance cursorModel;
    public ModelInstance hoverModel;
    public ModelInstance hqModel;
    public ModelInstance model;
    public BuildingType pendingBuilding;
    public boolean buildMode;
    public Combatant selectedUnit;
    public Fighter activeHeliport;

    // Mouse state GameInputAdapter keeps here.
    public boolean buttonLeft;
    public boolean buttonRight;
    public boolean buttonMiddle;
    public boolean pressedOnMap;
    public boolean rotationReset;
    public int pressX;
    public int pressY;
    public int dragX;
    public int dragY;
    public boolean debugMode;
    public boolean canMove;
    public GridCell focusTile;
    public int kills;
    public int deployedCount;
    public final Vector3 cursorPoint = new Vector3();
    public final Vector3 aimPos = new Vector3();
    public float aimAngle;
    public boolean aiming;

    /** Runs inside GameApplication's first loading task, so the GL context exists. */
    public GameWorld() {
        DefaultShader.Config config = new DefaultShader.Config();
        // SceneLighting fills 2 directional and 21 point lights; the default shader keeps 5.
        config.numDirectionalLights = 2;
        config.numPointLights = 21;
        hud = new TintedModelBatch(new DefaultShaderProvider(config));
        hitTester = new HitTester(this);
        worldCamera.camera = new PerspectiveCamera(45f, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        worldCamera.camera.near = 0.1f;
        worldCamera.camera.far = 400f;
        worldCamera.applyCamera();
        FileHandle file = SaveStorage.getSaveHandle(HIGHSCORE_FILE);
        highscores = new HighscoreStore(file, EncryptedJsonStore.open());
    }

    /** Queues the rest of the loading behind the task that created this world. */
    public void setupStates(LoadingSteps queue) {
        loading = queue;
        queue.add("SETTINGS", this::loadOptions);
        soundManager.loadSounds(queue);
        costs.registerModelLoads(queue);
        queue.add("TEXTURES", () -> {
            hitTester.loadTextures();
            audio.createCursors();
            stats.texture = particleSystem.whiteTexture;
        });
        queue.add("RENDERERS", () -> {
            costTable.initialize();
            effectsRenderer.buildModel();
            setupLights();
            cursorModel = new ModelInstance(costs.greenMarkerModel);
            hoverModel = new ModelInstance(costs.redMarkerModel);
        });
        queue.add("MAP", () -> generateMap(MathUtils.random.nextLong(), MapSettings.createDefault()));
        queue.add("PREVIEWS", this::buildPreviews);
        queue.add("HIGHSCORES", highscores::load);
        queue.add("READY", () -> {
            phase = GameState.MAIN_MENU;
            Gdx.input.setInputProcessor(new GameInputAdapter(this, worldCamera));
            ready = true;
            loading = null;
        });
    }

    private void loadOptions() {
        FileHandle file = SaveStorage.getSaveHandle(CONFIG_FILE);
        if (file.exists()) {
            try {
                GameSettings loaded = new Json().fromJson(GameSettings.class, file);
                if (loaded != null) options = loaded;
            } catch (RuntimeException error) {
                Log.log("Could not read settings, using defaults: " + error.getMessage());
            }
        }
        options.normalize();
        optionsTab = options.getActiveOptionsTab();
        Gdx.graphics.setVSync(options.vsyncEnabled);
    }

    public void saveOptions() {
        Json json = new Json(JsonWriter.OutputType.json);
        SaveStorage.getSaveHandle(CONFIG_FILE).writeString(json.prettyPrint(options), false);
    }

    private void setupLights() {
        SceneLighting lighting = decalPool;
        PointLight[][] slots = {lighting.flickerLights, lighting.pulseLights, lighting.glowLights,
                lighting.sparkLights, lighting.trailLights};
        for (PointLight[] lights : slots) {
            for (int i = 0; i < lights.length; i++) lights[i] = new PointLight();
        }
        lighting.environment.set(lighting.ambientAttribute, lighting.fogAttribute);
        lighting.environment.add(lighting.sunLight, lighting.fillLight);
        lighting.environment.add(lighting.leadPointLight, lighting.secondPointLight, lighting.thirdPointLight,
                lighting.fourthPointLight, lighting.fifthPointLight);
        for (PointLight[] lights : slots) {
            for (PointLight light : lights) lighting.environment.add(light);
        }
        drillStats.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.55f, 0.55f, 0.58f, 1f));
        drillStats.environment.add(new DirectionalLight().set(0.9f, 0.88f, 0.82f, -0.6f, -1f, -0.4f));
    }

    /** Previews sit at the origin; the HUD's preview camera looks at them from (1.35, 1.15, 1.75). */
    private void buildPreviews() {
        for (BuildingType type : BuildingType.values()) {
            ModelInstance overlay = null;
            if (type.hasWeapon()) {
                VoxelModelSet weapon = costs.getWeaponStats(type.getWeapon());
                overlay = new ModelInstance(weapon.getModel(1));
                overlay.transform.setToTranslation(0f, costs.getWeaponHeight(type.getWeapon(), 1), 0f);
            } else if (type.isHeliport()) {
                overlay = new ModelInstance(costs.gunshipModel);
                overlay.transform.setToTranslation(0f, 0.4f, 0f);
            }
            drillStats.enumModels.put(type, new MinimapRenderer.ViewEntry(new ModelInstance(buildingModel(type)), overlay, 0.4f));
        }
        for (Unit unit : Unit.values()) {
            MinimapRenderer.ViewEntry entry = new MinimapRenderer.ViewEntry(new ModelInstance(costs.getUnitModel(unit)), null, 0.3f);
            drillStats.unitModels.put(unit, entry);
            drillStats.unitOverlayModels.put(unit, entry);
        }
        for (EnemyType type : EnemyType.values()) {
            Model enemyModel = costs.getEnemyStats(type).model.model;
            drillStats.enemyModels.put(type, new MinimapRenderer.ViewEntry(new ModelInstance(enemyModel), null, 0.3f));
        }
    }

    /** The base model of each building kind; towers carry their weapon on top of it. */
    Model buildingModel(BuildingType type) {
        switch (type) {
            case EXTRACTOR: return costs.getExtractorModel(1);
            case BARRACKS: return costs.barracksModel;
            case WEAPONS_FACTORY: return costs.weaponsFactoryModel;
            case LARGE_WEAPONS_FACTORY: return costs.hangarModel;
            case COMMAND_POST: return costs.commandPostModel;
            case POWER_PLANT: return costs.powerPlantModel;
            case HERO_COMMAND: return costs.heroCommandModel;
            case HELIPORT: return costs.gunshipBaseModel;
            case INFANTRY_COMMAND: return costs.wallModel;
            case VEHICLE_COMMAND: return costs.gateModel;
            default: return costs.getTowerModel(1);
        }
    }

    /** Builds the map, its terrain and the path grid from a seed. */
    private void generateMap(long seed, MapSettings settings) {
        generator.generate(grid, seed, settings);
        camera.rebuild(grid, costs);
        rebuildPathGrid();
    }

    private void rebuildPathGrid() {
        pathVersion++;
        pathGrid = Grid.create(grid.getFreeTerrain(), entities, pathVersion);
    }

    public void resize(int width, int height) {
        worldCamera.resize(width, height);
        hitTester.resize(width, height);
        targeting.resize(width, height);
        stats.resize(width, height);
        costTable.resize(width, height);
        audio.onResize(width, height);
    }

    /** Real-time work of every frame, whatever the phase. */
    public void update(float delta) {
        buildMode2 = optionsOpen || highscoresOpen || (activeTool != null && !activeTool.editing);
    }

    /** The simulation step of a running game. */
    public void update2(float delta) {
        if (phase != GameState.GAME) return;
        nextWaveTimer = Math.max(0f, nextWaveTimer - delta);
    }

    /** End-of-frame hook: nothing is deferred past the frame, so only the GL state is restored. */
    public void verifyState() {
        Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
    }

    public boolean isGameOver() {
        return false;
    }

    // ---- Menus --------------------------------------------------------------------------------

    public void selectMenuItem(MenuItem2 item) {
        soundManager.requestEffect(SoundEffect.UI_CLICK);
        switch (item) {
            case NEW_RUN:
                activeTool = new MapSeedInput(MathUtils.random.nextLong(), MapSettings.createDefault());
                break;
            case LOAD:
                showMessage("NO SAVED GAME", 3f);
                break;
            case HIGHSCORES:
                highscores.load();
                highscoresOpen = true;
                highscoreIndex = 0;
                hoveredCell = null;
                break;
            case OPTIONS:
                optionsOpen = true;
                break;
            case EXIT:
                Gdx.app.exit();
                break;
        }
    }

    public void selectPauseItem(MenuItem item) {
        soundManager.requestEffect(SoundEffect.UI_CLICK);
        switch (item) {
            case RESUME:
                phase = GameState.GAME;
                break;
            case SAVE:
            case LOAD:
                showMessage("SAVING COMES LATER", 3f);
                break;
            case OPTIONS:
                optionsOpen = true;
                break;
            case MAIN_MENU:
                phase = GameState.MAIN_MENU;
                break;
            case EXIT:
                Gdx.app.exit();
                break;
        }
    }

    /** Opens the stored report of the selected high-score entry. */
    public void openRunReport() {
        List<HighscoreEntry> entries = highscores.getEntries();
        if (highscoreIndex < 0 || highscoreIndex >= entries.size()) return;
        HighscoreEntry entry = entries.get(highscoreIndex);
        ReportBuilder report = new ReportBuilder();
        report.screen = entry;
        report.title = "RUN REPORT";
        report.subtitle = "SEED " + entry.seed + " / WAVE " + entry.wave;
        report.visible = entry.report != null && entry.report.isValid();
        if (report.visible) {
            ReportBuilder.fromApiItems(entry.report.summaryRows, report.rows);
            ReportBuilder.fromApiItems(entry.report.killRows, report.enemies);
            ReportBuilder.fromApiItems(entry.report.towerRows, report.towers);
            ReportBuilder.fromApiItems(entry.report.buildingRows, report.buildings);
            ReportBuilder.fromApiItems(entry.report.unitRows, report.units);
            ReportBuilder.fromApiItems(entry.report.productionRows, report.production);
            ReportBuilder.fromApiItems(entry.report.scoreRows, report.score);
        } else {
            // Entries without a stored report still show their points.
            report.score.add(new ReportBuilder.Row("Total score", Long.toString(entry.getTotalPoints())));
            report.score.add(new ReportBuilder.Row("Waves", Long.toString(entry.wavePoints)));
            report.score.add(new ReportBuilder.Row("Kills", Long.toString(entry.killPoints)));
            report.score.add(new ReportBuilder.Row("Gold", Long.toString(entry.goldPoints)));
            report.score.add(new ReportBuilder.Row("Resources", Long.toString(entry.resourcePoints)));
            report.score.add(new ReportBuilder.Row("Structures", Long.toString(entry.buildingPoints)));
            report.score.add(new ReportBuilder.Row("Army", Long.toString(entry.unitPoints)));
            report.score.add(new ReportBuilder.Row("Production", Long.toString(entry.productionPoints)));
        }
        hoveredCell = report;
    }

    /** START RUN on the setup screen. */
    public void startRun() {
        if (activeTool == null || !activeTool.valid) {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
            return;
        }
        soundManager.requestEffect(SoundEffect.UI_CONFIRM);
        newRun(Long.parseLong(activeTool.input), activeTool.generationSettings);
        activeTool = null;
    }

    /** Generates the run's map and sets everything a run starts with. */
    void newRun(long seed, MapSettings settings) {
        entities.clear();
        units2.clear();
        enemies.clear();
        units.clear();
        upgrades.clear();
        floatingTexts.clear();
        effects3.clear();
        effects.clear();
        explosions.clear();
        beams.clear();
        shells.clear();
        bombers.clear();
        obstacles.clear();
        bloodStains.clear();
        beams2.clear();
        effects2.clear();
        particleSystem.clear();
        generateMap(seed, settings);
        runId = java.util.UUID.randomUUID().toString();
        gold = START_GOLD;
        resources.reset();
        resources.set(Resource.SCRAP, START_SCRAP);
        resources.set(Resource.IRON, START_IRON);
        resources.set(Resource.OIL, START_OIL);
        resources.set(Resource.CONCRETE, START_CONCRETE);
        hqDefenseTier = 0;
        lives = (int) ratedCapacity();
        score2 = 0;
        unitCounts = new int[EnemyType.values().length];
        waveActive = false;
        nextWaveDelay = FIRST_WAVE_DELAY;
        nextWaveTimer = FIRST_WAVE_DELAY;
        event = null;
        cameraState.reset();
        cursor.reset();
        camera.collapsed = false;
        camera.setLevel(0);
        pendingBuilding = null;
        selectedUnit = null;
        difficulty = GameSpeed.NORMAL;
        resumeSpeed = GameSpeed.NORMAL;
        worldCamera.panTo(0f, 0f);
        phase = GameState.GAME;
    }

    public void toggleFullscreen() {
        options.fullscreenEnabled = !options.fullscreenEnabled;
        if (options.fullscreenEnabled) {
            Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
        } else {
            Gdx.graphics.setWindowedMode(1280, 720);
        }
        saveOptions();
    }

    public void showMessage(String text, float seconds) {
        hudNotice = text;
        cameraZoom = seconds;
    }

    // ---- Input (GameInputAdapter) -------------------------------------------------------------

    /** The intro eats the first key or click and skips to its end. */
    public boolean processPending() {
        if (inputState.isRunning()) {
            inputState.switchState();
            return true;
        }
        return false;
    }

    public boolean isEditing() {
        return activeTool != null && activeTool.editing;
    }

    public void handleKeyPress(int keycode) {
        switch (keycode) {
            case com.badlogic.gdx.Input.Keys.LEFT: activeTool.moveCursor(-1); break;
            case com.badlogic.gdx.Input.Keys.RIGHT: activeTool.moveCursor(1); break;
            case com.badlogic.gdx.Input.Keys.BACKSPACE: activeTool.typeChar('\b'); break;
            case com.badlogic.gdx.Input.Keys.FORWARD_DEL: activeTool.backspace(); break;
            case com.badlogic.gdx.Input.Keys.ENTER:
            case com.badlogic.gdx.Input.Keys.ESCAPE: activeTool.stopEditing(); break;
            default: break;
        }
    }

    /** Escape: closes the topmost screen, else opens or closes the pause menu. */
    public void cancelAction() {
        if (optionsOpen) {
            optionsOpen = false;
            saveOptions();
        } else if (hoveredCell != null) {
            hoveredCell = null;
        } else if (highscoresOpen) {
            highscoresOpen = false;
        } else if (activeTool != null) {
            activeTool = null;
        } else if (pendingBuilding != null) {
            pendingBuilding = null;
        } else if (phase == GameState.GAME) {
            phase = GameState.PAUSE;
        } else if (phase == GameState.PAUSE) {
            phase = GameState.GAME;
        } else {
            return;
        }
        soundManager.requestEffect(SoundEffect.UI_BACK);
    }

    public void togglePause() {
        if (phase != GameState.GAME) return;
        if (difficulty == GameSpeed.PAUSE) {
            difficulty = resumeSpeed;
        } else {
            resumeSpeed = difficulty;
            difficulty = GameSpeed.PAUSE;
        }
    }

    public void cycleSpeed() {
        if (phase != GameState.GAME) return;
        GameSpeed[] speeds = GameSpeed.values();
        difficulty = speeds[(difficulty.ordinal() + 1) % speeds.length];
    }

    public GameSpeed currentGameSpeed() {
        return difficulty;
    }

    public void onPointerUp(int screenX, int screenY) {
        buttonLeft = false;
        if (hitTester.click(screenX, screenY)) return;
        // A click on the tactical map moves the camera there.
        GridCell mapCell = pressedOnMap ? hitTester.pickMapCell(screenX, screenY) : null;
        if (mapCell != null) {
            Vector3 target = TileMap.toWorld(mapCell.column, mapCell.row, 0f);
            worldCamera.panTo(target.x, target.z);
        }
    }

    public boolean handleInput(float amountY) {
        return hitTester.scroll(amountY);
    }

    public boolean isOccupied(int screenX, int screenY) {
        return hitTester.isOverUi(screenX, screenY);
    }

    public boolean isOverMap(int screenX, int screenY) {
        return phase == GameState.GAME && hitTester.hits(screenX, screenY);
    }

    public boolean canPlaceAt(int screenX, int screenY) {
        return false;
    }

    public void handleRightClick(int screenX, int screenY) {
    }

    public void confirmFormationOrient() {
    }

    public void quickBuild(int slot) {
    }

    public void setControlGroup(int group, boolean store) {
    }

    public void cycleFormation() {
    }

    public boolean tryUpgrade(OrderType order) {
        return false;
    }

    /** Writes the world point of a grid cell at the given height into out. */
    public static void canSeeFrom(GridCell cell, float height, Vector3 out) {
        out.set(TileMap.toWorld(cell.column, cell.row, height));
    }

    // ---- Frame parts GameApplication calls -----------------------------------------------------

    public void updateCursor() {
        CursorManager.CursorType type = CursorManager.CursorType.POINTER;
        if (isEditing()) {
            type = CursorManager.CursorType.TEXT;
        } else if (phase == GameState.GAME && !hovering && activeTool == null) {
            if (pendingBuilding != null) {
                type = canPlaceAt(Gdx.input.getX(), Gdx.input.getY()) ? CursorManager.CursorType.BUILD : CursorManager.CursorType.BLOCKED;
            } else if (selectedEnemy != null) {
                type = CursorManager.CursorType.ATTACK;
            } else if (focusTile3 != null) {
                type = CursorManager.CursorType.SELECT;
            } else if (commandMode || dialog != null) {
                type = CursorManager.CursorType.INTERACT;
            }
        }
        audio.setCursorType(type);
    }

    public void updateAutosave(float delta) {
    }

    public void autosaveNow() {
    }

    public void writeQuicksave(AutosaveWriter.SaveResult result) {
    }

    public void finishRun() {
    }

    public ReportBuilder buildGameOverReport() {
        return null;
    }

    public Enemy pickProp(Ray ray) {
        lowestCost = Float.MAX_VALUE;
        return null;
    }

    public Object pickUnit(Ray ray) {
        bestTime = Float.MAX_VALUE;
        return null;
    }

    public BuildingType getPlacementBuilding() {
        return pendingBuilding;
    }

    public void renderWorld() {
        Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
        hud.begin(worldCamera.getCamera());
        camera.render(hud, decalPool.environment, false);
        hud.end();
    }

    public void renderWorld2() {
        renderSink.begin(worldCamera.getCamera(), renderMode.color, renderMode.depthTest);
        camera.submit(renderSink, false);
        renderSink.end();
    }

    public void updateUpgrades() {
    }

    public void renderUpgrades() {
    }

    public void drawSelectionOutline() {
    }

    public void drawSelectionRings() {
    }

    public void drawPlacementPreview() {
    }

    public void drawAttackRing() {
    }

    public void renderSelection2() {
    }

    public void drawShockwave() {
    }

    public void updateStatusText() {
    }

    public List<UnitStats> buildOptions() {
        return new ArrayList<>();
    }

    public UnitBlueprint getBlueprint() {
        return null;
    }

    public BuildSummary buildSummary() {
        return null;
    }

    public UnitSummary takePendingTowers() {
        return null;
    }

    public Spawn[] getGroups() {
        return new Spawn[0];
    }

    public List<Combatant> getBaseInfos() {
        return entities;
    }

    public Vector3 getFocusPoint() {
        return TileMap.toWorld(63, 63, costs.hqHeight);
    }

    /** The HQ's maximum health. */
    public float ratedCapacity() {
        return HQ_HEALTH + HQ_HEALTH_PER_TIER * hqDefenseTier;
    }

    public int getEnergyUsed() {
        return 0;
    }

    public int getEnergyCapacity() {
        return 0;
    }

    public int getFreeEnergy() {
        return getEnergyCapacity() - getEnergyUsed();
    }

    public int getStructureSupply(boolean capacity) {
        return 0;
    }

    public int getEnergySupply(boolean capacity) {
        return 0;
    }

    public int getUnitSupply(boolean capacity) {
        return 0;
    }

    public int getDisplayedWave() {
        return score2;
    }

    public int getSpawnedInWave() {
        return 0;
    }

    public int getWaveTotal() {
        return 0;
    }

    public float getNextWaveTime() {
        return nextWaveTimer;
    }

    public float getNextWaveDelay() {
        return nextWaveDelay;
    }

    public float getWaveCountdown() {
        return 0;
    }

    public float getCurrentCountdown() {
        return 0;
    }

    // ---- Battlefield: what enemies ask of the world --------------------------------------------

    @Override
    public int getPathVersion() {
        return pathVersion;
    }

    @Override
    public List<Enemy> getUnits() {
        return enemies;
    }

    @Override
    public Combatant getTargetFor(int x, int y) {
        for (Combatant combatant : entities) {
            if (combatant.isAlive() && combatant.getGridX() == x && combatant.getGridY() == y) return combatant;
        }
        return null;
    }

    @Override
    public boolean isHqCell(int x, int y) {
        return TileMap.isHq(x, y);
    }

    @Override
    public GridCell worldToTile(Vector3 worldPosition) {
        return grid.toTile(worldPosition);
    }

    @Override
    public Vector3 tileToWorld(int x, int y, float elevation) {
        return TileMap.toWorld(x, y, elevation);
    }

    @Override
    public boolean allowsFormation(Vector3 position) {
        GridCell cell = grid.toTile(position);
        return grid.hasTerrain(cell.column, cell.row) && !grid.isBridge(cell.column, cell.row);
    }

    @Override
    public boolean isEnemyGroundReachable(Vector3 position, float clearance) {
        GridCell cell = grid.toTile(position);
        return pathGrid != null && pathGrid.isWalkable(cell.column, cell.row);
    }

    @Override
    public PathJob planPath(GridCell start, float clearance) {
        return pathfinder.findPath(start, pathGrid, clearance);
    }

    @Override
    public PathJob planPathBetween(GridCell start, GridCell goal, float reach) {
        return pathfinder.findPathBetween(start, goal, reach, pathGrid, grid.copyTerrain());
    }

    @Override
    public boolean canPlaceAt(Vector3 position, float clearance, Vector3 out) {
        if (!isEnemyGroundReachable(position, clearance)) return false;
        out.set(position);
        return true;
    }

    @Override
    public boolean canSeeFrom(Vector3 position, float range) {
        Vector3 hq = TileMap.toWorld(63, 63, 0f);
        return Vector3.dst2(position.x, 0f, position.z, hq.x, 0f, hq.z) <= range * range;
    }

    @Override
    public Combatant findStructureNear(Vector3 position, float range) {
        return nearestStructure(position, range);
    }

    @Override
    public Combatant findSabotageTarget(Vector3 origin, Set<Combatant> ignored) {
        Combatant best = null;
        float bestDistance = Float.MAX_VALUE;
        Vector3 at = new Vector3();
        for (Combatant combatant : entities) {
            if (!combatant.isAlive() || ignored.contains(combatant)) continue;
            if (!(combatant instanceof Tower) && !(combatant instanceof DamageableModel)) continue;
            combatant.copyPosition(at);
            float distance = at.dst2(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = combatant;
            }
        }
        return best;
    }

    @Override
    public Combatant findSiegeTarget(Vector3 position, float range) {
        return nearestStructure(position, range);
    }

    private Combatant nearestStructure(Vector3 position, float range) {
        Combatant best = null;
        float bestDistance = range * range;
        Vector3 at = new Vector3();
        for (Combatant combatant : entities) {
            if (!combatant.isAlive()) continue;
            combatant.copyPosition(at);
            float distance = at.dst2(position);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = combatant;
            }
        }
        return best;
    }

    @Override
    public void applyBlast(Vector3 damageCenter, float damageRadius, float damage) {
        Vector3 at = new Vector3();
        for (Combatant combatant : new ArrayList<>(entities)) {
            combatant.copyPosition(at);
            if (combatant.isAlive() && at.dst(damageCenter) <= damageRadius) damageStructure(combatant, damage);
        }
        for (Soldier soldier : new ArrayList<>(units2)) {
            if (soldier.position.dst(damageCenter) <= damageRadius) damageSoldier(soldier, damage);
        }
    }

    @Override
    public void showExplosion(Vector3 effectCenter, float effectRadius, float damage) {
        particleSystem.addRing(effectCenter, effectRadius);
        particleSystem.addFlash(effectCenter);
        worldCamera.shake(effectCenter, effectRadius * 2f, 0.6f);
        soundManager.getQueue().requestSound(SoundEffect.EXPLOSION, effectCenter);
    }

    @Override
    public void fireSiegeShot(Vector3 origin, Vector3 target, float damage) {
        bloodStains.add(new Shell(origin, target, damage, costs.siegeShellModel, true));
    }

    @Override
    public void reportLanding(Enemy unit, boolean burst) {
        if (burst) particleSystem.addBurst(unit.position);
    }

    @Override
    public void spawnUnit(EnemyType type, Vector3 position, int tier) {
    }

    @Override
    public void spawnAttackSpark(EnemyType type, Vector3 from, Vector3 to) {
        particleSystem.addSpark(to);
    }

    @Override
    public void spawnAbilityEffect(EnemyType type, Vector3 from, Vector3 to, boolean done) {
        particleSystem.addGlow(to);
    }

    @Override
    public Tower2 findDisruptTarget(Vector3 position, float range) {
        Combatant target = nearestStructure(position, range);
        return target instanceof Tower2 ? (Tower2) target : null;
    }

    @Override
    public void disrupt(Vector3 center, float radius) {
    }

    @Override
    public void addGlow(Vector3 center, float radius) {
        particleSystem.addGlow(center);
    }

    @Override
    public void spawnRipple(Vector3 center, float scale) {
        bombers.add(new Ripple(center, scale, 0.6f));
    }

    @Override
    public void spawnPuff(Vector3 center, float scale) {
        particleSystem.addBillboard(ParticleEmitter.createSmoke(center));
    }

    @Override
    public void spawnDeathEffect(Vector3 center, float scale, Color[] tints) {
        particleSystem.addColoredCircle(center, scale, tints);
    }

    @Override
    public void pickDroneTarget(Vector3 from, Vector3 out) {
        Combatant target = nearestStructure(from, Float.MAX_VALUE / 4f);
        if (target != null) {
            target.copyPosition(out);
        } else {
            out.set(TileMap.toWorld(63, 63, 0f));
        }
    }

    @Override
    public void fireDroneShot(Vector3 origin, Vector3 target, float damage) {
        bloodStains.add(new Shell(origin, target, damage, costs.enemyBombModel));
    }

    @Override
    public void damageHq(int amount, String message) {
        lives = Math.max(0, lives - amount);
        cameraState.remaining = 1.6f;
        cameraState.level = 1f;
        cameraState.triggered = true;
        showMessage(message, 3f);
    }

    @Override
    public Soldier findSoldierNear(Vector3 position, float range) {
        Soldier best = null;
        float bestDistance = range * range;
        for (Soldier soldier : units2) {
            float distance = soldier.position.dst2(position);
            if (soldier.health > 0 && distance <= bestDistance) {
                bestDistance = distance;
                best = soldier;
            }
        }
        return best;
    }

    @Override
    public void damageSoldier(Soldier soldier, float damage) {
        soldier.health -= damage;
    }

    @Override
    public void damageStructure(Combatant target, float damage) {
        target.damage(damage);
        if (!target.isAlive()) {
            entities.remove(target);
            rebuildPathGrid();
        }
    }
}
