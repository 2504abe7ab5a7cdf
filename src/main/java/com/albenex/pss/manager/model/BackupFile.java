/*
 * Persistent record of one backup file kept in a file space: its name, kind, creation time, the
 * file space it was allocated in, its size and whether it was finished. As a FileSpaceObject it
 * always reports the BACKUPS category, a single file rather than a directory, and its name as its
 * path. The file-space code fills in the space and size together through setFileSpaceAllocation. A
 * new instance starts incomplete with its creation time set to the moment of construction;
 * isFileSpaceObjectComplete reports the same persisted flag as isComplete, as a non-persisted
 * view.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class BackupFile extends HibernateEntity implements FileSpaceObject
{
    public enum BackupFileType
    {
        POSTGRES_DATABASE,
        INCIDENT_FILE_LIST,
        ECMS_POSTGRES_DATABASE
    }

    private String name;
    private BackupFileType backupFileType;
    private Date creationTimeStamp;
    private FileSpace fileSpace;
    private Long size;
    private boolean complete;

    /**
     * No-argument constructor for JPA only; it leaves the name, type and timestamp null.
     */
    protected BackupFile() {}

    public BackupFile(String name, BackupFileType backupFileType)
    {
        this.name = name;
        this.backupFileType = backupFileType;
        // The timestamp is taken when the object is built, not when it is saved, so it reflects
        // the start of the backup attempt.
        this.creationTimeStamp = DateUtil.getNow();
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName()
    {
        return name;
    }
    protected void setName(String name)
    {
        this.name = name;
    }

    @NotNull
    public BackupFileType getBackupFileType()
    {
        return backupFileType;
    }
    protected void setBackupFileType(BackupFileType backupFileType)
    {
        this.backupFileType = backupFileType;
    }

    public boolean isComplete()
    {
        return complete;
    }
    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    @Transient
    @Override
    public boolean isFileSpaceObjectComplete()
    {
        return this.complete;
    }

    @NotNull
    public Date getCreationTimeStamp()
    {
        return creationTimeStamp;
    }
    public void setCreationTimeStamp(Date creationTimeStamp)
    {
        this.creationTimeStamp = creationTimeStamp;
    }

    /**
     * Nullable and loaded lazily: a record exists before space is allocated, and the FileSpace row
     * is read only when first accessed.
     */
    @Override
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="file_space_id", nullable=true)
    public FileSpace getFileSpace()
    {
        return fileSpace;
    }
    protected void setFileSpace(FileSpace fileSpace)
    {
        this.fileSpace = fileSpace;
    }

    @Override
    public Long getSize()
    {
        return size;
    }
    protected void setSize(Long size)
    {
        this.size = size;
    }

    @Transient
    @Override
    public Filesystem.FileSpaceCategory getFileSpaceCategory()
    {
        return Filesystem.FileSpaceCategory.BACKUPS;
    }
    /**
     * Space and size are always set together here, keeping the allocation consistent for the
     * file-space accounting.
     */
    @Transient
    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size)
    {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    @Transient
    @Override
    public boolean isStoredAsDirectory()
    {
        return false;
    }

    /**
     * The stored name is used unchanged as the path.
     */
    @Transient
    @Override
    public String getPath()
    {
        return name;
    }

    @Transient
    @Override
    public FileSpaceObjectType getFileSpaceObjectType()
    {
        return FileSpaceObjectType.BACKUP_FILE;
    }
}
