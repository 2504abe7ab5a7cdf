/*
 * Builds an API view of a recording review through fromEntity. It copies the id, state and
 * last-modified time and turns the recording identifier into a string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.recordingreview.RecordingReview;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class RecordingReviewAdto {
    @Schema(description = "The unique identifier of the recording review")
    public long id;
    @Schema(implementation = RecordingReviewState.class, description = "The state of the recording review, which can be " +
            "one of the following: PENDING (the review has not been started), COMPLETE (the review has been finished)")
    public RecordingReviewState state;
    @Schema(description = "The UUID of the recording associated with this review")
    public String recordingIdentifier;
    @Schema(description = "The timestamp of when the recording review was last modified")
    public Date lastModifiedTimestamp;

    /**
     * Expects a non-null entity whose recording identifier is also non-null, because toString is
     * called on that identifier.
     */
    public static RecordingReviewAdto fromEntity(RecordingReview recordingReviewEntity) {
        RecordingReviewAdto adto = new RecordingReviewAdto();
        adto.id = recordingReviewEntity.getId();
        adto.state = recordingReviewEntity.getState();
        adto.recordingIdentifier = recordingReviewEntity.getRecordingIdentifier().toString();
        adto.lastModifiedTimestamp = recordingReviewEntity.getLastModifiedTimestamp();
        return adto;
    }
}
