package com.albenex.pss.manager.logic.encryption.service;

/**
 * A key management service that holds encryption keys and encrypts and decrypts with them, so that
 * the keys never leave it.
 */
public interface KmsService {

    /** The outcome of a key operation: the key id, or why it failed. */
    final class KeyOperationResult {

        private final String keyId;

        private final String error;

        private KeyOperationResult(String keyId, String error) {
            this.keyId = keyId;
            this.error = error;
        }

        public static KeyOperationResult succeeded(String keyId) {
            return new KeyOperationResult(keyId, null);
        }

        public static KeyOperationResult failed(String error) {
            return new KeyOperationResult(null, error);
        }

        public boolean isSuccess() {
            return error == null;
        }

        public String getKeyId() {
            return keyId;
        }

        public String getError() {
            return error;
        }

        @Override
        public String toString() {
            return isSuccess() ? "OK " + keyId : "FAILED " + error;
        }
    }

    /** The outcome of an encryption or decryption: the data, or why it failed. */
    final class CryptoResult {

        private final byte[] data;

        private final String error;

        private CryptoResult(byte[] data, String error) {
            this.data = data;
            this.error = error;
        }

        public static CryptoResult succeeded(byte[] data) {
            return new CryptoResult(data, null);
        }

        public static CryptoResult failed(String error) {
            return new CryptoResult(null, error);
        }

        public boolean isSuccess() {
            return error == null;
        }

        public byte[] getData() {
            return data;
        }

        public String getError() {
            return error;
        }
    }

    KmsService setDebugLogging(boolean debugLogging);

    /** Creates a key; it must be activated before use. */
    KeyOperationResult createNewKey();

    KeyOperationResult activateKey(String keyId);

    CryptoResult encrypt(String keyId, byte[] data);

    CryptoResult decrypt(String keyId, byte[] data);

    KeyOperationResult revokeKey(String keyId);

    KeyOperationResult revokeAndDestroyKey(String keyId);
}
