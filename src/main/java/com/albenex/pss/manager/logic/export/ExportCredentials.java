/*
 * Encrypts and decrypts stored export credentials. The enc1: prefix marks encrypted values, so
 * each method can tell stored ciphertext from plain text.
 */
package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.util.StringUtil;

public final class ExportCredentials {

    static final String ENCRYPTED_PREFIX = "enc1:";

    private ExportCredentials() {
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(ENCRYPTED_PREFIX);
    }

    public static String encrypt(KeyEncryptor encryptor, String value) {
        // Null, empty and already prefixed values come back unchanged, so encrypting twice never
        // wraps a value twice.
        if (StringUtil.isEmpty(value) || isEncrypted(value)) {
            return value;
        }
        try {
            return ENCRYPTED_PREFIX + encryptor.encrypt(value);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to encrypt export credential", e);
        }
    }

    public static String decrypt(KeyEncryptor encryptor, String value) {
        // Unprefixed values, including null, are treated as plain text and returned as they are; a
        // value such as enc1:abc decrypts the part abc.
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            return encryptor.decrypt(value.substring(ENCRYPTED_PREFIX.length()));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decrypt export credential", e);
        }
    }
}
