/*
 * Entity for a text custom field, stored with discriminator value 0. It adds the number of lines
 * to edit in and an optional character limit to the base field, turns a default string into a text
 * Variant, and dispatches visitors to visitCustomTextField.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.Column;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding text.
 */
@Entity
@DiscriminatorValue("0")
public class CustomTextField extends CustomField {
    private static final long serialVersionUID = 1L;

    private int numLines = 1;
    private Integer maxLength;

    /**
     * Used by the persistence provider; it leaves numLines at its initial 1 and maxLength null
     * until the row's columns are loaded.
     */
    protected CustomTextField() {
    }

    public CustomTextField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, Integer numLines, Integer maxLength, String defaultValue,
            int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
        // A null default stays null and does not become an empty text value, so the field then has
        // no default at all.
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.text(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
        // A null line count becomes 1, the same as the field initialiser, because the int column
        // cannot hold null.
        this.numLines = (numLines == null) ? 1 : numLines;
        this.maxLength = maxLength;
    }

    /**
     * Transient because the value type follows from the class and is not stored in a column.
     */
    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.TEXT;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomTextField(this);
    }

    /**
     * The number of lines the field is edited in.
     */
    @Column(name = "num_lines")
    public int getNumLines() {
        return numLines;
    }

    public void setNumLines(int numLines) {
        this.numLines = numLines;
    }

    /**
     * The most characters the value may have; null for no limit.
     */
    @Column(name = "max_length")
    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }
}
