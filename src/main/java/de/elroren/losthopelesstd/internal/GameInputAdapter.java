/*
 * Routes libGDX mouse, key and scroll events into the shared GameWorld and CameraController. Every
 * handler first checks for game over and consumes the event. A pending process, an open modal or
 * edit mode then claims the input before normal gameplay handling runs. A left press stores press
 * and drag coordinates in GameWorld, and touchDragged later measures against them to detect a
 * drag. A middle press sets the private rotating flag, which turns drags into camera yaw and pitch
 * changes until that button is released.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;

public final class GameInputAdapter extends InputAdapter {
    private final GameWorld game;
    private final CameraController camera;
    private boolean rotating;
    /**
     * Holds the button code of a press swallowed by processPending, not a pointer index; -1 means
     * none. While it is set, drags are ignored and the matching release is consumed.
     */
    private int activePointer = -1;

    public GameInputAdapter(GameWorld game, CameraController camera) {
        this.game = game;
        this.camera = camera;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Clearing rotating stops a middle-button camera drag that was in progress when the game
        // ended.
        if (game.isGameOver()) { rotating = false; return true; }
        // Remembering the button lets touchUp swallow the matching release, so a consumed left
        // press never reaches onPointerUp.
        if (game.processPending()) { activePointer = button; return true; }
        // While editing or while modalOpen, only the left button gets past this point.
        if (game.isEditing() || game.modalOpen) {
            if (button != Buttons.LEFT) return true;
        }
        if (button == Buttons.LEFT) {
            game.buttonLeft = true;
            // buttonRight here holds whether placement is possible at the press point.
            // touchDragged skips drag detection while it is true.
            game.buttonRight = game.canPlaceAt(screenX, screenY);
            game.pressedOnMap = game.isOverMap(screenX, screenY);
            // buttonMiddle is true only when the press landed on the map and the hit tester also
            // reports a hit there.
            game.buttonMiddle = game.pressedOnMap && game.hitTester.hits(screenX, screenY);
            // rotationReset stays false until touchDragged sees the pointer move at least 6 px
            // from pressX/pressY.
            game.rotationReset = false;
            game.pressX = screenX;
            game.pressY = screenY;
            game.dragX = screenX;
            game.dragY = screenY;
            return true;
        }
        if (button == Buttons.RIGHT) { game.handleRightClick(screenX, screenY); return true; }
        // Seeding the cursor with the press point makes the first drag delta start from zero.
        if (button == Buttons.MIDDLE) { rotating = true; camera.cursorX = screenX; camera.cursorY = screenY; return true; }
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (game.isGameOver()) { rotating = false; return true; }
        // This check runs before the button branches so a swallowed press produces no release
        // action.
        if (button == activePointer) { activePointer = -1; return true; }
        if (button == Buttons.LEFT) { game.onPointerUp(screenX, screenY); return true; }
        if (button == Buttons.MIDDLE) { rotating = false; return true; }
        if (button == Buttons.RIGHT) { game.confirmFormationOrient(); return true; }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        if (game.isGameOver()) return true;
        // Drags are consumed without effect while the intro timer runs, in edit mode, or while a
        // swallowed press is held.
        if (game.introTimer.running || game.isEditing() || activePointer >= 0) return true;
        if (rotating) {
            int dx = screenX - camera.cursorX;
            int dy = screenY - camera.cursorY;
            camera.cursorX = screenX;
            camera.cursorY = screenY;
            // Four pixels sideways add 1 to yaw. Pitch moves 0.18 per pixel within 24 to
            // 62, so dy = 100 adds 18 before clamping.
            camera.yaw += dx * 0.25f;
            camera.pitch = MathUtils.clamp(camera.pitch + dy * 0.18f, 24f, 62f);
            camera.applyCamera();
            return true;
        }
        // Once a move is pending and allowed, the drag is always consumed, even when there is no
        // focus tile or the ray misses the ground.
        if (game.movePending && game.canMove) {
            if (game.focusTile != null) {
                CameraController view = game.worldCamera;
                // Project the pointer onto the ground plane.
                boolean onGround = Intersector.intersectRayPlane(view.camera.getPickRay(screenX, screenY), view.groundPlane, view.pickPoint);
                if (onGround) {
                    game.cursorPoint.set(view.pickPoint);
                    int dx = screenX - game.movePressX;
                    int dy = screenY - game.movePressY;
                    // 49 is 7 squared: the pointer must be at least 7 px from the point stored in
                    // movePressX/movePressY.
                    if (dx * dx + dy * dy >= 49) {
                        GameWorld.canSeeFrom(game.focusTile, 0.105f, game.aimPos);
                        // The aim vector runs in the XZ plane from aimPos to the ground point
                        // under the pointer.
                        float aimX = game.cursorPoint.x - game.aimPos.x;
                        float aimZ = game.cursorPoint.z - game.aimPos.z;
                        // 0.0576 is 0.24 squared; closer aim points leave aimAngle unchanged.
                        if (!(aimX * aimX + aimZ * aimZ < 0.0576f)) {
                            // atan2(x, z) measures the angle from the +Z axis toward +X. For
                            // example, aimX = 1 and aimZ = 0 gives 90 degrees.
                            game.aimAngle = MathUtils.atan2(aimX, aimZ) * MathUtils.radDeg;
                            game.aiming = true;
                        }
                    }
                }
            }
            return true;
        }
        // Drag detection runs only for a held left press at a point where placement was not
        // possible.
        if (game.buttonLeft && !game.buttonRight) {
            boolean dragStarted = false;
            if (game.pendingBuilding == null && game.activeHeliport == null && game.phase == GameState.GAME
                    && game.selectedUnit == null) {
                int dx = screenX - game.pressX;
                int dy = screenY - game.pressY;
                // 36 is 6 squared. For example, dx = 4 and dy = 5 give 41, which starts a drag,
                // while dx = dy = 4 gives 32, which does not.
                dragStarted = dx * dx + dy * dy >= 36;
            }
            if (dragStarted) {
                game.rotationReset = true;
                game.dragX = screenX;
                game.dragY = screenY;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (game.isGameOver()) return true;
        if (game.processPending()) return true;
        // With a modal open, only Escape has an effect, yet every key is consumed.
        if (game.modalOpen) {
            if (keycode == Keys.ESCAPE) game.cancelAction();
            return true;
        }
        // In edit mode every key goes to handleKeyPress and none reach the shortcuts below.
        if (game.isEditing()) {
            game.handleKeyPress(keycode);
            return true;
        }
        // The number row and the numpad map 1–9 to groups 0–8 and 0 to group 9; any other key
        // gives -1.
        int group = keycode == Keys.NUM_1 || keycode == Keys.NUMPAD_1 ? 0
                : keycode == Keys.NUM_2 || keycode == Keys.NUMPAD_2 ? 1
                : keycode == Keys.NUM_3 || keycode == Keys.NUMPAD_3 ? 2
                : keycode == Keys.NUM_4 || keycode == Keys.NUMPAD_4 ? 3
                : keycode == Keys.NUM_5 || keycode == Keys.NUMPAD_5 ? 4
                : keycode == Keys.NUM_6 || keycode == Keys.NUMPAD_6 ? 5
                : keycode == Keys.NUM_7 || keycode == Keys.NUMPAD_7 ? 6
                : keycode == Keys.NUM_8 || keycode == Keys.NUMPAD_8 ? 7
                : keycode == Keys.NUM_9 || keycode == Keys.NUMPAD_9 ? 8
                : keycode == Keys.NUM_0 || keycode == Keys.NUMPAD_0 ? 9 : -1;
        if (group >= 0) {
            // Alt with a digit quick-builds unless Ctrl is also held; in that case the key is
            // consumed with no action. Without Alt, the group is set, and Ctrl passes select =
            // true.
            boolean assign = Gdx.input.isKeyPressed(Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Keys.ALT_RIGHT);
            boolean select = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
            if (assign) {
                if (!select) game.quickBuild(group);
            } else {
                game.setControlGroup(group, select);
            }
            return true;
        }
        if (keycode == Keys.SPACE) { game.cycleFormation(); return true; }
        if (keycode == Keys.ESCAPE) { game.cancelAction(); return true; }
        if (keycode == Keys.P) { game.togglePause(); return true; }
        if (keycode == Keys.TAB) { game.cycleSpeed(); return true; }
        if (keycode == Keys.Q || keycode == Keys.E) {
            // With Ctrl or Alt held, Q and E return false and stay unconsumed for other input
            // processors.
            if (Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT)
                    || Gdx.input.isKeyPressed(Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Keys.ALT_RIGHT)) return false;
            // Whether the key counts as consumed depends on the result of tryUpgrade.
            return game.tryUpgrade(keycode == Keys.Q ? OrderType.UPGRADE_BASE : OrderType.UPGRADE_TURRET);
        }
        if (keycode == Keys.F11) { game.toggleFullscreen(); return true; }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        if (game.isGameOver()) return true;
        // Typed characters go only to an active tool; with none, the event is left unconsumed.
        if (game.activeTool == null) return false;
        game.activeTool.typeChar(character);
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        if (game.isGameOver()) return true;
        if (game.introTimer.running) return true;
        // handleInput gets first claim on the scroll amount before it becomes camera zoom.
        if (game.handleInput(amountY)) return true;
        // Each scroll unit moves zoom by 2.4, clamped to 1–96. For example, 3 units from 10 give
        // 17.2, and 3 units from 95 stop at 96.
        camera.zoomDistance = MathUtils.clamp(camera.zoomDistance + amountY * 2.4f, 1f, 96f);
        return true;
    }

}
