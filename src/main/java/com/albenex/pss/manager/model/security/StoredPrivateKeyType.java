/*
 * Kinds of private key that a StoredPrivateKey row can hold.
 */
package com.albenex.pss.manager.model.security;

public enum StoredPrivateKeyType {
    CERTIFICATE,
    ESTATE_BLE_KEY,
    KEY_ENCRYPTOR_CHECK,
    OIDC_SIGNING_KEY
}
