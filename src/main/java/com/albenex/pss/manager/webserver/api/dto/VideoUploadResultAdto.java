package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Web API JSON answering a video import: the new video's id, whether its content was accepted,
 * and whether it is already due for deletion.
 */
@Schema(description = "Result of a video upload.")
public class VideoUploadResultAdto {

    @Schema(description = "Identifier of the video file.")
    public long id;

    @Schema(description = "True if the uploaded content was accepted.")
    public boolean contentOkay;

    @Schema(description = "True if the content was accepted and the video is already scheduled for deletion.")
    public boolean scheduledForDeletion;

    public VideoUploadResultAdto() {
    }

    public VideoUploadResultAdto(long id, boolean contentOkay, boolean scheduledForDeletion) {
        this.id = id;
        this.contentOkay = contentOkay;
        this.scheduledForDeletion = scheduledForDeletion;
    }
}
