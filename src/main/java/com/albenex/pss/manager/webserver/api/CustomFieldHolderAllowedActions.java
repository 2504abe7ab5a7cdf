package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * What a caller may see of the custom fields of one item (an incident, a video file, a dock
 * controller, a recording and so on). Used when the item's fields are turned into web API JSON:
 * fields that are not visible are left out, and fields with no value are left out unless empty
 * fields may be shown.
 */
public interface CustomFieldHolderAllowedActions {

    /** True if the caller may see the value of the field on this item. */
    boolean isVisibleCustomField(CustomField field);

    /** True if fields with no value are still sent, so that the caller can fill them in. */
    boolean canViewEmptyCustomFields();
}
