/*
 * Hibernate entity for a stored transcript file that plugs into the file-space model as a single,
 * non-directory FOOTAGE object of type TRANSCRIPT_FILE. Its storage path is computed, not
 * persisted: getPath joins "transcripts", a two-level directory pair derived from the name's hash,
 * and the name itself. The file space and size can be written together through
 * setFileSpaceAllocation. A deletion timestamp is kept alongside the required last-modified time.
 */
package com.albenex.pss.manager.model.transcription;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.FileSpaceObjectType;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

/**
 * Names are unique, and because the path depends only on the name, each row maps to a distinct
 * path.
 */
@Entity
@Table(
        uniqueConstraints = {
                @UniqueConstraint(
                        columnNames = "name"
                )
        }
)
public class TranscriptFile extends SerializableHibernateEntity implements FileSpaceObject {

    private static final long serialVersionUID = 7788112845757937537L;

    public static final String TRANSCRIPTS_STORAGE_DIR = "transcripts";

    // Limited to 255 characters and unique; it also forms the last path segment.
    private String name;
    private FileSpace fileSpace;
    private Long size;
    private Date lastModifiedTimeStamp;
    private Date deletionTimeStamp;

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return false;
    }

    /**
     * Returns a string of the form ab/cd. It is based on the file name (and is, therefore, deterministic).
     */
    @Transient
    public String getIntermediateDirName() {
        // Takes four 4-bit groups of the hash starting at bits 0, 5, 10 and 15 and maps each to
        // 'a'..'p', giving 256 first-level and 65536 leaf directories; the mask keeps negative
        // hashes in range. For the name "a" the hash is 97, the groups are 1, 3, 0 and 0, and the
        // result is "bd/aa". A null name throws NullPointerException.
        int h = name.hashCode();
        char[] c = new char[] { (char) ('a' + (h & 0xF)),
                (char) ('a' + ((h >> 5) & 0xF)), (char) ('a' + ((h >> 10) & 0xF)),
                (char) ('a' + ((h >> 15) & 0xF)), };
        String chars = new String(c);
        return chars.substring(0, 2) + '/' + chars.substring(2);
    }

    @Transient
    String getBasePath() {
        return TRANSCRIPTS_STORAGE_DIR + '/' + getIntermediateDirName();
    }

    @Override
    @Transient
    public String getPath() {
        // For the name "a" this yields transcripts/bd/aa/a.
        return getBasePath() + "/" + getName();
    }

    @NotNull
    @Column(length = 255)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        return false;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.TRANSCRIPT_FILE;
    }

    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.FOOTAGE;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id", nullable = true)
    @Override
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    public void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    @Override
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp) {
        this.deletionTimeStamp = deletionTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @NotNull
    public Date getLastModifiedTimeStamp() {
        return lastModifiedTimeStamp;
    }

    public void setLastModifiedTimeStamp(Date lastModifiedTimeStamp) {
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    @Override
    @Transient
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        // Writes both fields in one call, bypassing the individual setters; either argument may be
        // null.
        this.fileSpace = fileSpace;
        this.size = size;
    }

}
