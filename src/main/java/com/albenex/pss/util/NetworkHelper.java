package com.albenex.pss.util;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/**
 * Network helpers: checking header values echoed back to browsers, and SSIDs that differ only
 * in the kind of apostrophe.
 */
public class NetworkHelper {

    /** A comma separated list of HTTP header names. */
    private static final Pattern HEADER_LIST = Pattern.compile("[A-Za-z0-9!#$%&'*+.^_`|~-]+(\\s*,\\s*[A-Za-z0-9!#$%&'*+.^_`|~-]+)*");

    /** UTF-8 of the right single quotation mark (U+2019), which some phones put in SSIDs. */
    private static final byte[] TYPOGRAPHIC_APOSTROPHE = {(byte) 0xE2, (byte) 0x80, (byte) 0x99};

    /**
     * The value if it is a list of header names (as sent in Access-Control-Request-Headers), so
     * that it can be echoed back safely; null otherwise.
     */
    public static String validateHeader(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        return HEADER_LIST.matcher(v).matches() ? v : null;
    }

    /** The SSID bytes with every typographic apostrophe replaced by a plain one ('). */
    public static byte[] normalizeSsidApostrophes(byte[] ssid) {
        if (ssid == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(ssid.length);
        for (int i = 0; i < ssid.length; i++) {
            if (i + 2 < ssid.length && ssid[i] == TYPOGRAPHIC_APOSTROPHE[0] && ssid[i + 1] == TYPOGRAPHIC_APOSTROPHE[1]
                    && ssid[i + 2] == TYPOGRAPHIC_APOSTROPHE[2]) {
                out.write('\'');
                i += 2;
            } else {
                out.write(ssid[i]);
            }
        }
        return out.toByteArray();
    }
}
