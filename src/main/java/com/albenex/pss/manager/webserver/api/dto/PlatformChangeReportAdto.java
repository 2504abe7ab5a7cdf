package com.albenex.pss.manager.webserver.api.dto;

import java.nio.file.Path;

/**
 * Web API JSON for the progress of a platform change request: whether it has finished, its result
 * message, and the name of the results file to download. The file itself stays on the server.
 */
public class PlatformChangeReportAdto {

    public boolean complete;
    public boolean success;
    public String resultMessage;
    public String downloadFileName;
    /** The results archive on the server; not sent to the client. */
    public transient Path outputZip;

    public PlatformChangeReportAdto() {
    }

    public boolean isComplete() {
        return complete;
    }
}
