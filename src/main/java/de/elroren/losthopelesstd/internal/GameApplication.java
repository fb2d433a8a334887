/*
 * Runs the libGDX application lifecycle: create queues startup work, render either drains that
 * queue behind a splash screen or plays one gameplay frame, and dispose, pause and resume release
 * or suspend what the GameWorld owns. While loading, render runs queued tasks in slices of about
 * 10 ms per frame, turns the finished fraction into frameTimer's speed, and draws the splash until
 * the world exists, then the world's hitTester. When the queue reports done, frameTimer's state is
 * copied into world.introTimer and the queue and splash are dropped, which moves render onto the
 * gameplay path. A gameplay frame handles camera and pointer input, steps simulation, audio and
 * lights, then draws sky, world, effects and HUD, with early returns for tool, high-score, intro
 * and game-over views.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

import java.util.Collections;
import java.util.List;

/**
 * Holds the single GameWorld and the loading state; a non-null loadQueue is the switch that
 * separates loading frames from gameplay frames in render and resize.
 */
public final class GameApplication extends ApplicationAdapter {
    /**
     * Null until the queued INITIALIZING task runs, so render, resize and dispose all check it
     * before use.
     */
    private GameWorld world;
    /**
     * Non-null only while loading; render sets it to null in the frame that finishes the last
     * task, and from then on render takes the gameplay path and resize reaches the world.
     */
    private LoadingSteps loadQueue;
    /**
     * Disposed and set to null when loading ends, so dispose only releases it if loading never
     * finished.
     */
    private LoadingScreenRenderer splashScreen;
    /**
     * Set once and never cleared, so only the very first render call skips running tasks.
     */
    private boolean firstFrame;
    /**
     * Set by pause() and cleared by resume(); while true, render runs no loading tasks but still
     * draws the splash or loading view and advances frameTimer.
     */
    private boolean paused;

    /**
     * The splash timer. Its state is copied into world.introTimer once loading ends.
     */
    final TimeScaleTimer frameTimer = new TimeScaleTimer();

    /**
     * Builds the splash, resets frameTimer, queues one task and installs the input handler; any
     * Throwable is written to Log, stdout and stderr and then rethrown, so a failed start still
     * fails. The queue is handed to world.setupStates while render is draining it, and render
     * re-reads isDone and tasks.size() every pass, so tasks added there are picked up by the same
     * loop.
     */
    public final void create() {
        try {
            splashScreen = new LoadingScreenRenderer();
            // Speed starts at 0; render overwrites it with the loaded fraction on every loading
            // frame.
            frameTimer.reset();
            frameTimer.setSpeed(0);

            loadQueue = new LoadingSteps();
            loadQueue.add("INITIALIZING", () -> {
                world = new GameWorld();
                world.setupStates(loadQueue);
            });

            // Any key press or touch toggles frameTimer through switchState, and returning true
            // consumes the event.
            Gdx.input.setInputProcessor(new InputAdapter() {
                @Override
                public boolean keyDown(int keycode) {
                    frameTimer.switchState();
                    return true;
                }

                @Override
                public boolean touchDown(int screenX, int screenY, int pointer, int button) {
                    frameTimer.switchState();
                    return true;
                }
            });
        } catch (Throwable thrown) {
            // The exception class and message are logged before the stack traces, so the cause
            // shows even if only Log output is kept.
            Log.log("LostHopeless2 starter create failed: " + thrown.getClass().getName() + ": " + thrown.getMessage());
            thrown.printStackTrace(System.out);
            thrown.printStackTrace(System.err);
            throw thrown;
        }
    }

    public final void render() {
        if (loadQueue != null) {
            if (!firstFrame) {
                // The first frame runs no startup task.
                firstFrame = true;
            } else if (!loadQueue.isDone() && !paused) {
                // Run queued startup tasks for up to 10 ms per frame.
                LoadingSteps queue = loadQueue;
                // started marks the beginning of this frame's slice; the budget check runs after
                // each task.
                long started = System.nanoTime();
                do {
                    // Checked before each task, so the loop stops as soon as the queue is drained,
                    // even with time left.
                    if (queue.isDone()) {
                        break;
                    }
                    // status is set to the task's name before it runs.
                    queue.status = queue.taskNames.get(queue.nextIndex);
                    queue.tasks.get(queue.nextIndex).run();
                    // Clearing the slot drops the reference to a task once it has run, while
                    // keeping the list size, which the progress fraction below depends on.
                    queue.tasks.set(queue.nextIndex, null);
                    queue.nextIndex++;
                } while (System.nanoTime() - started < 10000000L);
            }
            // Progress always comes from the load queue.
            frameTimer.setSpeed(loadQueue.tasks.isEmpty() ? 1f : (float) loadQueue.nextIndex / loadQueue.tasks.size());
            // The frame delta is capped at 0.1 s so a long loading hitch does not jump the timer
            // forward.
            frameTimer.advance(Math.min(0.1f, Gdx.graphics.getDeltaTime()));
            // Before the INITIALIZING task has run there is no world, so only the splash draws;
            // after it, the world's hitTester draws the loading view with the same frameTimer.
            if (world == null) {
                splashScreen.render(frameTimer);
            } else {
                GameWorld current = world;
                // Clamped to at least 1 pixel, so the viewport and hitTester.resize never get 0,
                // for example while the window is minimized.
                int rw = Math.max(1, Gdx.graphics.getWidth());
                int rh = Math.max(1, Gdx.graphics.getHeight());
                com.badlogic.gdx.graphics.glutils.HdpiUtils.glViewport(0, 0, rw, rh);
                Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
                Gdx.gl.glDepthMask(true);
                Gdx.gl.glClearColor(0.018f, 0.028f, 0.036f, 1);
                Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
                // During loading, sound is updated with no camera, the MAIN_MENU state and the
                // same 0.1 s delta cap.
                current.soundManager.update(Math.min(0.1f, Gdx.graphics.getDeltaTime()), null, GameState.MAIN_MENU, false, current.options, false);
                current.hitTester.resize(rw, rh);
                current.hitTester.render(frameTimer);
            }
            // Runs in the same frame that finished the last task; world is used without a null
            // check here, and the INITIALIZING task queued first in create is what creates it.
            if (loadQueue.isDone()) {
                // Hand the initial pause/speed state over to the intro timer.
                world.introTimer.progress = frameTimer.progress;
                world.introTimer.running = frameTimer.running;
                world.introTimer.paused = frameTimer.paused;
                world.introTimer.speed = frameTimer.speed;
                world.introTimer.fullSpeedTime = frameTimer.fullSpeedTime;
                world.introTimer.slowed = frameTimer.slowed;
                // Clearing and nulling the queue makes every later frame take the gameplay path
                // and lets resize reach the world.
                loadQueue.clear();
                loadQueue = null;
                splashScreen.dispose();
                splashScreen = null;
                // resize calls were ignored during loading, so the world gets the current window
                // size once here.
                world.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
            // Loading frames do none of the gameplay work below.
            return;
        }
        if (world == null) {
            return;
        }
        GameWorld current = world;
        boolean renderStarted = current.profiler.isDirty;
        // Sampled once per frame; while the intro runs it blocks camera input, the alarm decay and
        // the build HUD, and the HUD draws the intro instead.
        boolean running = current.introTimer.isRunning();
        if (running) {
            current.introTimer.advance(Math.min(0.1f, Gdx.graphics.getDeltaTime()));
        }
        // Capped at 1/30 s (about 0.0333) for camera, simulation and lighting, while several other
        // updates below use a 0.1 s cap or the raw delta.
        float delta = Math.min(Gdx.graphics.getDeltaTime(), 1f / 30f);

        // Camera and pointer handling run only when the intro is not running and no tool is
        // active.
        if (!running && current.activeTool == null) {
            if (current.isGameOver()) {
                // On game over the camera drifts to cameraTarget instead of following keys: focus
                // blends at rate 6, distance moves to a fixed 14 and pitch to 36 at rate 4, and
                // velocity is zeroed so leftover panning stops.
                CameraController rig = current.worldCamera;
                float step = Math.min(0.1f, Gdx.graphics.getDeltaTime());
                Vector3 target = current.cameraTarget;
                // Skips the drift when the camera or target is missing or the step is zero,
                // negative or not finite, such as NaN.
                if (rig.camera != null && target != null && Float.isFinite(step) && !(step <= 0f)) {
                    rig.velocity.setZero();
                    rig.focus.lerp(target, CameraController.damping(6f, step));
                    rig.zoomDistance = 14f;
                    rig.distance += (rig.zoomDistance - rig.distance) * CameraController.damping(4f, step);
                    rig.pitch += (36f - rig.pitch) * CameraController.damping(4f, step);
                    rig.updateShake(step);
                    rig.applyCamera();
                }
            } else {
                CameraController rig = current.worldCamera;
                float strafe = 0f;
                float forward = 0f;
                // Opposite keys cancel: holding A and D sets strafe to -1 and then adds 1, giving
                // 0; W and S work the same way for forward.
                if (Gdx.input.isKeyPressed(Input.Keys.A)) {
                    strafe = -1f;
                }
                if (Gdx.input.isKeyPressed(Input.Keys.D)) {
                    strafe += 1f;
                }
                if (Gdx.input.isKeyPressed(Input.Keys.W)) {
                    forward = 1f;
                }
                if (Gdx.input.isKeyPressed(Input.Keys.S)) {
                    forward -= 1f;
                }
                // rig.yaw is read here as an angle in degrees and converted to radians
                // (π/180). At 0 the forward vector is (-1, 0) and the right vector is (0, -1).
                float yaw = rig.yaw * MathUtils.degreesToRadians;
                float forwardX = -MathUtils.cos(yaw);
                float forwardZ = -MathUtils.sin(yaw);
                float rightX = MathUtils.sin(yaw);
                float rightZ = -MathUtils.cos(yaw);
                // Pan speed grows with the zoom distance; diagonal input is normalized.
                float speed = 11f * (0.45f + rig.distance * 0.035f);
                if (strafe != 0f && forward != 0f) {
                    speed *= 0.7071f;
                }
                boolean moving = strafe != 0f || forward != 0f;
                float targetVelocityX = (rightX * strafe + forwardX * forward) * speed;
                float targetVelocityZ = (rightZ * strafe + forwardZ * forward) * speed;
                // Velocity closes on its target faster while keys are held (rate 9.5) than while
                // coasting to a stop (rate 4.2).
                float blend = CameraController.damping(moving ? 9.5f : 4.2f, delta);
                rig.velocity.x += (targetVelocityX - rig.velocity.x) * blend;
                rig.velocity.z += (targetVelocityZ - rig.velocity.z) * blend;
                // 0.000225 is 0.015 squared, so with no keys held any speed below 0.015 snaps to
                // zero instead of decaying forever.
                if (!moving && rig.velocity.len2() <= 0.000225f) {
                    rig.velocity.setZero();
                }
                boolean panned = rig.velocity.len2() > 0f;
                if (panned) {
                    // Focus is clamped to -65..65 on each axis; an axis whose position was clamped
                    // has its velocity zeroed so the camera does not keep pressing against the
                    // edge.
                    float nextX = rig.focus.x + rig.velocity.x * delta;
                    float nextZ = rig.focus.z + rig.velocity.z * delta;
                    rig.focus.x = MathUtils.clamp(nextX, -65f, 65f);
                    rig.focus.z = MathUtils.clamp(nextZ, -65f, 65f);
                    if (rig.focus.x != nextX) {
                        rig.velocity.x = 0f;
                    }
                    if (rig.focus.z != nextZ) {
                        rig.velocity.z = 0f;
                    }
                }
                boolean zoomed;
                float zoomGap = rig.zoomDistance - rig.distance;
                // Within 0.02 of the target distance it snaps, and zoomed is true only if the
                // distance actually changed, so a settled zoom stops calling applyCamera.
                if (Math.abs(zoomGap) <= 0.02f) {
                    if (rig.distance == rig.zoomDistance) {
                        zoomed = false;
                    } else {
                        rig.distance = rig.zoomDistance;
                        zoomed = true;
                    }
                } else {
                    rig.distance += zoomGap * CameraController.damping(8f, delta);
                    zoomed = true;
                }
                // updateShake's result counts as a change too; applyCamera runs only when pan,
                // zoom or updateShake changed something, so idle frames skip it.
                boolean orbited = rig.updateShake(delta);
                if (panned || zoomed || orbited) {
                    rig.applyCamera();
                }

                int pointerX = Gdx.input.getX();
                int pointerY = Gdx.input.getY();
                // Every hover and pick result is cleared each frame and refilled below only in the
                // GAME phase, so stale picks never carry over.
                current.hoveredObject = null;
                current.selectedEnemy = null;
                current.hoveredResource = null;
                current.resourceTileX = -1;
                current.resourceTileY = -1;
                current.commandMode = false;
                current.hovering = false;
                if (current.phase != GameState.GAME) {
                    current.pointerTile = null;
                } else {
                    // When isOccupied holds for the pointer position, no tile or object is picked
                    // and hovering is set instead.
                    if (current.isOccupied(pointerX, pointerY)) {
                        current.pointerTile = null;
                        current.hovering = true;
                    } else {
                        // The pointer tile is picked before any object picking and is kept even
                        // when an object is chosen.
                        current.pointerTile = current.worldCamera.pickTile(pointerX, pointerY);
                        // Units, enemies and terrain are picked only when no building is being
                        // placed.
                        if (current.getPlacementBuilding() == null) {
                            PerspectiveCamera pickCamera = current.worldCamera.getCamera();
                            Ray pickRay = pickCamera.getPickRay(pointerX, pointerY);
                            Enemy pickedEnemy = current.pickEnemy(pickRay);
                            float enemyTime = current.enemyPickTime;
                            current.hoveredObject = current.pickUnit(pickRay);
                            // Float.MAX_VALUE stands for no terrain hit, so a missing terrain
                            // never wins the comparisons below.
                            float terrainTime = Float.MAX_VALUE;
                            boolean terrainHit = current.terrain.pick(pickRay, current.pickPoint);
                            if (terrainHit) {
                                terrainTime = pickRay.origin.dst2(current.pickPoint);
                            }
                            // terrainTime is a squared distance (dst2), so bestTime and enemyPickTime
                            // are compared to it on that same scale.
                            current.commandMode = terrainHit && terrainTime < current.bestTime;
                            // Priority is: a picked enemy nearer than both the limit and the
                            // terrain, then a terrain command, then the picked unit, then the
                            // nearest pick target.
                            if (pickedEnemy != null && enemyTime < current.bestTime && enemyTime < terrainTime) {
                                current.selectedEnemy = pickedEnemy;
                                current.hoveredObject = null;
                                current.commandMode = false;
                            }
                            if (current.commandMode) {
                                current.hoveredObject = null;
                            }
                            // Falls back to the tile instances only when neither an enemy, a unit
                            // nor a terrain command was chosen.
                            if (current.hoveredObject == null && !current.commandMode && current.selectedEnemy == null) {
                                // Nearest pick target hit by the ray.
                                TerrainScene picker = current.terrain;
                                Vector3 hitTarget = current.pickPoint;
                                TerrainScene.TileInstance nearest = null;
                                float nearestDistance = Float.MAX_VALUE;
                                // picker.hitPoint is overwritten for every candidate tested.
                                // hitTarget copies it only on a nearer hit, so pickPoint ends
                                // up holding the nearest hit point.
                                for (TerrainScene.TileInstance candidate : picker.tileInstances) {
                                    float distance;
                                    // distance is assigned inside the condition, so it is computed
                                    // only for candidates the ray actually hits.
                                    if (RayPicker.intersect(candidate.instance, pickRay, picker.hitPoint)
                                            && (distance = pickRay.origin.dst2(picker.hitPoint)) < nearestDistance) {
                                        nearestDistance = distance;
                                        nearest = candidate;
                                        hitTarget.set(picker.hitPoint);
                                    }
                                }
                                // Only the tile coordinates and resource of the nearest hit are
                                // used; with no hit, the resource fields keep the cleared values
                                // from above.
                                TerrainScene.TileRef pickedTile = nearest == null ? null
                                        : new TerrainScene.TileRef(nearest.tileX, nearest.tileY, nearest.resource, nearestDistance);
                                if (pickedTile != null) {
                                    current.hoveredResource = pickedTile.resource;
                                    current.resourceTileX = pickedTile.tileX;
                                    current.resourceTileY = pickedTile.tileY;
                                }
                            }
                        }

                        // Cursor and hover models follow the pointer tile only when it lies on the
                        // grid; 0.065 lifts them slightly above the ground.
                        if (current.pointerTile != null && current.grid.isInBounds(current.pointerTile.column, current.pointerTile.row)) {
                            Vector3 position = TileMap.toWorld(current.pointerTile.column, current.pointerTile.row, 0.065f);
                            current.cursorModel.transform.setToTranslation(position);
                            current.hoverModel.transform.setToTranslation(position);
                            BuildingType placement = current.getPlacementBuilding();
                            // Positions the placement preview by building kind; the first matching
                            // check wins, so a type for which several checks hold uses the
                            // earliest branch.
                            if (placement != null && current.hqModel != null) {
                                ModelLibrary library = current.models;
                                float y;
                                // Heliports also move current.model to height 0.4; turrets below
                                // place it at the height given by their weapon's getScale.
                                if (placement.isHeliport()) {
                                    current.hqModel.transform.setToTranslation(position.x, 0f, position.z);
                                    current.model.transform.setToTranslation(position.x, 0.4f, position.z);
                                } else if (placement.isHeroCommand()) {
                                    current.hqModel.transform.setToTranslation(position.x, 0f, position.z);
                                } else if (placement.producesResources()) {
                                    // Extractors take their height from getExtractorOffset(1); the
                                    // other kinds use fixed offsets from the ModelLibrary.
                                    y = library.getExtractorOffset(1);
                                    current.hqModel.transform.setToTranslation(position.x, y, position.z);
                                } else if (placement.trainsUnits()) {
                                    current.hqModel.transform.setToTranslation(position.x, library.barracksOffset, position.z);
                                } else if (placement.isFactory()) {
                                    current.hqModel.transform.setToTranslation(position.x, library.weaponsFactoryOffset, position.z);
                                } else if (placement.isCommandPost()) {
                                    current.hqModel.transform.setToTranslation(position.x, library.commandPostOffset, position.z);
                                } else if (placement.isCommandUnit()) {
                                    current.hqModel.transform.setToTranslation(position.x, 0f, position.z);
                                } else if (placement.isPowerSource()) {
                                    current.hqModel.transform.setToTranslation(position.x, library.powerPlantOffset, position.z);
                                } else {
                                    VoxelModelSet turret = library.getWeaponStats(placement.getWeapon());
                                    current.hqModel.transform.setToTranslation(position.x, library.towerOffset, position.z);
                                    if (current.model != null) {
                                        current.model.transform.setToTranslation(position.x, turret.getScale(), position.z);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // updateCursor runs every frame, including intro, tool and game-over frames.
        current.updateCursor();

        // noticeTimer counts down by the capped delta; the HUD gets noticeTimer > 0 as its flag
        // for showing hudNotice.
        if (current.noticeTimer > 0) {
            current.noticeTimer -= delta;
        }

        float scaledDelta = Gdx.graphics.getDeltaTime();
        // angle falls by the raw delta and stops at 0 in GAME, and is forced to 0 in any other
        // phase; example: 0.5 with a 0.016 s frame becomes 0.484.
        current.angle = current.phase == GameState.GAME ? Math.max(0, current.angle - Math.max(0, scaledDelta)) : 0;
        if (!running) {
            if (current.activeTool == null) {
                if (current.phase == GameState.GAME) {
                    // The HQ alarm pulse decays only in GAME when the difficulty is not paused and
                    // the intro and tool are off; the step is capped at 0.25 s.
                    if (!current.difficulty.isPaused()) {
                        Pulse pulse = current.hqAlarm;
                        float step = Math.min(0.25f, Gdx.graphics.getDeltaTime());
                        if (Float.isFinite(step) && !(step <= 0f)) {
                            pulse.remaining = Math.max(0f, pulse.remaining - step);
                            pulse.level = Math.max(0f, pulse.level - step);
                            if (pulse.isActive()) {
                                // phase wraps into 0..1 while the pulse is active; example: 0.9 +
                                // 0.25 = 1.15, which becomes 0.15.
                                pulse.phase = (pulse.phase + step) % 1f;
                            }
                        }
                    }
                }
            }
        }

        FrameProfiler.Layer stage = FrameProfiler.Layer.PICKING;
        // With a tool active, no simulation step runs at all.
        if (current.activeTool != null) {
        } else if (current.phase == GameState.GAME) {
            // A difficulty multiplier of 0 gives updateDelta 0, which skips both the simulation
            // and terrain.animate.
            float updateDelta = delta * current.difficulty.getMultiplier();
            // Example: multiplier 2 with a 1/30 s delta steps the simulation by 1/15 s; terrain
            // time and animation advance only while the terrain is not collapsed.
            if (updateDelta > 0) {
                current.updateSimulation(updateDelta);
                if (!current.terrain.collapsed) {
                    current.terrain.time += updateDelta;
                    current.terrain.animate();
                }
            }
        } else {
            // Outside GAME the simulation steps only in GAME_OVER, so other phases such as menus
            // and pause freeze it.
            if (current.activeTool != null) {
            } else if (current.phase != GameState.GAME_OVER) {
            } else {
                // On game over the step uses the 0.1 s cap; otherwise the 1/30 s delta.
                current.updateSimulation(current.isGameOver() ? Math.min(0.1f, Gdx.graphics.getDeltaTime()) : delta);
            }
        }

        // world.update runs every frame whatever the phase, tool or intro state.
        current.update(Math.min(0.1f, Gdx.graphics.getDeltaTime()));
        stage = FrameProfiler.Layer.SIMULATION;
        // This repeats on every GAME_OVER frame in which runEntry is null.
        if (current.phase == GameState.GAME_OVER) {
            if (current.runEntry == null) {
                current.finishRun();
            }
        }
        // Autosave timing uses the uncapped frame delta.
        current.updateAutosave(Gdx.graphics.getDeltaTime());
        Pulse previousPulse = current.hqAlarm;
        // The trigger flag is read and cleared in the same frame, so each trigger sets
        // alarmPending once.
        boolean alarmStarted = previousPulse.triggered;
        previousPulse.triggered = false;
        if (alarmStarted) {
            current.soundManager.alarmPending = true;
        }
        // Sound learns whether the simulation is moving (multiplier above 0) and whether the game
        // is over, and uses the raw delta floored at 0.
        current.soundManager.update(Math.max(0, Gdx.graphics.getDeltaTime()), current.worldCamera.getCamera(), current.phase, current.difficulty.getMultiplier() > 0, current.options, current.isGameOver());
        // Options are copied into the hitTester every frame, so a changed option shows up on the
        // next frame.
        current.hitTester.soundEnabled = current.options.soundEnabled;
        current.hitTester.soundVolume = current.options.soundVolume;
        current.hitTester.musicTrack = current.options.getGameplayMusic();
        current.hitTester.autoAdvanceMusic = current.options.autoAdvanceMusic;
        current.hitTester.setAutosaveEnabled(current.options.autosaveEnabled);

        SceneLighting lighting = current.lighting;
        GridCell waveDock = current.waveDock;
        boolean waveActive = current.waveActive;
        List<Chaser> chasers = current.chasers;
        List<Tuft> beams = current.beams;
        List<BobbingMarker> markers = current.pickupMarkers;
        List<ParticleEmitter> emitters = current.particleSystem.getBillboards();
        List<SupplyMarker> crates = current.crates;
        List<Missile> missileList = current.missiles;
        // On game over the list is empty, so no hero aura lights are placed below.
        List<Hero> strikes = current.isGameOver() ? Collections.<Hero>emptyList() : current.heroStrikes;
        // lighting.time advances by the capped delta and drives every wave and sine below, so the
        // lights stop moving when delta is 0.
        lighting.time += delta;
        float ambientPulse = lighting.wave(0.85f, 1.7f, 0.45f);
        lighting.ambientAttribute.color.set(0.135f + ambientPulse * 0.025f, 0.145f + ambientPulse * 0.022f, 0.165f + ambientPulse * 0.028f, 1f);
        float fogTint = lighting.wave(0.32f, 0.71f, 0.68f);
        lighting.fogAttribute.color.set(0.052f + fogTint * 0.022f, 0.060f + fogTint * 0.020f, 0.064f + fogTint * 0.022f, 1f);

        float sunSway = MathUtils.sin(lighting.time * 0.18f);
        float sunIntensity = lighting.wave(0.55f, 1.2f, 0.70f);
        // The sun's x direction sways between -0.91 and -0.73 (-0.82 plus or minus 0.09) and its z
        // between -0.52 and -0.38, with different periods so the sway does not repeat quickly.
        lighting.sunLight.set(0.42f + sunIntensity * 0.08f, 0.39f + sunIntensity * 0.06f, 0.32f + sunIntensity * 0.04f, -0.82f + sunSway * 0.09f, -1f, -0.45f + MathUtils.cos(lighting.time * 0.14f) * 0.07f);
        lighting.fillLight.set(0.20f + sunIntensity * 0.08f, 0.10f + sunIntensity * 0.035f, 0.045f, 0.48f + MathUtils.sin(lighting.time * 0.11f) * 0.06f, -0.42f, 0.22f + sunSway * 0.05f);

        // lampPosition is shared by the lamp lights below; each light is set right after its own
        // position call, before the next position call.
        lighting.setLampGridPosition(63, 63, 1.75f);
        // lampFlicker stays in 0..1, so the lead light's range is 3.4 to 4.4 plus the wild flicker
        // term.
        float lampFlicker = 0.5f + 0.5f * MathUtils.sin(lighting.time * 2.6f);
        float wildFlicker = lighting.wave(4.4f, 9.1f, 0.20f);
        lighting.leadPointLight.set(0.42f, 0.20f + lampFlicker * 0.07f, 0.08f, lighting.lampPosition.x, lighting.lampPosition.y, lighting.lampPosition.z, 3.4f + lampFlicker + wildFlicker * 0.35f);

        float bounceGlow = lighting.wave(1.7f, 5.4f, 0.35f);
        lighting.setLampPosition(0f, 2.5f, -0.04f);
        lighting.secondPointLight.set(0.14f, 0.30f + bounceGlow * 0.07f, 0.24f + bounceGlow * 0.04f, lighting.lampPosition.x, lighting.lampPosition.y, lighting.lampPosition.z, 1.4f + bounceGlow * 0.45f);

        float pompPulse = 0.5f + 0.5f * MathUtils.sin(lighting.time * 0.58f);
        float policeWave = lighting.wave(3.2f, 8.8f, 0.60f);
        lighting.setLampPosition(-1.28f, 0.38f + pompPulse * 0.82f, 0.52f);
        lighting.thirdPointLight.set(0.52f, 0.34f + policeWave * 0.07f, 0.14f, lighting.lampPosition.x, lighting.lampPosition.y, lighting.lampPosition.z, 1.05f + policeWave * 0.35f);

        // The two flicker lights take mirrored arguments, index 0 and index 1 with opposite signs.
        lighting.updateFlickerLight(0, -0.52f, -168f, 1f);
        lighting.updateFlickerLight(1, 0.52f, 168f, -1f);

        // The red alarm light sits on the wave dock only while a wave is active; its range swings
        // from 4.8 to 10 with an 8.5 rate sine.
        if (waveActive && waveDock != null) {
            lighting.setLampGridPosition(waveDock.column, waveDock.row, 0.85f);
            float alarmPulse = 0.5f + 0.5f * MathUtils.sin(lighting.time * 8.5f);
            lighting.fourthPointLight.set(1f, 0.09f + alarmPulse * 0.08f, 0.025f, lighting.lampPosition.x, lighting.lampPosition.y, lighting.lampPosition.z, 4.8f + alarmPulse * 5.2f);
        } else {
            // Black color at y -20 with range 0 is the off setting used here and for every unused
            // light slot below.
            lighting.fourthPointLight.set(0f, 0f, 0f, 0f, -20f, 0f, 0f);
        }

        // Different rates on x (0.32) and z (0.24) make the blue light wander around the origin
        // within a square of half-width 27.72.
        float cometRadius = 27.72f;
        float cometX = 0f + MathUtils.sin(lighting.time * 0.32f) * cometRadius;
        float cometZ = 0f + MathUtils.cos(lighting.time * 0.24f) * cometRadius;
        float blueWave = lighting.wave(0.38f, 0.91f, 0.60f);
        lighting.fifthPointLight.set(0.08f, 0.22f + blueWave * 0.08f, 0.28f + blueWave * 0.10f, cometX, 3.6f, cometZ, 2.7f + blueWave * 1.4f);

        // Pulse slots fill from the newest chasers (iterating from the list end), then missiles,
        // until the array is full; example: 3 slots, 2 chasers and 5 missiles give both chasers
        // and the last missile.
        int pulseSlot = 0;
        for (int i = chasers.size() - 1; i >= 0 && pulseSlot < lighting.pulseLights.length; i--) {
            Vector3 position = chasers.get(i).position;
            lighting.pulseLights[pulseSlot++].set(1f, 0.54f, 0.16f, position.x, position.y, position.z, 2.4f);
        }
        for (int i = missileList.size() - 1; i >= 0 && pulseSlot < lighting.pulseLights.length; i--) {
            Missile missile = missileList.get(i);
            missile.getEndPosition(lighting.scratchPosition);
            // Missile color follows its phase; the range scales with the eased progress, so each
            // light grows as the missile advances.
            float warm = missile.isPhaseOne() ? 0.75f : missile.isPhaseTwo() ? 0.24f : missile.isPhaseThree() ? 0.65f : 0.12f;
            float cool = missile.isPhaseOne() ? 0.12f : missile.isPhaseTwo() ? 0.65f : 1f;
            lighting.pulseLights[pulseSlot++].set(cool, warm, missile.isPhaseOne() || missile.isPhaseTwo() ? 1f : 0.035f, lighting.scratchPosition.x, lighting.scratchPosition.y, lighting.scratchPosition.z, 1.8f * missile.getEasedProgress());
        }
        for (int i = pulseSlot; i < lighting.pulseLights.length; i++) {
            lighting.pulseLights[i].set(0f, 0f, 0f, 0f, -20f, 0f, 0f);
        }

        // Beams fill the glow slots from the newest down; a beam whose strength is not positive is
        // skipped without using a slot.
        int beamSlot = 0;
        for (int i = beams.size() - 1; i >= 0 && beamSlot < lighting.glowLights.length; i--) {
            Tuft beam = beams.get(i);
            float beamFlicker = 0.86f + MathUtils.sin(lighting.time * 41.3f + beam.seed) * 0.18f;
            // Example: scale 4, fade 1, flicker 0.86 and bend 1 give (2.4 + 1) * 0.86 = 2.924.
            float beamStrength = (2.4f + beam.scale * 0.25f) * beam.getFade() * beamFlicker * beam.bend;
            if (beamStrength <= 0f) continue;
            Vector3 center = lighting.scratchPosition;
            // The light sits at the midpoint between beam base and tip, built in the shared
            // scratch vector.
            center.set(beam.base).lerp(beam.tip, 0.5f);
            lighting.glowLights[beamSlot++].set(0.34f, 0.82f, 1f, center.x, center.y, center.z, beamStrength);
        }
        for (int i = beamSlot; i < lighting.glowLights.length; i++) {
            lighting.glowLights[i].set(0f, 0f, 0f, 0f, -20f, 0f, 0f);
        }

        // Hero auras take at most the first 2 spark slots and only for heroes that are neither
        // charging nor ready.
        int auraSlot = 0;
        for (int i = strikes.size() - 1; i >= 0 && auraSlot < 2; i--) {
            Hero unit = strikes.get(i);
            if (!unit.isCharging() && !unit.isReady()) {
                float cooldown = unit.getOverCharge();
                // For abilities with a duration, strength ramps on the cooldown value: duration 1
                // and cooldown 1 give (1 + 0.4 - 1) / 0.55 = 0.727. Without a duration it is 1 -
                // cooldown / 2, so cooldown 0.5 gives 0.75 and 2 or more gives 0.
                float strength = unit.ability.duration > 0 ? MathUtils.clamp((unit.ability.duration + 0.40f - cooldown) / 0.55f, 0f, 1f) : Math.max(0f, 1f - cooldown / 2.0f);
                if (strength <= 0f) continue;
                float r = 0.3f, g = 0.7f, b = 1f, range = 2.8f;
                switch (unit.ability) {
                    case FIRESTORM:
                        r = 1f;
                        g = 0.30f;
                        b = 0.03f;
                        range = 3.2f;
                        break;
                    case NUCLEAR_STRIKE:
                        r = 1f;
                        g = 0.45f;
                        b = 0.08f;
                        range = 9f;
                        break;
                    case EMP_PULSE:
                        r = 0.65f;
                        g = 0.22f;
                        b = 1f;
                        range = 4.5f;
                        break;
                    case ION_BEAM:
                        r = 0.12f;
                        g = 0.75f;
                        b = 1f;
                        range = 5.5f;
                        break;
                    // The shield aura lights only while the shield is active, and its strength
                    // drops the 0.40 lead used above; otherwise the hero is skipped.
                    case SHIELD_DOME:
                        if (unit.isShieldActive()) {
                            r = 0.15f;
                            g = 1f;
                            b = 0.60f;
                            range = 1.5f;
                            strength = MathUtils.clamp((unit.ability.duration - cooldown) / 0.55f, 0f, 1f);
                            break;
                        }
                        continue;
                    case WHITEOUT:
                        r = 0.30f;
                        g = 0.70f;
                        b = 1f;
                        range = 2.8f;
                        break;
                    // Abilities not listed give no light and use no slot.
                    default:
                        continue;
                }
                float flicker = 0.95f + 0.05f * MathUtils.sin(cooldown * 13f);
                // The light is raised 0.9 above the unit and its range is scaled by strength and a
                // small 5% flicker.
                lighting.sparkLights[auraSlot++].set(r, g, b, unit.position.x, unit.position.y + 0.9f, unit.position.z, range * strength * flicker);
            }
        }
        for (int i = markers.size() - 1; i >= 0 && auraSlot < lighting.sparkLights.length; i--) {
            BobbingMarker marker = markers.get(i);
            float time = lighting.time;
            float progress = marker.progress;
        }
        // Emitters share whatever spark slots the hero auras left, newest first.
        for (int i = emitters.size() - 1; i >= 0 && auraSlot < lighting.sparkLights.length; i--) {
            ParticleEmitter emitter = emitters.get(i);
            float ember;
            // DUST, BLOOD, RUBBLE, FROST and WATER emitters get no light, so the check after this
            // chain skips them.
            if (emitter.type == ParticleEmitter.EffectType.DUST) {
                ember = 0f;
            } else if (emitter.type == ParticleEmitter.EffectType.BLOOD) {
                ember = 0f;
            } else if (emitter.type == ParticleEmitter.EffectType.RUBBLE) {
                ember = 0f;
            } else if (emitter.type == ParticleEmitter.EffectType.FROST) {
                ember = 0f;
            } else if (emitter.type == ParticleEmitter.EffectType.WATER) {
                ember = 0f;
            } else if (emitter.type == ParticleEmitter.EffectType.LIGHTNING) {
                // Example: elapsed 0.1 gives age 0.5, so the light is 1.65 * 0.5 * pulse; at 0.2 s
                // and after it is 0.
                float age = MathUtils.clamp(emitter.elapsed / 0.20f, 0f, 1f);
                float pulse = 0.72f + MathUtils.sin(lighting.time * 48.0f + emitter.position.x * 3.3f) * 0.20f;
                // An emitter with no particles left gives no light, whatever its age.
                ember = emitter.particles.isEmpty() ? 0f : 1.65f * (1f - age) * pulse;
            } else if (emitter.type == ParticleEmitter.EffectType.DEBRIS) {
                // Debris fades only to 35% of its strength by 0.62 s and then stays there while
                // particles remain.
                float age = MathUtils.clamp(emitter.elapsed / 0.62f, 0f, 1f);
                float pulse = 0.62f + 0.38f * MathUtils.sin(lighting.time * 10.4f + emitter.position.z * 1.7f);
                ember = emitter.particles.isEmpty() ? 0f : 4.2f * (1f - age * 0.65f) * pulse;
            } else if (emitter.type == ParticleEmitter.EffectType.TINTED) {
                // Age is 1 at elapsed 0 and reaches 0 at 0.375 (0.42 / 1.12).
                float age = MathUtils.clamp(1f - MathUtils.clamp(emitter.elapsed / 0.42f, 0f, 1f) * 1.12f, 0f, 1f);
                float pulse = 0.86f + MathUtils.sin(lighting.time * 34.2f + emitter.position.x * 2.4f) * 0.13f + MathUtils.sin(lighting.time * 47.8f + emitter.position.z * 3.0f) * 0.07f;
                ember = emitter.particles.isEmpty() ? 0f : 5.9f * emitter.scale * age * pulse;
            } else if (emitter.type == ParticleEmitter.EffectType.ASH) {
                // Ash and tinted lights scale with emitter.scale, so larger effects glow wider.
                float age = MathUtils.clamp(emitter.elapsed / 0.52f, 0f, 1f);
                float pulse = 0.82f + MathUtils.sin(lighting.time * 28.4f + emitter.position.x * 2.1f) * 0.12f;
                ember = emitter.particles.isEmpty() ? 0f : 4.2f * emitter.scale * (1f - age) * pulse;
            } else if (emitter.type == ParticleEmitter.EffectType.SOOT) {
                float age = MathUtils.clamp(emitter.elapsed / 0.46f, 0f, 1f);
                float pulse = 0.86f + MathUtils.sin(lighting.time * 31.5f + emitter.position.z * 1.8f) * 0.10f;
                ember = emitter.particles.isEmpty() ? 0f : 2.4f * (1f - age) * pulse;
            } else if (emitter.type == ParticleEmitter.EffectType.SMOKE) {
                // Age runs from 1 at elapsed 0 down to 0 at 0.32.
                float age = MathUtils.clamp(1f - emitter.elapsed / 0.32f, 0f, 1f);
                float pulse = 0.78f + MathUtils.sin(lighting.time * 23.1f + emitter.position.x * 2.7f) * 0.16f + MathUtils.sin(lighting.time * 37.2f + emitter.position.z * 3.1f) * 0.08f;
                ember = emitter.particles.isEmpty() ? 0f : 3.8f * age * pulse;
            } else {
                // Age stays 1 until elapsed reaches 1.85, then falls to 0 at 2.6. For example,
                // elapsed 2.225 gives 0.5.
                float age = MathUtils.clamp(1f - Math.max(0f, emitter.elapsed - 1.85f) / 0.75f, 0f, 1f);
                float pulse = 0.82f + MathUtils.sin(lighting.time * 17.4f + emitter.position.x * 2.7f) * 0.12f + MathUtils.sin(lighting.time * 29.7f + emitter.position.z * 3.1f) * 0.08f;
                ember = emitter.particles.isEmpty() ? 0f : 5.8f * age * pulse;
            }

            // A non-positive ember leaves the slot free for the next emitter.
            if (ember <= 0f) continue;
            emitter.computeEmitPoint(lighting.scratchPosition);
            // Red falls to 1 for the types that reach here; green and blue come from the emitter.
            float r = emitter.type == ParticleEmitter.EffectType.DUST ? 0.72f
                    : emitter.type == ParticleEmitter.EffectType.RUBBLE ? 0.55f
                    : emitter.type == ParticleEmitter.EffectType.FROST ? 0f
                    : emitter.type == ParticleEmitter.EffectType.WATER ? 0f : 1f;
            lighting.sparkLights[auraSlot++].set(r, emitter.getGreen(), emitter.getBlue(), lighting.scratchPosition.x, lighting.scratchPosition.y, lighting.scratchPosition.z, ember);
        }
        // Turns off every spark slot not filled this frame, so lights from earlier frames do not
        // linger.
        for (int i = auraSlot; i < lighting.sparkLights.length; i++) {
            lighting.sparkLights[i].set(0f, 0f, 0f, 0f, -20f, 0f, 0f);
        }

        lighting.updateTrailLights(crates);
        current.sky.update(delta);
        stage = FrameProfiler.Layer.AUDIO_LIGHTING;

        // The sky is drawn after the clear and before depth testing is switched on, so it never
        // hides the world drawn after it.
        HdpiUtils.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0.012f, 0.014f, 0.016f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        current.sky.render(current.worldCamera.yaw, current.worldCamera.pitch);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);

        stage = FrameProfiler.Layer.BACKDROP;
        // With a tool active only the setup screen is drawn, and verifyState still runs before the
        // return.
        if (current.activeTool != null) {
            current.hitTester.drawSetup(current.activeTool);
            stage = FrameProfiler.Layer.HUD;
            current.verifyState();
            return;
        }
        if (current.highscoresOpen) {
            // With no open report the high-score list is shown. Otherwise the report is shown, ranked
            // index + 1.
            if (current.openReport == null) {
                current.hitTester.drawHighscores(current.highscores, current.highscoreIndex);
            } else {
                current.hitTester.drawRunReport(current.openReport, current.highscoreIndex + 1);
            }
            stage = FrameProfiler.Layer.HUD;
            current.verifyState();
            return;
        }
        // Upgrades are updated before the world is drawn; renderUpgrades later draws them.
        current.updateUpgrades();
        // Filled and edge drawing are separate flags, so both can draw in the same frame.
        if (current.renderMode.filled) {
            current.renderWorld();
        }
        if (current.renderMode.showEdges) {
            current.renderWorldEdges();
        }
        stage = FrameProfiler.Layer.SCENE;
        // Selection, placement and drag aids are left out on game over, while the shockwave still
        // draws.
        if (!current.isGameOver()) {
            current.drawSelectionOutline();
            current.drawSelectionRings();
            current.drawPlacementPreview();
            current.drawAttackRing();
            current.renderDragPreview();
        }
        current.drawShockwave();

        stage = FrameProfiler.Layer.OVERLAYS;
        current.particleSystem.render(current.worldCamera.getCamera());
        stage = FrameProfiler.Layer.PARTICLES;
        if (!current.isGameOver()) {
            current.overlays.renderAll(current.worldCamera.getCamera(), current.chasers, current.effects, current.tracers, current.beams, current.segments, current.ripples, current.missiles, current.shells);
            current.overlays.abilityEffects.render(current.worldCamera.getCamera(), current.heroStrikes);
            current.overlays.renderSelectionRings(current.worldCamera.getCamera(), current.enemies);
            current.renderUpgrades();
        }
        stage = FrameProfiler.Layer.TRACERS;
        if (!current.isGameOver()) {
            current.healthBars.renderBars(current.entities, current.enemies, current.soldiers, current.getFocusPoint(), current.lives, current.ratedCapacity(), current.worldCamera.getCamera(), current.upgrades);
            current.floatingTextRenderer.render(current.floatingTexts, current.worldCamera.getCamera());
        }
        stage = FrameProfiler.Layer.LABELS;
        // While the intro runs, the HUD draws it from the intro timer and the build HUD below is skipped.
        if (running) {
            current.grid.getSeed();
            current.hitTester.render(current.introTimer);
            stage = FrameProfiler.Layer.HUD;
            current.verifyState();
            return;
        }
        // On game over nothing of the HUD below is drawn in this method.
        if (current.isGameOver()) {
            stage = FrameProfiler.Layer.HUD;
            current.verifyState();
            return;
        }
        // Build cards, the selected blueprint and summaries and the training queue are gathered
        // once and shared by the HUD and the preview overlays.
        List<UnitStats> cards = current.buildOptions();
        UnitBlueprint selectedCard = current.getBlueprint();
        BuildSummary selectedBuild = current.buildSummary();
        UnitSummary selectedEnemies = current.enemySummary();
        Spawn[] trainingQueue = current.getQueueStrip();
        current.hitTester.drawPulse(current.hqAlarm.isActive(), current.hqAlarm.getPulse());
        // The score shown is computed every frame from the wave number and unit counts.
        current.hitTester.drawScore(HighscoreEntry.computeScore(current.waveNumber, current.unitCounts), current.canUndo);
        current.hitTester.setShowFps(current.options.showFps);
        // The speed control is flagged enabled only in GAME or PAUSE.
        current.hitTester.drawSpeed(current.currentGameSpeed(), current.phase == GameState.GAME || current.phase == GameState.PAUSE);
        // Each supply value is asked for with false and then true, and the HUD gets the two sets
        // side by side.
        current.hitTester.drawSupply(current.getStructureSupply(false), current.getEnergySupply(false), current.getUnitSupply(false), current.getStructureSupply(true), current.getEnergySupply(true), current.getUnitSupply(true));
        // No intel card is shown while the HQ alarm pulses.
        current.hitTester.setIntelEnemy(current.hqAlarm.isActive() ? null : current.enemyIntel.getCurrent());
        current.hitTester.playerStructures = current.getStructures();
        current.hitTester.layoutQuickBuild(current.options, current.phase == GameState.GAME, current.optionsOpen && current.optionsTab == OptionsTab.QUICK_BUILD);
        current.hitTester.drawHud(current.gold, current.resources, current.getEnergyUsed(), current.getEnergyCapacity(), current.getFreeEnergy(), current.lives, current.ratedCapacity(), current.getDisplayedWave(), current.waveActive, current.enemies.size(), current.getSpawnedInWave(), current.getWaveTotal(), current.getNextWaveTime(), current.getNextWaveDelay(), current.getWaveCountdown(), current.getCurrentCountdown(), current.grid.getSeed(), current.difficulty, current.phase, cards, selectedCard, selectedBuild, selectedEnemies, trainingQueue, current.buildGameOverReport(), current.buildMode, current.grid, current.entities, current.soldiers, current.enemies, current.waveDock, current.worldCamera.getCamera().position, current.worldCamera.getCamera().direction, current.hudNotice, current.noticeTimer > 0, current.optionsOpen, current.optionsTab, current.options.musicEnabled, current.options.musicVolume, current.cameraLocked);
        stage = FrameProfiler.Layer.HUD;
        // Outside GAME the HUD ends here; only the quick-build options tab adds slot overlays and
        // calls endFrame.
        if (current.phase != GameState.GAME) {
            if (current.optionsOpen && current.optionsTab == OptionsTab.QUICK_BUILD) {
                current.previews.renderSlotOverlays(current.modelBatch, current.hitTester);
                current.hitTester.endFrame();
            }
            current.verifyState();
            return;
        }
        // Counters, preview overlays, labels and status text are drawn only in GAME, with endFrame
        // closing the HUD last.
        current.hitTester.drawCounters(current.selectionActive, current.placeCount, current.gridX, current.cursorX, current.score);
        current.previews.renderOverlays(current.modelBatch, current.hitTester, cards, selectedBuild, selectedEnemies, trainingQueue);
        current.hitTester.drawOverlayLabels(cards);
        current.hitTester.beginList();
        current.updateStatusText();
        current.hitTester.endFrame();
        stage = FrameProfiler.Layer.ICONS;
        current.verifyState();
    }

    /**
     * Ignored during loading; render resizes the world itself once loading ends.
     */
    public final void resize(int width, int height) {
        if (world != null && loadQueue == null) {
            world.resize(width, height);
        }
    }

    /**
     * Releases what is still held: queue and splash if loading never ended, then every world
     * resource. A final autosave, quicksave and options write happen only when the world is ready.
     */
    public final void dispose() {
        if (loadQueue != null) {
            loadQueue.clear();
        }
        if (splashScreen != null) {
            splashScreen.dispose();
        }
        if (world != null) {
            GameWorld current = world;
            if (current.ready) {
                // The quicksave is written from the autosave's result, so autosaveNow must come
                // first and awaitResult blocks until it is available.
                current.autosaveNow();
                current.writeQuicksave(current.autosave.awaitResult());
                current.saveOptions();
            }
            // Waits again so any pending autosave finishes before its executor is shut down, also
            // when the world was not ready.
            current.autosave.awaitResult();
            // ExecutorService.shutdown accepts no new tasks but lets queued ones finish, unlike
            // shutdownNow used for the pathfinder, which interrupts running tasks and drops queued
            // ones.
            current.autosave.executor.shutdown();
            current.cursors.dispose();
            if (current.modelBatch != null) {
                current.modelBatch.dispose();
            }
            if (current.renderSink != null) {
                current.renderSink.shapeRenderer.dispose();
                current.renderSink.edgeCache.clear();
                current.renderSink.silhouetteCache.clear();
            }

            current.sky.renderer.dispose();

            BillboardRenderer particles = current.particleSystem;
            particles.batch.dispose();
            particles.whiteTexture.dispose();

            DebugRenderer overlays = current.overlays;
            overlays.shapes.dispose();
            overlays.abilityEffects.renderer.dispose();
            current.groundRings.shapes.dispose();
            current.outlines.shapeRenderer.dispose();

            OrbitalRenderer effects = current.effectsRenderer;
            effects.shapeRenderer.dispose();
            if (effects.model != null) {
                effects.model.dispose();
            }

            HitTester hud = current.hitTester;
            hud.batch.dispose();
            hud.glyphSheet.atlas.dispose();
            hud.shapeRenderer.dispose();
            hud.overlayBatch.dispose();
            hud.menuShade.dispose();
            hud.chrome.dispose();
            hud.iconSheet.dispose();
            hud.setupScreen.dispose();
            hud.topShade.dispose();
            hud.whitePixel.dispose();
            hud.menuArt.dispose();
            UiTextures uiTextures = hud.uiTextures;
            // Each icon map is cleared after its textures are disposed, and goldIcon is set to
            // null, so no entry is left pointing at a disposed texture.
            if (uiTextures.goldIcon != null) {
                uiTextures.goldIcon.dispose();
                uiTextures.goldIcon = null;
            }
            for (com.badlogic.gdx.graphics.Texture texture : uiTextures.resourceIcons.values())
                texture.dispose();
            uiTextures.resourceIcons.clear();
            for (com.badlogic.gdx.graphics.Texture texture : uiTextures.speedIcons.values())
                texture.dispose();
            uiTextures.speedIcons.clear();
            for (com.badlogic.gdx.graphics.Texture texture : uiTextures.buildTabIcons.values())
                texture.dispose();
            uiTextures.buildTabIcons.clear();
            for (com.badlogic.gdx.graphics.Texture texture : uiTextures.unitCategoryIcons.values())
                texture.dispose();
            uiTextures.unitCategoryIcons.clear();
            for (com.badlogic.gdx.graphics.Texture texture : uiTextures.targetPriorityIcons.values())
                texture.dispose();
            uiTextures.targetPriorityIcons.clear();

            FloatingTextRenderer texts = current.floatingTextRenderer;
            if (texts.texture != null) {
                texts.texture.dispose();
            }
            texts.batch.dispose();
            texts.font.texture.dispose();

            BarRenderer barRenderer = current.healthBars;
            barRenderer.batch.dispose();
            barRenderer.whiteTexture.dispose();

            current.terrain.dispose();

            current.pathfinder.executor.shutdownNow();

            if (current.baseModel != null) {
                current.baseModel.dispose();
            }

            AudioManager audioManager = current.soundManager;
            // All sounds are stopped before the music and sound objects are disposed.
            audioManager.stopAll();
            audioManager.stopUiSounds();
            if (audioManager.musicPlayer != null) {
                MusicPlayer player = audioManager.musicPlayer;
                if (player.music != null) {
                    player.music.dispose();
                }
                if (player.fadingMusic != null) {
                    player.fadingMusic.dispose();
                }
                // Music fields are nulled after disposal so nothing in the player refers to
                // released music.
                player.music = null;
                player.fadingMusic = null;
                player.currentTrack = null;
            }

            // Effect sound arrays can hold null slots, which are skipped.
            for (Sound[] effectSounds : audioManager.soundsByEffect.values()) {
                for (Sound sound : effectSounds) {
                    if (sound != null) {
                        sound.dispose();
                    }
                }
            }
            audioManager.soundsByEffect.clear();
            audioManager.pickersByEffect.clear();
            ModelLibrary models = current.models;
            // Each loaded model is disposed, then every model list and cache is cleared.
            for (Model model : models.loadedModels) {
                model.dispose();
            }
            models.loadedModels.clear();
            models.voxCache.clear();
            models.mergedModels.clear();
            models.shadedModels.clear();
        }
    }

    /**
     * Pauses both timers, holds back autosaving, silences and stops all sound and pauses music;
     * the paused flag also stops loading tasks in render.
     */
    public final void pause() {
        paused = true;
        frameTimer.paused = true;
        if (world != null) {
            GameWorld current = world;
            current.autosaveSuppressed = true;
            current.introTimer.paused = true;
            current.soundManager.silenced = true;
            current.soundManager.stopAll();
            current.soundManager.stopUiSounds();
            if (current.soundManager.musicPlayer != null) {
                current.soundManager.musicPlayer.pause();
            }
        }
    }

    /**
     * Clears the same flags as pause(); nothing here restarts the music that pause() paused or
     * replays stopped sounds.
     */
    public final void resume() {
        paused = false;
        frameTimer.paused = false;
        if (world != null) {
            GameWorld current = world;
            current.autosaveSuppressed = false;
            current.introTimer.paused = false;
            current.soundManager.silenced = false;
        }
    }
}
