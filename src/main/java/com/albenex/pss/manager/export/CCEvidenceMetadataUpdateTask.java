package com.albenex.pss.manager.export;

/**
 * Sends the job's incident metadata changes to the evidence service (stand-in: see {@link OffsiteUploadUnavailableTask}).
 */
public class CCEvidenceMetadataUpdateTask extends OffsiteUploadUnavailableTask {

    public CCEvidenceMetadataUpdateTask(ExportTaskHelper helper) {
        super(helper, "the evidence service");
    }

    public CCEvidenceMetadataUpdateTask initialise() {
        return this;
    }
}
