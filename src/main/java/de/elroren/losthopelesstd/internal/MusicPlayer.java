/*
 * Plays one music stream at a time and crossfades to a new one whenever the wanted track changes,
 * driven by an update call each frame. Gameplay and pause states use a selected loopable track and
 * can auto-advance through the rotation near each track's end. Other states use the main theme, or
 * the game-over track in GAME_OVER. playTrack starts the new stream silent and moves the old one
 * to fadingMusic. Update then raises the new stream along a sine curve and lowers the old one
 * along a cosine, disposing the old stream when the fade ends.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.MathUtils;

import java.util.EnumSet;

public final class MusicPlayer {
    /**
     * Tracks whose load failed. playTrack refuses them and auto-advance skips them, so they are
     * never retried.
     */
    final EnumSet<MusicTrack> failedTracks = EnumSet.noneOf(MusicTrack.class);
    private final Audio audio;
    public Music music;
    public Music fadingMusic;
    public MusicTrack currentTrack;
    MusicTrack selectedTrack;
    float elapsed;
    float fadeDuration = 3.5f;
    /**
     * Current fade-in level of music, from 0 to 1. It is captured into maxVolume when music
     * becomes the fading stream, so the fade-out starts from where the fade-in had reached.
     */
    float fadeLevel;
    float maxVolume;
    /**
     * Set to false by pause, so the next enabled update resumes both streams.
     */
    boolean started;

    public MusicPlayer(Audio audio) {
        this.audio = audio;
    }

    public void update(boolean musicEnabled, float musicVolume,
                              MusicTrack preferredGameplayTrack, boolean autoAdvanceMusic,
                              float delta, boolean ducked, GameState state) {
        // The ducked flag is AudioManager's duck signal and lowers music to 0.65.
        float volume = musicVolume * (ducked ? 0.65f : 1f);
        // Disabled music or zero volume pauses instead of stopping, so playback resumes where it
        // left off.
        if (!musicEnabled || volume <= 0f) {
            pause();
            return;
        }

        if (!started) {
            if (music != null)
                music.play();
            if (fadingMusic != null)
                fadingMusic.play();
            started = true;
        }

        // Falls back to RUST_PERIMETER when no preference is set or the preference names a
        // non-loopable track. The local variable shadows the field, so selectedChanged compares
        // against last frame's choice.
        MusicTrack selectedTrack = preferredGameplayTrack != null && preferredGameplayTrack.isLoopable() ? preferredGameplayTrack : MusicTrack.RUST_PERIMETER;
        boolean selectedChanged = selectedTrack != this.selectedTrack;
        this.selectedTrack = selectedTrack;

        boolean isGameState = state == GameState.GAME || state == GameState.PAUSE;
        MusicTrack targetTrack = state == GameState.GAME_OVER && !failedTracks.contains(MusicTrack.GAME_OVER) ? MusicTrack.GAME_OVER : MusicTrack.MAIN_THEME;
        // In gameplay any loopable track is kept; elsewhere the exact target must be playing.
        // Example: going from game over back to GAME leaves GAME_OVER as the current track, which
        // is not loopable, so the selected track starts.
        boolean needsSwitch = currentTrack == null || (isGameState ? !currentTrack.isLoopable() : currentTrack != targetTrack);
        if (needsSwitch)
            playTrack(isGameState ? selectedTrack : targetTrack, autoAdvanceMusic);
        else if (isGameState && selectedChanged && selectedTrack != currentTrack)
            playTrack(selectedTrack, autoAdvanceMusic);
        else if (isGameState && music != null && fadingMusic == null && autoAdvanceMusic && (!music.isPlaying() || music.getPosition() >= currentTrack.duration - 3.5f)) {
            // Advance through the rotation, skipping tracks that failed to load.
            MusicTrack candidate = currentTrack;
            MusicTrack nextTrack = null;
            for (int attempt = 0; attempt < MusicTrack.values().length - 1; attempt++) {
                candidate = candidate.next(1);
                if (!failedTracks.contains(candidate)) {
                    nextTrack = candidate;
                    break;
                }
            }
            // If every other track failed, nextTrack stays null and playTrack does nothing.
            playTrack(nextTrack, true);
        }

        if (music != null) {
            // With auto-advance, gameplay tracks play once so the end check can fire. Menu and
            // game-over tracks, and every track in manual mode, loop.
            music.setLooping(!currentTrack.isLoopable() || !autoAdvanceMusic);
            if (isGameState && !autoAdvanceMusic && !music.isPlaying())
                music.play();
        }
        elapsed += Math.max(0f, delta);
        // Example: 1.75 of 3.5 seconds gives progress 0.5 and angle pi/4, so both curves sit near
        // 0.707.
        float progress = MathUtils.clamp(elapsed / fadeDuration, 0f, 1f);
        // Pause lowers the cap to 45 percent. Example: music volume 0.8, ducked by 0.65 and
        // paused, gives 0.8 × 0.65 × 0.45 = 0.234.
        float volumeCap = MathUtils.clamp(volume, 0f, 1f) * (state == GameState.PAUSE ? 0.45f : 1f);
        double radians = progress * Math.PI * 0.5d;
        fadeLevel = MathUtils.clamp((float) Math.sin(radians), 0f, 1f);
        if (music != null)
            music.setVolume(volumeCap * fadeLevel);
        if (fadingMusic != null) {
            fadingMusic.setVolume(MathUtils.clamp(volumeCap * maxVolume * (float) Math.cos(radians), 0f, 1f));
            // The old stream is stopped and disposed here, because this class owns it.
            if (progress >= 1f) {
                fadingMusic.stop();
                fadingMusic.dispose();
                fadingMusic = null;
            }
        }
    }

    /**
     * Loads the new stream and starts it at volume 0, and update fades it in from elapsed 0. On a
     * load or play failure the partial stream is disposed, the track is marked failed and the
     * current music keeps playing as before.
     */
    final void playTrack(MusicTrack track, boolean continuous) {
        if (track == null || failedTracks.contains(track)) return;
        Music loaded = null;
        try {
            loaded = audio.newMusic(Gdx.files.internal(track.path));
            loaded.setLooping(!track.isLoopable() || !continuous);
            loaded.setVolume(0f);
            loaded.play();
        } catch (RuntimeException e) {
            if (loaded != null) loaded.dispose();
            failedTracks.add(track);
            Log.log("Music unavailable: " + track.path + ": " + e.getMessage());
            return;
        }
        // A still-fading older stream is cut off, because there is only one fading slot.
        if (fadingMusic != null) {
            fadingMusic.stop();
            fadingMusic.dispose();
        }
        fadingMusic = music;
        // Looping is turned off so the outgoing stream ends on its own if the fade outlasts it.
        if (fadingMusic != null) fadingMusic.setLooping(false);
        maxVolume = fadeLevel;
        music = loaded;
        currentTrack = track;
        elapsed = 0f;
        // The game-over track fades in over 1.1 seconds, every other track over 3.5.
        fadeDuration = track == MusicTrack.GAME_OVER ? 1.1f : 3.5f;
    }

    public void pause() {
        if (started) {
            if (music != null) music.pause();
            if (fadingMusic != null) fadingMusic.pause();
        }
        started = false;
    }

    public MusicTrack getCurrentTrack() {
        // Returns null for the main theme and the game-over track, so callers only see gameplay
        // tracks.
        return currentTrack != null && currentTrack.isLoopable() ? currentTrack : null;
    }
}
