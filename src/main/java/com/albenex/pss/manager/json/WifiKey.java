/*
 * Holds a key type and key text, with the text marked @JsonRedact, and supplies static checks
 * chosen by WifiSecurity before a key is accepted. validate dispatches on the security mode, and
 * each failure is thrown as a WifiKeyParseException subclass whose getRequiredFormat gives a
 * format description for the caller.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Immutable wifi key.
 * <p>
 * WPA-PBKDF2 passphrases must be 8-63 printable ASCII characters.
 */
public class WifiKey implements Serializable {

    private static final long serialVersionUID = -935333635010921945L;

    private WifiKeyType type;
    @JsonRedact
    private String text;

    /**
     * Leaves both type and text null.
     */
    protected WifiKey() {

    }

    public WifiKey(WifiKeyType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public String toString() {
        // The output contains the key text itself, joined to the type by a colon.
        return type + ":" + text;
    }

    public WifiKeyType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public static void validate(WifiSecurity security, String text, String identity) throws WifiKeyParseException {
        // A null security throws NullPointerException from the switch; modes other than the three
        // below pass without any check.
        switch (security) {
            case wpa_psk:
            case wpa2_psk:
                validatePbkdf2Passphrase(text);
                break;
            case wpa2_peap_mschapv2:
                // For PEAP the text argument is the password, and the identity is checked first,
                // so a bad identity is reported even if the password is also bad.
                validateEapCredentials(identity, text);
                break;
            default:
                // no validation needed for other security types
                break;
        }
    }

    private static void validatePbkdf2Passphrase(String text) throws Pbkdf2PassphraseParseException {
        // Length is counted in chars: a 7-character passphrase fails, 8 and 63 pass, 64 fails;
        // null always fails.
        if (text == null || text.length() < 8 || text.length() > 63 || !StringUtil.isPrintableAscii(text)) {
            throw new Pbkdf2PassphraseParseException();
        }
    }

    public static boolean validateIdentity(String identity) {
        // Only ASCII is allowed, so the byte count equals the character count: up to 255
        // characters, and an empty string passes.
        return identity != null && StringUtil.isAscii(identity) && identity.getBytes(StandardCharsets.UTF_8).length < 256;
    }

    public static boolean validatePassword(String password) {
        // Any characters are allowed but counted as UTF-8 bytes, e.g. 128 two-byte characters make
        // 256 bytes and are rejected; an empty string passes.
        return password != null && password.getBytes(StandardCharsets.UTF_8).length < 256;
    }

    private static void validateEapCredentials(String identity, String password) throws WifiKeyParseException {
        if (!validateIdentity(identity)) {
            // Anonymous subclasses supply the format text without separate named exception
            // classes.
            throw new WifiKeyParseException(){
                @Override
                public String getRequiredFormat() {
                    return "0-255 ASCII characters";
                }
            };
        }
        if (!validatePassword(password)) {
            throw new WifiKeyParseException(){
                @Override
                public String getRequiredFormat() {
                    return "0-255 bytes";
                }
            };
        }
    }

    public static abstract class WifiKeyParseException extends Exception {

        private static final long serialVersionUID = 1L;

        public abstract String getRequiredFormat();
    }

    public static class Pbkdf2PassphraseParseException extends WifiKeyParseException {

        private static final long serialVersionUID = 1L;

        @Override
        public String getRequiredFormat() {
            return "8-63 ASCII characters";
        }
    }

}
