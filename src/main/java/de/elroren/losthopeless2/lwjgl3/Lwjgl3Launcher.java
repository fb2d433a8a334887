/*
 * Starts the desktop game: unless StartupGuard reports an exit, main builds an LWJGL3 window
 * configuration, lets restoreDisplayMode switch it to fullscreen from the saved settings file,
 * then constructs AudioSafeApplication with a new GameApplication and that configuration. Any
 * Throwable during setup is written to the game log and to both standard streams, then rethrown.
 */
package de.elroren.losthopeless2.lwjgl3;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import de.elroren.losthopelesstd.internal.AudioSafeApplication;
import de.elroren.losthopelesstd.internal.GameApplication;
import de.elroren.losthopelesstd.internal.GameSettings;
import de.elroren.losthopelesstd.internal.Log;
import de.elroren.losthopelesstd.internal.SaveStorage;
import de.elroren.losthopelesstd.internal.StartupGuard;

import java.util.Arrays;

/** Launches the desktop (LWJGL3) application. */
public class Lwjgl3Launcher {

  /**
   * Creates the desktop window and starts the game, unless the startup check says to exit.
   * Startup failures are logged and rethrown.
   */
  public static void main(String[] args) {
    if (StartupGuard.shouldExit()) {
      return;
    }

    try {
      // Exact, case-sensitive match on a whole argument; any other argument is ignored.
      boolean noAudio = Arrays.asList(args).contains("--no-audio");
      Lwjgl3ApplicationConfiguration configuration = new Lwjgl3ApplicationConfiguration();
      configuration.setTitle("Lost Hopeless TD");
      configuration.disableAudio(noAudio);
      // Simultaneous sources, buffer size and buffer count, in that order.
      configuration.setAudioConfig(40, 512, 9);
      configuration.useVsync(true);
      configuration.setForegroundFPS(60);
      configuration.setWindowedMode(1280, 720);
      configuration.setMaximized(true);
      // Must follow setMaximized(true): the fullscreen branch clears maximize again.
      restoreDisplayMode(configuration, new FileHandle(SaveStorage.getSaveFile("data/config.json")));
      configuration.setWindowIcon("icons/lost-hopeless-td-256.png",
          "icons/lost-hopeless-td-128.png", "icons/lost-hopeless-td-64.png",
          "icons/lost-hopeless-td-48.png", "icons/lost-hopeless-td-32.png",
          "icons/lost-hopeless-td-16.png");
      new AudioSafeApplication(new GameApplication(), configuration);
    } catch (Throwable error) {
      Log.log("LostHopeless2 application failed: "
          + error.getClass().getName() + ": " + error.getMessage());
      error.printStackTrace(System.out);
      error.printStackTrace(System.err);
      // Rethrown so the failure still ends startup after being recorded.
      throw error;
    }
  }

  private static void restoreDisplayMode(Lwjgl3ApplicationConfiguration configuration,
                                         FileHandle file) {
    // No saved settings means the windowed, maximized default stays.
    if (!file.exists()) {
      return;
    }
    try {
      GameSettings settings = new Json().fromJson(GameSettings.class, file);
      // The null check keeps a file that yields no object on the windowed default.
      if (settings != null && settings.fullscreenEnabled) {
        configuration.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        configuration.setMaximized(false);
      }
    } catch (RuntimeException readError) {
      // A malformed file only costs fullscreen; startup continues in a window.
      Log.log("Could not restore display mode, using a window: " + readError.getMessage());
    }
  }
}
