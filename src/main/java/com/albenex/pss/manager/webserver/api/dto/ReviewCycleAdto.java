/*
 * Exposes one review cycle to the API with its id, scheduled window and status, copied from a
 * ReviewCycle entity; toString gives a one-line form for logs.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class ReviewCycleAdto {

    @Schema(description = "The unique identifier of the recording review cycle")
    public Long id;

    @Schema(description = "The date and time at which the current cycle starts")
    public Date scheduledStart;

    @Schema(description = "The date and time at which the current cycle ends")
    public Date scheduledEnd;
    public Date createdTimestamp;
    public CycleStatus cycleStatus;

    /**
     * Copies id, scheduled start and end, and status from the entity, which must be non-null.
     * createdTimestamp is not read from it.
     */
    public static ReviewCycleAdto fromEntity(ReviewCycle latestReviewCycle) {
        ReviewCycleAdto adto = new ReviewCycleAdto();
        adto.id = latestReviewCycle.getId();
        adto.scheduledStart = latestReviewCycle.getScheduledStart();
        adto.scheduledEnd = latestReviewCycle.getScheduledEnd();
        adto.cycleStatus = latestReviewCycle.getCycleStatus();

        return adto;
    }

    @Override
    public String toString() {
        // Prints start, end, id, status and creation time in that order; any unset field prints as
        // null through String.format.
        return String.format("%s -> %s id=[%s] status=%s createdTimestamp=%s",
            scheduledStart, scheduledEnd, id, cycleStatus, createdTimestamp);
    }
}
