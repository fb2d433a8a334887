/*
 * Serializes objects to JSON, encrypts them with AES-GCM and reads them back, using a 256-bit key
 * kept in a separate key file. write builds each file from the five-byte MAGIC header, a random
 * 12-byte IV and the ciphertext with its 16-byte tag, then swaps the file in through a temporary
 * file. Both directions get their cipher from createCipher, which loads the key through
 * loadOrCreateKey. createCipher also binds the header and a caller-supplied purpose string as
 * associated data, so a file only decrypts with the key and purpose it was written with. Only
 * write may create the key file, and read fails if the key file is missing.
 */
package de.elroren.losthopelesstd.internal;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.Json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts JSON documents with AES-GCM using a locally stored profile key. */
public final class EncryptedJsonStore {
    /**
     * The header is also authenticated as associated data, so a changed header makes decryption
     * fail.
     */
    private static final byte[] MAGIC = {'L', 'H', 'T', 'D', 1};
    /**
     * One generator shared by all instances supplies both the per-file IVs and new key bytes.
     */
    private static final SecureRandom random = new SecureRandom();
    private final Path keyPath;

    private EncryptedJsonStore(FileHandle keyFile) {
        keyPath = keyFile.file().toPath().toAbsolutePath();
    }

    public static EncryptedJsonStore open() {
        return new EncryptedJsonStore(SaveStorage.getSaveHandle("data/storage.key"));
    }

    public void write(FileHandle file, Object value, String purpose) {
        byte[] json = new Json().toJson(value).getBytes(StandardCharsets.UTF_8);
        try {
            // Each write uses a fresh random IV, because GCM must not reuse an IV with the same
            // key.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv, purpose, true);
            byte[] encrypted = cipher.doFinal(json);
            ByteBuffer output = ByteBuffer.allocate(MAGIC.length + iv.length + encrypted.length);
            output.put(MAGIC).put(iv).put(encrypted);

            Path target = file.file().toPath().toAbsolutePath();
            Files.createDirectories(target.getParent());
            // The temporary file sits in the target's own directory, so the later move can be a
            // rename on the same file system.
            Path temporary = Files.createTempFile(target.getParent(), file.name() + ".", ".tmp");
            try {
                Files.write(temporary, output.array());
                // Retries a few times while the target cannot be replaced.
                for (int attempt = 0; ; attempt++) {
                    try {
                        try {
                            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                            break;
                        } catch (AtomicMoveNotSupportedException ignored) {
                            // When the file system cannot move atomically, the target is replaced
                            // without atomicity.
                            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                            break;
                        }
                    } catch (AccessDeniedException error) {
                        // There are up to eight attempts: attempts 0 to 6 sleep 25, 50 and so on
                        // up to 175 ms (700 ms in total), and attempt 7 rethrows.
                        if (attempt >= 7) throw error;
                        try {
                            Thread.sleep(25L * (attempt + 1));
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Interrupted while replacing encrypted file.", interrupted);
                        }
                    }
                }
            } finally {
                // After a successful move the temporary file is gone; after a failure this removes
                // the leftover.
                Files.deleteIfExists(temporary);
            }
        } catch (GeneralSecurityException | IOException error) {
            throw new GdxRuntimeException("Could not encrypt " + file.name() + ".", error);
        } finally {
            // Clears the plaintext JSON bytes whether or not encryption and the move succeeded.
            Arrays.fill(json, (byte)0);
        }
    }

    public <Type> Type read(FileHandle file, Class<Type> type, String purpose) {
        byte[] decrypted = null;
        try {
            byte[] input = file.readBytes();
            // The minimum is 33 bytes: 5 for the header, 12 for the IV and 16 for the GCM tag,
            // which is all that an empty plaintext produces.
            if (!hasHeader(input) || input.length < MAGIC.length + 12 + 16) {
                throw new IOException("Invalid encrypted file header.");
            }
            byte[] iv = Arrays.copyOfRange(input, MAGIC.length, MAGIC.length + 12);
            // createKey is false, so reading never creates a key and a missing key file fails with
            // an IOException.
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv, purpose, false);
            // doFinal verifies the tag and throws a GeneralSecurityException when the key,
            // purpose, header or bytes don't match.
            decrypted = cipher.doFinal(input, MAGIC.length + iv.length, input.length - MAGIC.length - iv.length);
            return new Json().fromJson(type, new String(decrypted, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IOException error) {
            throw new GdxRuntimeException("Cannot read " + file.name()
                + ": damaged file or missing/wrong profile key.", error);
        } finally {
            if (decrypted != null) Arrays.fill(decrypted, (byte)0);
        }
    }

    public static boolean hasHeader(byte[] data) {
        // The length check runs first, so shorter data returns false and is never compared against
        // a zero-padded copy.
        return data.length >= MAGIC.length && Arrays.equals(MAGIC, Arrays.copyOf(data, MAGIC.length));
    }

    private Cipher createCipher(int mode, byte[] iv, String purpose, boolean createKey)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] key = loadOrCreateKey(createKey);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 32-byte key selects AES-256, and the 128-bit tag matches the 16 bytes that read
            // allows for.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(MAGIC);
            cipher.updateAAD(purpose.getBytes(StandardCharsets.UTF_8));
            return cipher;
        } finally {
            // Wipes the loaded key bytes once init is done; SecretKeySpec keeps its own copy.
            Arrays.fill(key, (byte)0);
        }
    }

    private byte[] loadOrCreateKey(boolean create) throws IOException {
        // The class monitor serializes key access inside this process, and the file lock below
        // covers other processes.
        synchronized (EncryptedJsonStore.class) {
            if (!create && !Files.isRegularFile(keyPath)) throw new IOException("Profile key is missing.");
            if (create) Files.createDirectories(keyPath.getParent());
            boolean existed = Files.exists(keyPath);
            // A key is only generated when creating and no file existed at the check, so an
            // existing empty file is later rejected as damaged.
            boolean creating = create && !existed;
            // The lock is exclusive when creating and shared otherwise, and the shared lock works
            // on the read-only channel.
            try (FileChannel channel = creating
                ? FileChannel.open(keyPath, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)
                : FileChannel.open(keyPath, StandardOpenOption.READ);
                 FileLock lock = channel.lock(0, Long.MAX_VALUE, !creating)) {
                // The size is checked again under the lock: if another process wrote a key after
                // the exists check, the size is 32 and that key is read instead.
                if (channel.size() == 0 && creating) {
                    byte[] key = new byte[32];
                    random.nextBytes(key);
                    ByteBuffer buffer = ByteBuffer.wrap(key);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    // Forces the new key to disk before anything is encrypted with it.
                    channel.force(true);
                    return key;
                }
                if (channel.size() != 32) throw new IOException("Profile key is damaged.");
                ByteBuffer buffer = ByteBuffer.allocate(32);
                // Loops because a single read may return fewer than 32 bytes.
                while (buffer.hasRemaining()) {
                    if (channel.read(buffer) < 0) throw new IOException("Profile key is incomplete.");
                }
                return buffer.array();
            }
        }
    }
}
