/*
 * Experience tiers, each with the XP where it begins and multipliers for health and reload time.
 * forXp picks the highest tier whose threshold a value reaches, and next steps one tier up.
 */
package de.elroren.losthopelesstd.internal;

public enum Rank {
    ROOKIE("Rookie", 0f, 1.00f, 1.00f),
    VETERAN("Veteran", 360f, 1.12f, 0.95f),
    ELITE("Elite", 1_200f, 1.25f, 0.88f),
    HEROIC("Heroic", 3_000f, 1.42f, 0.78f);

    public final String name;
    public final float minXp;
    public final float healthScale;
    public final float reloadScale;

    Rank(String name, float minXp, float healthScale, float reloadScale) {
        this.name = name;
        this.minXp = minXp;
        this.healthScale = healthScale;
        this.reloadScale = reloadScale;
    }

    public final String getName() {
        return name;
    }

    public final Rank next() {
        int nextIndex = ordinal() + 1;
        Rank[] ranks = values();
        // HEROIC is the last constant, so its next is null.
        return nextIndex < ranks.length ? ranks[nextIndex] : null;
    }

    /**
     * Walks every rank in declaration order and keeps the last one whose minXp is met, which
     * relies on thresholds rising with ordinal: 1500 gives ELITE, and any value below 360,
     * negative included, gives ROOKIE.
     */
    public static Rank forXp(float experience) {
        Rank result = ROOKIE;
        for (Rank candidate : values()) {
            if (experience >= candidate.minXp) {
                result = candidate;
            }
        }
        return result;
    }
}
