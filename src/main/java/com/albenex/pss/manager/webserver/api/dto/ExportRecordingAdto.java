package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportRecording;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON for a recording tracked for export to an external evidence system. The list and
 * feed forms carry the summary; the detailed form (single recording) adds the failure detail.
 * The resource fills in {@link #jobState} from the recording's export jobs.
 */
@Schema(description = "A recording tracked for export to an external evidence system.")
public class ExportRecordingAdto {

    @Schema(description = "Unique identifier of the export recording.")
    public Long id;

    @Schema(description = "Identifier of the recording, as used by the evidence system.")
    public String recordingId;

    @Schema(description = "Evidence identifier the recording is filed under, if known.")
    public String evidenceId;

    @Schema(description = "Export state of the recording.")
    public String state;

    @Schema(description = "Start time of the recording, in milliseconds since the epoch.")
    public Long recordingStartTime;

    @Schema(description = "Reason the last export attempt failed; only in the detailed form.")
    public String errorMessage;

    @Schema(description = "Summary of the export jobs for this recording.")
    public ExportRecordingJobState jobState;

    /**
     * Counts of the export jobs for one recording. Jobs in states other than those counted appear
     * only in {@link #total}.
     */
    @Schema(description = "Counts of the export jobs for a recording.")
    public static class ExportRecordingJobState {
        public int total;
        public int complete;
        public int inProgress;
        public int failed;
    }

    public static ExportRecordingAdto from(ExportRecording recording, boolean detailed) {
        ExportRecordingAdto result = new ExportRecordingAdto();
        result.id = recording.getId();
        result.recordingId = recording.getRecordingId() != null ? recording.getRecordingId().toString() : null;
        result.evidenceId = recording.getEvidenceId();
        result.state = recording.getState() != null ? recording.getState().name() : null;
        result.recordingStartTime = recording.getRecordingStartTime() != null ? recording.getRecordingStartTime().getTime() : null;
        if (detailed) {
            result.errorMessage = recording.getErrorMessage();
        }
        return result;
    }
}
