/*
 * Report that a device image was written, with its image type, format and path, and optionally its
 * size and CRC32.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;

public class UpgradeImageWritten {
    private ImageType type;
    private AlbenexDeviceImageFile.ImageFormat format;
    private String path;

    /**
     * Boxed so that a report built without size and checksum leaves them null rather than zero.
     */
    private Integer size;
    private Long crc32;

    /**
     * For reflective deserialization.
     */
    protected UpgradeImageWritten() {
    }

    /**
     * Leaves size and crc32 null.
     */
    public UpgradeImageWritten(ImageType type, AlbenexDeviceImageFile.ImageFormat format, String path) {
        this.type = type;
        this.format = format;
        this.path = path;
    }

    /**
     * Stores both values, which come back boxed, so getSize and getCrc32 are non-null only for
     * reports built here or read from JSON containing them.
     */
    public UpgradeImageWritten(ImageType type, AlbenexDeviceImageFile.ImageFormat format, String path, int size, long crc32) {
        this.type = type;
        this.format = format;
        this.path = path;
        this.size = size;
        this.crc32 = crc32;
    }

    public ImageType getType() {
        return type;
    }

    public AlbenexDeviceImageFile.ImageFormat getFormat() {
        return format;
    }

    public String getPath() {
        return path;
    }

    public Integer getSize() {
        return size;
    }

    public Long getCrc32() {
        return crc32;
    }
}
