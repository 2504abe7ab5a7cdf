/*
 * Subclasses supply the record and the download node through the abstract hooks, and this class
 * drives them in order. initDownload finds the record and rejects files already present or too
 * big; reserveSpaceAndLockFile reserves the file's size and locks the node; cleanupDownload
 * releases them. The reserved flag and the node reference mark what this handler holds at the
 * moment, so a reservation is undone at most once. mothball hands both to a MothballedRecord, and
 * restoreFromMothball takes them back.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;

import java.util.Date;
import java.util.List;

/**
 * The record keeping shared by all downloads: the record is found or made by initDownload, space
 * is reserved for the whole file and the download node locked, and on cleanup an unfinished
 * download loses its partial data and its reservation.
 */
public abstract class DownloaderBaseFileRecordHandler implements DownloaderFileRecordHandler {
    private static final Log LOG = Log.makeLog();

    protected final Logic logic;
    protected final DeviceController deviceController;
    protected final String localFilename;
    protected final String remoteFilename;
    protected final long fileSize;
    protected final Date mtime;
    protected final PssFileType fileType;
    protected final GeoFixEntry.GeoLocationSource locationSource;
    protected final TimeRangeFilter gpsFilter;
    /**
     * Stored for subclasses; it is set through the record handler interface and not read here.
     */
    protected String companionAppMetadataFileName;
    protected Long postBookmarkOffsetMillis;
    /**
     * True from the reservation until it is undone or handed to a mothball.
     */
    private boolean reserved;

    protected DownloaderBaseFileRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
            String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
            GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter) {
        this.logic = logic;
        this.deviceController = deviceController;
        this.localFilename = localFilename;
        this.remoteFilename = remoteFilename;
        this.fileSize = fileSize;
        this.mtime = mtime;
        this.fileType = fileType;
        this.locationSource = locationSource;
        this.gpsFilter = gpsFilter;
    }

    /** Finds or creates the record of the file. */
    protected abstract void initDeviceFile();

    /** Replaces the record by the copy returned from the reservation or kept in a mothball. */
    protected abstract void setDeviceFile(DeviceFile deviceFile);

    protected abstract void lockDownloadNode() throws FileStoreLockException;

    protected abstract ExclusiveFileStoreNode getDownloadNode();

    protected abstract void setDownloadNode(ExclusiveFileStoreNode node);

    /** Removes the partly written data of an unfinished download. */
    protected void cleanupIncompleteDownloadFiles() {
        // There is nothing to remove when no node was locked.
        ExclusiveFileStoreNode node = getDownloadNode();
        if (node != null) {
            node.deleteNow();
        }
    }

    public Device getDevice() {
        return deviceController.getDevice();
    }

    @Override
    public InitDownloadResult initDownload() {
        initDeviceFile();
        DeviceFile deviceFile = getDeviceFile();
        // A record whose content is already okay needs no download, and the size check is skipped.
        if (deviceFile != null && deviceFile.isContentOkay()) {
            LOG.info("File already downloaded: %s", localFilename);
            return InitDownloadResult.ALREADY_DOWNLOADED;
        }
        if (!fitsInAnyFileSpace(fileSize)) {
            LOG.warn("File %s of %s bytes is larger than every file space", remoteFilename, fileSize);
            return InitDownloadResult.FILE_TOO_LARGE;
        }
        return InitDownloadResult.READY_FOR_DOWNLOAD;
    }

    /** True when some active file space with a size limit can hold the file, or none has a limit. */
    private boolean fitsInAnyFileSpace(long size) {
        List<FileSpace> fileSpaces = logic.getSettings().getFileSpaces();
        boolean anyLimited = false;
        // Inactive spaces are ignored entirely; if no space is active, anyLimited stays false and
        // the file is accepted.
        for (FileSpace fs : fileSpaces) {
            if (!fs.isActive()) {
                continue;
            }
            // A non-positive maximum means no limit, so the file fits at once.
            if (fs.getMaxBytes() <= 0) {
                return true;
            }
            anyLimited = true;
            // Compares the space the file would take in that file space, not its raw size; with a
            // 4 GB limit and 5 GB consumed the loop moves to the next space, and if none fits the
            // result is false.
            if (fs.getSpaceConsumedByFile(size) <= fs.getMaxBytes()) {
                return true;
            }
        }
        return !anyLimited;
    }

    @Override
    public void reserveSpaceAndLockFile() throws FileStoreUnavailableException, FilesystemFull, FileDeletedException, FileStoreLockException {
        // The reservation returns a new copy of the record, which replaces the old one so that
        // later checks see it.
        setDeviceFile(logic.reserveSpaceForDeviceFile(getDeviceFile(), fileSize, mtime));
        // Set before locking, so a lock failure still leaves the reservation for cleanupDownload
        // to undo.
        reserved = true;
        lockDownloadNode();
    }

    @Override
    public void setCompanionAppMetadataFileName(String companionAppMetadataFileName) {
        this.companionAppMetadataFileName = companionAppMetadataFileName;
    }

    @Override
    public void setPostBookmark(Long postBookmarkOffsetMillis) {
        this.postBookmarkOffsetMillis = postBookmarkOffsetMillis;
    }

    @Override
    public void cleanupDownload() {
        cleanupDownload(true);
    }

    /**
     * Unlocks the download node; an unfinished download also loses its partial data, and its
     * reservation when unreserve is set.
     */
    protected void cleanupDownload(boolean unreserve) {
        DeviceFile deviceFile = getDeviceFile();
        // A finished download keeps its data and its reservation; only the node lock is released.
        boolean complete = deviceFile != null && deviceFile.isContentOkay();
        ExclusiveFileStoreNode node = getDownloadNode();
        if (node != null) {
            if (!complete) {
                // Partial data is removed while the node is still held; the node is then closed
                // and forgotten, so a second cleanup does nothing with it.
                cleanupIncompleteDownloadFiles();
            }
            node.close();
            setDownloadNode(null);
        }
        // reserved is cleared so that repeated cleanups unreserve only once; after mothball it is
        // already false.
        if (unreserve && reserved && !complete && deviceFile != null) {
            setDeviceFile(logic.unreserveDeviceFileSpace(deviceFile));
            reserved = false;
        }
    }

    @Override
    public void mediaFileDeleted() {
        DeviceFile deviceFile = getDeviceFile();
        // Only an unfinished record is deleted; a record with good content stays.
        if (deviceFile != null && !deviceFile.isContentOkay()) {
            logic.deleteDeviceFiles(List.of(deviceFile), AuditSession.SYSTEM, false);
        }
    }

    @Override
    public DownloaderMothballedFileRecord mothball() {
        // Captures the record, the node and the reservation flag as they are now.
        MothballedRecord record = new MothballedRecord(getDeviceFile(), getDownloadNode(), reserved);
        // The mothball owns the lock and the reservation from here on.
        setDownloadNode(null);
        reserved = false;
        return record;
    }

    @Override
    public void restoreFromMothball(DownloaderMothballedFileRecord record) {
        // The record must come from this class's mothball; any other implementation fails the
        // cast.
        MothballedRecord r = (MothballedRecord)record;
        setDeviceFile(r.deviceFile);
        setDownloadNode(r.node);
        reserved = r.reserved;
    }

    @Override
    public void restoreDeviceFileFromMothball(DownloaderMothballedFileRecord record) {
        // Only the record is taken back; the node and the reservation stay with the mothball
        // record, which release frees.
        setDeviceFile(((MothballedRecord)record).deviceFile);
    }

    /**
     * Holds the record, node and reservation handed over by mothball until restoreFromMothball
     * takes them back or release frees them.
     */
    private class MothballedRecord implements DownloaderMothballedFileRecord {
        private final DeviceFile deviceFile;
        private final ExclusiveFileStoreNode node;
        private final boolean reserved;

        MothballedRecord(DeviceFile deviceFile, ExclusiveFileStoreNode node, boolean reserved) {
            this.deviceFile = deviceFile;
            this.node = node;
            this.reserved = reserved;
        }

        @Override
        public void release() {
            if (node != null) {
                // Deletion of the partial data is left to the file store rather than done at once,
                // as cleanupIncompleteDownloadFiles does.
                node.deleteEventually();
            }
            // Undone only if the handler held a reservation when it was mothballed; the returned
            // record is not kept.
            if (reserved && deviceFile != null) {
                logic.unreserveDeviceFileSpace(deviceFile);
            }
        }
    }
}
