/*
 * Builds a report row for one recording review. It carries the same core fields as
 * RecordingReviewAdto, plus the cycle's text form and the review's results. getResults turns the
 * results, a map from custom field to value, into a list with one RecordingReviewCustomFieldAdto
 * per entry.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecordingReviewReportAdto {
    @Schema(description = "The unique identifier of the recording review")
    public long id;
    @Schema(description = "The recording review cycle's start and end dates")
    public String recordingReviewCycle;
    @Schema(implementation = RecordingReviewState.class, description = "The state of the recording review, which can be " +
            "one of the following: PENDING (the review has not been started), COMPLETE (the review has been finished)")
    public RecordingReviewState state;
    @Schema(description = "The UUID of the recording associated with this review")
    public String recordingIdentifier;
    @Schema(description = "The timestamp of when the recording review was last modified")
    public Date lastModifiedTimestamp;
    @Schema(description = "The results of the recording review")
    public List<RecordingReviewCustomFieldAdto> result;

    public static RecordingReviewReportAdto fromEntity(RecordingReview recordingReviewEntity) {
        RecordingReviewReportAdto adto = new RecordingReviewReportAdto();

        adto.id = recordingReviewEntity.getId();
        // Follows the review's user review cycle to its cycle and stores that cycle's toString
        // form; both links must be non-null.
        adto.recordingReviewCycle = recordingReviewEntity.getRecordingReviewUserReviewCycle().getRecordingReviewCycle().toString();
        adto.state = recordingReviewEntity.getState();
        adto.recordingIdentifier = recordingReviewEntity.getRecordingIdentifier().toString();
        adto.lastModifiedTimestamp = recordingReviewEntity.getLastModifiedTimestamp();

        // result is null when the entity has no result map, and an empty list when the map is
        // empty.
        adto.result = getResults(recordingReviewEntity.getResult());

        return adto;
    }

    /**
     * The list follows the map's iteration order. Map entries from entrySet are never null, so
     * fromCustomFieldEntry never returns null here, and a null value is passed to
     * VariantAdto.forVariant as is.
     */
    private static List<RecordingReviewCustomFieldAdto> getResults(Map<CustomField, Variant> result) {
        if (result == null) {
            return null;
        }
        ArrayList<RecordingReviewCustomFieldAdto> resultList = new ArrayList<>();
        for (Map.Entry<CustomField, Variant> customFieldEntry : result.entrySet()) {
            RecordingReviewCustomFieldAdto customFieldAdto = RecordingReviewCustomFieldAdto.fromCustomFieldEntry(customFieldEntry);
            resultList.add(customFieldAdto);
        }
        return resultList;
    }
}
