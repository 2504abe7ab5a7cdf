/*
 * Computed custom field whose auto-delete value comes from an expression, told apart from the
 * other kinds by discriminator value 9. The expression is the only state it adds, and it is kept
 * as a CLOB in compute_expression.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A custom field whose computed value is the date on which the record is deleted automatically.
 */
@Entity
@DiscriminatorValue("9")
public class CustomComputedAutoDeleteField extends CustomField implements CustomField.ComputedExpressionField {
    private static final long serialVersionUID = 1L;

    private String computeExpression;

    /**
     * For Hibernate to build loaded instances.
     */
    protected CustomComputedAutoDeleteField() {
    }

    /**
     * The expression computing the value.
     */
    @Override
    @JdbcTypeCode(Types.CLOB)
    @Column(name = "compute_expression")
    public String getComputeExpression() {
        return computeExpression;
    }

    public void setComputeExpression(String computeExpression) {
        this.computeExpression = computeExpression;
    }

    /**
     * Reports COMPUTED_AUTO_DELETE without storing it, since the discriminator already fixes the
     * kind in the table.
     */
    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.COMPUTED_AUTO_DELETE;
    }

    /**
     * Dispatches to the visitor's auto-delete method.
     */
    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomComputedAutoDeleteField(this);
    }
}
