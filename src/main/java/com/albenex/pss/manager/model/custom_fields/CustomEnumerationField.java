/*
 * Defines the custom field whose value is one of a configured list: the constructor wraps an
 * optional text default into a Variant and stores the configuration holding the choices, which
 * base-class methods such as getListValues read. It reports the ENUMERATION value type and sends
 * visitors to their enumeration handler.
 */
package com.albenex.pss.manager.model.custom_fields;


import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding one of a list of values (the values of its configuration).
 */
@Entity
@DiscriminatorValue("5")
public class CustomEnumerationField extends CustomField {
    private static final long serialVersionUID = 1L;

    protected CustomEnumerationField() {
    }

    public CustomEnumerationField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, String defaultValue, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, FieldColumnWidth columnWidth, CustomFieldConfig config) {
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.text(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
        // Without a config, getListValues returns null and getLabel falls back to the display
        // name.
        setConfig(config);
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.ENUMERATION;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomEnumerationField(this);
    }
}
