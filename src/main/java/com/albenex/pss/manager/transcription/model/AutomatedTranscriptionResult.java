/*
 * Outcome of a transcription attempt: either a transcription, or an error message with an HTTP
 * status code kept only when the failure came from the downstream service. Factory methods fill in
 * the Optionals, so the success flag and the present values always match.
 */
package com.albenex.pss.manager.transcription.model;

import com.albenex.pss.manager.transcription.service.DownstreamTranscriptionResult;

import java.util.Optional;

public record AutomatedTranscriptionResult(boolean success, Optional<AutomatedTranscription> transcription, Optional<String> error, Optional<Integer> downstreamServiceHttpErrorCode) {
    public static AutomatedTranscriptionResult success(AutomatedTranscription transcription) {
        return new AutomatedTranscriptionResult(true, Optional.of(transcription), Optional.empty(), Optional.empty());
    }
    /**
     * A null message gives an empty error rather than a failure.
     */
    public static AutomatedTranscriptionResult failed(String error) {return new AutomatedTranscriptionResult(false, Optional.empty(), Optional.ofNullable(error), Optional.empty());}

    public static AutomatedTranscriptionResult failed(DownstreamTranscriptionResult transcription) {
        // The status code is kept only when the downstream result marks the failure as its own, so
        // local failures have no code.
        return new AutomatedTranscriptionResult(false, Optional.empty(), Optional.ofNullable(transcription.error()), transcription.isDownstreamFailure() ? Optional.of(transcription.statusCode()) : Optional.empty());
    }

    public boolean hasAuthError(){
        // True only for a downstream 401 status. A missing code or any other status gives false.
        return downstreamServiceHttpErrorCode.isPresent() && downstreamServiceHttpErrorCode.get() == 401;
    }

    @Override
    public String toString() {
        return "AutomatedTranscriptionResult{" +
                "success=" + success +
                ", transcription=" + transcription +
                ", error=" + error +
                ", downstreamServiceHttpErrorCode=" + downstreamServiceHttpErrorCode +
                '}';
    }
}
