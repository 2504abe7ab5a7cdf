package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;

/**
 * Uploads a multi-file recording (all its asset files) to the evidence service (stand-in: see
 * {@link OffsiteUploadUnavailableTask}).
 */
public class CCEvidenceMultiFileUploadTask extends OffsiteUploadUnavailableTask {

    private VideoFile videoFile;

    private CCEvidenceMultiFileUploadTask(ExportTaskHelper helper) {
        super(helper, "the evidence service");
    }

    public static CCEvidenceMultiFileUploadTask create(ExportTaskHelper helper) {
        return new CCEvidenceMultiFileUploadTask(helper);
    }

    public CCEvidenceMultiFileUploadTask initialise(VideoFile videoFile) {
        this.videoFile = videoFile;
        return this;
    }
}
