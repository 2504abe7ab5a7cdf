package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;

/**
 * Encrypts and decrypts secrets (private keys, passwords, client secrets) that are stored in the
 * database. The forms with a key id use the key the id names (see newEncryptionKey); the forms
 * without use the encryptor's current key. Cipher texts given as strings are base64.
 */
public interface KeyEncryptor {

    /** Returns the id of the key that new data is encrypted with, creating the key if needed. */
    String newEncryptionKey() throws EncryptionKeyException;

    byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException;

    byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException;

    String encrypt(String keyId, String data) throws EncryptionKeyException, EncryptionFailureException;

    /** With asBase64EncodedString the clear text is base64 of binary data rather than text. */
    String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, EncryptionFailureException;

    String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException;

    /** With asBase64EncodedString the clear text is returned as base64 of the binary data. */
    String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException;

    byte[] encryptBytes(byte[] cleartext) throws ScrambleKeyMissingException, EncryptionFailureException;

    byte[] decryptBytes(byte[] cyphertext) throws ScrambleKeyMissingException, KeyInvalidException;

    String encrypt(String data) throws ScrambleKeyMissingException, EncryptionFailureException;

    String encrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, EncryptionFailureException;

    String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException;

    String decrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, KeyInvalidException;

    /** False when the key exists but cannot be used (its file is missing or does not match). */
    boolean isKeyOk();

    CryptoKeyStatusAdto getKeyStatus();
}
