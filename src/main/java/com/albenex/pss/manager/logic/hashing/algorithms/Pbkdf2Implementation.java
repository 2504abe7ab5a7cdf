/*
 * Derives a 32-byte key from a password with PBKDF2 over HMAC-SHA-256 using the Bouncy Castle
 * provider, which a static initializer registers with the JCA if it is not already present.
 */
package com.albenex.pss.manager.logic.hashing.algorithms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This utility generates PBKDF2 hashes with HMAC-SHA-256 for the given number of iterations, and returns the resultant
 * 256-bit hash value as a byte array.
 */
public class Pbkdf2Implementation {
    private Pbkdf2Implementation() {
        throw new IllegalStateException("Utility class");
    }

    private static final String BC_PROVIDER = "BC";

    static {
        // Registering only when absent avoids adding a duplicate provider, and without
        // registration the getInstance call by the "BC" name would throw NoSuchProviderException.
        if (Security.getProvider(BC_PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 8 * 32 = 256 bits, so getEncoded returns 32 bytes.
     */
    private static final int DERIVED_KEY_LENGTH_BITS = 8 * 32;

    public static byte[] generateHash(char[] input, byte[] salt, int hashingIterations)
        throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        PBEKeySpec spec = new PBEKeySpec(input, salt, hashingIterations, DERIVED_KEY_LENGTH_BITS);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WITHHMACSHA256", BC_PROVIDER);
        try {
            return skf.generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's own copy of the password even if derivation throws; the caller's
            // input array is left untouched.
            spec.clearPassword();
        }
    }

}
