/*
 * Writes content to a remote file by piping a byte array or a FileStoreReadable into "cat >" on
 * the quoted path. The shell redirect truncates any existing file. run then calls check with a
 * prefix naming the file.
 */
package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.trilead.ssh2.Connection;

import java.io.IOException;

public class WriteRemoteFile extends RemoteDeviceCommand {

    /**
     * Kept only to build the error prefix in run.
     */
    private String fileName;

    public WriteRemoteFile(Connection connection, String fileName, byte[] contents) {
        super(connection, "cat >" + addQuotes(fileName), contents);
        this.fileName = fileName;
    }

    public WriteRemoteFile(Connection connection, String fileName, FileStoreReadable contents) {
        super(connection, "cat >" + addQuotes(fileName), contents);
        this.fileName = fileName;
    }

    @Override
    public WriteRemoteFile run() throws IOException, InterruptedException {
        super.run();
        check("Error writing " + fileName + ": ");
        return this;
    }

}
