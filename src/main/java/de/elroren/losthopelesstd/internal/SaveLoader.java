/*
 * Loads a GameSave from a file. A file with the encrypted-store header goes to EncryptedJsonStore.
 * Otherwise the text is read as UTF-8, stripped of byte-order marks and trimmed, then parsed as
 * JSON only if it starts with '{'; anything else throws.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;

import java.nio.charset.StandardCharsets;

public final class SaveLoader {
    public static GameSave load(FileHandle file) {
        byte[] raw = file.readBytes();
        if (EncryptedJsonStore.hasHeader(raw)) {
            return EncryptedJsonStore.open().read(file, GameSave.class, "save");
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        // Byte-order marks are removed anywhere in the text, not only at its start.
        if (text.contains("\uFEFF")) {
            text = text.replace("\uFEFF", "");
        }
        text = text.trim();
        if (text.startsWith("{")) {
            return new Json().fromJson(GameSave.class, text);
        }
        throw new GdxRuntimeException("Invalid save file.");
    }
}
