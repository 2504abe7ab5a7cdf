/*
 * Reversible string transform for stored payloads; decrypt must undo encrypt.
 */
package com.albenex.pss.oidc.persistence;

public interface OidcPayloadCipher {
    String encrypt(String plaintext);
    String decrypt(String ciphertext);
}
