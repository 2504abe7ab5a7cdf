package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportJob;

/**
 * Web API JSON for the export.
 */
public class ExportAdto {

    public ExportJob.ExportJobState state;
    public String errorMessage;
    public ExportSimulatedRunAdto log;
}
