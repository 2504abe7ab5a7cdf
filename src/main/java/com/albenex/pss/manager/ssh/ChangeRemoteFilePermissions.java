/*
 * Builds and runs a chmod command over SSH that sets a file's mode from three flags, then checks
 * the result with a message that names the file.
 */
package com.albenex.pss.manager.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class ChangeRemoteFilePermissions extends RemoteDeviceCommand {
    protected String fileName;

    public ChangeRemoteFilePermissions(Connection connection, String fileName, boolean readable, boolean writable, boolean executable) {
        super(connection, cmd(fileName, readable, writable, executable));
        this.fileName = fileName;
    }

    /**
     * The owner gets all three flags, while group and others never get write. Example: readable,
     * writable and not executable produce chmod 0644 followed by the name as quoted by addQuotes.
     */
    private static String cmd(String fileName, boolean readable, boolean writable, boolean executable) {
        StringBuffer cmd = new StringBuffer("chmod 0");
        cmd.append(permissionDigit(readable,  writable,  executable));
        cmd.append(permissionDigit(readable, false, executable));
        cmd.append(permissionDigit(readable, false, executable));
        cmd.append(' ');
        cmd.append(addQuotes(fileName));
        return cmd.toString();
    }

    /**
     * Sums 4 for read, 2 for write and 1 for execute into one octal digit, so a sum of 5 becomes
     * the character '5'.
     */
    private static char permissionDigit(boolean readable, boolean writable, boolean executable) {
        int n = 0;
        if (readable) {
            n += 4;
        }
        if (writable) {
            n += 2;
        }
        if (executable) {
            n += 1;
        }
        return (char)('0' + n);
    }

    @Override
    public ChangeRemoteFilePermissions run() throws IOException, InterruptedException {
        super.run();
        check("Error changing permissions on " + fileName + ": ");
        return this;
    }
}
