/*
 * Defines the date-valued custom field: the constructor wraps an optional LocalDate default into a
 * Variant for the shared base constructor, and the field adds one persisted flag choosing whether
 * searches take a date range. It reports the DATE value type and sends visitors to their date
 * handler.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.Column;

import java.time.LocalDate;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A custom field holding a date.
 */
@Entity
@DiscriminatorValue("3")
public class CustomDateField extends CustomField {
    private static final long serialVersionUID = 1L;

    private boolean searchedByRange;

    /**
     * No-argument constructor for the JPA provider when it loads rows.
     */
    protected CustomDateField() {
    }

    public CustomDateField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
            boolean mandatory, Integer timeout, Boolean searchedByRange, LocalDate defaultValue, int orderIndexSmall,
            int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
        // Variant.date is only called with a real date; a null default is passed on as null.
        super(fieldType, purpose, name, index, mandatory, timeout, defaultValue == null ? null : Variant.date(defaultValue),
                orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
        // A null searchedByRange counts as false, so callers may leave it out.
        this.searchedByRange = Boolean.TRUE.equals(searchedByRange);
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.DATE;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomDateField(this);
    }

    /**
     * True when searches give a range of dates rather than one date.
     */
    @Column(name = "searched_by_range")
    public boolean isSearchedByRange() {
        return searchedByRange;
    }

    public void setSearchedByRange(boolean searchedByRange) {
        this.searchedByRange = searchedByRange;
    }
}
