package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.audio.Lwjgl3Audio;

/**
 * Defers audio creation, falling back to mock audio if it cannot be initialized.
 */
public final class AudioSafeApplication extends Lwjgl3Application {
    public AudioSafeApplication(GameApplication game, Lwjgl3ApplicationConfiguration configuration) {
        super(game, configuration);
    }

    /**
     * The backend audio is built only on first real use, inside LazyAudio. If it fails there, the
     * game keeps running with MockAudio instead of aborting startup.
     */
    @Override
    public final Lwjgl3Audio createAudio(Lwjgl3ApplicationConfiguration config) {
        return new LazyAudio(() -> super.createAudio(config));
    }
}
