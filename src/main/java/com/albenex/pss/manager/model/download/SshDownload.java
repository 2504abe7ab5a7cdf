/*
 * Reads a device file over an SSH connection supplied by the caller. initialiseDownload resets the
 * offset to zero, setResumePoint may move it, and getInputStream then starts a remote read from
 * that offset; finalizeDownload closes that read so that another may start. The length is reported
 * as -1.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.ssh.DownloadRemoteFile;
import com.albenex.pss.util.Progress;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class SshDownload extends NetworkDownload {

    /**
     * This class never closes the connection, only the per-file read made on it.
     */
    private Connection connection;
    private long offset;
    private DownloadRemoteFile download;

    protected SshDownload(DeviceConnectionData connectionData, Connection connection, Logic configuration,
            Device device, DeviceController deviceController, boolean metadata, String path, String downloadPath,
            long size, Date mtime, Progress totalProgress, DownloadInitiator listener,
            DownloadImpl.Deleter deleter, DownloadBatch downloadBatch) {
        super(connectionData, configuration, device, deviceController, metadata, null, path, downloadPath, size, mtime,
                totalProgress, listener, deleter, null, downloadBatch);
        this.connection = connection;
    }

    @Override
    public void initialiseDownload() throws IOException {
        assert this.downloadPath.startsWith("/tmp/media/");
        // Resetting here makes each new attempt start at byte zero unless setResumePoint is called
        // afterwards.
        this.offset = 0;
    }

    @Override
    public void finalizeDownload() {
        if (this.download != null) {
            this.download.close();
            this.download = null;
        }
    }

    @Override
    public String getTypeDesc() {
        return "SSH download";
    }

    @Override
    public boolean canResume() {
        return true;
    }

    @Override
    public void setResumePoint(long resumePoint) {
        this.offset = resumePoint;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Only one read may be open at a time: finalizeDownload must clear the previous one before
        // this runs again, checked only with assertions enabled.
        assert this.download == null;
        this.download = new DownloadRemoteFile(this.connection, this.downloadPath, this.offset);
        return download.start();
    }

    @Override
    public int getContentLength() {
        return -1;
    }

}
