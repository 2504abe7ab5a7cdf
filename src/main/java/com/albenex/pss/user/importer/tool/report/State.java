package com.albenex.pss.user.importer.tool.report;

import com.albenex.pss.user.importer.tool.config.Configuration;

/**
 * The state of one import run, shared by the readers and processors: the configuration and the
 * report that collects results and errors.
 */
public class State {

    private final Configuration configuration;
    private final UserImportReport userImportReport;

    public State(Configuration configuration) {
        this.configuration = configuration;
        this.userImportReport = new UserImportReport(configuration);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public UserImportReport getUserImportReport() {
        return userImportReport;
    }

    /**
     * Records an error in the report; fatal marks one the import cannot go on after.
     */
    public void addError(String message, boolean fatal) {
        userImportReport.getUserImportError().addError(message, fatal);
    }
}
