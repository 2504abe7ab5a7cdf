/*
 * Writes the SSH client's address into the quoted remote file. The shell expansion "%% *" cuts
 * SSH_CONNECTION at its first space. run then calls check with a prefix that names the file.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class WriteClientIpAddress extends RemoteDeviceCommand {

    protected String fileName;

    public WriteClientIpAddress(Connection connection, String fileName) {
        // first field of SSH_CONNECTION is the client's IP address
        super(connection, "echo \"${SSH_CONNECTION%% *}\" >" + addQuotes(fileName));
        this.fileName = fileName;
    }

    @Override
    public RemoteDeviceCommand run() throws IOException, InterruptedException {
        super.run();
        check("Error writing client IP to " + fileName + ": ");
        return this;
    }

}
