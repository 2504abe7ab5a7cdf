package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

/**
 * A digest (hash) of some content: the algorithm and the digest bytes.
 */
public class Digest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The digest algorithms in use. Stored by ordinal, so the order must not change. JWS_WRAPPER is
     * the digest carried in a recording's JWS signature wrapper.
     */
    public enum DigestType {
        MD5("MD5"),
        SHA_1("SHA-1"),
        SHA_256("SHA-256"),
        JWS_WRAPPER("JWS");

        private final String defaultName;

        DigestType(String defaultName) {
            this.defaultName = defaultName;
        }

        /**
         * The usual name of the algorithm, as the Java security providers know it.
         */
        public String getDefaultName() {
            return defaultName;
        }
    }

    public final DigestType type;
    public final byte[] digest;

    public Digest(DigestType type, byte[] digest) {
        this.type = type;
        this.digest = digest;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Digest that && type == that.type && Arrays.equals(digest, that.digest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, Arrays.hashCode(digest));
    }

    @Override
    public String toString() {
        return type.getDefaultName() + ":" + (digest == null ? "" : HexFormat.of().formatHex(digest));
    }
}
