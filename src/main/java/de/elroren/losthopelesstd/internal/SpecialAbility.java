/*
 * Castable abilities, each with a display name and fixed stats: cost, effect radius, damage,
 * cooldown, delay and duration, in constructor order. describe turns an ability into one line of
 * upper-case text for display.
 */
package de.elroren.losthopelesstd.internal;

public enum SpecialAbility {
    NUCLEAR_STRIKE("Nuclear Strike", 18f, 4.8f, 1400f, 210f, 2.5f, 0f),
    ION_BEAM("Ion Beam", 20f, 2.1f, 360f, 120f, 1.2f, 3f),
    SHIELD_DOME("Aegis Dome", 12f, 3.2f, 0f, 150f, 0.6f, 20f),
    EMP_PULSE("Blackout", 16f, 4.5f, 0f, 150f, 0.7f, 0f),
    FIRESTORM("Firestorm", 18f, 3.8f, 100f, 210f, 1.6f, 8f),
    WHITEOUT("Whiteout", 18f, 4.2f, 24f, 180f, 1f, 10f);

    public final String displayName;
    public final float cost;
    public final float radius;
    public final float damage;
    public final float cooldown;
    public final float delay;
    public final float duration;

    SpecialAbility(String displayName, float cost, float radius, float damage,
                   float cooldown, float delay, float duration) {
        this.displayName = displayName;
        this.cost = cost;
        this.radius = radius;
        this.damage = damage;
        this.cooldown = cooldown;
        this.delay = delay;
        this.duration = duration;
    }

    /**
     * The effect text is fixed per constant and does not read radius, damage or duration, so
     * editing those numbers leaves the text as it is. Only the cooldown comes from the field,
     * rounded: NUCLEAR_STRIKE ends with "210S COOLDOWN; NO FRIENDLY FIRE". ION_BEAM is handled by
     * the default branch.
     */
    public final String describe() {
        String effect;
        switch (this) {
            case NUCLEAR_STRIKE:
                effect = "1400 CENTER DAMAGE / RADIUS 4.8";
                break;
            case SHIELD_DOME:
                effect = "1000 SHARED SHIELD / 20S / RADIUS 3.2; PROTECTS FRIENDLIES AND HQ";
                break;
            case EMP_PULSE:
                effect = "8S EMP / RADIUS 4.5; INTERRUPTS SPECIAL ABILITIES, STUNS DRONES AND WALKERS";
                break;
            case FIRESTORM:
                effect = "100 DAMAGE PER SECOND FOR 8S / RADIUS 3.8 / GROUND ONLY / NO FRIENDLY FIRE";
                break;
            case WHITEOUT:
                effect = "24 DAMAGE PER SECOND FOR 10S / RADIUS 4.2 / 65% SLOW / GROUND AND AIR";
                break;
            default:
                effect = "360 DAMAGE PER SECOND FOR 3S / RADIUS 2.1";
                break;
        }
        return effect + " / " + Math.round(cooldown) + "S COOLDOWN; NO FRIENDLY FIRE";
    }
}
