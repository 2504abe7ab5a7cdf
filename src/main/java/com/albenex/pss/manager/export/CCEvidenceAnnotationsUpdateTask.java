package com.albenex.pss.manager.export;

/**
 * Sends the job's incident annotations to the evidence service (stand-in: see {@link OffsiteUploadUnavailableTask}).
 */
public class CCEvidenceAnnotationsUpdateTask extends OffsiteUploadUnavailableTask {

    public CCEvidenceAnnotationsUpdateTask(ExportTaskHelper helper) {
        super(helper, "the evidence service");
    }

    public CCEvidenceAnnotationsUpdateTask initialise() {
        return this;
    }
}
