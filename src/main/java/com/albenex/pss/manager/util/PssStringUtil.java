package com.albenex.pss.manager.util;

import java.security.SecureRandom;

/**
 * String helpers of the manager.
 */
public class PssStringUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random key of the given length, made of characters of the alphabet, from a secure random source. */
    public static String createRandomKey(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
