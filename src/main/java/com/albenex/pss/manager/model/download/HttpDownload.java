/*
 * Fetches a file from a device over plain HTTP. initialiseDownload runs first: it drops any
 * earlier stream and opens a connection whose URL path is the download path with the /tmp/media
 * prefix removed. setResumePoint adds a Range header, so it has to come before getInputStream,
 * which opens the response stream once and caches it. finalizeDownload closes the stream and drops
 * the connection.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Progress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class HttpDownload extends NetworkDownload {

    private URLConnection urlConnection;
    private InputStream inputStream;

    public HttpDownload(DeviceConnectionData connectionData, Logic configuration, Device device,
            DeviceController deviceController,
            boolean metadata, PssFileType fileType, String path, String downloadPath, long size, Date mtime,
            Progress totalProgress, DownloadInitiator listener, DownloadImpl.Deleter deleter,
            TimeRangeFilter gpsFilter, DownloadBatch downloadBatch) {
        super(connectionData, configuration, device, deviceController, metadata, fileType, path, downloadPath,
                size, mtime, totalProgress, listener, deleter, gpsFilter, downloadBatch);
    }

    @Override
    public void initialiseDownload() throws IOException {
        assert this.downloadPath.startsWith("/tmp/media/");
        IoUtil.close(this.inputStream);
        this.inputStream = null;
        final URL url = new URL("http", this.connectionData.getAddress().getHostAddress(),
                this.connectionData.getHttpPort(),
                this.downloadPath.substring("/tmp/media".length()));
        urlConnection = url.openConnection();
        // 15-second limits on connecting and on each read keep a silent device from blocking the
        // download indefinitely.
        urlConnection.setConnectTimeout(15000);
        urlConnection.setReadTimeout(15000);
    }

    @Override
    public void finalizeDownload() {
        IoUtil.close(this.inputStream);
        this.inputStream = null;
        urlConnection = null;
    }

    @Override
    public String getTypeDesc() {
        return "HTTP download";
    }

    @Override
    public boolean canResume() {
        return true;
    }

    @Override
    public void setResumePoint(long resumePoint) {
        // URLConnection accepts request headers only before it connects, so this must precede
        // getInputStream; a resume point of 1000 asks for byte 1000 onward.
        urlConnection.setRequestProperty("Range", "bytes=" + resumePoint + "-");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        assert urlConnection != null;
        if (this.inputStream == null) {
            this.inputStream = urlConnection.getInputStream();
        }
        return this.inputStream;
    }

    @Override
    public int getContentLength() {
        // Taken from the response's Content-Length; URLConnection gives -1 when it is not known.
        return urlConnection.getContentLength();
    }

}
