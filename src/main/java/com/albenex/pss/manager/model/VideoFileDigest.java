/*
 * Persists one digest of a video file as a Hibernate entity: when it was taken (at download, at
 * recording, or at download of the original), the digest algorithm type and the raw digest bytes.
 * It can be built from separate values or from a Digest, and getDigest rebuilds a Digest from the
 * stored fields. The table is indexed on video_file_id.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "video_file_digest", indexes = {
    @Index(name = "video_file_digest_video_file_id", columnList = "video_file_id")
})
public class VideoFileDigest extends SerializableReplicatableHibernateEntity {

    public static enum WhenCreated {
        DOWNLOAD,
        WHEN_RECORDED,
        DOWNLOAD_ORIGINAL
    }

    private WhenCreated whenCreated;
    private Digest.DigestType digestType;
    private byte[] digestBytes;

    private static final long serialVersionUID = 1122566389295134522L;

    protected VideoFileDigest() {
        // Required by Hibernate.
    }

    public VideoFileDigest(final WhenCreated whenCreated, final Digest.DigestType digestType, final byte[] digestBytes) {
        this.whenCreated = whenCreated;
        this.digestType = digestType;
        this.digestBytes = digestBytes;
    }

    // Stores the Digest's own byte array reference rather than a copy, so later changes to that
    // array show up here.
    public VideoFileDigest(final WhenCreated whenCreated, final Digest digest) {
        this.whenCreated = whenCreated;
        this.digestType = digest.type;
        this.digestBytes = digest.digest;
    }

    public WhenCreated getWhenCreated() {
        return whenCreated;
    }

    @NotNull
    public Digest.DigestType getDigestType() {
        return digestType;
    }

    @NotNull
    public byte[] getDigestBytes() {
        return digestBytes;
    }

    public void setWhenCreated(WhenCreated whenCreated) {
        this.whenCreated = whenCreated;
    }

    public void setDigestType(Digest.DigestType digestType) {
        this.digestType = digestType;
    }

    public void setDigestBytes(byte[] digestBytes) {
        this.digestBytes = digestBytes;
    }

    // Transient keeps Hibernate from mapping this derived getter as a column; each call builds a
    // new Digest from the current fields.
    @Transient
    public Digest getDigest() {
        return new Digest(digestType, digestBytes);
    }

}
