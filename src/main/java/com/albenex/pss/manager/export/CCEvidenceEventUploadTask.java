package com.albenex.pss.manager.export;

/**
 * Creates the job's incident as an event of the evidence service (stand-in: see {@link OffsiteUploadUnavailableTask}).
 */
public class CCEvidenceEventUploadTask extends OffsiteUploadUnavailableTask {

    public CCEvidenceEventUploadTask(ExportTaskHelper helper) {
        super(helper, "the evidence service");
    }

    public CCEvidenceEventUploadTask initialise() {
        return this;
    }
}
