/*
 * Bundles the inputs for building the incident summary SQL and works out from the filter which
 * custom field columns the query needs. customFieldColumns merges three sources into one ordered
 * map keyed by field. A field named by more than one source therefore yields a single column with
 * several flags set.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record IncidentDaoFilterHelperSqlQueryStringParams(
        IncidentFilter filter,
        DaoUtil.ParamBuilder params,
        Integer limit,
        Integer offset,
        IncidentDao.IncidentOrder order){
    /**
     * True when the filter's visibility names a user.
     */
    public boolean includeUser() {
        return Objects.nonNull(filter.visibility.user);
    }

    /**
     * Columns come in this order: filter custom fields first, then new free-text fields, then new
     * time fields. A field in both customFields and freeTextFields keeps its first position and
     * gets includeInFreeText set. A fresh map is built on each call.
     */
    public List<CustomFieldColumn> customFieldColumns() {
        Map<CustomField, CustomFieldColumn> includedFields = new LinkedHashMap<>();
        insertCustomFieldsIntoIncludedFields(filter, includedFields);
        updateCustomFieldsForFreeTextFilter(filter, includedFields);
        updateIncludedFieldsForTimeFilter(filter, includedFields);
        return new ArrayList<>(includedFields.values());
    }

    private static void insertCustomFieldsIntoIncludedFields(
            IncidentFilter filter, Map<CustomField, CustomFieldColumn> includedFields) {
        if (null != filter.customFields) {
            for (Map.Entry<CustomField, Variant.Pair> e : filter.customFields.entrySet()) {
                includedFields.put(e.getKey(), new CustomFieldColumn(e.getKey(), e.getValue()));
            }
        }
    }

    private static void updateCustomFieldsForFreeTextFilter(
            IncidentFilter filter, Map<CustomField, CustomFieldColumn> includedFields) {
        // Free-text fields are added only when the free text is non-empty.
        if (StringUtil.isNotEmpty(filter.freeText)) {
            for (CustomField f : filter.freeTextFields) {
                CustomFieldColumn existing = includedFields.get(f);
                if (null != existing) {
                    existing.includeInFreeText = true;
                } else {
                    includedFields.put(f, new CustomFieldColumn(f, true, false));
                }
            }
        }
    }

    private static void updateIncludedFieldsForTimeFilter(
            IncidentFilter filter, Map<CustomField, CustomFieldColumn> includedFields) {
        // Time fields are added when either bound is set.
        if (filter.start != null || filter.end != null) {
            for (CustomField f : filter.freeTimeFields) {
                CustomFieldColumn existing = includedFields.get(f);
                if (null != existing) {
                    existing.includeInFreeTime = true;
                } else {
                    includedFields.put(f, new CustomFieldColumn(f, false, true));
                }
            }
        }
    }
}
