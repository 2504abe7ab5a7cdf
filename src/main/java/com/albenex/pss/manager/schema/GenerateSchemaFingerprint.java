package com.albenex.pss.manager.schema;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Computes the fingerprint of a schema from its DDL lines: the MD5 digest, in lower-case hex, of
 * the lines joined by newlines. Equal DDL gives an equal fingerprint.
 */
public class GenerateSchemaFingerprint {

    private GenerateSchemaFingerprint() {
    }

    public static String getSchemaFingerprint(List<String> ddl) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(String.join("\n", ddl).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
