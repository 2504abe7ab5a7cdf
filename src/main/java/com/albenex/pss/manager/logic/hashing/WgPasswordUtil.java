/*
 * Static helpers that turn a plaintext login password into a stored hash string, either an MD5 hex
 * digest or a PBKDF2 hash from PasswordStorage with fixed settings.
 */
package com.albenex.pss.manager.logic.hashing;

import com.albenex.pss.util.PasswordStorage;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashing functions for WatchGuard login passwords.
 */
public class WgPasswordUtil {

    private WgPasswordUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static String md5Hash(String password) {
        // Appends a fixed suffix before hashing, so the digest differs from a plain MD5 of the
        // password.
        return DigestUtils.md5Hex(password + "WatchGuard");
    }

    public static String pbkdf2Hash(String password) {
        // Uses the class constants below: 100000 iterations and a salt length of 16.
        return PasswordStorage.createHash(password.toCharArray(), PasswordStorage.HashingProcess.PBKDF2,
            PBKDF2_ITERATIONS, PBKDF2_SALT_LENGTH);
    }

    // PBKDF2
    private static final int PBKDF2_ITERATIONS = 100000;
    private static final int PBKDF2_SALT_LENGTH = 16;

}
