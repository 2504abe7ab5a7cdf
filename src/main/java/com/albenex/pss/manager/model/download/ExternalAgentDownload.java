/*
 * Represents a transfer in which an external agent sends the file to an upload URL instead of this
 * code reading it. initiateUploadAsync gives the listener a read request carrying that URL, the
 * current read offset and the close callback; setResumePoint sets that offset, so a resumed
 * transfer asks the agent to start mid-file. No stream is read here: getInputStream returns null
 * and the content length is reported as -1. Completion is audited as a video download with size,
 * times, speed and the batch's latest location.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.FileReadRequest;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.function.Consumer;

public class ExternalAgentDownload extends DownloadImpl {

    private long readOffset;
    private InputStream inputStream;
    private ExternalAgentDownloadListener listener;
    private boolean preferExistingVideoStartTime;

    public ExternalAgentDownload(Logic logic, Device device, DeviceController deviceController,
            ExternalAgentDownloadListener listener,
            PssFileType fileType, String localFilename, String deviceFilename, long size, Date mtime,
            boolean preferExistingVideoStartTime,
            Progress totalProgress, TimeRangeFilter gpsFilter, DownloadBatch downloadBatch) {
        // The remote name is derived from the device path by DownloadFileName.remoteNameFromPath,
        // and the listener goes to the base class and is also kept here for initiateFileRead.
        super(logic, device, deviceController, true, fileType.isMetadata(), fileType, localFilename,
                DownloadFileName.remoteNameFromPath(deviceFilename), size, mtime, totalProgress,
                listener, null, gpsFilter, downloadBatch);
        this.listener = listener;
        this.preferExistingVideoStartTime = preferExistingVideoStartTime;
    }

    @Override
    public void initiateUploadAsync(UploadInitiation initiation, Consumer<String> closed) {
        // readOffset is the value setResumePoint last stored, or zero if it was never called; the
        // closed callback is passed through unchanged inside the request.
        listener.initiateFileRead(new FileReadRequest(initiation.getUploadUrl(this.getAllowAbsoluteUploadUrl()),
                this.readOffset, closed));
    }

    @Override
    public void initialiseDownload() throws IOException {
        /* Do nothing. */
    }

    @Override
    public void finalizeDownload() {
        IoUtil.close(this.inputStream);
        this.inputStream = null;
    }

    @Override
    public boolean canResume() {
        return true;
    }

    @Override
    public void setResumePoint(long resumePoint) {
        this.readOffset = resumePoint;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Null because the bytes arrive through the agent's upload to the URL, not through a
        // stream opened here.
        return null;
    }

    @Override
    public int getContentLength() {
        return -1;
    }

    @Override
    public String getTypeDesc() {
        return "agent upload";
    }

    /**
     * Speed in bits per second is bytes * 8 * 1000 / milliseconds. For example, 1,000,000 bytes in
     * 2000 ms gives 4,000,000 bps. A zero duration is counted as one millisecond.
     */
    @Override
    protected AuditEntry getAuditEntry(long bytesWrittenToStorage) {
        final String msg = String.format(
                "Video download complete: %s (size: %s, time: %s, elapsed: %s, speed: %sbps)",
                remoteFilename,
                bytesWrittenToStorage,
                downloadTime, elapsedTime, Math.round(bytesWrittenToStorage * 8000L / Math.max(1L, downloadTime.getMs())));
        // Written under the system session; this dereferences downloadBatch, so the batch must be
        // non-null by the time the audit entry is built.
        return AuditLog.videoEvent(AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED, AuditSession.SYSTEM, null,
                this.device, msg, null, this.downloadBatch.getLatestLocation());
    }

    @Override
    protected boolean isUsbAttached() {
        // Reports USB attached for every agent transfer.
        return true;
    }

    @Override
    protected boolean getPreferExistingVideoStartTime() {
        return this.preferExistingVideoStartTime;
    }

    /**
     * The object that started the download also receives the file read request to forward to the
     * agent.
     */
    public interface ExternalAgentDownloadListener extends DownloadInitiator {
        void initiateFileRead(FileReadRequest request);
    }

}
