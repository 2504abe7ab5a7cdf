package com.albenex.pss.manager.export;

import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;

/**
 * A task that runs an external tool (dvdauthor, mkisofs ...) configured in the init settings.
 */
public abstract class ExternalToolTask extends ExportTask {

    protected ExternalToolTask(ExportTaskHelper helper) {
        super(helper);
    }

    /** Runs the tool; fails when it is not configured or exits with an error. */
    protected void runTool(String name, String tool, String... args) throws IOException, InterruptedException {
        if (StringUtil.isEmpty(tool)) {
            throw new IOException("No " + name + " tool configured");
        }
        ProcessCommand cmd = ProcessCommand.splitIntoCmdAndArgs(tool).add(args);
        int rc = ProcessUtils.execForeground(cmd);
        if (rc != 0) {
            throw new IOException(name + " failed with exit code " + rc);
        }
    }
}
