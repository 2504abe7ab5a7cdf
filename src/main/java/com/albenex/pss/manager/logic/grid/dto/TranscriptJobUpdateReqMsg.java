/*
 * Request body that reports a transcript job's status and error text, keyed by export job and
 * transcript job ids.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.transcription.TranscriptJob;

public class TranscriptJobUpdateReqMsg extends GridMsgWithId {
    public Long exportJobId;
    public Long transcriptJobId;
    public TranscriptJob.TranscriptJobStatus status;
    public String errorMessage;
}
