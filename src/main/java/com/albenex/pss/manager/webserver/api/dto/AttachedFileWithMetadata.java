package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;

import java.io.Serializable;

/**
 * An uploaded file kept in the HTTP session until a later call attaches it: the file, and for a
 * device image upload the image file it was checked as.
 */
public class AttachedFileWithMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private AttachedFile attachedFile;
    private final DeviceImageFile deviceImageFile;

    public AttachedFileWithMetadata(AttachedFile attachedFile) {
        this(attachedFile, null);
    }

    public AttachedFileWithMetadata(AttachedFile attachedFile, DeviceImageFile deviceImageFile) {
        this.attachedFile = attachedFile;
        this.deviceImageFile = deviceImageFile;
    }

    public AttachedFile getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(AttachedFile attachedFile) {
        this.attachedFile = attachedFile;
    }

    /** The device image the upload was read as; null for other uploads. */
    public DeviceImageFile getDeviceImageFile() {
        return deviceImageFile;
    }
}
