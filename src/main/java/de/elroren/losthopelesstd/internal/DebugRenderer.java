/*
 * Draws short-lived effects as additive, depth-tested lines and camera-facing quads through one
 * ShapeRenderer. renderAll returns early when nothing would be drawn. Otherwise it sets depth test
 * with LEQUAL, no depth writes and additive blending, and draws every line-type effect in one Line
 * pass, flushing whenever the line width changes. An optional Filled pass follows, in which
 * drawQuad pushes raw triangles, and finally blending goes off, depth writes come back on and the
 * depth function returns to LESS. renderSelectionRings uses the same state only while at least one
 * stunned enemy exists. drawRing and drawQuad read and overwrite the shared scratch vectors.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.List;

public final class DebugRenderer {
    public final ShapeRenderer shapes = new ShapeRenderer();
    public final AbilityEffectRenderer abilityEffects = new AbilityEffectRenderer();
    private final Vector3 scratchStart = new Vector3();
    private final Vector3 scratchEnd = new Vector3();
    private final Vector3 scratchPos = new Vector3();
    private final Vector3 scratchDelta = new Vector3();
    private final Vector3 scratchNormal = new Vector3();
    public void renderAll(Camera camera,
                           List<Chaser> chasers,
                           List<Puff> puffs,
                           List<Tracer> tracers,
                           List<Tuft> tufts,
                           List<Segment> segments,
                           List<Ripple> ripples,
                           List<Missile> missiles,
                           List<Shell> shells) {
        // Tracers count only when one reports isHidden, since only those are drawn below; this
        // check spares an empty frame all the GL state changes.
        if (chasers.isEmpty() && puffs.isEmpty() && tufts.isEmpty() && segments.isEmpty() && ripples.isEmpty() && missiles.isEmpty() && shells.isEmpty() && !anyBeamActive(tracers)) return;

        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Depth writes are off, so overlapping glows do not cut each other out, while the depth
        // test still hides them behind scene geometry. With SRC_ALPHA, ONE blending, colors add up
        // and alpha scales brightness.
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Line);

        // Set in the chaser loop; together with the missile list it decides whether the Filled
        // pass runs.
        boolean hiddenBeams = false;
        for (Puff puff : puffs) {
            shapes.setColor(0.34f, 0.33f, 0.29f, puff.getAlpha() * 0.34f);
            // A dim line runs from the current position to the drifted target, then a colored line
            // runs from origin to target with alpha from getGlow.
            shapes.line(puff.getCurrentPos(scratchStart), puff.getDriftedTarget(scratchEnd));
            shapes.setColor(puff.red, puff.green, puff.blue, puff.getGlow() * 0.32f);
            shapes.line(puff.getOrigin(scratchStart), puff.getTarget(scratchEnd));
        }
        Gdx.gl.glLineWidth(1f);
        for (Chaser chaser : chasers) {
            hiddenBeams |= chaser.hidden;
            shapes.setColor(chaser.getRed(), chaser.getGreen(), chaser.getBlue(), 0.95f);
            shapes.line(chaser.getTailPos(scratchStart), chaser.getPosition(scratchEnd));
        }
        for (Tracer tracer : tracers) {
            // Only tracers whose isHidden is true are drawn, matching anyBeamActive.
            if (!tracer.isHidden()) continue;
            shapes.setColor(1f, 0.33f, 0.12f, 0.86f);
            shapes.line(tracer.tailPosition(scratchStart), tracer.getPosition(scratchEnd));
        }
        // Each flush before a glLineWidth call sends the buffered lines at the width set so far.
        // Puffs, chasers and tracers are all drawn at width 1.
        shapes.flush();
        Gdx.gl.glLineWidth(2.2f);
        // Tufts are drawn in three passes: a faint 12-segment main line at width 2.2, then side
        // strokes at 1.35, then brighter copies of both at 1. getPoint is read at indices 0 to 12,
        // so each tuft must supply 13 points.
        for (Tuft tuft : tufts) {
            float fade = tuft.getFade();
            float size = tuft.getThickness();
            float leaf = tuft.getFlutter();
            // Example: fade 1, thickness 0.5 and flutter 0.8 give alpha 0.38 × 0.4 = 0.152.
            shapes.setColor(0.18f, 0.72f, 1f, fade * 0.38f * size * leaf);
            for (int i = 0; i < 12; i++) {
                shapes.line(tuft.getPoint(i, scratchStart), tuft.getPoint(i + 1, scratchEnd));
            }
        }
        shapes.flush();
        Gdx.gl.glLineWidth(1.35f);
        for (Tuft tuft : tufts) {
            float fade = tuft.getFade();
            float size = tuft.getThickness();
            for (int i = 0; i < tuft.getSegmentCount(); i++) {
                // Side strokes skip segments that isVisible rejects, and each stroke has its own
                // jitter in the alpha.
                if (!tuft.isVisible(i)) continue;
                shapes.setColor(0.22f, 0.78f, 1f, fade * 0.3f * size * tuft.getJitter(i));
                shapes.line(tuft.getSegmentPoint(i, scratchStart), tuft.getLeafPoint(i, scratchEnd));
            }
        }
        shapes.flush();
        Gdx.gl.glLineWidth(1f);
        for (Tuft tuft : tufts) {
            float fade = tuft.getFade();
            float size = tuft.getThickness();
            float leaf = tuft.getFlutter();
            shapes.setColor(0.86f, 0.97f, 1f, fade * 0.58f * size * leaf);
            for (int i = 0; i < 12; i++) {
                shapes.line(tuft.getPoint(i, scratchStart), tuft.getPoint(i + 1, scratchEnd));
            }
            for (int i = 0; i < tuft.getSegmentCount(); i++) {
                if (!tuft.isVisible(i)) continue;
                shapes.setColor(0.78f, 0.96f, 1f, fade * 0.48f * size * tuft.getJitter(i));
                shapes.line(tuft.getSegmentPoint(i, scratchStart), tuft.getLeafPoint(i, scratchEnd));
            }
        }
        Gdx.gl.glLineWidth(1f);
        // Each segment is drawn twice between the same endpoints: a green glow scaled by flicker,
        // then a paler core that uses only the arc value.
        for (Segment segment : segments) {
            float brightness = segment.getArc();
            float bolt = segment.getFlicker();
            shapes.setColor(0.22f, 0.96f, 0.68f, brightness * 0.38f * bolt);
            shapes.line(segment.getStart(scratchStart), segment.getEnd(scratchEnd));
            shapes.setColor(0.78f, 1f, 0.88f, brightness * 0.62f);
            shapes.line(segment.getStart(scratchStart), segment.getEnd(scratchEnd));
        }
        for (Ripple ripple : ripples) {
            float fade = ripple.getPulse();
            // Not pulsing gives dim teal at 0.34 alpha, pulsing and steady gives orange at 0.78,
            // and pulsing but not steady gives violet at 0.85.
            if (!ripple.pulsing) shapes.setColor(0.12f, 0.58f, 0.68f, fade * 0.34f);
            else if (ripple.steady) shapes.setColor(1f, 0.54f, 0.12f, fade * 0.78f);
            else shapes.setColor(0.75f, 0.38f, 1f, fade * 0.85f);
            // Passing scratchPos works because drawRing writes only scratchStart and scratchEnd.
            drawRing(ripple.getCenter(scratchPos), ripple.getRadius());
        }
        shapes.flush();
        Gdx.gl.glLineWidth(1.8f);
        for (Shell shell : shells) {
            // A ring of radius getLobHeight plus a cross of half-length 0.14 along x and z at the
            // target, with alpha from getPulseScale.
            shell.copyTarget(scratchPos);
            shapes.setColor(1f, 0.27f, 0.055f, shell.getPulseScale());
            drawRing(scratchPos, shell.getLobHeight());
            shapes.line(scratchPos.x - 0.14f, scratchPos.y, scratchPos.z, scratchPos.x + 0.14f, scratchPos.y, scratchPos.z);
            shapes.line(scratchPos.x, scratchPos.y, scratchPos.z - 0.14f, scratchPos.x, scratchPos.y, scratchPos.z + 0.14f);
        }
        shapes.flush();
        Gdx.gl.glLineWidth(1f);
        shapes.end();

        if (!missiles.isEmpty() || hiddenBeams) {
            shapes.begin(ShapeRenderer.ShapeType.Filled);
            for (Chaser chaser : chasers) {
                if (!chaser.hidden) continue;
                chaser.getTailPos(scratchStart);
                chaser.getPosition(scratchEnd);
                scratchDelta.set(scratchEnd).sub(scratchStart);
                // The widening direction is perpendicular to both the beam and the view direction,
                // so the quad faces the camera. A beam parallel to the view makes this cross
                // product near zero, and camera.up is used instead.
                scratchNormal.set(scratchDelta).crs(camera.direction);
                if (scratchNormal.isZero(0.0001f)) scratchNormal.set(scratchDelta).crs(camera.up);
                scratchNormal.nor();
                // Three layered quads go from a dim wide outer quad to a bright narrow core, with
                // half widths 0.11, 0.045 and 0.016.
                shapes.setColor(1f, 0.32f, 0.025f, 0.28f);
                drawQuad(0.11f, 0.11f);
                shapes.setColor(1f, 0.63f, 0.1f, 0.85f);
                drawQuad(0.045f, 0.045f);
                shapes.setColor(1f, 0.95f, 0.65f, 1f);
                drawQuad(0.016f, 0.016f);
            }
            for (Missile missile : missiles) {
                missile.getStartPosition(scratchStart);
                missile.getEndPosition(scratchEnd);
                scratchDelta.set(scratchEnd).sub(scratchStart);
                // Missiles whose start and end are under 0.001 apart (squared length below 1e-6)
                // are skipped, because a zero direction cannot be normalized.
                if (scratchDelta.len2() < 1.0e-6f) continue;
                scratchNormal.set(scratchDelta).crs(camera.direction);
                if (scratchNormal.len2() < 1.0e-6f) scratchNormal.set(scratchDelta).crs(camera.up);
                scratchNormal.nor();
                // Every alpha in this missile's quads is scaled by getEasedProgress.
                float alpha = missile.getEasedProgress();
                // Phases are checked in the order four, five, two or three, one, then the
                // fallback, so a missile that reports several phases takes the first match.
                if (missile.isPhaseFour()) {
                    shapes.setColor(1f, 0.18f, 0.015f, alpha * 0.24f);
                    // halfWidth sets the start and halfHeight the end, so this quad tapers from
                    // 0.035 at the start to 1.35 at the end.
                    drawQuad(0.035f, 1.35f);
                    shapes.setColor(1f, 0.6f, 0.08f, alpha * 0.48f);
                    drawQuad(0.02f, 0.75f);
                    shapes.setColor(1f, 0.94f, 0.55f, alpha * 0.7f);
                    drawQuad(0.01f, 0.22f);
                } else if (missile.isPhaseFive()) {
                    shapes.setColor(0.32f, 0.7f, 1f, alpha * 0.32f);
                    drawQuad(0.08f, 0.08f);
                    shapes.setColor(0.74f, 0.96f, 1f, alpha * 0.9f);
                    drawQuad(0.014f, 0.014f);
                } else if (missile.isPhaseTwo() || missile.isPhaseThree()) {
                    if (missile.isPhaseTwo()) {
                        shapes.setColor(0.65f, 0.24f, 1f, alpha * 0.38f);
                        drawQuad(0.055f, 0.055f);
                        shapes.setColor(0.88f, 0.68f, 1f, alpha * 0.95f);
                        drawQuad(0.009f, 0.009f);
                    } else {
                        shapes.setColor(1f, 0.74f, 0.3f, alpha * 0.6f);
                        drawQuad(0.008f, 0.008f);
                    }
                } else if (missile.isPhaseOne()) {
                    shapes.setColor(0.06f, 0.45f, 1f, alpha * 0.24f);
                    drawQuad(0.09f, 0.09f);
                    shapes.setColor(0.15f, 0.85f, 1f, alpha * 0.8f);
                    drawQuad(0.027f, 0.027f);
                    shapes.setColor(0.8f, 1f, 1f, alpha);
                    drawQuad(0.008f, 0.008f);
                } else {
                    shapes.setColor(1f, 0.06f, 0.015f, alpha * 0.24f);
                    drawQuad(0.035f, 0.035f);
                    shapes.setColor(1f, 0.18f, 0.07f, alpha * 0.72f);
                    drawQuad(0.012f, 0.012f);
                    shapes.setColor(1f, 0.88f, 0.72f, alpha);
                    drawQuad(0.004f, 0.004f);
                }
            }
            shapes.end();
        }
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
    }
    public void renderSelectionRings(Camera camera, List<Enemy> enemies) {
        boolean active = false;
        for (Enemy enemy : enemies) {
            // Only living enemies with a positive stunTimer get a ring. GL state and begin are set
            // up at the first such enemy, so a frame without one changes no state.
            if (!enemy.alive || enemy.stunTimer <= 0f) continue;
            if (!active) {
                Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
                Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
                Gdx.gl.glDepthMask(false);
                Gdx.gl.glEnable(GL20.GL_BLEND);
                Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                shapes.setProjectionMatrix(camera.combined);
                shapes.begin(ShapeRenderer.ShapeType.Line);
                active = true;
            }
            // Alpha swings between 0.28 and 0.52 as stunTimer × 8 runs through the sine.
            float pulse = 0.4f + MathUtils.sin(enemy.stunTimer * 8f) * 0.12f;
            shapes.setColor(0.72f, 0.4f, 1f, pulse);
            // The ring sits at 55% of the enemy's top height, with radius 0.28.
            scratchPos.set(enemy.position.x, enemy.getTopHeight() * 0.55f, enemy.position.z);
            drawRing(scratchPos, 0.28f);
        }
        if (active) {
            shapes.end();
            Gdx.gl.glDisable(GL20.GL_BLEND);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDepthFunc(GL20.GL_LESS);
        }
    }
    // Two triangles from scratchStart to scratchEnd, widened along scratchNormal
    private void drawQuad(float halfWidth, float halfHeight) {
        ImmediateModeRenderer renderer = shapes.getRenderer();
        // Six vertices follow, so the renderer is flushed first when fewer than six slots remain;
        // this keeps both triangles in one batch.
        if (renderer.getMaxVertices() - renderer.getNumVertices() < 6) shapes.flush();
        // Triangles (start−w, end−h, end+h) and (start−w, end+h, start+w) share the diagonal from
        // start−w to end+h and together cover the quadrilateral.
        addBillboardVertex(renderer, scratchStart, -halfWidth);
        addBillboardVertex(renderer, scratchEnd, -halfHeight);
        addBillboardVertex(renderer, scratchEnd, halfHeight);

        addBillboardVertex(renderer, scratchStart, -halfWidth);
        addBillboardVertex(renderer, scratchEnd, halfHeight);
        addBillboardVertex(renderer, scratchStart, halfWidth);
    }
    private void addBillboardVertex(ImmediateModeRenderer renderer, Vector3 center, float normalScale) {
        // The vertex skips ShapeRenderer's own drawing calls, so its current color is passed along
        // here; it must be set before vertex, which consumes it.
        renderer.color(shapes.getColor());
        // The center is shifted by scratchNormal × normalScale, so the sign of normalScale picks
        // the side.
        renderer.vertex(center.x + scratchNormal.x * normalScale, center.y + scratchNormal.y * normalScale, center.z + scratchNormal.z * normalScale);
    }
    private static boolean anyBeamActive(List<Tracer> tracers) {
        for (Tracer tracer : tracers) if (tracer.isHidden()) return true;
        return false;
    }
    private void drawRing(Vector3 center, float radius) {
        for (int i = 0; i < 48; i++) {
            // 48 segments of 2π/48 = 7.5 degrees each; the last ends at 2π, which closes the ring
            // in the horizontal plane at center.y.
            float a0 = i / 48.0f * MathUtils.PI2;
            float a1 = (i + 1) / 48.0f * MathUtils.PI2;
            scratchStart.set(center.x + MathUtils.cos(a0) * radius, center.y, center.z + MathUtils.sin(a0) * radius);
            scratchEnd.set(center.x + MathUtils.cos(a1) * radius, center.y, center.z + MathUtils.sin(a1) * radius);
            shapes.line(scratchStart, scratchEnd);
        }
    }
}
