package com.albenex.pss.manager.webserver.api;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a media session: the number that appears in media URLs, and the secret that proves
 * the caller owns it (null when the request carried none). In the media cookie both are written as
 * "number.secret".
 */
public class MediaSessionId implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final char SEPARATOR = '.';

    public final int number;
    public final String secret;

    public MediaSessionId(int number, String secret) {
        this.number = number;
        this.secret = secret;
    }

    /** The cookie form "number.secret". */
    public String getNumberAndSecret() {
        return number + String.valueOf(SEPARATOR) + (secret == null ? "" : secret);
    }

    /** Reads the cookie form; null when it is malformed. */
    public static MediaSessionId fromNumberAndSecret(String value) {
        if (value == null) {
            return null;
        }
        int separator = value.indexOf(SEPARATOR);
        if (separator <= 0) {
            return null;
        }
        try {
            int number = Integer.parseInt(value.substring(0, separator));
            String secret = value.substring(separator + 1);
            return new MediaSessionId(number, secret.isEmpty() ? null : secret);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaSessionId)) return false;
        MediaSessionId that = (MediaSessionId) o;
        return number == that.number && Objects.equals(secret, that.secret);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, secret);
    }

    @Override
    public String toString() {
        // The secret is left out so it does not end up in logs.
        return "MediaSession#" + number;
    }
}
