package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.Date;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A storage area for one category of content (footage, exports, reports ...): a path within its
 * file container, the most bytes it may hold, the allocation unit, and whether it is active,
 * read-only, being evacuated or deleted. Its content may be encrypted with its own key.
 */
@Entity
@Table(name = "file_space")
public class FileSpace extends SerializableReplicatableHibernateEntity implements Comparable<FileSpace> {
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private Filesystem.FileSpaceCategory category;
    private long maxBytes;
    private long clusterSize = 1;
    private boolean active = true;
    private boolean readOnly;
    private boolean evacuate;
    private boolean upgradeRequired;
    private String properties = "";
    private int randomId;
    private FileContainer fileContainer;
    private FileSpaceEncryptionKey encryptionKey;
    private Basestation basestation;
    private Date deletionTimeStamp;

    protected FileSpace() {
    }

    public FileSpace(String path, Filesystem.FileSpaceCategory category, String name, long maxBytes,
            FileContainer fileContainer, Basestation basestation) {
        this.path = path;
        this.category = category;
        this.name = name;
        this.maxBytes = maxBytes;
        this.fileContainer = fileContainer;
        this.basestation = basestation;
    }

    /**
     * A new active file space of the category at the path, named after the category.
     */
    public static FileSpace createDefault(Filesystem.FileSpaceCategory category, String path, long maxBytes) {
        return new FileSpace(path, category, category.name().toLowerCase(), maxBytes, null, null);
    }

    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The path of the file space root within its file container.
     */
    @JdbcTypeCode(Types.CLOB)
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Column(nullable = false)
    public Filesystem.FileSpaceCategory getCategory() {
        return category;
    }

    public void setCategory(Filesystem.FileSpaceCategory category) {
        this.category = category;
    }

    public long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * The allocation unit of the storage, in bytes; every file takes a whole number of them.
     */
    public long getClusterSize() {
        return clusterSize;
    }

    public void setClusterSize(long clusterSize) {
        this.clusterSize = clusterSize;
    }

    /**
     * The bytes a file of the given size takes: its size rounded up to whole clusters.
     */
    @Transient
    public long getSpaceConsumedByFile(long fileSize) {
        long cluster = Math.max(1, clusterSize);
        return ((fileSize + cluster - 1) / cluster) * cluster;
    }

    /**
     * True when new content may be placed in the file space.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * True while the content is being moved out of this file space.
     */
    public boolean isEvacuate() {
        return evacuate;
    }

    public void setEvacuate(boolean evacuate) {
        this.evacuate = evacuate;
    }

    /**
     * True when the layout on disk is an old one that must be upgraded before use.
     */
    public boolean isUpgradeRequired() {
        return upgradeRequired;
    }

    public void setUpgradeRequired(boolean upgradeRequired) {
        this.upgradeRequired = upgradeRequired;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public int getRandomId() {
        return randomId;
    }

    public void setRandomId(int randomId) {
        this.randomId = randomId;
    }

    @ManyToOne
    @JoinColumn(name = "file_container_id")
    public FileContainer getFileContainer() {
        return fileContainer;
    }

    public void setFileContainer(FileContainer fileContainer) {
        this.fileContainer = fileContainer;
    }

    @Type(FileSpaceEncryptionKey.FileSpaceEncryptionKeyUserType.class)
    @Column(name = "encryption_key")
    public FileSpaceEncryptionKey getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(FileSpaceEncryptionKey encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The server the file space belongs to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "basestation_id")
    public Basestation getBasestation() {
        return basestation;
    }

    public void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp) {
        this.deletionTimeStamp = deletionTimeStamp;
    }

    @Transient
    public boolean isDeleted() {
        return deletionTimeStamp != null;
    }

    /**
     * Copies the editable settings of the updated file space into this one and lists what
     * changed. Deletion only goes forward: a deleted file space is not undeleted here.
     */
    public Changes update(FileSpace updated) {
        Changes changes = new Changes();
        if (!StringUtil.areEqual(name, updated.name)) {
            changes.add("name", name, updated.name);
            name = updated.name;
        }
        if (!StringUtil.areEqual(path, updated.path)) {
            changes.add("path", path, updated.path);
            path = updated.path;
        }
        if (maxBytes != updated.maxBytes) {
            changes.add("maxBytes", maxBytes, updated.maxBytes);
            maxBytes = updated.maxBytes;
        }
        if (active != updated.active) {
            changes.add("active", active, updated.active);
            active = updated.active;
        }
        if (readOnly != updated.readOnly) {
            changes.add("readOnly", readOnly, updated.readOnly);
            readOnly = updated.readOnly;
        }
        if (evacuate != updated.evacuate) {
            changes.add("evacuate", evacuate, updated.evacuate);
            evacuate = updated.evacuate;
        }
        if (!StringUtil.areEqual(properties, updated.properties)) {
            changes.add("properties", properties, updated.properties);
            properties = updated.properties;
        }
        if (!Objects.equals(fileContainer, updated.fileContainer) && updated.fileContainer != null) {
            changes.add("fileContainer", fileContainer == null ? null : fileContainer.getName(), updated.fileContainer.getName());
            fileContainer = updated.fileContainer;
        }
        if (updated.isDeleted() && !isDeleted()) {
            changes.add("deletionTime", deletionTimeStamp, updated.deletionTimeStamp);
            deletionTimeStamp = updated.deletionTimeStamp;
        }
        return changes;
    }

    /**
     * Orders by category, then by id (file spaces not yet saved first), then by path.
     */
    @Override
    public int compareTo(FileSpace o) {
        int rank = ObjectUtil.compare(category, o.category);
        if (rank == 0) {
            rank = ObjectUtil.compare(getId(), o.getId());
        }
        if (rank == 0) {
            rank = ObjectUtil.compare(path, o.path);
        }
        return rank;
    }

    @Override
    public String toString() {
        return "FileSpace[" + getId() + ", " + category + ", " + path + "]";
    }
}
