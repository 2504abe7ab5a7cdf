/*
 * Exposes one recording review cycle to the API as an id and its scheduled start and end times,
 * copied from a ReviewCycle entity.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.recordingreview.ReviewCycle;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class RecordingReviewCycleAdto {

    @Schema(description = "The unique identifier of the recording review cycle")
    public long id;

    @Schema(description = "The date and time at which the current cycle starts")
    public Date startTimestamp;

    @Schema(description = "The date and time at which the current cycle ends")
    public Date endTimestamp;

    @Schema(description = "The target number of recordings to be reviewed per reviewer in this cycle")
    public int cycleTarget;

    /**
     * Maps the entity's scheduledStart and scheduledEnd onto startTimestamp and endTimestamp. The
     * argument must be non-null.
     */
    public static RecordingReviewCycleAdto fromEntity(ReviewCycle recordingReviewCycle) {
        RecordingReviewCycleAdto adto = new RecordingReviewCycleAdto();
        adto.id = recordingReviewCycle.getId();
        adto.startTimestamp = recordingReviewCycle.getScheduledStart();
        adto.endTimestamp = recordingReviewCycle.getScheduledEnd();

        return adto;
    }
}
