package com.albenex.pss.manager.model;


import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;

/**
 * A file other than footage downloaded from a device (logs, power diagnostics and the like), kept
 * in the device's folder of a footage file space.
 */
@Entity
@Table(name = "device_aux_file")
public class DeviceAuxFile extends DeviceFile {
    private static final long serialVersionUID = 1L;

    private Date lastModifiedTimeStamp;

    protected DeviceAuxFile() {
    }

    public DeviceAuxFile(Device device, String name, Date lastModifiedTimeStamp) {
        super(device, name);
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    /**
     * When the file was last changed on the device.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastModifiedTimeStamp() {
        return lastModifiedTimeStamp;
    }

    public void setLastModifiedTimeStamp(Date lastModifiedTimeStamp) {
        this.lastModifiedTimeStamp = lastModifiedTimeStamp;
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.DEVICE_AUX_FILE;
    }
}
