package com.albenex.pss.manager.logic.computeranalysis;

import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisState;

/**
 * The run of one computer analysis job through the analysis service's steps (upload, transcode,
 * analyse): the job, and what a step reports of it.
 */
public interface ComputerAnalysisProcess {

    ComputerAnalysisJob getJob();

    /** Moves the job to the state (stored). */
    void updateJobState(AnalysisState state);

    /** Reports the step in progress and how far it is, in percent. */
    void updateStatus(String step, int percent);

    /** Fails the job with the message (and cause, may be null). */
    void fail(Throwable cause, String message);

    /** Whether the job was cancelled meanwhile. */
    boolean isCancelled();
}
