/*
 * Runs "test -f" on the quoted path and sets fileExists from the exit status. Any nonzero status,
 * including a failed command, reads as absent.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class TestRemoteFile extends RemoteDeviceCommand {

    public boolean fileExists;

    public TestRemoteFile(Connection connection, String fileName) {
        super(connection, "test -f " + addQuotes(fileName));
    }

    @Override
    public TestRemoteFile run() throws IOException, InterruptedException {
        super.run();
        fileExists = (exitStatus == 0);
        return this;
    }

}
