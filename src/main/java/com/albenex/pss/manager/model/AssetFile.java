/*
 * Persisted file belonging to a VideoFile, holding its name, size, a content-okay flag and an
 * ordered list of FileDigest values. It is built either from plain values or from
 * AssetFileMetadata, whose digests are converted one by one. The find methods search that list by
 * digest type and creation stage.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.FileDigestMetadata;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

@Entity
public class AssetFile extends SerializableHibernateEntity implements FileSpaceObjectSubFile {
    private static final long serialVersionUID = -7907965337533176104L;

    private VideoFile videoFile;
    private String name;
    private long size;
    private boolean contentOkay;
    private List<FileDigest> digests;

    protected AssetFile() {

    }

    /**
     * contentOkay starts false here, whereas the metadata constructor sets it true.
     */
    public AssetFile(VideoFile videoFile, String name, long size) {
        this.videoFile = videoFile;
        this.name = name;
        this.size = size;
        this.digests = new ArrayList<>();
    }

    public AssetFile(VideoFile videoFile, AssetFileMetadata metadata) {
        this.videoFile = videoFile;
        this.name = metadata.getName();
        this.size = metadata.getSize();
        this.contentOkay = true;
        this.digests = new ArrayList<>();
        // Each metadata digest becomes a new FileDigest in the same order, and the idx order
        // column keeps that order when saved.
        for (FileDigestMetadata digestMetadata: metadata.getDigests()) {
            digests.add(new FileDigest(digestMetadata.getWhenCreated(), digestMetadata.getType(), digestMetadata.getDigest()));
        }
    }

    @NotNull
    @ManyToOne
    @JoinColumn(name = "video_file_id")
    public VideoFile getVideoFile() {
        return videoFile;
    }

    protected void setVideoFile(VideoFile videoFile) {
        this.videoFile = videoFile;
    }

    @NotNull
    @Column(length = 255)
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public boolean isContentOkay() {
        return contentOkay;
    }

    public void setContentOkay(boolean contentOkay) {
        this.contentOkay = contentOkay;
    }

    /**
     * Stored as an element collection in asset_file_digest, joined by asset_file_id, with the list
     * position saved in idx so that reloads return the digests in insertion order.
     */
    @ElementCollection
    @JoinTable(name = "asset_file_digest", joinColumns = @JoinColumn(name = "asset_file_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<FileDigest> getDigests() {
        return digests;
    }

    /**
     * Needs a non-null list: the public constructors create one, and the protected constructor
     * leaves it for the persistence layer to set.
     */
    public void addDigest(FileDigest digest) {
        digests.add(digest);
    }

    protected void setDigests(List<FileDigest> digests) {
        this.digests = digests;
    }

    public FileDigest findAssetFileDigest(Digest.DigestType type, FileDigest.WhenCreated whenCreated) {
        // Returns the first digest whose type and whenCreated both match by identity, or null when
        // none does; later duplicates are ignored.
        return digests.stream().filter(d -> (type == d.getDigestType()) && (whenCreated == d.getWhenCreated())).findFirst().orElse(null);
    }

    public Digest findDigest(Digest.DigestType digestType, FileDigest.WhenCreated whenCreated) {
        // Unwraps the Digest from the match and passes null through when nothing matches.
        FileDigest videoFileDigest = findAssetFileDigest(digestType, whenCreated);
        return videoFileDigest == null ? null : videoFileDigest.getDigest();
    }
}
