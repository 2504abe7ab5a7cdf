package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the live stats worker report.
 */
public class LiveStatsWorkerReportAdto {

    public long mediaFramesProcessed;
    public long footageBytesWritten;
}
