package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.model.Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Computes digests of files, streams and byte arrays, and converts digests to and from hex text.
 */
public final class DigestController {

    /** The digest taken of footage and exports. */
    public static final Digest.DigestType DEFAULT_DIGEST_TYPE = Digest.DigestType.SHA_256;

    /** The digest types to check, strongest first. */
    public static final Digest.DigestType[] DIGESTS_BY_PREFERENCE = {
            Digest.DigestType.SHA_256, Digest.DigestType.SHA_1, Digest.DigestType.MD5 };

    private static final int BUFFER_SIZE = 64 * 1024;

    private DigestController() {
    }

    /**
     * A new MessageDigest for the type. Only the hash algorithms (not JWS_WRAPPER) have one.
     */
    public static MessageDigest createDigester(Digest.DigestType type) {
        try {
            return MessageDigest.getInstance(type.getDefaultName());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("No digest algorithm for " + type, e);
        }
    }

    /**
     * The digests of the stream's remaining content, one per type, in the order given. The stream
     * is read to its end but not closed.
     */
    public static List<Digest> createDigestData(InputStream in, Digest.DigestType... types) throws IOException {
        List<MessageDigest> digesters = new ArrayList<>(types.length);
        for (Digest.DigestType type : types) {
            digesters.add(createDigester(type));
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            for (MessageDigest md : digesters) {
                md.update(buffer, 0, n);
            }
        }
        List<Digest> ret = new ArrayList<>(types.length);
        for (int i = 0; i < types.length; i++) {
            ret.add(new Digest(types[i], digesters.get(i).digest()));
        }
        return ret;
    }

    /**
     * The digests of the file, one per type, in the order given.
     */
    public static List<Digest> createDigestData(File file, Digest.DigestType... types) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return createDigestData(in, types);
        }
    }

    /**
     * The SHA-1 of the file as lower-case hex.
     */
    public static String createSha1Digest(File file) throws IOException {
        return toHexString(createDigestData(file, Digest.DigestType.SHA_1).get(0).digest);
    }

    /**
     * The SHA-256 of the file as lower-case hex.
     */
    public static String createSha256Digest(File file) throws IOException {
        return toHexString(createDigestData(file, Digest.DigestType.SHA_256).get(0).digest);
    }

    /**
     * The SHA-256 of the bytes as lower-case hex.
     */
    public static String createSha256Digest(byte[] data) {
        return toHexString(createDigester(Digest.DigestType.SHA_256).digest(data));
    }

    /**
     * The digest type named by its usual name ("SHA-256") or its constant name ("SHA_256"),
     * ignoring case; null if it is neither.
     */
    public static Digest.DigestType parseDigestType(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (Digest.DigestType type : Digest.DigestType.values()) {
            if (type.getDefaultName().equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }

    public static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The bytes written as hex; null for null. Text that is not hex throws an Error, which callers catch.
     */
    public static byte[] toByteArray(String hex) {
        try {
            return (hex == null) ? null : HexFormat.of().parseHex(hex.trim());
        } catch (IllegalArgumentException e) {
            throw new Error("not a hex digest: " + hex, e);
        }
    }
}
