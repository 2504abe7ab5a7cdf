package com.albenex.pss.manager.logic.usbtransfer.ecms;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Generates the per-configuration secrets of an ECMS settings file (the keystore password).
 */
public class EcmsConfigGenerator {

    private static final int PASSWORD_BYTES = 24;

    private final SecureRandom random = new SecureRandom();

    /** A new random password for the client keystore, URL-safe base64 without padding. */
    public String generateKeystorePassword() {
        byte[] bytes = new byte[PASSWORD_BYTES];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
