/*
 * Builds and draws the playing field: rebuild turns a 126 by 126 tile map into tile and resource
 * instances, places the deck, wreck and props around tile (63, 63), then bakes the tiles into
 * frustum-culled ModelCache cells. The public time field drives animate, which repositions
 * spinner, elevator, rotors and turrets; nothing here advances time. The collapsed flag switches
 * render, submit, submitOpaque and pick between the deck with its props and the wreck. dispose
 * frees the caches that rebuild made.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelCache;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the terrain tiles baked into per-cell ModelCaches, plus the HQ deck and its animated
 * props. When collapsed, the deck and props are replaced by the wreck instance and are neither
 * drawn nor picked.
 */
public final class TerrainScene {
    /**
     * One row per turret slot, added to origin: turret 0 sits 0.84 toward negative z with a base
     * yaw of 180 degrees.
     */
    private static final float[][] turretOffsets = new float[][]{{0.0F, -0.84F, 180.0F}, {-0.74F, 0.32F, -48.0F}, {0.74F, 0.32F, 48.0F}};
    /**
     * Kept after baking because submit still draws each tile's edges one by one.
     */
    private final List<ModelInstance> tiles = new ArrayList<>();
    /**
     * Only cells with a resource get an entry; findTile searches this list.
     */
    public final List<TileInstance> tileInstances = new ArrayList<>();
    /**
     * One group per 12 by 12 cell; filled by rebuildCache and emptied by dispose.
     */
    private final List<TerrainScene.BatchGroup> batches = new ArrayList<>();
    private final ModelInstance[] rotors = new ModelInstance[2];
    private final ModelInstance[] turrets = new ModelInstance[3];
    /**
     * World position of tile (63, 63); every deck, wreck and prop transform is placed relative to
     * it.
     */
    private final Vector3 origin = new Vector3();
    /**
     * Scratch target for each ray test, overwritten on every pick; callers should read the hit
     * argument instead.
     */
    public final Vector3 hitPoint = new Vector3();
    private ModelInstance deck;
    private ModelInstance wreck;
    private ModelCache deckCache;
    private ModelInstance spinner;
    private ModelInstance elevator;
    /**
     * Comes from the model library; it sets the spinner height and, through clamps, the rotor and
     * turret heights.
     */
    private float deckHeight;
    /**
     * Read by animate; rebuild resets it to zero.
     */
    public float time;
    /**
     * Written only by setLevel and not reset by rebuild.
     */
    private int turretCount;
    /**
     * rebuild clears it; while it is set, animate leaves every prop where it was.
     */
    public boolean collapsed;

    public final void rebuild(TileMap map, ModelLibrary models) {
        // Clearing first lets rebuild run again on a new map; the old caches are freed later, by
        // dispose inside rebuildCache.
        this.tiles.clear();
        this.tileInstances.clear();
        this.time = 0.0F;
        // Must be false before the animate call below, or the new props would keep identity
        // transforms.
        this.collapsed = false;

        int x;
        for(x = 0; x < 126; ++x) {
            for(int y = 0; y < 126; ++y) {
                Model model;
                // Cells without terrain use a bridge-corner model chosen by cliff mask; a null
                // model leaves the cell empty and skips its resource as well.
                if (map.hasTerrain(x, y)) {
                    model = modelFor(map, models, x, y);
                } else {
                    model = models.getBridgeCornerModel(map.getCliffMask(x, y));
                }

                if (model != null) {
                    ModelInstance instance = new ModelInstance(model);
                    // Tiles drop to height -0.05 while resources go to 0.055, 0.105 higher.
                    instance.transform.setToTranslation(TileMap.toWorld(x, y, -0.05F));
                    this.tiles.add(instance);
                    Resource resource;
                    if ((resource = map.getResource(x, y)) != null) {
                        ModelInstance resourceInstance;
                        (resourceInstance = new ModelInstance(models.getResourceModel(resource))).transform.setToTranslation(TileMap.toWorld(x, y, 0.055F));
                        this.tileInstances.add(new TileInstance(x, y, resource, resourceInstance));
                    }
                }
            }
        }

        this.deck = new ModelInstance(models.hqModel);
        this.origin.set(TileMap.toWorld(63, 63, 0.0F));
        this.deckHeight = models.hqHeight;
        // The deck takes its height from hqOffset, while the wreck takes origin's full position.
        this.deck.transform.setToTranslation(this.origin.x, models.hqOffset, this.origin.z);
        this.wreck = new ModelInstance(models.wreckModel);
        this.wreck.transform.setToTranslation(this.origin);

        BoundingBoxCache.getBounds(models.wreckModel);
        this.spinner = new ModelInstance(models.radarModel);
        this.elevator = new ModelInstance(models.elevatorModel);

        // Rotors and turrets must exist before animate runs below, since it places them; every
        // turret uses getModel(1) of the MG stats.
        for(x = 0; x < this.rotors.length; ++x) {
            this.rotors[x] = new ModelInstance(models.searchlightModel);
        }

        for(x = 0; x < this.turrets.length; ++x) {
            this.turrets[x] = new ModelInstance(models.getWeaponStats(TurretType.MG).getModel(1));
        }

        // The deck transform is final before rebuildCache bakes it; props stay live instances so
        // animate can keep moving them.
        this.animate();
        this.rebuildCache();
    }

    public final void setLevel(int level) {
        // The level only sets how many turrets are shown, from 0 to 3.
        this.turretCount = MathUtils.clamp(level, 0, 3);
        // Refreshes all prop transforms at the current time, hidden turrets included, so a raised
        // level shows them in place at once.
        this.animate();
    }

    public final void render(TintedModelBatch context, Environment environment, boolean forceDeck) {
        this.renderBatches(context, environment);
        // Tint covers the deck and its props only when forced and intact; it is reset afterwards
        // so later draws with this batch are untinted.
        context.tintEnabled = forceDeck && !this.collapsed;
        this.renderDeck(context, environment);
        context.tintEnabled = false;
    }

    private void renderBatches(TintedModelBatch context, Environment environment) {
        for (TerrainScene.BatchGroup batch : this.batches) {
            // Culls a whole cell by its merged bounds, so tiles need no test of their own.
            if (context.getCamera().frustum.boundsInFrustum(batch.bounds)) {
                context.render(batch.cache, environment);
            }
        }

    }

    private void renderDeck(TintedModelBatch context, Environment environment) {
        if (this.collapsed) {
            if (this.wreck != null && BoundingBoxCache.isInFrustum(context.getCamera(), this.wreck)) {
                context.render(this.wreck, environment);
            }
        } else {
            // The deck cache is culled by testing the deck instance it was baked from.
            if (this.deckCache != null && BoundingBoxCache.isInFrustum(context.getCamera(), this.deck)) {
                context.render(this.deckCache, environment);
            }

            // Props are drawn without culling, still under the deck's tint setting.
            this.renderProps(context, environment);
        }

    }

    /**
     * Writes the nearest hit among the deck, spinner, elevator, rotors and visible turrets into hit.
     * hit is only written on a closer hit, and hitPoint is overwritten as scratch. When collapsed,
     * nothing is tested and hit is left untouched.
     */
    public final boolean pick(Ray ray, Vector3 hit) {
        if (this.collapsed) {
            return false;
        } else {
            // Squared distances keep the same order as real ones without a square root.
            float bestD2 = Float.MAX_VALUE;
            boolean hasHit = false;
            if (this.deck != null && RayPicker.intersect(this.deck, ray, this.hitPoint)) {
                bestD2 = ray.origin.dst2(this.hitPoint);
                hit.set(this.hitPoint);
                hasHit = true;
            }

            // Each test wins only if strictly closer. Example: deck hit at 4.0, spinner at 2.25
            // replaces hit and returns 2.25; elevator at 9.0 returns 2.25 unchanged.
            float d2 = pickInstance(ray, this.spinner, hit, bestD2);
            // A hit shows as d2 falling below MAX_VALUE; once true, hasHit stays true.
            hasHit = hasHit || d2 < Float.MAX_VALUE;
            d2 = pickInstance(ray, this.elevator, hit, d2);
            hasHit = hasHit || d2 < Float.MAX_VALUE;
            ModelInstance[] rotorArray;
            int rotorCount = (rotorArray = this.rotors).length;

            int i;
            for(i = 0; i < rotorCount; ++i) {
                ModelInstance r = rotorArray[i];
                d2 = pickInstance(ray, r, hit, d2);
                hasHit = hasHit || d2 < Float.MAX_VALUE;
            }

            // Hidden turrets cannot be picked.
            for(i = 0; i < this.visibleTurretCount(); ++i) {
                d2 = pickInstance(ray, this.turrets[i], hit, d2);
                hasHit = hasHit || d2 < Float.MAX_VALUE;
            }

            return hasHit;
        }
    }

    public final void dispose() {
        // A second call finds deckCache null and batches empty, so no cache is disposed twice;
        // tile instances are kept.
        if (this.deckCache != null) {
            this.deckCache.dispose();
            this.deckCache = null;
        }

        for (TerrainScene.BatchGroup batch : this.batches) {
            batch.cache.dispose();
        }

        this.batches.clear();
    }

    private void rebuildCache() {
        // Frees the previous caches before new ones replace them.
        this.dispose();
        // LinkedHashMap keeps cells in first-seen order, so draw order follows the tile scan
        // order.
        Map<Integer, TerrainScene.BatchGroup> groups = new LinkedHashMap<>();

        for (ModelInstance instance : this.tiles) {
            addToBatch(groups, instance);
        }

        // Resources join the same cells as their tiles and are baked into one cache with them.
        for (TileInstance tileInstance : this.tileInstances) {
            addToBatch(groups, tileInstance.instance);
        }

        // The deck gets a cache of its own so renderDeck can skip it when collapsed without
        // touching the terrain cells.
        if (this.deck != null) {
            this.deckCache = new ModelCache();
            this.deckCache.begin();
            this.deckCache.add(this.deck);
            this.deckCache.end();
        }

        this.batches.addAll(groups.values());

        for (TerrainScene.BatchGroup batch : this.batches) {
            batch.cache.begin();
            batch.cache.add(batch.instances);
            batch.cache.end();
            // Instances are dropped once baked; the tiles list stays as the source for edges.
            batch.instances.clear();
        }

    }

    // Groups instances into 12x12 world-unit cells keyed by packed cell coordinates.
    private static void addToBatch(Map<Integer, TerrainScene.BatchGroup> groups, ModelInstance instance) {
        TerrainScene.BatchGroup batch;
        // val[12] and val[14] are the x and z translation. Example: x 0, z 13 give cells
        // floor(63/12) = 5 and floor(76/12) = 6, key 5 << 16 ^ 6 = 327686. Shift binds tighter
        // than & and ^, so only the z cell is masked.
        int key = MathUtils.floor((instance.transform.val[12] + 63.0F) / 12.0F) << 16 ^ MathUtils.floor((instance.transform.val[14] + 63.0F) / 12.0F) & 0xFFFF;
        (batch = groups.computeIfAbsent(key, (integer) -> new TerrainScene.BatchGroup())).instances.add(instance);
        // Grows the cell's bounds, which renderBatches uses for culling.
        BoundingBoxCache.extendBounds(instance, batch.bounds);
    }

    public final void submit(WireframeRenderer sink, boolean force) {
        for (ModelInstance tile : this.tiles) {
            sink.drawEdges(tile);
        }

        for (TileInstance tileInstance : this.tileInstances) {
            sink.drawEdges(tileInstance.instance);
        }

        // Dims only the deck and props, and only when forced and intact; tiles above were drawn
        // before the flag was set.
        sink.setDimmed(force && !this.collapsed);
        if (this.collapsed) {
            if (this.wreck != null) {
                sink.drawEdges(this.wreck);
            }
        } else {
            if (this.deck != null) {
                sink.drawEdges(this.deck);
            }

            this.submitProps(sink);
        }

        // Reset so later drawEdges calls on this sink are not dimmed.
        sink.setDimmed(false);
    }

    /**
     * Draws nothing when collapsed; the wreck gets no silhouette.
     */
    public final void submitOpaque(WireframeRenderer sink) {
        if (!this.collapsed) {
            if (this.deck != null) {
                sink.drawSilhouette(this.deck);
            }

            this.drawPropSilhouettes(sink);
        }

    }

    public final void submitTile(int x, int y, WireframeRenderer sink) {
        TileInstance instance;
        // Only resource tiles are listed, so other coordinates draw nothing; the scan is linear in
        // the resource count.
        if ((instance = this.findTile(x, y)) != null) {
            sink.drawSilhouette(instance.instance);
        }

    }

    public final void animate() {
        if (!this.collapsed) {
            // The spinner turns 26 degrees per time unit and rocks up to 2 degrees about X; at
            // time 1, yaw is 26 and roll about 1.21.
            float yaw = this.time * 26.0F;
            float roll = MathUtils.sin(this.time * 0.65F) * 2.0F;
            if (this.spinner != null) {
                // Translating before rotating turns each prop about its own origin at the placed
                // position.
                this.spinner.transform.idt().translate(this.origin.x, this.deckHeight + 0.005F, this.origin.z - 0.04F).rotate(Vector3.Y, yaw).rotate(Vector3.X, roll);
            }

            // p runs from 0 to 1, so the elevator moves between heights 0.28 and 1.10.
            float p = 0.5F + 0.5F * MathUtils.sin(this.time * 0.58F);
            if (this.elevator != null) {
                // At time 0, p is 0.5, so the elevator sits at 0.69.
                this.elevator.transform.idt().translate(this.origin.x - 1.28F, 0.28F + p * 0.82F, this.origin.z + 0.52F).rotate(Vector3.Y, 90.0F);
            }

            // The two rotors mirror each other: x of -0.52 and 0.52, base yaw of -168 and 168, and
            // opposite swing direction.
            this.animateRotor(0, -0.52F, -168.0F, 1.0F);
            this.animateRotor(1, 0.52F, 168.0F, -1.0F);

            // All three turrets are animated, visible or not.
            for(int i = 0; i < this.turrets.length; ++i) {
                this.animateTurret(i);
            }

        }
    }

    private void animateRotor(int index, float x, float baseYaw, float direction) {
        if (index >= 0 && index < this.rotors.length && this.rotors[index] != null) {
            // Swings up to 8 degrees around baseYaw; rotor 1 is phase-shifted by 1.6.
            float orbit = MathUtils.sin(this.time * 0.62F + index * 1.6F) * 8.0F * direction;
            float tilt = -2.0F + MathUtils.sin(this.time * 0.85F + index) * 1.2F;
            // Follows deckHeight - 1.37 held within 0.64 to 0.72; deckHeight 2.0 gives 0.63,
            // raised to 0.64.
            float y = Math.min(0.72F, Math.max(0.64F, this.deckHeight - 1.37F));
            this.rotors[index].transform.idt().translate(this.origin.x + x, y, this.origin.z + -0.92F).rotate(Vector3.Y, baseYaw + orbit).rotate(Vector3.X, tilt);
        }
    }

    private void animateTurret(int index) {
        if (index >= 0 && index < this.turrets.length && this.turrets[index] != null) {
            // Each row is x offset, z offset and base yaw. There must be one row per turret.
            float[] offset = turretOffsets[index];
            // Each turret sways up to 18 degrees at its own rate (0.88, 0.99, 1.10) and phase (0,
            // 1.9, 3.8), so they never move in step.
            float yaw = MathUtils.sin(this.time * (0.88F + index * 0.11F) + index * 1.9F) * 18.0F;
            // Turrets never sit lower than 0.82, even on a low deck.
            float elevate = Math.max(0.82F, this.deckHeight - 0.34F);
            // Each turret also gets a fixed -5 degree X tilt and is drawn at 0.58 of model size.
            this.turrets[index].transform.idt().translate(this.origin.x + offset[0], elevate, this.origin.z + offset[1]).rotate(Vector3.Y, offset[2] + yaw).rotate(Vector3.X, -5.0F).scale(0.58F, 0.58F, 0.58F);
        }
    }

    private void renderProps(TintedModelBatch context, Environment environment) {
        if (this.spinner != null) {
            context.render(this.spinner, environment);
        }

        if (this.elevator != null) {
            context.render(this.elevator, environment);
        }

        ModelInstance r;
        ModelInstance l;
        ModelInstance[] rotorArray;
        int rotorCount = (rotorArray = this.rotors).length;

        int i;
        for(i = 0; i < rotorCount; ++i) {
            if ((r = rotorArray[i]) != null) {
                context.render(r, environment);
            }
        }

        // Only the first visibleTurretCount turrets are drawn, so level 1 shows turret 0 alone.
        for(i = 0; i < this.visibleTurretCount(); ++i) {
            if ((l = this.turrets[i]) != null) {
                context.render(l, environment);
            }
        }

    }

    /**
     * Same props and turret limit as renderProps, drawn as edges.
     */
    private void submitProps(WireframeRenderer sink) {
        if (this.spinner != null) {
            sink.drawEdges(this.spinner);
        }

        if (this.elevator != null) {
            sink.drawEdges(this.elevator);
        }

        ModelInstance r;
        ModelInstance l;
        ModelInstance[] rotorArray;
        int rotorCount = (rotorArray = this.rotors).length;

        int i;
        for(i = 0; i < rotorCount; ++i) {
            if ((r = rotorArray[i]) != null) {
                sink.drawEdges(r);
            }
        }

        for(i = 0; i < this.visibleTurretCount(); ++i) {
            if ((l = this.turrets[i]) != null) {
                sink.drawEdges(l);
            }
        }

    }

    /**
     * Same props and turret limit again, drawn as silhouettes.
     */
    private void drawPropSilhouettes(WireframeRenderer sink) {
        if (this.spinner != null) {
            sink.drawSilhouette(this.spinner);
        }

        if (this.elevator != null) {
            sink.drawSilhouette(this.elevator);
        }

        ModelInstance r;
        ModelInstance l;
        ModelInstance[] rotorArray;
        int rotorCount = (rotorArray = this.rotors).length;

        int i;
        for(i = 0; i < rotorCount; ++i) {
            if ((r = rotorArray[i]) != null) {
                sink.drawSilhouette(r);
            }
        }

        for(i = 0; i < this.visibleTurretCount(); ++i) {
            if ((l = this.turrets[i]) != null) {
                sink.drawSilhouette(l);
            }
        }

    }

    private int visibleTurretCount() {
        // Keeps every turret loop inside the array, whatever turretCount holds.
        return MathUtils.clamp(this.turretCount, 0, this.turrets.length);
    }

    /**
     * Returns the new best squared distance and writes hit only when strictly closer; otherwise
     * returns bestD2 and leaves hit alone. A null instance counts as a miss.
     */
    private float pickInstance(Ray ray, ModelInstance instance, Vector3 hit, float bestD2) {
        if (instance != null && RayPicker.intersect(instance, ray, this.hitPoint)) {
            float d2;
            if ((d2 = ray.origin.dst2(this.hitPoint)) < bestD2) {
                hit.set(this.hitPoint);
                return d2;
            }
        }

        return bestD2;
    }

    /**
     * Returns the first match, or null for a tile that has no resource.
     */
    private TileInstance findTile(int x, int y) {
        for (TileInstance c : this.tileInstances) {
            if (c.tileX == x && c.tileY == y) {
                return c;
            }
        }

        return null;
    }

    private static Model modelFor(TileMap map, ModelLibrary models, int x, int y) {
        // The open-sides mask picks the spawn, bridge or platform variant; the HQ pad ignores it.
        int mask = map.getOpenSides(x, y);
        // Spawn wins over HQ, HQ over bridge, and any other terrain cell is a platform.
        if (map.isSpawn(x, y)) {
            return models.getSpawnModel(mask);
        } else if (TileMap.isHq(x, y)) {
            return models.hqPadModel;
        } else {
            return map.isBridge(x, y) ? models.getBridgeModel(mask) : models.getPlatformModel(mask);
        }
    }

    public static final class TileRef {
        public final int tileX;
        public final int tileY;
        public final Resource resource;
        private float height;

        public TileRef(int x, int y, Resource resource, float height) {
            this.tileX = x;
            this.tileY = y;
            this.resource = resource;
            this.height = height;
        }
    }

    static final class BatchGroup {
        final ModelCache cache = new ModelCache();
        /**
         * Starts as an inverted infinite box, so the first extend sets it to that instance's
         * bounds.
         */
        final BoundingBox bounds = (new BoundingBox()).inf();
        /**
         * Holds instances only until rebuildCache bakes them, then is cleared.
         */
        final List<ModelInstance> instances = new ArrayList<>();

        BatchGroup() {
        }
    }

    /**
     * Links a resource to its tile coordinates and its placed model instance.
     */
    public static final class TileInstance {
        public final int tileX;
        public final int tileY;
        public final Resource resource;
        public final ModelInstance instance;

        TileInstance(int x, int y, Resource resource, ModelInstance instance) {
            this.tileX = x;
            this.tileY = y;
            this.resource = resource;
            this.instance = instance;
        }
    }
}
