package com.albenex.pss.user.importer.tool.errors;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.util.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors of one import run, for the final report; an error may be marked fatal, meaning the
 * import should not go on.
 */
public class UserImportError {
    private static final Log LOG = Log.makeLog();

    /**
     * Why a user or group record was left out or needs more work.
     */
    public enum Code {
        FORMAT_ERROR,
        INCORRECT_VALUE,
        DUPLICATED,
        REQUIRES_SERVER_UPDATE
    }

    private final Configuration configuration;
    private final List<String> errorList = new ArrayList<>();
    private boolean fatal;

    public UserImportError(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Logs and records the error; a fatal one also marks the run as failed.
     */
    public void addError(String message, boolean fatal) {
        LOG.error(message);
        errorList.add(message);
        if (fatal) {
            this.fatal = true;
        }
    }

    public List<String> getErrorList() {
        return errorList;
    }

    public boolean isFatal() {
        return fatal;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
