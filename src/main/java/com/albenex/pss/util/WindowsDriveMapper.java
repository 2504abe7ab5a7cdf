package com.albenex.pss.util;

import com.albenex.pss.manager.util.RegistryAccessWindows;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;

/**
 * Makes a network drive letter usable by the service: a drive mapped by a user (such as
 * "Z:" for \\server\share) is not seen by a service, so when the drive of a path is missing, its
 * mapping is read from the user's registry (Network\&lt;letter&gt;\RemotePath) and made with "net use".
 */
public class WindowsDriveMapper {

    private static final Log LOG = Log.makeLog();

    public static void ensureDriveMapExists(String path) {
        if (path == null || path.length() < 2 || path.charAt(1) != ':' || !Character.isLetter(path.charAt(0))) {
            return;
        }
        String drive = path.substring(0, 2).toUpperCase();
        if (new File(drive + "\\").exists()) {
            return;
        }
        String remotePath = RegistryAccessWindows.readValue("Network\\" + drive.charAt(0), "RemotePath");
        if (StringUtil.isEmpty(remotePath)) {
            LOG.warn("Drive %s is not available and has no mapping", drive);
            return;
        }
        try {
            LOG.info("Mapping drive %s to %s", drive, remotePath);
            int status = ProcessUtils.execForeground(ProcessCommand.withArgs("net", "use", drive, remotePath, "/persistent:no")
                    .setDescription("net-use"));
            if (status != 0) {
                LOG.warn("Mapping drive %s to %s failed with status %d", drive, remotePath, status);
            }
        } catch (Exception e) {
            LOG.error(e, "Error mapping drive %s to %s", drive, remotePath);
        }
    }
}
