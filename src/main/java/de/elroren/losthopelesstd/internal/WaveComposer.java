package de.elroren.losthopelesstd.internal;

import java.util.Random;

/**
 * Picks the enemy type for a spawn slot. Special units come first on fixed slot rhythms, then
 * slot patterns that depend on the wave phase, then a percentage roll. Every type only
 * appears once the wave reaches its unlock threshold; anything left over becomes a rioter.
 */
public final class WaveComposer {

    public static EnemyType pickUnitType(int wave, int slot, Random random, boolean allowSaboteur,
            boolean allowBomber, boolean allowSiegeWalker, int level) {
        // Checks run in a fixed order and the first match wins, so a slot that fits several
        // rhythms gets the earliest type. The random roll is drawn only when no slot rule matched,
        // so those slots consume no random number.
        if (allowSiegeWalker && isUnlocked(EnemyType.SIEGE_WALKER, wave, 16, level)
                && ((slot % 28) + 28) % 28 == 23) {
            return EnemyType.SIEGE_WALKER;
        }
        if (allowBomber && isUnlocked(EnemyType.BOMBER_DRONE, wave, 14, level)
                && ((slot % 24) + 24) % 24 == 17) {
            return EnemyType.BOMBER_DRONE;
        }
        if (allowSaboteur && isUnlocked(EnemyType.SABOTEUR, wave, 12, level)
                && ((slot % 20) + 20) % 20 == 11) {
            return EnemyType.SABOTEUR;
        }
        int phase = ((wave % 3) + 3) % 3;
        int lane = ((slot % 12) + 12) % 12;
        // Phase 0 waves place the disruptor on slot 0 of every 18, and the other phases place it
        // on slot 8.
        if (isUnlocked(EnemyType.DISRUPTOR, wave, 10, level) && ((slot % 18) + 18) % 18 == (phase == 0 ? 0 : 8)) {
            return EnemyType.DISRUPTOR;
        }
        if (isUnlocked(EnemyType.FIELD_MEDIC, wave, 6, level) && lane == (phase == 2 ? 3 : 6)) {
            return EnemyType.FIELD_MEDIC;
        }
        // Phase 1 makes lanes 0 and 1 shieldbearers, two of 12; other phases use lane 0 only.
        if (isUnlocked(EnemyType.SHIELDBEARER, wave, 4, level) && lane < (phase == 1 ? 2 : 1)) {
            return EnemyType.SHIELDBEARER;
        }
        if (isUnlocked(EnemyType.PARAMILITARY, wave, 4, level) && lane == 2) {
            return EnemyType.PARAMILITARY;
        }
        if (isUnlocked(EnemyType.BULWARK, wave, 8, level) && phase == 2 && lane == 1) {
            return EnemyType.BULWARK;
        }
        // The roll thresholds are cumulative bands. Roll 20 gives a bulwark if one is unlocked,
        // else a drone. A locked type's band falls through to the next unlocked type below it.
        int roll = random.nextInt(100);
        if (isUnlocked(EnemyType.TRANSPORTER, wave, 6, level) && roll < 10) {
            return EnemyType.TRANSPORTER;
        }
        if (isUnlocked(EnemyType.BULWARK, wave, 8, level) && roll < 18) {
            return EnemyType.BULWARK;
        }
        if (isUnlocked(EnemyType.DRONE, wave, 4, level) && roll < 26) {
            return EnemyType.DRONE;
        }
        if (isUnlocked(EnemyType.ASSASSIN, wave, 5, level) && roll < 32) {
            return EnemyType.ASSASSIN;
        }
        // Below level 5 this unlocks at wave 3, one wave before the lane 2 rule above.
        if (isUnlocked(EnemyType.PARAMILITARY, wave, 3, level) && roll < 50) {
            return EnemyType.PARAMILITARY;
        }
        if (isUnlocked(EnemyType.PUNK, wave, 2, level) && roll < 74) {
            return EnemyType.PUNK;
        }
        return EnemyType.RIOTER;
    }

    /** Unlock: below level 5, from wave {@code legacyWaves}; from level 5 on, from wave {@link EnemyType#firstWaveAt(int)}. */
    private static boolean isUnlocked(EnemyType type, int wave, int legacyWaves, int level) {
        return wave >= (level >= 5 ? type.firstWaveAt(level) : legacyWaves);
    }
}
