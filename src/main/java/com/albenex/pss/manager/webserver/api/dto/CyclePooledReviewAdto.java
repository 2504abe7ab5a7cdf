/*
 * Builds the API view of one pooled review in a review cycle. It combines the review's own id,
 * status, recording and submission time with goal-wide counts taken from a separately fetched
 * ReviewGroupCycleWithCounts record. Fields are filled only through the static factory, and the
 * Swagger Schema annotations describe each field for the generated OpenAPI documentation.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.ReviewStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class CyclePooledReviewAdto {

    @Schema(description = "The unique identifier of the recording review")
    public long id;

    @Schema(implementation = ReviewStatus.class, description = "The state of the recording review, which can be one of the following: " +
            "PENDING (the review has not been started), COMPLETE (the review has been finished)")
    public ReviewStatus state;

    @Schema(description = "The UUID of the recording associated with this review")
    public String recordingIdentifier;

    @Schema(description = "The timestamp of when the recording review was last modified")
    public Date lastModifiedTimestamp;

    @Schema(description = "The total number of reviews for the goal this review is part of")
    private int total;

    @Schema(description = "The total number of reviews completed for the goal this review is part of")
    public int complete;

    @Schema(description = "The total number of reviews allocated for the goal this review is part of")
    int allocated;

    @Schema(description = "The total number of reviews skipped for the goal this review is part of")
    private int skipped;

    /**
     * Both arguments are dereferenced without checks, so passing null for either throws a
     * NullPointerException. The four counts are copied exactly as the record reports them, so
     * every review built from the same counts object carries identical goal totals.
     */
    public static CyclePooledReviewAdto fromCyclePooledReview(CyclePooledReview cyclePooledReview,
                                                              ReviewGroupCycleDao.ReviewGroupCycleWithCounts reviewCycleWithCounts) {
        CyclePooledReviewAdto adto = new CyclePooledReviewAdto();
        adto.id = cyclePooledReview.getId();
        adto.state = cyclePooledReview.getReviewStatus();
        // The recording id is exposed as its string form; a null id throws here rather than
        // yielding null.
        adto.recordingIdentifier = cyclePooledReview.getRecordingId().toString();
        adto.lastModifiedTimestamp = cyclePooledReview.getSubmissionTime();
        adto.total = reviewCycleWithCounts.total();
        adto.complete = reviewCycleWithCounts.complete();
        adto.allocated = reviewCycleWithCounts.allocated();
        adto.skipped = reviewCycleWithCounts.skipped();
        return adto;
    }
}
