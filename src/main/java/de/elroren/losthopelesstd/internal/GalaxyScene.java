/*
 * Draws an animated sky backdrop in which most objects sit at a longitude and latitude in degrees
 * on a unit sphere and are perspective-projected through a camera built each frame from an azimuth
 * and elevation. initialize builds fixed galaxy point clouds and seeds stars, dust, nebulae and
 * silhouettes from fixed-seed generators. update advances the drifting objects and runs spawn
 * timers for pooled meteors, comets and planes. render sets the camera basis, then draws every
 * layer back to front in one filled ShapeRenderer batch with alpha blending. projectPoint returns
 * its results through the shared screenX, screenY and screenScale fields, so each caller must read
 * them before it projects again.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;

import java.util.Random;

/**
 * Procedural sky background: stars, galaxies, dust, nebulae, silhouettes, meteors, comets and planes.
 */
public final class GalaxyScene {
    /**
     * Base RGB triples for galaxy particles; each galaxy picks one by colorIndex, and each
     * particle lerps it toward a warm white by its glow weight.
     */
    private static final float[][] GALAXY_COLORS = {
        {0.32f, 0.52f, 0.85f},
        {0.55f, 0.32f, 0.70f},
        {0.65f, 0.47f, 0.30f},
        {0.28f, 0.60f, 0.61f},
        {0.58f, 0.63f, 0.72f}
    };

    /**
     * Layout model for a galaxy's particles; initialize assigns types in declaration order by
     * galaxy index, so ten galaxies give exactly two of each type.
     */
    enum GalaxyType { SPIRAL, BARRED_SPIRAL, ELLIPTICAL, EDGE_ON, IRREGULAR }

    /**
     * Rebuilt by resize as an orthographic pixel projection, so all drawing coordinates are window
     * pixels with the origin at the bottom left.
     */
    private final Matrix4 projection = new Matrix4();
    /**
     * Reset to identity in every render, so shapes land at their projected pixel positions
     * whatever transform the renderer held before.
     */
    private final Matrix4 transform = new Matrix4();
    /**
     * Every sky shape is drawn through this renderer inside the single Filled batch that render
     * opens and closes.
     */
    public final ShapeRenderer renderer = new ShapeRenderer();

    /**
     * Fixed seed, so the same sequence of values comes out on every run: the star, dust, nebula
     * and silhouette layout is identical each time, and meteor and comet spawns draw their values
     * from this same sequence.
     */
    private final Random random = new Random(1511510029L);
    /**
     * Used only for plane spawning and the plane timer, so planes never shift the sequence that
     * meteors and comets draw from random.
     */
    private final Random effectRandom = new Random(24291381630L);
    /**
     * Every array starts with null slots that initialize fills; calling update or render before
     * initialize would hit those nulls.
     */
    private final Star[] stars = new Star[820];
    private final Galaxy[] galaxies = new Galaxy[10];
    private final Dust[] dustParticles = new Dust[210];
    private final Nebula[] nebulae = new Nebula[36];
    private final Shrub[] shrubs = new Shrub[7];
    /**
     * Fixed pools; meteors, comets and planes are reused by flipping their active flag, so no more
     * than three, four and three can show at once.
     */
    private final Meteor[] meteors = new Meteor[3];
    private final Comet[] comets = new Comet[4];
    private final Plane2[] planes = new Plane2[3];

    /**
     * Start at 1, and resize keeps them at least 1, so the projection and scale math never work
     * with a zero-size view.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;
    /**
     * Seconds accumulated by update; drives twinkle, pulses and background scrolling, so a frame
     * with no update shows a frozen sky.
     */
    private float time;
    /**
     * Seconds until the next spawn attempt for each effect pool, counted down in update.
     */
    private float meteorTimer;
    private float cometTimer;
    private float planeTimer;
    /**
     * Camera basis written by setView and read by projectPoint: viewDir is the forward unit
     * vector, right lies in the horizontal plane, and up is right crossed with viewDir.
     */
    private float viewDirX;
    private float viewDirY;
    private float viewDirZ;
    private float rightX;
    private float rightZ;
    private float upX;
    private float upY;
    private float upZ;
    /**
     * Pixels per unit of tangent-plane offset at depth 1; resize sets it to 0.86 times the view
     * height, so the field of view follows the window height rather than its width.
     */
    private float projectionScale = 1f;
    /**
     * Outputs of the most recent successful depth check in projectPoint; any projection, including
     * one made inside isVisibleAt, overwrites them.
     */
    private float screenX;
    private float screenY;
    private float screenScale;
    private float depth;
    /**
     * Last camera angles passed to render; these defaults place spawns if the timers fire before
     * the first render.
     */
    private float azimuth = 45f;
    private float elevation = 36f;

    /**
     * Builds the galaxies first, then sizes the view, then seeds every other layer, then
     * deactivates the pools and arms the spawn timers.
     */
    public void initialize() {
        for (int i = 0; i < stars.length; i++) stars[i] = new Star();
        // Galaxies use their own fixed-seed generator, so their shapes do not depend on how many
        // values other code has taken from random.
        Random galaxyRandom = new Random(111257829L);
        GalaxyType[] types = GalaxyType.values();
        for (int i = 0; i < galaxies.length; i++) {
            Galaxy g = new Galaxy();
            g.type = types[i % types.length];
            // Spreads galaxies evenly around the horizon, 36 degrees apart for ten galaxies, with
            // up to 6 degrees of jitter either way.
            g.angle = i * 360f / galaxies.length + galaxyRandom.nextFloat() * 12f - 6f;
            // Tilt cycles by index through about -19, -35 and -51 degrees (plus or minus 4), and
            // scale through three bands; for example, i = 4 gives a tilt near -35 and a scale of
            // 0.105 to 0.135.
            g.tilt = -19f - (i % 3) * 16f + galaxyRandom.nextFloat() * 8f - 4f;
            g.scale = 0.055f + (i % 3) * 0.050f + galaxyRandom.nextFloat() * 0.030f;
            g.alphaScale = 0.62f + galaxyRandom.nextFloat() * 0.48f;
            g.colorIndex = galaxyRandom.nextInt(GALAXY_COLORS.length);
            // Two to four arms; only SPIRAL reads armCount.
            g.armCount = 2 + galaxyRandom.nextInt(3);
            // Arm winding of 2.8 to 6.4 radians per unit of radius, with a random sign that sets
            // the winding direction.
            g.twist = (2.8f + galaxyRandom.nextFloat() * 3.6f) * (galaxyRandom.nextBoolean() ? 1f : -1f);
            g.rotation = galaxyRandom.nextFloat() * MathUtils.PI2;
            // Spins the whole flat shape within its own plane; it is applied to every particle
            // just before the particle is placed on the sky.
            float twistPhase = galaxyRandom.nextFloat() * MathUtils.PI;
            // Factor that squashes local y; elliptical galaxies get 0.60 to 0.95, so they stay
            // rounder, and the others get 0.35 to 0.95.
            float shapeBias = g.type == GalaxyType.ELLIPTICAL ? 0.60f + galaxyRandom.nextFloat() * 0.35f : 0.35f + galaxyRandom.nextFloat() * 0.60f;
            float az = g.angle * MathUtils.degreesToRadians;
            float el = g.tilt * MathUtils.degreesToRadians;
            // Unit vector toward the galaxy centre, built with the same formula that isVisibleAt
            // uses for sky positions.
            float cx = MathUtils.cos(az) * MathUtils.cos(el);
            float cy = MathUtils.sin(el);
            float cz = MathUtils.sin(az) * MathUtils.cos(el);
            g.particles = new GalaxyParticle[720];
            for (int p = 0; p < g.particles.length; p++) {
                GalaxyParticle pt = new GalaxyParticle();
                // The first 120 particles form the core and the last 100 (620 to 719) the halo;
                // the 500 between make the body, whose layout depends on the type.
                boolean core = p < 120;
                boolean halo = p >= 620;
                float radius;
                // Raising a uniform value to the power 1.6 bunches core radii toward zero, within
                // 0.2; for example, u = 0.5 gives about 0.066.
                if (core) radius = (float)Math.pow(galaxyRandom.nextFloat(), 1.6f) * 0.20f;
                else {
                    // Taking the square root of a uniform value spreads points evenly over the
                    // disc area instead of crowding the centre; the halo extends to 1.2.
                    radius = (float)Math.sqrt(galaxyRandom.nextFloat()) * (halo ? 1.20f : 1f);
                }
                float angle = galaxyRandom.nextFloat() * MathUtils.PI2, localX, localY, localGlow;
                switch (g.type) {
                    case SPIRAL:
                        if (!core && !halo) {
                            int armIndex = p % g.armCount;
                            // Body particles are dealt round-robin to arms. Each arm starts at its
                            // even share of a full turn plus the galaxy rotation, winds by twist
                            // per unit of radius, and scatters with a Gaussian whose width grows
                            // from 0.12 at the centre to 0.35 at the rim.
                            angle = armIndex * MathUtils.PI2 / g.armCount + g.rotation + radius * g.twist + (float)galaxyRandom.nextGaussian() * (0.12f + radius * 0.23f);
                        }
                        localX = MathUtils.cos(angle) * radius;
                        localY = MathUtils.sin(angle) * radius * shapeBias;
                        // Glow reaches zero beyond a radius of about 0.36, so only the inner part
                        // shifts toward the warm white.
                        localGlow = Math.max(0f, 1f - radius * 2.8f);
                        break;
                    case BARRED_SPIRAL:
                        // Particles 120 to 284 form a straight bar: x is uniform within 0.42
                        // either way, and y is a narrow Gaussian.
                        if (!core && !halo && p < 285) {
                            localX = (galaxyRandom.nextFloat() * 2f - 1f) * 0.42f;
                            localY = (float)galaxyRandom.nextGaussian() * 0.045f * shapeBias;
                        } else {
                            // The remaining body particles are pushed out to a radius of 0.35 to
                            // 1, so the two arms begin at the bar ends. Parity picks angle 0 or
                            // pi, and the winding is measured from radius 0.35.
                            if (!core && !halo) { radius = 0.35f + radius * 0.65f; angle = (p % 2) * MathUtils.PI + (radius - 0.35f) * g.twist + (float)galaxyRandom.nextGaussian() * 0.17f; }
                            localX = MathUtils.cos(angle) * radius;
                            localY = MathUtils.sin(angle) * radius * shapeBias;
                        }
                        // Glow reaches zero at a radius of about 0.53.
                        localGlow = Math.max(0f, 1f - radius * 1.9f);
                        break;
                    case ELLIPTICAL:
                        // Replaces the radius computed above with one drawn using exponent 1.5,
                        // which concentrates points toward the centre; the halo still extends to
                        // 1.2.
                        radius = (float)Math.pow(galaxyRandom.nextFloat(), 1.5f) * (halo ? 1.20f : 1f);
                        localX = MathUtils.cos(angle) * radius;
                        localY = MathUtils.sin(angle) * radius * shapeBias;
                        // Glow never falls below 0.35; for example, radius 0.5 gives 0.675, so
                        // ellipticals stay warm throughout.
                        localGlow = 0.35f + 0.65f * (1f - Math.min(1f, radius));
                        break;
                    case EDGE_ON:
                        // The edge-on core is a plain ellipse 0.80 wide and 0.55 tall in radius
                        // units.
                        if (core) { localX = MathUtils.cos(angle) * radius * 0.80f; localY = MathUtils.sin(angle) * radius * 0.55f; }
                        else { localX = MathUtils.cos(angle) * radius; localY = MathUtils.sin(angle) * radius * (halo ? 0.14f : 0.035f); if (!halo) localY += localY < 0f ? -0.018f : 0.018f; }
                        // Glow fades with horizontal distance and is zero beyond |x| = 0.625,
                        // which brightens the middle of the streak.
                        localGlow = Math.max(0f, 1f - Math.abs(localX) * 1.6f);
                        break;
                    default:
                        // Five clumps chosen by p % 5, spaced 2.39996 radians apart around the
                        // rotation, at radii from 0.15 to 0.63, each with Gaussian scatter.
                        int arm = p % 5; float armAngle = g.rotation + arm * 2.39996f; float armRadius = 0.15f + arm * 0.12f;
                        localX = MathUtils.cos(armAngle) * armRadius + (float)galaxyRandom.nextGaussian() * 0.16f;
                        localY = MathUtils.sin(armAngle) * armRadius * 0.7f + (float)galaxyRandom.nextGaussian() * 0.12f;
                        // Halo particles are replaced by a wavy streak that runs from x = -1.15 to
                        // 0.35 along a sine curve.
                        if (halo) { localX = -1.15f + galaxyRandom.nextFloat() * 1.5f; localY = MathUtils.sin(localX * 3.0f) * 0.23f + (float)galaxyRandom.nextGaussian() * 0.06f; }
                        // For irregular galaxies, core is redefined here: every seventh non-halo
                        // particle counts as core for the alpha, colour and glow rules below, and
                        // the first 120 keep that status only if divisible by 7.
                        core = !halo && p % 7 == 0;
                        localGlow = core ? 0.75f : 0.05f;
                        break;
                }
                // Keeps particle sizes near galaxy scale without extremes; for example, a scale of
                // 0.055 gives 0.42, which clamps to 0.65, and 0.16 gives about 1.23.
                float sizeScale = MathUtils.clamp(g.scale / 0.13f, 0.65f, 1.30f);
                // Halo particles are 3 to 7 units across but very faint; the others are 1.1 to 3.1
                // units.
                pt.size = (halo ? 3f + galaxyRandom.nextFloat() * 4f : 1.1f + galaxyRandom.nextFloat() * 2f) * sizeScale;
                // alphaScale (0.62–1.10) is an alpha multiplier shared by every particle of the
                // galaxy.
                pt.alpha = (halo ? 0.025f + galaxyRandom.nextFloat() * 0.035f : (core ? 0.17f : 0.10f) + galaxyRandom.nextFloat() * 0.17f) * g.alphaScale;
                // Dims body particles that stay within 0.025 of the midplane to 30 percent, which
                // deepens the dark band through an edge-on disc.
                if (g.type == GalaxyType.EDGE_ON && !core && !halo && Math.abs(localY) < 0.025f) pt.alpha *= 0.30f;
                float[] base = GALAXY_COLORS[g.colorIndex];
                // Each channel moves from the galaxy's base colour toward a warm white in
                // proportion to localGlow.
                pt.red = MathUtils.lerp(base[0], 0.88f, localGlow);
                pt.green = MathUtils.lerp(base[1], 0.79f, localGlow);
                pt.blue = MathUtils.lerp(base[2], 0.64f, localGlow);
                // Non-core particles with p divisible by 5 get a fixed magenta; this includes
                // clump 0 and part of the streak.
                if (g.type == GalaxyType.IRREGULAR && !core && p % 5 == 0) { pt.red = 0.68f; pt.green = 0.30f; pt.blue = 0.55f; }
                // Glow is 0 only for non-core particles of non-elliptical galaxies whose index is
                // not a multiple of 3. Every other particle gets a glow square, 4 times its size
                // for ellipticals and 3 times otherwise.
                pt.glow = !core && g.type != GalaxyType.ELLIPTICAL && p % 3 != 0 ? 0f : g.type == GalaxyType.ELLIPTICAL ? 4f : 3f;
                // Seven non-halo particles (p = 0, 97, 194, 291, 388, 485 and 582) become small,
                // sharp points with alpha 0.5 times alphaScale.
                if (!halo && p % 97 == 0) { pt.size = sizeScale; pt.alpha = 0.5f * g.alphaScale; }
                // Rotates the local offset by twistPhase before scaling it to sky size.
                float tiltedX = localX * MathUtils.cos(twistPhase) - localY * MathUtils.sin(twistPhase);
                float tiltedY = localX * MathUtils.sin(twistPhase) + localY * MathUtils.cos(twistPhase);
                tiltedX *= g.scale;
                tiltedY *= g.scale;
                // Lays the offset onto the tangent plane at the centre direction: tiltedX goes
                // along the east vector (-sin az, 0, cos az) and tiltedY along the matching north
                // vector.
                pt.x = cx - MathUtils.sin(az) * tiltedX - MathUtils.cos(az) * MathUtils.sin(el) * tiltedY;
                pt.y = cy + MathUtils.cos(el) * tiltedY;
                pt.z = cz + MathUtils.cos(az) * tiltedX - MathUtils.sin(az) * MathUtils.sin(el) * tiltedY;
                // Normalising puts each particle back on the unit sphere, so projectPoint's depth
                // is a true cosine to the view direction.
                float len = 1f / (float)Math.sqrt(pt.x * pt.x + pt.y * pt.y + pt.z * pt.z);
                pt.x *= len;
                pt.y *= len;
                pt.z *= len;
                g.particles[p] = pt;
            }
            galaxies[i] = g;
        }
        for (int i = 0; i < dustParticles.length; i++) dustParticles[i] = new Dust();
        for (int i = 0; i < nebulae.length; i++) nebulae[i] = new Nebula();
        for (int i = 0; i < shrubs.length; i++) shrubs[i] = new Shrub();
        for (int i = 0; i < meteors.length; i++) meteors[i] = new Meteor();
        for (int i = 0; i < comets.length; i++) comets[i] = new Comet();
        for (int i = 0; i < planes.length; i++) planes[i] = new Plane2();
        // Sets the projection before anything is drawn, even if the caller never calls resize
        // itself.
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        for (Star star : stars) {
            star.x = randomLongitude();
            star.y = randomLatitude();
            // 91 percent of stars are one unit across; the rest are two.
            star.size = random.nextFloat() < 0.91f ? 1f : 2f;
            float twinkleRarity = random.nextFloat();
            // Squaring the uniform value makes dim stars common: brightness spans 0.28 to 0.85,
            // and the median draw of 0.5 gives about 0.42.
            star.brightness = 0.28f + twinkleRarity * twinkleRarity * 0.57f;
            // Colour type 0 is warm and type 1 bluish; types 2 to 4 (three chances in five) are
            // near white.
            int colorType = random.nextInt(5);
            star.red = colorType == 0 ? 1f : colorType == 1 ? 0.60f : 0.88f;
            star.green = colorType == 0 ? 0.78f : colorType == 1 ? 0.80f : 0.92f;
            star.blue = colorType == 0 ? 0.55f : 1f;
            star.phase = random.nextFloat() * MathUtils.PI2;
            // Only stars in the top fifth of brightness can get a glint, and only 16 percent of
            // those, so about 3 percent overall.
            star.hasGlint = twinkleRarity > 0.80f && random.nextFloat() < 0.16f;
        }
        for (Dust dust : dustParticles) {
            // One speed factor scales both velocity components, so faster dust also drifts more
            // vertically.
            float speedScale = 0.45f + random.nextFloat() * 0.85f;
            dust.x = randomLongitude();
            dust.y = randomLatitude();
            dust.size = random.nextFloat() < 0.86f ? 1f : 2f;
            // Dust always drifts toward lower longitude, at 0.036 to 0.416 degrees per second.
            dust.velocityX = -(0.08f + random.nextFloat() * 0.24f) * speedScale;
            dust.velocityY = (-0.06f + random.nextFloat() * 0.12f) * speedScale;
            dust.alpha = 0.045f + random.nextFloat() * 0.120f;
            // 62 percent of dust is warm orange; the rest is teal.
            if (random.nextFloat() < 0.62f) {
                dust.red = 0.50f + random.nextFloat() * 0.24f;
                dust.green = 0.24f + random.nextFloat() * 0.14f;
                dust.blue = 0.07f + random.nextFloat() * 0.06f;
            } else {
                dust.red = 0.18f + random.nextFloat() * 0.12f;
                dust.green = 0.34f + random.nextFloat() * 0.16f;
                dust.blue = 0.36f + random.nextFloat() * 0.18f;
            }
            dust.phase = random.nextFloat() * MathUtils.PI2;
        }
        for (Nebula nebula : nebulae) {
            // Picks one of the five nebula draw routines; colorType below picks one of four tints.
            nebula.shapeType = random.nextInt(5);
            // Radius is in base pixels and is multiplied by screenScale when drawn.
            nebula.radius = 18f + random.nextFloat() * 64f;
            nebula.x = randomLongitude();
            nebula.y = randomLatitude();
            nebula.stretchX = 0.80f + random.nextFloat() * 2.00f;
            nebula.stretchY = 0.22f + random.nextFloat() * 0.62f;
            // Nebulae always drift toward lower longitude, faster than dust.
            nebula.driftX = -(0.16f + random.nextFloat() * 0.42f);
            nebula.driftY = -0.10f + random.nextFloat() * 0.22f;
            nebula.angle = random.nextFloat() * 360f;
            nebula.spin = -18f + random.nextFloat() * 36f;
            nebula.alpha = 0.12f + random.nextFloat() * 0.30f;
            nebula.colorType = random.nextInt(4);
            nebula.phase = random.nextFloat() * MathUtils.PI2;
        }
        for (Shrub shrub : shrubs) {
            // Picks one of the three silhouette designs in drawShrubs.
            shrub.type = random.nextInt(3);
            // Large base size of 95 to 275 pixels, also scaled by screenScale when drawn.
            shrub.size = 95f + random.nextFloat() * 180f;
            shrub.x = randomLongitude();
            shrub.y = randomLatitude();
            shrub.velocityX = -(0.015f + random.nextFloat() * 0.055f);
            shrub.velocityY = -0.015f + random.nextFloat() * 0.030f;
            shrub.angle = -18f + random.nextFloat() * 36f;
            shrub.spin = -1.8f + random.nextFloat() * 3.6f;
            shrub.alpha = 0.055f + random.nextFloat() * 0.080f;
            shrub.phase = random.nextFloat() * MathUtils.PI2;
        }
        // Pools start empty; only the spawn timers activate slots.
        for (Meteor meteor : meteors) meteor.active = false;
        for (Comet comet : comets) comet.active = false;
        for (Plane2 plane : planes) plane.active = false;
        // The first meteor is tried after 9 to 21 seconds, the first comet after 12 to 32 and the
        // first plane after 5 to 11.
        meteorTimer = nextMeteorDelay();
        cometTimer = nextCometDelay();
        planeTimer = 5f + effectRandom.nextFloat() * 6f;
    }

    /** Updates the viewport size and the 2D projection. */
    public void resize(int width, int height) {
        // Clamps to at least 1 so later divisions and scales stay finite for a zero-sized window.
        viewWidth = Math.max(1, width);
        viewHeight = Math.max(1, height);
        projection.setToOrtho2D(0, 0, viewWidth, viewHeight);
        // Ties the perspective scale to the view height; at a height of 720, one tangent unit is
        // about 619 pixels.
        projectionScale = viewHeight * 0.86f;
    }

    /**
     * Moves dust, nebulae and silhouettes in degrees per second, wrapping longitude and bouncing
     * latitude, then runs the three effect pools. Delta is trusted as given, so a large delta
     * moves everything that far in one step.
     */
    public void update(float delta) {
        time += delta;
        for (Dust dust : dustParticles) {
            dust.x += dust.velocityX * delta;
            dust.y += dust.velocityY * delta;
            wrapDust(dust);
        }
        for (Nebula nebula : nebulae) {
            nebula.x += nebula.driftX * delta;
            nebula.y += nebula.driftY * delta;
            nebula.angle += nebula.spin * delta;
            wrapNebula(nebula);
        }
        for (Shrub shrub : shrubs) {
            shrub.x += shrub.velocityX * delta;
            shrub.y += shrub.velocityY * delta;
            shrub.angle += shrub.spin * delta;
            wrapShrub(shrub);
        }
        updateMeteors(delta);
        updateComets(delta);
        updatePlanes(delta);
    }

    /**
     * Angles are in degrees; setView turns them into the camera basis that the draw methods read.
     */
    public void render(float currentAzimuth, float currentElevation) {
        setView(currentAzimuth, currentElevation);
        // The sky neither tests against nor writes the depth buffer, and standard alpha blending
        // lets the translucent layers mix.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        renderer.setProjectionMatrix(projection);
        renderer.setTransformMatrix(transform.idt());
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        // Painter's order: background, galaxies, silhouettes, dust, stars, planes, comets,
        // meteors, and nebulae last, so nebulae cover everything.
        drawBackground();
        drawGalaxies();
        drawShrubs();
        drawDust();
        drawStars();
        drawPlanes();
        drawComets();
        drawMeteors();
        drawNebulae();
        renderer.end();
        // Turns blending off and restores depth writes after the batch has flushed.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDepthMask(true);
    }

    private void drawBackground() {
        // Scroll offset that grows by 10 pixels per second and wraps at viewWidth + 360; each band
        // shifts left at its own fraction of it and jumps back once per cycle.
        float parallax = (time * 10f) % (viewWidth + 360f);
        // Translucent dark wash over the whole view before the bands.
        renderer.setColor(0.018f, 0.025f, 0.030f, 0.32f);
        renderer.rect(0, 0, viewWidth, viewHeight);
        renderer.setColor(0.038f, 0.075f, 0.080f, 0.13f);
        renderer.rectLine(-260f - parallax * 0.18f, viewHeight * 0.20f, viewWidth + 280f - parallax * 0.18f, viewHeight * 0.46f, 72f);
        renderer.setColor(0.095f, 0.046f, 0.025f, 0.10f);
        renderer.rectLine(160f - parallax * 0.31f, viewHeight * 0.76f, viewWidth + 380f - parallax * 0.31f, viewHeight * 0.36f, 46f);
        renderer.setColor(0.035f, 0.046f, 0.052f, 0.16f);
        renderer.rectLine(viewWidth * 0.82f - parallax * 0.08f, -80f, viewWidth * 0.36f - parallax * 0.08f, viewHeight + 80f, 38f);
        // Streaks scroll at 6 pixels per second and wrap at viewWidth + 180.
        float streakScroll = (time * 6f) % (viewWidth + 180f);
        renderer.setColor(0.56f, 0.19f, 0.055f, 0.11f);
        for (int i = 0; i < 7; i++) {
            // Streak pair i starts i * 136 pixels beyond the right edge and moves left; rows cycle
            // through 18, 35, 52 and 69 percent of the height.
            float x = viewWidth + i * 136f - streakScroll;
            float y = viewHeight * (0.18f + (i % 4) * 0.17f);
            renderer.rect(x, y, 16f, 2f);
            renderer.rect(x + 22f, y + 5f, 7f, 2f);
        }
    }

    private void drawShrubs() {
        for (Shrub shrub : shrubs) {
            // The margin grows with silhouette size, so large shapes still draw while their centre
            // is just off screen.
            if (!isVisibleAt(shrub.x, shrub.y, 0.54f, shrub.size * 1.80f)) continue;
            // The fields are swapped to screen pixels so the shape code below can read them, then
            // put back. Without the restore, update would later move pixel values as if they were
            // degrees.
            float savedX = shrub.x;
            float savedY = shrub.y;
            float savedSize = shrub.size;
            shrub.x = screenX;
            shrub.y = screenY;
            shrub.size = savedSize * screenScale;
            // Pulse runs from 0.84 to 1.0 and only dims the already near-black colour.
            float pulse = 0.84f + glowFactor(shrub.phase) * 0.16f;
            renderer.setColor(0.026f * pulse, 0.031f * pulse, 0.031f * pulse, shrub.alpha);
            // Type 0 is a wide body with two side pieces, type 1 a thin bar with seven slanted
            // ribs, and type 2 a block with two attached strips.
            if (shrub.type == 0) {
                drawQuad(shrub.x, shrub.y, shrub.size * 2.45f, shrub.size * 0.34f, shrub.angle);
                drawRotatedRect(shrub.x, shrub.y, -shrub.size * 0.62f, shrub.size * 0.22f, shrub.size * 0.86f, shrub.size * 0.16f, shrub.angle + 8f);
                drawRotatedRect(shrub.x, shrub.y, shrub.size * 0.58f, -shrub.size * 0.18f, shrub.size * 0.72f, shrub.size * 0.12f, shrub.angle - 6f);
            } else if (shrub.type == 1) {
                drawQuad(shrub.x, shrub.y, shrub.size * 2.20f, shrub.size * 0.12f, shrub.angle);
                for (int i = -3; i <= 3; i++) {
                    drawRotatedRect(shrub.x, shrub.y, i * shrub.size * 0.27f, 0f, shrub.size * 0.08f, shrub.size * 0.50f, shrub.angle + 31f);
                }
            } else {
                drawQuad(shrub.x, shrub.y, shrub.size * 1.35f, shrub.size * 0.48f, shrub.angle);
                drawRotatedRect(shrub.x, shrub.y, shrub.size * 0.42f, shrub.size * 0.02f, shrub.size * 0.98f, shrub.size * 0.10f, shrub.angle);
                drawRotatedRect(shrub.x, shrub.y, -shrub.size * 0.34f, -shrub.size * 0.23f, shrub.size * 0.16f, shrub.size * 0.62f, shrub.angle);
            }
            shrub.x = savedX;
            shrub.y = savedY;
            shrub.size = savedSize;
        }
    }

    private void drawDust() {
        for (Dust dust : dustParticles) {
            // Fixed 24-pixel margin, since dust is at most a few pixels across.
            if (!isVisibleAt(dust.x, dust.y, 0.88f, 24f)) continue;
            // Alpha flickers between 70 and 100 percent of the base value.
            float alpha = dust.alpha * (0.70f + glowFactor(dust.phase) * 0.30f);
            renderer.setColor(dust.red, dust.green, dust.blue, alpha);
            // At least one pixel; the position is rounded to whole pixels so the squares stay
            // crisp.
            float size = Math.max(1f, dust.size * screenScale);
            renderer.rect(Math.round(screenX), Math.round(screenY), size, size);
        }
    }

    private void drawStars() {
        for (Star star : stars) {
            if (!isVisibleAt(star.x, star.y, 0.72f, 32f)) continue;
            // Slow twinkle between 0.92 and 1.0, with a period of about 25 seconds.
            float twinkle = 0.96f + MathUtils.sin(time * 0.25f + star.phase) * 0.04f;
            float alpha = star.brightness * twinkle;
            // Size is rounded to whole pixels and never drops below 1.
            float size = Math.max(1f, Math.round(star.size * screenScale));
            float x = Math.round(screenX);
            float y = Math.round(screenY);
            // Glint stars get a faint square three sizes wide, then a plus-shaped cross five sizes
            // long, both under the core square.
            if (star.hasGlint) {
                renderer.setColor(star.red, star.green, star.blue, alpha * 0.12f);
                renderer.rect(x - size, y - size, size * 3f, size * 3f);
                renderer.setColor(star.red, star.green, star.blue, alpha * 0.30f);
                renderer.rect(x - size * 2f, y, size * 5f, size);
                renderer.rect(x, y - size * 2f, size, size * 5f);
            }
            renderer.setColor(star.red, star.green, star.blue, alpha);
            renderer.rect(x, y, size, size);
        }
    }

    private void drawGalaxies() {
        // Scales particle size with the window height; for example, 1080 gives 1.5, and 360 gives
        // 0.5, which clamps to 0.65.
        float galaxyScale = MathUtils.clamp(viewHeight / 720f, 0.65f, 2.0f);
        for (Galaxy galaxy : galaxies) {
            // Skips the whole galaxy when its centre is off screen by more than half the view
            // height, which avoids projecting all 720 particles.
            if (!isVisibleAt(galaxy.angle, galaxy.tilt, 0.9f, viewHeight * 0.5f)) continue;
            for (GalaxyParticle pt : galaxy.particles) {
                // Each particle is projected on its own, so a galaxy partly off screen loses only
                // the particles beyond the margin.
                if (!projectPoint(pt.x, pt.y, pt.z, 0.9f, 16f)) continue;
                float size = Math.max(1f, Math.round(pt.size * galaxyScale * screenScale));
                // The glow square is glow times the particle size, at 12 percent alpha, centred
                // under the particle.
                if (pt.glow > 0f) {
                    float glowSize = size * pt.glow;
                    renderer.setColor(pt.red, pt.green, pt.blue, pt.alpha * 0.12f);
                    renderer.rect(Math.round(screenX - glowSize * 0.5f), Math.round(screenY - glowSize * 0.5f), glowSize, glowSize);
                }
                renderer.setColor(pt.red, pt.green, pt.blue, pt.alpha);
                renderer.rect(Math.round(screenX - size * 0.5f), Math.round(screenY - size * 0.5f), size, size);
            }
        }
    }

    private void drawPlanes() {
        for (Plane2 plane : planes) {
            // Planes use a small depth scale, so they stay small, but scale is floored at 2.2
            // below.
            if (!plane.active || !isVisibleAt(plane.x, plane.y, 0.48f, 32f)) continue;
            // The probe projection below overwrites screenX and screenY, so the plane's own
            // position is kept here.
            float sx = screenX;
            float sy = screenY;
            float scale = Math.max(2.2f, plane.size * screenScale);
            float heading = plane.heading;
            float radians = plane.heading * MathUtils.degreesToRadians;
            // Probe point 0.3 degrees ahead along the heading. The longitude step is divided by
            // the cosine of latitude (at least 0.15), so the probe stays about as far away at high
            // latitudes; at latitude 60, the step doubles.
            float aheadLongitude = plane.x + MathUtils.cos(radians) * 0.30f / Math.max(0.15f, MathUtils.cosDeg(plane.y));
            float aheadLatitude = plane.y + MathUtils.sin(radians) * 0.30f;
            // When the probe is on screen, the drawn heading follows the projected direction, so
            // it matches the perspective; otherwise the stored heading is used as is.
            if (isVisibleAt(aheadLongitude, aheadLatitude, 0.48f, 48f)) {
                heading = MathUtils.atan2(screenY - sy, screenX - sx) * MathUtils.radiansToDegrees;
            }
            // Planes whose fade is nearly zero are skipped entirely, after the heading work.
            float fade = plane.alpha * plane.getFade();
            if (fade <= 0.001f) continue;
            // Tint sways between 0.56 and 1.0, with a period of about 70 seconds.
            float wingTint = 0.78f + 0.22f * MathUtils.sin(time * 0.09f + plane.phase);
            renderer.setColor(0.48f, 0.47f, 0.40f, fade);
            // Long thin quad along the heading, 3.3 scales long.
            drawQuad(sx, sy, scale * 3.30f, Math.max(0.5f, scale * 0.13f), heading);
            // Type 1 draws four panels, two per side; type 0 draws one matching panel per side;
            // type 2 draws a panel on one side and a triangle on the other.
            if (plane.type == 1) {
                for (int i = -1; i <= 1; i += 2) {
                    drawLayeredRect(sx, sy, i * scale * 1.12f, -scale * 0.43f, scale * 1.00f, scale * 0.40f, heading, fade, wingTint);
                    drawLayeredRect(sx, sy, i * scale * 1.12f, scale * 0.43f, scale * 1.00f, scale * 0.40f, heading, fade, wingTint);
                }
            } else {
                drawLayeredRect(sx, sy, -scale * 1.12f, 0f, scale * 1.15f, scale * 0.72f, heading, fade, wingTint);
                if (plane.type == 0) {
                    drawLayeredRect(sx, sy, scale * 1.12f, 0f, scale * 1.15f, scale * 0.72f, heading, fade, wingTint);
                } else {
                    renderer.setColor(0.67f * wingTint, 0.66f * wingTint, 0.56f * wingTint, fade);
                    drawTriangle(sx, sy, scale * 0.65f, -scale * 0.55f, scale * 1.45f, 0f, scale * 0.65f, scale * 0.55f, heading);
                }
            }
            // Centre block, then a small teal strip offset above it.
            renderer.setColor(0.70f * wingTint, 0.65f * wingTint, 0.52f * wingTint, fade);
            drawQuad(sx, sy, scale * 0.48f, scale * 0.85f, heading);
            renderer.setColor(0.40f, 0.58f, 0.63f, fade * 0.80f);
            drawRotatedRect(sx, sy, 0f, scale * 0.62f, Math.max(0.5f, scale * 0.10f), scale * 0.42f, heading);
        }
    }

    /**
     * Draws one panel in three passes: a blue base, a lighter strip 40 percent of the height above
     * the centre, and a dark narrow strip across it. All three share the angle, so they rotate
     * together.
     */
    private void drawLayeredRect(float centerX, float centerY, float x, float y, float w, float h, float angle, float fade, float tint) {
        renderer.setColor(0.18f * tint, 0.36f * tint, 0.47f * tint, fade);
        drawRotatedRect(centerX, centerY, x, y, w, h, angle);
        renderer.setColor(0.45f * tint, 0.63f * tint, 0.68f * tint, fade * 0.65f);
        drawRotatedRect(centerX, centerY, x, y + h * 0.40f, w, Math.max(0.45f, h * 0.12f), angle);
        renderer.setColor(0.07f, 0.12f, 0.16f, fade);
        drawRotatedRect(centerX, centerY, x, y, Math.max(0.45f, w * 0.08f), h, angle);
    }

    private void drawComets() {
        for (Comet comet : comets) {
            // The margin is twice the comet's base size in pixels.
            if (!comet.active || !isVisibleAt(comet.x, comet.y, 0.70f, comet.size * 2f)) continue;
            // Kept because the probe below overwrites the projection outputs.
            float x = screenX;
            float y = screenY;
            float scale = screenScale;
            float heading = comet.heading;
            // The probe is where the comet will be in 0.65 seconds; if it is on screen, the
            // heading comes from the projected motion.
            if (isVisibleAt(comet.x + comet.velocityX * 0.65f, comet.y + comet.velocityY * 0.65f, 0.70f, comet.size * 2f)) {
                heading = MathUtils.atan2(screenY - y, screenX - x) * MathUtils.radiansToDegrees;
            }
            // Swaps the comet fields to screen values for the variant drawers and restores them on
            // both exit paths, so update keeps working in degrees.
            float sx = comet.x;
            float sy = comet.y;
            float ss = comet.size;
            float sh = comet.heading;
            comet.x = x;
            comet.y = y;
            comet.size = ss * scale;
            // Adds a wobble of plus or minus 4 degrees, at spin radians per second, to the drawn
            // heading only.
            comet.heading = heading + MathUtils.sin(time * comet.spin + comet.phase) * 4f;
            float fade = comet.getFade();
            float pulse = 0.70f + glowFactor(comet.phase) * 0.30f;
            float alpha = comet.alpha * fade;
            // A fully faded comet is skipped, but its fields must still be restored first.
            if (alpha <= 0.001f) {
                comet.x = sx;
                comet.y = sy;
                comet.size = ss;
                comet.heading = sh;
                continue;
            }
            // Body colour for the first shape; variants A and B switch colour partway through.
            renderer.setColor(0.050f * pulse, 0.058f * pulse, 0.056f * pulse, alpha);
            if (comet.type == 0) {
                drawCometVariantA(comet);
            } else if (comet.type == 1) {
                drawCometVariantB(comet);
            } else {
                drawCometVariantC(comet);
            }
            // The tail goes on top of the body and is drawn from the comet's position at 0.62 size
            // backwards.
            drawCometTail(comet, alpha);
            comet.x = sx;
            comet.y = sy;
            comet.size = ss;
            comet.heading = sh;
        }
    }

    /**
     * Triangle nose pointing along the heading, plus a lighter stripe at 65 percent of the comet's
     * alpha.
     */
    private void drawCometVariantA(Comet comet) {
        drawTriangle(comet.x, comet.y, comet.size * 0.70f, 0f, -comet.size * 0.45f, -comet.size * 0.30f, -comet.size * 0.45f, comet.size * 0.30f, comet.heading);
        renderer.setColor(0.10f, 0.13f, 0.12f, comet.alpha * comet.getFade() * 0.65f);
        drawRotatedRect(comet.x, comet.y, comet.size * 0.08f, 0f, comet.size * 0.58f, Math.max(2f, comet.size * 0.11f), comet.heading);
    }

    /**
     * Central bar with two side rails and a brown inner strip.
     */
    private void drawCometVariantB(Comet comet) {
        drawQuad(comet.x, comet.y, comet.size * 1.28f, comet.size * 0.34f, comet.heading);
        drawRotatedRect(comet.x, comet.y, comet.size * 0.04f, -comet.size * 0.34f, comet.size * 0.74f, Math.max(2f, comet.size * 0.13f), comet.heading);
        drawRotatedRect(comet.x, comet.y, comet.size * 0.04f, comet.size * 0.34f, comet.size * 0.74f, Math.max(2f, comet.size * 0.13f), comet.heading);
        renderer.setColor(0.13f, 0.08f, 0.04f, comet.alpha * comet.getFade() * 0.52f);
        drawRotatedRect(comet.x, comet.y, comet.size * 0.32f, 0f, comet.size * 0.30f, Math.max(2f, comet.size * 0.17f), comet.heading);
    }

    /**
     * Bar with two swept triangles mirrored across the heading axis.
     */
    private void drawCometVariantC(Comet comet) {
        drawQuad(comet.x, comet.y, comet.size * 0.94f, comet.size * 0.26f, comet.heading);
        drawTriangle(comet.x, comet.y, comet.size * 0.58f, 0f, -comet.size * 0.18f, -comet.size * 0.48f, -comet.size * 0.34f, -comet.size * 0.16f, comet.heading);
        drawTriangle(comet.x, comet.y, comet.size * 0.58f, 0f, -comet.size * 0.34f, comet.size * 0.16f, -comet.size * 0.18f, comet.size * 0.48f, comet.heading);
    }

    /**
     * The heading points the way the comet travels, so the tail runs backwards. It starts 0.62
     * size behind the centre, its length pulses between 0.72 and 1.10 size, and a hexagonal dot
     * marks its start.
     */
    private void drawCometTail(Comet comet, float alpha) {
        float radians = comet.heading * MathUtils.degreesToRadians;
        float backX = MathUtils.cos(radians);
        float backY = MathUtils.sin(radians);
        float tx = comet.x - backX * comet.size * 0.62f;
        float ty = comet.y - backY * comet.size * 0.62f;
        float endX = tx - backX * comet.size * (0.72f + glowFactor(comet.phase) * 0.38f);
        float endY = ty - backY * comet.size * (0.72f + glowFactor(comet.phase) * 0.38f);
        renderer.setColor(0.18f, 0.42f, 0.46f, alpha * 0.32f);
        renderer.rectLine(tx, ty, endX, endY, Math.max(1f, comet.size * 0.10f));
        renderer.setColor(0.72f, 0.34f, 0.12f, alpha * 0.30f);
        renderer.circle(tx, ty, Math.max(1f, comet.size * 0.08f), 6);
    }

    private void drawMeteors() {
        for (Meteor meteor : meteors) {
            if (!meteor.active) continue;
            float dx = meteor.velocityX;
            float dy = meteor.velocityY;
            float speed = (float)Math.sqrt(dx * dx + dy * dy);
            // Without a usable velocity there is no direction to draw the streak along.
            if (speed <= 0.0001f) continue;
            dx /= speed;
            dy /= speed;
            // Generous margin, since the tail can reach far beyond the head.
            if (!isVisibleAt(meteor.x, meteor.y, 0.82f, meteor.length * 18f)) continue;
            float headX = screenX;
            float headY = screenY;
            float size = meteor.headSize * screenScale;
            float tailX;
            float tailY;
            // The tail point is the head moved back by length in sky degrees; if it projects on
            // screen, its true screen position is used.
            if (isVisibleAt(meteor.x - dx * meteor.length, meteor.y - dy * meteor.length, 0.82f, meteor.length * 18f)) {
                tailX = screenX;
                tailY = screenY;
            } else {
                // Otherwise the sky-space direction is reused as a screen direction, at 14 pixels
                // per degree of length.
                tailX = headX - dx * meteor.length * 14f;
                tailY = headY - dy * meteor.length * 14f;
            }
            // The direction is recomputed from the screen points, so all four strokes line up with
            // what is actually drawn.
            float visibleDx = headX - tailX;
            float visibleDy = headY - tailY;
            float visibleLength = (float)Math.sqrt(visibleDx * visibleDx + visibleDy * visibleDy);
            if (visibleLength <= 0.0001f) continue;
            dx = visibleDx / visibleLength;
            dy = visibleDy / visibleLength;
            float fade = meteor.getFade();
            float pulse = 0.82f + glowFactor(meteor.phase) * 0.18f;
            renderer.setColor(0.18f, 0.35f, 0.39f, meteor.brightness * 0.18f * fade);
            // Wide, faint outer streak from 0.7 size behind the head to the tail.
            renderer.rectLine(headX - dx * size * 0.7f, headY - dy * size * 0.7f, tailX, tailY, Math.max(1.2f, size * 0.44f));
            renderer.setColor(0.47f, 0.72f, 0.75f, meteor.brightness * 0.42f * fade);
            // Brighter inner core over the 54 percent of the streak nearest the head.
            renderer.rectLine(headX, headY, MathUtils.lerp(headX, tailX, 0.54f), MathUtils.lerp(headY, tailY, 0.54f), Math.max(1f, size * 0.20f));
            renderer.setColor(0.82f * pulse, 0.92f * pulse, 0.88f * pulse, meteor.brightness * 0.72f * fade);
            renderer.circle(headX, headY, size * 0.38f, 10);
            renderer.setColor(0.95f, 0.72f, 0.44f, meteor.brightness * 0.30f * fade);
            // Short warm streak offset sideways along the perpendicular (dy, -dx) by 0.22 size.
            renderer.rectLine(headX + dy * size * 0.22f, headY - dx * size * 0.22f, MathUtils.lerp(headX, tailX, 0.18f), MathUtils.lerp(headY, tailY, 0.18f), Math.max(1f, size * 0.11f));
        }
    }

    private void drawNebulae() {
        for (Nebula nebula : nebulae) {
            // The margin grows with the nebula radius, since stretched shapes extend well past the
            // centre.
            if (!isVisibleAt(nebula.x, nebula.y, 0.62f, nebula.radius * 1.60f)) continue;
            // Swaps position and radius to screen pixels for the shape drawers, then restores
            // them.
            float sx = nebula.x;
            float sy = nebula.y;
            float sr = nebula.radius;
            nebula.x = screenX;
            nebula.y = screenY;
            nebula.radius = sr * screenScale;
            // Pulse between 0.78 and 1.0 scales only the body colour, not alpha.
            float pulse = 0.78f + glowFactor(nebula.phase) * 0.22f;
            setNebulaColor(nebula.colorType, nebula.alpha, pulse);
            // Routines 0 to 3 match shapeType; any other value, which from initialize means 4,
            // draws type E.
            if (nebula.shapeType == 0) drawNebulaA(nebula);
            else if (nebula.shapeType == 1) drawNebulaB(nebula);
            else if (nebula.shapeType == 2) drawNebulaC(nebula);
            else if (nebula.shapeType == 3) drawNebulaD(nebula);
            else drawNebulaE(nebula);
            nebula.x = sx;
            nebula.y = sy;
            nebula.radius = sr;
        }
    }

    /**
     * Stretched body, a warm strip, and three dark knots spaced 0.28 radius apart.
     */
    private void drawNebulaA(Nebula nebula) {
        drawQuad(nebula.x, nebula.y, nebula.radius * nebula.stretchX, nebula.radius * nebula.stretchY, nebula.angle);
        renderer.setColor(0.18f, 0.075f, 0.035f, nebula.alpha * 0.64f);
        drawRotatedRect(nebula.x, nebula.y, nebula.radius * 0.12f, -nebula.radius * 0.08f, nebula.radius * nebula.stretchX * 0.58f, Math.max(2f, nebula.radius * 0.10f), nebula.angle + 3f);
        renderer.setColor(0.01f, 0.012f, 0.012f, nebula.alpha * 0.70f);
        for (int i = -1; i <= 1; i++) {
            drawRotatedRect(nebula.x, nebula.y, i * nebula.radius * 0.28f, nebula.radius * 0.10f, Math.max(3f, nebula.radius * 0.12f), Math.max(2f, nebula.radius * 0.06f), nebula.angle);
        }
    }

    /**
     * Thin spine crossed by five ribs tilted 36 degrees, plus a warm accent.
     */
    private void drawNebulaB(Nebula nebula) {
        drawQuad(nebula.x, nebula.y, nebula.radius * nebula.stretchX, Math.max(3f, nebula.radius * 0.11f), nebula.angle);
        for (int i = -2; i <= 2; i++) {
            drawRotatedRect(nebula.x, nebula.y, i * nebula.radius * 0.24f, 0f, Math.max(2f, nebula.radius * 0.07f), nebula.radius * nebula.stretchY, nebula.angle + 36f);
        }
        renderer.setColor(0.27f, 0.11f, 0.035f, nebula.alpha * 0.58f);
        drawRotatedRect(nebula.x, nebula.y, nebula.radius * 0.36f, 0f, nebula.radius * 0.34f, Math.max(2f, nebula.radius * 0.08f), nebula.angle);
    }

    /**
     * Body with two dark vertical bands and a warm strip below the centre.
     */
    private void drawNebulaC(Nebula nebula) {
        drawQuad(nebula.x, nebula.y, nebula.radius * nebula.stretchX, nebula.radius * nebula.stretchY, nebula.angle);
        renderer.setColor(0.018f, 0.020f, 0.018f, nebula.alpha * 0.62f);
        drawRotatedRect(nebula.x, nebula.y, -nebula.radius * 0.26f, 0f, Math.max(3f, nebula.radius * 0.10f), nebula.radius * nebula.stretchY * 0.88f, nebula.angle);
        drawRotatedRect(nebula.x, nebula.y, nebula.radius * 0.23f, 0f, Math.max(3f, nebula.radius * 0.10f), nebula.radius * nebula.stretchY * 0.88f, nebula.angle);
        renderer.setColor(0.48f, 0.20f, 0.045f, nebula.alpha * 0.42f);
        drawRotatedRect(nebula.x, nebula.y, 0f, -nebula.radius * 0.19f, nebula.radius * nebula.stretchX * 0.70f, Math.max(2f, nebula.radius * 0.055f), nebula.angle);
    }

    /**
     * Thin streak with a side lobe, a teal bar at 90 degrees, and a small warm square.
     */
    private void drawNebulaD(Nebula nebula) {
        drawQuad(nebula.x, nebula.y, nebula.radius * nebula.stretchX, Math.max(2f, nebula.radius * 0.055f), nebula.angle);
        drawRotatedRect(nebula.x, nebula.y, -nebula.radius * 0.28f, nebula.radius * 0.10f, nebula.radius * 0.16f, nebula.radius * 0.28f, nebula.angle + 16f);
        renderer.setColor(0.05f, 0.12f, 0.13f, nebula.alpha * 0.55f);
        drawRotatedRect(nebula.x, nebula.y, nebula.radius * 0.42f, 0f, nebula.radius * 0.32f, Math.max(2f, nebula.radius * 0.075f), nebula.angle + 90f);
        renderer.setColor(0.55f, 0.25f, 0.06f, nebula.alpha * 0.38f);
        drawRotatedRect(nebula.x, nebula.y, -nebula.radius * 0.50f, 0f, Math.max(2f, nebula.radius * 0.07f), Math.max(2f, nebula.radius * 0.07f), nebula.angle);
    }

    /**
     * Irregular triangle scaled by both stretches, plus a warm strip tilted 8 degrees.
     */
    private void drawNebulaE(Nebula nebula) {
        drawTriangle(nebula.x, nebula.y, -nebula.radius * nebula.stretchX * 0.45f, -nebula.radius * nebula.stretchY * 0.45f, nebula.radius * nebula.stretchX * 0.52f, -nebula.radius * nebula.stretchY * 0.18f, -nebula.radius * nebula.stretchX * 0.10f, nebula.radius * nebula.stretchY * 0.54f, nebula.angle);
        renderer.setColor(0.18f, 0.075f, 0.032f, nebula.alpha * 0.56f);
        drawRotatedRect(nebula.x, nebula.y, nebula.radius * 0.08f, -nebula.radius * 0.04f, nebula.radius * 0.52f, Math.max(2f, nebula.radius * 0.08f), nebula.angle - 8f);
    }

    /**
     * Sets only the body colour; colorType 3 and any larger value share the last tint.
     */
    private void setNebulaColor(int colorType, float alpha, float pulse) {
        if (colorType == 0) {
            renderer.setColor(0.070f * pulse, 0.073f * pulse, 0.068f * pulse, alpha);
        } else if (colorType == 1) {
            renderer.setColor(0.135f * pulse, 0.075f * pulse, 0.041f * pulse, alpha);
        } else if (colorType == 2) {
            renderer.setColor(0.050f * pulse, 0.088f * pulse, 0.094f * pulse, alpha);
        } else {
            renderer.setColor(0.112f * pulse, 0.104f * pulse, 0.084f * pulse, alpha);
        }
    }


    /**
     * The timer resets whether or not a slot was free, so a spawn that finds all three meteors
     * active is dropped rather than retried.
     */
    private void updateMeteors(float delta) {
        meteorTimer -= delta;
        if (meteorTimer <= 0f) {
            Meteor spawn = findInactiveMeteor();
            if (spawn != null) spawnMeteor(spawn);
            meteorTimer = nextMeteorDelay();
        }
        for (Meteor meteor : meteors) {
            if (!meteor.active) continue;
            meteor.age += delta;
            meteor.x += meteor.velocityX * delta;
            meteor.y += meteor.velocityY * delta;
            // Longitude wraps, but latitude does not; leaving the -82 to 62 band, or outliving the
            // lifetime, ends the meteor.
            meteor.x = wrapDegrees(meteor.x);
            if (meteor.y < -82f || meteor.y > 62f || meteor.age > meteor.lifetime) meteor.active = false;
        }
    }

    /**
     * Same pooling rule as meteors: a spawn that finds all four comets busy is dropped and the
     * timer restarts.
     */
    private void updateComets(float delta) {
        cometTimer -= delta;
        if (cometTimer <= 0f) {
            Comet spawn = findInactiveComet();
            if (spawn != null) spawnComet(spawn);
            cometTimer = nextCometDelay();
        }
        for (Comet comet : comets) {
            if (!comet.active) continue;
            comet.age += delta;
            comet.x += comet.velocityX * delta;
            comet.y += comet.velocityY * delta;
            comet.x = wrapDegrees(comet.x);
            if (comet.y < -82f || comet.y > 62f || comet.age > comet.lifetime) comet.active = false;
        }
    }

    private void updatePlanes(float delta) {
        planeTimer -= delta;
        // Fills the first inactive plane if there is one; the long 75 to 135 second delay applies
        // either way.
        if (planeTimer <= 0f) {
            for (Plane2 plane : planes) {
                if (plane.active) continue;
                spawnPlane(plane);
                break;
            }
            planeTimer = 75f + effectRandom.nextFloat() * 60f;
        }
        for (Plane2 plane : planes) {
            if (!plane.active) continue;
            plane.age += delta;
            plane.x = wrapDegrees(plane.x + plane.velocityX * delta);
            plane.y += plane.velocityY * delta;
            // The heading turns slowly and is wrapped into 0 to 360.
            plane.heading = wrapDegrees(plane.heading + plane.turnRate * delta);
            if (plane.age >= plane.lifetime || plane.y < -82f || plane.y > 62f) plane.active = false;
        }
    }

    /**
     * Starts 38 to 72 degrees of longitude beyond the view centre, which projectPoint puts to the
     * right, within 26 degrees of the centre latitude. velocityX is always negative, so the meteor
     * moves toward lower longitude, to the left.
     */
    private void spawnMeteor(Meteor meteor) {
        // One scale factor shrinks or grows both speed and tail length, so slow meteors also have
        // shorter tails.
        float scale = 0.68f + random.nextFloat() * 0.58f;
        float centerAzimuth = centerAzimuth();
        float centerElevation = clampedElevation();
        meteor.active = true;
        meteor.x = wrapDegrees(centerAzimuth + 38f + random.nextFloat() * 34f);
        // Keeps the spawn latitude inside -74 to 54, well within the -82 to 62 band that ends a
        // meteor.
        meteor.y = MathUtils.clamp(centerElevation - 26f + random.nextFloat() * 52f, -74f, 54f);
        meteor.velocityX = -(5.4f + random.nextFloat() * 8.2f) * scale;
        meteor.velocityY = (-2.6f + random.nextFloat() * 5.2f) * scale;
        meteor.headSize = 5.0f + random.nextFloat() * 5.0f;
        meteor.length = (8.0f + random.nextFloat() * 12.0f) * scale;
        meteor.brightness = 0.16f + random.nextFloat() * 0.13f;
        meteor.age = 0f;
        meteor.lifetime = 5.2f + random.nextFloat() * 3.6f;
        meteor.phase = random.nextFloat() * MathUtils.PI2;
    }

    /**
     * Placed like a meteor but 40 to 78 degrees beyond the centre, and much slower (0.42 to 3.3
     * degrees per second) with a 16 to 26 second life.
     */
    private void spawnComet(Comet comet) {
        float scale = 0.42f + random.nextFloat() * 0.44f;
        float centerAzimuth = centerAzimuth();
        float centerElevation = clampedElevation();
        comet.active = true;
        comet.type = random.nextInt(3);
        comet.size = (13.0f + random.nextFloat() * 21.0f) * scale;
        comet.x = wrapDegrees(centerAzimuth + 40f + random.nextFloat() * 38f);
        comet.y = MathUtils.clamp(centerElevation - 24f + random.nextFloat() * 48f, -74f, 54f);
        comet.velocityX = -(1.00f + random.nextFloat() * 2.80f) * scale;
        comet.velocityY = (-0.55f + random.nextFloat() * 1.10f) * scale;
        // The stored heading is the motion direction in sky degrees; drawComets replaces it with
        // the projected direction when it can.
        comet.heading = MathUtils.atan2(comet.velocityY, comet.velocityX) * MathUtils.radiansToDegrees;
        comet.spin = -1.60f + random.nextFloat() * 3.20f;
        comet.alpha = 0.11f + random.nextFloat() * 0.13f;
        comet.age = 0f;
        comet.lifetime = 16.0f + random.nextFloat() * 10.0f;
        comet.phase = random.nextFloat() * MathUtils.PI2;
    }

    /**
     * Returns the first free slot, or null when every meteor is active.
     */
    private Meteor findInactiveMeteor() {
        for (Meteor meteor : meteors) if (!meteor.active) return meteor;
        return null;
    }

    private Comet findInactiveComet() {
        for (Comet comet : comets) if (!comet.active) return comet;
        return null;
    }

    /**
     * Sign picks the side: the plane starts 27 to 34 degrees from the centre on the side opposite
     * its velocity, so it moves toward and across the view centre. turnRate always has the
     * opposite sign to velocityX.
     */
    private void spawnPlane(Plane2 plane) {
        float sign = effectRandom.nextBoolean() ? 1f : -1f;
        plane.active = true;
        plane.type = effectRandom.nextInt(3);
        plane.x = wrapDegrees(centerAzimuth() - sign * (27f + effectRandom.nextFloat() * 7f));
        plane.y = MathUtils.clamp(clampedElevation() - 14f + effectRandom.nextFloat() * 28f, -74f, 54f);
        plane.velocityX = sign * (0.075f + effectRandom.nextFloat() * 0.060f);
        plane.velocityY = -0.012f + effectRandom.nextFloat() * 0.024f;
        // The starting heading is random and unrelated to the velocity; the drawn heading only
        // follows the motion when the probe point is visible.
        plane.heading = effectRandom.nextFloat() * 360f;
        plane.turnRate = sign * (-0.08f - effectRandom.nextFloat() * 0.16f);
        plane.size = 5.5f + effectRandom.nextFloat() * 3.0f;
        plane.alpha = 0.32f + effectRandom.nextFloat() * 0.14f;
        plane.phase = effectRandom.nextFloat() * MathUtils.PI2;
        plane.age = 0f;
        // 450 to 600 seconds of life, far longer than the 7 second fade-in and 12 second fade-out.
        plane.lifetime = 450f + effectRandom.nextFloat() * 150f;
    }

    /**
     * Delays between spawn attempts: meteors every 9 to 21 seconds, comets every 12 to 32.
     */
    private float nextMeteorDelay() { return 9.0f + random.nextFloat() * 12.0f; }

    private float nextCometDelay() { return 12.0f + random.nextFloat() * 20.0f; }

    /**
     * Forward is the negated unit vector of (azimuth, elevation), so the view centre sits at
     * azimuth + 180 and elevation negated, as centerAzimuth and clampedElevation reproduce. For
     * azimuth 0 and elevation 0, forward is (-1,0,0), right is (0,0,-1) and up is (0,1,0).
     */
    private void setView(float currentAzimuth, float currentElevation) {
        azimuth = currentAzimuth;
        elevation = currentElevation;
        float az = currentAzimuth * MathUtils.degreesToRadians;
        float el = currentElevation * MathUtils.degreesToRadians;
        float cosEl = MathUtils.cos(el);
        viewDirX = -MathUtils.cos(az) * cosEl;
        viewDirY = -MathUtils.sin(el);
        viewDirZ = -MathUtils.sin(az) * cosEl;
        rightX = MathUtils.sin(az);
        rightZ = -MathUtils.cos(az);
        upX = -rightZ * viewDirY;
        upY = rightZ * viewDirX - rightX * viewDirZ;
        upZ = rightX * viewDirY;
    }

    /**
     * Converts sky degrees to a unit vector and projects it. When the depth check passes, the
     * screen outputs are updated even if the margin test then returns false.
     */
    private boolean isVisibleAt(float worldAzimuth, float worldElevation, float depthScale, float margin) {
        float az = worldAzimuth * MathUtils.degreesToRadians;
        float el = worldElevation * MathUtils.degreesToRadians;
        float cx = MathUtils.cos(az) * MathUtils.cos(el);
        float cy = MathUtils.sin(el);
        float cz = MathUtils.sin(az) * MathUtils.cos(el);
        return projectPoint(cx, cy, cz, depthScale, margin);
    }

    /** Projects a point on the unit sphere; the result is left in screenX, screenY and screenScale. */
    private boolean projectPoint(float x, float y, float z, float depthScale, float margin) {
        // Both vectors are unit length, so depth is the cosine of the angle from the view centre;
        // 0.16 rejects points more than about 81 degrees off centre and keeps the divide away from
        // zero.
        float projectedDepth = x * viewDirX + y * viewDirY + z * viewDirZ;
        if (projectedDepth <= 0.16f) return false;
        float sx = x * rightX + z * rightZ;
        float sy = x * upX + y * upY + z * upZ;
        // Perspective divide. For example, a point 30 degrees right on the horizon has sx = 0.5
        // and depth 0.866, which at a height of 720 lands about 357 pixels right of centre.
        screenX = viewWidth * 0.5f + sx / projectedDepth * projectionScale;
        screenY = viewHeight * 0.5f + sy / projectedDepth * projectionScale;
        // Nearer the edge, depth shrinks and sprites grow. A depthScale of 0.72 at the centre
        // gives 0.72, while a depth of 0.2 would give 3.6 and clamps to 2.35.
        screenScale = MathUtils.clamp(depthScale / projectedDepth, 0.42f, 2.35f);
        depth = projectedDepth;
        // True only when the point lies within margin pixels of the view on every side.
        return screenX >= -margin && screenX <= viewWidth + margin && screenY >= -margin && screenY <= viewHeight + margin;
    }

    private float randomLongitude() { return random.nextFloat() * 360f; }

    /**
     * Spawn latitudes span -74 to 54 degrees, inside the -82 to 62 band where drifting objects
     * bounce.
     */
    private float randomLatitude() { return -74f + random.nextFloat() * 128f; }

    /**
     * Longitude of the view centre; setView looks toward the antipode of the camera azimuth.
     */
    private float centerAzimuth() { return wrapDegrees(azimuth + 180f); }

    /**
     * Latitude of the view centre, kept inside the spawn band.
     */
    private float clampedElevation() { return MathUtils.clamp(-elevation, -74f, 54f); }

    /**
     * Java's % keeps the sign of the dividend, so negative results are shifted up; for example,
     * -30 gives 330 and 725 gives 5.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360f;
        return wrapped < 0f ? wrapped + 360f : wrapped;
    }

    /**
     * Longitude wraps, while latitude bounces: leaving the -82 to 62 band reverses vertical
     * velocity and clamps the position to the band edge.
     */
    private static void wrapDust(Dust dust) {
        dust.x = wrapDegrees(dust.x);
        if (dust.y < -82f || dust.y > 62f) {
            dust.velocityY = -dust.velocityY;
            dust.y = MathUtils.clamp(dust.y, -82f, 62f);
        }
    }

    private static void wrapNebula(Nebula nebula) {
        nebula.x = wrapDegrees(nebula.x);
        if (nebula.y < -82f || nebula.y > 62f) {
            nebula.driftY = -nebula.driftY;
            nebula.y = MathUtils.clamp(nebula.y, -82f, 62f);
        }
    }

    private static void wrapShrub(Shrub shrub) {
        shrub.x = wrapDegrees(shrub.x);
        if (shrub.y < -82f || shrub.y > 62f) {
            shrub.velocityY = -shrub.velocityY;
            shrub.y = MathUtils.clamp(shrub.y, -82f, 62f);
        }
    }

    /**
     * Rotates the local offset by the same angle as the shape, so parts stay attached to their
     * parent when it turns.
     */
    private void drawRotatedRect(float centerX, float centerY, float localX, float localY, float width, float height, float angleDegrees) {
        float angle = angleDegrees * MathUtils.degreesToRadians;
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        drawQuad(centerX + localX * cos - localY * sin, centerY + localX * sin + localY * cos, width, height, angleDegrees);
    }

    /**
     * Fills the rotated rectangle as two triangles that share the diagonal from corner 1 to corner
     * 3.
     */
    private void drawQuad(float cx, float cy, float width, float height, float angleDegrees) {
        float halfW = width * 0.5f;
        float halfH = height * 0.5f;
        float angle = angleDegrees * MathUtils.degreesToRadians;
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float x1 = rotateX(cx, -halfW, -halfH, sin, cos);
        float y1 = rotateY(cy, -halfW, -halfH, sin, cos);
        float x2 = rotateX(cx, halfW, -halfH, sin, cos);
        float y2 = rotateY(cy, halfW, -halfH, sin, cos);
        float x3 = rotateX(cx, halfW, halfH, sin, cos);
        float y3 = rotateY(cy, halfW, halfH, sin, cos);
        float x4 = rotateX(cx, -halfW, halfH, sin, cos);
        float y4 = rotateY(cy, -halfW, halfH, sin, cos);
        renderer.triangle(x1, y1, x2, y2, x3, y3);
        renderer.triangle(x3, y3, x4, y4, x1, y1);
    }

    /**
     * The three corners are offsets from the centre and are rotated by the angle before being
     * drawn.
     */
    private void drawTriangle(float cx, float cy, float x1, float y1, float x2, float y2, float x3, float y3, float angleDegrees) {
        float angle = angleDegrees * MathUtils.degreesToRadians;
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        renderer.triangle(rotateX(cx, x1, y1, sin, cos), rotateY(cy, x1, y1, sin, cos), rotateX(cx, x2, y2, sin, cos), rotateY(cy, x2, y2, sin, cos), rotateX(cx, x3, y3, sin, cos), rotateY(cy, x3, y3, sin, cos));
    }

    /**
     * Standard 2D rotation of an offset, then translation to the centre; rotateY is its partner.
     */
    private static float rotateX(float cx, float x, float y, float sin, float cos) { return cx + x * cos - y * sin; }

    private static float rotateY(float cy, float x, float y, float sin, float cos) { return cy + x * sin + y * cos; }

    /**
     * Two sines at 1.7 and 4.6 radians per second around 0.5; their amplitudes add up to exactly
     * 0.5, so the clamp only keeps the result within 0 to 1.
     */
    private float glowFactor(float phase) {
        return MathUtils.clamp(0.50f + MathUtils.sin(time * 1.70f + phase) * 0.28f + MathUtils.sin(time * 4.60f + phase * 0.35f) * 0.22f, 0f, 1f);
    }

    /**
     * x and y are longitude and latitude in degrees; phase is a radian offset that desynchronises
     * the twinkle.
     */
    static final class Star {
        float x;
        float y;
        float size;
        float brightness;
        float red;
        float green;
        float blue;
        float phase;
        boolean hasGlint;
    }
    /**
     * angle and tilt are the centre's longitude and latitude, which drawGalaxies uses for its
     * visibility check; twist and rotation only matter during generation.
     */
    static final class Galaxy { float angle, tilt, scale, alphaScale, twist, rotation; int colorIndex, armCount; GalaxyType type; GalaxyParticle[] particles; }
    /**
     * x, y and z form a unit vector on the sky sphere; glow is the size multiplier of the faint
     * square drawn behind the particle, and 0 means none.
     */
    static final class GalaxyParticle {
        float x, y, z, size, alpha, glow, red, green, blue;
    }

    /**
     * Position in degrees, velocity in degrees per second, size in base pixels.
     */
    static final class Dust {
        float x;
        float y;
        float size;
        float velocityX;
        float velocityY;
        float alpha;
        float red;
        float green;
        float blue;
        float phase;
    }

    /**
     * radius is in base pixels; stretchX and stretchY multiply it per axis; angle and spin are in
     * degrees and degrees per second.
     */
    static final class Nebula {
        float x;
        float y;
        float radius;
        float stretchX;
        float stretchY;
        float driftX;
        float driftY;
        float angle;
        float spin;
        float alpha;
        float phase;
        int colorType;
        int shapeType;
    }

    /**
     * size is in base pixels; angle and spin turn the whole silhouette in degrees.
     */
    static final class Shrub {
        float x;
        float y;
        float size;
        float velocityX;
        float velocityY;
        float angle;
        float spin;
        float alpha;
        float phase;
        int type;
    }

    /**
     * headSize is in base pixels, while length is in sky degrees and sets how far back the tail
     * point lies.
     */
    static final class Meteor {
        float x;
        float y;
        float velocityX;
        float velocityY;
        float headSize;
        float length;
        float brightness;
        float age;
        float lifetime;
        float phase;
        boolean active;

        /**
         * Ramps in over the first 12 percent of life and out over the last 20. For example, with a
         * lifetime of 6, age 0.36 gives 0.5, and age 5.4 also gives 0.5.
         */
        float getFade() {
            if (lifetime <= 0.0001f) return 0f;
            float progress = MathUtils.clamp(age / lifetime, 0f, 1f);
            return MathUtils.clamp(Math.min(progress / 0.12f, (1f - progress) / 0.20f), 0f, 1f);
        }
    }

    /**
     * x and y are sky degrees; heading and turnRate are in degrees and degrees per second.
     */
    static final class Plane2 {
        float x;
        float y;
        float velocityX;
        float velocityY;
        float heading;
        float turnRate;
        float size;
        float alpha;
        float phase;
        float age;
        float lifetime;
        int type;
        boolean active;

        /**
         * Fades in absolute seconds rather than fractions: in over 7 seconds and out over the last
         * 12, so age 3.5 gives 0.5.
         */
        float getFade() {
            if (lifetime <= 0f) return 0f;
            return MathUtils.clamp(Math.min(age / 7f, (lifetime - age) / 12f), 0f, 1f);
        }
    }

    /**
     * size is in base pixels; spin is the wobble rate in radians per second, not a rotation speed.
     */
    static final class Comet {
        float x;
        float y;
        float velocityX;
        float velocityY;
        float heading;
        float spin;
        float size;
        float alpha;
        float age;
        float lifetime;
        float phase;
        int type;
        boolean active;

        /**
         * Ramps in over the first 10 percent of life and out over the last 16. For example, with a
         * lifetime of 20, age 1 gives 0.5.
         */
        float getFade() {
            if (lifetime <= 0.0001f) return 0f;
            float progress = MathUtils.clamp(age / lifetime, 0f, 1f);
            return MathUtils.clamp(Math.min(progress / 0.10f, (1f - progress) / 0.16f), 0f, 1f);
        }
    }
}
