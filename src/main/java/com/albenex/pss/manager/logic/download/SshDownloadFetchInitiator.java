/*
 * Downloads a file from a device over an existing SSH connection, starting at a given byte offset.
 * openInputStream starts a DownloadRemoteFile transfer and returns its stream. The transfer is
 * kept in a field until closeInputStream ends it, so each open must be followed by a close before
 * the next open.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.ssh.DownloadRemoteFile;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches video file over SSH.
 */
public class SshDownloadFetchInitiator extends NetworkDownloadFileFetchInitiator {

    private final Connection connection;
    /**
     * Non-null from openInputStream until closeInputStream clears it.
     */
    private DownloadRemoteFile download;

    public SshDownloadFetchInitiator(Logic logic, String taskName, Connection connection, String path,
            String downloadPath) {
        super(logic, taskName, path, downloadPath);
        this.connection = connection;
    }

    @Override
    public boolean canResume() {
        return true;
    }

    @Override
    public InputStream openInputStream(long startOffset) throws IOException {
        assert (downloadPath.startsWith("/tmp/media/"));
        // A second open without an intervening close trips this assertion when assertions are
        // enabled.
        assert (this.download == null);
        this.download = new DownloadRemoteFile(connection, downloadPath, startOffset);
        return this.download.start();
    }

    @Override
    protected void closeInputStream(InputStream is) throws IOException {
        // The nested finally blocks close the remote transfer and clear the field even when
        // closing the base stream or the transfer throws, so that a later open starts fresh.
        try {
            super.closeInputStream(is);
        } finally {
            if (download != null) {
                try {
                    this.download.close();
                } finally {
                    this.download = null;
                }
            }
        }
    }

}
