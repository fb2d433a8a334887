/*
 * Draws the visuals for hero special abilities in 3D with a libGDX ShapeRenderer, building every
 * filled surface from quads written straight into its immediate-mode renderer. render makes three
 * passes over the heroes. The first is an alpha-blended filled pass for the mushroom cloud and the
 * shield dome surface, the second an additive filled pass for charge markers and the main effect
 * bodies, and the third a line pass for reticles, dome wireframe, lightning and frost. Heroes that
 * report ready are skipped in the second and third passes, and the first pass draws only heroes
 * that are neither charging nor ready. Sizes, colors and fades all derive from the value
 * getOverCharge returns, called t below. The corner vectors are scratch storage that each helper
 * fills and then draws before the next helper overwrites them.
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

/**
 * Prozedurale Spezialfaehigkeiten ohne externe Effekt-Assets.
 *
 * Warnphase (alle): pulsierendes Zielmuster am Boden. Atomschlag und
 * Ionenstrahl zusaetzlich mit herabfallendem Marker.
 * Aktive Phase: Atompilz mit Feuerball, Schockwelle und Funken;
 * Ionenstrahl als Strahlenbuendel mit Blitzen; Schild als Halbkugel mit
 * Netzgitter; EMP mit Ringen, Funken und Blitzen; Feuersturm mit Flammen
 * und Glut; Whiteout mit Eissaeulen, Schneeflocken und Frostmuster.
 */
public final class AbilityEffectRenderer {

    /**
     * render calls begin and end on this renderer itself, so it must not already be inside a batch
     * when render is called, or begin throws.
     */
    public final ShapeRenderer renderer = new ShapeRenderer();
    /**
     * Horizontal axis across the view direction, recomputed by drawIonBeam before drawBeamQuad
     * reads it.
     */
    private final Vector3 beamAxis = new Vector3();
    /**
     * Scratch corners shared by drawShieldDome, drawSphere, drawAnnulus and drawBeamQuad; each
     * fills all four and calls drawQuad at once, so no call leaves data in them for another.
     */
    private final Vector3 cornerA = new Vector3();
    private final Vector3 cornerB = new Vector3();
    private final Vector3 cornerC = new Vector3();
    private final Vector3 cornerD = new Vector3();

    public void render(Camera camera, List<Hero> heroes) {
        // With no heroes the method returns before touching any GL state.
        if (heroes.isEmpty()) return;

        // LEQUAL depth testing hides effects behind geometry already in the depth buffer. Depth
        // writes are off, so overlapping translucent layers don't cut holes in each other.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);

        // Aussenhuellen (transparent), Kern- und Flammenkoerper (additiv)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Set once; the projection stays in force for all three begin calls below.
        renderer.setProjectionMatrix(camera.combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        for (Hero hero : heroes) {
            // Only heroes whose ability is running reach this pass; charging and ready heroes are
            // skipped.
            if (hero.isCharging() || hero.isReady()) continue;
            if (hero.ability == SpecialAbility.NUCLEAR_STRIKE) drawMushroomCloud(hero);
            if (hero.ability == SpecialAbility.SHIELD_DOME && hero.isShieldActive()) {
                drawShieldDome(hero, false);
            }
        }
        renderer.end();

        // Additive blending (source times alpha plus destination) makes overlapping glow layers
        // brighten instead of covering each other.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        for (Hero hero : heroes) {
            if (hero.isReady()) continue;
            // While charging, only the warning markers are drawn and the ability's effect is
            // skipped.
            if (hero.isCharging()) {
                drawChargeMarkers(hero);
                continue;
            }
            switch (hero.ability) {
                case NUCLEAR_STRIKE -> drawFireball(hero);
                case ION_BEAM -> drawIonBeam(camera, hero);
                // The shield glow uses the same green as its dome and fades with computeIntensity.
                case SHIELD_DOME -> { if (hero.isShieldActive()) drawGlowShell(hero, 0.18f, 0.95f, 0.65f, computeIntensity(hero)); }
                case EMP_PULSE -> drawEmpPulse(hero);
                case FIRESTORM -> drawMagmaShower(hero);
                case WHITEOUT -> drawWhiteout(hero);
            }
        }
        renderer.end();

        // The line pass keeps the additive blend function set before the second pass.
        renderer.begin(ShapeRenderer.ShapeType.Line);
        for (Hero hero : heroes) {
            if (hero.isReady()) continue;
            if (hero.isCharging()) {
                drawReticle(hero);
                continue;
            }
            if (hero.ability == SpecialAbility.SHIELD_DOME && hero.isShieldActive()) {
                drawShieldDome(hero, true);
            } else if (hero.ability == SpecialAbility.EMP_PULSE) {
                drawEmpLightning(hero);
            } else if (hero.ability == SpecialAbility.ION_BEAM) {
                drawIonLightning(hero);
            } else if (hero.ability == SpecialAbility.WHITEOUT) {
                drawWhiteoutFrost(hero);
            }
        }
        renderer.end();

        // Afterwards the blend function is back to standard alpha, blending is off, depth writes
        // are on and the depth function is LESS, whatever they were before render; the depth test
        // stays enabled.
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
    }

    private void drawChargeMarkers(Hero hero) {
        // Alpha rises from 0.18 at charge ratio 0 to 0.36 at ratio 1.
        applyTypeColor(hero.ability, 0.18f + hero.getChargeRatio() * 0.18f);
        float radius = hero.ability.radius;
        drawAnnulus(hero.position, 0.04f, radius, 0.045f, 0f, MathUtils.PI2);
        // The inner ring shrinks as the charge completes: with radius 4 and ratio 0.5 its outer
        // edge sits at 2, reaching zero at ratio 1.
        drawAnnulus(hero.position, 0.055f, radius * (1f - hero.getChargeRatio()), 0.055f, 0f, MathUtils.PI2);
        if (hero.ability == SpecialAbility.NUCLEAR_STRIKE || hero.ability == SpecialAbility.ION_BEAM) {
            // The falling marker starts 13.25 above ground at ratio 0 and lands at 0.25 at ratio
            // 1; at ratio 0.5 it hangs at 6.75.
            float height = 0.25f + (1f - hero.getChargeRatio()) * 13f;
            float size = hero.ability == SpecialAbility.NUCLEAR_STRIKE ? 0.12f : 0.075f;
            // box extends from z toward z minus depth, so passing z plus size centers the marker
            // on the hero in x and z.
            renderer.box(hero.position.x - size, height, hero.position.z + size, size * 2f, 0.6f, size * 2f);
        }
    }

    private void drawReticle(Hero hero) {
        Vector3 center = hero.position;
        float charge = hero.getChargeRatio();
        float radius = hero.ability.radius;
        // Alpha goes from 0.5 to 0.9 over the charge, brighter than the filled markers.
        applyTypeColor(hero.ability, 0.50f + charge * 0.40f);

        // Eight ticks spaced 45 degrees apart, each running from 0.9 of the radius to 0.2 beyond
        // it, just above the ground.
        for (int i = 0; i < 8; i++) {
            float angle = i * MathUtils.PI / 4f;
            float inner = radius * 0.9f;
            renderer.line(
                    center.x + MathUtils.cos(angle) * inner, center.y + 0.06f,
                    center.z + MathUtils.sin(angle) * inner,
                    center.x + MathUtils.cos(angle) * (radius + 0.20f), center.y + 0.06f,
                    center.z + MathUtils.sin(angle) * (radius + 0.20f));
        }

        // A short cross, 0.7 long on each axis, marks the exact center.
        renderer.line(center.x - 0.35f, center.y + 0.07f, center.z,
                center.x + 0.35f, center.y + 0.07f, center.z);
        renderer.line(center.x, center.y + 0.07f, center.z - 0.35f,
                center.x, center.y + 0.07f, center.z + 0.35f);
    }

    private void drawMushroomCloud(Hero hero) {
        float t = hero.getOverCharge();
        // growth reaches 1 at t = 0.8. fade stays 1 until t = 1.9 and falls to 0 at t = 3.0. heat
        // reaches 1 at t = 1.6 and moves the colors from fiery orange toward a dim grey smoke
        // tone.
        float growth = MathUtils.clamp(t / 0.80f, 0f, 1f);
        float fade = MathUtils.clamp((3.0f - t) / 1.1f, 0f, 1f);
        float heat = MathUtils.clamp(t / 1.60f, 0f, 1f);
        Vector3 center = hero.position;

        // Stem of five stacked ellipsoids; the top one sits at 2.95 times growth, and sin(i * 2.3)
        // gives each a small fixed sideways sway.
        for (int i = 0; i < 5; i++) {
            float y = (0.35f + i * 0.65f) * growth;
            float w = (0.48f + i * 0.06f) * growth;
            renderer.setColor(0.80f - heat * 0.57f, 0.26f - heat * 0.06f,
                    0.045f + heat * 0.14f, 0.72f * fade);
            drawSphere(center.x + MathUtils.sin(i * 2.3f) * 0.15f,
                    center.y + y, center.z, w, 0.65f * growth, w, 10, 4);
        }

        // Eight puffs ring the cap. Their circle widens by 0.16 and they rise by 0.28 per unit of
        // t, so the cloud keeps spreading after it is fully grown.
        for (int i = 0; i < 8; i++) {
            float angle = i * MathUtils.PI / 4f;
            float radius = (1.45f + t * 0.16f) * growth;
            renderer.setColor(0.92f - heat * 0.65f, 0.36f - heat * 0.12f,
                    0.055f + heat * 0.15f, 0.65f * fade);
            drawSphere(center.x + MathUtils.cos(angle) * radius,
                    center.y + (3.50f + MathUtils.sin(i * 2.1f) * 0.18f + t * 0.28f) * growth,
                    center.z + MathUtils.sin(angle) * radius,
                    1.05f * growth, 0.78f * growth, 1.05f * growth, 10, 4);
        }

        renderer.setColor(0.85f - heat * 0.61f, 0.32f - heat * 0.10f,
                0.08f + heat * 0.13f, 0.80f * fade);
        // The central cap ellipsoid covers the top of the stem and the middle of the puff ring.
        drawSphere(center.x, center.y + (3.9f + t * 0.28f) * growth, center.z,
                1.45f * growth, 0.90f * growth, 1.45f * growth, 12, 5);
    }

    private void drawFireball(Hero hero) {
        float t = hero.getOverCharge();
        // The core flash fades out completely by t = 0.65.
        float fade = Math.max(0f, 1f - t / 0.65f);
        Vector3 center = hero.position;

        // Greller Kernblitz, Feuerschockwelle und aufsteigender Flammenkoerper.
        renderer.setColor(1.0f, 0.70f, 0.25f, 0.65f * fade);
        drawSphere(center.x, center.y + 0.8f, center.z,
                0.6f + t * 2f, 0.8f + t * 1f, 0.6f + t * 2f, 12, 5);

        // The shockwave front reaches its full extent at t = 1.5. The outer ring then spans 1.4
        // times the ability radius, and both rings are fully transparent by then.
        float shock = MathUtils.clamp(t / 1.5f, 0f, 1f);
        renderer.setColor(1.0f, 0.50f, 0.12f, 0.8f * (1f - shock));
        drawAnnulus(center, 0.08f, 0.25f + shock * hero.ability.radius * 1.4f,
                0.12f + shock * 0.18f, 0f, MathUtils.PI2);
        renderer.setColor(1.0f, 0.82f, 0.45f, 0.65f * (1f - shock));
        drawAnnulus(center, 0.12f, 0.20f + shock * hero.ability.radius * 1.25f,
                0.045f, 0f, MathUtils.PI2);

        // The flame column grows fully by t = 0.8 and fades out by t = 2.2.
        float grow = MathUtils.clamp(t / 0.8f, 0f, 1f);
        float shrink = Math.max(0f, 1f - t / 2.2f);
        renderer.setColor(1.0f, 0.48f, 0.08f, 0.32f * shrink);
        drawSphere(center.x, center.y + 1.7f * grow, center.z,
                0.32f * grow, 1.65f * grow, 0.32f * grow, 8, 4);
        renderer.setColor(1.0f, 0.60f, 0.15f, 0.28f * shrink);
        drawSphere(center.x, center.y + (3.8f + t * 0.28f) * grow, center.z,
                1.75f * grow, 0.45f * grow, 1.75f * grow, 12, 4);

        // Each of the 28 sparks keeps a fixed lifetime of 1.2 to 2.7 and a fixed launch speed from
        // noise of its index. The golden-angle step of 2.39996 rad spreads their directions
        // evenly.
        for (int i = 0; i < 28; i++) {
            float life = 1.2f + noise(i) * 1.5f;
            if (t >= life) continue;
            float angle = i * 2.39996f;
            float spread = t * (1.1f + noise(i + 9) * 2.0f);
            // Ballistic height: with a noise value of 0.5 the upward speed is 4.4, giving 0.25 +
            // 4.4 - 2.5 = 2.15 at t = 1. A spark that drops below 0.1 is treated as landed and
            // skipped.
            float y = 0.25f + t * (3.4f + noise(i + 4) * 2.0f) - 2.5f * t * t;
            if (y < 0.1f) continue;
            renderer.setColor(1.0f, 0.40f + noise(i) * 0.40f, 0.09f,
                    1f - t / life);
            drawCube(center.x + MathUtils.cos(angle) * spread, center.y + y,
                    center.z + MathUtils.sin(angle) * spread,
                    0.045f + noise(i + 7) * 0.055f);
        }
    }

    private void drawIonBeam(Camera camera, Hero hero) {
        float t = hero.getOverCharge();
        // The beam fades in within about 0.083 of t, then follows computeIntensity. pulse swings
        // the widths by 9 percent.
        float intensity = computeIntensity(hero) * Math.min(1f, t * 12f);
        float pulse = 1f + MathUtils.sin(t * 25f) * 0.09f;
        Vector3 center = hero.position;

        // Up crossed with the view direction is horizontal and perpendicular to the view, so the
        // vertical beam quads face the camera. When the camera looks straight up or down the cross
        // product vanishes and camera.up is used instead.
        beamAxis.set(0f, 1f, 0f).crs(camera.direction);
        if (beamAxis.isZero(0.0001f)) beamAxis.set(camera.up);
        beamAxis.nor();

        // Four nested quads, from a wide faint blue halo to a thin white core, build the beam's
        // falloff.
        renderer.setColor(0.08f, 0.40f, 1.0f, 0.12f * intensity);
        drawBeamQuad(center, 0.85f * pulse);
        renderer.setColor(0.15f, 0.75f, 1.0f, 0.38f * intensity);
        drawBeamQuad(center, 0.32f * pulse);
        renderer.setColor(0.65f, 0.98f, 1.0f, 0.85f * intensity);
        drawBeamQuad(center, 0.12f * pulse);
        renderer.setColor(1f, 1f, 1f, intensity);
        drawBeamQuad(center, 0.045f * pulse);

        renderer.setColor(0.25f, 0.85f, 1.0f, 0.42f * intensity);
        drawSphere(center.x, center.y + 0.3f, center.z, 0.65f * pulse, 0.45f, 0.65f * pulse, 12, 4);
        drawGlowShell(hero, 0.18f, 0.80f, 1.0f, intensity);

        // Each ring climbs from 0.2 to 7.2 and wraps around every 2.8 units of t, with the rings
        // staggered 1.4 apart in height. The arc covers 4.398 rad and turns with t. Alpha drops as
        // the ring rises, to 0.2 of its base at the top.
        for (int i = 0; i < 5; i++) {
            float lift = (t * 2.5f + i * 1.4f) % 7.0f + 0.2f;
            float ringRadius = 0.45f + lift * 0.045f;
            renderer.setColor(0.30f, 0.85f, 1.0f, 0.45f * intensity * (1f - lift / 9f));
            drawAnnulus(center, lift, ringRadius, 0.035f,
                    t * 2f + i, t * 2f + i + 4.3982296f);
        }
    }

    private void drawIonLightning(Hero hero) {
        renderer.setColor(0.45f, 0.90f, 1.0f, 0.85f * computeIntensity(hero));
        // Eight arcs reach the full ability radius, jump 0.25 high and change shape 24 times per
        // unit of t.
        drawLightningArcs(hero, 8, hero.ability.radius, 0.25f, 24f);
    }

    private void drawShieldDome(Hero hero, boolean wireframe) {
        Vector3 center = hero.position;
        // The dome grows to full radius by t = 1/3.
        float radius = hero.ability.radius * MathUtils.clamp(hero.getOverCharge() * 3f, 0f, 1f);
        float intensity = computeIntensity(hero);
        float decay = hero.getDecayRate();
        int rings = 5;
        int segments = 16;

        // Five latitude bands run from the equator to the pole, making only the upper hemisphere.
        // The step 0.3926991 equals 2π/16, so each cell's u1 meets the next cell's u0.
        for (int ring = 0; ring < rings; ring++) {
            float v0 = MathUtils.HALF_PI * ring / rings;
            float v1 = MathUtils.HALF_PI * (ring + 1) / rings;
            for (int segment = 0; segment < segments; segment++) {
                float u0 = MathUtils.PI2 * segment / segments;
                float u1 = u0 + 0.3926991f;
                setSpherePoint(cornerA, center, radius, v0, u0);
                setSpherePoint(cornerB, center, radius, v0, u1);
                setSpherePoint(cornerC, center, radius, v1, u1);
                setSpherePoint(cornerD, center, radius, v1, u0);
                // A wave runs across rings and segments over time and brightens the green and blue
                // channels.
                float wave = 0.5f + 0.5f * MathUtils.sin(hero.getOverCharge() * 2f - ring * 0.9f + segment * 0.5f);
                renderer.setColor(0.12f, 0.70f + wave * 0.25f, 0.50f + wave * 0.20f,
                        intensity * decay * (wireframe ? 0.8f : 0.13f + wave * 0.15f));
                if (wireframe) {
                    renderer.line(cornerA, cornerB);
                    renderer.line(cornerA, cornerD);
                    // Diagonals appear only in cells where segment plus ring is divisible by
                    // three, giving a sparse net pattern.
                    if ((segment + ring) % 3 == 0) renderer.line(cornerA, cornerC);
                } else {
                    drawQuad(cornerA, cornerB, cornerC, cornerD);
                }
            }
        }
    }

    private void drawEmpPulse(Hero hero) {
        float t = hero.getOverCharge();
        for (int i = 0; i < 3; i++) {
            // Three rings start 0.2 apart and each lives 1.1 units of t, so the last one runs from
            // t = 0.4 to 1.5. age runs 0 to 1 as a ring expands to the full radius.
            float age = (t - i * 0.2f) / 1.1f;
            if (age < 0f || age > 1f) continue;
            renderer.setColor(0.65f, 0.25f, 1.0f, 0.75f * (1f - age));
            drawAnnulus(hero.position, 0.06f + i * 0.12f,
                    hero.ability.radius * age, 0.12f + age * 0.10f, 0f, MathUtils.PI2);
        }

        // The central flash is gone by t = 0.6.
        float flash = Math.max(0f, 1f - t / 0.6f);
        renderer.setColor(0.85f, 0.60f, 1.0f, 0.60f * flash);
        drawSphere(hero.position.x, hero.position.y + 0.25f, hero.position.z,
                0.25f + t * 1.5f, 0.7f, 0.25f + t * 1.5f, 10, 4);
        // Each of the 20 sparks lives 1 to 2 units of t, moving outward to the ability radius
        // while rising by 1.2.
        for (int i = 0; i < 20; i++) {
            float life = 1f + noise(i);
            float progress = t / life;
            if (progress >= 1f) continue;
            float angle = i * 2.39996f;
            float radius = hero.ability.radius * progress;
            renderer.setColor(0.72f, 0.40f, 1.0f, (1f - progress) * 0.75f);
            drawCube(hero.position.x + MathUtils.cos(angle) * radius,
                    hero.position.y + 0.15f + progress * 1.2f,
                    hero.position.z + MathUtils.sin(angle) * radius, 0.045f);
        }
    }

    private void drawEmpLightning(Hero hero) {
        // Lightning fades out by t = 1.5, and its reach grows to the full radius by t of about
        // 0.56.
        float flash = Math.max(0f, 1f - hero.getOverCharge() / 1.5f);
        renderer.setColor(0.80f, 0.45f, 1.0f, 0.85f * flash);
        drawLightningArcs(hero, 12, hero.ability.radius * Math.min(1f, hero.getOverCharge() * 1.8f), 0.40f, 18f);
    }

    // Zackige Blitzbahnen; das Zufallsmuster wechselt "rate"-mal pro Zeiteinheit.
    private void drawLightningArcs(Hero hero, int arcs, float length, float jitterHeight, float rate) {
        // seed stays constant for each 1/rate of t, so the zigzag holds still briefly and then
        // jumps to a new pattern.
        float seed = (float) Math.floor(hero.getOverCharge() * rate);
        for (int arc = 0; arc < arcs; arc++) {
            // Arcs are spaced evenly around the circle, each nudged by up to 0.3 rad.
            float angle = arc * MathUtils.PI2 / arcs + noise(arc + seed) * 0.3f;
            float x = hero.position.x;
            float y = hero.position.y + 0.1f;
            float z = hero.position.z;
            // Six segments per arc, each starting where the previous one ended. The lateral offset
            // lies in -0.3 to 0.3 and is applied along the direction perpendicular to the arc.
            for (int step = 1; step <= 6; step++) {
                float distance = length * step / 6f;
                float offset = (noise(arc * 17f + step * 3f + seed * 7f) - 0.5f) * 0.6f;
                float nextX = hero.position.x + MathUtils.cos(angle) * distance + MathUtils.sin(angle) * offset;
                float nextZ = hero.position.z + MathUtils.sin(angle) * distance - MathUtils.cos(angle) * offset;
                float nextY = hero.position.y + 0.1f + noise(step + arc * 5f + seed) * jitterHeight;
                renderer.line(x, y, z, nextX, nextY, nextZ);
                x = nextX;
                y = nextY;
                z = nextZ;
            }
        }
    }

    private void drawMagmaShower(Hero hero) {
        float t = hero.getOverCharge();
        float intensity = computeIntensity(hero);
        drawGlowShell(hero, 1.0f, 0.35f, 0.04f, intensity * 0.6f);

        // Twenty-six drops cycle through age 0 to 1 at speeds of 0.65 to 1.0 per unit of t, with
        // noise phase offsets so they fall out of step.
        for (int i = 0; i < 26; i++) {
            float life = 0.65f + noise(i) * 0.35f;
            float age = (t * life + noise(i + 4f)) % 1f;
            float angle = i * 2.39996f + t * 0.18f;
            // The square-root spacing spreads the drops evenly over the disc's area, with i = 0 at
            // 0.139 of the scaled radius.
            float distance = hero.ability.radius * 0.86f * (float) Math.sqrt((i + 0.5f) / 26f);
            float x = hero.position.x + MathUtils.cos(angle) * distance;
            float z = hero.position.z + MathUtils.sin(angle) * distance;
            float dropHeight = 0.55f + noise(i + 12f) * 1.1f;
            // Drop size peaks at 0.27 mid-cycle; the second, flatter sphere at ground level is
            // drawn at the drop's landing point.
            float size = 0.14f + MathUtils.sin(age * MathUtils.PI) * 0.13f;
            renderer.setColor(1f, 0.19f + age * 0.25f, 0.025f,
                    intensity * (1f - age) * 0.55f);
            drawSphere(x + age * 0.16f, hero.position.y + age * dropHeight + 0.2f, z,
                    size, dropHeight * 0.45f, size, 6, 3);
            renderer.setColor(1f, 0.73f, 0.16f, intensity * (1f - age) * 0.65f);
            drawSphere(x, hero.position.y + 0.16f, z, size * 0.55f, 0.25f, size * 0.55f, 6, 3);
        }

        // Thirty-two embers each rise to 3.3 and repeat about every 2.86 units of t, drifting
        // slightly inward as they climb.
        for (int i = 0; i < 32; i++) {
            float age = (t * 0.35f + noise(i)) % 1f;
            float angle = i * 2.39996f + age * 0.8f;
            float radius = hero.ability.radius * noise(i + 6f) * (1f - age * 0.25f);
            renderer.setColor(1f, 0.50f + age * 0.25f, 0.08f,
                    intensity * (1f - age));
            drawCube(hero.position.x + MathUtils.cos(angle) * radius,
                    hero.position.y + age * 3.3f,
                    hero.position.z + MathUtils.sin(angle) * radius,
                    0.025f + noise(i + 2f) * 0.025f);
        }
    }

    private void drawWhiteout(Hero hero) {
        float t = hero.getOverCharge();
        float intensity = computeIntensity(hero);
        // The ice grows to full size by t = 0.5.
        float grow = MathUtils.clamp(t * 2f, 0f, 1f);
        drawGlowShell(hero, 0.35f, 0.8f, 1.0f, intensity * 0.55f);

        // Eissaeulen, spiralfoermig ueber die Flaeche verteilt.
        for (int i = 0; i < 18; i++) {
            float angle = i * 2.39996f;
            // The same square-root spacing as the magma drops spreads 18 pillars over 86 percent
            // of the radius. A sphere with 4 longitudes and 2 latitudes gives each pillar a
            // faceted crystal shape.
            float distance = hero.ability.radius * 0.86f * (float) Math.sqrt((i + 0.5f) / 18f);
            float height = (0.3f + noise(i + 5f) * 0.65f) * grow;
            renderer.setColor(0.4f, 0.8f, 1.0f, intensity * 0.5f);
            drawSphere(hero.position.x + MathUtils.cos(angle) * distance, hero.position.y + height * 0.5f,
                    hero.position.z + MathUtils.sin(angle) * distance, 0.12f * grow, height,
                    0.12f * grow, 4, 2);
        }

        // Fallende Schneeflocken.
        for (int i = 0; i < 36; i++) {
            // Flakes fall from 2.5 to the ground once every 4.35 units of t. Their alpha follows
            // sin(age π), so each fades in and out instead of popping.
            float age = (t * 0.23f + noise(i)) % 1f;
            float angle = i * 2.39996f + t * 0.12f;
            float distance = hero.ability.radius * 0.9f * (float) Math.sqrt((i + 0.5f) / 36f);
            renderer.setColor(0.75f, 0.94f, 1.0f, intensity * MathUtils.sin(age * MathUtils.PI) * 0.65f);
            drawCube(hero.position.x + MathUtils.cos(angle) * distance + MathUtils.sin(t + i) * 0.15f,
                    hero.position.y + (1f - age) * 2.5f,
                    hero.position.z + MathUtils.sin(angle) * distance, 0.025f + noise(i + 8f) * 0.025f);
        }

        // Three slow-turning partial arcs of 4.08407 rad sit at 45, 65 and 85 percent of the
        // radius, stacked 0.18 apart in height.
        for (int ring = 0; ring < 3; ring++) {
            renderer.setColor(0.25f, 0.6f, 1.0f, intensity * 0.08f);
            drawAnnulus(hero.position, 0.12f + ring * 0.18f, hero.ability.radius * (0.45f + ring * 0.2f), 0.25f,
                    t * 0.2f + ring, t * 0.2f + ring + 4.08407f);
        }
    }

    private void drawWhiteoutFrost(Hero hero) {
        renderer.setColor(0.5f, 0.85f, 1.0f, computeIntensity(hero) * 0.5f);
        // The frost pattern reaches its full length by t of about 0.56.
        float grow = MathUtils.clamp(hero.getOverCharge() * 1.8f, 0f, 1f);
        // Sechsstrahliges Frostmuster mit Seitenaesten am Boden.
        for (int ray = 0; ray < 6; ray++) {
            float angle = ray * MathUtils.PI / 3f;
            float length = hero.ability.radius * 0.85f * grow;
            float cos = MathUtils.cos(angle);
            float sin = MathUtils.sin(angle);
            Vector3 center = hero.position;
            renderer.line(center.x, center.y + 0.04f, center.z,
                    center.x + cos * length, center.y + 0.04f, center.z + sin * length);
            // Side branches start at one, two and three quarters of each ray and angle 60 degrees
            // off it on both sides, each 22 percent of the ray's length.
            for (int branch = 1; branch <= 3; branch++) {
                for (int side = -1; side <= 1; side += 2) {
                    float branchAngle = angle - side * MathUtils.PI / 3f;
                    float x = center.x + cos * length * branch / 4f;
                    float z = center.z + sin * length * branch / 4f;
                    renderer.line(x, center.y + 0.04f, z,
                            x + MathUtils.cos(branchAngle) * length * 0.22f, center.y + 0.04f,
                            z + MathUtils.sin(branchAngle) * length * 0.22f);
                }
            }
        }
    }

    /**
     * Stays 1 until t comes within 0.55 of the end, then falls linearly to 0. With duration 3 a
     * non-shield ability is full until 2.85 and gone at 3.4. The shield gets no extra 0.4, so it
     * fades out exactly by its duration.
     */
    private static float computeIntensity(Hero hero) {
        float supportBonus = hero.ability == SpecialAbility.SHIELD_DOME ? 0f : 0.4f;
        return MathUtils.clamp((hero.ability.duration + supportBonus - hero.getOverCharge()) / 0.55f, 0f, 1f);
    }

    /**
     * A faint full ring at the ability radius, plus three brighter 0.6 rad arcs 120 degrees apart
     * that turn 0.7 rad per unit of t.
     */
    private void drawGlowShell(Hero hero, float red, float green, float blue, float intensity) {
        renderer.setColor(red, green, blue, 0.35f * intensity);
        drawAnnulus(hero.position, 0.05f, hero.ability.radius, 0.055f, 0f, MathUtils.PI2);
        renderer.setColor(red, green, blue, 0.65f * intensity);
        float spin = hero.getOverCharge() * 0.7f;
        for (int segment = 0; segment < 3; segment++) {
            float start = spin + segment * MathUtils.PI2 / 3f;
            drawAnnulus(hero.position, 0.07f, hero.ability.radius * 0.94f, 0.035f,
                    start, start + 0.6f);
        }
    }

    private void applyTypeColor(SpecialAbility ability, float alpha) {
        // This switch has no default, so an ability not listed here leaves the previous color in
        // place.
        switch (ability) {
            case NUCLEAR_STRIKE -> renderer.setColor(1f, 0.55f, 0.10f, alpha);
            case ION_BEAM -> renderer.setColor(0.20f, 0.85f, 1f, alpha);
            case SHIELD_DOME -> renderer.setColor(0.20f, 0.95f, 0.65f, alpha);
            case EMP_PULSE -> renderer.setColor(0.70f, 0.30f, 1f, alpha);
            case FIRESTORM -> renderer.setColor(1f, 0.35f, 0.05f, alpha);
            case WHITEOUT -> renderer.setColor(0.50f, 0.85f, 1f, alpha);
        }
    }

    // Deterministischer Pseudo-Zufall im Bereich [0, 1) aus einem Startwert.
    private static float noise(float seed) {
        // Sine hash: the same seed always gives the same value, so a particle keeps its lifetime,
        // size and phase from frame to frame by its index.
        float value = MathUtils.sin(seed * 127.1f + 311.7f) * 43758.5453f;
        return value - (float) Math.floor(value);
    }

    private void drawCube(float cx, float cy, float cz, float half) {
        // box grows toward negative z, so the corner at cz plus half centers the cube on the given
        // point.
        renderer.box(cx - half, cy - half, cz + half, half * 2f, half * 2f, half * 2f);
    }

    private static void setSpherePoint(Vector3 result, Vector3 center, float radius,
                                       float latitude, float longitude) {
        // Latitude 0 lies on the equator and π/2 at the top of the sphere.
        result.set(center.x + MathUtils.cos(longitude) * MathUtils.cos(latitude) * radius,
                center.y + MathUtils.sin(latitude) * radius,
                center.z + MathUtils.sin(longitude) * MathUtils.cos(latitude) * radius);
    }

    private void drawSphere(float cx, float cy, float cz, float rx, float ry, float rz,
                            int longitudes, int latitudes) {
        // The caller's color is saved because each cell below overwrites it with a shaded copy; it
        // is restored once the sphere is done.
        float r0 = renderer.getColor().r;
        float g0 = renderer.getColor().g;
        float b0 = renderer.getColor().b;
        float a0 = renderer.getColor().a;
        for (int lat = 0; lat < latitudes; lat++) {
            // Bands run from -π/2 to π/2, so the whole ellipsoid is drawn, including any part
            // below its center.
            float v0 = -MathUtils.HALF_PI + lat * MathUtils.PI / latitudes;
            float v1 = v0 + MathUtils.PI / latitudes;
            for (int lon = 0; lon < longitudes; lon++) {
                float u0 = lon * MathUtils.PI2 / longitudes;
                float u1 = (lon + 1) * MathUtils.PI2 / longitudes;
                // Shading factor between 0.4 and 1.0 darkens one side for a sense of volume; alpha
                // is left unchanged.
                float pattern = 0.7f + 0.3f * MathUtils.sin(u0 + 0.8f) * MathUtils.cos(v0);
                renderer.setColor(r0 * pattern, g0 * pattern, b0 * pattern, a0);
                setEllipsoidPoint(cornerA, cx, cy, cz, rx, ry, rz, v0, u0);
                setEllipsoidPoint(cornerB, cx, cy, cz, rx, ry, rz, v0, u1);
                setEllipsoidPoint(cornerC, cx, cy, cz, rx, ry, rz, v1, u1);
                setEllipsoidPoint(cornerD, cx, cy, cz, rx, ry, rz, v1, u0);
                drawQuad(cornerA, cornerB, cornerC, cornerD);
            }
        }
        renderer.setColor(r0, g0, b0, a0);
    }

    private static void setEllipsoidPoint(Vector3 result, float cx, float cy, float cz,
                                          float rx, float ry, float rz, float latitude,
                                          float longitude) {
        result.set(cx + MathUtils.cos(longitude) * MathUtils.cos(latitude) * rx,
                cy + MathUtils.sin(latitude) * ry,
                cz + MathUtils.sin(longitude) * MathUtils.cos(latitude) * rz);
    }

    private void drawAnnulus(Vector3 center, float y, float outerRadius, float width,
                             float startAngle, float endAngle) {
        // A full circle gets 48 segments, and partial arcs get proportionally fewer with at least
        // one: a 0.6 rad arc gets ceil(4.58) = 5.
        int segments = Math.max(1, (int) Math.ceil((endAngle - startAngle) * 48f / MathUtils.PI2));
        // Clamping at zero turns a ring wider than its radius into a filled disc.
        float innerRadius = Math.max(0f, outerRadius - width);
        for (int segment = 0; segment < segments; segment++) {
            float a0 = startAngle + (endAngle - startAngle) * segment / segments;
            float a1 = startAngle + (endAngle - startAngle) * (segment + 1) / segments;
            cornerA.set(center.x + MathUtils.cos(a0) * innerRadius, center.y + y,
                    center.z + MathUtils.sin(a0) * innerRadius);
            cornerB.set(center.x + MathUtils.cos(a0) * outerRadius, center.y + y,
                    center.z + MathUtils.sin(a0) * outerRadius);
            cornerC.set(center.x + MathUtils.cos(a1) * outerRadius, center.y + y,
                    center.z + MathUtils.sin(a1) * outerRadius);
            cornerD.set(center.x + MathUtils.cos(a1) * innerRadius, center.y + y,
                    center.z + MathUtils.sin(a1) * innerRadius);
            drawQuad(cornerA, cornerB, cornerC, cornerD);
        }
    }

    private void drawBeamQuad(Vector3 center, float halfWidth) {
        // The bottom edge runs through the hero's position along beamAxis, and the quad extends 24
        // units straight up.
        cornerA.set(center).mulAdd(beamAxis, -halfWidth);
        cornerB.set(center).mulAdd(beamAxis, halfWidth);
        cornerC.set(cornerB).add(0f, 24f, 0f);
        cornerD.set(cornerA).add(0f, 24f, 0f);
        drawQuad(cornerA, cornerB, cornerC, cornerD);
    }

    private void drawQuad(Vector3 topLeft, Vector3 topRight, Vector3 bottomRight,
                          Vector3 bottomLeft) {
        // Writes two triangles straight into ShapeRenderer's backing buffer, so it only gives
        // correct results inside a Filled batch.
        ImmediateModeRenderer immediate = renderer.getRenderer();
        // Six vertices are needed; if the buffer has fewer free slots, flush sends the pending
        // vertices first so nothing is dropped.
        if (immediate.getMaxVertices() - immediate.getNumVertices() < 6) {
            renderer.flush();
        }
        addVertex(immediate, topLeft);
        addVertex(immediate, topRight);
        addVertex(immediate, bottomRight);
        addVertex(immediate, bottomRight);
        addVertex(immediate, bottomLeft);
        addVertex(immediate, topLeft);
    }

    private void addVertex(ImmediateModeRenderer immediate, Vector3 vertex) {
        // The color must be set before vertex, since vertex completes the entry and moves on to
        // the next one.
        immediate.color(renderer.getColor());
        immediate.vertex(vertex.x, vertex.y, vertex.z);
    }
}
