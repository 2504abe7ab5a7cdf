package com.albenex.pss.manager.model;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A digest kept for a stored file, tagged with the point at which it was taken: on download, when
 * recorded, of the original download, of the signature wrapper, or as reported by the device.
 */
@Embeddable
public class FileDigest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * When a digest was taken. Stored by ordinal, so the order must not change.
     */
    public enum WhenCreated {
        DOWNLOAD,
        WHEN_RECORDED_LOCAL,
        DOWNLOAD_ORIGINAL,
        DOWNLOAD_SIGNATURE,
        FROM_DEVICE
    }

    private WhenCreated whenCreated;
    private Digest.DigestType digestType;
    private byte[] digestBytes;

    protected FileDigest() {
    }

    public FileDigest(WhenCreated whenCreated, Digest.DigestType digestType, byte[] digestBytes) {
        this.whenCreated = whenCreated;
        this.digestType = digestType;
        this.digestBytes = digestBytes;
    }

    public FileDigest(WhenCreated whenCreated, Digest digest) {
        this(whenCreated, digest.type, digest.digest);
    }

    @Column(nullable = false)
    public WhenCreated getWhenCreated() {
        return whenCreated;
    }

    protected void setWhenCreated(WhenCreated whenCreated) {
        this.whenCreated = whenCreated;
    }

    @Column(nullable = false)
    public Digest.DigestType getDigestType() {
        return digestType;
    }

    protected void setDigestType(Digest.DigestType digestType) {
        this.digestType = digestType;
    }

    @Column(nullable = false)
    public byte[] getDigestBytes() {
        return digestBytes;
    }

    protected void setDigestBytes(byte[] digestBytes) {
        this.digestBytes = digestBytes;
    }

    @Transient
    public Digest getDigest() {
        return new Digest(digestType, digestBytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileDigest that && whenCreated == that.whenCreated && digestType == that.digestType
                && Arrays.equals(digestBytes, that.digestBytes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(whenCreated, digestType, Arrays.hashCode(digestBytes));
    }
}
