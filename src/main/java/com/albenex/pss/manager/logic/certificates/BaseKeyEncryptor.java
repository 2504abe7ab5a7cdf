package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key encryptor with one AES key, which subclasses supply through getKey. Data is encrypted with
 * AES/GCM; the cipher text is the random 12-byte IV followed by the encrypted data and its tag, so
 * a wrong key is detected on decryption (KeyInvalidException).
 */
public abstract class BaseKeyEncryptor implements KeyEncryptor {

    private static final String CIPHER = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The current key. With createIfMissing a key is created when none exists yet; otherwise a
     * missing key throws.
     */
    protected abstract byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException;

    /** Loads the key again after a failure; true if the key has become usable by this call. */
    protected abstract boolean recheckKeyFile();

    /** Removes the local key file, if this encryptor keeps one. */
    void deleteKeyFromDiskIfExists() {
    }

    /** Answers a grid worker's request for the key. */
    public abstract ScrambleKeyRespMsg processScrambleKeyRequest(ScrambleKeyReqMsg req);

    @Override
    public byte[] encryptBytes(byte[] cleartext) throws ScrambleKeyMissingException, EncryptionFailureException {
        try {
            return doEncryptBytes(cleartext, getKey(true));
        } catch (EncryptionKeyException e) {
            throw new EncryptionFailureException("Encryption failed", e);
        }
    }

    @Override
    public byte[] decryptBytes(byte[] cyphertext) throws ScrambleKeyMissingException, KeyInvalidException {
        byte[] key = getKey(false);
        try {
            return doDecryptBytes(cyphertext, key);
        } catch (IllegalArgumentException e) {
            throw new DecryptionFailureException("Unexpected error while decrypting data", e);
        }
    }

    @Override
    public String encrypt(String data) throws ScrambleKeyMissingException, EncryptionFailureException {
        return encrypt(data, false);
    }

    @Override
    public String encrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, EncryptionFailureException {
        if (data == null) {
            return null;
        }
        byte[] clear;
        try {
            clear = asBase64EncodedString ? Base64.getDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new EncryptionFailureException("Data is not base64", e);
        }
        return Base64.getEncoder().encodeToString(encryptBytes(clear));
    }

    @Override
    public String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException {
        return decrypt(data, false);
    }

    @Override
    public String decrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, KeyInvalidException {
        if (data == null) {
            return null;
        }
        byte[] cypher;
        try {
            cypher = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new DecryptionFailureException("Encrypted data is not base64", e);
        }
        byte[] clear = decryptBytes(cypher);
        return asBase64EncodedString ? Base64.getEncoder().encodeToString(clear) : new String(clear, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts with the given AES key; the result starts with the IV.
     */
    protected static byte[] doEncryptBytes(byte[] cleartext, byte[] key) throws EncryptionKeyException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(cleartext);
            return ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionKeyException("Failed to encrypt with key", e);
        }
    }

    /**
     * Decrypts data made by doEncryptBytes. A key that did not encrypt the data, or data that is
     * too short or altered, gives KeyInvalidException.
     */
    protected static byte[] doDecryptBytes(byte[] cyphertext, byte[] key) throws KeyInvalidException {
        if (cyphertext == null || cyphertext.length < IV_LENGTH + TAG_BITS / 8) {
            throw new KeyInvalidException("Encrypted data is too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, cyphertext, 0, IV_LENGTH));
            return cipher.doFinal(cyphertext, IV_LENGTH, cyphertext.length - IV_LENGTH);
        } catch (AEADBadTagException e) {
            throw new KeyInvalidException("Data was not encrypted with this key", e);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KeyInvalidException("Cannot decrypt with this key", e);
        }
    }
}
