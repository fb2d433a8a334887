/*
 * Tracks a timed progress value that advance moves forward by real delta time. At full speed it
 * runs to 11.3 and stops; below full speed it holds at 8.9 and keeps running. getBlend fades in
 * over 0–0.7 and fades out over 3.1–3.8. After any slowdown, getFadeOut falls from 1 to 0 over
 * 0.45 of time spent back at full speed.
 */
package de.elroren.losthopelesstd.internal;

public final class TimeScaleTimer {
    public float progress;
    public boolean running;
    public boolean paused;
    public float speed = 1f;
    public float fullSpeedTime;
    public boolean slowed;

    public final void reset() {
        progress = 0f;
        running = true;
        paused = false;
        speed = 1f;
        fullSpeedTime = 0f;
        slowed = false;
    }

    public final void advance(float liveDelta) {
        if (!running || paused || !Float.isFinite(liveDelta) || liveDelta <= 0f) return;
        if (isFullSpeed()) {
            fullSpeedTime += liveDelta;
        }
        // For example, at speed 0.5 with progress 8.8 and a delta of 0.5, progress caps at 8.9 and
        // the timer keeps running.
        progress = Math.min(isFullSpeed() ? 11.3f : 8.9f, progress + liveDelta);
        if (progress >= 11.3f) {
            running = false;
        }
    }

    public final void switchState() {
        if (!isFullSpeed()) {
            // When slowed, jump to the hold point and keep running; at full speed, jump to the end
            // and stop.
            progress = 8.9f;
            running = true;
            return;
        }
        progress = 11.3f;
        running = false;
    }

    public final void setSpeed(float nextSpeed) {
        if (!Float.isFinite(nextSpeed)) return;
        speed = Math.max(0f, Math.min(1f, nextSpeed));
        if (!isFullSpeed()) {
            // Slowing resets fullSpeedTime, so the fade-out starts again from 1.
            slowed = true;
            fullSpeedTime = 0f;
        }
    }

    private boolean isFullSpeed() {
        return speed >= 1f;
    }

    public final float getFadeOut() {
        // For example, 0.225 of full-speed time after a slowdown gives 0.5; the value stays 0 if
        // the speed was never lowered.
        return slowed ? Math.max(0f, 1f - fullSpeedTime / 0.45f) : 0f;
    }

    public final boolean isRunning() {
        return running;
    }

    // Smoothstep over the span [start, start + span] of the progress.
    public final float smoothstep(float start, float span) {
        float x = Math.max(0f, Math.min(1f, (progress - start) / span));
        return x * x * (3f - 2f * x);
    }

    public final float getBlend() {
        return smoothstep(0f, 0.7f) * (1f - smoothstep(3.1f, 0.7f));
    }
}
