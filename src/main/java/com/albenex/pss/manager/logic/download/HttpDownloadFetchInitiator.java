/*
 * Downloads a file from a device over HTTP by turning a download path under /tmp/media into a URL
 * on the device's address and HTTP port. openInputStream takes the byte offset to begin at: a
 * positive offset is sent as a Range request, and if the device does not answer 206 Partial
 * Content, that many bytes are skipped on the client. canResume returns true.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.Logic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches video file over HTTP.
 */
public class HttpDownloadFetchInitiator extends NetworkDownloadFileFetchInitiator {

    protected DeviceConnectionData connectionData;

    public HttpDownloadFetchInitiator(Logic logic, String taskName, DeviceConnectionData connectionData,
            String path, String downloadPath) {
        super(logic, taskName, path, downloadPath);
        // The URL path is the download path with "/tmp/media" cut off, so it must start with that
        // prefix; "/tmp/media/a/clip.mp4" is requested as "/a/clip.mp4".
        assert (downloadPath.startsWith("/tmp/media/"));
        this.connectionData = connectionData;
        this.downloadPath = downloadPath;
    }

    @Override
    protected InputStream openInputStream(long startOffset) throws IOException {
        URL url = new URL("http", connectionData.getAddress().getHostAddress(), connectionData.getHttpPort(),
                downloadPath.substring("/tmp/media".length()));
        URLConnection urlConnection = url.openConnection();
        // Both the connect and the read timeout are 15 * 1000 = 15000 ms.
        urlConnection.setConnectTimeout(15 * 1000);
        urlConnection.setReadTimeout(15 * 1000);
        if (startOffset > 0) {
            // An offset of 1000 gives "bytes=1000-", which asks for everything from byte 1000 to
            // the end.
            urlConnection.setRequestProperty("Range", "bytes=" + startOffset + "-");
        }
        InputStream inputStream = urlConnection.getInputStream();
        if (startOffset > 0 && urlConnection instanceof HttpURLConnection
                && ((HttpURLConnection) urlConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            // The device ignored the range and sent the whole file, so the bytes already stored
            // are skipped.
            try {
                inputStream.skipNBytes(startOffset);
            } catch (IOException e) {
                // skipNBytes throws if the stream ends first, so the stream is closed here before
                // the error goes up.
                inputStream.close();
                throw e;
            }
        }
        return inputStream;
    }

    @Override
    public boolean canResume() {
        return true;
    }
}
