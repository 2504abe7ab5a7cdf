package com.albenex.pss.authslave;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * AuthSlave, the Windows logon helper process that the manager starts: Windows logon (waffle) is not on this
 * platform, so it stops there, before it connects back to the manager.
 */
class AuthSlaveTest {

    @Test
    void stopsWhereWindowsLogonIsMissing(@TempDir Path dir) throws Exception {
        try (ServerSocket manager = new ServerSocket(0)) {
            String output = ToolProcess.run(dir, 60, AuthSlave.class.getName(), "127.0.0.1",
                    Integer.toString(manager.getLocalPort()), "token-1");
            assertTrue(output.contains("Waffle slave exiting") && output.contains("Waffle auth not supported on this platform"), output);
        }
    }
}
