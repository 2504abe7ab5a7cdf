package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A parsed device firmware image file: what it is (type, id, version, the hardware it fits and
 * its capabilities) and where its sub-images lie in the file. The file itself stays in the file
 * store; slices of it are read through DeviceImageAccessLogic.
 */
public abstract class DeviceImageFile {

    /** A range of bytes of an image file. */
    public static class DeviceImageFileSlice {
        public final DeviceImageFile image;
        public final long offset;
        public final long length;

        public DeviceImageFileSlice(DeviceImageFile image, long offset, long length) {
            this.image = image;
            this.offset = offset;
            this.length = length;
        }

        public long getLength() {
            return length;
        }

        /** The rest of the slice from the given offset within it. */
        public DeviceImageFileSlice slice(Long from) {
            long skip = from == null ? 0 : from;
            return new DeviceImageFileSlice(image, offset + skip, length - skip);
        }

        /** The slice of the locked image file. */
        public LockedFileStoreFileSlice realise(LockedFileStoreFile file) {
            return file.slice(offset, length);
        }
    }

    protected DeviceImage.DeviceImageType fileType;
    protected String id;
    protected String version;
    protected String fileName;
    protected DeviceImageFileLoadMode loadMode;
    protected DeviceImageFileSlice wholeFile;
    protected List<String> hwRevisions = new ArrayList<>();
    protected List<String> capabilities = new ArrayList<>();
    protected List<String> requiredCapabilities = new ArrayList<>();
    private long databaseId;

    protected DeviceImageFile(LockedFileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode) throws IOException {
        this(fileName, file.getLength(), loadMode);
    }

    protected DeviceImageFile(String fileName, long fileLength, DeviceImageFileLoadMode loadMode) {
        this.fileName = fileName;
        this.loadMode = loadMode == null ? DeviceImageFileLoadMode.VALIDATE : loadMode;
        this.wholeFile = new DeviceImageFileSlice(this, 0, fileLength);
    }

    /**
     * Parses an image file. Vehicle images (M500, M500e) are gzip tar archives with a manifest;
     * every other type is read as an AlbenexDeviceImageFile. With no type given, a name ending in
     * .tar.gz or .tgz is taken as a vehicle image.
     */
    public static DeviceImageFile create(LockedFileStoreFile file, String fileName, DeviceImage.DeviceImageType type)
            throws IOException, InvalidImageException {
        boolean vehicle = type != null
                ? (type == DeviceImage.DeviceImageType.m500 || type == DeviceImage.DeviceImageType.m500e)
                : fileName != null && (fileName.toLowerCase().endsWith(".tar.gz") || fileName.toLowerCase().endsWith(".tgz"));
        if (vehicle) {
            return new VehicleDeviceImageFile(file, fileName, DeviceImageFileLoadMode.VALIDATE);
        }
        return new AlbenexDeviceImageFile(file, fileName, DeviceImageFileLoadMode.VALIDATE);
    }

    /** Parses an image file outside the file store (command line tools). */
    public static DeviceImageFile create(File file) throws IOException, InvalidImageException {
        return new AlbenexDeviceImageFile(file, DeviceImageFileLoadMode.VALIDATE);
    }

    /** The sub-image of the given id (and tag), or null. */
    public abstract DeviceImageFileSlice getFile(String subimgId, String subimgTag);

    public abstract Set<ImageType> getSubimgTypes();

    /** The whole image file. */
    public DeviceImageFileSlice getFile() {
        return wholeFile;
    }

    public DeviceImage.DeviceImageType getFileType() {
        return fileType;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    /** The version without any build suffix after a space or '-', e.g. "9.1.2" for "9.1.2-rc1". */
    public String getBareSoftwareVersion() {
        if (version == null) {
            return null;
        }
        String v = version.trim();
        int cut = v.length();
        for (char c : new char[] { ' ', '-', '+' }) {
            int i = v.indexOf(c);
            if (i > 0 && i < cut) {
                cut = i;
            }
        }
        return v.substring(0, cut);
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getHwRevisions() {
        return hwRevisions;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    public List<String> getRequiredCapabilities() {
        return requiredCapabilities;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Long databaseId) {
        this.databaseId = databaseId == null ? 0 : databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public boolean matchId(String otherId) {
        return id != null && id.equalsIgnoreCase(StringUtil.trimToEmpty(otherId));
    }

    /** An image that names no hardware revisions fits every revision. */
    public boolean matchHwRevision(String hwRevision) {
        return hwRevisions.isEmpty() || (hwRevision != null && hwRevisions.contains(hwRevision));
    }

    /** e.g. "M500 firmware image 1.2.3 (id)" */
    public String getAuditLogDescription() {
        return (fileType != null ? fileType.toString() : "Device image") + " " + version + " (" + id + ")";
    }

    @Override
    public String toString() {
        return getAuditLogDescription();
    }
}
