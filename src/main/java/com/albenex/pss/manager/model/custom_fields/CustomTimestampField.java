/*
 * Entity for a date-and-time custom field, stored with discriminator value 4. The constructor
 * wraps a default Date as a timestamp Variant, the value type is fixed to TIMESTAMP, and visitors
 * are dispatched to visitCustomTimestampField.
 */
package com.albenex.pss.manager.model.custom_fields;

import java.util.Date;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding a date and time.
 */
@Entity
@DiscriminatorValue("4")
public class CustomTimestampField extends CustomField {
    private static final long serialVersionUID = 1L;

    /**
     * Used by the persistence provider to create instances before it loads their state.
     */
    protected CustomTimestampField() {
    }

    public CustomTimestampField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, Date defaultValue, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, FieldColumnWidth columnWidth) {
        // A null default date gives no default value; it is not replaced by the current time.
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.timestamp(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
    }

    /**
     * Transient: derived from the class, not read from a column.
     */
    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.TIMESTAMP;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomTimestampField(this);
    }
}
