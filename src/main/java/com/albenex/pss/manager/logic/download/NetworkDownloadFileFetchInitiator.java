/*
 * Base for network download initiators that keeps the device-side path and the download path for
 * its subclasses. The static factory picks the HTTP or the SSH subclass from the protocol and
 * passes the device's long id as the task name.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.model.Logic;
import com.trilead.ssh2.Connection;

public abstract class NetworkDownloadFileFetchInitiator extends DownloaderBaseInputStreamFetchInitiator {

    /**
     * Protected so that subclasses can build a URL or a remote file path from it.
     */
    protected String downloadPath;

    private String path;

    public static NetworkDownloadFileFetchInitiator create(DeviceConnectionData connectionData,
            DownloadProtocol protocol, Connection connection, Logic logic, Device device, String path,
            String downloadPath) {
        // Only the HTTP branch uses connectionData and only the SSH branch uses connection. A
        // protocol with no case here falls through to the IllegalArgumentException below.
        switch (protocol) {
        case HTTP:
            return new HttpDownloadFetchInitiator(logic, device.getLongId(), connectionData, path, downloadPath);
        case SSH:
            return new SshDownloadFetchInitiator(logic, device.getLongId(), connection, path, downloadPath);
        }
        throw new IllegalArgumentException("Invalid protocol: " + protocol);
    }

    public NetworkDownloadFileFetchInitiator(Logic logic, String taskName, String path,
            String downloadPath) {
        super(logic, taskName);
        this.path = path;
        this.downloadPath = downloadPath;
    }

    public String getPath() {
        return path;
    }
}
