/*
 * Holds the tuning for each effect, maps game entities to the effect they trigger, and builds the
 * asset path of each clip variant. AudioManager reads duration, volume, cooldown, variants and
 * pitchJitter when loading and playing, and getPriority decides which UI effect wins within a
 * frame.
 */
package de.elroren.losthopelesstd.internal;

// Tuning table for sound clips: duration bounds how long a voice is tracked,
// volume scales the mix, and cooldown limits how often an effect restarts.
public enum SoundEffect {
    /**
     * The four-argument form gives three variants and 0.04 pitch jitter. Its arguments are the
     * file stem, duration in seconds, volume and cooldown in seconds.
     */
    RIFLE("rifle", 0.24f, 0.58f, 0.045f),
    MACHINE_GUN("machine_gun", 0.18f, 0.52f, 0.035f),
    SNIPER("sniper", 0.65f, 0.78f, 0.080f),
    CANNON("cannon", 0.85f, 0.95f, 0.090f),
    MORTAR("mortar", 0.70f, 0.85f, 0.090f),
    ROCKET("rocket", 1.10f, 0.82f, 0.100f),
    FLAME("flame", 0.55f, 0.48f, 0.120f),
    TESLA("tesla", 0.45f, 0.64f, 0.080f),
    LASER("laser", 0.32f, 0.58f, 0.060f),
    SLOW("slow", 1.00f, 0.32f, 0.180f),
    REPAIR("repair", 0.48f, 0.28f, 0.160f),
    GRENADE("grenade", 0.42f, 0.63f, 0.080f),
    MELEE("melee", 0.20f, 0.32f, 0.070f),
    THROW("throw", 0.30f, 0.34f, 0.090f),
    EXPLOSION("explosion", 1.50f, 0.90f, 0.070f),
    IMPACT("impact", 0.18f, 0.26f, 0.060f),
    /**
     * Death effects set their own variant count and jitter; DEATH_HUMAN loads 24 variant files.
     */
    DEATH_HUMAN("death_human", 1.35f, 0.72f, 0.075f, 24, 0.100f),
    DEATH_HEAVY("death_heavy", 1.55f, 0.80f, 0.100f, 12, 0.080f),
    DEATH_CREATURE("death_creature", 1.40f, 0.67f, 0.090f, 12, 0.120f),
    DEATH_MACHINE("death_machine", 1.20f, 0.66f, 0.100f, 8, 0.080f),
    /**
     * Has a single variant with no jitter. AudioManager plays its first loaded variant as the
     * alarm voice at pitch 1.
     */
    HQ_ALARM("hq_alarm", 1.60f, 0.95f, 4.000f, 1, 0f),
    // UI feedback is not world-positioned. Small pitch jitter avoids mechanical repetition.
    UI_CLICK("ui_click", 0.045f, 0.20f, 0.065f, 2, 0.020f),
    UI_BACK("ui_back", 0.070f, 0.18f, 0.065f, 2, 0.020f),
    UI_CONFIRM("ui_confirm", 0.110f, 0.22f, 0.065f, 2, 0.020f),
    UI_DENIED("ui_denied", 0.100f, 0.17f, 0.065f, 2, 0.020f),
    BUILD_PLACE("build_place", 0.180f, 0.28f, 0.120f, 3, 0.025f),
    BUILD_SELL("build_sell", 0.250f, 0.26f, 0.150f, 3, 0.030f),
    UPGRADE_START("upgrade_start", 0.240f, 0.28f, 0.150f, 3, 0.025f),
    UPGRADE_COMPLETE("upgrade_complete", 0.280f, 0.24f, 0.250f, 3, 0.025f),
    UNIT_DEPLOY("unit_deploy", 0.160f, 0.20f, 0.300f, 3, 0.025f);

    public final int variants;
    public final float pitchJitter;
    public final float duration;
    public final float volume;
    public final float cooldown;
    private final String fileStem;

    SoundEffect(String fileStem, float duration, float volume, float cooldown) {
        this(fileStem, duration, volume, cooldown, 3, 0.040f);
    }

    SoundEffect(String fileStem, float duration, float volume, float cooldown, int variants, float pitchJitter) {
        this.fileStem = fileStem;
        this.duration = duration;
        this.volume = volume;
        this.cooldown = cooldown;
        this.variants = variants;
        this.pitchJitter = pitchJitter;
    }

    /**
     * Variant numbers are 1-based and wrap around. Example: for RIFLE, index 0 gives
     * audio/sfx/rifle_1.wav and index 3 wraps to rifle_1 again.
     */
    public String getVariantPath(int index) {
        return "audio/sfx/" + fileStem + "_" + (Math.floorMod(index, variants) + 1) + ".wav";
    }

    // Only the UI feedback effects carry a priority; 0 means the effect is not played as a UI sound.
    public int getPriority() {
        // The higher value wins in AudioManager.requestEffect, so a denial outranks a click in the
        // same frame.
        return switch (this) {
            case UI_CLICK -> 1;
            case UI_BACK -> 2;
            case UI_CONFIRM -> 3;
            case UI_DENIED -> 4;
            default -> 0;
        };
    }

    /**
     * Vehicles get the machine death sound, and all other units get the human one.
     */
    public static SoundEffect deathSoundOfUnit(Unit unit) {
        return unit.isVehicle() ? DEATH_MACHINE : DEATH_HUMAN;
    }

    public static SoundEffect deathSoundOfEnemy(EnemyType enemy) {
        // Enemy types not listed fall back to DEATH_HUMAN.
        return switch (enemy) {
            case DRONE, BOMBER_DRONE, TRANSPORTER, SIEGE_WALKER -> DEATH_MACHINE;
            case CRAWLER -> DEATH_CREATURE;
            case BULWARK, SHIELDBEARER -> DEATH_HEAVY;
            default -> DEATH_HUMAN;
        };
    }

    public static SoundEffect soundOfTower(TurretType type) {
        // Turret types not listed use MACHINE_GUN.
        return switch (type) {
            case CANNON -> CANNON;
            case MORTAR -> MORTAR;
            case ROCKET -> ROCKET;
            case FLAMETHROWER -> FLAME;
            case TESLA -> TESLA;
            case LASER -> LASER;
            case SLOW -> SLOW;
            case REPAIR -> REPAIR;
            default -> MACHINE_GUN;
        };
    }

    public static SoundEffect soundOfUnit(Unit type) {
        // Units not listed use RIFLE. Several units share an effect, so their sounds also share
        // that effect's cooldown.
        return switch (type) {
            case SPECTRE -> LASER;
            case EMBER -> FLAME;
            case POLARIS -> SLOW;
            case BASTION -> SNIPER;
            case VANGUARD -> CANNON;
            case ION_WARDEN -> TESLA;
            case GRENADIER -> GRENADE;
            case MECHANIC -> REPAIR;
            case BAZOOKA -> ROCKET;
            case SNIPER -> SNIPER;
            case BATTLE_TANK -> CANNON;
            case SIEGE_ARTILLERY -> MORTAR;
            case ROCKET_CARRIER -> ROCKET;
            case LIGHT_MOTORCYCLE, LIGHT_BUGGY -> MACHINE_GUN;
            default -> RIFLE;
        };
    }
}
