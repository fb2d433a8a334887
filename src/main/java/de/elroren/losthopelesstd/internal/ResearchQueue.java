/*
 * Tracks which enemy types have been seen and holds one current type plus a first-in, first-out
 * queue of further newly seen types.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayDeque;
import java.util.EnumSet;

/** Queue of enemy types in first-seen order; restored names are only marked as seen. */
public final class ResearchQueue {
    private final EnumSet<EnemyType> seen = EnumSet.noneOf(EnemyType.class);
    private final ArrayDeque<EnemyType> pending = new ArrayDeque<>();
    EnemyType current;

    public void reset() {
        seen.clear();
        pending.clear();
        current = null;
    }

    public void enqueue(EnemyType enemy) {
        // Types already seen, including ones only restored or marked, are never queued again.
        if (enemy == null || !seen.add(enemy)) return;

        pending.addLast(enemy);
        // The first new type becomes current at once when nothing is current.
        if (current == null) pollNext();
    }

    public void markSeen(EnemyType enemy) {
        if (enemy != null) seen.add(enemy);
    }

    public void advance() {
        // Does nothing while empty; otherwise replaces current with the next pending type, or with
        // null.
        if (current != null) pollNext();
    }

    private void pollNext() {
        current = pending.pollFirst();
    }

    public EnemyType getCurrent() { return current; }

    public String[] getSeenNames() {
        return seen.stream().map(Enum::name).toArray(String[]::new);
    }

    /**
     * Unknown names are skipped, and restored types never become current.
     */
    public void restore(String[] names) {
        reset();
        if (names == null) return;

        for (String name : names) {
            if (name == null) continue;
            try {
                markSeen(EnemyType.valueOf(name));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
