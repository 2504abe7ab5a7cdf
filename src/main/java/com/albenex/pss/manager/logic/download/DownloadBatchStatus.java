package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.monitor.DeviceDownloadCommsWarning;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a device's download batch so far: which downloads failed, so the session can
 * report the failure and raise a warning once the batch is over.
 */
public class DownloadBatchStatus {

    private final List<String> failedFiles = new ArrayList<>();
    private int failedMediaDownloads;
    private int failedMetadataDownloads;
    private int finishedDownloads;

    /**
     * Records a download that has ended. Abandoned downloads count as failures, except those
     * abandoned because they were cancelled.
     */
    public synchronized void recordFinishedDownload(DownloadImpl download) {
        finishedDownloads++;
        if (download.getState() == DownloadState.sAbandoned && download.getAbandonCause() != DownloadStatus.AbandonCause.Cancelling) {
            failedFiles.add(download.getRemoteFilename());
            if (download.isMetadata()) {
                failedMetadataDownloads++;
            } else {
                failedMediaDownloads++;
            }
        }
    }

    public synchronized boolean getHasErrors() {
        return !failedFiles.isEmpty();
    }

    /**
     * The device session status to show after a failed batch.
     */
    public DeviceStatus.Session getSessionErrorStatus() {
        return DeviceStatus.Session.DownloadsFailed;
    }

    /**
     * The warning to raise for the failed downloads; it concerns metadata only when no footage
     * download failed.
     */
    public synchronized DeviceDownloadFailWarning createWarning(DeviceController controller) {
        return new DeviceDownloadCommsWarning(DeviceShim.createFromController(controller), failedMediaDownloads == 0 && failedMetadataDownloads > 0);
    }

    @Override
    public synchronized String toString() {
        return "DownloadBatchStatus{finished=" + finishedDownloads + ", failed=" + failedFiles.size()
            + " (media " + failedMediaDownloads + ", metadata " + failedMetadataDownloads + ")}";
    }
}
