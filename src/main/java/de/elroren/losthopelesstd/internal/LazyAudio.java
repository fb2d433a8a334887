/*
 * Wraps a backend audio factory so nothing is created until it is needed, and falls back to
 * MockAudio when creation throws. Music, devices, recorders and output switching force creation
 * through getDelegate. Sounds requested before creation become LazySound handles that create the
 * backend only on their first play or loop. Update and the device list do nothing until something
 * else has created the backend. After dispose, every path that would create or use the backend
 * either throws or becomes a no-op.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.audio.AudioDevice;
import com.badlogic.gdx.audio.AudioRecorder;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.audio.Lwjgl3Audio;
import com.badlogic.gdx.backends.lwjgl3.audio.mock.MockAudio;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.function.Supplier;

public final class LazyAudio implements Lwjgl3Audio {
    private final Supplier<Lwjgl3Audio> factory;
    /**
     * Null until the first getDelegate call; volatile so the unsynchronized checks in newSound,
     * update and the device list read the value getDelegate stored.
     */
    private volatile Lwjgl3Audio delegate;
    volatile boolean disposed;

    public LazyAudio(Supplier<Lwjgl3Audio> factory) {
        this.factory = factory;
    }

    /**
     * Synchronized so that two threads asking at once create only one backend. Once set, the
     * result is reused for the life of this object, including the MockAudio fallback.
     */
    synchronized Lwjgl3Audio getDelegate() {
        if (disposed) {
            throw new GdxRuntimeException("Audio has been disposed.");
        }

        if (delegate == null) {
            try {
                delegate = factory.get();
            } catch (RuntimeException | LinkageError exception) {
                Log.log("Could not initialize audio, continuing silently: " + exception.getMessage());
                delegate = new MockAudio();
            }
        }

        return delegate;
    }

    @Override
    public Sound newSound(FileHandle file) {
        if (disposed) {
            throw new GdxRuntimeException("Audio has been disposed.");
        }
        if (delegate != null) {
            return delegate.newSound(file);
        }
        // The file check runs now, so a missing file fails at creation even though loading is
        // deferred.
        if (!file.exists()) {
            throw new GdxRuntimeException("Sound file not found: " + file.path());
        }
        // From here the sound does not touch the backend until it is first played or looped.
        return new LazySound(file);
    }

    @Override
    public Music newMusic(FileHandle file) {
        return getDelegate().newMusic(file);
    }

    @Override
    public AudioDevice newAudioDevice(int samplingRate, boolean mono) {
        return getDelegate().newAudioDevice(samplingRate, mono);
    }

    @Override
    public AudioRecorder newAudioRecorder(int samplingRate, boolean mono) {
        return getDelegate().newAudioRecorder(samplingRate, mono);
    }

    @Override
    public boolean switchOutputDevice(String deviceName) {
        return getDelegate().switchOutputDevice(deviceName);
    }

    @Override
    public String[] getAvailableOutputDevices() {
        // An empty list is returned rather than forcing the backend into existence just to query
        // devices.
        return delegate == null ? new String[0] : delegate.getAvailableOutputDevices();
    }

    @Override
    public void update() {
        // Skipped before creation, so an idle game loop calling update does not start the audio
        // system.
        if (!disposed && delegate != null) {
            delegate.update();
        }
    }

    @Override
    public synchronized void dispose() {
        // A second dispose returns at once, and a backend that was never created is never built
        // just to be released.
        if (disposed) {
            return;
        }
        disposed = true;
        if (delegate != null) {
            delegate.dispose();
        }
    }

    /**
     * Proxy for a sound requested before the backend existed. Play and loop calls load it; stop,
     * pause, resume and the per-id setters only act on a sound that is already loaded and return
     * silently otherwise.
     */
    final class LazySound implements Sound {
        private final FileHandle file;
        private Sound sound;
        private boolean disposed;
        /**
         * Latches after the first failed load, so a broken file is tried once and later plays
         * return -1 without retrying or logging again.
         */
        private boolean loadFailed;
        private LazyAudio owner = LazyAudio.this;

        LazySound(FileHandle file) {
            this.file = file;
        }

        private Sound currentSound() {
            // Never loads; a sound that was never played has nothing to stop or adjust.
            return disposed || owner.disposed ? null : sound;
        }

        /**
         * Example: the first play calls getDelegate, which may create the whole backend, then
         * newSound; later plays reuse the stored sound. If either step throws, loadFailed is set
         * and null is returned.
         */
        private synchronized Sound loadSound() {
            if (disposed || owner.disposed || loadFailed) {
                return null;
            }
            if (sound == null) {
                try {
                    sound = owner.getDelegate().newSound(file);
                } catch (RuntimeException exception) {
                    loadFailed = true;
                    Log.log("Sound unavailable: " + file.path() + ": " + exception.getMessage());
                }
            }
            return sound;
        }

        @Override
        public long play() {
            return play(1);
        }

        @Override
        public long play(float volume) {
            Sound loadedSound = loadSound();
            // Returns -1 as the sound id when no sound could be loaded or this handle is disposed.
            return loadedSound == null ? -1 : loadedSound.play(volume);
        }

        @Override
        public long play(float volume, float pitch, float pan) {
            Sound loadedSound = loadSound();
            return loadedSound == null ? -1 : loadedSound.play(volume, pitch, pan);
        }

        @Override
        public long loop() {
            // Loops at full volume, like play with no arguments.
            return loop(1);
        }

        @Override
        public long loop(float volume) {
            Sound loadedSound = loadSound();
            return loadedSound == null ? -1 : loadedSound.loop(volume);
        }

        @Override
        public long loop(float volume, float pitch, float pan) {
            Sound loadedSound = loadSound();
            return loadedSound == null ? -1 : loadedSound.loop(volume, pitch, pan);
        }

        @Override
        public void stop() {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.stop();
            }
        }

        @Override
        public void pause() {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.pause();
            }
        }

        @Override
        public void resume() {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.resume();
            }
        }

        @Override
        public synchronized void dispose() {
            if (disposed) {
                return;
            }
            disposed = true;
            // When the owner is already disposed, the loaded sound is not disposed here; the
            // reference is still dropped below.
            if (!owner.disposed && sound != null) {
                sound.dispose();
            }
            sound = null;
        }

        @Override
        public void stop(long soundId) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.stop(soundId);
            }
        }

        @Override
        public void pause(long soundId) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.pause(soundId);
            }
        }

        @Override
        public void resume(long soundId) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.resume(soundId);
            }
        }

        @Override
        public void setLooping(long soundId, boolean looping) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.setLooping(soundId, looping);
            }
        }

        @Override
        public void setPitch(long soundId, float pitch) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.setPitch(soundId, pitch);
            }
        }

        @Override
        public void setVolume(long soundId, float volume) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.setVolume(soundId, volume);
            }
        }

        @Override
        public void setPan(long soundId, float pan, float volume) {
            Sound loadedSound = currentSound();
            if (loadedSound != null) {
                loadedSound.setPan(soundId, pan, volume);
            }
        }
    }
}
