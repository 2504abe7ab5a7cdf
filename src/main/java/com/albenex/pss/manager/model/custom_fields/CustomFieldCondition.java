package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

/**
 * A visibility condition of a custom field: the field is shown when another field has the given
 * value.
 */
@Embeddable
public class CustomFieldCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private CustomField field;
    private Variant value;

    protected CustomFieldCondition() {
    }

    public CustomFieldCondition(CustomField field, Variant value) {
        this.field = field;
        this.value = value;
    }

    /**
     * The field whose value is tested.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_id")
    public CustomField getField() {
        return field;
    }

    public void setField(CustomField field) {
        this.field = field;
    }

    @Embedded
    public Variant getValue() {
        return value;
    }

    public void setValue(Variant value) {
        this.value = value;
    }
}
