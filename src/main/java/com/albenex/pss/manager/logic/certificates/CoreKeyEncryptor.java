/*
 * Keeps one 16-byte AES key for the core encryptor in a file in the application config directory.
 * A check record in the database holds a fixed known text encrypted with that key. At construction
 * the disk key is checked against that record, and the result is stored as a KeyState that decides
 * whether encryption calls succeed, create a key or throw. A failed check raises a
 * CryptoKeyUnavailableWarning through Logic, and recheckKeyFile clears it once a matching key file
 * appears. Each public override hands off to the base class's single-key methods and converts
 * missing-key and encryption/decryption failures into EncryptionKeyException.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateSuspendedContext;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.monitor.CryptoKeyUnavailableWarning;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

public class CoreKeyEncryptor extends BaseKeyEncryptor {
    
    private static final Log LOG = Log.makeLog();

    public static final String KEY_FILENAME = "crypto.bin";

    static final int KEY_SIZE = 16;

    /**
     * The fixed known text: encrypting it with the key gives the database check bytes, and
     * decrypting those bytes must give exactly this array back.
     */
    private static final byte[] KEYCHECK = "VideoManagerKeyCheck12345".getBytes(StandardCharsets.UTF_8);

    private Logic logic;

    /**
     * Mutated by loadAndCheckKeyIfAny and setupKey. Callers of encryption methods read it without
     * the lock, while createKey and recheckKeyFile re-examine it under the lock.
     */
    private volatile KeyState keyState;

    private String keyId;

    private byte[] key;

    /**
     * Holds the warning this instance raised, so it can be cleared once the key becomes usable
     * again.
     */
    private CryptoKeyUnavailableWarning warning; 

    /**
     * NO_KEY means the database has no check record. KEY_MISSING means a record exists but the
     * file is absent or unreadable. WRONG_KEY means the file does not decrypt the record.
     */
    private static enum KeyState {
        NO_KEY,
        KEY_OK,
        WRONG_KEY,
        KEY_MISSING
    }

    public CoreKeyEncryptor(Logic logic) {
        this.logic = logic;
        // Only at construction may a disk key without a database check be adopted. Rechecks pass
        // false, so a file that appears later must match an existing record.
        loadAndCheckKeyIfAny(true);
    }

    @Override
    public String newEncryptionKey() throws EncryptionKeyException {
        try {
            // With NO_KEY this creates and registers a key. With KEY_OK it does nothing, so the
            // existing keyId is returned.
            checkKeyState(true);
        } catch (ScrambleKeyMissingException e) {
            throw new EncryptionKeyException("Failed to create new encryption key", e);
        }
        return keyId;
    }    

    @Override
    public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException {
        try {
            return encryptBytes(cleartext);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }
    
    @Override
    public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException {
        try {
            return decryptBytes(cyphertext);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }

    @Override
    public String encrypt(String keyId, String data) throws EncryptionKeyException {
        try {
            return encrypt(data);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }
    
    @Override
    public String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, EncryptionFailureException {
        try {
            return encrypt(data, asBase64EncodedString);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }    

    @Override
    public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException {
        try {
            return decrypt(data);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }
    
    @Override
    public String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
        try {
            return decrypt(data, asBase64EncodedString);
        } catch (ScrambleKeyMissingException | DecryptionFailureException e) {
            throw new EncryptionKeyException(e);
        }
    }    

    @Override
    protected byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException {
        // With createIfMissing false, the NO_KEY state throws instead of creating a key, so
        // decrypting never generates a key.
        checkKeyState(createIfMissing);
        return key;
    }    

    @Override
    protected synchronized boolean recheckKeyFile() {
        // Reloads only from the two error states. The return value therefore means "recovered by
        // this call", and it is false when the key was already fine.
        if (keyState == KeyState.KEY_MISSING || keyState == KeyState.WRONG_KEY) {
            loadAndCheckKeyIfAny(false);
            return isKeyOk();
        }
        return false;
    }

    @Override
    public final boolean isKeyOk() {
        // NO_KEY counts as OK because a key can still be created on demand; only the two mismatch
        // states disable crypto.
        return (keyState == KeyState.KEY_OK || keyState == KeyState.NO_KEY);
    }

    public void unitTest_restart() {
        keyState = null;
        loadAndCheckKeyIfAny(true);
    }

    private void loadAndCheckKeyIfAny(boolean acceptUncheckedKeyFromDisk) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            StoredPrivateKey keyCheck = ctxt.db.privateKeys.find(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK);
            if (keyCheck == null) {
                keyState = KeyState.NO_KEY;
                if (acceptUncheckedKeyFromDisk) {
                    try {
                        // Renames a key file with the legacy name first, so an older install's key
                        // is found by loadKeyFromDisk.
                        moveOldKeyToNewIfExists();
                        byte[] key = loadKeyFromDisk();
                        // Only a file of exactly KEY_SIZE bytes is adopted. Any other length, or
                        // no file, leaves the state at NO_KEY.
                        if (key != null && key.length == KEY_SIZE) {
                            // No key check in the database, but a key on disk: adopt the disk key
                            LOG.info("Accepting crypto key from config dir");
                            // setupKey writes the file back, saves a new check record in its own
                            // writable context and sets KEY_OK, although this runs inside the
                            // read-only context opened above.
                            setupKey(key);
                        } 
                    } catch (IOException | EncryptionKeyException | ScrambleKeyMissingException e) {
                        // Ignore; start up without a key
                    }
                }
                if (keyState == KeyState.NO_KEY) {
                    LOG.info("No crypto key at start up");
                }
            } else {
                try {
                    try {
                        byte[] key = loadKeyFromDisk();
                        if (key == null) {
                            LOG.info("Crypto key referenced in database, but missing on disk (%s)", getKeyFile());
                            keyState = KeyState.KEY_MISSING;
                        } else {
                            // Decrypting the stored check bytes with the disk key must give back
                            // KEYCHECK exactly. A different key either gives other bytes or throws
                            // KeyInvalidException, and both lead to WRONG_KEY.
                            byte[] decryptedBytes = doDecryptBytes(keyCheck.getScrambledPrivateKey(), key);
                            if (Arrays.equals(decryptedBytes, KEYCHECK)) {
                                LOG.info("Crypto key in DB matches disk - crypto is OK");
                                // key and keyId are assigned only on success, so in the error
                                // states they keep whatever they held before.
                                this.key = key;
                                this.keyId = keyCheck.getKeyId();
                                keyState = KeyState.KEY_OK;
                            } else {
                                LOG.info("Crypto key in DB does not match disk (%s) - crypto disabled", getKeyFile());
                                keyState = KeyState.WRONG_KEY;
                            }
                        }
                    } catch (KeyInvalidException e) {
                        LOG.info("Crypto key in DB does not match disk (%s) - crypto disabled", getKeyFile());
                        keyState = KeyState.WRONG_KEY;
                    }
                } catch (IOException e) {
                    LOG.error(e, "Failed to load encryption key");
                    // A file that exists but cannot be read is treated the same as a missing one.
                    keyState = KeyState.KEY_MISSING;
                }
            }
        }
        if (isKeyOk()) {
            if (warning != null) {
                logic.clearWarning(warning);
                warning = null;
            }
        } else {
            Object keyFile;
            try {
                keyFile = getKeyFile().getAbsolutePath();
            } catch (FileNotFoundException e) {
                // getAbsolutePath cannot be reached when the config directory is unknown, so a
                // localized placeholder stands in for the path.
                keyFile = UiBundle.Key.CryptoKeyUnavailableWarningUnknownPath.noArgs();
            }
            // The boolean flag tells the warning whether the file is missing rather than not
            // matching.
            if (warning != null) {
                logic.clearWarning(warning);
            }
            warning = new CryptoKeyUnavailableWarning(keyFile, keyState == KeyState.KEY_MISSING);
            logic.addWarning(warning);
        }
    }

    private void checkKeyState(boolean createIfMissing) throws ScrambleKeyMissingException {
        // KEY_OK has no case and returns quietly, letting the caller use the loaded key.
        switch (keyState) {
            case NO_KEY:
                if (createIfMissing) {
                    createKey();
                } else {
                    throw new ScrambleKeyMissingException("Cannot decrypt - no crypto key", null);
                }
                break;
            case WRONG_KEY:
                throw new ScrambleKeyMissingException("Encryption key file doesn't match database", null);
            case KEY_MISSING:
                throw new ScrambleKeyMissingException("Encryption key file is missing", null);
        }
    }

    private synchronized void createKey() throws ScrambleKeyMissingException {
        // The state is re-read under the lock because another thread may have created the key
        // after this thread's unlocked check. checkKeyState(false) then either returns for KEY_OK
        // or throws.
        if (keyState != KeyState.NO_KEY) {
            // check again with the lock
            checkKeyState(false);
            return;
        }
        byte[] key = generateKey();
        try {
            setupKey(key);
        } catch (EncryptionKeyException e) {
            throw new ScrambleKeyMissingException("Error during encryption of the private key", e);
        }
    }

    private void setupKey(byte[] key) throws EncryptionKeyException, ScrambleKeyMissingException {
        // The check bytes are computed before anything is written, so an encryption failure leaves
        // both the disk and the database untouched.
        byte[] checkBytes = doEncryptBytes(KEYCHECK, key);
        try {
            storeKeyOnDisk(key);
        } catch (IOException e) {
            // A failed file write is raised as an Error before the database is touched, so no
            // check record ever refers to an unwritten key.
            throw new Error("Failed to store crypto key", e);
        }
        String newKeyId;
        // The enclosing Hibernate context is suspended so this save commits in its own writable
        // context.
        try (HibernateSuspendedContext context = HibernateSessionContext.suspendEnclosingContext(PssDatabase.CORE_DATABASE_IDENTITY);
            PssHibernateThreadContext ctxt = logic.getContext()) {
            StoredPrivateKey k = new StoredPrivateKey(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK, checkBytes);
            ctxt.db.privateKeys.save(k);
            newKeyId = k.getKeyId();
            ctxt.commit();
        }
        // The fields are set only after the commit succeeds, so isKeyOk and getKey never expose a
        // key whose check record was not saved.
        this.key = key;
        this.keyState = KeyState.KEY_OK;
        this.keyId = newKeyId;
    }
    
    static byte[] generateKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // KEY_SIZE * 8 = 128 bits, so the encoded AES key is 16 bytes, matching the length
            // check on load.
            generator.init(KEY_SIZE * 8);
            return generator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            LOG.error(e, "Problem generating key");
            // AES is a required algorithm on every Java platform, so this is not a condition
            // callers need to handle.
            throw new Error(e);
        }
    }

    private byte[] loadKeyFromDisk() throws IOException {
        File file = getKeyFile();
        if (file.exists()) {
            return Files.readAllBytes(file.toPath());
        } else {
            // Returns null only when the file is absent. An existing file is returned whole,
            // whatever its length.
            return null;
        }
    }

    public static File getKeyFile() throws FileNotFoundException {
        File configDir = OsUtil.getAppConfigDir();
        return new File(configDir, KEY_FILENAME);
    }

    private void moveOldKeyToNewIfExists() {
        try {
            File newKeyFile = getKeyFile();
            File oldKeyFile = new File(newKeyFile.getParent(), "albenex.bin");
            try {
                // The legacy file is moved only when the new file is absent, so an existing key
                // file is never overwritten.
                if (oldKeyFile.exists() && !newKeyFile.exists()) {
                    Files.move(oldKeyFile.toPath(), newKeyFile.toPath());
                    LOG.info("Moved %s to %s", oldKeyFile.toPath(), newKeyFile.toPath());
                }
            } catch (Throwable e) {
                LOG.error(e, "Failed to move %s to %s", oldKeyFile, newKeyFile);
            }    
        } catch (Throwable e) {
            // Ignore; a missing config directory fails later when the key file is needed
        }
    }    

    private void storeKeyOnDisk(byte[] key) throws IOException {
        File file = getKeyFile();
        File parent = file.getParentFile();
        if (parent != null) {
            // Creates the config directory if needed. Files.write then creates the file or
            // truncates an existing one.
            Files.createDirectories(parent.toPath());
        }
        Files.write(file.toPath(), key);
    }

	@Override
    void deleteKeyFromDiskIfExists() {
        try {
            File file = getKeyFile();
            // File.delete returns false for an absent file, and that result is not needed here.
            file.delete();
        } catch (@SuppressWarnings("unused") FileNotFoundException e) {
            // Ignore, there was no file to start with
        }
    }    

    @Override
    public CryptoKeyStatusAdto getKeyStatus() {
        CryptoKeyStatusAdto adto = new CryptoKeyStatusAdto();
        // NO_KEY and KEY_OK leave status null, and the path is filled in only when an error status
        // was set.
        switch (keyState) {
            case WRONG_KEY:
                adto.status = CryptoKeyErrorStatus.WRONG_KEY;
                break;
            case KEY_MISSING:
                adto.status = CryptoKeyErrorStatus.MISSING;
                break;
            default:
                break;
        }
        if (adto.status != null) {
            try {
                adto.path = getKeyFile().getAbsolutePath();
            } catch (@SuppressWarnings("unused") FileNotFoundException e) {
                adto.path = "<unknown path>";
            }
        }
        return adto;
    }

    @Override
    public ScrambleKeyRespMsg processScrambleKeyRequest(ScrambleKeyReqMsg req) {
        ScrambleKeyRespMsg resp = new ScrambleKeyRespMsg();
        resp.createIfMissing = req.createIfMissing;
        // keyOk is read before getKey can create a key, but NO_KEY already counts as OK, so the
        // value matches either way.
        resp.keyOk = isKeyOk();
        try {
            resp.key = getKey(req.createIfMissing);
        } catch (ScrambleKeyMissingException e) {
            // On failure the response carries the message and leaves key null instead of throwing
            // to the requester.
            resp.error = e.getMessage();
        }
        return resp;
    }
}
