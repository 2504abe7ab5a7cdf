/*
 * Converts one custom-field/value pair from a review result into an API entry. The entry holds the
 * field's id and display name, and the value wrapped by VariantAdto.forVariant.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

public class RecordingReviewCustomFieldAdto {

    @Schema(description = "Unique Identifier of custom field")
    public long id;

    @Schema(description = "Display name of custom field")
    public String displayName;

    @Schema(implementation = VariantAdto.class, description = "Value of the custom field")
    public VariantAdto value;

    public static RecordingReviewCustomFieldAdto fromCustomFieldEntry(
            Map.Entry<CustomField, Variant> customFieldEntry) {
        // A null entry returns null instead of throwing. A non-null entry still needs a non-null
        // key, since getId and getDisplayName are called on it.
        if (customFieldEntry == null) {
            return null;
        }
        RecordingReviewCustomFieldAdto resultAdto = new RecordingReviewCustomFieldAdto();
        resultAdto.id = customFieldEntry.getKey().getId();
        resultAdto.displayName = customFieldEntry.getKey().getDisplayName();
        resultAdto.value = VariantAdto.forVariant(customFieldEntry.getValue());
        return resultAdto;
    }
}
