package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * A file that came from a device and is kept in a file space: footage (VideoFile) or another file
 * such as a device log (DeviceAuxFile). Holds the device, the file name, the file space allocation,
 * whether the content is complete, and when it was downloaded and deleted.
 */
@MappedSuperclass
public abstract class DeviceFile extends SerializableReplicatableHibernateEntity implements FileSpaceObject {
    private static final long serialVersionUID = 1L;

    private Device device;
    private String name;
    private FileSpace fileSpace;
    private Long size;
    private boolean contentOkay;
    private Date downloadTimeStamp;
    private Date deletionTimeStamp;
    private DeviceFileDeletionInfo deletionInfo;

    protected DeviceFile() {
    }

    protected DeviceFile(Device device, String name) {
        this.device = device;
        this.name = name;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_id")
    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Column(length = 255)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_space_id")
    public FileSpace getFileSpace() {
        return fileSpace;
    }

    protected void setFileSpace(FileSpace fileSpace) {
        this.fileSpace = fileSpace;
    }

    @Override
    @Column(nullable = true)
    public Long getSize() {
        return size;
    }

    protected void setSize(Long size) {
        this.size = size;
    }

    @Override
    public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
        this.fileSpace = fileSpace;
        this.size = size;
    }

    /**
     * True once the whole content has been received and stored.
     */
    public boolean isContentOkay() {
        return contentOkay;
    }

    public void setContentOkay(boolean contentOkay) {
        this.contentOkay = contentOkay;
    }

    @Override
    @Transient
    public boolean isFileSpaceObjectComplete() {
        return contentOkay;
    }

    public void setFileSpaceObjectComplete() {
        this.contentOkay = true;
    }

    /** Every file from a device is footage, whatever its kind. */
    @Override
    @Transient
    public Filesystem.FileSpaceCategory getFileSpaceCategory() {
        return Filesystem.FileSpaceCategory.FOOTAGE;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDownloadTimeStamp() {
        return downloadTimeStamp;
    }

    public void setDownloadTimeStamp(Date downloadTimeStamp) {
        this.downloadTimeStamp = downloadTimeStamp;
    }

    /**
     * When the file was removed from its file space; null while it is kept.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp) {
        this.deletionTimeStamp = deletionTimeStamp;
    }

    /**
     * Why and when the file may be deleted, as last worked out by the deletion policy; not stored.
     */
    @Transient
    public DeviceFileDeletionInfo getDeletionInfo() {
        return deletionInfo;
    }

    public void setDeletionInfo(DeviceFileDeletionInfo deletionInfo) {
        this.deletionInfo = deletionInfo;
    }

    /**
     * The path of the file relative to its file space: the device's folder and the file name.
     */
    @Override
    @Transient
    public String getPath() {
        return deviceFolder() + "/" + name;
    }

    /**
     * The folder, relative to the file space, that holds the file.
     */
    protected String deviceFolder() {
        return Device.getDeviceDirName(device.getLongId());
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + ", " + name + "]";
    }
}
