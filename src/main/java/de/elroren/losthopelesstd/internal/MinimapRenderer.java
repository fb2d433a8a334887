/*
 * Draws small 3D model previews into UI rectangles: building and unit slots, build and training
 * entries, enemy groups, a selected enemy, shown heroes and placed slots. For each preview it
 * switches the GL viewport and scissor to that rectangle, clears depth there, aims a fixed camera
 * at the model and renders it through the TintedModelBatch. HitTester decides which slots exist
 * and gives their bounds, which become screen rectangles through the shared viewport object.
 * renderOverlays and renderSlotOverlays both end by turning scissoring off and restoring the
 * full-screen viewport; the depth test they turn on stays on.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class MinimapRenderer {

    /**
     * Preview models for one type: a main model, an optional overlay drawn with it in the same
     * camera pass, and the height the camera looks at.
     */
    public static final class ViewEntry {
        private final ModelInstance mainModel;
        private final ModelInstance overlayModel;
        final float lookHeight;

        public ViewEntry(ModelInstance mainModel, ModelInstance overlayModel, float lookHeight) {
            this.mainModel = mainModel;
            this.overlayModel = overlayModel;
            this.lookHeight = lookHeight;
        }

        final void renderModels(TintedModelBatch batch, Environment environment) {
            batch.render(mainModel, environment);
            if (overlayModel != null) {
                batch.render(overlayModel, environment);
            }
        }
    }

    /**
     * Lookup tables that other code fills; a type with no entry gets no preview.
     */
    public final Map<BuildingType, ViewEntry> buildingModels = new EnumMap<>(BuildingType.class);
    public final Map<Unit, ViewEntry> unitModels = new EnumMap<>(Unit.class);
    /**
     * In this class it is read only for the shown heroes, keyed by hero type.
     */
    public final Map<Unit, ViewEntry> unitOverlayModels = new EnumMap<>(Unit.class);
    public final Map<EnemyType, ViewEntry> enemyModels = new EnumMap<>(EnemyType.class);

    /**
     * A single camera is reused for every preview, and setupCamera resets it each time.
     */
    private final PerspectiveCamera camera = new PerspectiveCamera(34f, 1f, 1f);
    public final Environment environment = new Environment();
    /**
     * Passed to toScreenRect for each preview and reused across all of them.
     */
    private final Rectangle viewport = new Rectangle();

    public void renderOverlays(
        TintedModelBatch modelBatch,
        HitTester layout,
        List<UnitStats> cards,
        BuildSummary buildSummary,
        UnitSummary unitSummary,
        Spawn[] trainingQueue
    ) {
        // Returns early when both the building and unit tables are empty, so nothing is drawn, not
        // even enemy or hero previews.
        if (buildingModels.isEmpty() && unitModels.isEmpty()) {
            return;
        }
        // The screen size is read first so the full viewport can be restored at the end.
        int screenWidth = Gdx.graphics.getWidth();
        int screenHeight = Gdx.graphics.getHeight();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

        for (BuildingType type : BuildingType.values()) {
            if (!layout.hasBuildingSlot(type)) {
                continue;
            }
            ViewEntry entry = buildingModels.get(type);
            if (entry == null) {
                continue;
            }
            renderEntry(layout.toScreenRect(layout.buildingSlotBounds(type), viewport), modelBatch, entry);
        }
        for (Unit type : Unit.values()) {
            if (!layout.hasUnitSlot(type, cards)) {
                continue;
            }
            ViewEntry entry = unitModels.get(type);
            if (entry == null) {
                continue;
            }
            renderEntry(layout.toScreenRect(layout.unitSlotBounds(type, cards), viewport), modelBatch, entry);
        }
        // Build entries use unit models, looked up by each entry's type.
        for (int i = 0; buildSummary != null && i < buildSummary.entries.length; i++) {
            if (!layout.hasBuildEntry(buildSummary, i)) {
                continue;
            }
            ViewEntry entry = unitModels.get(buildSummary.entries[i].type);
            if (entry == null) {
                continue;
            }
            renderEntry(layout.toScreenRect(layout.buildEntryBounds(buildSummary, i), viewport), modelBatch, entry);
        }
        // A null trainingQueue array counts as empty. Spawns without an owner use the unit model for
        // their kind; the rest use the owner's building model.
        for (Spawn spawn : trainingQueue == null ? new Spawn[0] : trainingQueue) {
            ViewEntry entry = spawn.owner == null ? unitModels.get(spawn.kind) : buildingModels.get(spawn.owner);
            if (entry == null) {
                continue;
            }
            Rectangle rect = layout.toScreenRect(layout.spawnSlotBounds(spawn.column), viewport);
            // Rectangles that round to zero width or height are skipped rather than drawn into an
            // empty viewport.
            if (Math.round(rect.width) <= 0 || Math.round(rect.height) <= 0) {
                continue;
            }
            renderEntry(rect, modelBatch, entry);
        }
        for (int i = 0; unitSummary != null && i < unitSummary.groups.length; i++) {
            Rectangle rect = layout.toScreenRect(layout.unitGroupBounds(unitSummary, i), viewport);
            if (rect.width <= 0f || rect.height <= 0f) {
                continue;
            }
            ViewEntry entry = enemyModels.get(unitSummary.groups[i].type);
            if (entry == null) {
                continue;
            }
            renderEntry(rect, modelBatch, entry);
        }
        if (layout.selectedEnemy != null) {
            ViewEntry entry = enemyModels.get(layout.selectedEnemy);
            if (entry != null) {
                renderEntry(layout.toScreenRect(layout.selectedEnemyBounds(), viewport), modelBatch, entry);
            }
        }
        for (int i = 0; i < layout.shownHeroes.length; i++) {
            ViewEntry entry = unitOverlayModels.get(layout.shownHeroes[i].type);
            if (entry == null) {
                continue;
            }
            Rectangle rect = layout.toScreenRect(layout.shownHeroBounds(i), viewport);
            if (Math.round(rect.width) <= 0 || Math.round(rect.height) <= 0) {
                continue;
            }
            renderEntry(rect, modelBatch, entry);
        }
        // Placed slots are drawn last, while the same GL state is still active.
        renderSlots(modelBatch, layout);

        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glViewport(0, 0, screenWidth, screenHeight);
    }

    public void renderSlotOverlays(TintedModelBatch modelBatch, HitTester layout) {
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

        renderSlots(modelBatch, layout);

        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    private void renderSlots(TintedModelBatch modelBatch, HitTester layout) {
        for (int i = 0; i < layout.slots.count(); i++) {
            BuildingType type = layout.slotBuilding(i);
            if (type == null) {
                continue;
            }
            ViewEntry entry = buildingModels.get(type);
            if (entry == null) {
                continue;
            }
            Rectangle cell = layout.toScreenRect(layout.slotBounds(i), viewport);
            if (Math.round(cell.width) <= 0 || Math.round(cell.height) <= 0) {
                continue;
            }
            renderEntry(cell, modelBatch, entry);
        }
    }

    private void renderEntry(Rectangle cell, TintedModelBatch modelBatch, ViewEntry entry) {
        int renderX = Math.round(cell.x);
        int renderY = Math.round(cell.y);
        int renderWidth = Math.round(cell.width);
        int renderHeight = Math.round(cell.height);
        // The viewport decides where the preview is mapped; the scissor limits the depth clear to
        // this rectangle, so earlier previews and the rest of the screen keep their depth. Colour
        // is not cleared, so the model is drawn over what is already there.
        HdpiUtils.glViewport(renderX, renderY, renderWidth, renderHeight);
        HdpiUtils.glScissor(renderX, renderY, renderWidth, renderHeight);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        // Passing the rounded pixel size keeps the camera's aspect ratio equal to the rectangle's.
        setupCamera(renderWidth, renderHeight, entry.lookHeight);
        modelBatch.begin(camera);
        entry.renderModels(modelBatch, environment);
        modelBatch.end();
    }

    private void setupCamera(int viewportWidth, int viewportHeight, float lookHeight) {
        camera.viewportWidth = viewportWidth;
        camera.viewportHeight = viewportHeight;
        // A fixed eye position looking toward the origin frames every model from the same angle,
        // and only the look height changes per entry; anything nearer than 0.05 or farther than 10
        // is clipped.
        camera.position.set(1.35f, 1.15f, 1.75f);
        camera.up.set(Vector3.Y);
        camera.lookAt(0f, lookHeight, 0f);
        camera.near = 0.05f;
        camera.far = 10f;
        camera.update();
    }
}
