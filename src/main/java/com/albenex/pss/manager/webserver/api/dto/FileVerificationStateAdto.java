package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.filestore.FileVerificationState;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for the outcome of checking a stored file against its recorded digest, sent in the
 * video feed when a verification started by the client makes progress or finishes.
 */
@Schema(description = "State of a file integrity check.")
public class FileVerificationStateAdto {

    @Schema(description = "Identifier of the file being verified.")
    public Long fileId;

    @Schema(description = "Stage or result of the check.")
    public FileVerificationState.VerificationState state;

    @Schema(description = "Detail of the result, such as the digest checked or the reason for failure.")
    public String message;

    public FileVerificationStateAdto() {
    }

    public FileVerificationStateAdto(Long fileId, FileVerificationState state) {
        this.fileId = fileId;
        if (state != null) {
            this.state = state.getState();
            this.message = state.getMessage();
        }
    }
}
