package com.albenex.pss.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.albenex.pss.manager.webserver.api.dto.ApiKeyAdto;
import com.google.gson.Gson;

/**
 * Packs an API key and its secret for hand-over to a client as a short passcode plus a data
 * blob: the data can be opened only with the passcode, so the two may travel separately.
 * <p>
 * Format: the passcode is 8 random digits; the data is
 * the Base64 of salt (16 bytes), IV (12 bytes) and the AES-256-GCM encryption of the JSON
 * {@code {"name", "key", "secret"}}, under a key derived from the passcode with
 * PBKDF2WithHmacSHA256 (100000 rounds).
 */
public final class ApiKeyUtil {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PASSCODE_DIGITS = 8;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int KDF_ROUNDS = 100_000;

    private ApiKeyUtil() {
    }

    /** A key that cannot be packed (no key or secret, or the crypto failed). */
    public static class ApiKeyException extends Exception {
        private static final long serialVersionUID = 1L;

        public ApiKeyException(String message) {
            super(message);
        }

        public ApiKeyException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The passcode to give the user and the data it opens. */
    public static class ApiKeyPasscodeAdto {
        public String passcode;
        public String data;

        public ApiKeyPasscodeAdto() {
        }

        public ApiKeyPasscodeAdto(String passcode, String data) {
            this.passcode = passcode;
            this.data = data;
        }
    }

    /**
     * Packs the key (its name, key and secret) under a new random passcode.
     */
    public static ApiKeyPasscodeAdto passcodeFromApiKey(ApiKeyAdto apiKey) throws ApiKeyException {
        if (apiKey == null || StringUtil.isEmpty(apiKey.key) || StringUtil.isEmpty(apiKey.secret)) {
            throw new ApiKeyException("The API key has no key or no secret");
        }
        StringBuilder passcode = new StringBuilder();
        for (int i = 0; i < PASSCODE_DIGITS; i++) {
            passcode.append(RANDOM.nextInt(10));
        }
        Map<String, String> content = new LinkedHashMap<>();
        content.put("name", apiKey.name);
        content.put("key", apiKey.key);
        content.put("secret", apiKey.secret);
        byte[] plain = new Gson().toJson(content).getBytes(StandardCharsets.UTF_8);

        byte[] salt = new byte[SALT_BYTES];
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] keyBytes = factory.generateSecret(new PBEKeySpec(passcode.toString().toCharArray(), salt, KDF_ROUNDS, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain);
            ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + sealed.length);
            out.put(salt).put(iv).put(sealed);
            return new ApiKeyPasscodeAdto(passcode.toString(), Base64.getEncoder().encodeToString(out.array()));
        } catch (GeneralSecurityException e) {
            throw new ApiKeyException("Cannot encrypt the API key", e);
        }
    }
}
