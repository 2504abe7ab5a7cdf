package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;

/**
 * A custom field that takes part in a search query: the value (or range) it is filtered by, if
 * any, and whether its text is searched by the free text filter and its time by the time filter.
 */
public class CustomFieldColumn {
    public final CustomField field;
    public final Variant.Pair value;
    public boolean includeInFreeText;
    public boolean includeInFreeTime;

    /** A field filtered by the value. */
    public CustomFieldColumn(CustomField field, Variant.Pair value) {
        this.field = field;
        this.value = value;
    }

    /** A field searched by the free text or time filter only. */
    public CustomFieldColumn(CustomField field, boolean includeInFreeText, boolean includeInFreeTime) {
        this.field = field;
        this.value = null;
        this.includeInFreeText = includeInFreeText;
        this.includeInFreeTime = includeInFreeTime;
    }
}
