/*
 * Entity for a link custom field, stored with discriminator value 6. Its values are text Variants,
 * as in a text field, but it has no line count or length limit. Only the URL value type and its
 * visitor callback tell it apart from a text field.
 */
package com.albenex.pss.manager.model.custom_fields;


import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding a link.
 */
@Entity
@DiscriminatorValue("6")
public class CustomUrlField extends CustomField {
    private static final long serialVersionUID = 1L;

    protected CustomUrlField() {
    }

    public CustomUrlField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, String defaultValue, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, FieldColumnWidth columnWidth) {
        // The default is kept as plain text, and no link syntax is checked here.
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.text(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.URL;
    }

    /**
     * Routes visitors to visitCustomUrlField, so link-specific handling belongs in the visitor.
     */
    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomUrlField(this);
    }
}
