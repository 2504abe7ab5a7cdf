/*
 * Groups custom field purposes into named families so that callers can filter fields by a set of
 * purposes at once. Each constant keeps its purposes in a fixed-size list, and matches tests
 * whether a purpose is in that list. INCIDENT_ALL_WITH_CLIPS differs from INCIDENT_ALL only by
 * adding INCIDENT_CLIP. ALL is built from CustomFieldPurpose.values(), so it covers every purpose,
 * including any added to that enum later.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;

import java.util.Arrays;
import java.util.List;

/** A family of custom field purposes */
public enum CustomFieldFamily {
    MEDIA(CustomFieldPurpose.MEDIA),
    INCIDENT_ALL_WITH_CLIPS(CustomFieldPurpose.INCIDENT, CustomFieldPurpose.INCIDENT_DELETE, CustomFieldPurpose.INCIDENT_CLIP),
    INCIDENT_ALL(CustomFieldPurpose.INCIDENT, CustomFieldPurpose.INCIDENT_DELETE),
    INCIDENT_DELETE(CustomFieldPurpose.INCIDENT_DELETE),
    INCIDENT_CLIP(CustomFieldPurpose.INCIDENT_CLIP),
    CC_VAULT(CustomFieldPurpose.CC_VAULT),
    PLAYBACK_REASON(CustomFieldPurpose.PLAYBACK_REASON),
    SHARE_REASON(CustomFieldPurpose.SHARE_REASON),
    ACCESS_REASON(CustomFieldPurpose.ACCESS_REASON),
    RECORDING_REVIEW(CustomFieldPurpose.RECORDING_REVIEW),
    ALL(CustomFieldPurpose.values());
    private final List<CustomFieldPurpose> purposes;

    /**
     * Arrays.asList wraps the varargs array, so add or remove on getPurposes() throws
     * UnsupportedOperationException.
     */
    private CustomFieldFamily(CustomFieldPurpose... purpose) {
        this.purposes = Arrays.asList(purpose);
    }

    public boolean matches(CustomFieldPurpose purpose) {
        return purposes.contains(purpose);
    }

    public List<CustomFieldPurpose> getPurposes() {
        return purposes;
    }
}
