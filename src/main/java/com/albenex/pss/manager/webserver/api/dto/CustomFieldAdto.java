package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Web API JSON for a user-defined (custom) field with its value on one item: how the field is
 * named and shown, whether the caller may read it, and the value. Summaries leave out the
 * presentation details.
 */
@Schema(description = "A user defined field and its value.")
public class CustomFieldAdto {

    @Schema(description = "Unique identifier of the field.")
    public Long id;

    @Schema(description = "Internal name of the field.")
    public String name;

    @Schema(description = "Name of the field in the caller's language.")
    public String displayName;

    @Schema(description = "What the field records.")
    public CustomField.CustomFieldFieldType fieldType;

    @Schema(description = "Kind of value the field holds.")
    public CustomField.CustomFieldValueType valueType;

    @Schema(description = "Whether a value must be given.")
    public boolean mandatory;

    @Schema(description = "Whether the caller may read the field.")
    public boolean canRead;

    @Schema(implementation = VariantAdto.class, description = "Value of the field.")
    public VariantAdto value;

    @Schema(description = "Permission group of the field. Not in summaries.")
    public CustomField.FieldPermGroup permissionGroup;

    @Schema(description = "Values that can be chosen, for list fields. Not in summaries.")
    public List<String> listValues;

    @Schema(description = "Width of the field's column in tables. Not in summaries.")
    public CustomField.FieldColumnWidth columnWidth;

    @Schema(description = "Whether the field is shown in summaries. Not in summaries.")
    public Boolean showInSummary;

    @Schema(description = "Whether the field is shown even when empty. Not in summaries.")
    public Boolean alwaysShow;

    public CustomFieldAdto() {
    }

    /**
     * The field with the value; an unreadable field carries no value.
     */
    public static CustomFieldAdto create(CustomField field, PssVisit visit, Variant value, CFLocale locale, boolean summaryOnly) {
        return create(field, value, locale, CustomFields.canRead(field, visit), summaryOnly);
    }

    /**
     * The field with the value, when the caller has already decided whether the value may be
     * read. An unreadable field carries no value. The summary form leaves out the permission
     * group, list values and layout hints.
     */
    public static CustomFieldAdto create(CustomField field, Variant value, CFLocale locale, boolean canRead, boolean summaryOnly) {
        CustomFieldAdto adto = new CustomFieldAdto();
        adto.id = field.getId();
        adto.name = field.getName();
        adto.displayName = field.getLabel(locale);
        adto.fieldType = field.getFieldType();
        adto.valueType = field.getValueType();
        adto.mandatory = field.isMandatory();
        adto.canRead = canRead;
        if (adto.canRead) {
            adto.value = VariantAdto.forVariant(value);
        }
        if (!summaryOnly) {
            adto.permissionGroup = field.getPermissionGroup();
            adto.listValues = field.getListValues();
            adto.columnWidth = field.getColumnWidth();
            adto.showInSummary = field.getShowInSummary();
            adto.alwaysShow = field.getAlwaysShow();
        }
        return adto;
    }
}
