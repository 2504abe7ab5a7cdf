/*
 * Starts the external ucam process for one USB camera, pointed at the loopback server port,
 * requesting H.264 and MJPEG streams capped at 360 pixels high.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;

public class UcamProcess {

    private static final String UCAM_PROCESS_NAME = "ucam";
    private static final String PSS_LIB_DIR = "/opt/pss/usr/lib";
    
    public static ProcessUtils.BackgroundProcess launch(String busnum, String devnum, int port) throws IOException {
        final ProcessCommand command = ProcessCommand.withArgs(OsUtil.getExternalAppPath(UCAM_PROCESS_NAME),
                "--dev", busnum, devnum,
                "--server", "ipv4", "127.0.0.1", Integer.toString(port),
                "--stream", "h264",
                "--stream", "mjpeg",
                "--max-height", "360");
        
        // LD_LIBRARY_PATH makes the process load its shared libraries from the pss lib directory.
        command.setEnv("LD_LIBRARY_PATH", PSS_LIB_DIR);
        return ProcessUtils.execBackground(command);
    }
}
