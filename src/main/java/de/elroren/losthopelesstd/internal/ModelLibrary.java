/*
 * Builds the 3D models the game draws and keeps them in one place, so that callers can look models
 * up by tile, building level, enemy, unit, turret or resource. createBaseModels first makes simple
 * box, cylinder and sphere placeholders, plus a few hand-built composite models. Later steps
 * replace each placeholder with a voxel model whenever its .vox file exists and loads.
 * registerModelLoads queues all of this work as named steps on a LoadingSteps object, and the
 * order of those steps matters because later steps read fields that earlier ones set. loadVox
 * caches every path it tries, trackModel records every model that is created or loaded, and
 * getSharedModel caches each merged model per source. The public getters clamp out-of-range
 * indices and fall back to a default model when a slot or map entry is empty.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ModelLibrary {
    /**
     * The colour that addEmissiveGlow pulls greyish materials toward: a light blue-grey with red
     * below green and blue.
     */
    private static final Color neutralTint = new Color(0.52f, 0.57f, 0.6f, 1f);

    /**
     * Every model built or loaded here is added through trackModel. Insertion order is kept, and
     * adding the same model twice has no effect.
     */
    public final Set<Model> loadedModels = new LinkedHashSet<>();
    /**
     * A path that maps to null was already tried and found missing or failing, so it is not read
     * again. containsKey is what tells such an entry apart from a path that was never tried.
     */
    public final Map<String, VoxModelLoader.VoxModel> voxCache = new HashMap<>();
    /**
     * Maps each source model to the result of ModelMerger.merge. That result may be the source
     * model itself.
     */
    public final Map<Model, Model> mergedModels = new HashMap<>();
    /**
     * Records the models that addEmissiveGlow has already changed, so that the colour shift is
     * never applied to the same model twice.
     */
    public final Set<Model> shadedModels = new LinkedHashSet<>();
    private final ModelBuilder modelBuilder = new ModelBuilder();
    private final VoxModelLoader voxLoader = new VoxModelLoader();
    private final Map<EnemyType, EnemyProfile> enemyStats = new EnumMap<>(EnemyType.class);
    private final Map<TurretType, VoxelModelSet> turretModelSets = new EnumMap<>(TurretType.class);
    private final Map<Resource, Model> resourceModels = new EnumMap<>(Resource.class);
    private final Map<Unit, Model> unitModels = new EnumMap<>(Unit.class);
    private final Map<Unit, UnitModel> unitStats = new EnumMap<>(Unit.class);
    /**
     * The level arrays have four slots, but clampTowerLevel and clampExtractorLevel keep every
     * read inside indices 1 to 3. Slot 0 is never filled or read.
     */
    private Model[] towerLevelModels = new Model[4];
    private float[] towerLevelOffsets = new float[4];
    private float[] towerLevelHeights = new float[4];
    private Model[] extractorLevelModels = new Model[4];
    private float[] extractorLevelOffsets = new float[4];
    /**
     * The tile arrays have 16 slots, indexed 0 to 15 by the pattern number in the file name.
     * pickModel clamps any requested index into that range.
     */
    private Model[] platformModels = new Model[16];
    private Model[] bridgeModels = new Model[16];
    /**
     * Unlike the other tile arrays, this one is never pre-filled. Only slots 3, 6, 9 and 12 can
     * ever hold a model, and only when the matching corner file loads.
     */
    private final Model[] bridgeCornerModels = new Model[16];
    private Model[] spawnModels = new Model[16];
    private Model platformModel;
    private Model bridgeModel;
    private Model spawnModel;
    public Model hqPadModel;
    public Model hqModel;
    public Model wreckModel;
    public Model radarModel;
    public Model elevatorModel;
    public Model searchlightModel;
    public Model towerModel;
    private Model towerBarrelModel;
    public Model extractorModel;
    public Model barracksModel;
    public Model weaponsFactoryModel;
    public Model hangarModel;
    public Model commandPostModel;
    public Model infantryCommandModel;
    public Model vehicleCommandModel;
    public Model powerPlantModel;
    public Model heroCommandModel;
    public Model gunshipBaseModel;
    public Model gunshipModel;
    public Model lootCrateModel;
    private Model defaultEnemyModel;
    private Model defaultUnitModel;
    private Model shellModel;
    public Model molotovModel;
    public Model enemyBombModel;
    public Model siegeShellModel;
    public Model attackSparkModel;
    public Model greenMarkerModel;
    public Model redMarkerModel;
    /**
     * These offsets and heights start at the placeholder values. The loaders set most of them to
     * 0, or to the voxel depth, when a .vox file replaces the placeholder.
     */
    public float hqOffset = 0.50f;
    public float hqHeight = 0.90f;
    public float towerOffset = 0.36f;
    private float towerHeight = 0.82f;
    public float extractorOffset = 0.0f;
    public float barracksOffset = 0.0f;
    public float weaponsFactoryOffset = 0.0f;
    public float commandPostOffset = 0.0f;
    public float powerPlantOffset = 0.0f;
    public float lootCrateOffset = 0.18f;
    private float enemyDefaultOffset = 0.33f;
    private float enemyDefaultScale = 0.64f;
    private boolean enemyDefaultDamageTint = true;
    public float tileOffset = 0.0f;

    /**
     * Queues every loading step onto steps and does no loading itself. The steps depend on one
     * another in order: the placeholders must exist before the loaders replace them, EFFECTS reads
     * hqModel after BUILDINGS may have swapped it, and WEAPONS reads towerBarrelModel and
     * towerHeight. The last step clears voxCache, after which any path would be read from disk
     * again.
     */
    public void registerModelLoads(LoadingSteps steps) {
        steps.add("MODEL BASES", this::createBaseModels);
        // A LinkedHashSet removes duplicate paths, for example two enemy types that share one
        // file, while keeping the registration order. Each file is therefore preloaded once.
        Set<String> vox = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            vox.add(String.format(Locale.ROOT, "models/tiles/platform_%02d.vox", i));
            vox.add(String.format(Locale.ROOT, "models/tiles/bridge_%02d.vox", i));
            vox.add(String.format(Locale.ROOT, "models/tiles/spawn_%02d.vox", i));
        }
        // Only these four corner indices are ever requested. loadPlatforms loads the same four.
        for (int i : new int[]{3, 6, 9, 12}) {
            vox.add(String.format(Locale.ROOT, "models/tiles/bridge_corner_%02d.vox", i));
        }
        vox.addAll(Arrays.asList(
            "models/tiles/hq_00.vox",
            "models/buildings/hq.vox",
            "models/buildings/hq_radar.vox",
            "models/buildings/hq_elevator.vox",
            "models/buildings/hq_searchlight.vox",
            "models/buildings/towers/tower.vox",
            "models/buildings/towers/tower_barrel.vox",
            "models/buildings/extractor.vox",
            "models/buildings/barracks.vox",
            "models/buildings/weapons_factory.vox",
            "models/buildings/command_post.vox",
            "models/buildings/power_plant.vox",
            "models/buildings/hero_command.vox",
            "models/items/loot_crate.vox",
            "models/projectiles/molotov.vox",
            "models/effects/attack_spark.vox",
            "models/projectiles/enemy_bomb.vox",
            "models/projectiles/siege_shell.vox"
        ));
        for (int level = 1; level <= 3; level++) {
            vox.add(String.format(Locale.ROOT, "models/buildings/towers/tower_level_%d.vox", level));
        }
        for (int level = 2; level <= 3; level++) {
            vox.add(String.format(Locale.ROOT, "models/buildings/extractor_level_%d.vox", level));
        }
        for (Resource resource : Resource.values()) {
            vox.add(resource.modelPath);
        }
        for (EnemyType type : EnemyType.values()) {
            vox.add(type.modelPath);
            for (BodyPart part : BodyPart.values()) {
                vox.add(type.partPath(part));
            }
        }
        for (Unit unit : Unit.values()) {
            vox.add(unit.modelPath);
            for (ModelPart part : ModelPart.values()) {
                vox.add(unit.modelPathFor(part));
            }
        }
        for (TurretType type : TurretType.values()) {
            vox.add(type.barrelModelPath);
            for (int level = 1; level <= 3; level++) {
                vox.add(type.tierModelPath(level));
            }
        }
        // Each path becomes its own step, which spreads the file reads across the loading
        // sequence. Because loadVox caches results, including null for missing files, the later
        // steps that ask for the same paths are answered from the cache.
        for (String path : vox) {
            steps.add("MODELS", () -> this.loadVox(path));
        }
        steps.add("PLATFORMS", this::loadPlatforms);
        steps.add("RESOURCES", this::loadResources);
        steps.add("BUILDINGS", this::loadBuildingModels);
        steps.add("EFFECTS", () -> {
            // The wreck is sized to the HQ model as it stands at this point, which is the voxel HQ
            // if hq.vox loaded and the placeholder cylinder otherwise.
            BoundingBox hqBounds = this.hqModel.calculateBoundingBox(new BoundingBox());
            float width = Math.max(0.1f, hqBounds.getWidth());
            float depth = Math.max(0.1f, hqBounds.getDepth());
            // The wreck's height is 30% of the HQ height, but it is capped at 30% of the narrower
            // footprint side and never drops below 0.04. For the placeholder cylinder (0.58 × 0.90
            // × 0.58), that gives min(0.27, 0.174) = 0.174.
            float height = Math.max(0.04f, Math.min(hqBounds.getHeight() * 0.3f, Math.min(width, depth) * 0.3f));
            // Every wreck part goes through this scaling, so the box coordinates below, which lie
            // roughly within ±0.5, stretch to the HQ's footprint and the reduced height.
            Matrix4 scale = new Matrix4().setToScaling(width, height, depth);
            ModelBuilder wreckBuilder = new ModelBuilder();
            wreckBuilder.begin();
            MeshPartBuilder foundation = TransformedShapeFactory.createPartWithTransform(wreckBuilder, scale, "wreck-foundation", "303033", "000000");
            for (int gx = 0; gx < 9; gx++) {
                for (int gz = 0; gz < 9; gz++) {
                    // The noise value is a fixed pattern of cell coordinates, so the wreck looks
                    // the same every time. For example, the cell at gx=0, gz=1 gives 11, a border
                    // value of at least 5, so it is kept. The cell at gx=0, gz=0 gives 0, so it is
                    // dropped.
                    int noise = (gx * 17 + gz * 11) % 13;
                    boolean center = gx >= 3 && gx <= 5 && gz >= 3 && gz <= 5;
                    boolean border = gx == 0 || gx == 8 || gz == 0 || gz == 8;
                    // keep the middle open and thin out the outer ring
                    if (!center && (!border || noise >= 5)) {
                        // The rubble height steps by noise % 3, giving 0.08, 0.105 or 0.13.
                        // Centring the box at half its height makes each block stand on y=0, and
                        // the cells sit 0.1 apart from -0.4 to 0.4.
                        float rubbleHeight = 0.08f + noise % 3 * 0.025f;
                        TransformedShapeFactory.addBox(foundation, (gx - 4) * 0.1f, rubbleHeight * 0.5f, (gz - 4) * 0.1f, 0.096f, rubbleHeight, 0.096f);
                    }
                }
            }
            MeshPartBuilder charred = TransformedShapeFactory.createPartWithTransform(wreckBuilder, scale, "wreck-char", "15171a", "000000");
            TransformedShapeFactory.addBox(charred, 0.0f, 0.025f, 0.0f, 0.34f, 0.05f, 0.32f);
            TransformedShapeFactory.addBox(charred, -0.27f, 0.19f, -0.23f, 0.22f, 0.22f, 0.13f);
            TransformedShapeFactory.addBox(charred, -0.30f, 0.33f, -0.25f, 0.10f, 0.10f, 0.09f);
            TransformedShapeFactory.addBox(charred, 0.26f, 0.15f, 0.21f, 0.24f, 0.18f, 0.14f);
            TransformedShapeFactory.addBox(charred, 0.33f, 0.26f, 0.23f, 0.10f, 0.08f, 0.10f);
            TransformedShapeFactory.addBox(charred, -0.10f, 0.15f, 0.31f, 0.18f, 0.14f, 0.11f);
            TransformedShapeFactory.addBox(charred, 0.14f, 0.21f, -0.29f, 0.16f, 0.26f, 0.12f);
            MeshPartBuilder metal = TransformedShapeFactory.createPartWithTransform(wreckBuilder, scale, "wreck-metal", "414348", "000000");
            for (int i = 0; i < 22; i++) {
                // The column and row scatter the 22 debris pieces over an 11 × 11 grid with 0.084
                // spacing. For example, i=0 gives column 2 and row 0, so x=-0.252 and z=-0.42. i=3
                // gives column 1 and row (15+1)%11 = 5, so z=0. The y value puts each piece's
                // bottom at 0.06.
                int col = (i * 7 + 2) % 11;
                int row = (i * 5 + i / 3) % 11;
                float debrisHeight = 0.06f + i % 4 * 0.035f;
                TransformedShapeFactory.addBox(metal, (col - 5) * 0.084f, 0.06f + debrisHeight * 0.5f, (row - 5) * 0.084f, 0.045f + i % 3 * 0.016f, debrisHeight, 0.05f + i % 2 * 0.028f);
            }
            TransformedShapeFactory.addBox(metal, -0.26f, 0.19f, 0.06f, 0.27f, 0.055f, 0.12f);
            TransformedShapeFactory.addBox(metal, 0.22f, 0.14f, -0.06f, 0.16f, 0.05f, 0.23f);
            TransformedShapeFactory.addBox(metal, -0.23f, 0.39f, -0.22f, 0.035f, 0.42f, 0.035f);
            TransformedShapeFactory.addBox(metal, -0.21f, 0.61f, -0.22f, 0.07f, 0.04f, 0.035f);
            // Each of the six boxes moves up and along both x and z by a fixed step, which
            // produces a rising diagonal chain of plates.
            for (int i = 0; i < 6; i++) {
                TransformedShapeFactory.addBox(metal, -0.13f + i * 0.052f, 0.16f + i * 0.018f, 0.03f + i * 0.042f, 0.07f, 0.035f, 0.06f);
            }
            TransformedShapeFactory.addBox(metal, 0.13f, 0.27f, 0.24f, 0.16f, 0.025f, 0.035f);
            TransformedShapeFactory.addBox(metal, 0.08f, 0.25f, 0.30f, 0.15f, 0.025f, 0.035f);
            MeshPartBuilder paint = TransformedShapeFactory.createPartWithTransform(wreckBuilder, scale, "wreck-scorched-paint", "49302a", "000000");
            TransformedShapeFactory.addBox(paint, -0.27f, 0.31f, -0.23f, 0.19f, 0.025f, 0.10f);
            TransformedShapeFactory.addBox(paint, 0.24f, 0.25f, 0.20f, 0.13f, 0.025f, 0.12f);
            TransformedShapeFactory.addBox(paint, -0.11f, 0.23f, 0.31f, 0.14f, 0.02f, 0.09f);
            MeshPartBuilder embers = TransformedShapeFactory.createPartWithTransform(wreckBuilder, scale, "wreck-embers", "9c3b16", "421405");
            TransformedShapeFactory.addBox(embers, -0.08f, 0.058f, -0.08f, 0.035f, 0.012f, 0.025f);
            TransformedShapeFactory.addBox(embers, 0.06f, 0.059f, 0.03f, 0.025f, 0.014f, 0.04f);
            TransformedShapeFactory.addBox(embers, 0.11f, 0.058f, -0.09f, 0.04f, 0.012f, 0.02f);
            TransformedShapeFactory.addBox(embers, -0.20f, 0.135f, 0.20f, 0.022f, 0.012f, 0.032f);
            TransformedShapeFactory.addBox(embers, 0.27f, 0.135f, -0.23f, 0.03f, 0.012f, 0.02f);
            this.wreckModel = this.trackModel(wreckBuilder.end());
            // This path was already preloaded, so the call returns the cached result. The crate
            // replaces the placeholder box and uses the lower offset of 0.16.
            VoxModelLoader.VoxModel loot = this.loadVox("models/items/loot_crate.vox");
            if (loot != null) {
                this.lootCrateModel = this.trackModel(loot.model);
                this.lootCrateOffset = 0.16f;
            }
            // The molotov and the spark fall back to their own placeholders. The bomb and the
            // siege shell both fall back to the shared orange shell sphere.
            this.molotovModel = this.loadModelOrDefault("models/projectiles/molotov.vox", this.molotovModel);
            this.attackSparkModel = this.loadModelOrDefault("models/effects/attack_spark.vox", this.attackSparkModel);
            this.enemyBombModel = this.loadModelOrDefault("models/projectiles/enemy_bomb.vox", this.shellModel);
            this.siegeShellModel = this.loadModelOrDefault("models/projectiles/siege_shell.vox", this.shellModel);
        });
        for (EnemyType type : EnemyType.values()) {
            // One step per enemy type. Each step records an EnemyProfile for that type, so
            // getEnemyStats finds entries for every type once the ENEMIES steps have run.
            steps.add("ENEMIES", () -> {
                VoxModelLoader.VoxModel loadedModel = this.loadVox(type.modelPath);
                if (loadedModel != null) {
                    EnemyModel visual = this.buildEnemyModel(type, this.getSharedModel(loadedModel.model));
                    // The model height scales with the model depth and both body factors, with a
                    // floor of 0.16. Only the hit extents get a floor, of 0.12 each.
                    float modelHeight = Math.max(0.16f, loadedModel.depth * type.bodyWidth * type.bodyDepth);
                    // Both hit extents are scaled by bodyWidth. For example, an occupiedWidth of
                    // 0.1 with a bodyWidth of 0.8 gives 0.08, which is raised to the 0.12 floor.
                    float hitWidth = Math.max(0.12f, loadedModel.occupiedWidth * type.bodyWidth);
                    float hitDepth = Math.max(0.12f, loadedModel.occupiedDepth * type.bodyWidth);
                    float offsetX = loadedModel.centerX * type.bodyWidth;
                    float offsetZ = loadedModel.centerZ * type.bodyWidth;
                    this.enemyStats.put(type, new EnemyProfile(type, visual, type.bodyWidth, type.bodyLift, modelHeight, hitWidth, hitDepth, offsetX, offsetZ, type.damageTint));
                } else {
                    // The fallback uses the sphere model with the default lift, scale and damage-tint flag
                    // instead of the type's own values, and its centre offsets are 0.
                    EnemyModel visual = this.buildEnemyModel(type, this.defaultEnemyModel);
                    // The factor 0.5 matches the 0.50 size of the fallback sphere. A bodyWidth of
                    // 0.2 gives 0.1, which is raised to 0.12. The slot that the loaded branch
                    // fills with the model height gets 0.64 × bodyWidth here.
                    float fallbackHitSize = Math.max(0.12f, 0.5f * type.bodyWidth);
                    this.enemyStats.put(type, new EnemyProfile(type, visual, type.bodyWidth, this.enemyDefaultOffset, this.enemyDefaultScale * type.bodyWidth, fallbackHitSize, fallbackHitSize, 0.0f, 0.0f, this.enemyDefaultDamageTint));
                }
            });
        }
        steps.add("UNITS", () -> {
            // Empties both unit maps before the per-unit steps refill them, so no entry is left
            // over from an earlier run of these steps.
            this.unitModels.clear();
            this.unitStats.clear();
        });
        for (Unit unit : Unit.values()) {
            steps.add("UNITS", () -> {
                VoxModelLoader.VoxModel loadedModel = this.loadVox(unit.modelPath);
                // A missing unit file leaves the unit drawn as the placeholder box. Its palette is
                // then taken from that box's single diffuse colour.
                Model sharedUnitModel = loadedModel == null ? this.defaultUnitModel : this.getSharedModel(loadedModel.model);
                this.unitModels.put(unit, sharedUnitModel);
                UnitModel visual = new UnitModel(sharedUnitModel);
                List<Color> colors = new ArrayList<>();
                collectPalette(colors, sharedUnitModel);
                for (ModelPart part : ModelPart.values()) {
                    VoxModelLoader.VoxModel partModel = this.loadVox(unit.modelPathFor(part));
                    if (partModel != null) {
                        Model sharedPartModel = this.getSharedModel(partModel.model);
                        // The part's bounds are recorded even when no merged part model is stored,
                        // so bindings can hold parts that are missing from parts.
                        Bounds bounds = new Bounds(partModel);
                        if (sharedPartModel != null) {
                            visual.parts.put(part, sharedPartModel);
                        }
                        visual.bindings.put(part, bounds);
                        collectPalette(colors, partModel.model);
                    }
                }
                // Each tint becomes a new Color copied from the collected palette, so the tints
                // array shares no Color instances with the palette list. The palette holds at most
                // 16 entries.
                visual.tints = colors.toArray(new Color[0]);
                if (visual.tints == null || visual.tints.length == 0) {
                    visual.tints = new Color[0];
                } else {
                    visual.tints = new Color[visual.tints.length];
                    for (int j = 0; j < visual.tints.length; j++) {
                        visual.tints[j] = new Color(colors.get(j));
                    }
                }
                this.unitStats.put(unit, visual);
            });
        }
        // towerBarrelModel is the fallback barrel for every turret type, so it gets the same
        // grey-to-neutral shading here that loadShadedOrDefault applies to loaded barrels.
        steps.add("WEAPONS", () -> this.addEmissiveGlow(this.towerBarrelModel));
        for (TurretType type : TurretType.values()) {
            steps.add("WEAPONS", () -> {
                Model barrel = this.loadShadedOrDefault(type.barrelModelPath, this.towerBarrelModel);
                Model[] models = new Model[4];
                for (int level = 1; level <= 3; level++) {
                    // Each missing tier inherits the model below it, and tier 1 inherits the
                    // barrel. If only tier 2 exists, for example, then level 1 is the barrel and
                    // levels 2 and 3 are both the tier-2 model. models[0] stays null.
                    Model fallback = level == 1 ? barrel : models[level - 1];
                    models[level] = this.loadShadedOrDefault(type.tierModelPath(level), fallback);
                }
                // The head height is the level-1 tower height that loadBuildingModels set, plus
                // the turret type's own offset.
                this.turretModelSets.put(type, new VoxelModelSet(type, models, this.towerHeight + type.headHeightOffset));
            });
        }
        // Drops the cached VoxModel entries once every consumer has run. The models stay listed in
        // loadedModels and mergedModels.
        steps.add("MODELS", this.voxCache::clear);
    }

    /**
     * Creates a placeholder for every model slot that a later step may replace. Each placeholder
     * carries only a diffuse colour, and all of them are tracked.
     */
    private void createBaseModels() {
        this.platformModel = this.trackModel(this.modelBuilder.createBox(0.94f, 0.16f, 0.94f, createDiffuseMaterial(0.09f, 0.10f, 0.10f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.bridgeModel = this.trackModel(this.modelBuilder.createBox(0.58f, 0.10f, 0.58f, createDiffuseMaterial(0.22f, 0.13f, 0.08f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.spawnModel = this.trackModel(this.modelBuilder.createBox(0.98f, 0.14f, 0.98f, createDiffuseMaterial(0.38f, 0.13f, 0.05f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.hqPadModel = this.trackModel(this.modelBuilder.createBox(1.0f, 0.18f, 1.0f, createDiffuseMaterial(0.28f, 0.05f, 0.05f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.hqModel = this.trackModel(this.modelBuilder.createCylinder(0.58f, 0.90f, 0.58f, 20, createDiffuseMaterial(0.55f, 0.07f, 0.04f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.radarModel = this.trackModel(this.modelBuilder.createBox(0.42f, 0.28f, 0.42f, createDiffuseMaterial(0.24f, 0.25f, 0.24f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.elevatorModel = this.trackModel(this.modelBuilder.createBox(0.36f, 0.34f, 0.36f, createDiffuseMaterial(0.20f, 0.19f, 0.16f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.searchlightModel = this.trackModel(this.modelBuilder.createBox(0.28f, 0.20f, 0.32f, createDiffuseMaterial(0.16f, 0.17f, 0.16f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.towerModel = this.trackModel(this.modelBuilder.createCylinder(0.58f, 0.72f, 0.58f, 18, createDiffuseMaterial(0.16f, 0.15f, 0.14f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.towerBarrelModel = this.trackModel(this.modelBuilder.createBox(0.18f, 0.16f, 0.72f, createDiffuseMaterial(0.34f, 0.19f, 0.08f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.extractorModel = this.trackModel(this.modelBuilder.createBox(0.62f, 0.52f, 0.62f, createDiffuseMaterial(0.12f, 0.11f, 0.10f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.barracksModel = this.trackModel(this.modelBuilder.createBox(0.82f, 0.48f, 0.82f, createDiffuseMaterial(0.20f, 0.19f, 0.17f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.weaponsFactoryModel = this.trackModel(this.modelBuilder.createBox(0.88f, 0.52f, 0.88f, createDiffuseMaterial(0.17f, 0.17f, 0.15f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        ModelBuilder hangarBuilder = new ModelBuilder();
        hangarBuilder.begin();
        // The hangar has no .vox replacement in this class. It is built from coloured parts, with
        // a foundation, shell, doors, gantry, markings and lights, each made as its own mesh part.
        MeshPartBuilder foundation = ShapeFactory.createPart(hangarBuilder, "foundation", "343a36", "000000");
        ShapeFactory.addBox(foundation, 0.0f, 0.08f, 0.0f, 0.96f, 0.16f, 0.94f);
        ShapeFactory.addBox(foundation, 0.0f, 0.19f, 0.0f, 0.90f, 0.08f, 0.88f);
        MeshPartBuilder hangarShell = ShapeFactory.createPart(hangarBuilder, "armored-hangar", "7e8065", "000000");
        ShapeFactory.addBox(hangarShell, 0.0f, 0.40f, -0.08f, 0.82f, 0.42f, 0.64f);
        ShapeFactory.addBox(hangarShell, -0.35f, 0.39f, 0.31f, 0.13f, 0.40f, 0.19f);
        ShapeFactory.addBox(hangarShell, 0.35f, 0.39f, 0.31f, 0.13f, 0.40f, 0.19f);
        ShapeFactory.addBox(hangarShell, 0.0f, 0.62f, -0.02f, 0.86f, 0.10f, 0.76f);
        MeshPartBuilder doors = ShapeFactory.createPart(hangarBuilder, "doors-and-vents", "202a29", "000000");
        ShapeFactory.addBox(doors, 0.0f, 0.38f, 0.252f, 0.55f, 0.34f, 0.035f);
        ShapeFactory.addBox(doors, 0.0f, 0.68f, -0.13f, 0.60f, 0.035f, 0.30f);
        ShapeFactory.addBox(doors, -0.31f, 0.74f, -0.28f, 0.12f, 0.22f, 0.12f);
        ShapeFactory.addBox(doors, 0.31f, 0.74f, -0.28f, 0.12f, 0.22f, 0.12f);
        MeshPartBuilder gantry = ShapeFactory.createPart(hangarBuilder, "gantry-and-shutters", "a3a48c", "000000");
        for (int i = 0; i < 5; i++) {
            ShapeFactory.addBox(gantry, 0.0f, 0.27f + i * 0.06f, 0.28f, 0.52f, 0.018f, 0.025f);
            ShapeFactory.addBox(gantry, -0.23f + i * 0.115f, 0.705f, -0.13f, 0.035f, 0.020f, 0.26f);
        }
        ShapeFactory.addBox(gantry, -0.39f, 0.68f, 0.27f, 0.045f, 0.24f, 0.045f);
        ShapeFactory.addBox(gantry, 0.39f, 0.68f, 0.27f, 0.045f, 0.24f, 0.045f);
        ShapeFactory.addBox(gantry, 0.0f, 0.80f, 0.27f, 0.84f, 0.05f, 0.07f);
        MeshPartBuilder markings = ShapeFactory.createPart(hangarBuilder, "safety-markings", "d4a84c", "201102");
        ShapeFactory.addBox(markings, 0.0f, 0.22f, 0.36f, 0.56f, 0.025f, 0.08f);
        ShapeFactory.addBox(markings, -0.35f, 0.59f, 0.31f, 0.14f, 0.04f, 0.20f);
        ShapeFactory.addBox(markings, 0.35f, 0.59f, 0.31f, 0.14f, 0.04f, 0.20f);
        MeshPartBuilder lights = ShapeFactory.createPart(hangarBuilder, "work-lights", "70d4dc", "23585c");
        ShapeFactory.addBox(lights, 0.0f, 0.60f, 0.37f, 0.28f, 0.03f, 0.025f);
        ShapeFactory.addBox(lights, -0.43f, 0.42f, -0.20f, 0.025f, 0.08f, 0.16f);
        ShapeFactory.addBox(lights, 0.43f, 0.42f, -0.20f, 0.025f, 0.08f, 0.16f);
        this.hangarModel = this.trackModel(hangarBuilder.end());
        this.commandPostModel = this.trackModel(this.modelBuilder.createBox(0.78f, 0.72f, 0.78f, createDiffuseMaterial(0.15f, 0.16f, 0.14f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.infantryCommandModel = this.trackModel(CommandModelFactory.createInfantryCommandModel());
        this.vehicleCommandModel = this.trackModel(CommandModelFactory.createVehicleCommandModel());
        this.powerPlantModel = this.trackModel(this.modelBuilder.createBox(0.84f, 0.68f, 0.84f, createDiffuseMaterial(0.12f, 0.13f, 0.12f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.heroCommandModel = this.trackModel(this.modelBuilder.createBox(0.90f, 1.00f, 0.90f, createDiffuseMaterial(0.25f, 0.24f, 0.19f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.gunshipBaseModel = this.trackModel(CarrierModels.buildCarrier());
        // Like the hangar, the gunship is assembled from boxes. Every loop over side places a
        // mirrored pair at +x and -x.
        ModelBuilder gunshipBuilder = new ModelBuilder();
        gunshipBuilder.begin();
        MeshPartBuilder hull = CarrierModels.createPart(gunshipBuilder, "gunship-hull", "8e9272", "000000");
        CarrierModels.addBox(hull, 0.0f, -0.025f, -0.02f, 0.19f, 0.085f, 0.48f);
        CarrierModels.addBox(hull, 0.0f, 0.025f, -0.075f, 0.14f, 0.030f, 0.25f);
        CarrierModels.addBox(hull, 0.0f, -0.025f, 0.245f, 0.13f, 0.060f, 0.14f);
        CarrierModels.addBox(hull, 0.0f, -0.035f, 0.335f, 0.075f, 0.035f, 0.09f);
        CarrierModels.addBox(hull, 0.0f, -0.025f, -0.315f, 0.075f, 0.045f, 0.14f);
        // The hull's side boxes go in before the next part starts, since parts of one vertex
        // layout share a single mesh builder.
        for (float side : new float[]{-1.0f, 1.0f}) {
            CarrierModels.addBox(hull, side * 0.14f, -0.040f, -0.100f, 0.14f, 0.025f, 0.12f);
            CarrierModels.addBox(hull, side * 0.19f, -0.040f, -0.150f, 0.10f, 0.020f, 0.10f);
            CarrierModels.addBox(hull, side * 0.075f, 0.005f, -0.310f, 0.12f, 0.020f, 0.075f);
        }
        MeshPartBuilder enginePods = CarrierModels.createPart(gunshipBuilder, "engine-pods", "3d4746", "000000");
        for (float side : new float[]{-1.0f, 1.0f}) {
            CarrierModels.addBox(enginePods, side * 0.245f, -0.045f, -0.080f, 0.10f, 0.085f, 0.26f);
            CarrierModels.addBox(enginePods, side * 0.245f, -0.040f, 0.075f, 0.07f, 0.055f, 0.07f);
            CarrierModels.addBox(enginePods, side * 0.245f, -0.045f, -0.2225f, 0.085f, 0.070f, 0.025f);
            CarrierModels.addBox(enginePods, side * 0.150f, -0.075f, 0.150f, 0.065f, 0.045f, 0.19f);
            CarrierModels.addBox(enginePods, side * 0.070f, -0.150f, -0.020f, 0.018f, 0.018f, 0.29f);
            for (float z : new float[]{-0.100f, 0.090f}) {
                CarrierModels.addBox(enginePods, side * 0.070f, -0.105f, z, 0.018f, 0.075f, 0.035f);
            }
        }
        MeshPartBuilder cockpit = CarrierModels.createPart(gunshipBuilder, "cockpit-and-lift", "79dbe3", "205a63");
        CarrierModels.addBox(cockpit, 0.0f, 0.045f, 0.105f, 0.115f, 0.035f, 0.14f);
        CarrierModels.addBox(cockpit, 0.0f, -0.020f, 0.383f, 0.035f, 0.014f, 0.008f);
        for (float side : new float[]{-1.0f, 1.0f}) {
            CarrierModels.addBox(cockpit, side * 0.245f, -0.0925f, -0.080f, 0.055f, 0.010f, 0.16f);
        }
        MeshPartBuilder rocketRacks = CarrierModels.createPart(gunshipBuilder, "rocket-racks", "d2ad68", "080500");
        for (float side : new float[]{-1.0f, 1.0f}) {
            for (float x : new float[]{-0.015f, 0.015f}) {
                CarrierModels.addBox(rocketRacks, side * 0.15f + x, -0.075f, 0.250f, 0.022f, 0.022f, 0.012f);
            }
            CarrierModels.addBox(rocketRacks, side * 0.245f, -0.045f, -0.239f, 0.055f, 0.040f, 0.008f);
        }
        this.gunshipModel = this.trackModel(gunshipBuilder.end());
        this.lootCrateModel = this.trackModel(this.modelBuilder.createBox(0.34f, 0.28f, 0.34f, createDiffuseMaterial(0.22f, 0.20f, 0.15f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.defaultEnemyModel = this.trackModel(this.modelBuilder.createSphere(0.50f, 0.50f, 0.50f, 18, 12, createDiffuseMaterial(0.62f, 0.08f, 0.05f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.defaultUnitModel = this.trackModel(this.modelBuilder.createBox(0.34f, 0.58f, 0.28f, createDiffuseMaterial(0.22f, 0.26f, 0.19f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.shellModel = this.trackModel(this.modelBuilder.createSphere(0.20f, 0.20f, 0.20f, 12, 8, createDiffuseMaterial(0.86f, 0.53f, 0.08f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.molotovModel = this.trackModel(this.modelBuilder.createBox(0.10f, 0.08f, 0.20f, createDiffuseMaterial(0.18f, 0.26f, 0.22f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.attackSparkModel = this.trackModel(this.modelBuilder.createSphere(0.18f, 0.18f, 0.18f, 10, 6, createDiffuseMaterial(0.95f, 0.46f, 0.10f, 0.86f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.greenMarkerModel = this.trackModel(this.modelBuilder.createBox(0.86f, 0.05f, 0.86f, createDiffuseMaterial(0.10f, 0.54f, 0.16f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        this.redMarkerModel = this.trackModel(this.modelBuilder.createBox(0.86f, 0.05f, 0.86f, createDiffuseMaterial(0.58f, 0.06f, 0.04f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal));
        // Filling every slot means that pickModel falls back only if it is called before this
        // method runs. loadTierModels later overwrites just the slots whose files exist.
        Arrays.fill(this.platformModels, this.platformModel);
        Arrays.fill(this.bridgeModels, this.bridgeModel);
        Arrays.fill(this.spawnModels, this.spawnModel);
        // Only these five resources get a placeholder. Any resource without an entry, and without
        // a loaded model, falls back to platformModel in getResourceModel.
        this.resourceModels.put(Resource.SCRAP, this.trackModel(this.modelBuilder.createBox(0.42f, 0.16f, 0.42f, createDiffuseMaterial(0.30f, 0.27f, 0.23f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)));
        this.resourceModels.put(Resource.IRON, this.trackModel(this.modelBuilder.createBox(0.44f, 0.18f, 0.38f, createDiffuseMaterial(0.42f, 0.36f, 0.30f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)));
        this.resourceModels.put(Resource.OIL, this.trackModel(this.modelBuilder.createCylinder(0.34f, 0.12f, 0.34f, 12, createDiffuseMaterial(0.05f, 0.05f, 0.06f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)));
        this.resourceModels.put(Resource.CONCRETE, this.trackModel(this.modelBuilder.createBox(0.48f, 0.14f, 0.48f, createDiffuseMaterial(0.40f, 0.39f, 0.35f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)));
        this.resourceModels.put(Resource.ENERGY, this.trackModel(this.modelBuilder.createBox(0.32f, 0.26f, 0.32f, createDiffuseMaterial(0.14f, 0.46f, 0.48f, 1f), VertexAttributes.Usage.Position | VertexAttributes.Usage.Normal)));
    }

    /**
     * The length is clamped to 0–15 by pickModel. For example, 20 returns slot 15 and -3 returns
     * slot 0.
     */
    public Model getPlatformModel(int length) {
        return pickModel(platformModels, length, platformModel);
    }

    public Model getBridgeModel(int length) {
        return pickModel(bridgeModels, length, bridgeModel);
    }

    /**
     * No clamping is done here. Any index outside 0–15, and any slot other than the four loaded
     * corners, returns null, and callers must handle that.
     */
    public Model getBridgeCornerModel(int length) {
        return length >= 0 && length < bridgeCornerModels.length ? bridgeCornerModels[length] : null;
    }

    public Model getSpawnModel(int length) {
        return pickModel(spawnModels, length, spawnModel);
    }

    /**
     * Falls back to the MG set. The result is null if neither entry exists, for example before the
     * WEAPONS steps run.
     */
    public VoxelModelSet getWeaponStats(TurretType type) {
        VoxelModelSet stats = turretModelSets.get(type);
        return stats == null ? turretModelSets.get(TurretType.MG) : stats;
    }

    /**
     * Matches the three filled levels (1–3) of the tower arrays. clampTowerLevel bounds its index
     * by this value.
     */
    public static int getTowerLevelCount() {
        return 3;
    }

    public static int getExtractorLevelCount() {
        return 3;
    }

    public static int getBridgeLevelCount() {
        return 3;
    }

    /**
     * A level of 0 reads as level 1, and a level of 7 reads as level 3. A null slot, which is
     * possible only before loadBuildingModels runs, falls back to towerModel.
     */
    public Model getTowerModel(int level) {
        level = clampTowerLevel(level);
        return towerLevelModels[level] == null ? towerModel : towerLevelModels[level];
    }

    public float getTowerOffset(int level) {
        return towerLevelOffsets[clampTowerLevel(level)];
    }

    /**
     * Before loadBuildingModels runs, every level height is 0, so the result is then just the
     * turret's headHeightOffset.
     */
    public float getWeaponHeight(TurretType type, int level) {
        return towerLevelHeights[clampTowerLevel(level)] + type.headHeightOffset;
    }

    public Model getExtractorModel(int level) {
        level = clampExtractorLevel(level);
        return extractorLevelModels[level] == null ? extractorModel : extractorLevelModels[level];
    }

    public float getExtractorOffset(int level) {
        return extractorLevelOffsets[clampExtractorLevel(level)];
    }

    /**
     * Unknown types fall back to the CRAWLER profile, which is itself null until the ENEMIES steps
     * have run.
     */
    public EnemyProfile getEnemyStats(EnemyType type) {
        EnemyProfile stats = enemyStats.get(type);
        return stats == null ? enemyStats.get(EnemyType.CRAWLER) : stats;
    }

    public Model getResourceModel(Resource resource) {
        return resourceModels.getOrDefault(resource, platformModel);
    }

    public Model getUnitModel(Unit unit) {
        return unitModels.getOrDefault(unit, defaultUnitModel);
    }

    /**
     * The fallback is a new, unstored UnitModel on each call, with no parts, bindings or tints
     * filled in here.
     */
    public UnitModel getUnitStats(Unit unit) {
        UnitModel stats = unitStats.get(unit);
        return stats == null ? new UnitModel(defaultUnitModel) : stats;
    }

    /**
     * Replaces the tile placeholders with voxel models where files exist. Each of the three fields
     * is then reset to whatever slot 0 now holds.
     */
    private void loadPlatforms() {
        loadTierModels("models/tiles/platform_%02d.vox", platformModels);
        loadTierModels("models/tiles/bridge_%02d.vox", bridgeModels);
        for (int i : new int[]{3, 6, 9, 12}) {
            VoxModelLoader.VoxModel cornerModel = loadVox(String.format(Locale.ROOT, "models/tiles/bridge_corner_%02d.vox", i));
            if (cornerModel != null) {
                bridgeCornerModels[i] = trackModel(cornerModel.model);
            }
        }
        loadTierModels("models/tiles/spawn_%02d.vox", spawnModels);
        VoxModelLoader.VoxModel hqPadVox = loadVox("models/tiles/hq_00.vox");
        if (hqPadVox != null) {
            hqPadModel = trackModel(hqPadVox.model);
        }
        // The arrays were pre-filled, so slot 0 holds either platform_00 or the placeholder box.
        // This also changes the default model used by getResourceModel.
        platformModel = getPlatformModel(0);
        bridgeModel = getBridgeModel(0);
        spawnModel = getSpawnModel(0);
    }

    private void loadResources() {
        for (Resource resource : Resource.values()) {
            VoxModelLoader.VoxModel m = loadVox(resource.modelPath);
            if (m != null) {
                resourceModels.put(resource, trackModel(m.model));
            }
        }
    }

    /**
     * pathPattern must take one integer. For example, i=7 with the platform pattern gives
     * models/tiles/platform_07.vox. Slots whose files are missing keep their current model.
     */
    private void loadTierModels(String pathPattern, Model[] target) {
        for (int i = 0; i < 16; i++) {
            VoxModelLoader.VoxModel m = loadVox(String.format(Locale.ROOT, pathPattern, i));
            if (m != null) {
                target[i] = trackModel(m.model);
            }
        }
    }

    /**
     * The index is clamped into 0–15 before the array is read, so no index can be out of range. A
     * null slot returns fallback.
     */
    private static Model pickModel(Model[] arr, int length, Model fallback) {
        Model p = arr[Math.max(0, Math.min(length, 15))];
        return p == null ? fallback : p;
    }

    /**
     * Only a model that actually loaded is shaded. The fallback is returned unchanged.
     */
    private Model loadShadedOrDefault(String path, Model fallback) {
        VoxModelLoader.VoxModel m = loadVox(path);
        if (m == null) {
            return fallback;
        }
        addEmissiveGlow(m.model);
        return trackModel(m.model);
    }

    // Pulls near-grey opaque materials toward a neutral tint and gives them a faint self-glow.
    private void addEmissiveGlow(Model model) {
        // add returns false for a model that is already recorded, so a second call returns at once
        // and the lerp below is not applied twice.
        if (!shadedModels.add(model)) {
            return;
        }
        for (Material material : model.materials) {
            ColorAttribute attr = (ColorAttribute) material.get(ColorAttribute.Diffuse);
            // Materials that are missing a diffuse colour, or that are translucent (alpha below
            // 0.95), are left untouched.
            if (attr == null || attr.color.a < 0.95f) {
                continue;
            }

            Color color = attr.color;
            float maxChannel = Math.max(color.r, Math.max(color.g, color.b));
            float minChannel = Math.min(color.r, Math.min(color.g, color.b));
            // The spread test, (max − min) / max, keeps greyish colours and skips strongly
            // coloured ones. For example, (0.5, 0.4, 0.45) gives 0.2 and is shaded, while (0.6,
            // 0.2, 0.1) gives 0.83 and is skipped. The max ≤ 0.0001 check skips black and avoids
            // dividing by zero.
            if (maxChannel <= 0.0001f || (maxChannel - minChannel) / maxChannel > 0.34f) {
                continue;
            }

            // Near-black colours get a weaker pull and glow. Otherwise, (0.5, 0.4, 0.45) moved 32%
            // toward the tint becomes about (0.506, 0.454, 0.498), and 8% of that gives an
            // emissive colour of about (0.040, 0.036, 0.040).
            boolean darkColor = maxChannel <= 0.04f;
            // Color.lerp changes the material's diffuse colour in place, so every user of this
            // Material sees the shift.
            color.lerp(neutralTint, darkColor ? 0.12f : 0.32f);
            float glow = darkColor ? 0.025f : 0.08f;
            float er = color.r * glow;
            float eg = color.g * glow;
            float eb = color.b * glow;

            // An existing emissive colour is only ever raised, channel by channel, and never
            // lowered.
            ColorAttribute emissive = (ColorAttribute) material.get(ColorAttribute.Emissive);
            if (emissive == null) {
                material.set(ColorAttribute.createEmissive(er, eg, eb, 1f));
            } else {
                emissive.color.r = Math.max(emissive.color.r, er);
                emissive.color.g = Math.max(emissive.color.g, eg);
                emissive.color.b = Math.max(emissive.color.b, eb);
            }
        }
    }

    /**
     * Same as loadShadedOrDefault but without the shading. The fallback is returned as is.
     */
    private Model loadModelOrDefault(String path, Model fallback) {
        VoxModelLoader.VoxModel m = loadVox(path);
        if (m == null) {
            return fallback;
        }
        return trackModel(m.model);
    }

    /**
     * Wraps the merged base model and attaches a merged model for each body part file that exists.
     * It also gathers a palette from the base model first and then from the parts, in BodyPart
     * order, up to 16 colours.
     */
    private EnemyModel buildEnemyModel(EnemyType type, Model base) {
        EnemyModel visual = new EnemyModel(base);
        List<Color> colors = new ArrayList<>();
        collectPalette(colors, base);
        for (BodyPart part : BodyPart.values()) {
            VoxModelLoader.VoxModel m = loadVox(type.partPath(part));
            if (m != null) {
                Model sharedPart = getSharedModel(m.model);
                if (sharedPart != null) {
                    visual.partModels.put(part, sharedPart);
                }
                collectPalette(colors, m.model);
            }
        }
        // Each tint is a new Color copied from the palette, so the result shares no Color instance
        // with the list.
        visual.tints = colors.toArray(new Color[0]);
        if (visual.tints == null || visual.tints.length == 0) {
            visual.tints = new Color[0];
        } else {
            visual.tints = new Color[visual.tints.length];
            for (int i = 0; i < visual.tints.length; i++) {
                visual.tints[i] = new Color(colors.get(i));
            }
        }
        return visual;
    }

    /**
     * Reads diffuse colours from the model that ModelMerger.getSource returns for m. It stops once
     * 16 colours are collected and skips colours that are almost fully transparent (alpha ≤ 0.05).
     */
    private static void collectPalette(List<Color> colors, Model m) {
        if (m == null || colors.size() >= 16) {
            return;
        }
        Model source = ModelMerger.getSource(m);
        for (int i = 0; i < source.materials.size && colors.size() < 16; i++) {
            ColorAttribute diffuse = (ColorAttribute) source.materials.get(i).get(ColorAttribute.Diffuse);
            if (diffuse != null && !(diffuse.color.a <= 0.05f)) {
                addPaletteColor(colors, diffuse.color);
            }
        }
    }

    private static void addPaletteColor(List<Color> colors, Color c) {
        // Colours whose average channel value is at most 0.015 (near black) are not added.
        if (c == null || colors.size() >= 16 || (c.r + c.g + c.b) / 3.0f <= 0.015f) {
            return;
        }
        // Channels are compared after rounding to 24 steps, so colours that differ only slightly
        // count as duplicates. For example, 0.50 and 0.52 both round to 12, but 0.53 rounds to 13.
        int cr = Math.round(c.r * 24.0f), cg = Math.round(c.g * 24.0f), cb = Math.round(c.b * 24.0f);
        for (Color color : colors) {
            if (Math.round(color.r * 24.0f) == cr && Math.round(color.g * 24.0f) == cg
                && Math.round(color.b * 24.0f) == cb) {
                return;
            }
        }
        // A copy is stored, so later changes to a material's colour, such as addEmissiveGlow's
        // lerp, do not alter the palette.
        colors.add(new Color(c));
    }

    /**
     * Replaces the building placeholders with voxel models where files exist. A replaced
     * building's offset is set to 0, since the offsets belong to the placeholders.
     */
    private void loadBuildingModels() {
        VoxModelLoader.VoxModel hqVox = loadVox("models/buildings/hq.vox");
        if (hqVox != null) {
            hqModel = trackModel(hqVox.model);
            hqOffset = 0.0f;
            // With the voxel HQ, the height is the voxel model's depth instead of the
            // placeholder's 0.90.
            hqHeight = hqVox.depth;
        }
        radarModel = loadModelOrDefault("models/buildings/hq_radar.vox", radarModel);
        elevatorModel = loadModelOrDefault("models/buildings/hq_elevator.vox", elevatorModel);
        searchlightModel = loadModelOrDefault("models/buildings/hq_searchlight.vox", searchlightModel);
        VoxModelLoader.VoxModel towerVox = loadVox("models/buildings/towers/tower.vox");
        if (towerVox != null) {
            towerModel = trackModel(towerVox.model);
            towerOffset = 0.0f;
            // A depth of 0.82 gives 0.81, while a depth of 0.3 is raised to 0.45.
            towerHeight = Math.max(0.45f, towerVox.depth - 0.01f);
        }
        // Seeding every level with the base tower means that a missing level file leaves that
        // level looking like the base tower.
        for (int level = 1; level <= 3; level++) {
            towerLevelModels[level] = towerModel;
            towerLevelOffsets[level] = towerOffset;
            towerLevelHeights[level] = towerHeight;
        }
        for (int level = 1; level <= 3; level++) {
            towerVox = loadVox(String.format(Locale.ROOT, "models/buildings/towers/tower_level_%d.vox", level));
            if (towerVox != null) {
                towerLevelModels[level] = trackModel(towerVox.model);
                towerLevelOffsets[level] = 0.0f;
                towerLevelHeights[level] = Math.max(0.45f, towerVox.depth - 0.01f);
            }
        }
        // Re-reading level 1 makes the plain tower fields match level 1. This means
        // tower_level_1.vox, if present, takes over from tower.vox, and the WEAPONS steps use its
        // height.
        towerModel = getTowerModel(1);
        towerOffset = getTowerOffset(1);
        towerHeight = towerLevelHeights[1];
        VoxModelLoader.VoxModel towerBarrelVox = loadVox("models/buildings/towers/tower_barrel.vox");
        if (towerBarrelVox != null) {
            towerBarrelModel = trackModel(towerBarrelVox.model);
        }
        VoxModelLoader.VoxModel extractorVox = loadVox("models/buildings/extractor.vox");
        if (extractorVox != null) {
            extractorModel = trackModel(extractorVox.model);
            extractorOffset = 0.0f;
        }
        for (int level = 1; level <= 3; level++) {
            extractorLevelModels[level] = extractorModel;
            extractorLevelOffsets[level] = extractorOffset;
        }
        // Only levels 2 and 3 have files, so extractor level 1 is always the base extractor that
        // the seeding loop above put there.
        for (int level = 2; level <= 3; level++) {
            extractorVox = loadVox(String.format(Locale.ROOT, "models/buildings/extractor_level_%d.vox", level));
            if (extractorVox != null) {
                extractorLevelModels[level] = trackModel(extractorVox.model);
                extractorLevelOffsets[level] = 0.0f;
            }
        }
        extractorModel = getExtractorModel(1);
        extractorOffset = getExtractorOffset(1);
        VoxModelLoader.VoxModel barracksVox = loadVox("models/buildings/barracks.vox");
        if (barracksVox != null) {
            barracksModel = trackModel(barracksVox.model);
            barracksOffset = 0.0f;
        }
        VoxModelLoader.VoxModel factoryVox = loadVox("models/buildings/weapons_factory.vox");
        if (factoryVox != null) {
            weaponsFactoryModel = trackModel(factoryVox.model);
            weaponsFactoryOffset = 0.0f;
        }
        VoxModelLoader.VoxModel commandVox = loadVox("models/buildings/command_post.vox");
        if (commandVox != null) {
            commandPostModel = trackModel(commandVox.model);
            commandPostOffset = 0.0f;
        }
        VoxModelLoader.VoxModel powerVox = loadVox("models/buildings/power_plant.vox");
        if (powerVox != null) {
            powerPlantModel = trackModel(powerVox.model);
            powerPlantOffset = 0.0f;
        }
        // The hero command building has no offset field, so only its model changes.
        VoxModelLoader.VoxModel heroVox = loadVox("models/buildings/hero_command.vox");
        if (heroVox != null) {
            heroCommandModel = trackModel(heroVox.model);
        }
    }

    /**
     * Keeps tower levels within 1 to getTowerLevelCount(). For example, 0 becomes 1 and 5 becomes
     * 3.
     */
    private static int clampTowerLevel(int level) {
        return Math.max(1, Math.min(level, getTowerLevelCount()));
    }

    private static int clampExtractorLevel(int level) {
        return Math.max(1, Math.min(level, getExtractorLevelCount()));
    }

    /**
     * Returns the cached result for a path that was tried before, even if that result is null.
     * Each path is therefore read from disk at most once until voxCache is cleared.
     */
    private VoxModelLoader.VoxModel loadVox(String path) {
        if (voxCache.containsKey(path)) {
            return voxCache.get(path);
        }
        // The null marker is stored first, so a missing file or a failed load is remembered as
        // null and is not retried.
        voxCache.put(path, null);
        FileHandle file = Gdx.files.internal(path);
        if (!file.exists()) {
            return null;
        }
        try {
            VoxModelLoader.VoxModel model = voxLoader.load(file);
            voxCache.put(path, model);
            trackModel(model.model);
            return model;
        } catch (GdxRuntimeException e) {
            Gdx.app.error("LostHopeless2", "Could not load VOX model: " + path, e);
            return null;
        }
    }

    /**
     * Merges each source model once and reuses the result. This cache is separate from voxCache
     * and is not cleared with it.
     */
    private Model getSharedModel(Model source) {
        Model merged = mergedModels.get(source);
        if (merged != null) {
            return merged;
        }
        trackModel(source);
        merged = ModelMerger.merge(source);
        // When merge returns the source itself, it is not tracked a second time. The set would
        // ignore the repeat anyway.
        if (merged != source) {
            trackModel(merged);
        }
        mergedModels.put(source, merged);
        return merged;
    }

    /**
     * Returns its argument so that it can wrap a model where the model is created or assigned.
     */
    private Model trackModel(Model model) {
        loadedModels.add(model);
        return model;
    }

    /**
     * The material carries only a diffuse colour. That is why addEmissiveGlow creates a new
     * emissive attribute for placeholder models instead of raising an existing one.
     */
    private static Material createDiffuseMaterial(float r, float g, float b, float a) {
        return new Material(ColorAttribute.createDiffuse(r, g, b, a));
    }
}
