/*
 * Simulates one short particle effect, such as flame, smoke, sparks, dust or splash, around a
 * world position, and turns its live particles into camera-facing decals. The constructor fixes
 * the type, scale, direction and optional palette. It then calls the type's spawn method a
 * type-dependent number of times with random start ages, so the effect begins already in progress.
 * update ages, moves and removes particles using the type's gravity and damping. render projects
 * each particle, sizes and colours it by type, variant and age, and appends its reused decal to an
 * output array. Types without their own branch fall through to the final defaults: ember spawning
 * and the hot yellow-to-smoke colour band.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.decals.Decal;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.List;

/**
 * render walks particles with a for-each iterator, so spawning or removing particles during a
 * render pass would make ArrayList throw ConcurrentModificationException.
 */
public final class ParticleEmitter {
    /**
     * The spawn methods read this anchor when they run, so moving it later shifts only particles
     * spawned afterwards, not ones already in flight.
     */
    public final Vector3 position = new Vector3();
    /**
     * Unit-length heading that spawnSplash, spawnAsh, spawnSoot and SPLASH's emit point read; the
     * constructor normalises it.
     */
    private final Vector3 direction = new Vector3();
    /**
     * Holds the horizontal perpendicular in spawnSplash, spawnAsh and spawnSoot so no vector is
     * allocated per particle; its contents mean nothing between calls.
     */
    private final Vector3 scratchVector = new Vector3();
    /**
     * Live particles in no particular order; update removes an entry in the same call that its age
     * reaches its lifetime.
     */
    public final List<Particle> particles = new ArrayList<Particle>();
    /**
     * Reused for every particle in render: set by type and variant, scaled in alpha, then handed
     * to that particle's decal before the next particle overwrites it.
     */
    private final Color scratchColor = new Color();
    /**
     * Private copy of the caller's palette and never null; an empty array means no palette, which
     * pickColor and getPaletteChannel both treat as gray.
     */
    private final Color[] colors;
    public final int type;
    /**
     * At least 0.1 after the constructor. Splash, ember, flame, inferno, inferno core and tinted
     * spawning scale with it; dust, ash, soot, spark, smoke, debris and lightning spawning do not.
     */
    public final float scale;
    /**
     * Sum of every delta passed to update since construction.
     */
    public float elapsed;
    /**
     * Sideways push along +X, negative for -X: each update adds windStrength times delta to every
     * particle's x velocity. It is zero until set and is not scaled by type.
     */
    public float windStrength;

    /**
     * Has no palette and still prefills, because it chains through the private constructor, which
     * passes hot as true.
     */
    public ParticleEmitter(Vector3 source, Vector3 direction, float scale, int type) {
        this(source, direction, scale, type, null);
    }

    /**
     * Adds the palette for createTinted and also forces hot to true.
     */
    private ParticleEmitter(Vector3 source, Vector3 direction, float scale, int type, Color[] colors) {
        this(source, direction, scale, type, colors, true);
    }

    /**
     * Only this constructor can skip the prefill. With hot false the list starts empty, so update
     * returns true on its first call unless something spawns first.
     */
    public ParticleEmitter(Vector3 source, Vector3 direction, float scale, int type, Color[] colors, boolean hot) {
        position.set(source);
        this.direction.set(direction);
        // A squared length of 0.0001 or less, meaning a length of at most 0.01, gives no usable
        // heading, so +Z is used; anything longer becomes a unit vector.
        if (this.direction.len2() <= 0.0001f) {
            this.direction.set(0f, 0f, 1f);
        } else {
            this.direction.nor();
        }
        // Floors scale so spawn offsets, speeds and sizes never collapse to zero or turn negative;
        // a scale of -2 becomes 0.1.
        this.scale = Math.max(0.1f, scale);
        this.type = type;
        // Copies each Color, so later changes to the caller's array or its colours leave this
        // palette alone.
        if (colors == null || colors.length == 0) {
            this.colors = new Color[0];
        } else {
            Color[] copy = new Color[colors.length];
            for (int i = 0; i < colors.length; i++) {
                copy[i] = new Color(colors[i]);
            }
            this.colors = copy;
        }
        // Seeds the effect with particles of random initial age
        int prefill = 0;
        // Scaled types have a floor. For FLAME at scale 1.5, round(34 × 1.5) = 51 beats the floor
        // of 22. At scale 0.42, round(14.28) = 14, so the floor of 22 wins. EMBER and any other
        // type without a case take max(14, round(24 × scale)).
        if (hot) {
            prefill = type == EffectType.DUST ? 22
                : type == EffectType.SPLASH ? 12
                : type == EffectType.ASH ? 3
                : type == EffectType.SOOT ? 3
                : type == EffectType.FLAME ? Math.max(22, Math.round(34f * this.scale))
                : type == EffectType.INFERNO ? Math.max(28, Math.round(46f * this.scale))
                : type == EffectType.TINTED ? Math.max(7, Math.round(11f * this.scale))
                : type == EffectType.SMOKE ? 3
                : type == EffectType.DEBRIS ? 5
                : type == EffectType.LIGHTNING ? 14
                : type == EffectType.SPARK ? 14
                : Math.max(14, Math.round(24f * this.scale));
        }
        // The start age is drawn from a per-type range, and each spawn method caps it at a
        // fraction of that particle's lifetime, so no prefilled particle begins already expired.
        for (int i = 0; i < prefill; i++) {
            // For INFERNO, indexes 0, 4, 8 and so on spawn ground cores and the rest spawn flying
            // particles. At scale 1 the prefill is 46: 12 cores (indexes 0 through 44) and 34
            // others. Any type without a case spawns embers.
            if (type == EffectType.DUST) spawnDust(MathUtils.random(0f, 0.42f));
            else if (type == EffectType.SPLASH) spawnSplash(MathUtils.random(0f, 0.08f));
            else if (type == EffectType.ASH) spawnAsh(MathUtils.random(0f, 0.12f));
            else if (type == EffectType.SOOT) spawnSoot(MathUtils.random(0f, 0.16f));
            else if (type == EffectType.FLAME) spawnFlame(MathUtils.random(0f, 0.1f));
            else if (type == EffectType.INFERNO && i % 4 == 0) spawnInfernoCore(MathUtils.random(0f, 0.42f));
            else if (type == EffectType.INFERNO) spawnInferno(MathUtils.random(0f, 0.12f));
            else if (type == EffectType.TINTED) spawnTinted(MathUtils.random(0f, 0.06f));
            else if (type == EffectType.SPARK) spawnSpark(MathUtils.random(0f, 0.14f));
            else if (type == EffectType.SMOKE) spawnSmoke(MathUtils.random(0f, 0.38f));
            else if (type == EffectType.DEBRIS) spawnDebris(MathUtils.random(0f, 0.09f));
            else if (type == EffectType.LIGHTNING) spawnLightning(MathUtils.random(0f, 0.22f));
            else spawnEmber(MathUtils.random(0f, 0.16f));
        }
    }

    /**
     * spawnDust reads neither direction nor scale, so the fixed scale 1 and straight-up direction
     * only affect the prefill count and emit point.
     */
    public static ParticleEmitter createDust(Vector3 source) {
        return new ParticleEmitter(source, Vector3.Y, 1f, EffectType.DUST);
    }

    /**
     * The only factory that passes a caller direction, which aims the droplets; scale gets only
     * the constructor's 0.1 floor.
     */
    public static ParticleEmitter createSplash(Vector3 source, Vector3 direction, float scale) {
        return new ParticleEmitter(source, direction, scale, EffectType.SPLASH);
    }

    /**
     * Clamps scale to 0.42..2.8, so a requested 5 behaves as 2.8 and prefills round(34 × 2.8) = 95
     * particles.
     */
    public static ParticleEmitter createFlame(Vector3 source, float scale) {
        return new ParticleEmitter(source, Vector3.Y, MathUtils.clamp(scale, 0.42f, 2.8f), EffectType.FLAME);
    }

    /**
     * Clamps scale to 0.45..2.2, which puts the EMBER prefill of max(14, round(24 × scale))
     * between 14 and 53 particles.
     */
    public static ParticleEmitter createEmber(Vector3 source, float scale) {
        return new ParticleEmitter(source, Vector3.Y, MathUtils.clamp(scale, 0.45f, 2.2f), EffectType.EMBER);
    }

    /**
     * Clamps scale to 0.4..1.45; the constructor copies the palette, and a null or empty palette
     * makes every tinted particle gray.
     */
    public static ParticleEmitter createTinted(Vector3 source, float scale, Color[] colors) {
        return new ParticleEmitter(source, Vector3.Y, MathUtils.clamp(scale, 0.4f, 1.45f), EffectType.TINTED, colors);
    }

    /**
     * This and the next three factories use scale 1 and straight up; the matching spawn methods
     * read neither.
     */
    public static ParticleEmitter createSpark(Vector3 source) {
        return new ParticleEmitter(source, Vector3.Y, 1f, EffectType.SPARK);
    }

    public static ParticleEmitter createSmoke(Vector3 source) {
        return new ParticleEmitter(source, Vector3.Y, 1f, EffectType.SMOKE);
    }

    public static ParticleEmitter createDebris(Vector3 source) {
        return new ParticleEmitter(source, Vector3.Y, 1f, EffectType.DEBRIS);
    }

    public static ParticleEmitter createLightning(Vector3 source) {
        return new ParticleEmitter(source, Vector3.Y, 1f, EffectType.LIGHTNING);
    }

    /**
     * Appends one decal per visible particle to output. screenPosition is the caller's scratch
     * vector and ends holding the last projected position. A particle is skipped when its
     * projected depth is outside 0..1, when it lies fully off screen, or when its faded alpha is
     * too low. No particle is removed here, and output receives the particles' own decals, which
     * the next call changes again.
     */
    public final void render(Array<Decal> output, TextureRegion textureRegion, Camera camera, Vector3 screenPosition) {
        for (Particle particle : particles) {
            screenPosition.set(particle.position);
            camera.project(screenPosition);
            // camera.project yields window coordinates with z between 0 and 1 for points between
            // the near and far planes; anything else is not drawn this frame.
            if (screenPosition.z < 0f || screenPosition.z > 1f) {
                continue;
            }
            // progress runs from 0 at birth to 1 at death and drives both the size lerp and every
            // fade below.
            float progress = MathUtils.clamp(particle.age / particle.lifetime, 0f, 1f);
            // Straight-line distance from the camera, not projected depth; both the size falloff
            // and the alpha falloff use it.
            float depth = camera.position.dst(particle.position);
            float size = MathUtils.lerp(particle.startSize, particle.endSize, progress);
            // Core start sizes already reach 18 × scale, so this cap only trims cores whose lerped
            // size has grown past it.
            if (type == EffectType.INFERNO && particle.core) {
                size = Math.min(size, 18f * scale);
            }
            // Pixel budget per type: the factor maxScreenPixels / max(8, depth) is largest up
            // close and shrinks with distance.
            float maxScreenPixels = type == EffectType.INFERNO ? (particle.core ? 9f : 12f)
                : type == EffectType.FLAME ? 18f
                : type == EffectType.EMBER ? 16f
                : type == EffectType.TINTED ? 14f
                : type == EffectType.ASH ? 15f
                : type == EffectType.SOOT ? 14f
                : type == EffectType.SPLASH ? 13f
                : type == EffectType.SPARK ? 13f
                : type == EffectType.SMOKE ? 22f
                : type == EffectType.DEBRIS || type == EffectType.LIGHTNING ? 18f
                : 14f;
            // Lower bound on that factor, so distant particles keep a fixed fraction of their size
            // instead of shrinking without limit.
            float minScreenPixels = type == EffectType.INFERNO ? (particle.core ? 0.1f : 0.16f)
                : type == EffectType.ASH ? 0.14f
                : type == EffectType.SOOT ? 0.12f
                : type == EffectType.SPLASH || type == EffectType.EMBER ? 0.16f
                : type == EffectType.TINTED ? 0.18f
                : type == EffectType.SMOKE ? 0.12f
                : type == EffectType.DEBRIS || type == EffectType.LIGHTNING ? 0.14f
                : 0.18f;
            // Upper bound on the factor: 1 for every particle except inferno cores, which never
            // draw above 0.82 of their lerped size.
            float maxSize = type == EffectType.INFERNO && particle.core ? 0.82f : 1f;
            // For FLAME at depth 36 the factor is 18/36 = 0.5, so a lerped 30 draws at 15 pixels.
            // At depth 6 the divisor is floored at 8, and 2.25 clamps to 1. At depth 200, 0.09
            // clamps up to 0.18. The outer max keeps at least one pixel.
            size = Math.max(1f, size * MathUtils.clamp(maxScreenPixels / Math.max(8f, depth), minScreenPixels, maxSize));
            // Culls in window pixels with a margin of twice the drawn size around the screen
            // edges.
            float margin = size * 2f;
            if (screenPosition.x < -margin || screenPosition.x > Gdx.graphics.getWidth() + margin
                || screenPosition.y < -margin || screenPosition.y > Gdx.graphics.getHeight() + margin) {
                continue;
            }
            // Inferno colour follows the variant: 8 fades linearly with remaining life, 9 with its
            // square plus a 0.08 floor, 10 linearly as a very dark red; the ground cores, 11 and
            // 12, share the last branch.
            if (type == EffectType.INFERNO) {
                float life = 1f - progress;
                if (particle.variant == 8) {
                    scratchColor.set(0.58f, 0.02f, 0.018f, 0.88f * life);
                } else if (particle.variant == 9) {
                    // At progress 0.5, 0.25 + 0.08 = 0.33, so alpha is 0.42 × 0.33, about 0.139.
                    float fade = MathUtils.clamp((1f - progress) * (1f - progress) + 0.08f, 0f, 1f);
                    scratchColor.set(0.36f, 0.018f, 0.014f, 0.42f * fade);
                } else if (particle.variant == 10) {
                    scratchColor.set(0.2f, 0.008f, 0.006f, 0.72f * life);
                } else {
                    // Cores fade in over the first 8 percent of life, then out quadratically. At
                    // progress 0.04 the fade is 0.5 × 0.9616, about 0.48; at progress 0.5 it is 1
                    // × 0.29.
                    float fade = MathUtils.clamp(progress / 0.08f, 0f, 1f)
                        * MathUtils.clamp((1f - progress) * (1f - progress) + 0.04f, 0f, 1f);
                    if (particle.variant == 11) {
                        scratchColor.set(0.18f, 0.006f, 0.005f, 0.46f * fade);
                    } else {
                        scratchColor.set(0.1f, 0.004f, 0.003f, 0.36f * fade);
                    }
                }
            } else if (type == EffectType.TINTED) {
                // Boosts the particle's palette colour, red most and blue least; Color.set clamps
                // each channel to 0..1, so a palette red of 0.95 becomes 1, not 1.064.
                float fade = MathUtils.clamp((1f - progress) * (1f - progress) + 0.04f, 0f, 1f);
                scratchColor.set(particle.tint.r * 1.12f, particle.tint.g * 1.08f, particle.tint.b * 1.02f, particle.tint.a * 0.92f * fade);
            } else if (type == EffectType.SPARK) {
                // Variant 3 draws green-yellow and variant 4 orange; both fade linearly with
                // remaining life.
                float life = 1f - progress;
                if (particle.variant == 3) {
                    scratchColor.set(0.52f, 1f, 0.42f, 0.78f * life);
                } else {
                    scratchColor.set(1f, 0.72f, 0.22f, 0.66f * life);
                }
            } else if (type == EffectType.SMOKE) {
                float fade = MathUtils.clamp((1f - progress) * (1f - progress) + 0.05f, 0f, 1f);
                // Smoke keeps one dark grey-brown and only its alpha fades.
                scratchColor.set(0.11f, 0.105f, 0.09f, 0.3f * fade);
            } else if (type == EffectType.SOOT) {
                float fade = MathUtils.clamp((1f - progress) * (1f - progress) + 0.05f, 0f, 1f);
                // Soot switches from a lighter grey to near black after 22 percent of its life,
                // with the quadratic fade applied throughout.
                if (progress < 0.22f) {
                    scratchColor.set(0.035f, 0.032f, 0.028f, 0.62f * fade);
                } else {
                    scratchColor.set(0.012f, 0.011f, 0.01f, 0.48f * fade);
                }
            } else if (type == EffectType.DEBRIS) {
                float life = 1f - progress;
                // Variant 13, chosen 72 percent of the time, is bright orange; 14 is a dimmer
                // red-orange.
                if (particle.variant == 13) {
                    scratchColor.set(1f, 0.6f, 0.17f, 0.86f * life);
                } else {
                    scratchColor.set(0.85f, 0.22f, 0.06f, 0.68f * life);
                }
            } else if (type == EffectType.LIGHTNING) {
                float life = 1f - progress;
                // Variant 16 is a bright red-orange fading linearly; 17 is a dim glow with a
                // quadratic fade and a 0.1 floor.
                if (particle.variant == 16) {
                    scratchColor.set(1f, 0.22f, 0.06f, 0.82f * life);
                } else {
                    scratchColor.set(0.42f, 0.09f, 0.035f, 0.34f * MathUtils.clamp(life * life + 0.1f, 0f, 1f));
                }
            } else if (type == EffectType.EMBER) {
                float life = 1f - progress;
                // Matches spawnEmber's size choices: 1 is a shrinking bright orange spark, 2 a
                // shrinking dark fleck, and 0 the growing grey smoke with a slower quadratic fade.
                if (particle.variant == 1) {
                    scratchColor.set(1f, 0.55f, 0.12f, 0.92f * life);
                } else if (particle.variant == 2) {
                    scratchColor.set(0.18f, 0.16f, 0.13f, 0.78f * life);
                } else {
                    scratchColor.set(0.42f, 0.37f, 0.3f, 0.52f * MathUtils.clamp(life * life + 0.06f, 0f, 1f));
                }
            } else if (type == EffectType.FLAME) {
                float life = 1f - progress;
                // Variant 5 is yellow for the first 18 percent of its life and orange after; 6 is
                // an orange spark; 7 takes the dark smoke colour.
                if (particle.variant == 5) {
                    if (progress < 0.18f) {
                        scratchColor.set(1f, 0.95f, 0.34f, 0.94f * life);
                    } else {
                        scratchColor.set(1f, 0.42f, 0.08f, 0.84f * life);
                    }
                } else if (particle.variant == 6) {
                    scratchColor.set(1f, 0.58f, 0.16f, 0.9f * life);
                } else {
                    scratchColor.set(0.2f, 0.18f, 0.14f, 0.62f * MathUtils.clamp(life * life + 0.08f, 0f, 1f));
                }
            } else if (type == EffectType.ASH) {
                float life = 1f - progress;
                // Ash steps through three fixed bands, warm, then grey, then dark, and the
                // quadratic fade after the bands scales whichever band applies.
                if (progress < 0.18f) {
                    scratchColor.set(0.68f, 0.52f, 0.34f, 0.42f);
                } else if (progress < 0.62f) {
                    scratchColor.set(0.42f, 0.39f, 0.33f, 0.46f);
                } else {
                    scratchColor.set(0.2f, 0.19f, 0.17f, 0.34f);
                }
                scratchColor.a *= MathUtils.clamp(life * life + 0.08f, 0f, 1f);
            } else {
                // Default band for DUST, SPLASH and any other value without a branch, including
                // RUBBLE, FROST and WATER: yellow, orange, dark red, then smoke as progress passes
                // 0.22, 0.58 and 0.82.
                if (progress < 0.22f) {
                    scratchColor.set(1f, 0.86f, 0.22f, 0.92f);
                } else if (progress < 0.58f) {
                    scratchColor.set(0.96f, 0.31f, 0.07f, 0.78f);
                } else if (progress < 0.82f) {
                    scratchColor.set(0.55f, 0.11f, 0.055f, 0.48f);
                } else {
                    scratchColor.set(0.12f, 0.105f, 0.09f, 0.28f);
                }
                // Adds a linear fade on top of the band: at progress 0.9, alpha is 0.28 × (1 −
                // 0.648), about 0.099.
                scratchColor.a *= 1f - progress * 0.72f;
            }
            // Distance fade works like the size falloff, with larger pixel budgets and the divisor
            // floored at 10 instead of 8.
            float maxAlphaScreenPixels = type == EffectType.INFERNO ? (particle.core ? 18f : 24f)
                : type == EffectType.FLAME ? 34f
                : type == EffectType.EMBER ? 30f
                : type == EffectType.TINTED ? 26f
                : type == EffectType.ASH ? 28f
                : type == EffectType.SOOT ? 24f
                : type == EffectType.SPLASH ? 26f
                : type == EffectType.SPARK ? 24f
                : type == EffectType.SMOKE ? 34f
                : type == EffectType.DEBRIS || type == EffectType.LIGHTNING ? 30f
                : 28f;
            float minAlpha = type == EffectType.INFERNO ? (particle.core ? 0.22f : 0.34f)
                : type == EffectType.ASH ? 0.24f
                : type == EffectType.SOOT ? 0.2f
                : type == EffectType.EMBER ? 0.32f
                : type == EffectType.TINTED ? 0.34f
                : type == EffectType.SMOKE ? 0.22f
                : 0.35f;
            // For FLAME the factor stays 1 within depth 34, is 34/68 = 0.5 at depth 68, and at
            // depth 200, 0.17 clamps up to minAlpha 0.35.
            scratchColor.a *= MathUtils.clamp(maxAlphaScreenPixels / Math.max(10f, depth), minAlpha, 1f);
            // Drops particles too faint to see after both fades.
            if (scratchColor.a <= 0.015f || size <= 0.5f) {
                continue;
            }
            // Turns the pixel size into world units at this distance, so the decal spans about
            // that many pixels on screen.
            float worldSize = computeWorldSize(camera, depth, size);
            // Each particle makes its decal once, on its first drawn frame, with transparency on
            // and the texture region passed at that time. Later calls reuse it and only reset
            // size, colour, position and facing, so a different textureRegion does not reach
            // existing particles.
            if (particle.decal == null) {
                particle.decal = Decal.newDecal(worldSize, worldSize, textureRegion, true);
            }
            particle.decal.setDimensions(worldSize, worldSize);
            particle.decal.setColor(scratchColor);
            particle.decal.setPosition(particle.position);
            // Turns the quad toward the camera; passing camera.up keeps the billboard aligned with
            // the camera's roll.
            particle.decal.lookAt(camera.position, camera.up);
            output.add(particle.decal);
        }
    }

    /**
     * Perspective: the world height visible at that distance is 2 × depth × tan(half the field of
     * view). For 67 degrees, depth 10 and a 720-pixel window that is about 13.24, so 18 pixels
     * become about 0.33 units. Orthographic ignores depth and uses viewportHeight × zoom; any
     * other camera uses 0.01 units per pixel. The result is never below 0.01.
     */
    private float computeWorldSize(Camera camera, float depth, float screenSize) {
        // Floored at 1 so a zero-height window cannot divide by zero.
        float viewportHeight = Math.max(1f, Gdx.graphics.getHeight());
        if (camera instanceof PerspectiveCamera) {
            PerspectiveCamera perspectiveCamera = (PerspectiveCamera)camera;
            float fovRadians = perspectiveCamera.fieldOfView * 0.5f * (float)(Math.PI / 180.0);
            float worldHeightAtDepth = 2f * depth * MathUtils.tan(fovRadians);
            return Math.max(0.01f, screenSize * worldHeightAtDepth / viewportHeight);
        }
        if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera)camera;
            return Math.max(0.01f, screenSize * orthographicCamera.viewportHeight * orthographicCamera.zoom / viewportHeight);
        }
        return Math.max(0.01f, screenSize * 0.01f);
    }

    /**
     * Downward pull that update subtracts from each particle's own acceleration; SOOT and SMOKE
     * get none, and any type without a case gets 0.32.
     */
    public final float getGravity() {
        if (type == EffectType.INFERNO) return 0.02f;
        if (type == EffectType.ASH) return 0.42f;
        if (type == EffectType.SOOT) return 0f;
        if (type == EffectType.FLAME) return 0.5f;
        if (type == EffectType.EMBER) return 0.48f;
        if (type == EffectType.SPARK) return 0.86f;
        if (type == EffectType.SMOKE) return 0f;
        if (type == EffectType.DEBRIS) return 0.48f;
        if (type == EffectType.LIGHTNING) return 0.12f;
        return 0.32f;
    }

    /**
     * Type-wide drag that update adds to each particle's own drag; SOOT and SMOKE add none, and
     * the default is 0.06.
     */
    public final float getDamping() {
        if (type == EffectType.INFERNO) return 0.02f;
        if (type == EffectType.ASH) return 0.28f;
        if (type == EffectType.SOOT) return 0f;
        if (type == EffectType.FLAME) return 0.11f;
        if (type == EffectType.EMBER) return 0.12f;
        if (type == EffectType.SPARK) return 0.42f;
        if (type == EffectType.SMOKE) return 0f;
        if (type == EffectType.DEBRIS) return 0.12f;
        if (type == EffectType.LIGHTNING) return 0.035f;
        return 0.06f;
    }

    /**
     * Per-type size constant, 0.18 for EMBER and any other type without a case.
     */
    public final float getBaseSize() {
        if (type == EffectType.DUST) return 1.85f;
        if (type == EffectType.SPLASH) return 0.1f;
        if (type == EffectType.ASH) return 0.055f;
        if (type == EffectType.SOOT) return 0.075f;
        if (type == EffectType.FLAME) return 0.12f;
        if (type == EffectType.INFERNO) return 0.1f;
        if (type == EffectType.TINTED) return 0.035f;
        if (type == EffectType.SMOKE) return 0.18f;
        if (type == EffectType.DEBRIS) return 0.08f;
        if (type == EffectType.LIGHTNING) return 0.34f;
        if (type == EffectType.SPARK) return 0.16f;
        return 0.18f;
    }

    /**
     * Advances one frame: the emitter's age (elapsed) and every particle's age, velocity and
     * position. Each particle's own acceleration lifts (positive) or sinks (negative) it, the
     * type's gravity pulls it down on top of that, and its drag plus the type's damping slow it in
     * proportion to its speed. Inferno cores stay on their ground height, other particles stop at
     * the ground. Particles past their lifetime are dropped; true once none is left.
     */
    public final boolean update(float delta) {
        elapsed += delta;
        float gravity = getGravity();
        float damping = getDamping();
        // Walks backwards so removing index i does not shift the entries still to be visited.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
            particle.age += delta;
            // Aging comes before the check, so a particle is removed in the very update its age
            // reaches lifetime and is never moved or drawn at full age.
            if (particle.age >= particle.lifetime) {
                particles.remove(i);
                continue;
            }
            // Net vertical push, for example a variant 5 flame: −1.8 − 0.5 = −2.3, so it sinks.
            particle.velocity.y += (particle.acceleration - gravity) * delta;
            particle.velocity.x += windStrength * delta;
            // Linear drag step: with drag 1.65 plus damping 0.11 and delta 1/60, the factor is
            // about 0.971. The max with 0 makes a long delta stop the particle instead of
            // reversing it: at delta 0.6 the factor would be 1 − 1.056.
            particle.velocity.scl(Math.max(0f, 1f - (particle.drag + damping) * delta));
            particle.position.mulAdd(particle.velocity, delta);
            // Cores are pinned to groundY after every move, so their vertical velocity never
            // shows. Others stop at GROUND_HEIGHT with vertical speed zeroed but keep sliding
            // sideways.
            if (particle.core) {
                particle.position.y = particle.groundY;
            } else if (particle.position.y < GROUND_HEIGHT) {
                particle.position.y = GROUND_HEIGHT;
                particle.velocity.y = 0f;
            }
        }
        return particles.isEmpty();
    }

    /** The lowest height a particle sinks to: just above the ground tiles. */
    private static final float GROUND_HEIGHT = 0.02f;

    /**
     * Writes into out without allocating. INFERNO, TINTED, ASH and SOOT use the position itself;
     * FLAME and EMBER rise in proportion to scale; SPARK, SMOKE, DEBRIS and LIGHTNING rise by
     * fixed amounts; DUST and any other type without a case rise 0.62.
     */
    public final void computeEmitPoint(Vector3 out) {
        if (type == EffectType.INFERNO) {
            out.set(position);
        } else if (type == EffectType.TINTED) {
            out.set(position);
        } else if (type == EffectType.ASH) {
            out.set(position);
        } else if (type == EffectType.SOOT) {
            out.set(position);
        } else if (type == EffectType.FLAME) {
            out.set(position.x, position.y + 0.28f * scale, position.z);
        } else if (type == EffectType.EMBER) {
            out.set(position.x, position.y + 0.36f * scale, position.z);
        } else if (type == EffectType.SPARK) {
            out.set(position.x, position.y + 0.22f, position.z);
        } else if (type == EffectType.SMOKE) {
            out.set(position.x, position.y + 0.4f, position.z);
        } else if (type == EffectType.DEBRIS) {
            out.set(position.x, position.y + 0.22f, position.z);
        } else if (type == EffectType.LIGHTNING) {
            out.set(position.x, position.y + 0.42f, position.z);
        } else if (type == EffectType.SPLASH) {
            // At scale 1, direction +X and position at the origin, this gives (0.38, 0.22, 0).
            out.set(position).mulAdd(direction, scale * 0.38f);
            out.y += 0.22f;
        } else {
            out.set(position.x, position.y + 0.62f, position.z);
        }
    }

    /**
     * Green of the emitter's light, whose red is 1: the green of the brightest colour render draws
     * this type with. ASH, SOOT and SMOKE are drawn only in smoke greys, so they, like DUST and
     * SPLASH, take render's default hot band (1, 0.86, 0.22).
     */
    public final float getGreen() {
        if (type == EffectType.DEBRIS) return 0.6f;
        if (type == EffectType.LIGHTNING) return 0.22f;
        if (type == EffectType.FLAME) return 0.58f;
        if (type == EffectType.EMBER) return 0.55f;
        if (type == EffectType.SPARK) return 0.72f;
        if (type == EffectType.INFERNO) return 0.02f;
        if (type == EffectType.TINTED) return getPaletteChannel(1, 1.08f);
        return 0.86f;
    }

    /**
     * Blue of the emitter's light, from the same colours as getGreen.
     */
    public final float getBlue() {
        if (type == EffectType.DEBRIS) return 0.17f;
        if (type == EffectType.LIGHTNING) return 0.06f;
        if (type == EffectType.FLAME) return 0.16f;
        if (type == EffectType.EMBER) return 0.12f;
        if (type == EffectType.SPARK) return 0.22f;
        if (type == EffectType.INFERNO) return 0.018f;
        if (type == EffectType.TINTED) return getPaletteChannel(2, 1.02f);
        return 0.22f;
    }

    /**
     * Mean of one channel (1 green, 2 blue) over the palette, with render's warm boost for TINTED
     * and clamped to 1. An empty palette counts as the gray that pickColor falls back to.
     */
    private float getPaletteChannel(int channel, float boost) {
        // With no palette, gray's channel times the same boost, matching the gray that pickColor
        // hands to tinted particles.
        if (colors.length == 0) return Math.min(1f, (channel == 1 ? Color.GRAY.g : Color.GRAY.b) * boost);
        float sum = 0f;
        for (Color color : colors) {
            sum += channel == 1 ? color.g : color.b;
        }
        // Two colours with green 0.5 and 0.9 average 0.7, and 0.7 × 1.08 = 0.756; a mean of 0.95
        // would give 1.026 and clamps to 1.
        return Math.min(1f, sum / colors.length * boost);
    }

    /**
     * Adds one puff on a disc of radius up to 0.38 around the position, slightly above it, rising
     * at 0.42 to 0.94 and growing from 9..16 to 23..38 pixels. The age cap is 85 percent of
     * lifetime: a lifetime of 0.6 caps it at 0.51, so a prefill age of 0.42 stays as drawn.
     */
    public final void spawnDust(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float radius = MathUtils.random(0f, 0.38f);
        particle.position.set(
            position.x + MathUtils.cos(angle) * radius,
            position.y + MathUtils.random(0.03f, 0.18f),
            position.z + MathUtils.sin(angle) * radius
        );
        particle.velocity.set(
            MathUtils.random(-0.22f, 0.22f),
            MathUtils.random(0.42f, 0.94f),
            MathUtils.random(-0.22f, 0.22f)
        );
        particle.lifetime = MathUtils.random(0.55f, 1.05f);
        particle.age = Math.min(startAge, particle.lifetime * 0.85f);
        particle.startSize = MathUtils.random(9f, 16f);
        particle.endSize = MathUtils.random(23f, 38f);
        particle.acceleration = 0.18f;
        particle.drag = 0.42f;
        particles.add(particle);
    }

    /**
     * Droplets start up to 0.3 × scale ahead along direction and are spread sideways along
     * (direction.z, 0, −direction.x), wider the farther ahead they start. They fly forward at 5.8
     * to 8.6 plus jitter. For a vertical direction that perpendicular is zero, giving no sideways
     * spread or jitter.
     */
    public final void spawnSplash(float startAge) {
        Particle particle = new Particle();
        float forward = MathUtils.random(0f, scale * 0.3f);
        float lateral = MathUtils.random(-0.1f, 0.1f) + forward * MathUtils.random(-0.08f, 0.08f);
        particle.position.set(position)
            .mulAdd(direction, forward)
            .mulAdd(scratchVector.set(direction.z, 0f, -direction.x), lateral);
        particle.position.y += MathUtils.random(-0.02f, 0.08f);
        particle.velocity.set(direction).scl(MathUtils.random(5.8f, 8.6f));
        particle.velocity.add(MathUtils.random(-1.15f, 1.15f) * direction.z, MathUtils.random(-0.12f, 0.32f), MathUtils.random(-1.15f, 1.15f) * -direction.x);
        particle.lifetime = MathUtils.random(0.2f, 0.38f);
        particle.age = Math.min(startAge, particle.lifetime * 0.75f);
        particle.startSize = MathUtils.random(7f, 13f);
        particle.endSize = MathUtils.random(18f, 31f);
        particle.acceleration = 0.18f;
        particle.drag = 0.42f;
        particles.add(particle);
    }

    /**
     * Starts 0.03 to 0.18 behind the position, against direction, and moves backwards at 0.55 to
     * 1.25 while rising 0.1 to 0.38. Drag 0.88 plus ASH damping 0.28 slows it quickly.
     */
    public final void spawnAsh(float startAge) {
        Particle particle = new Particle();
        float lateral = MathUtils.random(-0.055f, 0.055f);
        float rearward = MathUtils.random(0.03f, 0.18f);
        particle.position.set(position)
            .mulAdd(direction, -rearward)
            .mulAdd(scratchVector.set(direction.z, 0f, -direction.x), lateral);
        particle.position.y += MathUtils.random(-0.025f, 0.045f);
        particle.velocity.set(direction).scl(-MathUtils.random(0.55f, 1.25f));
        particle.velocity.add(
            MathUtils.random(-0.48f, 0.48f) * direction.z,
            MathUtils.random(0.1f, 0.38f),
            MathUtils.random(-0.48f, 0.48f) * -direction.x
        );
        particle.lifetime = MathUtils.random(0.42f, 0.82f);
        particle.age = Math.min(startAge, particle.lifetime * 0.62f);
        particle.startSize = MathUtils.random(5.5f, 9.5f);
        particle.endSize = MathUtils.random(20f, 34f);
        particle.acceleration = 0.08f;
        particle.drag = 0.88f;
        particles.add(particle);
    }

    /**
     * Like ash but closer, slower and longer-lived. SOOT has no gravity or damping, so once its
     * own drag has spent the first push, the 0.025 acceleration lifts it very slowly.
     */
    public final void spawnSoot(float startAge) {
        Particle particle = new Particle();
        float lateral = MathUtils.random(-0.075f, 0.075f);
        float rearward = MathUtils.random(0.02f, 0.11f);
        particle.position.set(position)
            .mulAdd(direction, -rearward)
            .mulAdd(scratchVector.set(direction.z, 0f, -direction.x), lateral);
        particle.position.y += MathUtils.random(-0.015f, 0.035f);
        particle.velocity.set(direction).scl(-MathUtils.random(0.16f, 0.42f));
        particle.velocity.add(
            MathUtils.random(-0.14f, 0.14f) * direction.z,
            MathUtils.random(0.05f, 0.16f),
            MathUtils.random(-0.14f, 0.14f) * -direction.x
        );
        particle.lifetime = MathUtils.random(0.78f, 1.45f);
        particle.age = Math.min(startAge, particle.lifetime * 0.66f);
        particle.startSize = MathUtils.random(5.5f, 9.5f);
        particle.endSize = MathUtils.random(20f, 34f);
        particle.acceleration = 0.025f;
        particle.drag = 0.66f;
        particles.add(particle);
    }

    /**
     * Sprays one particle outward in a random horizontal direction from a small ring, with ring
     * size, speed, height and sizes all scaled.
     */
    public final void spawnEmber(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float radiusFactor = MathUtils.random(0f, 0.16f * scale);
        float speed = MathUtils.random(0.48f, 2.2f) * scale;
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        // Variant 1 has 22 percent odds; otherwise variant 2 has 34 percent, about 26.5 percent
        // overall; variant 0 gets the remaining 51.5 percent or so.
        particle.variant = MathUtils.randomBoolean(0.22f) ? 1 : MathUtils.randomBoolean(0.34f) ? 2 : 0;
        particle.position.set(
            position.x + cos * radiusFactor,
            position.y + MathUtils.random(0.02f, 0.34f) * scale,
            position.z + sin * radiusFactor
        );
        particle.velocity.set(cos * speed, MathUtils.random(0.36f, 1.55f) * scale, sin * speed);
        if (particle.variant == 1) {
            particle.lifetime = MathUtils.random(0.22f, 0.42f);
            particle.startSize = MathUtils.random(2.8f, 5.4f) * scale;
            particle.endSize = MathUtils.random(0.8f, 1.7f) * scale;
            // −1.2 minus EMBER gravity 0.48 gives −1.68, so these sparks arc down; variant 0 nets
            // 0.16 − 0.48 = −0.32 and sinks only gently.
            particle.acceleration = -1.2f;
            particle.drag = 1.25f;
        } else if (particle.variant == 2) {
            particle.lifetime = MathUtils.random(0.46f, 0.82f);
            particle.startSize = MathUtils.random(4.2f, 8f) * scale;
            particle.endSize = MathUtils.random(2.0f, 4.4f) * scale;
            particle.acceleration = -1.45f;
            particle.drag = 0.72f;
        } else {
            particle.lifetime = MathUtils.random(0.68f, 1.24f);
            particle.startSize = MathUtils.random(8f, 15f) * scale;
            particle.endSize = MathUtils.random(24f, 46f) * scale;
            particle.acceleration = 0.16f;
            particle.drag = 0.92f;
        }
        particle.age = Math.min(startAge, particle.lifetime * 0.65f);
        particles.add(particle);
    }
    /**
     * Same outward spray as spawnEmber, but faster and with a tighter ring.
     */
    public final void spawnFlame(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float radiusFactor = MathUtils.random(0f, 0.11f * scale);
        float speed = MathUtils.random(1.25f, 4.25f) * scale;
        // Variant 6 at 24 percent, 7 at 0.76 × 0.32, about 24.3 percent, and 5 for the remaining
        // 51.7 percent; render draws 5 as the flame body, 6 as sparks and 7 as smoke.
        particle.variant = MathUtils.randomBoolean(0.24f) ? 6 : MathUtils.randomBoolean(0.32f) ? 7 : 5;
        particle.position.set(
            position.x + cos * radiusFactor,
            position.y + MathUtils.random(0.01f, 0.24f) * scale,
            position.z + sin * radiusFactor
        );
        particle.velocity.set(cos * speed, MathUtils.random(0.45f, 2.35f) * scale, sin * speed);
        if (particle.variant == 5) {
            particle.lifetime = MathUtils.random(0.16f, 0.34f);
            particle.startSize = MathUtils.random(11f, 22f) * scale;
            particle.endSize = MathUtils.random(24f, 52f) * scale;
            // The flame body lives only 0.16 to 0.34 and nets −2.3 with heavy drag, so it spreads
            // briefly and does not climb far.
            particle.acceleration = -1.8f;
            particle.drag = 1.65f;
        } else if (particle.variant == 6) {
            particle.lifetime = MathUtils.random(0.38f, 0.78f);
            particle.startSize = MathUtils.random(3.5f, 7.5f) * scale;
            particle.endSize = MathUtils.random(1.2f, 2.8f) * scale;
            particle.acceleration = -1.35f;
            particle.drag = 0.92f;
        } else {
            particle.lifetime = MathUtils.random(0.56f, 1.15f);
            particle.startSize = MathUtils.random(9f, 17f) * scale;
            particle.endSize = MathUtils.random(24f, 48f) * scale;
            particle.acceleration = 0.1f;
            particle.drag = 0.76f;
        }
        particle.age = Math.min(startAge, particle.lifetime * 0.65f);
        particles.add(particle);
    }

    /**
     * Flying inferno drops, sprayed outward from a ring like flame but with a weaker upward kick.
     */
    public final void spawnInferno(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float radiusFactor = MathUtils.random(0f, 0.13f * scale);
        float speed = MathUtils.random(1.05f, 3.85f) * scale;
        // Variant 8 at 50 percent, 9 at 0.5 × 0.58 = 29 percent, 10 at the remaining 21 percent.
        particle.variant = MathUtils.randomBoolean(0.5f) ? 8 : MathUtils.randomBoolean(0.58f) ? 9 : 10;
        particle.position.set(
            position.x + cos * radiusFactor,
            position.y + MathUtils.random(0.02f, 0.24f) * scale,
            position.z + sin * radiusFactor
        );
        particle.velocity.set(cos * speed, MathUtils.random(0.12f, 1.55f) * scale, sin * speed);
        if (particle.variant == 8) {
            particle.lifetime = MathUtils.random(0.34f, 0.76f);
            particle.startSize = MathUtils.random(3.8f, 7.8f) * scale;
            particle.endSize = MathUtils.random(0.9f, 2.2f) * scale;
            particle.acceleration = -2.7f;
            particle.drag = 0.68f;
        } else if (particle.variant == 9) {
            particle.lifetime = MathUtils.random(0.28f, 0.58f);
            particle.startSize = MathUtils.random(8f, 15f) * scale;
            particle.endSize = MathUtils.random(12f, 22f) * scale;
            particle.acceleration = -0.72f;
            particle.drag = 1.1f;
        } else {
            // Variant 10 is flung 28 percent farther sideways and has the strongest fall, −3.1, so
            // it scatters widest.
            particle.velocity.x *= 1.28f;
            particle.velocity.z *= 1.28f;
            particle.lifetime = MathUtils.random(0.42f, 0.92f);
            particle.startSize = MathUtils.random(4.8f, 9.8f) * scale;
            particle.endSize = MathUtils.random(2.0f, 4.8f) * scale;
            particle.acceleration = -3.1f;
            particle.drag = 0.95f;
        }
        particle.age = Math.min(startAge, particle.lifetime * 0.68f);
        particles.add(particle);
    }

    /**
     * Places a long-lived patch at computeGroundY on a ring 0.05 to 0.34 × scale out, drifting
     * outward at up to 0.22 × scale. Drag 2.8 plus damping 0.02 cuts the drift by about 4.7
     * percent per 1/60 step. It ends 4 to 26 percent larger than it starts.
     */
    public final void spawnInfernoCore(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float radiusFactor = MathUtils.random(0.05f, 0.34f) * scale;
        float driftFactor = MathUtils.random(0.04f, 0.22f) * scale;
        // Variant odds: 56% for 11 and 44% for 12. Only this method sets core, which render and
        // update read to tell inferno cores apart.
        particle.variant = MathUtils.randomBoolean(0.56f) ? 11 : 12;
        particle.core = true;
        particle.groundY = computeGroundY();
        particle.position.set(
            position.x + cos * radiusFactor,
            particle.groundY,
            position.z + sin * radiusFactor
        );
        particle.velocity.set(cos * driftFactor, 0f, sin * driftFactor);
        particle.lifetime = MathUtils.random(4.2f, 7.4f);
        particle.startSize = MathUtils.random(9f, 18f) * scale;
        particle.endSize = particle.startSize * MathUtils.random(1.04f, 1.26f);
        particle.acceleration = 0f;
        particle.drag = 2.8f;
        // Capped at 36 percent of a lifetime of 4.2 to 7.4, so a prefilled core starts at most
        // about 2.66 into its life.
        particle.age = Math.min(startAge, particle.lifetime * 0.36f);
        particles.add(particle);
    }

    /**
     * Shoots a small particle outward and up that then falls fast: −2.65 minus the default gravity
     * 0.32.
     */
    public final void spawnTinted(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        float radiusFactor = MathUtils.random(0.015f, 0.13f) * scale;
        float speed = MathUtils.random(0.65f, 2.35f) * scale;
        particle.variant = 18;
        particle.position.set(
            position.x + cos * radiusFactor,
            position.y + MathUtils.random(0.02f, 0.24f) * scale,
            position.z + sin * radiusFactor
        );
        particle.velocity.set(cos * speed, MathUtils.random(0.45f, 1.85f) * scale, sin * speed);
        particle.lifetime = MathUtils.random(0.72f, 1.38f);
        particle.age = Math.min(startAge, particle.lifetime * 0.42f);
        particle.startSize = MathUtils.random(3.6f, 7.8f) * scale;
        particle.endSize = MathUtils.random(1.1f, 2.8f) * scale;
        particle.acceleration = -2.65f;
        particle.drag = 0.86f;
        // tint.set copies the picked colour, so the palette entry or Color.GRAY is never changed
        // through the particle.
        particle.tint.set(pickColor());
        particles.add(particle);
    }

    /**
     * Core height: 0.38 × scale below the position, clamped to 0.025..0.075, just above
     * GROUND_HEIGHT. A position.y of 0.5 at scale 1 gives 0.12, which clamps to 0.075.
     */
    private float computeGroundY() {
        return MathUtils.clamp(position.y - 0.38f * scale, 0.025f, 0.075f);
    }
    /**
     * Ignores scale: ring radius 0.02 to 0.2, outward speed 0.32 to 1.05, rise 0.44 to 1.18. Net
     * fall is −0.62 − 0.86 = −1.48. Variant 3, chosen 55 percent of the time, draws green-yellow;
     * 4 draws orange.
     */
    public final void spawnSpark(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float radiusFactor = MathUtils.random(0.02f, 0.2f);
        float speed = MathUtils.random(0.32f, 1.05f);
        float cos = MathUtils.cos(angle);
        float sin = MathUtils.sin(angle);
        particle.variant = MathUtils.randomBoolean(0.55f) ? 3 : 4;
        particle.position.set(
            position.x + cos * radiusFactor,
            position.y + MathUtils.random(0.02f, 0.18f),
            position.z + sin * radiusFactor
        );
        particle.velocity.set(
            cos * speed,
            MathUtils.random(0.44f, 1.18f),
            sin * speed
        );
        particle.lifetime = MathUtils.random(0.36f, 0.76f);
        particle.age = Math.min(startAge, particle.lifetime * 0.72f);
        particle.startSize = MathUtils.random(4.5f, 8.5f);
        particle.endSize = MathUtils.random(1.2f, 2.6f);
        particle.acceleration = -0.62f;
        particle.drag = 0.86f;
        particles.add(particle);
    }

    /**
     * SMOKE has no gravity or damping, so acceleration 0.08 keeps lifting the puff while its drag
     * bleeds off the sideways jitter. Lifetimes of 1.35 to 2.35 are the longest here after inferno
     * cores.
     */
    public final void spawnSmoke(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float radiusFactor = MathUtils.random(0f, 0.18f);
        particle.variant = 15;
        particle.position.set(
            position.x + MathUtils.cos(angle) * radiusFactor,
            position.y + MathUtils.random(0.02f, 0.16f),
            position.z + MathUtils.sin(angle) * radiusFactor
        );
        particle.velocity.set(
            MathUtils.random(-0.1f, 0.1f),
            MathUtils.random(0.12f, 0.32f),
            MathUtils.random(-0.1f, 0.1f)
        );
        particle.lifetime = MathUtils.random(1.35f, 2.35f);
        particle.age = Math.min(startAge, particle.lifetime * 0.74f);
        particle.startSize = MathUtils.random(8f, 14f);
        particle.endSize = MathUtils.random(24f, 44f);
        particle.acceleration = 0.08f;
        particle.drag = 0.62f;
        particles.add(particle);
    }

    /**
     * Starts within a small square, flies outward at 0.25 to 1.45 and up at 0.55 to 1.55, then
     * falls hard (−2.2 − 0.48) and shrinks. Variant 13, at 72 percent, is the bright one.
     */
    public final void spawnDebris(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float speed = MathUtils.random(0.25f, 1.45f);
        particle.variant = MathUtils.randomBoolean(0.72f) ? 13 : 14;
        particle.position.set(
            position.x + MathUtils.random(-0.06f, 0.06f),
            position.y + MathUtils.random(0.02f, 0.12f),
            position.z + MathUtils.random(-0.06f, 0.06f)
        );
        particle.velocity.set(
            MathUtils.cos(angle) * speed,
            MathUtils.random(0.55f, 1.55f),
            MathUtils.sin(angle) * speed
        );
        particle.lifetime = MathUtils.random(0.22f, 0.52f);
        particle.age = Math.min(startAge, particle.lifetime * 0.64f);
        particle.startSize = MathUtils.random(2.2f, 4.6f);
        particle.endSize = MathUtils.random(0.4f, 1.2f);
        particle.acceleration = -2.2f;
        particle.drag = 0.74f;
        particles.add(particle);
    }

    /**
     * Starts on a ring of radius 0.12 to 0.56 and moves along (−sin, cos), the tangent to that
     * ring, plus jitter, so particles circle the position instead of flying out. Variant 16, at 38
     * percent, is a small bright spark that sinks (−0.7 − 0.12). Variant 17 is a large dim glow
     * whose 0.12 exactly cancels LIGHTNING gravity.
     */
    public final void spawnLightning(float startAge) {
        Particle particle = new Particle();
        float angle = MathUtils.random(0f, MathUtils.PI2);
        float radius = MathUtils.random(0.12f, 0.56f);
        float lateral = MathUtils.random(0.25f, 0.92f);
        particle.variant = MathUtils.randomBoolean(0.38f) ? 16 : 17;
        particle.position.set(
            position.x + MathUtils.cos(angle) * radius,
            position.y + MathUtils.random(0.02f, 0.22f),
            position.z + MathUtils.sin(angle) * radius
        );
        particle.velocity.set(
            -MathUtils.sin(angle) * lateral + MathUtils.random(-0.18f, 0.18f),
            MathUtils.random(0.12f, 0.44f),
            MathUtils.cos(angle) * lateral + MathUtils.random(-0.18f, 0.18f)
        );
        particle.lifetime = MathUtils.random(0.44f, 0.92f);
        particle.age = Math.min(startAge, particle.lifetime * 0.58f);
        particle.startSize = particle.variant == 16 ? MathUtils.random(4.2f, 8.5f) : MathUtils.random(10f, 18f);
        particle.endSize = particle.variant == 16 ? MathUtils.random(1.2f, 3.2f) : MathUtils.random(20f, 34f);
        particle.acceleration = particle.variant == 16 ? -0.7f : 0.12f;
        particle.drag = particle.variant == 16 ? 0.86f : 0.68f;
        particles.add(particle);
    }
    /**
     * Returns the palette entry itself or the shared Color.GRAY constant, not a copy, so callers
     * copy it, as spawnTinted does. MathUtils.random(n) includes n, so colors.length − 1 reaches
     * every index.
     */
    private Color pickColor() {
        if (colors == null || colors.length == 0) return Color.GRAY;
        return colors[MathUtils.random(colors.length - 1)];
    }

    /**
     * Mutable state per particle: the spawn methods fill it, update advances it, and render reads
     * it.
     */
    public static final class Particle {
        public final Vector3 position = new Vector3();
        public final Vector3 velocity = new Vector3();
        /**
         * The particle's own palette colour; only render's TINTED branch reads it, and every other
         * particle keeps white.
         */
        final Color tint = new Color(Color.WHITE);
        /**
         * Made by render on the particle's first drawn frame and reused afterwards.
         */
        Decal decal;
        /**
         * Starts at the spawn method's capped start age; update removes the particle when age
         * reaches lifetime, and render's progress is age over lifetime.
         */
        public float age;
        public float lifetime;
        /**
         * Pixel sizes before render's distance factor, lerped by progress.
         */
        public float startSize;
        public float endSize;
        /**
         * Added to vertical velocity each update along with the type's gravity; below zero it adds
         * to the fall.
         */
        public float acceleration;
        public float drag;
        /**
         * Picks colours in render. Values do not overlap between types: 0 to 2 ember, 3 and 4
         * spark, 5 to 7 flame, 8 to 12 inferno, 13 and 14 debris, 15 smoke, 16 and 17 lightning,
         * 18 tinted. 0 is also the default for types that never set it.
         */
        int variant;
        /**
         * Only spawnInfernoCore sets this. update pins such particles to groundY, and render
         * applies the core size cap and core limits.
         */
        public boolean core;
        public float groundY;
    }

    // Effect kinds, kept as plain int constants
    public static final class EffectType {
        public static final int DUST = 1;
        public static final int SPLASH = 2;
        public static final int ASH = 3;
        public static final int SOOT = 4;
        public static final int FLAME = 5;
        public static final int EMBER = 6;
        public static final int INFERNO = 7;
        public static final int TINTED = 8;
        public static final int SPARK = 9;
        public static final int SMOKE = 10;
        public static final int DEBRIS = 11;
        public static final int LIGHTNING = 12;
        // Read by GameApplication's light pass, which gives them no light. INFERNO's blood-red
        // drops and ground pools are the blood; no factory creates the other three yet.
        public static final int BLOOD = INFERNO;
        public static final int RUBBLE = 14;
        public static final int FROST = 15;
        public static final int WATER = 16;

        /**
         * Each distinct type value once; BLOOD is left out because it equals INFERNO.
         */
        private static final int[] allTypes = new int[]{
            DUST, SPLASH, ASH, SOOT, FLAME, EMBER, INFERNO, TINTED, SPARK, SMOKE, DEBRIS, LIGHTNING,
            RUBBLE, FROST, WATER
        };

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        private static int[] values() {
            return allTypes.clone();
        }
    }
}
