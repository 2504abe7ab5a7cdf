/*
 * Holds what device downloads over the network share, and create picks the concrete kind from the
 * requested protocol, HTTP or SSH. Subclasses read from downloadPath on the device and use
 * connectionData for the address and USB state, while path, the file's device path, supplies the
 * remote name and is exposed by getPath. Completion is audited as a system video download tagged
 * with the batch's latest location.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.logic.device.pss2.Pss2DeviceController;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Progress;
import com.trilead.ssh2.Connection;

import java.util.Date;

public abstract class NetworkDownload extends DownloadImpl {

    public static DownloadImpl create(DeviceConnectionData connectionData, DownloadProtocol protocol,
            Connection connection, Logic logic, Device device,
            Pss2DeviceController deviceController, boolean metadata, String path,
            String downloadPath, long size, Date mtime, Progress totalProgress, DownloadInitiator listener,
            DownloadImpl.Deleter deleter, DownloadBatch downloadBatch) {

        // Only HTTP and SSH are handled; any other value throws IllegalArgumentException, and a
        // null protocol throws NullPointerException from the switch itself.
        switch (protocol) {
            case HTTP:
                // The HTTP branch passes a null file type and GPS filter and does not use the SSH
                // connection; SshDownload likewise passes null for both itself.
                return new HttpDownload(connectionData, logic, device, deviceController.getController(), metadata, null,
                        path, downloadPath, size, mtime, totalProgress, listener, deleter, null, downloadBatch);
            case SSH:
                return new SshDownload(connectionData, connection, logic, device, deviceController.getController(),
                        metadata, path, downloadPath, size, mtime, totalProgress, listener, deleter, downloadBatch);
            default:
                throw new IllegalArgumentException("Invalid protocol: " + protocol);
        }
    }

    private String path;
    protected String downloadPath;
    protected DeviceConnectionData connectionData;

    protected NetworkDownload(DeviceConnectionData connectionData, Logic configuration, Device device,
            DeviceController deviceController, boolean metadata,
            PssFileType fileType, String path, String downloadPath, long size, Date mtime, Progress totalProgress,
            DownloadInitiator listener, DownloadImpl.Deleter deleter, TimeRangeFilter gpsFilter,
            DownloadBatch downloadBatch) {
        // The local filename is null here, and the remote name is derived from path, not from
        // downloadPath.
        super(configuration, device, deviceController, true, metadata, fileType, null,
                DownloadFileName.remoteNameFromPath(path), size, mtime,
                totalProgress, listener, deleter, gpsFilter, downloadBatch);
        this.path = path;
        this.downloadPath = downloadPath;
        this.connectionData = connectionData;
        // getAuditEntry dereferences downloadBatch, so a null batch fails only when the audit
        // entry is built.
        this.downloadBatch = downloadBatch;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    protected AuditEntry getAuditEntry(long bytesWrittenToStorage) {
        return AuditLog.videoEvent(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, AuditSession.SYSTEM, null, device,
                "Video download complete: " + remoteFilename + " (size: " + bytesWrittenToStorage + ")", null,
                this.downloadBatch.getLatestLocation());
    }

    @Override
    protected boolean isUsbAttached() {
        // USB state comes from the device's connection data, not from the protocol.
        return connectionData.isUsbAttached();
    }

}
