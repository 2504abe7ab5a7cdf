/*
 * Encrypts and decrypts in two modes. Operations that take a key id go to the key management
 * service, and the rest, including key health and status, go to the local encryptor. The string
 * forms wrap the byte forms: they turn text to UTF-8 or decode Base64, and they always carry
 * ciphertext as Base64. The service reports failure through result objects, and each failed result
 * is turned into an EncryptionKeyException carrying the service's error text. Null strings pass
 * through unchanged.
 */
package com.albenex.pss.manager.logic.encryption;

import com.albenex.pss.manager.logic.certificates.BaseKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A key encryptor whose keys are held by the key management service: each new secret gets a KMS
 * key, and data is encrypted and decrypted by the service. Data without a key id is handled by the
 * local encryptor.
 */
public class KmsKeyEncryptor implements KeyEncryptor {

    private final KmsService service;

    private final BaseKeyEncryptor local;

    public KmsKeyEncryptor(KmsService service, BaseKeyEncryptor local) {
        this.service = service;
        this.local = local;
    }

    @Override
    public String newEncryptionKey() throws EncryptionKeyException {
        // A new key must be created and then activated. A failure at either step throws, and no
        // key id is returned.
        KmsService.KeyOperationResult created = service.createNewKey();
        if (!created.isSuccess()) {
            throw new EncryptionKeyException("KMS key creation failed: " + created.getError());
        }
        KmsService.KeyOperationResult activated = service.activateKey(created.getKeyId());
        if (!activated.isSuccess()) {
            throw new EncryptionKeyException("KMS key activation failed: " + activated.getError());
        }
        // The KMS key id is what the keyed methods below take as keyId.
        return created.getKeyId();
    }

    @Override
    public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException {
        KmsService.CryptoResult r = service.encrypt(keyId, cleartext);
        if (!r.isSuccess()) {
            throw new EncryptionKeyException("KMS encryption failed: " + r.getError());
        }
        return r.getData();
    }

    @Override
    public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException {
        // The service's failure always becomes EncryptionKeyException here, never
        // KeyInvalidException.
        KmsService.CryptoResult r = service.decrypt(keyId, cyphertext);
        if (!r.isSuccess()) {
            throw new EncryptionKeyException("KMS decryption failed: " + r.getError());
        }
        return r.getData();
    }

    @Override
    public String encrypt(String keyId, String data) throws EncryptionKeyException, EncryptionFailureException {
        return encrypt(keyId, data, false);
    }

    @Override
    public String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, EncryptionFailureException {
        // Null data gives null without calling the service.
        if (data == null) {
            return null;
        }
        byte[] clear;
        try {
            // With the flag set, the input is taken as Base64 binary. For example, "aGk=" is
            // decoded to the two bytes of "hi" and then encrypted.
            clear = asBase64EncodedString ? Base64.getDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Only malformed Base64 lands here; encryption failures from the service stay
            // EncryptionKeyException.
            throw new EncryptionFailureException("Data is not base64", e);
        }
        return Base64.getEncoder().encodeToString(encryptBytes(keyId, clear));
    }

    @Override
    public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
        return decrypt(keyId, data, false);
    }

    @Override
    public String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException, DecryptionFailureException {
        if (data == null) {
            return null;
        }
        byte[] clear;
        try {
            // Ciphertext is always expected as Base64. The catch covers only bad Base64, so the
            // service's EncryptionKeyException passes through unchanged.
            clear = decryptBytes(keyId, Base64.getDecoder().decode(data));
        } catch (IllegalArgumentException e) {
            throw new DecryptionFailureException("Encrypted data is not base64", e);
        }
        // Mirrors encrypt: with the flag set, the cleartext bytes come back as Base64, otherwise
        // as UTF-8 text.
        return asBase64EncodedString ? Base64.getEncoder().encodeToString(clear) : new String(clear, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encryptBytes(byte[] cleartext) throws ScrambleKeyMissingException, EncryptionFailureException {
        // Without a key id the data is handled by the local encryptor, not by the service.
        return local.encryptBytes(cleartext);
    }

    @Override
    public byte[] decryptBytes(byte[] cyphertext) throws ScrambleKeyMissingException, KeyInvalidException {
        return local.decryptBytes(cyphertext);
    }

    @Override
    public String encrypt(String data) throws ScrambleKeyMissingException, EncryptionFailureException {
        return local.encrypt(data);
    }

    @Override
    public String encrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, EncryptionFailureException {
        return local.encrypt(data, asBase64EncodedString);
    }

    @Override
    public String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException {
        return local.decrypt(data);
    }

    @Override
    public String decrypt(String data, boolean asBase64EncodedString) throws ScrambleKeyMissingException, KeyInvalidException {
        return local.decrypt(data, asBase64EncodedString);
    }

    @Override
    public boolean isKeyOk() {
        // Reports only the local key's state; the service is not consulted.
        return local.isKeyOk();
    }

    @Override
    public CryptoKeyStatusAdto getKeyStatus() {
        return local.getKeyStatus();
    }
}
