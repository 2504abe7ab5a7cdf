package com.albenex.pss.manager.logic.computeranalysis.aws;

import com.albenex.pss.manager.logic.computeranalysis.ComputerAnalysisProcess;
import com.albenex.pss.manager.model.ComputerAnalysisJob;

/**
 * Analyses the job's video in the bucket; on success the job's analysis result is set, on failure
 * its error message.
 */
public interface AWSAnalysisProcessor {
    void run(ComputerAnalysisProcess process, ComputerAnalysisJob job) throws Throwable;
}
