/*
 * Plays a fixed list of seven events, handing each to a consumer once the elapsed time reaches its
 * start, and stops running after 4.2 seconds.
 */
package de.elroren.losthopelesstd.internal;

import java.util.function.Consumer;

/** Emits fixed timed events in order while running, up to a fixed duration. */
public final class WaveTimeline {
    public static final float DURATION = 4.2f;

    public static final class TimelineEvent {
        public final float startTime;
        public final float x;
        public final float y;
        public final float size;
        public final float duration;
        public final boolean highlight;

        TimelineEvent(float startTime, float x, float y, float size, float duration, boolean highlight) {
            this.startTime = startTime;
            this.x = x;
            this.y = y;
            this.size = size;
            this.duration = duration;
            this.highlight = highlight;
        }
    }

    /**
     * Entries must stay sorted by startTime, because advance stops at the first event that is not
     * yet due.
     */
    private static final TimelineEvent[] events = {
        new TimelineEvent(0.00f, -0.65f,  0.35f, 0.40f, 0.95f, false),
        new TimelineEvent(0.32f,  0.70f,  0.55f, -0.35f, 1.10f, false),
        new TimelineEvent(0.72f, -0.20f,  0.85f, -0.45f, 1.25f, false),
        new TimelineEvent(1.15f,  0.00f,  0.40f,  0.00f, 3.20f, true),
        new TimelineEvent(1.58f,  0.85f,  0.15f,  0.55f, 1.55f, false),
        new TimelineEvent(2.08f, -0.75f,  0.12f, -0.50f, 1.35f, false),
        new TimelineEvent(2.65f,  0.30f,  0.08f, -0.70f, 0.90f, false)
    };

    float elapsed;
    int nextIndex;
    boolean running;

    public void reset() {
        elapsed = 0f;
        nextIndex = 0;
        running = false;
    }

    public void advance(float delta, Consumer<TimelineEvent> emitter) {
        // Ignored when stopped and for NaN, infinite or negative steps, so time never runs
        // backwards.
        if (!running || !Float.isFinite(delta) || delta < 0f) return;

        // Elapsed time is capped at DURATION; every event starts before 4.2, so all of them have
        // fired when running stops.
        elapsed = Math.min(DURATION, elapsed + delta);
        // Several events can fire in one call: advancing from 0 by 0.5 emits the events at 0.00
        // and 0.32.
        while (nextIndex < events.length && events[nextIndex].startTime <= elapsed) {
            emitter.accept(events[nextIndex]);
            nextIndex++;
        }
        if (elapsed >= DURATION) running = false;
    }
}
