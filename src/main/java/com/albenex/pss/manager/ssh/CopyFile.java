package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class CopyFile extends RemoteDeviceCommand {
    /**
     * The paths are single-quoted for the remote shell, so names containing spaces or shell
     * characters reach dd as they are.
     */
    private static final String CMD = "dd if=%s of=%s";

    public CopyFile(Connection connection, String copyFrom, String copyTo) {
        super(connection, String.format(CMD, RemoveRemoteFile.shellQuote(copyFrom), RemoveRemoteFile.shellQuote(copyTo)));
    }

    @Override
    public CopyFile run() throws IOException, InterruptedException {
        super.run();
        // The command is checked only on a nonzero exit status.
        if (exitStatus != 0) {
            check("");
        }
        return this;
    }
}
