/*
 * Keeps the record of a device file that is not a recording. initDeviceFile finds or creates the
 * aux file record by its local name, lockDownloadNode takes the exclusive file-store file for that
 * record, and getDownloadTask describes a managed pipe that writes into the file. auxFile and
 * downloadFile are the state these steps share, so locking needs the record first and building the
 * task needs the lock.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.util.Log;

import java.util.Date;

/**
 * Record keeping of a device file that is not a recording (logs, metadata): a device aux file
 * record downloaded into one locked file-store file.
 */
public class DownloaderDeviceAuxFileRecordHandler extends DownloaderBaseFileRecordHandler implements DownloaderSingleFileRecordHandler {
    private static final Log LOG = Log.makeLog();

    private DeviceAuxFile auxFile;
    private ExclusiveFileStoreFile downloadFile;

    public DownloaderDeviceAuxFileRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
            String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
            GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource, gpsFilter);
    }

    @Override
    public DownloadTaskDto getDownloadTask() {
        // downloadFile must already be locked; the task targets it by its exclusive ref, and the
        // current time is taken when the task is built.
        return new DownloadTaskDto(deviceController.getDid(), fileType, downloadFile.toExclusiveRef(), fileSize,
                null, null, localFilename, System.currentTimeMillis(), locationSource, gpsFilter, true, PipeOperationMode.MANAGED);
    }

    @Override
    protected void initDeviceFile() {
        // A file without a modification time is recorded with the current time.
        auxFile = logic.saveOrGetDeviceAuxFileForFileName(getDevice(), localFilename, mtime != null ? mtime : new Date());
    }

    @Override
    public DeviceFile getDeviceFile() {
        return auxFile;
    }

    @Override
    protected void setDeviceFile(DeviceFile deviceFile) {
        // Callers must pass a DeviceAuxFile; any other type fails the cast.
        auxFile = (DeviceAuxFile)deviceFile;
    }

    @Override
    protected void lockDownloadNode() throws FileStoreLockException {
        downloadFile = logic.getExclusiveFileStoreFile(auxFile);
    }

    @Override
    protected ExclusiveFileStoreNode getDownloadNode() {
        return downloadFile;
    }

    @Override
    protected void setDownloadNode(ExclusiveFileStoreNode node) {
        // Only an ExclusiveFileStoreFile is accepted, matching the single file that
        // lockDownloadNode takes.
        downloadFile = (ExclusiveFileStoreFile)node;
    }

    @Override
    public void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage,
            DownloadSignatureRetrievalResult signatureResult, VideoFileTrustedTimestamp trustedTimestamp,
            LogAuditComponents auditComponents, AuditLocation auditLocation) {
        // Analysis, signature, timestamp and audit arguments are ignored; only the byte count is
        // stored, and the returned record replaces auxFile.
        auxFile = logic.updateDeviceAuxFileAfterDownload(auxFile, bytesWrittenToStorage);
        LOG.info("Device file downloaded: %s (size: %s)", remoteFilename, bytesWrittenToStorage);
    }
}
