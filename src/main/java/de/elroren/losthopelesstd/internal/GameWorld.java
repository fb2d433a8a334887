package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;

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
    static final int HQ_HEALTH = 2000;
    static final int HQ_HEALTH_PER_TIER = 750;
    /** Seconds before the first wave, and between waves. */
    static final float FIRST_WAVE_DELAY = 45f;
    static final float WAVE_DELAY = 30f;
    // Waves, enemies and combat.
    /** Enemies in a wave: WAVE_BASE_SIZE in wave 1 and WAVE_SIZE_STEP more in each later wave. */
    static final int WAVE_BASE_SIZE = 6;
    static final int WAVE_SIZE_STEP = 3;
    /** Spacing of a wave's units along its entry line, WaveLayout's own default. */
    static final float ENTRY_SPACING = 0.56f;
    /** The entry line moves through the dock at this speed (world units per second): 1.12 s between single units. */
    static final float ENTRY_SPEED = 0.5f;
    /**
     * The rule set WaveLayout and WaveComposer compose waves by (GameSave.waveFormationVersion):
     * from 2, 3 and 4 up saboteurs, bomber drones and siege walkers take part; from 5 up the kinds
     * unlock at EnemyType.firstWaveAt's waves, and 6 is the newest set of those.
     */
    static final int WAVE_FORMATION_VERSION = 6;
    /** Enemy's own ground height (Enemy.GROUND_Y), where new units stand. */
    static final float ENEMY_GROUND_Y = 0.33f;
    /** Seconds a wave or HQ notice stays up. */
    static final float NOTICE_TIME = 3f;
    /** Seconds the HQ alarm pulse runs after a hit. */
    static final float ALARM_TIME = 1.6f;
    /** Seconds of the HQ-destroyed cinematic before the run report. */
    static final float GAME_OVER_CINEMATIC = 4f;
    /** How far the HQ's shock waves spread during that cinematic. */
    static final float SHOCKWAVE_RADIUS = 9f;
    /** A bomb or shell lands this long after it was fired (Shell.LOB_TIME). */
    static final float SHELL_FLIGHT_TIME = 1.6f;
    /** Seconds a blast or death ring spreads on the ground. */
    static final float BLAST_RING_TIME = 0.6f;
    /** A disruptor's EMP stops a tower this long (UnitSummary shows "EMP 1.5 SEC"), then leaves it immune up to 6 s (Tower2's slow cap). */
    static final float EMP_STUN = 1.5f;
    static final float EMP_IMMUNITY = 6f;
    /** A bomber drone looks for the spot with the most targets within its bombs' blast radius (1.4). */
    static final float BOMB_CLUSTER_RADIUS = 1.4f;
    /** Molotovs fly at this speed and burn with a flame of this scale. */
    static final float MOLOTOV_SPEED = 6f;
    static final float MOLOTOV_FIRE_SCALE = 0.5f;
    /** Blood: one drop per BLOOD_DAMAGE_PER_DROP damage, at most BLOOD_MAX_DROPS; a pool from BLOOD_POOL_DAMAGE. */
    static final float BLOOD_SCALE = 0.35f;
    static final float BLOOD_DAMAGE_PER_DROP = 6f;
    static final int BLOOD_MAX_DROPS = 6;
    static final float BLOOD_POOL_DAMAGE = 20f;

    // Lifecycle and loading.
    public boolean ready;
    public LoadingSteps loading;
    public final FrameProfiler profiler = new FrameProfiler();
    /** The intro timer; GameApplication copies the splash timer into it when loading ends. */
    public final TimeScaleTimer introTimer = new TimeScaleTimer();
    public GameSettings options = new GameSettings();
    public final AudioManager soundManager = new AudioManager();
    public final HitTester hitTester;
    /** The mouse cursors; disposed with the world. */
    public final CursorManager cursors = new CursorManager();
    public final AutosaveWriter autosave = new AutosaveWriter();
    public boolean autosaveSuppressed;
    public HighscoreStore highscores;

    // Scene parts.
    public final ModelLibrary models = new ModelLibrary();
    public final TerrainScene terrain = new TerrainScene();
    public final GalaxyScene sky = new GalaxyScene();
    public final SceneLighting lighting = new SceneLighting();
    public final BillboardRenderer particleSystem = new BillboardRenderer();
    public final DebugRenderer overlays = new DebugRenderer();
    /** Ground rings: tower ranges, selection and placement. */
    public final RingDebugRenderer groundRings = new RingDebugRenderer();
    /** Outlines of the hovered and selected objects. */
    public final WireframeRenderer outlines = new WireframeRenderer();
    public final OrbitalRenderer effectsRenderer = new OrbitalRenderer();
    public final FloatingTextRenderer floatingTextRenderer = new FloatingTextRenderer();
    public final BarRenderer healthBars = new BarRenderer();
    public final MinimapRenderer previews = new MinimapRenderer();
    public final PathfindingService pathfinder = new PathfindingService();
    public final TintedModelBatch modelBatch;
    public final WireframeRenderer renderSink = new WireframeRenderer();
    public RenderMode renderMode = RenderMode.SOLID;
    /**
     * A model of the world's own, which GameApplication disposes on exit. Every model the world
     * draws comes from the library, so none is built here and it stays null.
     */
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
    public ReportBuilder openReport;
    /** A modal screen that takes only left clicks and Escape. */
    public boolean modalOpen;
    public String hudNotice = "";
    /** Seconds the notice stays up. */
    public float noticeTimer;
    public boolean cameraLocked;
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
    public int waveNumber;
    public int[] unitCounts = new int[EnemyType.values().length];
    public HighscoreEntry runEntry;
    public int score;
    public boolean canUndo;
    public boolean selectionActive;
    public int placeCount;
    public int gridX;
    public int cursorX;
    public final Vector3 cameraTarget = new Vector3();
    public GridCell waveDock;
    public final Pulse hqAlarm = new Pulse();
    public final ResearchQueue enemyIntel = new ResearchQueue();
    public final List<Combatant> entities = new ArrayList<>();
    public final List<Soldier> soldiers = new ArrayList<>();
    public final List<Enemy> enemies = new ArrayList<>();
    public final List<Hero> heroStrikes = new ArrayList<>();
    public final Map<Combatant, BarRenderer.FractionSource> upgrades = new HashMap<>();
    public final List<FloatingText> floatingTexts = new ArrayList<>();
    public final List<Chaser> chasers = new ArrayList<>();
    public final List<Puff> effects = new ArrayList<>();
    public final List<Tracer> tracers = new ArrayList<>();
    public final List<Tuft> beams = new ArrayList<>();
    public final List<Segment> segments = new ArrayList<>();
    public final List<Ripple> ripples = new ArrayList<>();
    public final List<Missile> missiles = new ArrayList<>();
    public final List<Shell> shells = new ArrayList<>();
    public final List<BobbingMarker> pickupMarkers = new ArrayList<>();
    public final List<SupplyMarker> crates = new ArrayList<>();

    // Waves, enemies and combat.
    public int spawnedThisWave;
    public int totalThisWave;
    /** Seconds since the running wave's first unit left its dock. */
    public float waveElapsed;
    /** Seconds from the wave's first unit leaving the dock to its last. */
    public float currentWaveSpawnDuration;
    private WaveLayout waveLayout;
    private final Map<Integer, Squad> waveSquads = new HashMap<>();
    private final WaveTimeline waveTimeline = new WaveTimeline();
    /** Escorts spawned while the enemies are walked; they join the list after the walk. */
    private final List<Enemy> pendingEnemies = new ArrayList<>();
    /** Enemies that detonated at the HQ this step: gone without a bounty. */
    private final Set<Enemy> detonatedEnemies = new HashSet<>();
    private final AmbientSpawner ambientSpawner = new AmbientSpawner();
    private MapSettings mapSettings = MapSettings.createDefault();
    /** Seconds left of the HQ-destroyed cinematic. */
    public float gameOverTimer;
    /** The finished run's place in the high scores (0: not ranked or not stored). */
    public int highscoreRank;
    private ReportBuilder gameOverReport;
    /** The enemy last clicked; its summary shows while nothing else is hovered. */
    public Enemy inspectedEnemy;
    private final Vector3 pickHit = new Vector3();
    private final Vector3 spotProbe = new Vector3();
    private final Color shockwaveColor = new Color();

    // Pointer, picking and placement.
    public GridCell pointerTile;
    /** The hovered own soldier or structure. */
    public Object hoveredObject;
    public Enemy selectedEnemy;
    public Resource hoveredResource;
    public int resourceTileX = -1;
    public int resourceTileY = -1;
    public boolean commandMode;
    public boolean hovering;
    public float enemyPickTime = Float.MAX_VALUE;
    public float bestTime = Float.MAX_VALUE;
    public final Vector3 pickPoint = new Vector3();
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
    public boolean movePending;
    public boolean canMove;
    public GridCell focusTile;
    public int movePressX;
    public int movePressY;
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
        modelBatch = new TintedModelBatch(new DefaultShaderProvider(config));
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
        models.registerModelLoads(queue);
        queue.add("TEXTURES", () -> {
            hitTester.loadTextures();
            cursors.createCursors();
            floatingTextRenderer.texture = particleSystem.whiteTexture;
        });
        queue.add("RENDERERS", () -> {
            sky.initialize();
            effectsRenderer.buildModel();
            setupLights();
            cursorModel = new ModelInstance(models.greenMarkerModel);
            hoverModel = new ModelInstance(models.redMarkerModel);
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
        previews.environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.55f, 0.55f, 0.58f, 1f));
        previews.environment.add(new DirectionalLight().set(0.9f, 0.88f, 0.82f, -0.6f, -1f, -0.4f));
    }

    /** Previews sit at the origin; the HUD's preview camera looks at them from (1.35, 1.15, 1.75). */
    private void buildPreviews() {
        for (BuildingType type : BuildingType.values()) {
            ModelInstance overlay = null;
            if (type.hasWeapon()) {
                VoxelModelSet weapon = models.getWeaponStats(type.getWeapon());
                overlay = new ModelInstance(weapon.getModel(1));
                overlay.transform.setToTranslation(0f, models.getWeaponHeight(type.getWeapon(), 1), 0f);
            } else if (type.isHeliport()) {
                overlay = new ModelInstance(models.gunshipModel);
                overlay.transform.setToTranslation(0f, 0.4f, 0f);
            }
            previews.buildingModels.put(type, new MinimapRenderer.ViewEntry(new ModelInstance(buildingModel(type)), overlay, 0.4f));
        }
        for (Unit unit : Unit.values()) {
            MinimapRenderer.ViewEntry entry = new MinimapRenderer.ViewEntry(new ModelInstance(models.getUnitModel(unit)), null, 0.3f);
            previews.unitModels.put(unit, entry);
            previews.unitOverlayModels.put(unit, entry);
        }
        for (EnemyType type : EnemyType.values()) {
            Model enemyModel = models.getEnemyStats(type).model.model;
            previews.enemyModels.put(type, new MinimapRenderer.ViewEntry(new ModelInstance(enemyModel), null, 0.3f));
        }
    }

    /** The base model of each building kind; towers carry their weapon on top of it. */
    Model buildingModel(BuildingType type) {
        switch (type) {
            case EXTRACTOR: return models.getExtractorModel(1);
            case BARRACKS: return models.barracksModel;
            case WEAPONS_FACTORY: return models.weaponsFactoryModel;
            case LARGE_WEAPONS_FACTORY: return models.hangarModel;
            case COMMAND_POST: return models.commandPostModel;
            case POWER_PLANT: return models.powerPlantModel;
            case HERO_COMMAND: return models.heroCommandModel;
            case HELIPORT: return models.gunshipBaseModel;
            case INFANTRY_COMMAND: return models.infantryCommandModel;
            case VEHICLE_COMMAND: return models.vehicleCommandModel;
            default: return models.getTowerModel(1);
        }
    }

    /** Builds the map, its terrain and the path grid from a seed. */
    private void generateMap(long seed, MapSettings settings) {
        generator.generate(grid, seed, settings);
        terrain.rebuild(grid, models);
        rebuildPathGrid();
    }

    private void rebuildPathGrid() {
        pathVersion++;
        pathGrid = Grid.create(grid.getFreeTerrain(), entities, pathVersion);
    }

    public void resize(int width, int height) {
        worldCamera.resize(width, height);
        hitTester.resize(width, height);
        healthBars.resize(width, height);
        floatingTextRenderer.resize(width, height);
        sky.resize(width, height);
        cursors.onResize(width, height);
    }

    /** Real-time work of every frame, whatever the phase. */
    public void update(float delta) {
        modalOpen = optionsOpen || highscoresOpen || (activeTool != null && !activeTool.editing);
    }

    /** The simulation step of a running game. */
    public void updateSimulation(float delta) {
        if (phase == GameState.GAME_OVER) {
            // During and after the HQ-destroyed cinematic only the effects run on.
            gameOverTimer = Math.max(0f, gameOverTimer - delta);
            updateEffects(delta);
            return;
        }
        if (phase != GameState.GAME) return;
        updateWaves(delta);
        updateEnemies(delta);
        updateCombat(delta);
        updateUnits(delta);
        updateEffects(delta);
        updateEconomy(delta);
        updateTraining(delta);
        updateSupplies(delta);
        ambientSpawner.update(delta, grid, entities, waveDock, waveActive, particleSystem);
    }

    /** End-of-frame hook: nothing is deferred past the frame, so only the GL state is restored. */
    public void verifyState() {
        Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
    }

    /** The HQ-destroyed cinematic: the camera eases to the HQ before the run report shows. */
    public boolean isGameOver() {
        return phase == GameState.GAME_OVER && gameOverTimer > 0f;
    }

    // ---- Menus --------------------------------------------------------------------------------

    public void selectMenuItem(MenuItem2 item) {
        soundManager.requestEffect(SoundEffect.UI_CLICK);
        switch (item) {
            case NEW_RUN:
                activeTool = new MapSeedInput(MathUtils.random.nextLong(), MapSettings.createDefault());
                break;
            case LOAD:
                loadGame();
                break;
            case HIGHSCORES:
                highscores.load();
                highscoresOpen = true;
                highscoreIndex = 0;
                openReport = null;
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
                saveGame();
                break;
            case LOAD:
                loadGame();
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
        report.entry = entry;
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
        openReport = report;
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
        soldiers.clear();
        enemies.clear();
        heroStrikes.clear();
        upgrades.clear();
        floatingTexts.clear();
        chasers.clear();
        effects.clear();
        tracers.clear();
        beams.clear();
        segments.clear();
        ripples.clear();
        missiles.clear();
        shells.clear();
        pickupMarkers.clear();
        crates.clear();
        resetUnits();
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
        waveNumber = 0;
        unitCounts = new int[EnemyType.values().length];
        waveActive = false;
        nextWaveDelay = FIRST_WAVE_DELAY;
        nextWaveTimer = FIRST_WAVE_DELAY;
        runEntry = null;
        mapSettings = settings;
        spawnedThisWave = 0;
        totalThisWave = 0;
        waveElapsed = 0f;
        currentWaveSpawnDuration = 0f;
        waveLayout = null;
        waveSquads.clear();
        waveTimeline.reset();
        pendingEnemies.clear();
        detonatedEnemies.clear();
        ambientSpawner.reset();
        // A run started, or restored from a save (restore goes through here), autosaves 120 s on.
        autosave.resetTimer();
        gameOverTimer = 0f;
        highscoreRank = 0;
        gameOverReport = null;
        waveDock = null;
        inspectedEnemy = null;
        hqAlarm.reset();
        enemyIntel.reset();
        terrain.collapsed = false;
        terrain.setLevel(0);
        pendingBuilding = null;
        selectedUnit = null;
        selectBuilding(null);
        constructions.clear();
        invested.clear();
        extractorTimers.clear();
        primaryBuildings.clear();
        upgradeRings.clear();
        hqReinforcementTier = 0;
        hqSelected = false;
        buildTab = Category.TOWERS;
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
        noticeTimer = seconds;
    }

    // ---- Input (GameInputAdapter) -------------------------------------------------------------

    /** The intro eats the first key or click and skips to its end. */
    public boolean processPending() {
        if (introTimer.isRunning()) {
            introTimer.switchState();
            return true;
        }
        return false;
    }

    public boolean isEditing() {
        return activeTool != null && activeTool.editing;
    }

    /** Editing keys of the seed field; Backspace reaches it as a typed '\b'. */
    public void handleKeyPress(int keycode) {
        switch (keycode) {
            case com.badlogic.gdx.Input.Keys.LEFT: activeTool.moveCursor(-1); break;
            case com.badlogic.gdx.Input.Keys.RIGHT: activeTool.moveCursor(1); break;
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
        } else if (openReport != null) {
            openReport = null;
        } else if (highscoresOpen) {
            highscoresOpen = false;
        } else if (activeTool != null) {
            activeTool = null;
        } else if (armedHero != null || activeHeliport != null) {
            armedHero = null;
            activeHeliport = null;
            heliportOrder = null;
        } else if (pendingBuilding != null) {
            selectBuilding(null);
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
        setSpeed(difficulty == GameSpeed.PAUSE ? resumeSpeed : GameSpeed.PAUSE);
    }

    public void cycleSpeed() {
        if (phase != GameState.GAME) return;
        GameSpeed[] speeds = GameSpeed.values();
        setSpeed(speeds[(difficulty.ordinal() + 1) % speeds.length]);
    }

    /** Every speed change goes through here, so P resumes at the speed it paused. */
    public void setSpeed(GameSpeed speed) {
        if (speed == GameSpeed.PAUSE && difficulty != GameSpeed.PAUSE) resumeSpeed = difficulty;
        difficulty = speed;
    }

    public GameSpeed currentGameSpeed() {
        return difficulty;
    }

    public void onPointerUp(int screenX, int screenY) {
        buttonLeft = false;
        if (hitTester.click(screenX, screenY)) return;
        // The enemy under the pointer is the one inspected (its summary stays up); elsewhere none.
        inspectedEnemy = selectedEnemy;
        // A click on the tactical map moves the camera there.
        GridCell mapCell = pressedOnMap ? hitTester.pickMapCell(screenX, screenY) : null;
        if (mapCell != null) {
            Vector3 target = TileMap.toWorld(mapCell.column, mapCell.row, 0f);
            worldCamera.panTo(target.x, target.z);
        }
        if (mapCell == null && pendingBuilding != null) {
            placeAtPointer(screenX, screenY);
            return;
        }
        if (mapCell == null && phase == GameState.GAME) selectAt(screenX, screenY);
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
        GridCell cell = placementCell(screenX, screenY);
        return cell != null && placementProblem(pendingBuilding, cell.column, cell.row) == null;
    }

    /**
     * Cancels a waiting hero or gunship target, else orders the selection: the enemy under the
     * pointer is attacked; on the ground the move waits for the release (confirmFormationOrient),
     * so a drag can face the formation. A selected heliport alone strikes or guards.
     */
    public void handleRightClick(int screenX, int screenY) {
        if (cancelPlacement(screenX, screenY)) return;
        if (phase != GameState.GAME) return;
        if (armedHero != null || activeHeliport != null) {
            armedHero = null;
            activeHeliport = null;
            heliportOrder = null;
            soundManager.requestEffect(SoundEffect.UI_BACK);
            return;
        }
        if (isOccupied(screenX, screenY)) return;
        List<Soldier> movers = aliveSelection();
        if (movers.isEmpty()) {
            if (selectedUnit instanceof Fighter && selectedUnit.isAlive()) {
                launchGunship((Fighter) selectedUnit, selectedEnemy != null, screenX, screenY);
            }
            return;
        }
        if (selectedEnemy != null && selectedEnemy.alive) {
            orderAttack(movers, selectedEnemy);
            return;
        }
        GridCell cell = worldCamera.pickTile(screenX, screenY);
        if (cell == null || !grid.isInBounds(cell.column, cell.row)) return;
        focusTile = cell;
        movePending = true;
        canMove = true;
        aiming = false;
        movePressX = screenX;
        movePressY = screenY;
    }

    /** Right release: the pending move goes out, faced by the drag when there was one. */
    public void confirmFormationOrient() {
        if (movePending && canMove && focusTile != null) orderMove(aliveSelection(), focusTile, aiming, aimAngle);
        movePending = false;
        canMove = false;
        aiming = false;
    }

    public void quickBuild(int slot) {
        if (phase != GameState.GAME) return;
        BuildingType type = options.getQuickBuildSlot(slot);
        if (type == null) {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
            return;
        }
        chooseBuilding(type);
    }

    /** Ctrl+digit stores the selection (soldiers, or the selected heliport) in a group; the digit recalls it. */
    public void setControlGroup(int group, boolean store) {
        if (phase != GameState.GAME || group < 0 || group >= controlGroups.size()) return;
        List<Soldier> soldiers = controlGroups.get(group);
        List<Fighter> heliports = controlHeliports.get(group);
        if (store) {
            soldiers.clear();
            soldiers.addAll(aliveSelection());
            heliports.clear();
            if (selectedUnit instanceof Fighter) heliports.add((Fighter) selectedUnit);
            soundManager.requestEffect(SoundEffect.UI_CONFIRM);
            return;
        }
        soldiers.removeIf(soldier -> !soldier.alive);
        heliports.removeIf(heliport -> !heliport.isAlive() || !entities.contains(heliport));
        if (soldiers.isEmpty() && heliports.isEmpty()) {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
            return;
        }
        selectedSoldiers.clear();
        selectedSoldiers.addAll(soldiers);
        selectedUnit = soldiers.isEmpty() ? heliports.get(0) : null;
        hqSelected = false;
        selectionActive = !selectedSoldiers.isEmpty();
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** Space: BLOCK -> LINE -> DIAMOND for the next move orders. */
    public void cycleFormation() {
        if (phase != GameState.GAME) return;
        FormationShape[] shapes = FormationShape.values();
        formationShape = shapes[(formationShape.ordinal() + 1) % shapes.length];
        showMessage("FORMATION: " + formationShape.getLabel().toUpperCase(Locale.ROOT), 1.2f);
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** Q and E: the panel's primary and secondary order (upgrades, or a heliport's strike and guard). */
    public boolean tryUpgrade(OrderType order) {
        UnitBlueprint blueprint = getBlueprint();
        if (blueprint == null) return false;
        return issueOrder(order == OrderType.UPGRADE_BASE ? blueprint.getPrimaryAction() : blueprint.getSecondaryAction());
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
            } else if (hoveredObject != null) {
                type = CursorManager.CursorType.SELECT;
            } else if (commandMode || hoveredResource != null) {
                type = CursorManager.CursorType.INTERACT;
            }
        }
        cursors.setCursorType(type);
    }

    /**
     * Ends the run once: its score entry, with the report stored in it, goes to the high scores.
     * A refused entry (unreadable high-score file) is noted on the report and in a notice.
     */
    public void finishRun() {
        GameSave save = snapshot();
        HighscoreEntry entry = HighscoreEntry.fromRun(save);
        runEntry = entry;
        if (gameOverReport == null) {
            gameOverReport = buildReport(entry, save);
        }
        ReportBuilder report = gameOverReport;
        entry.report = new RunReport();
        ReportBuilder.toApiItems(report.rows, entry.report.summaryRows);
        ReportBuilder.toApiItems(report.enemies, entry.report.killRows);
        ReportBuilder.toApiItems(report.towers, entry.report.towerRows);
        ReportBuilder.toApiItems(report.buildings, entry.report.buildingRows);
        ReportBuilder.toApiItems(report.units, entry.report.unitRows);
        ReportBuilder.toApiItems(report.production, entry.report.productionRows);
        ReportBuilder.toApiItems(report.score, entry.report.scoreRows);
        try {
            highscoreRank = highscores.submit(entry);
            if (highscoreRank > 0) {
                report.subtitle += " / HIGH SCORE RANK " + highscoreRank;
            }
        } catch (GdxRuntimeException error) {
            highscoreRank = 0;
            String notice = highscores.loadError != null ? highscores.loadError : "HIGH SCORE NOT SAVED";
            Log.log("High score not stored: " + error.getMessage());
            report.subtitle += " / " + notice;
            showMessage(notice, NOTICE_TIME);
        }
    }

    /** The finished run's report, built once: the panel keeps its tab and selection on the same object. */
    public ReportBuilder buildGameOverReport() {
        if (phase != GameState.GAME_OVER) return null;
        if (gameOverReport == null) {
            GameSave save = snapshot();
            gameOverReport = buildReport(runEntry != null ? runEntry : HighscoreEntry.fromRun(save), save);
        }
        return gameOverReport;
    }

    /** The nearest living enemy the ray hits; enemyPickTime holds the hit's squared distance. */
    public Enemy pickEnemy(Ray ray) {
        enemyPickTime = Float.MAX_VALUE;
        Enemy nearest = null;
        for (Enemy enemy : enemies) {
            if (!enemy.alive || !enemy.intersectRay(ray, pickHit)) continue;
            float distance = ray.origin.dst2(pickHit);
            if (distance < enemyPickTime) {
                enemyPickTime = distance;
                nearest = enemy;
            }
        }
        return nearest;
    }

    /** The hovered own soldier or structure nearest along the ray; bestTime is its squared hit distance. */
    public Object pickUnit(Ray ray) {
        bestTime = Float.MAX_VALUE;
        Object best = null;
        for (Soldier soldier : soldiers) {
            if (!soldier.alive) continue;
            soldier.getChestPosition(unitPoint);
            if (Intersector.intersectRaySphere(ray, unitPoint, soldier.getSelectRadius(), hitPoint)) {
                float time = ray.origin.dst2(hitPoint);
                if (time < bestTime) {
                    bestTime = time;
                    best = soldier;
                }
            }
        }
        for (Combatant structure : entities) {
            if (structure.isAlive() && structure.hitTest(ray, hitPoint)) {
                float time = ray.origin.dst2(hitPoint);
                if (time < bestTime) {
                    bestTime = time;
                    best = structure;
                }
            }
        }
        return best;
    }

    public BuildingType getPlacementBuilding() {
        return pendingBuilding;
    }

    public void renderWorld() {
        Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
        modelBatch.begin(worldCamera.getCamera());
        terrain.render(modelBatch, lighting.environment, false);
        renderBuildings();
        renderEnemies();
        renderUnits();
        modelBatch.end();
    }

    /** Enemies, their thrown and fired projectiles, and bombs and shells in flight. */
    private void renderEnemies() {
        for (Enemy enemy : enemies) enemy.render(modelBatch, lighting.environment);
        for (Tracer tracer : tracers) tracer.render(modelBatch, lighting.environment);
        for (Shell shell : shells) shell.render(modelBatch, lighting.environment);
    }

    private void renderEnemyEdges() {
        for (Enemy enemy : enemies) enemy.collectModels(renderSink);
        for (Tracer tracer : tracers) tracer.addTo(renderSink);
        for (Shell shell : shells) shell.addTo(renderSink);
    }

    public void renderWorldEdges() {
        renderSink.begin(worldCamera.getCamera(), renderMode.color, renderMode.depthTest);
        terrain.submit(renderSink, false);
        submitBuildings();
        renderEnemyEdges();
        renderUnitEdges();
        renderSink.end();
    }

    /** Keeps a ring of construction drones on every running construction and upgrade, timed by its progress. */
    public void updateUpgrades() {
        upgradeRings.keySet().removeIf(job -> !upgrades.containsValue(job));
        int index = 0;
        for (Map.Entry<Combatant, BarRenderer.FractionSource> entry : upgrades.entrySet()) {
            BarRenderer.FractionSource job = entry.getValue();
            // Constructions waiting in the queue have no drones yet.
            if (job instanceof Construction && (constructions.isEmpty() || constructions.get(0) != job)) continue;
            OrbitalRenderer.OrbitRing ring = upgradeRings.get(job);
            if (ring == null) {
                ring = effectsRenderer.createRing(footprint(entry.getKey()), UPGRADE_DRONES, index * 1.3f);
                upgradeRings.put(job, ring);
            }
            ring.update(((Job) job).elapsed());
            index++;
        }
    }

    /** The drones' welding beams. */
    public void renderUpgrades() {
        if (upgradeRings.isEmpty()) return;
        effectsRenderer.beginOverlay(worldCamera.getCamera());
        for (OrbitalRenderer.OrbitRing ring : upgradeRings.values()) {
            effectsRenderer.drawOrbiters(ring, worldCamera.getCamera());
        }
        effectsRenderer.endOverlay();
    }

    /** Outlines of the selected and hovered soldiers, and the edges of the selected and hovered structure. */
    public void drawSelectionOutline() {
        PerspectiveCamera view = worldCamera.getCamera();
        Soldier hoveredSoldier = hoveredObject instanceof Soldier ? (Soldier) hoveredObject : null;
        if (!selectedSoldiers.isEmpty() || hoveredSoldier != null) {
            modelBatch.begin(view);
            for (Soldier soldier : selectedSoldiers) soldier.renderOutline(modelBatch, lighting.environment);
            if (hoveredSoldier != null && !selectedSoldiers.contains(hoveredSoldier)) hoveredSoldier.renderOutline(modelBatch, lighting.environment);
            modelBatch.end();
        }
        Combatant hoveredStructure = hoveredObject instanceof Combatant ? (Combatant) hoveredObject : null;
        if ((selectedUnit != null && selectedUnit.isAlive()) || hoveredStructure != null) {
            outlines.begin(view, Palette.cyan, true);
            if (selectedUnit != null && selectedUnit.isAlive()) selectedUnit.addToOverlay(outlines);
            if (hoveredStructure != null && hoveredStructure != selectedUnit) {
                outlines.setDimmed(true);
                hoveredStructure.addToOverlay(outlines);
            }
            outlines.end();
        }
    }

    /** Rings under the selected soldiers, the aimed super weapon's radius and the gunship's reach. */
    public void drawSelectionRings() {
        boolean aimed = (armedHero != null || activeHeliport != null) && groundPoint(Gdx.input.getX(), Gdx.input.getY(), unitPoint);
        if (selectedSoldiers.isEmpty() && !aimed && activeHeliport == null) return;
        groundRings.begin(worldCamera.getCamera());
        for (Soldier soldier : selectedSoldiers) {
            groundRings.drawCircle(soldier.position.x, soldier.position.z, soldier.getSelectRadius(), Palette.cyan);
        }
        if (armedHero != null && aimed) {
            groundRings.drawCircle(unitPoint.x, unitPoint.z, armedHero.type.getSuperWeapon().radius, Palette.accent);
        }
        if (activeHeliport != null) {
            groundRings.drawCircle(activeHeliport.dockPosition.x, activeHeliport.dockPosition.z, GUNSHIP_REACH, Palette.cyanFaint);
            if (aimed && heliportOrder == OrderType.GUARD_HOVERCRAFT) {
                groundRings.drawCircle(unitPoint.x, unitPoint.z, GUNSHIP_GUARD_RADIUS, Palette.accent);
            }
        }
        groundRings.end();
    }

    /** The building in hand on the hovered cell over a green or red marker, a tower with its range ring. */
    public void drawPlacementPreview() {
        GridCell cell = pointerTile;
        if (pendingBuilding == null || hqModel == null || phase != GameState.GAME || cell == null
                || !grid.isInBounds(cell.column, cell.row)) return;
        boolean valid = placementProblem(pendingBuilding, cell.column, cell.row) == null;
        modelBatch.begin(worldCamera.getCamera());
        modelBatch.render(valid ? cursorModel : hoverModel, lighting.environment);
        modelBatch.tintEnabled = !valid;
        modelBatch.render(hqModel, lighting.environment);
        if (model != null) modelBatch.render(model, lighting.environment);
        modelBatch.tintEnabled = false;
        modelBatch.end();
        if (pendingBuilding.hasWeapon()) {
            Vector3 at = TileMap.toWorld(cell.column, cell.row, 0f);
            groundRings.begin(worldCamera.getCamera());
            groundRings.drawCircle(at.x, at.z, models.getWeaponStats(pendingBuilding.getWeapon()).layout.range,
                    valid ? Palette.cyan : Palette.alert);
            groundRings.end();
        }
    }

    /** The selected tower's range, and faintly the range its next base level reaches. */
    public void drawAttackRing() {
        Combatant selected = selectedUnit;
        if (phase != GameState.GAME || selected == null || !selected.isAlive() || !entities.contains(selected)) return;
        if (!(selected instanceof Tower2) && !(selected instanceof Turret)) return;
        Vector3 at = positionOf(selected);
        groundRings.begin(worldCamera.getCamera());
        if (selected instanceof Tower2) {
            Tower2 tower = (Tower2) selected;
            groundRings.drawCircle(at.x, at.z, tower.getRange(), Palette.cyan);
            if (tower.level < MAX_LEVEL) groundRings.drawCircle(at.x, at.z, tower.rangeAtLevel(tower.level + 1), Palette.cyanFaint);
        } else {
            groundRings.drawCircle(at.x, at.z, TURRET_RANGE, Palette.cyan);
        }
        groundRings.end();
    }

    /** The box being dragged (screen space), and the facing and slots of a right-drag move. */
    public void renderDragPreview() {
        if (rotationReset && buttonLeft) {
            ShapeRenderer shapes = outlines.shapeRenderer;
            int height = Gdx.graphics.getHeight();
            shapes.setProjectionMatrix(boxProjection.setToOrtho2D(0f, 0f, Gdx.graphics.getWidth(), height));
            Gdx.gl.glDisable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
            shapes.begin(ShapeRenderer.ShapeType.Line);
            shapes.setColor(Palette.cyan);
            shapes.rect(Math.min(pressX, dragX), height - Math.max(pressY, dragY), Math.abs(dragX - pressX), Math.abs(dragY - pressY));
            shapes.end();
            Gdx.gl.glEnable(com.badlogic.gdx.graphics.GL20.GL_DEPTH_TEST);
        }
        if (movePending && canMove && aiming && focusTile != null) {
            List<Soldier> movers = aliveSelection();
            float sin = MathUtils.sinDeg(aimAngle), cos = MathUtils.cosDeg(aimAngle);
            outlines.begin(worldCamera.getCamera(), Palette.accent, false);
            outlines.line(aimPos.x, aimPos.y, aimPos.z, aimPos.x + sin * 1.4f, aimPos.y, aimPos.z + cos * 1.4f);
            formationLayout.updateSlots(movers, formationShape);
            for (int i = 0; i < formationLayout.getUnitCount(); i++) {
                formationLayout.getSlot(i, slotOffset);
                float side = slotOffset.x * FORMATION_SPACING, forward = slotOffset.y * FORMATION_SPACING;
                outlines.drawSquare(aimPos.x + cos * side + sin * forward, aimPos.z - sin * side + cos * forward, 0.14f);
            }
            outlines.end();
        }
    }

    /** The HQ's shock waves: rings spreading from it during the game-over cinematic. */
    public void drawShockwave() {
        if (!isGameOver()) return;
        float time = 1f - gameOverTimer / GAME_OVER_CINEMATIC;
        groundRings.begin(worldCamera.getCamera());
        // Three rings, 0.3 of a spread apart; each spreads over 1/1.6 of the cinematic.
        for (int ring = 0; ring < 3; ring++) {
            float spread = time * 1.6f - ring * 0.3f;
            if (spread <= 0f || spread >= 1f) continue;
            shockwaveColor.set(1f, 0.45f, 0.12f, 1f - spread);
            groundRings.drawCircle(0f, 0f, spread * SHOCKWAVE_RADIUS, shockwaveColor);
        }
        groundRings.end();
    }

    /** The hover and status lines of this frame (the HUD's tooltip). */
    public void updateStatusText() {
        List<String> lines = hitTester.statusLines;
        if (armedHero != null) {
            lines.add(armedHero.type.getSuperWeapon().displayName.toUpperCase(Locale.ROOT) + ": LMB TARGET / RMB CANCEL");
            lines.add(armedHero.type.getSuperWeapon().describe());
        } else if (activeHeliport != null && heliportOrder != null) {
            lines.add(heliportOrder == OrderType.STRIKE_HOVERCRAFT ? "STRIKE: LMB ENEMY / RMB CANCEL" : "GUARD: LMB POINT / RMB CANCEL");
        }
        if (pendingBuilding != null) {
            lines.add(pendingBuilding.displayName.toUpperCase(Locale.ROOT) + " / " + pendingBuilding.getCost().describe());
            String problem = pointerTile == null || !grid.isInBounds(pointerTile.column, pointerTile.row) ? buildProblem(pendingBuilding)
                    : placementProblem(pendingBuilding, pointerTile.column, pointerTile.row);
            if (problem != null) lines.add(problem);
            return;
        }
        if (selectedEnemy != null) {
            lines.add(selectedEnemy.type.displayName.toUpperCase(Locale.ROOT));
            lines.add("HP " + MathUtils.ceil(selectedEnemy.health) + "/" + MathUtils.ceil(selectedEnemy.maxHealth)
                    + (selectedSoldiers.isEmpty() ? "" : " / RMB ATTACK"));
        } else if (hoveredObject instanceof Soldier) {
            Soldier soldier = (Soldier) hoveredObject;
            lines.add(soldier.type.displayName.toUpperCase(Locale.ROOT) + " / " + soldier.rank.getName().toUpperCase(Locale.ROOT));
            lines.add("HP " + MathUtils.ceil(soldier.health) + "/" + MathUtils.ceil(soldier.type.health) + " / " + soldier.stance.getLabel().toUpperCase(Locale.ROOT));
            if (soldier.type.hasSuperWeapon()) {
                lines.add(soldier.type.getSuperWeapon().displayName.toUpperCase(Locale.ROOT)
                        + (soldier.reloadTimer > 0f ? " IN " + MathUtils.ceil(soldier.reloadTimer) + "S" : " READY"));
            }
        } else if (hoveredObject instanceof Combatant) {
            Combatant structure = (Combatant) hoveredObject;
            BuildingType kind = buildingTypeOf(structure);
            lines.add(kind == null ? "STRUCTURE" : kind.displayName.toUpperCase(Locale.ROOT));
            if (structure instanceof Fighter) {
                lines.add("FUEL " + MathUtils.ceil(structure.getHealth()) + "/" + MathUtils.ceil(structure.getMaxHealth())
                        + " / " + ((Fighter) structure).getStatusText());
            } else {
                lines.add("HP " + MathUtils.ceil(structure.getHealth()) + "/" + MathUtils.ceil(structure.getMaxHealth()));
            }
        } else if (commandMode) {
            lines.add("HEADQUARTERS");
            lines.add("HP " + lives + "/" + Math.round(ratedCapacity()));
        } else if (hoveredResource != null) {
            lines.add(hoveredResource.displayName.toUpperCase(Locale.ROOT) + " DEPOSIT");
            lines.add("BUILD AN EXTRACTOR HERE");
        } else if (pointerTile != null && crateAt(pointerTile.column, pointerTile.row) != null) {
            lines.add("SUPPLY CRATE");
            lines.add(selectedSoldiers.isEmpty() ? "SEND A UNIT TO PICK IT UP" : "RMB: SEND THE SELECTION");
        }
    }

    /** The cards of the open build tab. */
    public List<UnitStats> buildOptions() {
        if (buildTab == Category.UNITS) return trainingOptions();
        List<UnitStats> cards = new ArrayList<>();
        for (BuildingType type : BuildingType.values()) {
            if (type.category == buildTab) cards.add(buildCard(type));
        }
        return cards;
    }

    /** The panel of the selected building or the HQ; busy while it is built or upgraded. */
    public UnitBlueprint getBlueprint() {
        if (!hasOrderTarget()) return selectedUnit == null && !selectedSoldiers.isEmpty() ? soldierBlueprint() : null;
        if (hqSelected) return hqBlueprint();
        Combatant structure = selectedUnit;
        UnitBlueprint blueprint = buildingBlueprint(structure, buildingTypeOf(structure));
        BarRenderer.FractionSource running = upgrades.get(structure);
        if (running instanceof Construction) {
            Construction job = (Construction) running;
            UnitBlueprint busy = blueprint.asBusy(job.remaining, job.total, null,
                    constructions.get(0) == job ? "UNDER CONSTRUCTION / SELL CANCELS" : "QUEUED / SELL OR RMB ON ITS TILE CANCELS");
            // The copy falls back to the upgrade actions; a heliport keeps its strike and guard.
            return busy.setActions(blueprint.getPrimaryAction(), blueprint.getSecondaryAction());
        }
        if (running instanceof Upgrade) {
            Upgrade upgrade = (Upgrade) running;
            return blueprint.asBusy(upgrade.remaining, upgrade.total, upgrade.action);
        }
        return blueprint;
    }

    /**
     * The selection panel's unit cells: the selected soldiers by type, or for a selected building
     * that trains, the units queued for its kind.
     */
    public BuildSummary buildSummary() {
        Map<Unit, Integer> counts = new LinkedHashMap<>();
        if (selectedUnit != null) {
            for (TrainingOrder order : trainingOrders) {
                if (trainsUnit(selectedUnit, order.type)) counts.put(order.type, order.queuedCount);
            }
        } else {
            for (Soldier soldier : selectedSoldiers) counts.merge(soldier.type, 1, Integer::sum);
        }
        if (counts.isEmpty()) return null;
        List<BuildSummary.Entry> entries = new ArrayList<>();
        for (Map.Entry<Unit, Integer> count : counts.entrySet()) entries.add(new BuildSummary.Entry(count.getKey(), count.getValue()));
        return new BuildSummary(entries.toArray(new BuildSummary.Entry[0]));
    }

    /** The summary of the hovered enemy, else of the enemy last clicked while it lives. */
    public UnitSummary enemySummary() {
        Enemy shown = selectedEnemy != null ? selectedEnemy : inspectedEnemy;
        if (shown == null || !shown.alive) return null;
        return UnitSummary.summarize(Collections.singletonList(shown));
    }

    /** The queue strip: constructions first (owner = the building kind), one column each. */
    public Spawn[] getQueueStrip() {
        List<Spawn> queue = new ArrayList<>();
        for (int i = 0; i < constructions.size(); i++) {
            queue.add(new Spawn(queue.size(), 0, null, constructions.get(i).type, i == 0));
        }
        addTrainingGroups(queue);
        return queue.toArray(new Spawn[0]);
    }

    public List<Combatant> getStructures() {
        return entities;
    }

    public Vector3 getFocusPoint() {
        return TileMap.toWorld(63, 63, models.hqHeight);
    }

    /** The HQ's maximum health. */
    public float ratedCapacity() {
        return HQ_HEALTH + HQ_HEALTH_PER_TIER * hqDefenseTier;
    }

    /** The energy every standing structure takes (BuildingType costs' ENERGY), built or not. */
    public int getEnergyUsed() {
        int used = 0;
        for (Combatant structure : entities) {
            if (structure.isAlive()) used += energyOf(buildingTypeOf(structure));
        }
        return used;
    }

    /** The HQ's own energy and every finished power plant's. */
    public int getEnergyCapacity() {
        int capacity = HQ_ENERGY;
        for (Combatant structure : entities) {
            if (structure instanceof DamageableModel && isOperational(structure)) capacity += POWER_PLANT_ENERGY;
        }
        return capacity;
    }

    public int getFreeEnergy() {
        return getEnergyCapacity() - getEnergyUsed();
    }

    /** Standing structures (false), or how many the HQ supports (true). */
    public int getStructureSupply(boolean capacity) {
        if (capacity) return STRUCTURE_SUPPLY + STRUCTURE_SUPPLY_PER_TIER * hqReinforcementTier;
        int used = 0;
        for (Combatant structure : entities) {
            if (structure.isAlive() && buildingTypeOf(structure) != null) used++;
        }
        return used;
    }

    /** The energy budget as a supply: used (false) against capacity (true). */
    public int getEnergySupply(boolean capacity) {
        return capacity ? getEnergyCapacity() : getEnergyUsed();
    }

    /** Units in use (false) or the capacity (true), infantry and vehicle posts together. */
    public int getUnitSupply(boolean capacity) {
        return capacity ? getUnitCapacity(false) + getUnitCapacity(true) : getUnitsUsed(false) + getUnitsUsed(true);
    }

    /** The wave running or last run; wave 1 before the first starts. */
    public int getDisplayedWave() {
        return Math.max(1, waveNumber);
    }

    public int getSpawnedInWave() {
        return spawnedThisWave;
    }

    public int getWaveTotal() {
        return totalThisWave;
    }

    public float getNextWaveTime() {
        return nextWaveTimer;
    }

    public float getNextWaveDelay() {
        return nextWaveDelay;
    }

    /** Seconds until the running wave's last unit leaves the dock. */
    public float getWaveCountdown() {
        return waveActive ? Math.max(0f, currentWaveSpawnDuration - waveElapsed) : 0f;
    }

    /** Seconds until the running wave's next unit leaves the dock. */
    public float getCurrentCountdown() {
        if (!waveActive || waveLayout == null || spawnedThisWave >= totalThisWave) return 0f;
        return Math.max(0f, waveLayout.getSpawn(spawnedThisWave).distance / ENTRY_SPEED - waveElapsed);
    }

    // ---- Building: placement, construction, economy and building orders ------------------------

    /** Structures the HQ supports at first, and how many more each reinforcement tier (HQ, Q) adds. */
    static final int STRUCTURE_SUPPLY = 20;
    static final int STRUCTURE_SUPPLY_PER_TIER = 10;
    /** Energy the HQ supplies by itself, and what each finished power plant adds. */
    static final int HQ_ENERGY = 4;
    static final int POWER_PLANT_ENERGY = 12;
    /** Constructions waiting or running at once: the legend's "queue up to 5". */
    static final int BUILD_QUEUE_LIMIT = 5;
    /** Units of its deposit's resource an extractor yields every production interval (Tower.productionInterval seconds). */
    static final int EXTRACTOR_YIELD = 1;
    /** The last level of a tower base or head, an extractor, a barracks and each HQ upgrade track. */
    static final int MAX_LEVEL = 3;
    /** What reaching level 2 and 3 costs, as a share of the building's own cost (index = level). */
    static final float[] BASE_UPGRADE_SHARE = {0f, 0f, 0.6f, 1.1f};
    static final float[] TURRET_UPGRADE_SHARE = {0f, 0f, 0.8f, 1.4f};
    /** How long reaching level 2 and 3 takes, as a multiple of the building's construction time. */
    static final float[] UPGRADE_TIME_SHARE = {0f, 0f, 1.5f, 2.5f};
    /** HQ upgrades: tier n costs n times these and takes n times HQ_UPGRADE_TIME seconds. */
    static final ResourceCost HQ_REINFORCEMENT_COST = ResourceCost.ofResources(220, 30, 30, 6, 40);
    static final ResourceCost HQ_DEFENSE_COST = ResourceCost.ofResources(260, 20, 50, 8, 50);
    static final float HQ_UPGRADE_TIME = 18f;
    /** Construction drones circling a building that is built or upgraded. */
    static final int UPGRADE_DRONES = 3;
    /** Turret.isInRange's radius (21.6225 is its square). */
    static final float TURRET_RANGE = 4.65f;
    /**
     * The Command Post (Turret) has no damage or reload of its own: it fires the MG tower's rounds,
     * TurretType.MG's damage per shot, a volley every MG reload (tier 1).
     */
    static final float TURRET_SHOT_DAMAGE = TurretType.MG.damage;
    static final float TURRET_RELOAD = TurretType.MG.getReloadTime(1);

    /** Work on a structure that takes its time: a construction or an upgrade. */
    public abstract static class Job implements BarRenderer.FractionSource {
        public final float total;
        public float remaining;

        Job(float total) {
            this.total = total;
            this.remaining = total;
        }

        final float elapsed() {
            return total - remaining;
        }

        @Override
        public float getFraction() {
            return total > 0f ? 1f - remaining / total : 1f;
        }
    }

    /** A placed building waiting for, or under, construction; the queue builds one at a time. */
    public static final class Construction extends Job {
        public final BuildingType type;
        public final Combatant building;

        Construction(BuildingType type, Combatant building, float total) {
            super(total);
            this.type = type;
            this.building = building;
        }
    }

    /** An upgrade of a structure (or of the HQ): the order, what it cost and its time. */
    public static final class Upgrade extends Job {
        public final OrderType action;
        public final ResourceCost paid;

        Upgrade(OrderType action, ResourceCost paid, float total) {
            super(total);
            this.action = action;
            this.paid = paid;
        }
    }

    /** The tab the build cards show. */
    public Category buildTab = Category.TOWERS;
    /** The construction queue, first entry under construction; each building already stands in entities. */
    public final List<Construction> constructions = new ArrayList<>();
    /** What each structure cost with its upgrades (energy left out): a sale returns half of it. */
    public final Map<Combatant, ResourceCost> invested = new HashMap<>();
    /** Seconds each extractor has worked towards its next yield. */
    public final Map<Combatant, Float> extractorTimers = new HashMap<>();
    /** The primary building of each kind that trains units (SET_PRIMARY). */
    public final Set<Combatant> primaryBuildings = new HashSet<>();
    /** HQ upgrade Q: each tier raises the structure supply. hqDefenseTier (E) raises the HQ's health. */
    public int hqReinforcementTier;
    /** The HQ is selected: its panel and Q/E upgrades. */
    public boolean hqSelected;
    private final Map<BarRenderer.FractionSource, OrbitalRenderer.OrbitRing> upgradeRings = new HashMap<>();

    /** The building kind a structure is, or null for none. */
    public static BuildingType buildingTypeOf(Combatant structure) {
        if (structure instanceof Tower2) {
            TurretType weapon = ((Tower2) structure).getDefinition();
            for (BuildingType type : BuildingType.values()) {
                if (type.getWeapon() == weapon) return type;
            }
            return null;
        }
        if (structure instanceof Tower) return BuildingType.EXTRACTOR;
        if (structure instanceof DamageableModel) return BuildingType.POWER_PLANT;
        if (structure instanceof FactoryBuilding) return ((FactoryBuilding) structure).getType();
        if (structure instanceof CommandPost) return ((CommandPost) structure).commandType();
        if (structure instanceof Fighter) return BuildingType.HELIPORT;
        if (structure instanceof Outpost) return BuildingType.HERO_COMMAND;
        if (structure instanceof Bunker) return BuildingType.BARRACKS;
        if (structure instanceof Turret) return BuildingType.COMMAND_POST;
        return null;
    }

    /** Buildings that train units: the barracks, both weapons factories and the Elite Command. */
    public static boolean trainsUnits(BuildingType type) {
        return type != null && (type.trainsUnits() || type.isFactory() || type.isHeroCommand());
    }

    /** The energy a building kind takes from the capacity while it stands. */
    static int energyOf(BuildingType type) {
        return type == null ? 0 : type.getCost().getAmount(Resource.ENERGY);
    }

    /** Neither under construction nor being upgraded ("UPGRADING / OFFLINE"). */
    public boolean isOperational(Combatant structure) {
        return structure.isAlive() && !upgrades.containsKey(structure);
    }

    public boolean isPrimary(Combatant structure) {
        return primaryBuildings.contains(structure);
    }

    /** The standing structure on cell (x, y), or null. */
    Combatant structureAt(int x, int y) {
        for (Combatant structure : entities) {
            if (structure.isAlive() && structure.getGridX() == x && structure.getGridY() == y) return structure;
        }
        return null;
    }

    /** A new structure of the given kind on cell (x, y), as ModelLibrary places its models. */
    Combatant createBuilding(BuildingType type, int x, int y) {
        Vector3 position = TileMap.toWorld(x, y, 0f);
        ModelLibrary library = models;
        switch (type) {
            case EXTRACTOR:
                return new Tower(x, y, position, grid.getResource(x, y), library.getExtractorModel(1), library.getExtractorOffset(1));
            case POWER_PLANT:
                return new DamageableModel(x, y, position, library.powerPlantModel, library.powerPlantOffset);
            case WEAPONS_FACTORY:
            case LARGE_WEAPONS_FACTORY:
                return new FactoryBuilding(x, y, position, library.weaponsFactoryModel, library.hangarModel,
                        library.weaponsFactoryOffset, type == BuildingType.LARGE_WEAPONS_FACTORY);
            case INFANTRY_COMMAND:
            case VEHICLE_COMMAND:
                return new CommandPost(x, y, position, buildingModel(type), type == BuildingType.VEHICLE_COMMAND);
            case HELIPORT:
                return new Fighter(x, y, position, library.gunshipBaseModel, library.gunshipModel);
            case HERO_COMMAND:
                return new Outpost(x, y, position, library.heroCommandModel);
            case BARRACKS:
                return new Bunker(x, y, position, library.barracksModel, library.barracksOffset);
            case COMMAND_POST:
                return new Turret(x, y, position, library.commandPostModel, library.commandPostOffset);
            default:
                TurretType weapon = type.getWeapon();
                return new Tower2(x, y, position, library.getTowerModel(1), library.getTowerOffset(1),
                        library.getWeaponHeight(weapon, 1), library.getWeaponStats(weapon));
        }
    }

    /** Takes a building kind in hand for placement (null puts it down) and builds its preview models. */
    public void selectBuilding(BuildingType type) {
        pendingBuilding = type;
        buildMode = type != null;
        hqModel = null;
        model = null;
        if (type == null) return;
        hqSelected = false;
        // GameApplication moves both to the hovered cell every frame, at each kind's height.
        hqModel = new ModelInstance(buildingModel(type));
        if (type.hasWeapon()) {
            model = new ModelInstance(models.getWeaponStats(type.getWeapon()).getModel(1));
        } else if (type.isHeliport()) {
            model = new ModelInstance(models.gunshipModel);
        }
    }

    /** A build card or quick-build slot: takes its building in hand, or puts it down when it is already there. */
    public void chooseBuilding(BuildingType type) {
        if (phase != GameState.GAME || type == null) return;
        if (pendingBuilding == type) {
            selectBuilding(null);
            soundManager.requestEffect(SoundEffect.UI_BACK);
            return;
        }
        selectBuilding(type);
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** Why a building kind cannot be built anywhere now (cost, energy, supply, queue), or null. */
    public String buildProblem(BuildingType type) {
        if (constructions.size() >= BUILD_QUEUE_LIMIT) return "BUILD QUEUE FULL";
        if (getStructureSupply(false) >= getStructureSupply(true)) return "STRUCTURE LIMIT";
        String missing = missingFor(type.getCost());
        if (missing != null) return missing;
        if (energyOf(type) > getFreeEnergy()) return "NOT ENOUGH ENERGY";
        return null;
    }

    /** Why a building kind cannot go on cell (x, y) now, or null when it can. */
    public String placementProblem(BuildingType type, int x, int y) {
        if (!grid.isBuildable(x, y)) return "CANNOT BUILD HERE";
        if (structureAt(x, y) != null) return "CELL TAKEN";
        // Deposits are kept for extractors, and extractors need one.
        boolean deposit = grid.hasResource(x, y);
        if (type.producesResources() && !deposit) return "NEEDS A DEPOSIT";
        if (!type.producesResources() && deposit) return "DEPOSIT: EXTRACTORS ONLY";
        return buildProblem(type);
    }

    /** What is lacking to pay a cost (energy is a capacity, not paid), or null. */
    String missingFor(ResourceCost cost) {
        if (gold < cost.gold) return "NOT ENOUGH GOLD";
        for (Resource resource : Resource.getPhysicalResources()) {
            if (!resources.has(resource, cost.getAmount(resource))) {
                return "NOT ENOUGH " + resource.displayName.toUpperCase(Locale.ROOT);
            }
        }
        return null;
    }

    private void pay(ResourceCost cost) {
        gold -= cost.gold;
        cost.deductFrom(resources);
    }

    private void refund(ResourceCost cost, Vector3 at) {
        gold += cost.gold;
        for (Resource resource : Resource.getPhysicalResources()) resources.add(resource, cost.getAmount(resource));
        showGain(at, cost);
    }

    /** A gain floats up from where it was made; gains close together in time and place add up. */
    void showGain(Vector3 at, ResourceCost gain) {
        for (FloatingText text : floatingTexts) {
            if (text.absorb(at, gain)) return;
        }
        floatingTexts.add(FloatingText.create(at, gain, Palette.accent));
    }

    /** A cost of one resource. */
    static ResourceCost amountOf(Resource resource, int amount) {
        return ResourceCost.ofResources(0, resource == Resource.SCRAP ? amount : 0, resource == Resource.IRON ? amount : 0,
                resource == Resource.OIL ? amount : 0, resource == Resource.CONCRETE ? amount : 0);
    }

    /** A cost scaled by a factor, each amount rounded. */
    static ResourceCost scaled(ResourceCost cost, float factor) {
        return ResourceCost.ofWithEnergy(Math.round(cost.gold * factor),
                Math.round(cost.getAmount(Resource.SCRAP) * factor), Math.round(cost.getAmount(Resource.IRON) * factor),
                Math.round(cost.getAmount(Resource.OIL) * factor), Math.round(cost.getAmount(Resource.CONCRETE) * factor), 0);
    }

    /** The cell a placement click at the pointer aims at, or null when nothing is in hand or the pointer is on the HUD. */
    private GridCell placementCell(int screenX, int screenY) {
        if (pendingBuilding == null || phase != GameState.GAME || isOccupied(screenX, screenY)) return null;
        return worldCamera.pickTile(screenX, screenY);
    }

    /** A left click while a building is in hand places it; Shift keeps it in hand for the next cell. */
    private void placeAtPointer(int screenX, int screenY) {
        GridCell cell = placementCell(screenX, screenY);
        if (cell == null) return;
        String problem = placementProblem(pendingBuilding, cell.column, cell.row);
        if (problem != null) {
            deny(problem);
            return;
        }
        placeBuilding(pendingBuilding, cell.column, cell.row);
        if (!Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_LEFT)
                && !Gdx.input.isKeyPressed(com.badlogic.gdx.Input.Keys.SHIFT_RIGHT)) {
            selectBuilding(null);
        }
    }

    /** Pays for a building and queues its construction on cell (x, y); placementProblem was checked. */
    void placeBuilding(BuildingType type, int x, int y) {
        ResourceCost cost = type.getCost();
        pay(cost);
        Combatant building = createBuilding(type, x, y);
        entities.add(building);
        invested.put(building, cost.withoutEnergy());
        // BuildingType.buildTime is the construction time in seconds (3 for an MG tower, 24 for the Elite Command).
        Construction job = new Construction(type, building, type.buildTime);
        constructions.add(job);
        upgrades.put(building, job);
        soundManager.getQueue().requestSound(SoundEffect.BUILD_PLACE, TileMap.toWorld(x, y, 0.5f));
        rebuildPathGrid();
    }

    private void deny(String reason) {
        soundManager.requestEffect(SoundEffect.UI_DENIED);
        showMessage(reason, 2f);
    }

    /** A right click puts down the building in hand, or cancels the queued construction on the clicked cell. */
    private boolean cancelPlacement(int screenX, int screenY) {
        if (phase != GameState.GAME) return false;
        if (pendingBuilding != null) {
            selectBuilding(null);
            soundManager.requestEffect(SoundEffect.UI_BACK);
            return true;
        }
        if (isOccupied(screenX, screenY)) return false;
        GridCell cell = worldCamera.pickTile(screenX, screenY);
        Combatant site = cell == null ? null : structureAt(cell.column, cell.row);
        if (site == null || !(upgrades.get(site) instanceof Construction)) return false;
        sell(site);
        return true;
    }

    /** Removes a structure and everything kept about it, and lets enemy paths follow. */
    private void removeBuilding(Combatant structure) {
        entities.remove(structure);
        forget(structure);
        if (selectedUnit == structure) selectedUnit = null;
        if (activeHeliport == structure) {
            activeHeliport = null;
            heliportOrder = null;
        }
        rebuildPathGrid();
    }

    private void forget(Combatant structure) {
        constructions.removeIf(job -> job.building == structure);
        upgrades.remove(structure);
        invested.remove(structure);
        extractorTimers.remove(structure);
        primaryBuildings.remove(structure);
    }

    /** Economy and queues of updateSimulation: construction, upgrades and extractors. */
    private void updateEconomy(float delta) {
        for (Combatant structure : new ArrayList<>(invested.keySet())) {
            if (!structure.isAlive() || !entities.contains(structure)) forget(structure);
        }
        if (!constructions.isEmpty()) {
            Construction job = constructions.get(0);
            job.remaining -= delta;
            if (job.remaining <= 0f) finishConstruction(job);
        }
        for (Map.Entry<Combatant, BarRenderer.FractionSource> entry : new ArrayList<>(upgrades.entrySet())) {
            if (!(entry.getValue() instanceof Upgrade)) continue;
            Upgrade upgrade = (Upgrade) entry.getValue();
            upgrade.remaining -= delta;
            if (upgrade.remaining <= 0f) finishUpgrade(entry.getKey(), upgrade);
        }
        for (Combatant structure : entities) {
            if (!(structure instanceof Tower) || !isOperational(structure)) continue;
            Tower extractor = (Tower) structure;
            if (extractor.site == null) continue;
            // Its interval is the production time: 3.25 s at level 1, 2.8 s and 2.35 s after upgrades.
            float worked = extractorTimers.getOrDefault(extractor, 0f) + delta;
            while (worked >= extractor.productionInterval) {
                worked -= extractor.productionInterval;
                resources.add(extractor.site, EXTRACTOR_YIELD);
                Vector3 at = new Vector3();
                extractor.copyPosition(at);
                showGain(at, amountOf(extractor.site, EXTRACTOR_YIELD));
            }
            extractorTimers.put(extractor, worked);
        }
    }

    private void finishConstruction(Construction job) {
        constructions.remove(job);
        upgrades.remove(job.building);
        Vector3 at = new Vector3();
        job.building.copyPosition(at);
        soundManager.getQueue().requestSound(SoundEffect.UPGRADE_COMPLETE, at);
        floatingTexts.add(new FloatingText(at, job.type.displayName.toUpperCase(Locale.ROOT) + " READY", Palette.cyan));
    }

    /** The next step of an upgrade track of a structure (null: the HQ), unstarted, or null when there is none. */
    Upgrade nextUpgrade(Combatant structure, OrderType action) {
        boolean base = action == OrderType.UPGRADE_BASE;
        if (structure == null) {
            int tier = base ? hqReinforcementTier : hqDefenseTier;
            if (tier >= MAX_LEVEL) return null;
            return new Upgrade(action, scaled(base ? HQ_REINFORCEMENT_COST : HQ_DEFENSE_COST, tier + 1), HQ_UPGRADE_TIME * (tier + 1));
        }
        BuildingType type = buildingTypeOf(structure);
        int level = upgradeLevel(structure, action);
        if (structure instanceof Tower2 || (base && (structure instanceof Tower || structure instanceof Bunker))) {
            if (level < 1 || level >= MAX_LEVEL) return null;
            float share = (base ? BASE_UPGRADE_SHARE : TURRET_UPGRADE_SHARE)[level + 1];
            return new Upgrade(action, scaled(type.getCost(), share), type.buildTime * UPGRADE_TIME_SHARE[level + 1]);
        }
        if (base && structure instanceof FactoryBuilding && !((FactoryBuilding) structure).isLarge()) {
            // A small factory grows into a large one for the difference of their costs.
            ResourceCost large = BuildingType.LARGE_WEAPONS_FACTORY.getCost(), small = BuildingType.WEAPONS_FACTORY.getCost();
            ResourceCost difference = ResourceCost.ofWithEnergy(large.gold - small.gold,
                    large.getAmount(Resource.SCRAP) - small.getAmount(Resource.SCRAP), large.getAmount(Resource.IRON) - small.getAmount(Resource.IRON),
                    large.getAmount(Resource.OIL) - small.getAmount(Resource.OIL), large.getAmount(Resource.CONCRETE) - small.getAmount(Resource.CONCRETE), 0);
            return new Upgrade(action, difference, BuildingType.LARGE_WEAPONS_FACTORY.buildTime);
        }
        if (base && structure instanceof CommandPost && ((CommandPost) structure).canUpgrade()) {
            CommandPost post = (CommandPost) structure;
            // nextUpgradeTime() is the rank-up time: 20 / 32 s for infantry, 26 / 40 s for vehicles.
            return new Upgrade(action, post.nextUnit(), post.nextUpgradeTime());
        }
        return null;
    }

    /** The current level of an upgrade track, or 0 for a structure without it. */
    int upgradeLevel(Combatant structure, OrderType action) {
        boolean base = action == OrderType.UPGRADE_BASE;
        if (structure == null) return base ? hqReinforcementTier : hqDefenseTier;
        if (structure instanceof Tower2) return base ? ((Tower2) structure).level : ((Tower2) structure).headLevel;
        if (!base) return 0;
        if (structure instanceof Tower) return ((Tower) structure).level;
        if (structure instanceof Bunker) return ((Bunker) structure).level;
        if (structure instanceof FactoryBuilding) return ((FactoryBuilding) structure).level;
        if (structure instanceof CommandPost) return ((CommandPost) structure).level;
        return 0;
    }

    /** The target of the panel's orders: the selected structure, or null for the HQ. */
    private boolean hasOrderTarget() {
        if (hqSelected) return true;
        return selectedUnit != null && selectedUnit.isAlive() && entities.contains(selectedUnit) && buildingTypeOf(selectedUnit) != null;
    }

    /** An order of the selected building's (or the HQ's) panel; false when nothing takes it. */
    public boolean issueOrder(OrderType order) {
        if (phase != GameState.GAME || order == null || !hasOrderTarget()) return false;
        Combatant target = hqSelected ? null : selectedUnit;
        switch (order) {
            case UPGRADE_BASE:
            case UPGRADE_TURRET:
                startUpgrade(target, order);
                return true;
            case SELL:
                if (target == null || upgrades.get(target) instanceof Upgrade) {
                    deny(target == null ? "THE HQ CANNOT BE SOLD" : "UPGRADE IN PROGRESS");
                } else {
                    sell(target);
                }
                return true;
            case SET_PRIMARY:
                if (target == null || !trainsUnits(buildingTypeOf(target))) return false;
                BuildingType kind = buildingTypeOf(target);
                primaryBuildings.removeIf(other -> buildingTypeOf(other) == kind);
                primaryBuildings.add(target);
                soundManager.requestEffect(SoundEffect.UI_CONFIRM);
                return true;
            case TARGET_FIRST:
            case TARGET_NEAREST:
            case TARGET_STRONGEST:
            case TARGET_MOST_HP:
            case TARGET_LOW_HP:
                if (!(target instanceof Tower2) || !((Tower2) target).canAttack()) return false;
                ((Tower2) target).setPriority(order.priority);
                soundManager.requestEffect(SoundEffect.UI_CLICK);
                return true;
            case STRIKE_HOVERCRAFT:
            case GUARD_HOVERCRAFT:
            case RECALL_HOVERCRAFT:
            case TOGGLE_HOVERCRAFT_REPEAT:
                return target instanceof Fighter && orderHeliport((Fighter) target, order);
            default:
                return false;
        }
    }

    private void startUpgrade(Combatant target, OrderType action) {
        BarRenderer.FractionSource running = upgrades.get(target);
        if (running != null) {
            deny(running instanceof Construction ? "UNDER CONSTRUCTION" : "UPGRADE IN PROGRESS");
            return;
        }
        Upgrade upgrade = nextUpgrade(target, action);
        if (upgrade == null) {
            boolean last = upgradeLevel(target, action) >= MAX_LEVEL
                    || action == OrderType.UPGRADE_BASE && (target instanceof CommandPost || target instanceof FactoryBuilding);
            deny(last ? "FULLY UPGRADED" : "NO UPGRADE");
            return;
        }
        String missing = missingFor(upgrade.paid);
        // A factory that grows takes the large factory's energy.
        if (missing == null && target instanceof FactoryBuilding
                && energyOf(BuildingType.LARGE_WEAPONS_FACTORY) - energyOf(BuildingType.WEAPONS_FACTORY) > getFreeEnergy()) {
            missing = "NOT ENOUGH ENERGY";
        }
        if (missing != null) {
            deny(missing);
            return;
        }
        pay(upgrade.paid);
        if (target != null) invested.merge(target, upgrade.paid, ResourceCost::plus);
        upgrades.put(target, upgrade);
        soundManager.getQueue().requestSound(SoundEffect.UPGRADE_START, positionOf(target));
    }

    private void finishUpgrade(Combatant target, Upgrade upgrade) {
        upgrades.remove(target);
        boolean base = upgrade.action == OrderType.UPGRADE_BASE;
        ModelLibrary library = models;
        if (target == null) {
            if (base) {
                hqReinforcementTier++;
            } else {
                hqDefenseTier++;
                lives = Math.min(lives + HQ_HEALTH_PER_TIER, (int) ratedCapacity());
            }
        } else if (target instanceof Tower2) {
            Tower2 tower = (Tower2) target;
            if (base) {
                int level = tower.level + 1;
                tower.upgradeModel(level, library.getTowerModel(level), library.getTowerOffset(level),
                        library.getWeaponHeight(tower.getDefinition(), level));
            } else {
                tower.upgradeHead(tower.headLevel + 1);
            }
        } else if (target instanceof Tower) {
            int level = ((Tower) target).level + 1;
            ((Tower) target).upgrade(level, library.getExtractorModel(level), library.getExtractorOffset(level));
        } else if (target instanceof Bunker) {
            ((Bunker) target).raiseLevel(((Bunker) target).level + 1);
        } else if (target instanceof FactoryBuilding) {
            ((FactoryBuilding) target).upgrade(2);
        } else if (target instanceof CommandPost) {
            ((CommandPost) target).setLevel(((CommandPost) target).level + 1);
        }
        Vector3 at = positionOf(target);
        soundManager.getQueue().requestSound(SoundEffect.UPGRADE_COMPLETE, at);
        floatingTexts.add(new FloatingText(at, "UPGRADED", Palette.cyan));
    }

    /** Sells a structure for half of what it cost, or cancels its construction for all of it. */
    private void sell(Combatant structure) {
        boolean building = upgrades.get(structure) instanceof Construction;
        ResourceCost paid = invested.get(structure);
        if (paid == null) paid = buildingTypeOf(structure).getCost().withoutEnergy();
        Vector3 at = positionOf(structure);
        removeBuilding(structure);
        refund(building ? paid : paid.half(), at);
        soundManager.getQueue().requestSound(SoundEffect.BUILD_SELL, at);
    }

    private Vector3 positionOf(Combatant structure) {
        Vector3 at = new Vector3();
        if (structure == null) {
            at.set(getFocusPoint());
        } else {
            structure.copyPosition(at);
        }
        return at;
    }

    /** The build card of a building kind: its state as the HUD and QuickBuildPanel read UnitStats. */
    private UnitStats buildCard(BuildingType type) {
        int queued = 0;
        float progress = 0f;
        for (int i = 0; i < constructions.size(); i++) {
            if (constructions.get(i).type != type) continue;
            if (i == 0) progress = constructions.get(i).getFraction();
            queued++;
        }
        String problem = buildProblem(type);
        String status = queued > 0 ? "BUILDING " + queued : problem != null ? problem : "READY";
        // name: the status; range: construction progress; flying: cannot be built now; armored: in hand;
        // upgradable: under construction; turretLevels: how many are queued.
        return new UnitStats(type, status, progress, problem != null, pendingBuilding == type, queued > 0, 0, 0, queued);
    }

    /** "LV 1 > 2 / 21G 4SC / 5S", or the last level reached. */
    private String upgradeText(Combatant structure, OrderType action, String step) {
        Upgrade next = nextUpgrade(structure, action);
        int level = upgradeLevel(structure, action);
        if (next == null) return level > 0 ? step + " " + level + " / MAX" : "-";
        return step + " " + level + " > " + (level + 1) + " / " + next.paid.describe() + " / " + Math.round(next.total) + "S";
    }

    private UnitBlueprint hqBlueprint() {
        String description = "HP " + lives + " / " + Math.round(ratedCapacity()) + ". STRUCTURES " + getStructureSupply(false)
                + " / " + getStructureSupply(true) + ". ENERGY +" + HQ_ENERGY + ".";
        Upgrade reinforce = nextUpgrade(null, OrderType.UPGRADE_BASE), defense = nextUpgrade(null, OrderType.UPGRADE_TURRET);
        UnitBlueprint blueprint = new UnitBlueprint("HQ", "Headquarters", description,
                "Q REINFORCE", upgradeText(null, OrderType.UPGRADE_BASE, "TIER"), "E DEFENSE", upgradeText(null, OrderType.UPGRADE_TURRET, "TIER"),
                null, reinforce != null || defense != null, false, reinforce == null ? null : reinforce.paid, false, false,
                defense == null ? null : defense.paid, false, "TARGET", null, false, false, false);
        BarRenderer.FractionSource running = upgrades.get(null);
        if (running instanceof Upgrade) {
            Upgrade upgrade = (Upgrade) running;
            return blueprint.asBusy(upgrade.remaining, upgrade.total, upgrade.action, "UPGRADING");
        }
        return blueprint;
    }

    private String describeBuilding(Combatant structure, BuildingType type) {
        StringBuilder text = new StringBuilder();
        if (structure instanceof Tower2) {
            Tower2 tower = (Tower2) structure;
            TurretType weapon = tower.getDefinition();
            text.append("RANGE ").append(String.format(Locale.ROOT, "%.1f", tower.getRange()))
                    .append(" / RELOAD ").append(String.format(Locale.ROOT, "%.2f", weapon.getReloadTime(tower.headLevel))).append("S");
            if (tower.canAttack()) text.append(" / DAMAGE ").append(String.format(Locale.ROOT, "%.1f", weapon.damage))
                    .append(weapon.isAntiAir() ? " / HITS AIR" : "");
        } else if (structure instanceof Tower) {
            Tower extractor = (Tower) structure;
            text.append("+").append(EXTRACTOR_YIELD).append(" ").append(extractor.site == null ? "-" : extractor.site.displayName.toUpperCase(Locale.ROOT))
                    .append(" EVERY ").append(String.format(Locale.ROOT, "%.2f", extractor.productionInterval)).append("S");
        } else if (structure instanceof DamageableModel) {
            text.append("+").append(POWER_PLANT_ENERGY).append(" ENERGY");
        } else if (structure instanceof CommandPost) {
            CommandPost post = (CommandPost) structure;
            text.append(post.vehicle ? "VEHICLE" : "INFANTRY").append(" CAPACITY ").append(post.currentCost()).append(" / RANK ").append(post.level);
        } else if (structure instanceof FactoryBuilding) {
            text.append(((FactoryBuilding) structure).isLarge() ? "BUILDS HEAVY VEHICLES" : "BUILDS LIGHT VEHICLES");
        } else if (structure instanceof Bunker) {
            text.append("TRAINS INFANTRY / LEVEL ").append(((Bunker) structure).level);
        } else if (structure instanceof Outpost) {
            text.append("TRAINS HEROES");
        } else if (structure instanceof Fighter) {
            text.append("GUNSHIP ").append(((Fighter) structure).getStatusText());
        } else if (structure instanceof Turret) {
            text.append("DEFENDS ITS AREA / RANGE ").append(TURRET_RANGE);
        }
        if (energyOf(type) > 0) text.append(" / USES ").append(energyOf(type)).append(" ENERGY");
        text.append(" / HP ").append(Math.round(structure.getHealth())).append(" OF ").append(Math.round(structure.getMaxHealth()));
        return text.toString();
    }

    private UnitBlueprint buildingBlueprint(Combatant structure, BuildingType type) {
        boolean tower = structure instanceof Tower2;
        boolean heliport = structure instanceof Fighter;
        Upgrade base = nextUpgrade(structure, OrderType.UPGRADE_BASE), head = nextUpgrade(structure, OrderType.UPGRADE_TURRET);
        ResourceCost paid = invested.get(structure);
        String baseLabel = tower ? "Q BASE" : heliport ? "Q STRIKE" : structure instanceof CommandPost ? "Q RANK"
                : structure instanceof FactoryBuilding ? "Q EXPAND" : "Q LEVEL";
        String baseName = heliport ? "SELECT AN ENEMY" : structure instanceof FactoryBuilding
                ? (base == null ? "LARGE" : "LARGE / " + base.paid.describe() + " / " + Math.round(base.total) + "S")
                : upgradeText(structure, OrderType.UPGRADE_BASE, "LV");
        String turretLabel = tower ? "E TURRET" : heliport ? "E GUARD" : "E";
        String turretName = tower ? upgradeText(structure, OrderType.UPGRADE_TURRET, "TIER") : heliport ? "A POINT" : "-";
        UnitBlueprint blueprint = new UnitBlueprint(type.name(), type.displayName, describeBuilding(structure, type),
                baseLabel, baseName, turretLabel, turretName,
                // While upgrading it cannot be sold; under construction a sale cancels it for all it cost.
                paid == null || upgrades.get(structure) instanceof Upgrade ? null
                        : upgrades.get(structure) instanceof Construction ? paid : paid.half(),
                base != null || head != null, true, base == null ? null : base.paid,
                tower || structure instanceof Turret, tower && ((Tower2) structure).canAttack(), head == null ? null : head.paid,
                heliport, "TARGET", tower ? ((Tower2) structure).priority : null, heliport, heliport, heliport);
        if (heliport) {
            Fighter gunship = (Fighter) structure;
            // While the gunship is out Q calls it home; the third button switches repeated sorties.
            blueprint.setActions(gunship.isActive() ? OrderType.RECALL_HOVERCRAFT : OrderType.STRIKE_HOVERCRAFT,
                    OrderType.GUARD_HOVERCRAFT);
            blueprint.setPending(OrderType.TOGGLE_HOVERCRAFT_REPEAT, gunship.repeatEnabled ? "REPEAT ON" : "REPEAT OFF",
                    null, gunship.repeatEnabled);
        }
        if (trainsUnits(type)) {
            boolean primary = isPrimary(structure);
            blueprint.setPending(OrderType.SET_PRIMARY, primary ? "PRIMARY " + type.displayName.toUpperCase(Locale.ROOT) : "NOT PRIMARY",
                    null, primary);
        }
        return blueprint;
    }

    /** Footprint of a structure (null: the HQ) for its construction drones. */
    private BoundingBox footprint(Combatant structure) {
        Vector3 at = positionOf(structure);
        float half = structure == null ? 1.5f : 0.45f;
        return new BoundingBox(new Vector3(at.x - half, 0.1f, at.z - half), new Vector3(at.x + half, Math.max(0.5f, at.y), at.z + half));
    }

    private void renderBuildings() {
        for (Combatant structure : entities) {
            // A building under construction is drawn darkened until it is finished.
            modelBatch.tintEnabled = upgrades.get(structure) instanceof Construction;
            structure.render(modelBatch, lighting.environment);
        }
        modelBatch.tintEnabled = false;
        for (OrbitalRenderer.OrbitRing ring : upgradeRings.values()) {
            OrbitalRenderer.renderOrbiters(ring, modelBatch, lighting.environment);
        }
    }

    private void submitBuildings() {
        for (Combatant structure : entities) structure.addToOverlay(renderSink);
        for (OrbitalRenderer.OrbitRing ring : upgradeRings.values()) {
            OrbitalRenderer.renderWireframe(ring, renderSink, worldCamera.getCamera());
        }
    }

    // ---- Units: training, selection, orders, heroes, heliports, supply drops ------------------

    /** Soldiers stand on the platform tops (the tiles sit at -0.05 and are 0.16 high). */
    static final float SOLDIER_GROUND = 0.03f;
    /** Formation slots are this far apart, in world units (a tile is 1). */
    static final float FORMATION_SPACING = 0.72f;
    /** Walking soldiers closer than this push each other apart. */
    static final float SEPARATION_RADIUS = 0.44f;
    /** At most this many units of one type wait in the training queue. */
    static final int TRAINING_QUEUE_LIMIT = 10;
    /** A second click on a soldier of the same type within this time selects that type on screen. */
    static final long DOUBLE_CLICK_MILLIS = 350L;
    /** Chasing soldiers (attack orders, ATTACK stance) re-aim their walk this often, in seconds. */
    static final float CHASE_INTERVAL = 0.5f;
    /** ATTACK stance: idle soldiers go for enemies up to this far beyond their own range. */
    static final float ATTACK_STANCE_REACH = 4f;
    /** Heliport gunship: a strike is one heavy shot, a guard mission up to 8 lighter ones. */
    static final float GUNSHIP_STRIKE_DAMAGE = 180f;
    static final float GUNSHIP_GUARD_DAMAGE = 45f;
    static final float GUNSHIP_FIRE_INTERVAL = 0.9f;
    /** Ground distance from which the gunship fires, and the radius it guards around its anchor. */
    static final float GUNSHIP_FIRE_RANGE = 4f;
    static final float GUNSHIP_GUARD_RADIUS = 5f;
    /** A sortie ends after this long (Fighter.restoreState keeps missionAge within 0..36). */
    static final float GUNSHIP_MISSION_TIME = 36f;
    /** Fighter: refuelling takes 3 oil ("NEEDS 3 OIL") and 12 s; a repeat mission waits 3.5 s. */
    static final int GUNSHIP_REFUEL_OIL = 3;
    static final float GUNSHIP_REFUEL_TIME = 12f;
    static final float GUNSHIP_REPEAT_DELAY = 3.5f;
    /** Launches must stay within 30 units of the dock (Fighter.launch). */
    static final float GUNSHIP_REACH = 30f;
    /** Blackout: "8S EMP" stuns drones and walkers; other enemies lose a running channel. */
    static final float BLACKOUT_STUN = 8f;
    static final float BLACKOUT_INTERRUPT = 0.5f;
    /** Whiteout: "65% SLOW" while enemies stay in it; each tick's slow lasts this long. */
    static final float WHITEOUT_SLOW = 0.35f;
    static final float WHITEOUT_SLOW_TIME = 0.5f;
    /** Supply drops: the first one, the interval, crates on the map at once, pickup and med-kit reach. */
    static final float SUPPLY_FIRST_DROP = 60f;
    static final float SUPPLY_DROP_INTERVAL = 90f;
    static final int SUPPLY_MAX_CRATES = 3;
    static final float SUPPLY_PICKUP_RADIUS = 0.6f;
    static final float SUPPLY_HEAL_RADIUS = 2.5f;
    /** Crates land this many walking steps (cells) from the HQ. */
    static final int SUPPLY_DROP_MIN_STEPS = 3;
    static final int SUPPLY_DROP_MAX_STEPS = 14;
    /** UnitBlueprint id of a soldier selection's panel (its buttons are FORMATION and STANCE). */
    static final String UNIT_PANEL = "UNITS";

    public final List<Soldier> selectedSoldiers = new ArrayList<>();
    public final List<TrainingOrder> trainingOrders = new ArrayList<>();
    /** Control groups 0-9 (keys 1-9, 0): soldiers and heliports, as GameSave.ControlGroup keeps them. */
    public final List<List<Soldier>> controlGroups = groupSlots();
    public final List<List<Fighter>> controlHeliports = groupSlots();
    public FormationShape formationShape = FormationShape.BLOCK;
    public final FormationLayout formationLayout = new FormationLayout();
    /** The hero whose super weapon waits for a target click. */
    public Soldier armedHero;
    /** STRIKE_HOVERCRAFT or GUARD_HOVERCRAFT while activeHeliport waits for its target click. */
    public OrderType heliportOrder;
    public float supplyTimer = SUPPLY_FIRST_DROP;
    /** Attack orders: each soldier walks up to its enemy and fires at it until it dies. */
    public final Map<Soldier, Enemy> attackOrders = new HashMap<>();
    private final List<MoveOrder> moveOrders = new ArrayList<>();
    /** Medic -> patient soldier, mechanic -> vehicle or structure, while the heal or repair runs. */
    private final Map<Soldier, Object> supportLinks = new HashMap<>();
    private float chaseTimer;
    private int fieldRequests;
    private long lastClickMillis;
    private Unit lastClickType;
    private final Vector3 unitPoint = new Vector3();
    private final Vector3 hitPoint = new Vector3();
    private final Matrix4 boxProjection = new Matrix4();
    private final FormationShape.Offset slotOffset = new FormationShape.Offset();
    private final Fighter.FireCallback gunshipFire = this::fireGunship;

    /** A soldier's move order waiting for the flow field to its slot. */
    private static final class MoveOrder {
        final PathRequest request;
        final Soldier soldier;
        final Vector3 target;
        final float yaw;

        MoveOrder(PathRequest request, Soldier soldier, Vector3 target, float yaw) {
            this.request = request;
            this.soldier = soldier;
            this.target = target;
            this.yaw = yaw;
        }
    }

    private static <T> List<List<T>> groupSlots() {
        List<List<T>> slots = new ArrayList<>();
        for (int i = 0; i < 10; i++) slots.add(new ArrayList<>());
        return slots;
    }

    /** What a new run starts with on the units side. */
    private void resetUnits() {
        selectedSoldiers.clear();
        trainingOrders.clear();
        for (List<Soldier> group : controlGroups) group.clear();
        for (List<Fighter> group : controlHeliports) group.clear();
        for (MoveOrder order : moveOrders) order.request.cancel();
        moveOrders.clear();
        attackOrders.clear();
        supportLinks.clear();
        formationShape = FormationShape.BLOCK;
        formationLayout.clear();
        armedHero = null;
        activeHeliport = null;
        heliportOrder = null;
        selectionActive = false;
        supplyTimer = SUPPLY_FIRST_DROP;
    }

    // Training.

    /** Whether the structure trains the unit: the barracks infantry, the factories vehicles, the Elite Command heroes. */
    static boolean trainsUnit(Combatant structure, Unit unit) {
        BuildingType type = buildingTypeOf(structure);
        if (type == null) return false;
        if (unit.hasSuperWeapon()) return type.isHeroCommand();
        if (unit.hasFactory()) return type.isFactory() && ((FactoryBuilding) structure).canAccept(unit);
        return type.trainsUnits();
    }

    /** The finished building that trains the unit, its kind's primary one first, or null. */
    public Combatant findProducer(Unit unit) {
        Combatant found = null;
        for (Combatant structure : entities) {
            if (!isOperational(structure) || !trainsUnit(structure, unit)) continue;
            if (isPrimary(structure)) return structure;
            if (found == null) found = structure;
        }
        return found;
    }

    /**
     * The UNITS tab's cards: what the selected building trains, else what the standing buildings
     * train, else the barracks' units. As building cards: name is the status, range the progress
     * of the unit in training, flying "cannot train now", upgradable "in training"; levels count the queue.
     */
    public List<UnitStats> trainingOptions() {
        List<UnitStats> cards = new ArrayList<>();
        boolean trainer = selectedUnit != null && selectedUnit.isAlive() && trainsUnits(buildingTypeOf(selectedUnit));
        for (Unit unit : Unit.values()) {
            if (trainer ? trainsUnit(selectedUnit, unit) : findProducer(unit) != null) cards.add(trainingCard(unit));
        }
        boolean none = cards.isEmpty() && !trainer;
        for (Unit unit : Unit.values()) {
            if (none && !unit.hasFactory() && !unit.hasSuperWeapon()) cards.add(trainingCard(unit));
        }
        return cards;
    }

    private UnitStats trainingCard(Unit unit) {
        TrainingOrder order = findTrainingOrder(unit);
        int queued = order == null ? 0 : order.queuedCount;
        String problem = trainingProblem(unit);
        String status = queued > 0 ? "TRAINING " + queued : problem != null ? problem : "READY";
        float progress = order == null ? 0f : 1f - order.remainingTime / unit.getTrainingTime();
        return new UnitStats(unit, status, progress, problem != null, false, queued > 0, queued);
    }

    /** Why one more unit of the type cannot be queued now, or null. */
    public String trainingProblem(Unit unit) {
        TrainingOrder order = findTrainingOrder(unit);
        boolean vehicle = unit.isVehicle();
        if (findProducer(unit) == null) return "NEEDS " + unit.getFactoryName().toUpperCase(Locale.ROOT);
        if (getUnitsUsed(vehicle) + unit.getCapacity() > getUnitCapacity(vehicle)) {
            return vehicle ? "NEEDS VEHICLE CONTROL" : "NEEDS INFANTRY COMMAND";
        }
        String missing = missingFor(unit.getCost());
        if (missing != null) return missing;
        if (order != null && order.queuedCount >= TRAINING_QUEUE_LIMIT) return "TRAINING QUEUE FULL";
        return null;
    }

    /** Unit capacity the command posts give (infantry or vehicle ones), once built. */
    public int getUnitCapacity(boolean vehicle) {
        int capacity = 0;
        for (Combatant structure : entities) {
            if (structure instanceof CommandPost && ((CommandPost) structure).vehicle == vehicle
                    && !(upgrades.get(structure) instanceof Construction)) {
                capacity += ((CommandPost) structure).currentCost();
            }
        }
        return capacity;
    }

    /** Capacity in use by living and queued units of one kind (vehicles count their tier, infantry its upkeep). */
    public int getUnitsUsed(boolean vehicle) {
        int used = 0;
        for (Soldier soldier : soldiers) {
            if (soldier.alive && soldier.type.isVehicle() == vehicle) used += soldier.type.getCapacity();
        }
        for (TrainingOrder order : trainingOrders) {
            if (order.type.isVehicle() == vehicle) used += order.type.getCapacity() * order.queuedCount;
        }
        return used;
    }

    private TrainingOrder findTrainingOrder(Unit unit) {
        for (TrainingOrder order : trainingOrders) {
            if (order.type == unit) return order;
        }
        return null;
    }

    /** Queues one unit and pays for it; denies with a notice when nothing trains it, capacity is full or it costs too much. */
    public boolean trainUnit(Unit unit) {
        if (phase != GameState.GAME) return false;
        String problem = trainingProblem(unit);
        if (problem != null) {
            deny(problem);
            return false;
        }
        pay(unit.getCost());
        TrainingOrder order = findTrainingOrder(unit);
        if (order == null) {
            trainingOrders.add(new TrainingOrder(unit, 1));
        } else {
            order.queuedCount++;
        }
        soundManager.requestEffect(SoundEffect.UI_CONFIRM);
        return true;
    }

    /** Takes one unit of the type off the queue and refunds it. */
    public boolean cancelTraining(Unit unit) {
        TrainingOrder order = findTrainingOrder(unit);
        if (order == null) return false;
        Combatant producer = findProducer(unit);
        refund(unit.getCost(), producer == null ? getFocusPoint() : positionOf(producer));
        if (--order.queuedCount <= 0) trainingOrders.remove(order);
        soundManager.requestEffect(SoundEffect.UI_BACK);
        return true;
    }

    /** The first order of each building kind trains; a finished unit leaves its building. */
    private void updateTraining(float delta) {
        Set<String> busy = new HashSet<>();
        for (int i = 0; i < trainingOrders.size(); i++) {
            TrainingOrder order = trainingOrders.get(i);
            if (!busy.add(order.type.getFactoryName())) continue;
            Combatant producer = findProducer(order.type);
            if (producer == null) continue;
            order.remainingTime = Math.max(0f, order.remainingTime - delta);
            if (order.remainingTime > 0f) continue;
            // A lost command post can leave more units than capacity: the finished unit then waits.
            boolean vehicle = order.type.isVehicle();
            if (getUnitsUsed(vehicle) > getUnitCapacity(vehicle)) {
                if (!order.readyAnnounced) {
                    showMessage(order.type.displayName.toUpperCase(Locale.ROOT) + " READY / NO CAPACITY", 3f);
                    order.readyAnnounced = true;
                }
                continue;
            }
            order.readyAnnounced = false;
            deploySoldier(order.type, producer.getGridX(), producer.getGridY());
            if (--order.queuedCount <= 0) {
                trainingOrders.remove(i--);
            } else {
                order.remainingTime = order.type.getTrainingTime();
            }
        }
    }

    /** The training part of the queue strip: one cell per order, its count in row, dim while nothing trains it. */
    private void addTrainingGroups(List<Spawn> groups) {
        for (TrainingOrder order : trainingOrders) {
            groups.add(new Spawn(groups.size(), order.queuedCount, order.type, null, findProducer(order.type) != null));
        }
    }

    /** A new soldier on a free cell next to (gx, gy). */
    public Soldier deploySoldier(Unit unit, int gx, int gy) {
        GridCell cell = freeCellNear(gx, gy);
        Vector3 position = TileMap.toWorld(cell.column, cell.row, SOLDIER_GROUND);
        // A small spread keeps several units of one building apart.
        position.add(MathUtils.random(-0.2f, 0.2f), 0f, MathUtils.random(-0.2f, 0.2f));
        Soldier soldier = new Soldier(unit, position, models.getUnitStats(unit), SOLDIER_GROUND);
        soldiers.add(soldier);
        soundManager.getQueue().requestSound(SoundEffect.UNIT_DEPLOY, soldier.position);
        return soldier;
    }

    /**
     * The nearest cell around (gx, gy) with terrain and no structure, HQ or resource on it; cells
     * no soldier stands on come first, so new units do not pile up.
     */
    private GridCell freeCellNear(int gx, int gy) {
        for (int pass = 0; pass < 2; pass++) {
            boolean crowded = pass == 1;
            GridCell cell = ringSearch(gx, gy, 1, 6, (x, y) -> grid.hasTerrain(x, y) && !TileMap.isHq(x, y)
                    && !grid.hasResource(x, y) && getTargetFor(x, y) == null && (crowded || !hasSoldierOn(x, y)));
            if (cell != null) return cell;
        }
        return new GridCell(gx, gy);
    }

    /** The first cell, ring by ring from radius first to last around (column, row), that accepts takes, or null. */
    private static GridCell ringSearch(int column, int row, int first, int last, BiPredicate<Integer, Integer> accepts) {
        for (int radius = first; radius <= last; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) continue;
                    if (accepts.test(column + dx, row + dy)) return new GridCell(column + dx, row + dy);
                }
            }
        }
        return null;
    }

    private boolean hasSoldierOn(int x, int y) {
        for (Soldier soldier : soldiers) {
            if (!soldier.alive) continue;
            GridCell cell = grid.toTile(soldier.position);
            if (cell.column == x && cell.row == y) return true;
        }
        return false;
    }

    // Soldiers.

    /** Soldiers, their orders and support, hero strikes and heliport gunships. */
    private void updateUnits(float delta) {
        for (int i = moveOrders.size() - 1; i >= 0; i--) {
            MoveOrder order = moveOrders.get(i);
            if (!order.request.future.isDone()) continue;
            moveOrders.remove(i);
            FlowField field = order.request.awaitResult();
            if (field != null) {
                order.soldier.moveTo(field, order.target, order.yaw);
            } else {
                order.soldier.setWaypoints(Collections.singletonList(order.target), order.yaw, true);
            }
        }
        chaseTimer -= delta;
        if (chaseTimer <= 0f) {
            chaseTimer = CHASE_INTERVAL;
            updateChases();
        }
        for (Soldier soldier : soldiers) soldier.resetPush();
        for (int i = 0; i < soldiers.size(); i++) {
            Soldier first = soldiers.get(i);
            for (int j = i + 1; j < soldiers.size(); j++) {
                Soldier second = soldiers.get(j);
                float dx = second.position.x - first.position.x;
                float dz = second.position.z - first.position.z;
                float distance2 = dx * dx + dz * dz;
                if (distance2 >= SEPARATION_RADIUS * SEPARATION_RADIUS || distance2 < 0.000001f) continue;
                float distance = (float) Math.sqrt(distance2);
                float strength = (SEPARATION_RADIUS - distance) / SEPARATION_RADIUS;
                first.push(-dx / distance * strength, -dz / distance * strength, 1f);
                second.push(dx / distance * strength, dz / distance * strength, 1f);
            }
        }
        SpatialSoundQueue sounds = soundManager.getQueue();
        for (Soldier soldier : soldiers) {
            soldier.update(delta, grid, enemies, chasers, sounds, missiles);
            soldier.emitSmoke(delta, particleSystem);
            float damage = soldier.tickRecoil(delta);
            if (damage >= 1f) {
                soldier.getHeadPosition(unitPoint);
                floatingTexts.add(new FloatingText(unitPoint, "-" + Math.round(damage), Palette.alert));
            }
            Rank promoted = soldier.takeRankChange();
            if (promoted != null) showRank(soldier, promoted);
        }
        updateSupport(delta);
        for (int i = soldiers.size() - 1; i >= 0; i--) {
            Soldier soldier = soldiers.get(i);
            if (soldier.health <= 0f) soldier.alive = false;
            if (!soldier.alive) removeSoldier(i);
        }
        selectionActive = !selectedSoldiers.isEmpty();
        updateHeroStrikes(delta);
        updateHeliports(delta);
    }

    private void showRank(Soldier soldier, Rank rank) {
        soldier.getHeadPosition(unitPoint);
        floatingTexts.add(new FloatingText(unitPoint, rank, Palette.accent));
        soundManager.getQueue().requestSound(SoundEffect.UPGRADE_COMPLETE, soldier.position);
    }

    private void removeSoldier(int index) {
        Soldier soldier = soldiers.remove(index);
        selectedSoldiers.remove(soldier);
        for (List<Soldier> group : controlGroups) group.remove(soldier);
        attackOrders.remove(soldier);
        supportLinks.remove(soldier);
        supportLinks.values().removeIf(target -> target == soldier);
        moveOrders.removeIf(order -> order.soldier == soldier);
        if (armedHero == soldier) armedHero = null;
    }

    /** Attack orders walk their soldiers into range; ATTACK stance sends idle soldiers at enemies nearby. */
    private void updateChases() {
        for (Soldier soldier : soldiers) {
            Enemy target = attackOrders.get(soldier);
            boolean ordered = target != null;
            if (ordered && !target.alive) {
                attackOrders.remove(soldier);
                soldier.clearForcedTarget();
                continue;
            }
            if (!ordered && soldier.stance == Stance.ATTACK && !soldier.isMoving() && !hasMoveOrder(soldier)) {
                target = nearestEnemy(soldier.position, soldier.type.range + ATTACK_STANCE_REACH, soldier.type.hitsAir);
            }
            if (target == null || !soldier.type.hasRangedDamage()) continue;
            float dx = target.position.x - soldier.position.x;
            float dz = target.position.z - soldier.position.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            float range = soldier.type.range;
            if (distance <= range) {
                // The chase walk clears the forced target, so an ordered soldier gets it back here.
                if (ordered) {
                    if (soldier.isMoving()) soldier.stop();
                    soldier.setForcedTarget(target);
                }
            } else if (distance > 0.001f) {
                // Walk straight to 80 % of the range from the enemy.
                float walk = distance - range * 0.8f;
                unitPoint.set(soldier.position.x + dx / distance * walk, SOLDIER_GROUND, soldier.position.z + dz / distance * walk);
                soldier.setWaypoints(Collections.singletonList(unitPoint), MathUtils.atan2(dx, dz) * MathUtils.radDeg, false);
            }
        }
    }

    private boolean hasMoveOrder(Soldier soldier) {
        for (MoveOrder order : moveOrders) {
            if (order.soldier == soldier) return true;
        }
        return false;
    }

    private Enemy nearestEnemy(Vector3 position, float range, boolean air) {
        Enemy best = null;
        float bestDistance = range * range;
        for (Enemy enemy : enemies) {
            if (!enemy.alive || (enemy.isAirborne() && !air)) continue;
            float dx = enemy.position.x - position.x, dz = enemy.position.z - position.z;
            float distance = dx * dx + dz * dz;
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = enemy;
            }
        }
        return best;
    }

    /**
     * Medics heal infantry and mechanics repair vehicles and structures: a link lasts while the
     * target is hurt, in reach and the helper stands still, and heals getSupportAmount() per second; when
     * it ends, the helper's getSupportCooldown() cooldown starts.
     */
    private void updateSupport(float delta) {
        for (Soldier helper : soldiers) {
            if (!helper.alive || !helper.type.isSupport()) continue;
            Object target = supportLinks.get(helper);
            if (target != null && !canStillSupport(helper, target)) {
                supportLinks.remove(helper);
                helper.startCooldown(helper.getSupportCooldown());
                continue;
            }
            if (target == null) {
                boolean free = helper.type.isMedic() ? helper.canSupport()
                        : helper.isReady() && !helper.isMoving() && helper.stunTime <= 0f;
                target = free ? findSupportTarget(helper) : null;
                if (target == null) continue;
                supportLinks.put(helper, target);
                if (target instanceof Soldier) helper.setPatient((Soldier) target);
            }
            float amount = helper.getSupportAmount() * delta;
            Vector3 treated = new Vector3();
            if (target instanceof Soldier) {
                Soldier patient = (Soldier) target;
                helper.addCharge(patient.heal(amount));
                helper.turnToward(patient.position, delta);
                patient.getChestPosition(treated);
            } else {
                Combatant structure = (Combatant) target;
                float before = structure.getHealth();
                structure.heal(amount);
                helper.addCharge(structure.getHealth() - before);
                structure.copyPosition(unitPoint);
                helper.turnToward(unitPoint, delta);
                treated.set(unitPoint);
            }
            // The beam an enemy medic shows: each step a segment of the shortest life (0.12 s)
            // from the medic's kit or the mechanic's tool, so it follows both while the link holds.
            segments.add(new Segment(helper.getWeaponPosition(new Vector3()), treated, 0.12f));
        }
    }

    private float supportReach(Soldier helper) {
        return helper.type.isMedic() ? helper.type.getHealRange() : helper.type.getRepairRate();
    }

    private boolean canStillSupport(Soldier helper, Object target) {
        if (helper.isMoving()) return false;
        float reach = supportReach(helper);
        if (target instanceof Soldier) {
            Soldier patient = (Soldier) target;
            return patient.alive && patient.health < patient.type.health && patient.position.dst2(helper.position) <= reach * reach;
        }
        Combatant structure = (Combatant) target;
        structure.copyPosition(unitPoint);
        unitPoint.y = helper.position.y;
        return structure.isAlive() && structure.getHealth() < structure.getMaxHealth() && unitPoint.dst2(helper.position) <= reach * reach;
    }

    /** The most hurt infantry (medic) or vehicle or structure (mechanic) in reach; the gunship's health is its fuel. */
    private Object findSupportTarget(Soldier helper) {
        Object best = null;
        float bestRatio = 1f;
        float reach = supportReach(helper);
        for (Soldier patient : soldiers) {
            if (patient == helper || !patient.alive || patient.type.isVehicle() == helper.type.isMedic()) continue;
            float ratio = patient.health / patient.type.health;
            if (ratio < bestRatio && patient.position.dst2(helper.position) <= reach * reach) {
                bestRatio = ratio;
                best = patient;
            }
        }
        if (helper.type.isMechanic()) {
            for (Combatant structure : entities) {
                if (!structure.isAlive() || structure instanceof Fighter) continue;
                float ratio = structure.getHealth() / structure.getMaxHealth();
                structure.copyPosition(unitPoint);
                unitPoint.y = helper.position.y;
                if (ratio < bestRatio && unitPoint.dst2(helper.position) <= reach * reach) {
                    bestRatio = ratio;
                    best = structure;
                }
            }
        }
        return best;
    }

    // Heroes.

    /** A hero card: arms a ready super weapon (the next click aims it), else selects the hero and looks at it. */
    public void activateHero(Soldier hero) {
        if (hero == null || !hero.alive || !hero.type.hasSuperWeapon()) return;
        soundManager.requestEffect(SoundEffect.UI_CLICK);
        if (armedHero != hero && hero.reloadTimer <= 0f) {
            armedHero = hero;
            activeHeliport = null;
            heliportOrder = null;
            showMessage(hero.type.getSuperWeapon().displayName.toUpperCase(Locale.ROOT) + ": CLICK A TARGET", 2.5f);
            return;
        }
        armedHero = null;
        selectedSoldiers.clear();
        selectedSoldiers.add(hero);
        selectedUnit = null;
        hqSelected = false;
        selectionActive = true;
        worldCamera.panTo(hero.position.x, hero.position.z);
    }

    /** Calls the hero's super weapon onto a ground point; false while it recharges. */
    public boolean useHeroAbility(Soldier hero, Vector3 point) {
        armedHero = null;
        if (hero == null || !hero.alive || !hero.type.hasSuperWeapon() || hero.reloadTimer > 0f) {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
            return false;
        }
        heroStrikes.add(new Hero(hero.type, point));
        hero.reloadTimer = hero.type.getSuperWeapon().cooldown;
        soundManager.requestEffect(SoundEffect.UI_CONFIRM);
        return true;
    }

    /** Charges, then strikes: damage by Hero.getStrikeDamage over the radius, plus each ability's extra. */
    private void updateHeroStrikes(float delta) {
        for (int i = heroStrikes.size() - 1; i >= 0; i--) {
            Hero strike = heroStrikes.get(i);
            boolean charging = strike.isCharging();
            float share = strike.tickAbility(delta);
            if (charging && !strike.isCharging()) announceStrike(strike);
            if (share > 0f) applyStrike(strike, share);
            if (strike.isReady()) heroStrikes.remove(i);
        }
    }

    private void announceStrike(Hero strike) {
        SpatialSoundQueue sounds = soundManager.getQueue();
        switch (strike.ability) {
            case NUCLEAR_STRIKE:
                particleSystem.addEmbers(strike.position, strike.ability.radius);
                particleSystem.addSmoke(strike.position);
                worldCamera.shake(strike.position, strike.ability.radius * 3f, 1f);
                sounds.requestSound(SoundEffect.EXPLOSION, strike.position);
                break;
            case ION_BEAM:
                sounds.requestSound(SoundEffect.LASER, strike.position);
                break;
            case FIRESTORM:
                sounds.requestSound(SoundEffect.FLAME, strike.position);
                break;
            case EMP_PULSE:
                particleSystem.addEmbers(strike.position, strike.ability.radius);
                sounds.requestSound(SoundEffect.TESLA, strike.position);
                break;
            case WHITEOUT:
                sounds.requestSound(SoundEffect.SLOW, strike.position);
                break;
            default:
                sounds.requestSound(SoundEffect.UPGRADE_START, strike.position);
                break;
        }
    }

    private void applyStrike(Hero strike, float share) {
        SpecialAbility ability = strike.ability;
        // The dome only absorbs damage (absorbShield).
        if (ability == SpecialAbility.SHIELD_DOME) return;
        for (Enemy enemy : enemies) {
            if (!enemy.alive) continue;
            float dx = enemy.position.x - strike.position.x, dz = enemy.position.z - strike.position.z;
            float distance = (float) Math.sqrt(dx * dx + dz * dz);
            if (distance > ability.radius) continue;
            if (ability == SpecialAbility.EMP_PULSE) {
                if (enemy.type == EnemyType.DRONE || enemy.type.isBomberDrone() || enemy.type.isSiegeWalker()) {
                    enemy.stun(BLACKOUT_STUN);
                } else if (enemy.isChannelling()) {
                    enemy.stun(BLACKOUT_INTERRUPT);
                }
                continue;
            }
            if (ability == SpecialAbility.FIRESTORM && enemy.isAirborne()) continue;
            if (ability == SpecialAbility.WHITEOUT) enemy.applySlow(WHITEOUT_SLOW, WHITEOUT_SLOW_TIME);
            enemy.takeDamage(strike.getStrikeDamage(distance, share));
        }
    }

    // Heliports.

    /** Heliport orders (the panel's actions, Q/E): strike and guard wait for a target click, recall, repeat. */
    public boolean orderHeliport(Fighter gunship, OrderType order) {
        if (gunship == null || !gunship.isAlive()) return false;
        switch (order) {
            case STRIKE_HOVERCRAFT:
            case GUARD_HOVERCRAFT:
                if (!isOperational(gunship)) {
                    deny("UNDER CONSTRUCTION");
                    return true;
                }
                if (!gunship.isReadyToDeploy()) {
                    deny("GUNSHIP " + gunship.getStatusText());
                    return true;
                }
                // The enemy last clicked is struck at once; otherwise the next click picks the target.
                if (order == OrderType.STRIKE_HOVERCRAFT && inspectedEnemy != null && gunship.strike(inspectedEnemy)) {
                    soundManager.requestEffect(SoundEffect.UI_CONFIRM);
                    return true;
                }
                armedHero = null;
                activeHeliport = gunship;
                heliportOrder = order;
                soundManager.requestEffect(SoundEffect.UI_CLICK);
                showMessage(order == OrderType.STRIKE_HOVERCRAFT ? "STRIKE: CLICK AN ENEMY" : "GUARD: CLICK A POINT", 2.5f);
                return true;
            case RECALL_HOVERCRAFT:
                gunship.cancelRepeat();
                soundManager.requestEffect(SoundEffect.UI_CLICK);
                return true;
            case TOGGLE_HOVERCRAFT_REPEAT:
                gunship.repeatEnabled = !gunship.repeatEnabled;
                soundManager.requestEffect(SoundEffect.UI_CLICK);
                return true;
            default:
                return false;
        }
    }

    /** Sends the gunship at the enemy under the pointer (strike) or the ground point (guard). */
    private boolean launchGunship(Fighter gunship, boolean strike, int screenX, int screenY) {
        if (!isOperational(gunship)) {
            deny("UNDER CONSTRUCTION");
            return false;
        }
        boolean launched = strike ? selectedEnemy != null && gunship.strike(selectedEnemy)
                : groundPoint(screenX, screenY, hitPoint) && gunship.guard(hitPoint);
        if (launched) {
            soundManager.requestEffect(SoundEffect.UI_CONFIRM);
        } else if (!gunship.isReadyToDeploy()) {
            deny("GUNSHIP " + gunship.getStatusText());
        } else if (!strike || selectedEnemy != null) {
            deny("OUT OF GUNSHIP RANGE");
        } else {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
        }
        return launched;
    }

    private void fireGunship(Vector3 from, Enemy target, float damage) {
        target.getTopPoint(hitPoint);
        Missile trace = new Missile(from, hitPoint, 0.18f);
        trace.phase = 3;
        missiles.add(trace);
        target.takeDamageFrom(damage, from);
        soundManager.getQueue().requestSound(SoundEffect.MACHINE_GUN, from);
    }

    /** The gunships' sorties: out to the target, engage, home, wait for oil, refuel (needs power), dock, repeat. */
    private void updateHeliports(float delta) {
        boolean powered = getEnergyCapacity() > 0 && getFreeEnergy() >= 0;
        for (Combatant structure : entities) {
            // A heliport under construction has no gunship to fly yet.
            if (!(structure instanceof Fighter) || !isOperational(structure)) continue;
            Fighter gunship = (Fighter) structure;
            gunship.lightPhase += delta;
            gunship.refuelPowered = powered;
            switch (gunship.state) {
                case OUTBOUND:
                    gunship.missionAge += delta;
                    Enemy chased = gunship.mission == Fighter.Mission.STRIKE ? gunship.strikeTarget : null;
                    if (chased != null && chased.alive && Vector3.dst2(gunship.dockPosition.x, 0f, gunship.dockPosition.z,
                            chased.position.x, 0f, chased.position.z) <= GUNSHIP_REACH * GUNSHIP_REACH) {
                        gunship.targetPosition.set(chased.position.x, 1.8f, chased.position.z);
                    }
                    if (gunship.moveToward(gunship.targetPosition, delta)) gunship.state = Fighter.FighterState.ENGAGING;
                    break;
                case ENGAGING:
                    engageGunship(gunship, delta);
                    break;
                case RETURNING:
                    if (gunship.moveToward(gunship.dockPosition, delta)) gunship.state = Fighter.FighterState.WAITING_FUEL;
                    break;
                case WAITING_FUEL:
                    if (resources.has(Resource.OIL, GUNSHIP_REFUEL_OIL)) {
                        resources.subtract(Resource.OIL, GUNSHIP_REFUEL_OIL);
                        gunship.refuelRemaining = GUNSHIP_REFUEL_TIME;
                        gunship.state = Fighter.FighterState.REFUELING;
                    }
                    break;
                case REFUELING:
                    if (powered) gunship.refuelRemaining = Math.max(0f, gunship.refuelRemaining - delta);
                    if (gunship.refuelRemaining <= 0f) {
                        gunship.heal(Fighter.MAX_FUEL);
                        gunship.attacks = 8;
                        gunship.fireCooldown = GUNSHIP_REPEAT_DELAY;
                        gunship.state = Fighter.FighterState.DOCKED;
                    }
                    break;
                case DOCKED:
                    gunship.attacks = 8;
                    if (gunship.repeatEnabled && gunship.hasRepeatMission) {
                        gunship.fireCooldown -= delta;
                        if (gunship.fireCooldown <= 0f) relaunchGunship(gunship);
                    }
                    break;
            }
            gunship.updateTransforms();
        }
    }

    private void engageGunship(Fighter gunship, float delta) {
        gunship.missionAge += delta;
        gunship.fireCooldown = Math.max(0f, gunship.fireCooldown - delta);
        boolean strike = gunship.mission == Fighter.Mission.STRIKE;
        Enemy target = strike ? gunship.strikeTarget : nearestEnemy(gunship.targetPosition, GUNSHIP_GUARD_RADIUS, true);
        if (target != null && !target.alive) target = null;
        if ((strike && target == null) || gunship.attacks <= 0 || gunship.missionAge >= GUNSHIP_MISSION_TIME) {
            gunship.state = Fighter.FighterState.RETURNING;
            return;
        }
        if (target == null) {
            gunship.moveToward(gunship.targetPosition, delta);
            return;
        }
        float dx = target.position.x - gunship.position.x, dz = target.position.z - gunship.position.z;
        float distance = (float) Math.sqrt(dx * dx + dz * dz);
        if (distance > GUNSHIP_FIRE_RANGE * 0.75f && Vector3.dst2(gunship.dockPosition.x, 0f, gunship.dockPosition.z,
                target.position.x, 0f, target.position.z) <= GUNSHIP_REACH * GUNSHIP_REACH) {
            gunship.moveToward(unitPoint.set(target.position.x, 1.8f, target.position.z), delta);
        }
        if (distance <= GUNSHIP_FIRE_RANGE && gunship.fireCooldown <= 0f) {
            gunship.aimPoint.set(target.position);
            gunshipFire.fire(gunship.position, target, strike ? GUNSHIP_STRIKE_DAMAGE : GUNSHIP_GUARD_DAMAGE);
            gunship.attacks--;
            gunship.fireCooldown = GUNSHIP_FIRE_INTERVAL;
        }
    }

    private void relaunchGunship(Fighter gunship) {
        boolean launched;
        if (gunship.mission == Fighter.Mission.STRIKE) {
            Enemy target = gunship.lastTarget != null && gunship.lastTarget.alive ? gunship.lastTarget
                    : nearestEnemy(gunship.dockPosition, GUNSHIP_REACH, true);
            launched = target != null && gunship.strike(target);
        } else {
            launched = gunship.guard(unitPoint.set(gunship.targetPosition));
        }
        if (!launched) gunship.fireCooldown = GUNSHIP_REPEAT_DELAY;
    }

    // Selection and orders.

    /** The selected soldiers still alive (the list drops the dead each frame). */
    private List<Soldier> aliveSelection() {
        List<Soldier> alive = new ArrayList<>();
        for (Soldier soldier : selectedSoldiers) {
            if (soldier.alive) alive.add(soldier);
        }
        return alive;
    }

    /** The point on the ground (y 0) under the pointer. */
    private boolean groundPoint(int screenX, int screenY, Vector3 out) {
        Ray ray = worldCamera.getCamera().getPickRay(screenX, screenY);
        return Intersector.intersectRayPlane(ray, worldCamera.groundPlane, out);
    }

    /** A left click in the world that placed nothing: gunship and hero targets, box or click selection. */
    private void selectAt(int screenX, int screenY) {
        if (activeHeliport != null && heliportOrder != null) {
            if (launchGunship(activeHeliport, heliportOrder == OrderType.STRIKE_HOVERCRAFT, screenX, screenY)) {
                activeHeliport = null;
                heliportOrder = null;
            }
            return;
        }
        if (armedHero != null) {
            if (groundPoint(screenX, screenY, hitPoint)) useHeroAbility(armedHero, hitPoint);
            return;
        }
        boolean adding = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
        PerspectiveCamera view = worldCamera.getCamera();
        if (rotationReset) {
            rotationReset = false;
            if (!adding) selectedSoldiers.clear();
            int left = Math.min(pressX, dragX), right = Math.max(pressX, dragX);
            int top = Math.min(pressY, dragY), bottom = Math.max(pressY, dragY);
            for (Soldier soldier : soldiers) {
                if (!soldier.alive || selectedSoldiers.contains(soldier)) continue;
                soldier.getChestPosition(unitPoint);
                view.project(unitPoint);
                float y = Gdx.graphics.getHeight() - unitPoint.y;
                if (unitPoint.z >= 0f && unitPoint.z <= 1f && unitPoint.x >= left && unitPoint.x <= right && y >= top && y <= bottom) {
                    selectedSoldiers.add(soldier);
                }
            }
            selectedUnit = null;
            hqSelected = false;
        } else if (hoveredObject instanceof Soldier) {
            Soldier soldier = (Soldier) hoveredObject;
            long now = TimeUtils.millis();
            boolean sameType = now - lastClickMillis <= DOUBLE_CLICK_MILLIS && lastClickType == soldier.type;
            lastClickMillis = now;
            lastClickType = soldier.type;
            if (sameType) {
                if (!adding) selectedSoldiers.clear();
                for (Soldier other : soldiers) {
                    if (!other.alive || other.type != soldier.type || selectedSoldiers.contains(other)) continue;
                    other.getChestPosition(unitPoint);
                    if (view.frustum.pointInFrustum(unitPoint)) selectedSoldiers.add(other);
                }
            } else if (adding) {
                if (!selectedSoldiers.remove(soldier)) selectedSoldiers.add(soldier);
            } else {
                selectedSoldiers.clear();
                selectedSoldiers.add(soldier);
            }
            selectedUnit = null;
            hqSelected = false;
        } else if (hoveredObject instanceof Combatant) {
            selectedSoldiers.clear();
            selectedUnit = (Combatant) hoveredObject;
            hqSelected = false;
            lastClickType = null;
            // A building that trains opens the UNITS tab with its units.
            if (trainsUnits(buildingTypeOf(selectedUnit))) buildTab = Category.UNITS;
        } else if (commandMode) {
            selectedSoldiers.clear();
            selectedUnit = null;
            hqSelected = true;
            lastClickType = null;
        } else if (selectedEnemy == null) {
            if (!adding) {
                selectedSoldiers.clear();
                selectedUnit = null;
                hqSelected = false;
            }
            lastClickType = null;
        }
        selectionActive = !selectedSoldiers.isEmpty();
    }

    /** Keeps only the selected soldiers of one type (a click on their cell in the selection panel). */
    public void selectUnitType(Unit type) {
        selectedSoldiers.removeIf(soldier -> soldier.type != type);
        selectionActive = !selectedSoldiers.isEmpty();
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** PASSIVE -> HOLD -> ATTACK for the selection, from the first soldier's stance. */
    public void cycleStance() {
        if (selectedSoldiers.isEmpty()) return;
        Stance[] stances = Stance.values();
        Stance next = stances[(selectedSoldiers.get(0).stance.ordinal() + 1) % stances.length];
        for (Soldier soldier : selectedSoldiers) soldier.setStance(next);
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** The walkable cells of a soldier move: open terrain without resources, structures or the HQ. */
    private boolean[][] soldierWalkable() {
        boolean[][] walkable = grid.getFreeTerrain();
        for (Combatant structure : entities) {
            int x = structure.getGridX(), y = structure.getGridY();
            if (structure.isAlive() && x >= 0 && x < walkable.length && y >= 0 && y < walkable[x].length) walkable[x][y] = false;
        }
        for (int x = 62; x <= 64; x++) {
            for (int y = 62; y <= 64; y++) {
                if (TileMap.isHq(x, y)) walkable[x][y] = false;
            }
        }
        return walkable;
    }

    private static GridCell spareCell(boolean[][] walkable, int column, int row, Set<Integer> taken) {
        return ringSearch(column, row, 1, 4, (x, y) -> isWalkable(walkable, x, y) && taken.add(x * 1000 + y));
    }

    private static GridCell nearestWalkable(boolean[][] walkable, int column, int row) {
        return ringSearch(column, row, 0, 4, (x, y) -> isWalkable(walkable, x, y));
    }

    private static boolean isWalkable(boolean[][] walkable, int x, int y) {
        return x >= 0 && x < walkable.length && y >= 0 && y < walkable[x].length && walkable[x][y];
    }

    /**
     * Moves the soldiers in the current formation to the cell: slot i of the FormationLayout goes
     * FORMATION_SPACING * (x right, y forward) from the cell, turned to the facing (degrees, atan2(x, z));
     * without a facing the formation looks the way it walks. Each slot cell gets a flow field.
     */
    public void orderMove(List<Soldier> movers, GridCell cell, boolean faced, float facing) {
        if (movers.isEmpty() || cell == null) return;
        boolean[][] walkable = soldierWalkable();
        GridCell goal = nearestWalkable(walkable, cell.column, cell.row);
        if (goal == null) {
            soundManager.requestEffect(SoundEffect.UI_DENIED);
            return;
        }
        Vector3 target = TileMap.toWorld(goal.column, goal.row, SOLDIER_GROUND);
        float yaw = facing;
        if (!faced) {
            float centerX = 0f, centerZ = 0f;
            for (Soldier soldier : movers) {
                centerX += soldier.position.x / movers.size();
                centerZ += soldier.position.z / movers.size();
            }
            yaw = MathUtils.atan2(target.x - centerX, target.z - centerZ) * MathUtils.radDeg;
        }
        float sin = MathUtils.sinDeg(yaw), cos = MathUtils.cosDeg(yaw);
        formationLayout.updateSlots(movers, formationShape);
        Map<Integer, PathRequest> fields = new HashMap<>();
        Set<Integer> spareCells = new HashSet<>();
        for (int i = 0; i < formationLayout.getUnitCount(); i++) {
            Soldier soldier = formationLayout.getUnit(i);
            formationLayout.getSlot(i, slotOffset);
            float side = slotOffset.x * FORMATION_SPACING, forward = slotOffset.y * FORMATION_SPACING;
            Vector3 point = new Vector3(target.x + cos * side + sin * forward, SOLDIER_GROUND, target.z - sin * side + cos * forward);
            int column = Math.round(point.x + 63f), row = Math.round(point.z + 63f);
            if (column < 0 || column >= walkable.length || row < 0 || row >= walkable[column].length || !walkable[column][row]) {
                // A slot off the walkable ground takes the nearest open cell no other such slot took.
                GridCell spare = spareCell(walkable, MathUtils.clamp(column, 0, walkable.length - 1),
                        MathUtils.clamp(row, 0, walkable.length - 1), spareCells);
                if (spare == null) spare = goal;
                point.set(TileMap.toWorld(spare.column, spare.row, SOLDIER_GROUND));
                column = spare.column;
                row = spare.row;
            }
            PathRequest request = fields.computeIfAbsent(column * 1000 + row,
                    key -> pathfinder.findField(walkable, key / 1000, key % 1000, ++fieldRequests, movers.size()));
            moveOrders.removeIf(order -> order.soldier == soldier);
            attackOrders.remove(soldier);
            moveOrders.add(new MoveOrder(request, soldier, point, yaw));
        }
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    /** Every selected soldier that can hit the enemy closes in on it and fires until it dies. */
    public void orderAttack(List<Soldier> attackers, Enemy target) {
        for (Soldier soldier : attackers) {
            moveOrders.removeIf(order -> order.soldier == soldier);
            if (!soldier.type.hasRangedDamage() || (target.isAirborne() && !soldier.type.hitsAir)) continue;
            attackOrders.put(soldier, target);
            soldier.setForcedTarget(target);
        }
        chaseTimer = 0f;
        soundManager.requestEffect(SoundEffect.UI_CLICK);
    }

    // Rendering.

    /** Soldiers, supply crates and pickup markers in the filled pass (inside the batch). */
    private void renderUnits() {
        for (Soldier soldier : soldiers) soldier.render(modelBatch, lighting.environment);
        for (SupplyMarker crate : crates) crate.render(modelBatch, lighting.environment);
        for (BobbingMarker marker : pickupMarkers) marker.render(modelBatch, lighting.environment);
    }

    /** The same in the edge pass. */
    private void renderUnitEdges() {
        for (Soldier soldier : soldiers) soldier.drawTo(renderSink);
        for (SupplyMarker crate : crates) crate.addToScene(renderSink);
        for (BobbingMarker marker : pickupMarkers) marker.addTo(renderSink);
    }

    // Supply drops.

    /** Drops crates now and then, and soldiers that reach one pick it up. */
    private void updateSupplies(float delta) {
        supplyTimer -= delta;
        if (supplyTimer <= 0f) {
            supplyTimer = SUPPLY_DROP_INTERVAL;
            if (crates.size() < SUPPLY_MAX_CRATES) dropSupplies();
        }
        for (int i = crates.size() - 1; i >= 0; i--) {
            SupplyMarker crate = crates.get(i);
            crate.age += delta;
            crate.updateTransform();
            for (Soldier soldier : soldiers) {
                float dx = soldier.position.x - crate.position.x, dz = soldier.position.z - crate.position.z;
                if (soldier.alive && dx * dx + dz * dz <= SUPPLY_PICKUP_RADIUS * SUPPLY_PICKUP_RADIUS) {
                    pickUpSupplies(crate, soldier);
                    break;
                }
            }
        }
        for (int i = pickupMarkers.size() - 1; i >= 0; i--) {
            BobbingMarker marker = pickupMarkers.get(i);
            // lifetime is in milliseconds: the marker grows and rises once, then goes.
            marker.progress += delta * 1000f / marker.lifetime;
            if (marker.progress >= 1f) {
                pickupMarkers.remove(i);
            } else {
                marker.heading += delta * 90f;
                marker.applyTransform(marker.progress);
            }
        }
    }

    /** A crate with a random reward on a random free cell soldiers can walk to from the HQ, not too far out. */
    public SupplyMarker dropSupplies() {
        boolean[][] walkable = soldierWalkable();
        int[][] steps = new int[walkable.length][walkable[0].length];
        for (int[] column : steps) Arrays.fill(column, -1);
        ArrayDeque<GridCell> open = new ArrayDeque<>();
        for (int x = 61; x <= 65; x++) {
            for (int y = 61; y <= 65; y++) {
                if (walkable[x][y] && !TileMap.isHq(x, y)) {
                    steps[x][y] = 0;
                    open.add(new GridCell(x, y));
                }
            }
        }
        List<GridCell> cells = new ArrayList<>();
        while (!open.isEmpty()) {
            GridCell cell = open.poll();
            int distance = steps[cell.column][cell.row];
            if (distance >= SUPPLY_DROP_MIN_STEPS && !grid.isSpawn(cell.column, cell.row) && !grid.isBridge(cell.column, cell.row)
                    && crateAt(cell.column, cell.row) == null) {
                cells.add(cell);
            }
            if (distance >= SUPPLY_DROP_MAX_STEPS) continue;
            for (int i = 0; i < 4; i++) {
                int x = cell.column + (i == 0 ? 1 : i == 1 ? -1 : 0), y = cell.row + (i == 2 ? 1 : i == 3 ? -1 : 0);
                if (x < 0 || y < 0 || x >= walkable.length || y >= walkable[x].length || !walkable[x][y] || steps[x][y] >= 0) continue;
                steps[x][y] = distance + 1;
                open.add(new GridCell(x, y));
            }
        }
        if (cells.isEmpty()) return null;
        GridCell cell = cells.get(MathUtils.random(cells.size() - 1));
        SupplyType[] types = SupplyType.values();
        // Plain supplies come as often as the other four kinds together.
        SupplyType type = MathUtils.randomBoolean() ? SupplyType.SUPPLIES : types[MathUtils.random(1, types.length - 1)];
        Resource[] cards = Resource.getPhysicalResources();
        Unit[] reinforcements = {Unit.RIFLEMAN, Unit.GRENADIER, Unit.BAZOOKA, Unit.MEDIC};
        SupplyMarker crate = type == SupplyType.SUPPLIES ? dropSupplies(cell, type, cards[MathUtils.random(cards.length - 1)],
                        MathUtils.random(6, 14), MathUtils.random(40, 80), null, 0, 0, 0)
                : type == SupplyType.REINFORCEMENTS ? dropSupplies(cell, type, null, 0, 0,
                        reinforcements[MathUtils.random(reinforcements.length - 1)], 2, 0, 0)
                : dropSupplies(cell, type, null, 0, 0, null, 0, type == SupplyType.HQ_REPAIR ? 150 : 0,
                        type == SupplyType.UNIT_HEAL ? 40 : 0);
        showMessage("SUPPLY DROP", 2f);
        return crate;
    }

    /** A crate with the given reward on a cell (GameSave.LootCrate's fields). */
    public SupplyMarker dropSupplies(GridCell cell, SupplyType type, Resource card, int cardCount, int crateGold,
                                     Unit unit, int unitCount, int hqHp, int unitHp) {
        SupplyMarker crate = new SupplyMarker(cell.column, cell.row, TileMap.toWorld(cell.column, cell.row, 0f),
                models.lootCrateModel, models.lootCrateOffset, type, card, cardCount, crateGold, unit, unitCount, hqHp, unitHp);
        crates.add(crate);
        return crate;
    }

    private SupplyMarker crateAt(int x, int y) {
        for (SupplyMarker crate : crates) {
            if (crate.x == x && crate.y == y) return crate;
        }
        return null;
    }

    /** The crate's reward: gold and a resource card, a promotion, HQ repair, new units or healing. */
    public void pickUpSupplies(SupplyMarker crate, Soldier finder) {
        crates.remove(crate);
        switch (crate.type) {
            case FIELD_PROMOTION:
                Soldier promoted = null;
                float nearest = Float.MAX_VALUE;
                for (Soldier soldier : soldiers) {
                    float distance = soldier.position.dst2(crate.position);
                    if (soldier.alive && soldier.rank.next() != null && distance < nearest) {
                        nearest = distance;
                        promoted = soldier;
                    }
                }
                Rank rank = promoted == null ? null : promoted.promote();
                if (rank != null) showRank(promoted, rank);
                break;
            case HQ_REPAIR:
                lives = (int) Math.min(ratedCapacity(), lives + crate.hqHp);
                break;
            case REINFORCEMENTS:
                for (int i = 0; crate.unit != null && i < Math.max(1, crate.unitCount); i++) {
                    deploySoldier(crate.unit, crate.x, crate.y);
                }
                break;
            case UNIT_HEAL:
                for (Soldier soldier : soldiers) {
                    if (soldier.position.dst2(crate.position) <= SUPPLY_HEAL_RADIUS * SUPPLY_HEAL_RADIUS) soldier.heal(crate.unitHp);
                }
                break;
            default:
                gold += crate.gold;
                if (crate.card != null) resources.add(crate.card, crate.cardCount);
                break;
        }
        crate.getRenderPosition(unitPoint);
        floatingTexts.add(new FloatingText(unitPoint, crate.getLabel(), Palette.accent));
        BobbingMarker marker = BobbingMarker.create(unitPoint.set(crate.position.x, models.lootCrateOffset, crate.position.z), models.lootCrateModel);
        pickupMarkers.add(marker);
        soundManager.getQueue().requestSound(SoundEffect.UPGRADE_COMPLETE, crate.position);
    }

    // Panels.

    /** The selection panel of a soldier selection: formation and stance rows, one cell per type. */
    private UnitBlueprint soldierBlueprint() {
        Soldier first = selectedSoldiers.get(0);
        boolean single = selectedSoldiers.size() == 1;
        String name = single ? first.type.displayName.toUpperCase(Locale.ROOT) + " / " + first.rank.getName().toUpperCase(Locale.ROOT)
                : selectedSoldiers.size() + " UNITS";
        String description;
        if (single) {
            description = "HP " + Math.round(first.health) + "/" + Math.round(first.type.health)
                    + (first.type.hasRangedDamage() ? " / DMG " + Math.round(first.type.damage * first.rank.healthScale)
                    + " / RANGE " + first.type.range : "");
            if (first.type.hasSuperWeapon()) {
                description += " / " + first.type.getSuperWeapon().displayName.toUpperCase(Locale.ROOT)
                        + (first.reloadTimer > 0f ? " " + MathUtils.ceil(first.reloadTimer) + "S" : " READY");
            }
        } else {
            float health = 0f, maxHealth = 0f;
            for (Soldier soldier : selectedSoldiers) {
                health += soldier.health;
                maxHealth += soldier.type.health;
            }
            description = "HP " + Math.round(health) + "/" + Math.round(maxHealth) + " / CLICK A CELL FOR ONE TYPE";
        }
        Stance stance = first.stance;
        for (Soldier soldier : selectedSoldiers) {
            if (soldier.stance != stance) stance = null;
        }
        return new UnitBlueprint(UNIT_PANEL, name, description, "FORMATION", formationShape.getLabel().toUpperCase(Locale.ROOT),
                "STANCE", stance == null ? "MIXED" : stance.getLabel().toUpperCase(Locale.ROOT), null, false, false, null,
                false, false, null, false);
    }

    /** The training orders as GameSave keeps them (the run's score counts queued production). */
    private void addTrainingTo(GameSave save) {
        for (TrainingOrder order : trainingOrders) {
            GameSave.UnitTrainingOrder saved = new GameSave.UnitTrainingOrder();
            saved.type = order.type.name();
            saved.remainingTime = order.remainingTime;
            saved.queuedCount = order.queuedCount;
            saved.readyAnnounced = order.readyAnnounced;
            save.unitTrainingOrders.add(saved);
        }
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
        return structureAt(x, y);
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

    /** Open ground: not a bridge, and not a lane open to the water on two opposite sides. */
    @Override
    public boolean allowsFormation(Vector3 position) {
        GridCell cell = grid.toTile(position);
        int open = grid.getOpenSides(cell.column, cell.row);
        return grid.hasTerrain(cell.column, cell.row) && !grid.isBridge(cell.column, cell.row)
                && (open & 5) != 5 && (open & 10) != 10;
    }

    /** A disc of the clearance radius around the point lies on open cells only. */
    @Override
    public boolean isEnemyGroundReachable(Vector3 position, float clearance) {
        float x = position.x + 63f;
        float y = position.z + 63f;
        float radius = Math.max(0f, clearance);
        if (!isOpenCell(Math.round(x), Math.round(y))) return false;
        for (int cellX = Math.round(x - radius); cellX <= Math.round(x + radius); cellX++) {
            for (int cellY = Math.round(y - radius); cellY <= Math.round(y + radius); cellY++) {
                if (isOpenCell(cellX, cellY)) continue;
                // Distance from the disc's centre to the nearest point of the closed cell's square.
                float dx = Math.max(0f, Math.abs(x - cellX) - 0.5f);
                float dy = Math.max(0f, Math.abs(y - cellY) - 0.5f);
                if (dx * dx + dy * dy < radius * radius) return false;
            }
        }
        return true;
    }

    @Override
    public PathJob planPath(GridCell start, float clearance) {
        return pathfinder.findPath(start, pathGrid, clearance);
    }

    @Override
    public PathJob planPathBetween(GridCell start, GridCell goal, float reach) {
        return pathfinder.findPathBetween(start, goal, reach, pathGrid, grid.copyTerrain());
    }

    /**
     * The nearest spot for the disc, looked for in the open cells around the point: the point is
     * kept clearance away from the sides that border closed cells, or else moved to the cell's
     * middle, clear of its corners too.
     */
    @Override
    public boolean canPlaceAt(Vector3 position, float clearance, Vector3 out) {
        float px = position.x;
        float py = position.y;
        float pz = position.z;
        if (isEnemyGroundReachable(position, clearance)) {
            out.set(px, py, pz);
            return true;
        }
        float radius = Math.max(0f, clearance);
        int centerX = Math.round(px + 63f);
        int centerY = Math.round(pz + 63f);
        float bestDistance = Float.MAX_VALUE;
        float bestX = 0f;
        float bestZ = 0f;
        Vector3 probe = spotProbe;
        for (int cellX = centerX - 1; cellX <= centerX + 1; cellX++) {
            for (int cellY = centerY - 1; cellY <= centerY + 1; cellY++) {
                if (!isOpenCell(cellX, cellY)) continue;
                float left = cellX - 63.5f;
                float bottom = cellY - 63.5f;
                for (int attempt = 0; attempt < 2; attempt++) {
                    boolean inner = attempt == 1;
                    float minX = left + (inner || !isOpenCell(cellX - 1, cellY) ? radius : 0f);
                    float maxX = left + 1f - (inner || !isOpenCell(cellX + 1, cellY) ? radius : 0f);
                    float minZ = bottom + (inner || !isOpenCell(cellX, cellY - 1) ? radius : 0f);
                    float maxZ = bottom + 1f - (inner || !isOpenCell(cellX, cellY + 1) ? radius : 0f);
                    if (minX > maxX || minZ > maxZ) continue;
                    probe.set(MathUtils.clamp(px, minX, maxX), py, MathUtils.clamp(pz, minZ, maxZ));
                    if (!isEnemyGroundReachable(probe, clearance)) continue;
                    float distance = (probe.x - px) * (probe.x - px) + (probe.z - pz) * (probe.z - pz);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestX = probe.x;
                        bestZ = probe.z;
                    }
                    break;
                }
            }
        }
        if (bestDistance == Float.MAX_VALUE) return false;
        out.set(bestX, py, bestZ);
        return true;
    }

    @Override
    public boolean canSeeFrom(Vector3 position, float range) {
        Vector3 hq = TileMap.toWorld(63, 63, 0f);
        return distanceXZ2(position, hq) <= range * range;
    }

    @Override
    public Combatant findStructureNear(Vector3 position, float range) {
        return nearestStructure(position, range);
    }

    /** The nearest extractor or power plant not in the ignored set; null sends the saboteur to the HQ. */
    @Override
    public Combatant findSabotageTarget(Vector3 origin, Set<Combatant> ignored) {
        Combatant best = null;
        float bestDistance = Float.MAX_VALUE;
        Vector3 at = new Vector3();
        for (Combatant combatant : entities) {
            if (!combatant.isAlive() || ignored.contains(combatant)) continue;
            if (!(combatant instanceof Tower) && !(combatant instanceof DamageableModel)) continue;
            combatant.copyPosition(at);
            float distance = distanceXZ2(at, origin);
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
            float distance = distanceXZ2(at, position);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = combatant;
            }
        }
        return best;
    }

    /** Blast damage to every structure and soldier within the radius. */
    @Override
    public void applyBlast(Vector3 damageCenter, float damageRadius, float damage) {
        Vector3 at = new Vector3();
        float radius2 = damageRadius * damageRadius;
        for (Combatant combatant : new ArrayList<>(entities)) {
            combatant.copyPosition(at);
            if (combatant.isAlive() && distanceXZ2(at, damageCenter) <= radius2) damageStructure(combatant, damage);
        }
        for (Soldier soldier : new ArrayList<>(soldiers)) {
            if (soldier.alive && distanceXZ2(soldier.position, damageCenter) <= radius2) damageSoldier(soldier, damage);
        }
    }

    @Override
    public void showExplosion(Vector3 effectCenter, float effectRadius, float damage) {
        particleSystem.addEmbers(effectCenter, effectRadius);
        particleSystem.addSmoke(effectCenter);
        ripples.add(new Ripple(effectCenter, effectRadius, BLAST_RING_TIME));
        worldCamera.shake(effectCenter, effectRadius * 0.1f, 0.3f);
        soundManager.getQueue().requestSound(SoundEffect.EXPLOSION, effectCenter);
    }

    @Override
    public void fireSiegeShot(Vector3 origin, Vector3 target, float damage) {
        shells.add(new Shell(origin, target, damage, models.siegeShellModel, true));
        soundManager.getQueue().requestSound(SoundEffect.MORTAR, origin);
    }

    /** A jetpack leap's event: a burst of debris and a thud where the saboteur is. */
    @Override
    public void reportLanding(Enemy unit, boolean burst) {
        if (burst) particleSystem.addDebris(unit.position);
        soundManager.getQueue().requestSound(SoundEffect.IMPACT, unit.position);
    }

    /** A transporter's escort; it joins the enemies after the walk that spawned it. */
    @Override
    public void spawnUnit(EnemyType type, Vector3 position, int tier) {
        pendingEnemies.add(createEnemy(type, position, tier));
    }

    /**
     * What a hit looks like per kind: punks throw a molotov, the bulwark's flamer spits a jet,
     * other ranged kinds fire a streak, and blows send a spark to the point struck.
     */
    @Override
    public void spawnAttackSpark(EnemyType type, Vector3 from, Vector3 to) {
        SpatialSoundQueue sounds = soundManager.getQueue();
        if (type == EnemyType.PUNK) {
            tracers.add(new Tracer(from, to, models.molotovModel, null, true, MOLOTOV_SPEED, 0.9f, 0f, 720f, 0f));
            sounds.requestSound(SoundEffect.THROW, from);
        } else if (type == EnemyType.BULWARK) {
            particleSystem.addSplash(from, new Vector3(to).sub(from), 0.6f);
            sounds.requestSound(SoundEffect.FLAME, from);
        } else if (type.isRanged()) {
            tracers.add(new Tracer(from, to, null, null, false, 30f, 0f, 0f, 0f, 0.35f));
            sounds.requestSound(SoundEffect.RIFLE, from);
        } else {
            tracers.add(new Tracer(from, to, models.attackSparkModel, null, false, 9f, 0.05f, 0.04f, 0f, 0.12f));
            sounds.requestSound(SoundEffect.MELEE, to);
        }
    }

    /**
     * The medic's heal beam while it channels and sparks on the patient when the heal lands; the
     * disruptor's charging ring, then the EMP ring spreading over its range.
     */
    @Override
    public void spawnAbilityEffect(EnemyType type, Vector3 from, Vector3 to, boolean done) {
        if (type.isMedic()) {
            if (done) {
                particleSystem.addSpark(to);
                soundManager.getQueue().requestSound(SoundEffect.REPAIR, to);
            } else {
                segments.add(new Segment(from, to, type.healInterval()));
            }
        } else if (done) {
            ripples.add(new Ripple(to, type.healRange(), BLAST_RING_TIME));
            particleSystem.addLightning(to);
            soundManager.getQueue().requestSound(SoundEffect.TESLA, to);
        } else {
            ripples.add(Ripple.create(to, type.healRange(), type.healInterval(), true));
        }
    }

    /** The nearest tower in range that an EMP can still stop (not stopped or immune already). */
    @Override
    public Tower2 findDisruptTarget(Vector3 position, float range) {
        Tower2 best = null;
        float bestDistance = range * range;
        for (Combatant combatant : entities) {
            if (!(combatant instanceof Tower2) || !((Tower2) combatant).isFree()) continue;
            float distance = distanceXZ2(((Tower2) combatant).position, position);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = (Tower2) combatant;
            }
        }
        return best;
    }

    /** EMP: every tower in the radius stops for EMP_STUN and is immune for the rest of EMP_IMMUNITY. */
    @Override
    public void disrupt(Vector3 center, float radius) {
        for (Combatant combatant : entities) {
            if (!(combatant instanceof Tower2)) continue;
            Tower2 tower = (Tower2) combatant;
            if (tower.isFree() && distanceXZ2(tower.position, center) <= radius * radius) {
                tower.applyStatus(EMP_STUN, EMP_IMMUNITY);
                particleSystem.addLightning(tower.position);
            }
        }
    }

    @Override
    public void addGlow(Vector3 center, float radius) {
        particleSystem.addLightning(center);
    }

    @Override
    public void spawnRipple(Vector3 center, float scale) {
        ripples.add(new Ripple(center, scale, BLAST_RING_TIME));
    }

    /** Smoke and debris where a flying unit or a siege walker went down. */
    @Override
    public void spawnPuff(Vector3 center, float scale) {
        particleSystem.addSmoke(center);
        particleSystem.addDebris(center);
    }

    @Override
    public void spawnDeathEffect(Vector3 center, float scale, Color[] tints) {
        particleSystem.addTinted(center, scale, tints);
    }

    /**
     * The bomber's next mark: the structure or soldier with the most others within a bomb's blast
     * radius, the nearest of equals; the HQ when there is none.
     */
    @Override
    public void pickDroneTarget(Vector3 from, Vector3 out) {
        List<Vector3> targets = new ArrayList<>();
        for (Combatant combatant : entities) {
            if (!combatant.isAlive()) continue;
            Vector3 at = new Vector3();
            combatant.copyPosition(at);
            targets.add(at);
        }
        for (Soldier soldier : soldiers) {
            if (soldier.alive) targets.add(soldier.position);
        }
        Vector3 best = null;
        int bestCount = -1;
        float bestDistance = Float.MAX_VALUE;
        for (Vector3 target : targets) {
            int count = 0;
            for (Vector3 other : targets) {
                if (distanceXZ2(target, other) <= BOMB_CLUSTER_RADIUS * BOMB_CLUSTER_RADIUS) count++;
            }
            float distance = distanceXZ2(target, from);
            if (count > bestCount || count == bestCount && distance < bestDistance) {
                best = target;
                bestCount = count;
                bestDistance = distance;
            }
        }
        if (best != null) {
            out.set(best.x, 0f, best.z);
        } else {
            out.set(TileMap.toWorld(63, 63, 0f));
        }
    }

    @Override
    public void fireDroneShot(Vector3 origin, Vector3 target, float damage) {
        shells.add(new Shell(origin, target, damage, models.enemyBombModel));
    }

    /**
     * Hits the HQ (a shield dome over it takes the hit first): health drops, the alarm sounds and
     * pulses, the notice shows, and at zero the run ends.
     */
    @Override
    public void damageHq(int amount, String message) {
        int taken = Math.round(absorbShields(0f, 0f, amount));
        if (taken <= 0) return;
        lives = Math.max(0, lives - taken);
        hqAlarm.remaining = ALARM_TIME;
        hqAlarm.level = 1f;
        hqAlarm.triggered = true;
        showMessage(message, NOTICE_TIME);
        if (lives <= 0 && phase == GameState.GAME) startGameOver();
    }

    @Override
    public Soldier findSoldierNear(Vector3 position, float range) {
        Soldier best = null;
        float bestDistance = range * range;
        for (Soldier soldier : soldiers) {
            float distance = distanceXZ2(soldier.position, position);
            if (soldier.alive && distance <= bestDistance) {
                bestDistance = distance;
                best = soldier;
            }
        }
        return best;
    }

    /** Hits a soldier (a shield dome over it takes the hit first); at zero health it dies. */
    @Override
    public void damageSoldier(Soldier soldier, float damage) {
        if (!soldier.alive) return;
        float taken = absorbShields(soldier.position.x, soldier.position.z, damage);
        soldier.health -= taken;
        // Its recoil counter feeds the soldier's floating damage numbers.
        soldier.recoil.accumulate(taken);
        if (soldier.health <= 0f) {
            soldier.health = 0f;
            soldier.alive = false;
            particleSystem.addDebris(soldier.position);
            soundManager.getQueue().requestSound(SoundEffect.deathSoundOfUnit(soldier.getType()), soldier.position);
        }
    }

    /**
     * Hits a structure (a shield dome over it takes the hit first). A destroyed one leaves the
     * map, which changes the enemies' paths.
     */
    @Override
    public void damageStructure(Combatant target, float damage) {
        if (!target.isAlive()) return;
        Vector3 at = new Vector3();
        target.copyPosition(at);
        target.damage(absorbShields(at.x, at.z, damage));
        if (!target.isAlive()) {
            removeBuilding(target);
            particleSystem.addEmbers(at, 1f);
            particleSystem.addDebris(at);
            particleSystem.addSmoke(at);
            soundManager.getQueue().requestSound(SoundEffect.EXPLOSION, at);
        }
    }

    // ---- Waves, enemies and combat ----------------------------------------------------------------

    /** Counts down to the next wave, lets the running wave's units leave the dock, ends the wave once all are gone. */
    private void updateWaves(float delta) {
        waveTimeline.advance(delta, this::emitDockSignal);
        if (!waveActive) {
            nextWaveTimer = Math.max(0f, nextWaveTimer - delta);
            if (nextWaveTimer <= 0f) {
                startWave();
            }
            return;
        }
        waveElapsed += delta;
        // The entry line moves on at ENTRY_SPEED; a unit leaves once its place on it reaches the dock.
        while (spawnedThisWave < totalThisWave
                && waveLayout.getSpawn(spawnedThisWave).distance / ENTRY_SPEED <= waveElapsed) {
            releaseSpawn(waveLayout.getSpawn(spawnedThisWave));
            spawnedThisWave++;
        }
        if (spawnedThisWave >= totalThisWave && enemies.isEmpty() && pendingEnemies.isEmpty()) {
            waveActive = false;
            nextWaveDelay = WAVE_DELAY;
            nextWaveTimer = WAVE_DELAY;
            showMessage("WAVE " + waveNumber + " CLEARED", NOTICE_TIME);
        }
    }

    /** The next wave: its dock, size and make-up come from the map seed and the wave number. */
    private void startWave() {
        List<GridCell> docks = grid.getSpawnDocks();
        waveNumber++;
        Random random = new Random(grid.getSeed() * 31L + waveNumber);
        waveDock = docks.get(random.nextInt(docks.size()));
        totalThisWave = WAVE_BASE_SIZE + (waveNumber - 1) * WAVE_SIZE_STEP;
        spawnedThisWave = 0;
        waveElapsed = 0f;
        waveLayout = WaveLayout.generate(grid.getSeed(), waveNumber, totalThisWave, ENTRY_SPACING, WAVE_FORMATION_VERSION);
        currentWaveSpawnDuration = waveLayout.getSpawn(totalThisWave - 1).distance / ENTRY_SPEED;
        waveSquads.clear();
        waveActive = true;
        waveTimeline.reset();
        waveTimeline.running = true;
        showMessage("WAVE " + waveNumber + " INCOMING", NOTICE_TIME);
    }

    /** One flare of the arrival signal at the active dock; x, y and size are its offsets from the dock. */
    private void emitDockSignal(WaveTimeline.TimelineEvent event) {
        if (waveDock == null) {
            return;
        }
        Vector3 point = TileMap.toWorld(waveDock.column, waveDock.row, 0f).add(event.x, event.y, event.size);
        ripples.add(Ripple.create(point, event.highlight ? 1.4f : 0.7f, event.duration, event.highlight));
        if (event.highlight) {
            particleSystem.addLightning(point);
        } else {
            particleSystem.addSpark(point);
        }
    }

    /** Puts a unit of the running wave on the dock, in its place beside and behind the entry point. */
    private void releaseSpawn(WaveLayout.Spawn spawn) {
        Vector3 dock = TileMap.toWorld(waveDock.column, waveDock.row, ENEMY_GROUND_Y);
        // Docks sit on the map's edges; the entry runs from the dock toward the centre along its axis.
        float inX = 0f;
        float inZ = 0f;
        if (Math.abs(dock.x) >= Math.abs(dock.z)) {
            inX = -Math.signum(dock.x);
        } else {
            inZ = -Math.signum(dock.z);
        }
        float depth = spawn.depthOffset();
        float lateral = spawn.lateralOffset();
        Vector3 position = new Vector3(dock.x + inX * depth - inZ * lateral, ENEMY_GROUND_Y,
                dock.z + inZ * depth + inX * lateral);
        Enemy enemy = createEnemy(spawn.type, position, waveNumber);
        if (spawn.group != 0) {
            Squad squad = waveSquads.get(spawn.group);
            if (squad == null) {
                int members = 0;
                for (WaveLayout.Spawn other : waveLayout.spawns) {
                    if (other.group == spawn.group) members++;
                }
                squad = new Squad(waveNumber, members);
                waveSquads.put(spawn.group, squad);
            }
            squad.assignToSlot(enemy, spawn.slot);
        }
        enemies.add(enemy);
    }

    /** A new enemy facing the HQ; a kind seen for the first time gets an intel card. */
    private Enemy createEnemy(EnemyType type, Vector3 position, int tier) {
        Enemy enemy = new Enemy(grid.toTile(position), position, models.getEnemyStats(type), tier);
        enemy.setHeading(MathUtils.atan2(-position.x, -position.z) * MathUtils.radiansToDegrees);
        enemyIntel.enqueue(type);
        return enemy;
    }

    /**
     * Every enemy moves and fights; escorts spawned meanwhile join the list after the walk.
     * Enemies that detonated at the HQ are gone without a bounty.
     */
    private void updateEnemies(float delta) {
        for (int i = 0; i < enemies.size(); i++) {
            Enemy enemy = enemies.get(i);
            if (enemy.update(delta, this)) {
                detonatedEnemies.add(enemy);
            }
            float hits = enemy.trackDamage(delta);
            if (hits > 0f) {
                spawnBlood(enemy, hits);
            }
        }
        enemies.addAll(pendingEnemies);
        pendingEnemies.clear();
        removeDeadEnemies();
    }

    /** Blood sprayed by the hits a ground unit took: more drops for more damage, a pool for heavy hits. */
    private void spawnBlood(Enemy enemy, float hits) {
        Vector3 point = new Vector3();
        enemy.getMidPoint(point);
        ParticleEmitter blood = new ParticleEmitter(point, Vector3.Y, BLOOD_SCALE, ParticleEmitter.EffectType.BLOOD, null, false);
        int drops = MathUtils.clamp(Math.round(hits / BLOOD_DAMAGE_PER_DROP), 1, BLOOD_MAX_DROPS);
        for (int i = 0; i < drops; i++) {
            blood.spawnInferno(0f);
        }
        if (hits >= BLOOD_POOL_DAMAGE) {
            blood.spawnInfernoCore(0f);
        }
        particleSystem.addBillboard(blood);
    }

    /** Dead enemies leave the list: death effects, and for a kill its bounty, the kill count and a gold label. */
    private void removeDeadEnemies() {
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = enemies.get(i);
            if (enemy.alive) {
                continue;
            }
            enemies.remove(i);
            enemy.onDeath(this);
            if (inspectedEnemy == enemy) {
                inspectedEnemy = null;
            }
            if (detonatedEnemies.remove(enemy)) {
                continue;
            }
            soundManager.getQueue().requestSound(SoundEffect.deathSoundOfEnemy(enemy.type), enemy.position);
            // Once the HQ has fallen the run's score is taken: later deaths pay and count nothing.
            if (phase != GameState.GAME) continue;
            gold += enemy.bounty;
            unitCounts[enemy.type.ordinal()]++;
            Vector3 label = new Vector3();
            enemy.getTopPoint(label);
            showGain(label, ResourceCost.ofResources(enemy.bounty, 0, 0, 0, 0));
        }
    }

    /** Towers recover from EMP and fire, so do Command Posts; enemy bombs and shells fly and go off. */
    private void updateCombat(float delta) {
        SpatialSoundQueue sounds = soundManager.getQueue();
        for (int i = 0; i < entities.size(); i++) {
            // Towers under construction or being upgraded stay silent.
            if (entities.get(i) instanceof Tower2 && isOperational(entities.get(i))) {
                Tower2 tower = (Tower2) entities.get(i);
                tower.tickStatus(delta);
                tower.update(delta, enemies, entities, chasers, effects, beams, segments, ripples, missiles, particleSystem, sounds);
            } else if (entities.get(i) instanceof Turret && isOperational(entities.get(i))) {
                fireTurret((Turret) entities.get(i), delta, sounds);
            }
        }
        for (int i = shells.size() - 1; i >= 0; i--) {
            Shell shell = shells.get(i);
            shell.age += delta;
            shell.updatePose();
            if (shell.age >= SHELL_FLIGHT_TIME && !shell.detonated) {
                shell.detonated = true;
                shells.remove(i);
                detonate(shell);
            }
        }
    }

    /** A Command Post's volley: one MG round at each of its shotCount() nearest enemies in range. */
    private void fireTurret(Turret turret, float delta, SpatialSoundQueue sounds) {
        turret.reload -= delta;
        if (turret.reload > 0f) return;
        Vector3 muzzle = new Vector3();
        turret.copyPosition(muzzle);
        List<Enemy> inRange = new ArrayList<>();
        for (Enemy enemy : enemies) {
            if (enemy.alive && turret.isInRange(enemy)) inRange.add(enemy);
        }
        if (inRange.isEmpty()) return;
        inRange.sort((a, b) -> Float.compare(distanceXZ2(muzzle, a.position), distanceXZ2(muzzle, b.position)));
        for (int i = 0; i < inRange.size() && i < turret.shotCount(); i++) {
            Enemy target = inRange.get(i);
            Tower2.fireProjectile(TurretType.MG, TURRET_SHOT_DAMAGE, muzzle, Turret.targetPoint(target), target, effects, chasers);
        }
        sounds.requestSoundWithVolume(SoundEffect.soundOfTower(TurretType.MG), muzzle, 1.0f);
        turret.reload = TURRET_RELOAD;
    }

    /** A bomb or shell lands: blast damage to structures and soldiers around the target, and to the HQ if it is inside. */
    private void detonate(Shell shell) {
        // getLobHeight is the blast radius (1.4 for bombs, 1.1 for siege shells).
        float radius = shell.getLobHeight();
        Vector3 point = shell.copyTarget(new Vector3());
        applyBlast(point, radius, shell.damage);
        if (canSeeFrom(point, radius)) {
            damageHq(Math.max(1, Math.round(shell.damage)), shell.siegeShell ? "A siege shell hit the HQ." : "A bomb hit the HQ.");
        }
        particleSystem.addEmbers(point, radius);
        particleSystem.addDebris(point);
        ripples.add(new Ripple(point, radius, BLAST_RING_TIME));
        worldCamera.shake(point, radius * 0.1f, 0.3f);
        soundManager.getQueue().requestSound(SoundEffect.EXPLOSION, point);
    }

    /**
     * Projectiles fly and hit, effects age and leave when spent, particles move; enemies killed
     * since the enemy walk (by soldiers and projectiles) are collected.
     */
    private void updateEffects(float delta) {
        for (int i = chasers.size() - 1; i >= 0; i--) {
            Chaser chaser = chasers.get(i);
            if (chaser.update(delta, enemies)) {
                chasers.remove(i);
                if (chaser.hasCharge()) {
                    Vector3 impact = chaser.getEndPos(new Vector3());
                    particleSystem.addDebris(impact);
                    ripples.add(new Ripple(impact, chaser.radius, BLAST_RING_TIME));
                    soundManager.getQueue().requestSound(SoundEffect.IMPACT, impact);
                }
            } else {
                chaser.emitTrail(delta, particleSystem);
            }
        }
        for (int i = tracers.size() - 1; i >= 0; i--) {
            Tracer tracer = tracers.get(i);
            if (advanceTracer(tracer, delta)) {
                tracers.remove(i);
            }
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            Puff puff = effects.get(i);
            puff.age += delta;
            if (puff.age >= puff.lifetime) effects.remove(i);
        }
        for (int i = beams.size() - 1; i >= 0; i--) {
            Tuft tuft = beams.get(i);
            tuft.time += delta;
            if (tuft.getFade() <= 0f) beams.remove(i);
        }
        for (int i = segments.size() - 1; i >= 0; i--) {
            Segment segment = segments.get(i);
            segment.age += delta;
            if (segment.age >= segment.lifetime) segments.remove(i);
        }
        for (int i = ripples.size() - 1; i >= 0; i--) {
            Ripple ripple = ripples.get(i);
            ripple.age += delta;
            if (ripple.age >= ripple.lifetime) ripples.remove(i);
        }
        for (int i = missiles.size() - 1; i >= 0; i--) {
            Missile missile = missiles.get(i);
            missile.elapsed += delta;
            if (missile.elapsed >= missile.duration) missiles.remove(i);
        }
        for (int i = floatingTexts.size() - 1; i >= 0; i--) {
            FloatingText text = floatingTexts.get(i);
            text.age += delta;
            if (text.fadeRatio() >= 1f) floatingTexts.remove(i);
        }
        particleSystem.update(delta);
        removeDeadEnemies();
    }

    /** Moves a tracer along its arc, with its sideways wobble and spin; true once it has arrived. */
    private boolean advanceTracer(Tracer tracer, float delta) {
        tracer.progress = Math.min(1f, tracer.progress + delta / tracer.duration);
        float p = tracer.progress;
        float lastX = tracer.current.x;
        float lastY = tracer.current.y;
        float lastZ = tracer.current.z;
        tracer.current.set(tracer.start).lerp(tracer.end, p);
        tracer.current.y += MathUtils.sin(p * MathUtils.PI) * tracer.arcHeight;
        float dx = tracer.end.x - tracer.start.x;
        float dz = tracer.end.z - tracer.start.z;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        if (length > 0.0001f) {
            float wobble = MathUtils.sin(p * MathUtils.PI2) * tracer.wobble;
            tracer.current.x += -dz / length * wobble;
            tracer.current.z += dx / length * wobble;
        }
        tracer.roll += tracer.spin * delta;
        tracer.setDirection(tracer.current.x - lastX, tracer.current.y - lastY, tracer.current.z - lastZ);
        if (p < 1f) {
            return false;
        }
        if (tracer.splash) {
            // A molotov bursts into flame where it lands.
            particleSystem.addFlame(tracer.end, MOLOTOV_FIRE_SCALE);
            soundManager.getQueue().requestSound(SoundEffect.FLAME, tracer.end);
        } else if (!tracer.isHidden()) {
            particleSystem.addSpark(tracer.end);
        }
        return true;
    }

    /** The HQ falls: the camera turns to it, the deck collapses and the run ends after the cinematic. */
    private void startGameOver() {
        phase = GameState.GAME_OVER;
        gameOverTimer = GAME_OVER_CINEMATIC;
        waveActive = false;
        runEntry = null;
        gameOverReport = null;
        highscoreRank = 0;
        cameraTarget.set(TileMap.toWorld(63, 63, 0f));
        terrain.collapsed = true;
        Vector3 hq = TileMap.toWorld(63, 63, models.hqHeight * 0.5f);
        particleSystem.addEmbers(hq, 2.2f);
        particleSystem.addDebris(hq);
        particleSystem.addSmoke(hq);
        ripples.add(new Ripple(hq, SHOCKWAVE_RADIUS, GAME_OVER_CINEMATIC * 0.5f));
        worldCamera.shake(hq, 0.18f, 0.42f);
        soundManager.getQueue().requestSound(SoundEffect.EXPLOSION, hq);
        showMessage("HQ DESTROYED", GAME_OVER_CINEMATIC);
    }

    /** Hero shield domes over the point take the damage first; returns what gets through. */
    private float absorbShields(float x, float z, float damage) {
        for (Hero hero : heroStrikes) {
            damage = hero.absorbShield(x, z, damage);
        }
        return damage;
    }

    private static float distanceXZ2(Vector3 a, Vector3 b) {
        float dx = a.x - b.x;
        float dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** A cell enemies may stand on: walkable ground with no structure on it. */
    private boolean isOpenCell(int x, int y) {
        return pathGrid != null && pathGrid.isWalkable(x, y) && pathGrid.costAt(x, y) <= 0f;
    }

    // ---- Saving and loading -----------------------------------------------------------------------

    /**
     * SAVE in the pause menu writes SAVE_FILE, the autosave AUTOSAVE_FILE (every 120 s while the
     * GAMEPLAY option is on, and on exit), the exit QUICKSAVE_FILE; LOAD continues the newest.
     */
    static final String SAVE_FILE = "data/save.sav";
    static final String AUTOSAVE_FILE = "data/autosave.sav";
    static final String QUICKSAVE_FILE = "data/quicksave.sav";
    /** The run the exit's autosave took; writeQuicksave writes the same run. */
    private GameSave exitSave;

    /** A run is under way: played or paused, not over and not left for the main menu. */
    private boolean runInProgress() {
        return phase == GameState.GAME || phase == GameState.PAUSE;
    }

    /** SAVE in the pause menu: the run goes to the save file at once. */
    public void saveGame() {
        try {
            AutosaveWriter.writeSave(SaveStorage.getSaveHandle(SAVE_FILE), snapshot());
            showMessage("GAME SAVED", NOTICE_TIME);
        } catch (RuntimeException error) {
            Log.log("Could not save the game: " + error.getMessage());
            showMessage("SAVE FAILED", NOTICE_TIME);
        }
    }

    /**
     * LOAD GAME and LOAD: the newest of the save files continues. A file that cannot be read or
     * played is refused with a notice, and the game goes on as it was.
     */
    public void loadGame() {
        FileHandle file = newestSave();
        if (file == null) {
            showMessage("NO SAVED GAME", NOTICE_TIME);
            return;
        }
        GameSave save;
        String problem;
        try {
            save = SaveLoader.load(file);
            problem = save == null ? "empty" : checkSave(save);
        } catch (RuntimeException error) {
            save = null;
            problem = error.getMessage();
        }
        if (problem != null) {
            Log.log("Save " + file.name() + " refused: " + problem);
            showMessage("SAVE DAMAGED / NOT LOADED", NOTICE_TIME);
            return;
        }
        save.recenterGrid();
        try {
            restore(save);
        } catch (RuntimeException error) {
            // A save that breaks halfway leaves no run to go on with; the main menu stays usable.
            Log.log("Save " + file.name() + " refused: " + error);
            phase = GameState.MAIN_MENU;
            showMessage("SAVE DAMAGED / NOT LOADED", NOTICE_TIME);
            return;
        }
        soundManager.requestEffect(SoundEffect.UI_CONFIRM);
        showMessage("GAME LOADED", NOTICE_TIME);
    }

    /** The newest of the save, autosave and quicksave files that exist (the save on a tie), or null. */
    private static FileHandle newestSave() {
        FileHandle newest = null;
        for (String name : new String[] {SAVE_FILE, AUTOSAVE_FILE, QUICKSAVE_FILE}) {
            FileHandle file = SaveStorage.getSaveHandle(name);
            if (file.exists() && (newest == null || file.lastModified() > newest.lastModified())) newest = file;
        }
        return newest;
    }

    /** Why a read save cannot be played, or null: what a run cannot be rebuilt without. */
    private static String checkSave(GameSave save) {
        if (save.version != 1) return "version " + save.version;
        if (save.worldGeneration == null) return "no map settings";
        if (save.hqHealth <= 0) return "the HQ is destroyed";
        if (save.waveRunning && (save.totalThisWave <= 0
                || save.spawnedThisWave < save.totalThisWave && save.activeWaveSpawn == null)) return "a wave without a dock";
        return null;
    }

    /** The autosave: every 120 s of play while the option is on; a failed write shows a notice. */
    public void updateAutosave(float delta) {
        AutosaveWriter.SaveResult result = autosave.pollResult();
        if (result != null && result.error != null) {
            Log.log("Autosave failed: " + result.error.getMessage());
            showMessage("AUTOSAVE FAILED", NOTICE_TIME);
        }
        boolean active = options.autosaveEnabled && !autosaveSuppressed && ready && phase == GameState.GAME;
        if (autosave.shouldSave(delta, active)) {
            autosave.startSave(snapshot(), SaveStorage.getSaveHandle(AUTOSAVE_FILE));
        }
    }

    /** On exit: the run under way goes to the autosave file (when the option is on) at once. */
    public void autosaveNow() {
        exitSave = null;
        if (!runInProgress()) return;
        // A periodic save still running would make startSave drop this one.
        AutosaveWriter.SaveResult pending = autosave.awaitResult();
        if (pending != null && pending.error != null) Log.log("Autosave failed: " + pending.error.getMessage());
        exitSave = snapshot();
        if (options.autosaveEnabled) autosave.startSave(exitSave, SaveStorage.getSaveHandle(AUTOSAVE_FILE));
    }

    /** On exit, after the autosave: the same run goes to the quicksave file, which the next start can load. */
    public void writeQuicksave(AutosaveWriter.SaveResult result) {
        if (result != null && result.error != null) Log.log("Autosave on exit failed: " + result.error.getMessage());
        if (exitSave == null) return;
        try {
            AutosaveWriter.writeSave(SaveStorage.getSaveHandle(QUICKSAVE_FILE), exitSave);
        } catch (RuntimeException error) {
            Log.log("Quicksave failed: " + error.getMessage());
        }
        exitSave = null;
    }

    /** The run as a save, from what the world holds now. */
    GameSave snapshot() {
        GameSave save = new GameSave();
        save.gridCenter = 63;
        save.runId = runId;
        save.seed = grid.getSeed();
        save.worldGeneration = mapSettings;
        save.gold = gold;
        save.hqHealth = lives;
        save.hqReinforcementTier = hqReinforcementTier;
        save.hqDefenseTier = hqDefenseTier;
        BarRenderer.FractionSource hqJob = upgrades.get(null);
        if (hqJob instanceof Upgrade) {
            save.hqUpgradeAction = ((Upgrade) hqJob).action.name();
            save.hqUpgradeRemainingTime = ((Upgrade) hqJob).remaining;
        }
        save.wave = waveNumber;
        save.spawnedThisWave = spawnedThisWave;
        save.totalThisWave = totalThisWave;
        // The next wave's countdown starts once the running wave is cleared: the running wave is the
        // gate, and its "CLEARED" notice shows when it opens. Loading needs only the wave fields.
        save.waveGateWave = waveActive ? waveNumber : 0;
        save.waveGateTotal = waveActive ? totalThisWave : 0;
        save.waveGateStatusShown = !waveActive && waveNumber > 0;
        save.spawnTimer = getCurrentCountdown();
        save.spawnInterval = ENTRY_SPACING / ENTRY_SPEED;
        save.waveFormationVersion = WAVE_FORMATION_VERSION;
        save.currentWaveSpawnDuration = currentWaveSpawnDuration;
        save.nextWaveTimer = nextWaveTimer;
        save.waveRunning = waveActive;
        save.waveLogicStarted = waveNumber > 0;
        if (waveDock != null) {
            save.activeWaveSpawn = new GameSave.GridPoint();
            save.activeWaveSpawn.gridX = waveDock.column;
            save.activeWaveSpawn.gridZ = waveDock.row;
        }
        save.gameSpeed = difficulty.name();
        save.enemyKillCounts = unitCounts.clone();
        save.discoveredEnemyTypes = enemyIntel.getSeenNames();
        for (Resource resource : Resource.values()) {
            GameSave.ResourceStock stock = new GameSave.ResourceStock();
            stock.type = resource.name();
            stock.amount = resources.get(resource);
            save.resources.add(stock);
        }
        // Gunships and soldiers refer to enemies and soldiers by their place in the saved lists.
        List<Enemy> savedEnemies = new ArrayList<>();
        for (Enemy enemy : enemies) {
            if (enemy.alive) savedEnemies.add(enemy);
        }
        List<Soldier> savedSoldiers = new ArrayList<>();
        for (Soldier soldier : soldiers) {
            if (soldier.alive) savedSoldiers.add(soldier);
        }
        // Buildings keep their placement order: the queued constructions are the last of them.
        for (Combatant structure : entities) {
            if (!structure.isAlive()) continue;
            GameSave.Building building = new GameSave.Building();
            building.gridX = structure.getGridX();
            building.gridZ = structure.getGridY();
            building.health = structure.getHealth();
            if (structure instanceof Tower2) {
                Tower2 tower = (Tower2) structure;
                building.kind = "TOWER";
                building.turretType = tower.getDefinition().name();
                building.baseLevel = tower.level;
                building.turretLevel = tower.headLevel;
                building.targetPriority = tower.priority.name();
                building.disruptionRemaining = tower.stunTime;
                building.disruptionResistanceRemaining = tower.slowTime;
            } else if (structure instanceof Tower) {
                Tower extractor = (Tower) structure;
                building.kind = BuildingType.EXTRACTOR.name();
                building.extractorLevel = extractor.level;
                building.resourceType = extractor.site == null ? null : extractor.site.name();
            } else if (buildingTypeOf(structure) != null) {
                building.kind = buildingTypeOf(structure).name();
                building.baseLevel = Math.max(1, upgradeLevel(structure, OrderType.UPGRADE_BASE));
            } else {
                continue;
            }
            building.primary = primaryBuildings.contains(structure);
            BarRenderer.FractionSource job = upgrades.get(structure);
            if (job instanceof Upgrade) {
                building.upgradeAction = ((Upgrade) job).action.name();
                building.upgradeRemainingTime = ((Upgrade) job).remaining;
            }
            if (structure instanceof Fighter) {
                Fighter gunship = (Fighter) structure;
                building.heliport = gunship.saveState();
                building.heliport.targetEnemyIndex = savedEnemies.indexOf(gunship.strikeTarget);
                building.heliport.repeatTargetEnemyIndex = savedEnemies.indexOf(gunship.lastTarget);
            }
            save.buildings.add(building);
        }
        for (Construction job : constructions) {
            if (!job.building.isAlive() || !entities.contains(job.building)) continue;
            GameSave.ConstructionOrder order = new GameSave.ConstructionOrder();
            order.type = job.type.name();
            order.remainingTime = job.remaining;
            save.constructionOrders.add(order);
        }
        for (Soldier soldier : savedSoldiers) {
            GameSave.Unit unit = new GameSave.Unit();
            unit.type = soldier.getType().name();
            unit.rank = soldier.getRank() == null ? null : soldier.getRank().name();
            unit.behavior = soldier.stance.name();
            unit.x = soldier.position.x;
            unit.y = soldier.position.y;
            unit.z = soldier.position.z;
            unit.health = soldier.health;
            unit.damageDealt = soldier.heat;
            unit.supportProvided = soldier.burstCharge;
            unit.healingCooldown = soldier.getReloadTimer();
            unit.heroCooldown = soldier.reloadTimer;
            save.units.add(unit);
        }
        addTrainingTo(save);
        for (int slot = 0; slot < controlGroups.size(); slot++) {
            GameSave.ControlGroup group = new GameSave.ControlGroup();
            group.slot = slot;
            group.unitIndices = controlGroups.get(slot).stream().mapToInt(savedSoldiers::indexOf).filter(index -> index >= 0).toArray();
            for (Fighter heliport : controlHeliports.get(slot)) {
                if (!heliport.isAlive() || !entities.contains(heliport)) continue;
                GameSave.GridPoint point = new GameSave.GridPoint();
                point.gridX = heliport.gridX;
                point.gridZ = heliport.gridZ;
                group.heliports.add(point);
            }
            if (group.unitIndices.length > 0 || !group.heliports.isEmpty()) save.controlGroups.add(group);
        }
        // Squads of the running wave keep their layout group as id, so later units of the group join them.
        Map<Squad, Integer> squadIds = new IdentityHashMap<>();
        for (Map.Entry<Integer, Squad> squad : waveSquads.entrySet()) {
            squadIds.put(squad.getValue(), squad.getKey());
        }
        for (Enemy enemy : savedEnemies) {
            GameSave.Enemy saved = new GameSave.Enemy();
            saved.type = enemy.type.name();
            saved.wave = enemy.tier;
            saved.x = enemy.position.x;
            saved.y = enemy.position.y;
            saved.z = enemy.position.z;
            saved.health = enemy.health;
            saved.facingAngle = enemy.getHeading();
            saved.healingReceived = enemy.damageTaken;
            saved.healingLockout = enemy.healLockout;
            saved.abilityCooldown = enemy.healCooldown;
            saved.empRemaining = enemy.stunTimer;
            if (enemy.squad != null) {
                Integer id = squadIds.get(enemy.squad);
                if (id == null) {
                    // Any other squad gets a negative id, which no layout group has.
                    id = -(squadIds.size() + 1);
                    squadIds.put(enemy.squad, id);
                }
                saved.squadId = id;
                saved.squadSlot = enemy.squadSlot;
            }
            saved.jetpack = enemy.saveLeaperState();
            saved.bombingCooldown = enemy.getAbilityTimer();
            saved.siege = enemy.saveChargerState();
            save.enemies.add(saved);
        }
        for (Shell shell : shells) {
            save.enemyBombs.add(shell.toSnapshot());
        }
        for (Hero strike : heroStrikes) {
            save.heroStrikes.add(strike.toSave());
        }
        for (SupplyMarker crate : crates) {
            GameSave.LootCrate saved = new GameSave.LootCrate();
            saved.gridX = crate.x;
            saved.gridZ = crate.y;
            saved.rewardType = crate.type.name();
            saved.resourceType = crate.card == null ? null : crate.card.name();
            saved.resourceAmount = crate.cardCount;
            saved.goldAmount = crate.gold;
            saved.unitType = crate.unit == null ? null : crate.unit.name();
            saved.unitCount = crate.unitCount;
            saved.hqRepairAmount = crate.hqHp;
            saved.unitHealAmount = crate.unitHp;
            save.lootCrates.add(saved);
        }
        return save;
    }

    /**
     * Rebuilds a run from a (recentred) save: a new run on the save's map, then everything on it.
     * Entries with unknown names or no health are left out.
     */
    void restore(GameSave save) {
        newRun(save.seed, save.worldGeneration.copyClamped());
        if (save.runId != null) runId = save.runId;
        gold = save.gold;
        resources.reset();
        for (GameSave.ResourceStock stock : listOf(save.resources)) {
            Resource resource = stock == null ? null : savedEnum(Resource.class, stock.type);
            if (resource != null) resources.set(resource, stock.amount);
        }
        hqReinforcementTier = MathUtils.clamp(save.hqReinforcementTier, 0, MAX_LEVEL);
        hqDefenseTier = MathUtils.clamp(save.hqDefenseTier, 0, MAX_LEVEL);
        lives = Math.min(save.hqHealth, (int) ratedCapacity());
        OrderType hqAction = savedEnum(OrderType.class, save.hqUpgradeAction);
        if (hqAction != null) restoreUpgrade(null, hqAction, save.hqUpgradeRemainingTime);
        if (save.enemyKillCounts != null) {
            System.arraycopy(save.enemyKillCounts, 0, unitCounts, 0, Math.min(unitCounts.length, save.enemyKillCounts.length));
        }
        enemyIntel.restore(save.discoveredEnemyTypes);
        GameSpeed speed = savedEnum(GameSpeed.class, save.gameSpeed);
        difficulty = speed == null ? GameSpeed.NORMAL : speed;
        Combatant[] buildings = restoreBuildings(save);
        restoreWave(save);
        List<Enemy> restoredEnemies = restoreEnemies(save);
        for (Shell.Snapshot bomb : listOf(save.enemyBombs)) {
            Shell shell = Shell.fromSnapshot(bomb, bomb != null && bomb.siegeShell ? models.siegeShellModel : models.enemyBombModel);
            if (shell != null) shells.add(shell);
        }
        for (int i = 0; i < buildings.length; i++) {
            if (!(buildings[i] instanceof Fighter) || save.buildings.get(i).heliport == null) continue;
            Fighter.Snapshot heliport = save.buildings.get(i).heliport;
            ((Fighter) buildings[i]).setStrikeTarget(savedEntry(restoredEnemies, heliport.targetEnemyIndex));
            ((Fighter) buildings[i]).setRepeatTarget(savedEntry(restoredEnemies, heliport.repeatTargetEnemyIndex));
        }
        restoreUnits(save);
        for (GameSave.HeroStrike saved : listOf(save.heroStrikes)) {
            Hero strike = Hero.fromSave(saved);
            if (strike != null) heroStrikes.add(strike);
        }
        for (GameSave.LootCrate saved : listOf(save.lootCrates)) {
            SupplyType type = saved == null ? null : savedEnum(SupplyType.class, saved.rewardType);
            if (type == null || !grid.isInBounds(saved.gridX, saved.gridZ)) continue;
            dropSupplies(new GridCell(saved.gridX, saved.gridZ), type, savedEnum(Resource.class, saved.resourceType),
                    saved.resourceAmount, saved.goldAmount, savedEnum(Unit.class, saved.unitType), saved.unitCount,
                    saved.hqRepairAmount, saved.unitHealAmount);
        }
        phase = GameState.GAME;
    }

    /** The saved buildings, each raised to its levels, with running upgrades and the construction queue; index = save index. */
    private Combatant[] restoreBuildings(GameSave save) {
        List<GameSave.Building> saved = listOf(save.buildings);
        Combatant[] placed = new Combatant[saved.size()];
        for (int i = 0; i < saved.size(); i++) {
            GameSave.Building building = saved.get(i);
            BuildingType type = building == null ? null : savedBuildingType(building);
            if (type == null || !(building.health > 0f) || !grid.isInBounds(building.gridX, building.gridZ)
                    || structureAt(building.gridX, building.gridZ) != null) continue;
            Combatant structure = createBuilding(type, building.gridX, building.gridZ);
            applyLevels(structure, building);
            float missing = structure.getMaxHealth() - building.health;
            if (missing > 0f) structure.damage(missing);
            if (structure instanceof Tower2) {
                Tower2 tower = (Tower2) structure;
                tower.setPriority(savedEnum(TargetPriority.class, building.targetPriority));
                tower.applyStatus(building.disruptionRemaining, building.disruptionResistanceRemaining);
            } else if (structure instanceof Fighter) {
                ((Fighter) structure).restoreState(building.heliport);
            }
            entities.add(structure);
            invested.put(structure, investedIn(structure, type));
            if (building.primary) primaryBuildings.add(structure);
            OrderType action = savedEnum(OrderType.class, building.upgradeAction);
            if (action != null) restoreUpgrade(structure, action, building.upgradeRemainingTime);
            placed[i] = structure;
        }
        // Buildings are saved in placement order and the queue builds in that order, so the queued
        // constructions are the last buildings saved.
        List<GameSave.ConstructionOrder> orders = listOf(save.constructionOrders);
        for (int i = 0; i < orders.size(); i++) {
            int index = placed.length - orders.size() + i;
            Combatant building = index >= 0 ? placed[index] : null;
            BuildingType type = orders.get(i) == null ? null : savedEnum(BuildingType.class, orders.get(i).type);
            if (building == null || type == null || buildingTypeOf(building) != type) continue;
            Construction job = new Construction(type, building, type.buildTime);
            job.remaining = savedTime(orders.get(i).remainingTime, job.total);
            constructions.add(job);
            upgrades.put(building, job);
        }
        rebuildPathGrid();
        return placed;
    }

    /** The building kind of a saved building: "TOWER" with its turret type, else the kind's name. */
    private static BuildingType savedBuildingType(GameSave.Building building) {
        if (!"TOWER".equals(building.kind)) return savedEnum(BuildingType.class, building.kind);
        TurretType weapon = savedEnum(TurretType.class, building.turretType);
        for (BuildingType type : BuildingType.values()) {
            if (weapon != null && type.getWeapon() == weapon) return type;
        }
        return null;
    }

    /** Raises a new structure to its saved levels as finished upgrades do, without their sounds and labels. */
    private void applyLevels(Combatant structure, GameSave.Building building) {
        ModelLibrary library = models;
        if (structure instanceof Tower2) {
            Tower2 tower = (Tower2) structure;
            int level = MathUtils.clamp(building.baseLevel, 1, MAX_LEVEL);
            tower.upgradeModel(level, library.getTowerModel(level), library.getTowerOffset(level),
                    library.getWeaponHeight(tower.getDefinition(), level));
            tower.upgradeHead(MathUtils.clamp(building.turretLevel, 1, MAX_LEVEL));
        } else if (structure instanceof Tower) {
            int level = MathUtils.clamp(building.extractorLevel, 1, MAX_LEVEL);
            ((Tower) structure).upgrade(level, library.getExtractorModel(level), library.getExtractorOffset(level));
        } else if (structure instanceof Bunker) {
            ((Bunker) structure).raiseLevel(MathUtils.clamp(building.baseLevel, 1, MAX_LEVEL));
        } else if (structure instanceof CommandPost) {
            ((CommandPost) structure).setLevel(building.baseLevel);
        }
    }

    /** What a structure cost with the upgrades it reached (the save keeps levels, not payments); a sale returns half. */
    private ResourceCost investedIn(Combatant structure, BuildingType type) {
        ResourceCost paid = type.getCost().withoutEnergy();
        if (structure instanceof Tower2) {
            Tower2 tower = (Tower2) structure;
            for (int level = 2; level <= tower.level; level++) paid = paid.plus(scaled(type.getCost(), BASE_UPGRADE_SHARE[level]));
            for (int level = 2; level <= tower.headLevel; level++) paid = paid.plus(scaled(type.getCost(), TURRET_UPGRADE_SHARE[level]));
        } else if (structure instanceof Tower || structure instanceof Bunker) {
            int reached = upgradeLevel(structure, OrderType.UPGRADE_BASE);
            for (int level = 2; level <= reached; level++) paid = paid.plus(scaled(type.getCost(), BASE_UPGRADE_SHARE[level]));
        } else if (structure instanceof CommandPost) {
            CommandPost post = (CommandPost) structure;
            for (int level = 2; level <= post.level; level++) paid = paid.plus(post.unitForLevel(level));
        }
        return paid;
    }

    /** A running upgrade of a structure (null: the HQ), paid when it started. */
    private void restoreUpgrade(Combatant structure, OrderType action, float remaining) {
        Upgrade upgrade = nextUpgrade(structure, action);
        if (upgrade == null) return;
        upgrade.remaining = savedTime(remaining, upgrade.total);
        upgrades.put(structure, upgrade);
        if (structure != null) invested.merge(structure, upgrade.paid, ResourceCost::plus);
    }

    /** The running wave's layout, rebuilt from the seed; its clock from the time to its next unit. */
    private void restoreWave(GameSave save) {
        waveNumber = Math.max(0, save.wave);
        totalThisWave = Math.max(0, save.totalThisWave);
        spawnedThisWave = MathUtils.clamp(save.spawnedThisWave, 0, totalThisWave);
        nextWaveTimer = Math.max(0f, save.nextWaveTimer);
        nextWaveDelay = waveNumber == 0 ? FIRST_WAVE_DELAY : WAVE_DELAY;
        waveActive = save.waveRunning;
        currentWaveSpawnDuration = save.currentWaveSpawnDuration;
        if (save.activeWaveSpawn != null) waveDock = new GridCell(save.activeWaveSpawn.gridX, save.activeWaveSpawn.gridZ);
        if (!waveActive) return;
        waveLayout = WaveLayout.generate(grid.getSeed(), waveNumber, totalThisWave, ENTRY_SPACING, save.waveFormationVersion);
        currentWaveSpawnDuration = waveLayout.getSpawn(totalThisWave - 1).distance / ENTRY_SPEED;
        waveElapsed = spawnedThisWave < totalThisWave
                ? waveLayout.getSpawn(spawnedThisWave).distance / ENTRY_SPEED - Math.max(0f, save.spawnTimer)
                : currentWaveSpawnDuration;
    }

    /** The saved enemies with their state and squads; index = save index (null where one was left out). */
    private List<Enemy> restoreEnemies(GameSave save) {
        List<GameSave.Enemy> saved = listOf(save.enemies);
        List<Enemy> restored = new ArrayList<>();
        Map<Integer, Squad> squads = new HashMap<>();
        for (GameSave.Enemy entry : saved) {
            EnemyType type = entry == null ? null : savedEnum(EnemyType.class, entry.type);
            if (type == null || !(entry.health > 0f) || !Float.isFinite(entry.x) || !Float.isFinite(entry.y) || !Float.isFinite(entry.z)) {
                restored.add(null);
                continue;
            }
            Vector3 position = new Vector3(entry.x, entry.y, entry.z);
            Enemy enemy = new Enemy(grid.toTile(position), position, models.getEnemyStats(type), entry.wave);
            enemy.health = Math.min(entry.health, enemy.maxHealth);
            if (entry.facingAngle != null) enemy.setHeading(entry.facingAngle);
            enemy.loadState(entry.healingReceived, entry.healingLockout, entry.abilityCooldown);
            enemy.stun(entry.empRemaining);
            enemy.loadLeaperState(entry.jetpack, this);
            enemy.setAbilityTimer(entry.bombingCooldown);
            enemy.loadChargerState(entry.siege, this);
            if (entry.squadId != 0) {
                Squad squad = squads.get(entry.squadId);
                if (squad == null) {
                    squad = new Squad(entry.wave, squadSize(saved, entry.squadId, entry.wave));
                    squads.put(entry.squadId, squad);
                    if (entry.wave == waveNumber && waveActive) waveSquads.put(entry.squadId, squad);
                }
                squad.assignToSlot(enemy, entry.squadSlot);
            }
            enemies.add(enemy);
            restored.add(enemy);
        }
        return restored;
    }

    /** A squad's size: its group in the running wave's layout, else the saved members. */
    private int squadSize(List<GameSave.Enemy> saved, int squadId, int wave) {
        int members = 0;
        if (waveLayout != null && wave == waveNumber) {
            for (WaveLayout.Spawn spawn : waveLayout.spawns) {
                if (spawn.group == squadId) members++;
            }
        }
        for (int i = 0; members == 0 && i < saved.size(); i++) {
            if (saved.get(i) != null && saved.get(i).squadId == squadId) members++;
        }
        return members;
    }

    /** Soldiers with their rank, stance and cooldowns, the training queue and the control groups. */
    private void restoreUnits(GameSave save) {
        List<Soldier> restored = new ArrayList<>();
        for (GameSave.Unit saved : listOf(save.units)) {
            Unit type = saved == null ? null : savedEnum(Unit.class, saved.type);
            if (type == null || !(saved.health > 0f) || !Float.isFinite(saved.x) || !Float.isFinite(saved.z)) {
                restored.add(null);
                continue;
            }
            Vector3 position = new Vector3(saved.x, Float.isFinite(saved.y) ? saved.y : SOLDIER_GROUND, saved.z);
            Soldier soldier = new Soldier(type, position, models.getUnitStats(type), SOLDIER_GROUND);
            soldier.setHealthValue(saved.health);
            soldier.setStance(savedEnum(Stance.class, saved.behavior));
            soldier.restoreExperience(saved.damageDealt, saved.supportProvided, savedEnum(Rank.class, saved.rank));
            soldier.setReloadTimer(saved.healingCooldown);
            // setHeroCooldown sets the super weapon's reload timer.
            soldier.setHeroCooldown(saved.heroCooldown);
            soldiers.add(soldier);
            restored.add(soldier);
        }
        for (GameSave.UnitTrainingOrder saved : listOf(save.unitTrainingOrders)) {
            Unit type = saved == null ? null : savedEnum(Unit.class, saved.type);
            if (type == null) continue;
            TrainingOrder order = new TrainingOrder(type, Math.max(1, saved.queuedCount));
            order.remainingTime = savedTime(saved.remainingTime, type.getTrainingTime());
            order.readyAnnounced = saved.readyAnnounced;
            trainingOrders.add(order);
        }
        for (GameSave.ControlGroup saved : listOf(save.controlGroups)) {
            if (saved == null || saved.slot < 0 || saved.slot >= controlGroups.size()) continue;
            if (saved.unitIndices != null) {
                for (int index : saved.unitIndices) {
                    Soldier soldier = savedEntry(restored, index);
                    if (soldier != null) controlGroups.get(saved.slot).add(soldier);
                }
            }
            for (GameSave.GridPoint point : listOf(saved.heliports)) {
                Combatant heliport = point == null ? null : structureAt(point.gridX, point.gridZ);
                if (heliport instanceof Fighter) controlHeliports.get(saved.slot).add((Fighter) heliport);
            }
        }
    }

    /** A saved list, or an empty one where the file had none. */
    private static <T> List<T> listOf(List<T> saved) {
        return saved == null ? Collections.emptyList() : saved;
    }

    /** The entry at a saved index, or null for -1 or an index out of the list. */
    private static <T> T savedEntry(List<T> restored, int index) {
        return index >= 0 && index < restored.size() ? restored.get(index) : null;
    }

    /** A saved enum name, or null when it is missing or unknown. */
    private static <E extends Enum<E>> E savedEnum(Class<E> type, String name) {
        if (name == null) return null;
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** A saved time left, within 0 and its full time (the full time when it is not a number). */
    private static float savedTime(float remaining, float total) {
        return Float.isFinite(remaining) ? MathUtils.clamp(remaining, 0f, total) : total;
    }

    /** The run report: what was killed, what was left and queued, and the points of each score part. */
    private ReportBuilder buildReport(HighscoreEntry entry, GameSave save) {
        ReportBuilder report = new ReportBuilder();
        report.title = "HQ DESTROYED";
        report.subtitle = "SEED " + save.seed + " / WAVE " + save.wave;
        report.entry = entry;
        report.addEntry("Wave reached", save.wave);
        report.addEntry("Enemies killed", entry.kills);
        report.addEntry("Gold", save.gold);
        report.addEntry("Map size", entry.describeMapSize());
        for (EnemyType type : EnemyType.values()) {
            int kills = save.enemyKillCounts[type.ordinal()];
            if (kills <= 0) continue;
            report.enemies.add(new ReportBuilder.Row(type.displayName, Integer.toString(kills), type.getDescription())
                    .addDetail("Kills", kills)
                    // HighscoreEntry's kill points: ten per kill times the kind's level-0 cost.
                    .addDetail("Points", kills * Math.max(1, type.costAt(0)) * 10L));
        }
        Map<String, Integer> towers = new TreeMap<>();
        Map<String, Integer> buildings = new TreeMap<>();
        for (GameSave.Building building : save.buildings) {
            if ("TOWER".equals(building.kind)) {
                towers.merge(TurretType.valueOf(building.turretType).displayName, 1, Integer::sum);
            } else {
                buildings.merge(BuildingType.valueOf(building.kind).displayName, 1, Integer::sum);
            }
        }
        addCountRows(report.towers, towers);
        addCountRows(report.buildings, buildings);
        Map<String, Integer> army = new TreeMap<>();
        for (GameSave.Unit unit : save.units) {
            army.merge(Unit.valueOf(unit.type).displayName, 1, Integer::sum);
        }
        addCountRows(report.units, army);
        Map<String, Integer> queued = new TreeMap<>();
        for (GameSave.ConstructionOrder order : save.constructionOrders) {
            queued.merge(BuildingType.valueOf(order.type).displayName, 1, Integer::sum);
        }
        for (GameSave.UnitTrainingOrder order : save.unitTrainingOrders) {
            queued.merge(Unit.valueOf(order.type).displayName, Math.max(1, order.queuedCount), Integer::sum);
        }
        addCountRows(report.production, queued);
        report.score.add(new ReportBuilder.Row("Total score", Long.toString(entry.getTotalPoints()), "Run score plus end bonus."));
        report.score.add(new ReportBuilder.Row("Run score", Long.toString(entry.getCombatPoints()), "Points for the waves reached and the enemies killed."));
        report.score.add(new ReportBuilder.Row("Waves", Long.toString(entry.wavePoints), "1000 points per wave reached."));
        report.score.add(new ReportBuilder.Row("Kills", Long.toString(entry.killPoints), "10 points per kill times the enemy's base cost."));
        report.score.add(new ReportBuilder.Row("End bonus", Long.toString(entry.getEconomyPoints()), "Points for what was left at the end."));
        report.score.add(new ReportBuilder.Row("Gold", Long.toString(entry.goldPoints), "1 point per gold."));
        report.score.add(new ReportBuilder.Row("Resources", Long.toString(entry.resourcePoints), "2 points per stored scrap, iron, oil and concrete."));
        report.score.add(new ReportBuilder.Row("Structures", Long.toString(entry.buildingPoints), "Standing buildings by cost, 25 % more per level."));
        report.score.add(new ReportBuilder.Row("Army", Long.toString(entry.unitPoints), "Surviving units by cost, 25 % more per rank."));
        report.score.add(new ReportBuilder.Row("Production", Long.toString(entry.productionPoints), "Paid production still queued."));
        return report;
    }

    private static void addCountRows(List<ReportBuilder.Row> rows, Map<String, Integer> counts) {
        for (Map.Entry<String, Integer> count : counts.entrySet()) {
            rows.add(new ReportBuilder.Row(count.getKey(), Integer.toString(count.getValue())));
        }
    }
}
