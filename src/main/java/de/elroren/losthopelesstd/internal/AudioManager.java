/*
 * Loads every sound effect variant and the music player as deferred loading steps, then mixes
 * audio once per frame in update. UI feedback comes in through requestEffect, which keeps one
 * pending effect per frame. World sounds come in through the shared SpatialSoundQueue; update
 * ranks them by camera-relative gain, caps new voices at 12 per frame and tracks at most 32. The
 * same update drives a single alarm voice and the MusicPlayer, and a pending or playing alarm
 * ducks both music and world effects. Callers fill the queue and set alarmPending between frames,
 * and each update consumes and clears both.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

// Audio manager: loads sound effects and music, mixes UI and positional sounds with a bounded voice count.
public final class AudioManager {
    /**
     * Shared with callers, who add requests to it. Update reads it and empties it every frame, so
     * a request only lives until the next update.
     */
    public final SpatialSoundQueue queue = new SpatialSoundQueue();
    /**
     * Each array is sized to the effect's variant count and may keep null slots for clips that
     * failed to load.
     */
    public final Map<SoundEffect, Sound[]> soundsByEffect = new EnumMap<>(SoundEffect.class);
    /**
     * Each picker is built after its effect's variants have loaded, so it only sees clips that
     * actually loaded.
     */
    public final Map<SoundEffect, SoundPicker> pickersByEffect = new EnumMap<>(SoundEffect.class);
    public MusicPlayer musicPlayer;
    /**
     * Positional voices still being tracked, capped at 32. When full, the quietest voice is
     * evicted first.
     */
    private final List<PlayingSound> activeEffects = new ArrayList<>();
    /**
     * Non-positional UI voices, oldest first, capped at three.
     */
    private final List<PlayingSound> uiSounds = new ArrayList<>();
    /**
     * Reused output of CameraTilt.applyTilt, so the per-frame loops do not allocate.
     */
    private final CameraTilt.TiltResult panResult = new CameraTilt.TiltResult();
    /**
     * Per-effect restart timers indexed by ordinal. A positive value blocks new positional voices
     * of that effect.
     */
    private final float[] cooldowns = new float[SoundEffect.values().length];
    private final Random random = new Random();
    public boolean silenced;
    public boolean alarmPending;
    private Sound alarmSound;
    /**
     * -1 means no alarm voice is playing. alarmSound is only non-null while this is non-negative.
     */
    private long alarmSoundId = -1L;
    private float alarmRemaining;
    /**
     * The highest-priority UI effect requested since the last update. The next update consumes it,
     * whether it is played or dropped.
     */
    private SoundEffect pendingEffect;
    private float effectCooldown;

    /**
     * Queues one step for the music player, then for each effect one step to register its array,
     * one step per variant to fill that variant's slot, and one step to build its picker. The
     * steps must run in the order added: the picker filters out null slots when it is built, so it
     * must come after that effect's variant loads. Example: an effect with 3 variants adds 5
     * steps.
     */
    public void loadSounds(LoadingSteps steps) {
        Audio audio = Gdx.audio;
        steps.add("AUDIO", () -> musicPlayer = new MusicPlayer(audio));
        for (SoundEffect effect : SoundEffect.values()) {
            Sound[] sounds = new Sound[effect.variants];
            steps.add("SOUND EFFECTS", () -> soundsByEffect.put(effect, sounds));
            for (int index = 0; index < sounds.length; index++) {
                final int i = index;   // lambda needs an effectively-final variable
                steps.add("SOUND EFFECTS", () -> {
                    try {
                        sounds[i] = audio.newSound(Gdx.files.internal(effect.getVariantPath(i)));
                    } catch (RuntimeException e) {
                        // A missing or undecodable clip silences one variant, not the run.
                        Log.log("Sound unavailable: " + effect.getVariantPath(i) + ": " + e.getMessage());
                    }
                });
            }
            steps.add("SOUND EFFECTS", () -> pickersByEffect.put(effect, new SoundPicker(sounds)));
        }
    }

    // Fixed-capacity shuffle bag: plays every usable variant before repeating one.
    static final class SoundPicker {
        /**
         * Indices of the variants that loaded, reshuffled in place each time the bag is used up.
         */
        private final int[] indices;
        /**
         * Position of the next index to hand out. When it equals indices.length the bag is empty
         * and must be refilled.
         */
        private int next;
        private int last = -1;

        SoundPicker(Sound[] sounds) {
            indices = IntStream.range(0, sounds.length).filter(i -> sounds[i] != null).toArray();
            // Starting empty makes the first pick shuffle. Example: if variant 1 of three failed,
            // indices is [0, 2] and next is 2.
            next = indices.length;
        }

        /**
         * Returns -1 when no variant loaded, and callers must skip playback then.
         */
        int pick(Random random) {
            if (indices.length == 0) return -1;
            if (next >= indices.length) {
                // Fisher-Yates shuffle the pre-sized array in place (no allocation per bag).
                for (int i = indices.length - 1; i > 0; i--) {
                    int j = random.nextInt(i + 1);
                    int tmp = indices[i];
                    indices[i] = indices[j];
                    indices[j] = tmp;
                }
                // Avoid handing back the variant that was just played first
                if (indices.length > 1 && indices[0] == last) {
                    // Swaps the repeat with a random later slot, so the first pick of the new bag
                    // differs from the last pick of the old one. With a single variant a repeat
                    // cannot be avoided.
                    int j = 1 + random.nextInt(indices.length - 1);
                    indices[0] = indices[j];
                    indices[j] = last;
                }
                next = 0;
            }
            last = indices[next++];
            return last;
        }
    }

    public SpatialSoundQueue getQueue() {
        return queue;
    }

    /**
     * Only one UI effect plays per update: a strictly higher priority replaces the pending one,
     * and an equal or lower one is ignored. Example: UI_CLICK (1) then UI_DENIED (4) in the same
     * frame leaves UI_DENIED.
     */
    public void requestEffect(SoundEffect effect) {
        if (silenced || effect == null || effect.getPriority() == 0) return;
        if (pendingEffect == null || effect.getPriority() > pendingEffect.getPriority()) pendingEffect = effect;
    }

    // Per-frame mixing of UI sounds, music and positional effects.
    public void update(float dt, Camera camera, GameState state, boolean hasGameInput, GameSettings settings,
                       boolean frenzyActive) {
        // While silenced, queued positional requests, the pending alarm and the pending UI effect
        // are discarded. Nothing else is updated, music included, and voices already playing are
        // left as they are.
        if (silenced) {
            queue.clear();
            alarmPending = false;
            pendingEffect = null;
            return;
        }

        // A non-finite or negative master volume is treated as muted.
        float masterVolume = Float.isFinite(settings.soundVolume)
                ? Math.max(0f, Math.min(1f, settings.soundVolume))
                : 0f;
        if (!settings.soundEnabled || masterVolume <= 0f) {
            stopUiSounds();
        } else {
            // Negative or non-finite frame times advance no timers here.
            float ds = Float.isFinite(dt) ? Math.max(0f, dt) : 0f;
            effectCooldown = Math.max(0f, effectCooldown - ds);
            // Walks backwards so removing an expired voice does not skip the next one. Live voices
            // get their volume re-applied, so a volume change takes effect mid-sound.
            for (int i = uiSounds.size() - 1; i >= 0; i--) {
                PlayingSound sound = uiSounds.get(i);
                sound.timeLeft -= ds;
                if (sound.timeLeft <= 0f) {
                    sound.sound.stop(sound.soundId);
                    uiSounds.remove(i);
                } else {
                    sound.sound.setPan(sound.soundId, 0f,
                            Math.max(0f, Math.min(1f, sound.maxVolume * masterVolume)));
                }
            }

            SoundEffect effect = pendingEffect;
            // The request is consumed even when the cooldown blocks it, so a blocked UI sound is
            // dropped, not delayed.
            pendingEffect = null;
            if (effect != null && effectCooldown <= 0f) {
                Sound[] sounds = soundsByEffect.get(effect);
                SoundPicker picker = pickersByEffect.get(effect);
                int index = sounds != null && picker != null ? picker.pick(random) : -1;
                if (sounds != null && picker != null && index >= 0) {
                    // Pitch varies uniformly within plus or minus pitchJitter. Example: UI_CLICK
                    // with 0.02 gives a pitch between 0.98 and 1.02.
                    float pitch = 1f + (random.nextFloat() * 2f - 1f) * effect.pitchJitter;
                    float volume = Math.max(0f, Math.min(1f, effect.volume * masterVolume));
                    // Stops the oldest voice before adding a fourth, so at most three UI voices
                    // play.
                    if (uiSounds.size() >= 3) {
                        PlayingSound oldest = uiSounds.remove(0);
                        oldest.sound.stop(oldest.soundId);
                    }
                    Sound selected = sounds[index];
                    long soundId = selected.play(volume, pitch, 0f);
                    if (soundId >= 0L) {
                        // Tracked time is divided by pitch, since faster playback ends sooner.
                        // Example: duration 0.11 at pitch 1.1 gives 0.1 seconds.
                        uiSounds.add(new PlayingSound(selected, soundId, Vector3.Zero,
                                effect.duration / pitch, effect.volume, volume));
                        // The cooldown only starts when a voice actually started.
                        effectCooldown = effect.cooldown;
                    }
                }
            }
        }

        // Without game input the music treats GAME as paused.
        GameState musicState = state == GameState.GAME && !hasGameInput ? GameState.PAUSE : state;
        // Music ducks while an alarm is pending or playing, but only during active gameplay with
        // sound on.
        boolean musicDucked = state == GameState.GAME && hasGameInput && settings.soundEnabled &&
                settings.soundVolume > 0f && (alarmPending || alarmSoundId >= 0L);
        if (musicPlayer != null) {
            musicPlayer.update(settings.musicEnabled, settings.musicVolume, settings.getGameplayMusic(),
                    settings.autoAdvanceMusic, dt, musicDucked, musicState);
            // Only gameplay tracks get written back, because getCurrentTrack returns null for the
            // menu and game-over tracks.
            if (settings.musicEnabled && settings.musicVolume > 0f && musicPlayer.getCurrentTrack() != null)
                settings.gameplayMusicTrack = musicPlayer.getCurrentTrack().name();
        }

        // && binds tighter than ||, so positional sound runs in GAME with input, or in GAME_OVER
        // while frenzyActive.
        boolean hasMixerInput = state == GameState.GAME && hasGameInput || state == GameState.GAME_OVER && frenzyActive;
        if (!settings.soundEnabled || !hasMixerInput || settings.soundVolume <= 0f) {
            stopAll();
            return;
        }

        // World effects drop to 45 percent under ducking, while MusicPlayer applies its own factor
        // of 0.65.
        float ducking = musicDucked ? 0.45f : 1f;
        for (int index = 0; index < cooldowns.length; index++) cooldowns[index] -= dt;
        // Each live voice is re-panned from its stored position against the current camera, so
        // sounds follow camera moves. A voice stops once its tracked time ends or its gain falls
        // below 0.008.
        for (int index = activeEffects.size() - 1; index >= 0; index--) {
            PlayingSound sound = activeEffects.get(index);
            sound.timeLeft -= dt;
            CameraTilt.applyTilt(camera, sound.position, sound.maxVolume * settings.soundVolume * ducking, panResult);
            sound.gain = panResult.strength;
            if (sound.timeLeft <= 0f || panResult.strength < 0.008f) {
                sound.sound.stop(sound.soundId);
                activeEffects.remove(index);
            } else sound.sound.setPan(sound.soundId, panResult.sway, sound.gain);
        }
        // Gain and pan are computed for every request before ranking. Example: a RIFLE request
        // (0.58) at volume 0.5 with sound volume 1 and no ducking feeds 0.29 into applyTilt.
        for (SpatialSoundQueue.SoundRequest request : queue.requests) {
            CameraTilt.applyTilt(camera, request.position,
                    request.volume * request.effect.volume * settings.soundVolume * ducking, panResult);
            request.gain = panResult.strength;
            request.pan = panResult.sway;
        }

        float alarmVolume = Math.max(0f, Math.min(1f, settings.soundVolume * SoundEffect.HQ_ALARM.volume));
        // A playing alarm keeps following the current volume until its duration runs out.
        if (alarmSoundId >= 0L) {
            alarmRemaining -= dt;
            if (alarmRemaining <= 0f) {
                alarmSound.stop(alarmSoundId);
                alarmSoundId = -1L;
                alarmSound = null;
            } else alarmSound.setPan(alarmSoundId, 0f, alarmVolume);
        }
        if (alarmPending) {
            alarmPending = false;
            // A new alarm only starts when none is playing, so a pending alarm during an active
            // one is absorbed.
            if (alarmSoundId < 0L) {
                Sound[] sounds = soundsByEffect.get(SoundEffect.HQ_ALARM);
                // Only the first loaded variant is tried: the loop breaks after one play attempt,
                // whether or not it returned an id.
                for (Sound candidate : sounds == null ? new Sound[0] : sounds) {
                    if (candidate == null) continue;
                    alarmSoundId = candidate.play(alarmVolume, 1f, 0f);
                    if (alarmSoundId >= 0L) {
                        alarmSound = candidate;
                        alarmRemaining = SoundEffect.HQ_ALARM.duration;
                    }
                    break;
                }
            }
        }

        // Sorts loudest first, so the gain cut-off below can end the loop and the voice limits
        // favour the loudest requests.
        queue.requests.sort(Comparator.comparingDouble(a -> -a.gain));
        int created = 0;
        for (SpatialSoundQueue.SoundRequest request : queue.requests) {
            if (request.gain < 0.008f) break;
            // At most 12 new voices start per frame. The effect's cooldown, set below when it
            // plays, allows each effect only one new voice per frame.
            if (created >= 12 || cooldowns[request.effect.ordinal()] > 0f) continue;
            Sound[] sounds = soundsByEffect.get(request.effect);
            if (sounds == null) continue;

            // At 32 tracked voices, a new request only plays if it is louder than the quietest
            // voice, which it then replaces.
            if (activeEffects.size() >= 32) {
                PlayingSound weakest = activeEffects.stream().min(Comparator.comparingDouble(a -> a.gain)).get();
                if (request.gain <= weakest.gain) continue;
                weakest.sound.stop(weakest.soundId);
                activeEffects.remove(weakest);
            }
            int index = pickersByEffect.get(request.effect).pick(random);
            if (index < 0) continue;
            Sound sound = sounds[index];
            float pitch = 1f + (random.nextFloat() * 2f - 1f) * request.effect.pitchJitter;
            long soundId = sound.play(request.gain, pitch, request.pan);
            // A negative id means the backend did not start the voice, so nothing is tracked and
            // no cooldown starts.
            if (soundId < 0L) continue;
            activeEffects.add(new PlayingSound(sound, soundId, request.position,
                    request.effect.duration / pitch, request.volume * request.effect.volume, request.gain));
            cooldowns[request.effect.ordinal()] = request.effect.cooldown;
            created++;
        }
        // Requests that were not played are dropped rather than carried into the next frame.
        queue.clear();
    }

    /**
     * Resetting the cooldown lets the next UI request play at once. Positional voices, the alarm
     * and music are not touched.
     */
    public void stopUiSounds() {
        for (PlayingSound sound : uiSounds) sound.sound.stop(sound.soundId);
        uiSounds.clear();
        pendingEffect = null;
        effectCooldown = 0f;
    }

    /**
     * Stops positional voices and the alarm, and clears queued requests and cooldowns. UI voices
     * and music keep going.
     */
    public void stopAll() {
        if (alarmSoundId >= 0L) alarmSound.stop(alarmSoundId);
        alarmSoundId = -1L;
        alarmSound = null;
        alarmRemaining = 0f;
        alarmPending = false;
        for (PlayingSound sound : activeEffects) sound.sound.stop(sound.soundId);
        activeEffects.clear();
        queue.clear();
        Arrays.fill(cooldowns, 0f);
    }

    /**
     * Bookkeeping for one started voice. timeLeft counts down in update, and gain holds the last
     * applied volume, which is used to find the quietest voice for eviction.
     */
    static final class PlayingSound {
        final Sound sound;
        final long soundId;
        final Vector3 position;
        final float maxVolume;
        float timeLeft;
        float gain;

        PlayingSound(Sound sound, long soundId, Vector3 position, float timeLeft, float maxVolume, float gain) {
            this.sound = sound;
            this.soundId = soundId;
            // The position is copied, so later changes to the caller's vector do not move the
            // voice.
            this.position = new Vector3(position);
            this.timeLeft = timeLeft;
            this.maxVolume = maxVolume;
            this.gain = gain;
        }
    }
}
