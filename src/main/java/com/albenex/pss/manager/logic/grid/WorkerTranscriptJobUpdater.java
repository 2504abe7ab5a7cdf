/*
 * Reports a transcript job's ids, status and error message to the core, then blocks until the core
 * replies, using the request and response handling inherited from the base helper. The values are
 * copied into the request when the call is made, so later changes to the job are not sent.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateReqMsg;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateRespMsg;
import com.albenex.pss.manager.model.transcription.TranscriptJob;

public class WorkerTranscriptJobUpdater extends BaseBlockingWorkerHelper<TranscriptJobUpdateRespMsg> {

    public WorkerTranscriptJobUpdater(GridWorkerWebSocket clientSocket) {
        super(clientSocket);
    }

    public void updateTranscriptJobOnCore(TranscriptJob transcriptJob) {
        TranscriptJobUpdateReqMsg req = new TranscriptJobUpdateReqMsg();
        req.exportJobId = transcriptJob.getExportJobId();
        req.transcriptJobId = transcriptJob.getId();
        req.status = transcriptJob.getStatus();
        req.errorMessage = transcriptJob.getErrorMessage();
        
        try {
            sendAndWaitForResponse(GridMessageType.TRANSCRIPT_JOB_UPDATE_REQ, req);
        } catch (BlockingRequestInterrupted e) {
            // An interrupt while waiting is rethrown as an Error, so callers have no checked
            // exception to handle and nothing here retries the update.
            throw new Error("Unexpected interrupt while updating transcript job", e);
        }
    }
}
