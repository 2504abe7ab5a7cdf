package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.util.StringUtil;

/**
 * Web API JSON for a digest of a media file: its algorithm, the hex digest, and when it was taken.
 * Devices send the same form with a pushed upload.
 */
public class DigestAdto {

    /** Digest algorithms a device or the server may use. */
    public enum DigestType {
        SHA_256,
        MD5
    }

    public DigestType type;
    /** The digest as hex. */
    public String digest;
    public FileDigest.WhenCreated whenCreated;
    /** True when some digest of the file was taken of the original before conversion. */
    public boolean hasConvertedDigest;

    public DigestAdto() {
    }

    public DigestAdto(FileDigest fileDigest, boolean hasConvertedDigest) {
        this.type = fileDigest.getDigestType() == null ? null : DigestType.valueOf(fileDigest.getDigestType().name());
        this.digest = fileDigest.getDigestBytes() == null ? null : StringUtil.toHex(fileDigest.getDigestBytes());
        this.whenCreated = fileDigest.getWhenCreated();
        this.hasConvertedDigest = hasConvertedDigest;
    }
}
