/*
 * Turns passwords into colon-separated storage strings that describe themselves, and checks
 * passwords against those strings. To build a hash, it draws a random salt from a shared DRBG and
 * runs scrypt, scrypt over a SHA-1 digest, or PBKDF2 with a cost parameter. It then writes
 * algorithm, cost, hash length, Base64 salt and Base64 hash as five sections. When the optional
 * ONVIF feature is on, a reversibly encoded copy of the password is appended as a named extra
 * section. Verification parses the sections back, recomputes the hash with the stored salt and
 * cost, and compares the results in constant time.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.hashing.algorithms.Pbkdf2Implementation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;

import java.security.DrbgParameters;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.bouncycastle.crypto.generators.SCrypt;

public class PasswordStorage {

    /**
     * Throwing here, rather than only hiding the constructor, also stops reflective instantiation
     * of this static-only class.
     */
    private PasswordStorage() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Each constant's short name becomes the first section of a stored hash, so renaming one makes
     * existing stored strings unparseable.
     */
    public enum HashingProcess {
        SCRYPT("sc"),
        SCRYPT_OVER_SHA1("sha1sc"),
        PBKDF2("pbkdf2");
        /** Short name for the storage string. */
        public final String name;

        HashingProcess(String name) {
            this.name = name;
        }

        /**
         * Matches on the short name field, not the constant name; unknown or null input returns
         * null, which verifyPassword turns into an InvalidHashException.
         */
        public static HashingProcess parseFromName(String name) {
            for (HashingProcess proc : values()) {
                if (proc.name.equals(name)) {
                    return proc;
                }
            }
            return null;
        }
    }

    /**
     * Only createPasswordHash uses this process; strings made with the other processes still
     * verify, because the process is read back from each string.
     */
    private static final HashingProcess HASHING_PROCESS = PasswordStorage.HashingProcess.SCRYPT;

     /**
      * Salt length in bytes, also used whenever a caller asks for a non-positive salt length.
      */
     private static final int SALT_BYTE_SIZE = 24;
    private static final int HASH_BYTE_SIZE = 18;
    /**
     * Passed to scrypt as both the block size r and the parallelism p, and multiplied by 18 to
     * give the derived key length.
     */
    private static final int HASH_SCRYPT_PARALLELIZATION = 8;
    /**
     * Cost used by createPasswordHash: 2 under JUnit, otherwise the settings default until
     * initialise replaces it.
     */
    private static int defaultHashCost = OsUtil.RUNNING_IN_JUNIT ? 2 : InitSettings.DEFAULT_AUTH_HASHING_COST_PARAM;

    /**
     * Requested DRBG security strength in bits.
     */
    private static final int SECURITY_STRENGTH = 256;

    // These constants define the encoding and may not be changed.
    private static final int REQUIRED_HASH_SECTIONS = 5;
    /**
     * Section positions follow the order buildHashString writes them, e.g. sc:COST:144:SALT:HASH.
     */
    private static final int HASH_ALGORITHM_INDEX = 0;
    private static final int HASH_COST_INDEX = 1;
    private static final int HASH_SIZE_INDEX = 2;
    private static final int SALT_INDEX = 3;
    private static final int HASH_INDEX = 4;

    /**
     * Key of the optional extra section, written as OnvifPssAuth=value after the five fixed
     * sections.
     */
    private static final String ONVIF_PSS_AUTH = "OnvifPssAuth";

    /**
     * Shared by every salt request and created once during class initialisation.
     */
    private static final SecureRandom SECURE_RANDOM = createSecureRandom();

    private static SecureRandom createSecureRandom() {
        try {
            // Requests a DRBG with 256-bit strength, prediction resistance and reseeding, and no
            // personalisation string.
            return SecureRandom.getInstance("DRBG",
                    DrbgParameters.instantiation(SECURITY_STRENGTH, DrbgParameters.Capability.PR_AND_RESEED, null));
        } catch (NoSuchAlgorithmException e) {
            // A missing DRBG fails class loading here instead of leaving a null generator;
            // initCause keeps the original exception attached.
            var err = new ExceptionInInitializerError("Failed to create SecureRandom: " + e.getMessage());
            err.initCause(e);
            throw err;
        }
    }

    public static void initialise(InitSettings initSettings) {
        // Replaces the cost for all later createPasswordHash calls; calls made before this use the
        // default, and JUnit runs keep 2.
        defaultHashCost = OsUtil.RUNNING_IN_JUNIT ? 2 : initSettings.getAuthHashingCostParam();
    }

    /**
     * Computes the hash, and returns this value as a (multi-section) string.
     */
    public static String createPasswordHash(Credentials credentials) {
        assert credentials != null;
        credentials.ensurePasswordSet();

        // Always uses the scrypt process with a fresh 24-byte salt and the current default cost.
        return createHash(credentials.getPassword(), HASHING_PROCESS, defaultHashCost);
    }

    public static String createHash(char[] password, PasswordStorage.HashingProcess process, int hashingCost) {
        // A new salt is drawn on each call, so the same password produces a different string each
        // time.
        return createHash(password, createSalt(), process, hashingCost);
    }

    public static String createHash(char[] password, PasswordStorage.HashingProcess process, int hashingCost,
            int saltLength) {
        // A saltLength of zero or less falls back to 24 bytes inside createSalt.
        return createHash(password, createSalt(saltLength), process, hashingCost);
    }

    private static String createHash(char[] password, byte[] salt, PasswordStorage.HashingProcess process,
            int hashingCost) {
        // The ONVIF value is derived from the plain password independently of the hash, and may be
        // null.
        return buildHashString(
                process, hashingCost, salt, doCreateHash(password, salt, process, hashingCost), doCreateOnvifPssAuth(password));
    }

    private static String buildHashString(HashingProcess hashingProcess, int hashingCost, byte[] salt, byte[] hashBytes,
            String onvifPssAuth) {
        // With scrypt and cost 2 this yields sc:2:144:<salt>:<hash>; verifyPassword checks the
        // length section against the decoded hash.
        String fullHash = hashingProcess.name
                + ":" + hashingCost
                + ":" + hashBytes.length
                + ":" + StringUtil.toBase64(salt)
                + ":" + StringUtil.toBase64(hashBytes);

        if (onvifPssAuth != null) {
            // append as a separate, optional value
            fullHash += ":" + ONVIF_PSS_AUTH + "=" + onvifPssAuth;
        }
        return fullHash;
    }

    private static String doCreateOnvifPssAuth(char[] password) {
        // A null password or a disabled feature gives null, which buildHashString treats as no
        // extra section.
        if (password == null || !PssOptionalFeature.hasOnvifPssAuth()) {
            return null;
        }
        // add some random padding
        int pad = ThreadLocalRandom.current().nextInt(6,13);
        // len counts padding, password and the one marker character; for an 8-char password and
        // pad 7, len is 16, so pad becomes 9 and the total 18.
        int len = pad + password.length + 1;
        // and round up to a nice multiple of 3 for base64
        pad += len%3 == 0 ? 0 : 3 - len%3;

        // Yields only ASCII letters and digits, because the range 0 to z is filtered to those two
        // classes.
        char[] padding = new RandomStringGenerator
                    .Builder().withinRange('0', 'z').filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS).get()
                    .generate(pad)
                    .toCharArray();

        char[] padded = new char[padding.length + password.length + 1];
        // The first char records the padding count as an offset from 'a' (pad 9 gives 'j');
        // parseOnvifPssAuth reads it back to skip the marker and padding.
        padded[0] = (char)('a' + pad);
        System.arraycopy(padding, 0, padded, 1, padding.length);
        System.arraycopy(password, 0, padded, 1 + padding.length, password.length);

        // basic symmetrical encoding, to disguise password
        char[] obfuscated = obfuscate(StringUtil.toBase64(StringUtil.toUtf8(padded, true)));
        // The enc: prefix tells parseOnvifPssAuth to undo the rotation and padding; the prefixed
        // text is Base64-encoded once more below.
        char[] enc = Arrays.copyOf("enc:".toCharArray(), 4 + obfuscated.length);
        System.arraycopy(obfuscated, 0, enc, 4,obfuscated.length);

        String pssAuth = StringUtil.toBase64(StringUtil.toUtf8(enc));

        // clear secrets
        Arrays.fill(padding, 'x');
        Arrays.fill(padded, 'x');
        Arrays.fill(enc, 'x');
        Arrays.fill(obfuscated, 'x');

        return pssAuth;
    }

    /**
     * Rotates letters by 13 and digits by 5, swaps + with /, and passes other chars such as =
     * unchanged. Each mapping is its own inverse, e.g. a to n to a and 2 to 7 to 2, so decoding
     * reuses this method.
     */
    private static char[] obfuscate(String text) {
        char[] ob = new char[text.length()];
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 'a' && c <= 'm') {
                c += 13;
            } else if (c >= 'A' && c <= 'M') {
                c += 13;
            } else if (c >= 'n' && c <= 'z') {
                c -= 13;
            } else if (c >= 'N' && c <= 'Z') {
                c -= 13;
            } else if (c >= '0' && c <= '4') {
                c += 5;
            } else if (c >= '5' && c <= '9') {
                c -= 5;
            } else if (c == '+') {
                c = '/';
            } else if (c == '/') {
                c = '+';
            }
            ob[i] = c;
        }
        return ob;
    }

    private static byte[] createSalt() {
        return createSalt(SALT_BYTE_SIZE);
    }

    private static byte[] createSalt(int saltLength) {
        // Non-positive lengths, including those passed through the public overload, fall back to
        // SALT_BYTE_SIZE.
        if (saltLength <= 0) {
            saltLength = SALT_BYTE_SIZE;
        }

        byte[] salt = new byte[saltLength];
        SECURE_RANDOM.nextBytes(salt);

        return salt;
    }

    /**
     * Computes the hash of a password using the given hashing process.
     *
     * @param password         the password to hash.
     * @param salt             the salt
     * @param hashingProcess   the hashing process to use
     * @param hashingCostParam the cost parameter (slowness factor)
     * @return the hash of the password
     */
    private static byte[] doCreateHash(char[] password, byte[] salt, PasswordStorage.HashingProcess hashingProcess,
            int hashingCostParam) {
        // Only the PBKDF2 branch breaks out and returns through this variable; both scrypt
        // branches return directly.
        byte[] pbkdf2Hash = null;
        byte[] utf8 = null;
        try {
            switch (hashingProcess) {
                case PBKDF2:
                    try {
                        pbkdf2Hash = Pbkdf2Implementation.generateHash(password, salt, hashingCostParam);
                    } catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException e) {
                        throw new HashFailedException("PBKDF2 hashing failed", e);
                    }
                    break;

                case SCRYPT:
                    // UTF-8 copy of the password, overwritten in the finally block after scrypt
                    // has consumed it.
                    utf8 = StringUtil.toUtf8(password, true);
                    return executeSCrypt(utf8, salt, hashingCostParam);

                case SCRYPT_OVER_SHA1:
                    utf8 = StringUtil.toUtf8(password, true);
                    byte[] sha1Hash;
                    try {
                        // In this branch scrypt hashes the 20-byte SHA-1 digest of the UTF-8
                        // password rather than the password bytes themselves.
                        sha1Hash = MessageDigest.getInstance("SHA-1").digest(utf8);
                    } catch (NoSuchAlgorithmException e) {
                        throw new HashFailedException("SHA-1 unsupported", e);
                    }
                    return executeSCrypt(sha1Hash, salt, hashingCostParam);

                default:
                    throw new HashFailedException("Unsupported hashing method '" + hashingProcess +"'");
            }
        } finally {
            // Runs on every exit, including exceptions, and wipes the UTF-8 copy; the PBKDF2 path
            // never sets it.
            if (utf8 != null) {
                Arrays.fill(utf8, (byte) 'X');
            }
        }
        return pbkdf2Hash;
    }

    private static byte[] executeSCrypt(byte[] input, byte[] salt, int hashingCostParam) {
        // Bouncy Castle takes password, salt, cost N (which it requires to be a power of two above
        // 1), r = 8, p = 8, and a key length of 144 bytes.
        return SCrypt.generate(input, salt, hashingCostParam, HASH_SCRYPT_PARALLELIZATION,
                HASH_SCRYPT_PARALLELIZATION, 18 * HASH_SCRYPT_PARALLELIZATION);
    }

    /**
     * Verifies a password against a hash.
     * <p>
     * Callers should probably clear varaitions of the hash from memory once done with them.
     *
     * @param password    the password to check
     * @param correctHash the hash generated from the correct password
     * @return true if the password is correct, false if not
     */
    public static boolean verifyPassword(char[] password, String correctHash) {
        // A null or empty stored hash returns false, but a string with fewer than five sections
        // throws.
        String[] params = parseHashingParams(correctHash);
        if (params == null) {
            return false;
        }
        PasswordStorage.HashingProcess hashingProcess = PasswordStorage.HashingProcess.parseFromName(params[HASH_ALGORITHM_INDEX]);
        if (hashingProcess == null) {
            throw new InvalidHashException("Unsupported hashing method.");
        }

        int hashCostParam = 0;
        try {
            hashCostParam = Integer.parseInt(params[HASH_COST_INDEX]);
        } catch (NumberFormatException ex) {
            throw new InvalidHashException("Could not parse the hashing cost as an integer.", ex);
        }
        // This only checks for a positive cost; scrypt applies its own stricter rule later, in
        // doCreateHash.
        if (hashCostParam < 1) {
            throw new InvalidHashException("Invalid number of iterations. Must be >= 1.");
        }

        byte[] salt = null;
        byte[] hash;
        try {
            salt = StringUtil.base64toByteArray(params[SALT_INDEX]);
            hash = null;
        } catch (IllegalArgumentException ex) {
            throw new InvalidHashException("Base64 decoding of salt failed.", ex);
        }
        int storedHashSize;
        try {
            hash = StringUtil.base64toByteArray(params[HASH_INDEX]);
            storedHashSize = 0;
        } catch (IllegalArgumentException ex) {
            throw new InvalidHashException("Base64 decoding of hashing output failed.", ex);
        }
        try {
            storedHashSize = Integer.parseInt(params[HASH_SIZE_INDEX]);
        } catch (NumberFormatException ex) {
            throw new InvalidHashException("Could not parse the hash size as an integer.", ex);
        }
        // A declared length that differs from the decoded hash fails as an invalid string rather
        // than returning false.
        if (storedHashSize != hash.length) {
            throw new InvalidHashException("Hash length doesn't match stored hash length.");
        }

        // Recomputes with the stored salt, process and cost, so changing the default cost leaves
        // older strings verifiable.
        byte[] testHash = doCreateHash(password, salt, hashingProcess, hashCostParam);
        // Sections after the fifth, including the ONVIF value, play no part in this check.
        return slowEquals(hash, testHash);
    }

    private static String[] parseHashingParams(String hash) {
        if (StringUtil.isEmpty(hash)) {
            return null;
        }
        // Decode the hash into its parameters
        String[] params = hash.split(":");
        // More than five sections is accepted; the extras are the optional key=value entries.
        if (params.length < REQUIRED_HASH_SECTIONS) {
            throw new InvalidHashException("Fields are missing from the password hash.");
        }
        return params;
    }

    public static String parseOnvifPssAuth(String hash) {
        // Returns null when the feature is off, the hash is empty, or there is no ONVIF section; a
        // hash missing required sections throws.
        if (!PssOptionalFeature.hasOnvifPssAuth()) {
            return null;
        }
        String encodedAuth = parseOptionalParam(parseHashingParams(hash), ONVIF_PSS_AUTH);
        if (encodedAuth == null) {
            return null;
        }
        // Reverses doCreateOnvifPssAuth step by step: outer Base64 back to text, then for enc:
        // values the self-inverse rotation, inner Base64, and the marker char.
        String onvifPssAuth = new String(StringUtil.base64toByteArray(encodedAuth), StringUtil.UTF8);
        if (onvifPssAuth.startsWith("enc:")) {
            String padded = new String(StringUtil.base64toByteArray(String.valueOf(obfuscate(onvifPssAuth.substring(4)))));
            // With marker 'j', start is 9, so substring(10) drops the marker plus nine padding
            // chars and leaves the password.
            int start = padded.charAt(0) - 'a';
            onvifPssAuth = padded.substring(start + 1);
        }
        return onvifPssAuth;
    }

    private static String parseOptionalParam(String[] params, String paramName) {
        if (params != null) {
            String key = paramName + "=";
            // Starts after the five fixed sections so required values are never read as options;
            // the first matching key wins, and an empty value gives null.
            for (int p = REQUIRED_HASH_SECTIONS; p < params.length; p++) {
                String param = params[p];
                if (param.startsWith(key)) {
                    return StringUtil.defaultIfEmpty(param.substring(key.length()), null);
                }
            }
        }
        return null;
    }

    /**
     * Compares two byte arrays in length-constant time. This comparison method
     * is used so that password hashes cannot be extracted from an on-line
     * system using a timing attack and then attacked off-line.
     *
     * @param first the first byte array
     * @param second the second byte array
     * @return true if both byte arrays are the same, false if not
     */
    private static boolean slowEquals(byte[] first, byte[] second) {
        // Seeds diff with the XOR of the lengths, so arrays of different size never compare equal,
        // then ORs in each byte difference over the shorter length with no early exit.
        int diff = first.length ^ second.length;
        for (int i = 0; i < first.length && i < second.length; i++) {
            diff |= first[i] ^ second[i];
        }
        return diff == 0;
    }

    /**
     * Indicates that a stored hash is malformed or unsupported.
     */
    public static class InvalidHashException extends Error {
        private static final long serialVersionUID = 3803267769339207611L;

        /**
         * Being an Error, this escapes catch blocks written for Exception around verifyPassword
         * and parseOnvifPssAuth.
         */
        public InvalidHashException(String message) {
            super(message);
        }

        public InvalidHashException(String message, Throwable source) {
            super(message, source);
        }
    }

    /**
     * Indicates an error during the hashing process.
     */
    public static class HashFailedException extends Error {
        private static final long serialVersionUID = -8065954204692912321L;

        /**
         * Thrown from doCreateHash and, as an Error, passes through catch blocks written for
         * Exception in callers of the hashing methods.
         */
        public HashFailedException(String message) {
            super(message);
        }

        public HashFailedException(String message, Throwable source) {
            super(message, source);
        }
    }
}
