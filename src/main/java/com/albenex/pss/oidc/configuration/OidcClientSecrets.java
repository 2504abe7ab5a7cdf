/*
 * Creates a new random client secret together with its encoded hash. The caller shows the
 * plaintext once and stores only the hash.
 */
package com.albenex.pss.oidc.configuration;

import java.security.SecureRandom;
import java.util.Base64;

import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

public final class OidcClientSecrets {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final PasswordEncoder ENCODER = PasswordEncoderFactories.createDelegatingPasswordEncoder();

    private OidcClientSecrets() {
    }

    public static GeneratedSecret generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // The 32 random bytes (256 bits) encode to 43 unpadded URL-safe Base64 characters, since
        // 256 / 6 rounds up to 43.
        String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // The delegating encoder prefixes the hash with its encoder id, by default {bcrypt}, which
        // is the form the configuration validator accepts.
        return new GeneratedSecret(secret, ENCODER.encode(secret));
    }

    public record GeneratedSecret(String secret, String hash) {

        @Override
        public String toString() {
            // Keeps both the plaintext and the hash out of logs and string concatenation.
            return "GeneratedSecret[redacted]";
        }
    }
}
