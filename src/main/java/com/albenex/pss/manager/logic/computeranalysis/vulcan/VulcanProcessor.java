package com.albenex.pss.manager.logic.computeranalysis.vulcan;

import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisProcessor;
import com.albenex.pss.manager.logic.computeranalysis.aws.AWSAnalysisServiceManager;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;

/**
 * Stand-in for the third-party tracking service analysis: this server has no client for it, so
 * the job gets an error message and no result (the analysis then fails).
 */
public class VulcanProcessor implements AWSAnalysisProcessor {

    private final AWSAnalysisServiceManager manager;
    private final String bucket;
    private final String videoKey;
    private final VideoFile videoFile;
    private final Logic logic;

    public VulcanProcessor(AWSAnalysisServiceManager manager, String bucket, String videoKey, VideoFile videoFile, Logic logic) {
        this.manager = manager;
        this.bucket = bucket;
        this.videoKey = videoKey;
        this.videoFile = videoFile;
        this.logic = logic;
    }

    @Override
    public void run(ComputerAnalysisProcess process, ComputerAnalysisJob job) {
        job.setErrorMessage("The tracking analysis service is not available on this server");
    }
}
