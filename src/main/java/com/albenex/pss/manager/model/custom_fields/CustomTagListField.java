package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A custom field holding a list of tags (ids of the values of its configuration), kept as a JSON array in the text of the value.
 */
@Entity
@DiscriminatorValue("10")
public class CustomTagListField extends CustomField {
    private static final long serialVersionUID = 1L;

    protected CustomTagListField() {
    }

    public CustomTagListField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            Integer timeout, int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth,
            CustomFieldConfig config) {
        super(fieldType, purpose, name, index, false, timeout, null, orderIndexSmall, orderIndexMedium, orderIndexWide,
                columnWidth);
        setConfig(config);
    }

    /**
     * The texts in the value; empty for no value or a value that is not a JSON array.
     */
    public static String[] getTagValues(Variant value) {
        if (value == null || StringUtil.isEmpty(value.getText())) {
            return new String[0];
        }
        try {
            String[] ret = new Gson().fromJson(value.getText(), String[].class);
            return ret == null ? new String[0] : ret;
        } catch (JsonParseException e) {
            return new String[0];
        }
    }

    @Override
    public boolean isEmpty(Variant value) {
        return getTagValues(value).length == 0;
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.TAG_LIST;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomTagListField(this);
    }
}
