/*
 * Carries a reviewer's answers for one recording review: the review id and the custom field values
 * filled in for it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class RecordingReviewResultAdto {

    @Schema(description = "The identifier of the recording review, corresponding to RecordingReviewAdto.id")
    public Long recordingReviewId;

    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "List of user defined fields"))
    public List<CustomFieldAdto> customFields;
}
