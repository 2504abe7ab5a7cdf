/*
 * Holds a digest's bytes, its DigestType and its WhenCreated value, taken from a FileDigest when
 * constructed and exposed only through getters.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;

public class VideoFileDigestMetadata {
    
    private byte[] digest;
    private Digest.DigestType type;
    private FileDigest.WhenCreated whenCreated;
    
    /**
     * This constructor leaves every field null; being protected, only subclasses and same-package
     * code can call it.
     */
    protected VideoFileDigestMetadata() {}
    
    public VideoFileDigestMetadata(FileDigest videoFileDigest) {
        this.digest = videoFileDigest.getDigestBytes();
        this.type = videoFileDigest.getDigestType();
        this.whenCreated = videoFileDigest.getWhenCreated();
    }
    
    public byte[] getDigest() {
        return digest;
    }
    
    public Digest.DigestType getType() {
        return type;
    }
    
    public FileDigest.WhenCreated getWhenCreated() {
        return whenCreated;
    }
}
