/*
 * Condenses a selection of enemies into what a selection panel shows: the number alive, per-type
 * totals and, when exactly one is alive, label/value stat rows. summarize is the only way to build
 * one; it counts living enemies by type, then builds a base set of eight rows and lets
 * type-specific blocks widen or overwrite them, followed by stun and squad adjustments. Dead
 * entries are ignored throughout.
 */
package de.elroren.losthopelesstd.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class UnitSummary {

    /**
     * Number of living enemies in the selection, always at least one.
     */
    public final int count;
    /**
     * One entry per type with living units, in enum declaration order rather than selection order.
     */
    public final UnitTypeStat[] groups;
    /**
     * {@code labels} and {@code values} are parallel arrays describing the shared
     * unit stats displayed in the panel. Index {@code i} in {@code labels} is the
     * rendered label for the stat whose value is {@code values[i]}.
     */
    public final String[] labels;
    public final String[] values;

    private UnitSummary(int count, UnitTypeStat[] groups, String[] labels, String[] values) {
        this.count = count;
        this.groups = groups;
        this.labels = labels;
        this.values = values;
    }

    public static final class UnitTypeStat {
        public final EnemyType type;
        public final int count;
        /**
         * Sums over living units of the type; e.g. two units at 30/50 and 50/50 give 80 of 100.
         */
        public final float totalHp;
        public final float totalMaxHp;

        UnitTypeStat(EnemyType type, int count, float totalHp, float totalMaxHp) {
            this.type = type;
            this.count = count;
            this.totalHp = totalHp;
            this.totalMaxHp = totalMaxHp;
        }

    }

    /**
     * Returns null for an empty selection or when every selected enemy is dead.
     */
    public static UnitSummary summarize(List<Enemy> selected) {
        if (selected.isEmpty()) return null;
        int[] typeCounts = new int[EnemyType.values().length];
        float[] typeHp = new float[typeCounts.length];
        float[] typeMaxHp = new float[typeCounts.length];
        int count = 0;
        Enemy single = null;
        for (Enemy enemy : selected) {
            if (!enemy.alive) continue;
            int index = enemy.type.ordinal();
            typeCounts[index]++;
            typeHp[index] += enemy.health;
            typeMaxHp[index] += enemy.maxHealth;
            // Tracks the last living enemy; it is only read when exactly one is alive.
            single = enemy;
            count++;
        }
        if (count == 0) return null;
        List<UnitTypeStat> groups = new ArrayList<UnitTypeStat>();
        for (EnemyType type : EnemyType.values()) {
            int index = type.ordinal();
            if (typeCounts[index] > 0) {
                groups.add(new UnitTypeStat(type, typeCounts[index], typeHp[index], typeMaxHp[index]));
            }
        }
        // Detailed stat rows are only filled in when exactly one unit is selected.
        String[] labels = new String[0];
        String[] values = new String[0];
        if (count == 1 && single != null) {
            EnemyType type = single.type;
            // The first matching type check wins; a transporter with capacity 6 at its tier and 2
            // spawned shows "4 UNITS LEFT", never below zero.
            String special = type.isTransporter() ? (single.type.isTransporter() ? Math.max(0,
                    single.type.capacityAt(single.tier) - single.spawnedCount) : 0) + " UNITS LEFT"
                    : type.stealthy ? "BLAST " + formatFloat(type.specialRange)
                    : type.isShieldbearer() ? "FRONT -75%"
                    : type.isMedic() ? single.isChannelling() ? "HEALING" : "HEAL 12%"
                    : type.isDisruptor() ? single.isChannelling() ? "EMP CHARGING" : "EMP 1.5 SEC"
                    : "NONE";
            labels = new String[]{"DAMAGE", "ATTACKS / SEC", "RANGE", "MOVE SPEED", "HQ DAMAGE", "REWARD", "WAVE", "SPECIAL"};
            // Attack rate is the inverse of the fire interval, floored at 0.01 seconds; e.g. 0.5
            // gives 2.00, while units with no shot damage show a dash.
            values = new String[]{
                    formatFloat(type.shotDamage),
                    type.shotDamage <= 0f ? "-" : formatFloat(1f / Math.max(0.01f, type.fireInterval)),
                    type.shotDamage <= 0f ? "-" : type.attackRange <= 0f ? "MELEE" : formatFloat(type.attackRange),
                    formatFloat(single.getSpeed()),
                    String.valueOf(type.hqDamage),
                    String.valueOf(single.bounty),
                    String.valueOf(single.tier),
                    special
            };
            // These three types replace the arrays with ten entries, keeping the eight base values
            // and appending two ability rows.
            if (type.isMedic() || type.isDisruptor() || type.isShieldbearer()) {
                labels = new String[]{"DAMAGE", "ATTACKS / SEC", "RANGE", "MOVE SPEED", "HQ DAMAGE", "REWARD", "WAVE", "SPECIAL",
                        type.isShieldbearer() ? "SHIELD ARC" : "ABILITY RANGE",
                        type.isShieldbearer() ? "COUNTER" : "COOLDOWN"};
                values = Arrays.copyOf(values, 10);
                values[8] = type.isShieldbearer() ? "120 DEG" : formatFloat(type.healRange());
                values[9] = type.isShieldbearer() ? "FLANK / BLAST" : formatFloat(single.healCooldown) + " S";
            }
            if (type.isSaboteur()) {
                // Padding to ten keeps any rows already widened; slots 7 to 9 are then overwritten
                // with jetpack state, target and range.
                labels = Arrays.copyOf(labels, 10);
                values = Arrays.copyOf(values, 10);
                // Leaper states are tested in order, so airborne takes precedence over ignition,
                // sabotage and recharge.
                values[7] = single.leaper == null ? "NONE" : single.leaper.airborne ? "JETPACK JUMP"
                        : single.leaper.windupTimer > 0f ? "IGNITING"
                        : single.leaper.fired ? "SABOTAGING"
                        : single.leaper.landingCooldown > 0f && single.leaper.active ? "RECHARGING" : "INFILTRATING";
                labels[8] = "TARGET";
                // The target kind is chosen by the target's runtime class, with anything else
                // reported as HQ.
                values[8] = single.leaper == null ? "NONE" : single.leaper.target instanceof DamageableModel ? "POWER PLANT"
                        : single.leaper.target instanceof Tower ? "EXTRACTOR" : "HQ";
                labels[9] = "JETPACK RANGE";
                values[9] = formatFloat(18f);
            }
            if (type.isBomberDrone()) {
                labels = Arrays.copyOf(labels, 10);
                values = Arrays.copyOf(values, 10);
                values[7] = "AREA BOMBS";
                labels[8] = "BLAST RADIUS";
                values[8] = formatFloat(1.4f);
                labels[9] = "IMPACT DELAY";
                values[9] = formatFloat(1.6f) + " S";
            }
            if (type.isSiegeWalker()) {
                // Widened to twelve to hold min range, armor, blast radius and counter rows.
                labels = Arrays.copyOf(labels, 12);
                values = Arrays.copyOf(values, 12);
                values[7] = single.charger == null ? "NONE"
                        : single.charger.chargeTimer > 0f ? "CHARGING" : single.charger.ready ? "RELOADING" : "ADVANCING";
                labels[8] = "MIN RANGE";
                values[8] = formatFloat(2.8f);
                labels[9] = "ARMOR";
                values[9] = "DIRECT -55%";
                labels[10] = "BLAST RADIUS";
                values[10] = formatFloat(1.1f);
                labels[11] = "COUNTER";
                values[11] = "HEAVY / CLOSE";
            }
            // An active stun overrides the special row, rounded up to whole seconds; e.g. 0.3
            // shows "EMP 1S".
            if (single.stunTimer > 0f) {
                values[7] = "EMP " + (int) Math.ceil(single.stunTimer) + "S";
            }
        }
        // Squad rows are appended after whatever rows exist, so they land at index 8, 10 or 12
        // depending on type.
        if (count == 1 && single.getSquadSize() > 0) {
            int offset = labels.length;
            labels = Arrays.copyOf(labels, offset + 2);
            values = Arrays.copyOf(values, offset + 2);
            labels[offset] = "SQUAD";
            labels[offset + 1] = "ROLE";
            int active = 0;
            if (single.squad != null) {
                // Counts only non-null, living slots; with no squad object it reports 0 ACTIVE.
                for (Enemy member : single.squad.slots) if (member != null && member.alive) active++;
            }
            values[offset] = active + " ACTIVE";
            // LEAD when the squad's active unit is this enemy; otherwise medics are SUPPORT and
            // all others ESCORT.
            values[offset + 1] = single.squad != null && single.squad.findActiveUnit() == single ? "LEAD"
                    : single.type.isMedic() ? "SUPPORT"
                    : "ESCORT";
        }
        return new UnitSummary(count, groups.toArray(new UnitTypeStat[0]), labels, values);
    }

    private static String formatFloat(float v) {
        // Locale.ROOT keeps a dot as decimal separator under any default locale; e.g. 1.4f becomes
        // "1.40".
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
