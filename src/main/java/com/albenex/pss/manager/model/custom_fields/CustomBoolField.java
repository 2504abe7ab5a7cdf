/*
 * Boolean kind of custom field, told apart from the other custom field kinds by discriminator
 * value 2.
 */
package com.albenex.pss.manager.model.custom_fields;


import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding yes or no.
 */
@Entity
@DiscriminatorValue("2")
public class CustomBoolField extends CustomField {
    private static final long serialVersionUID = 1L;

    /**
     * For Hibernate to build loaded instances.
     */
    protected CustomBoolField() {
    }

    /**
     * A null default stays null, so the field has no default; otherwise the boolean is wrapped
     * with Variant.bool before going to the common constructor.
     */
    public CustomBoolField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, Boolean defaultValue, int orderIndexSmall, int orderIndexMedium,
            int orderIndexWide, FieldColumnWidth columnWidth) {
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.bool(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.BOOL;
    }

    /**
     * Double dispatch: the visitor's boolean-specific method runs with this field.
     */
    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomBoolField(this);
    }

    /**
     * The boolean in the value; null for no value.
     */
    public static Boolean value(Variant v) {
        // Null-safe counterpart of Variant.getBool for reading values of this field.
        return v == null ? null : v.getBool();
    }
}
