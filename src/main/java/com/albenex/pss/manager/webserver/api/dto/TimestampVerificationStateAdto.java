package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for the outcome of checking a file's trusted timestamp, sent in the video feed
 * alongside the file's integrity check.
 */
@Schema(description = "State of a trusted timestamp check.")
public class TimestampVerificationStateAdto {

    @Schema(description = "Identifier of the file whose timestamp is being verified.")
    public Long fileId;

    @Schema(description = "Stage or result of the check.")
    public FileVerificationState.VerificationState state;

    @Schema(description = "Result code: the generation time on success, otherwise the failure reason.")
    public String code;

    public TimestampVerificationStateAdto() {
    }

    public TimestampVerificationStateAdto(Long fileId, TimestampVerificationState state) {
        this.fileId = fileId;
        if (state != null) {
            this.state = state.getVerificationState();
            this.code = state.getCode();
        }
    }
}
