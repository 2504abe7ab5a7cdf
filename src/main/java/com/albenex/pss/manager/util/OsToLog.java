package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * A filter on a stream of text (such as a process's output) that writes each line to the log.
 */
public class OsToLog extends LineParser {

    private static final Log LOG = Log.makeLog();

    /** Makes an {@link OsToLog} filter for each stream of a process. */
    public static class OsToLogFilterFactory implements ProcessUtils.FilterFactory {
        @Override
        public FilterOutputStream createFilter(OutputStream os) {
            return new OsToLog(os);
        }
    }

    public OsToLog(OutputStream out) {
        super(out);
    }

    @Override
    protected void parseLine(String line) {
        LOG.info("%s", line);
    }
}
