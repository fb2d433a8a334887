/*
 * Resolves save file locations. It uses a LostHopelessTD folder under LOCALAPPDATA when that
 * variable is set and not blank, otherwise a hidden .lost-hopeless-td folder in the user's home.
 * The path is wrapped as an absolute libGDX FileHandle; no directory is created here.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

public final class SaveStorage {

    public static FileHandle getSaveHandle(String fileName) {
        File file = getSaveFile(fileName);
        return Gdx.files.absolute(file.getAbsolutePath());
    }

    public static File getSaveFile(String fileName) {
        String localAppData = System.getenv("LOCALAPPDATA");
        File root = localAppData != null && !localAppData.isBlank()
                ? new File(localAppData, "LostHopelessTD")
                : new File(System.getProperty("user.home"), ".lost-hopeless-td");
        return new File(root, fileName);
    }
}
