package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A custom field holding a list of texts, kept as a JSON array in the text of the value.
 */
@Entity
@DiscriminatorValue("7")
public class CustomTextListField extends CustomField {
    private static final long serialVersionUID = 1L;

    private Integer maxLength;
    private Integer maxItems;

    protected CustomTextListField() {
    }

    public CustomTextListField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name,
            Integer maxLength, Integer maxItems, int index, boolean mandatory, Integer timeout, String[] defaultValues,
            int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
        super(fieldType, purpose, name, index, mandatory, timeout, toVariant(defaultValues), orderIndexSmall,
                orderIndexMedium, orderIndexWide, columnWidth);
        this.maxLength = maxLength;
        this.maxItems = maxItems;
    }

    /**
     * The most characters each text may have; null for no limit.
     */
    @Column(name = "max_length")
    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * The most texts the list may hold; null for no limit.
     */
    @Column(name = "max_items")
    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * The texts in the value; empty for no value or a value that is not a JSON array.
     */
    public static String[] getTextListValues(Variant value) {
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

    /**
     * The value holding the texts as a JSON array; null for none.
     */
    static Variant toVariant(String[] values) {
        return (values == null) ? null : Variant.text(new Gson().toJson(values));
    }

    @Override
    public boolean isEmpty(Variant value) {
        return getTextListValues(value).length == 0;
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.TEXT_LIST;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomTextListField(this);
    }
}
