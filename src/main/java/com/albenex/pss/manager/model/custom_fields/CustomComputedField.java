package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A custom field whose value is computed by an expression from the record, optionally shown as a link whose text is computed by a second expression.
 */
@Entity
@DiscriminatorValue("8")
public class CustomComputedField extends CustomField implements CustomField.ComputedExpressionField {
    private static final long serialVersionUID = 1L;

    private String computeExpression;
    private boolean asUrl;
    private String urlDisplayTextExpression;

    protected CustomComputedField() {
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
     * True when the value is shown as a link.
     */
    @Column(name = "as_url")
    public boolean getAsUrl() {
        return asUrl;
    }

    public void setAsUrl(boolean asUrl) {
        this.asUrl = asUrl;
    }

    /**
     * The expression computing the text of the link; null or empty to show the link itself.
     */
    @JdbcTypeCode(Types.CLOB)
    @Column(name = "url_display_text_expression")
    public String getUrlDisplayTextExpression() {
        return urlDisplayTextExpression;
    }

    public void setUrlDisplayTextExpression(String urlDisplayTextExpression) {
        this.urlDisplayTextExpression = urlDisplayTextExpression;
    }

    @Override
    @Transient
    public CustomFieldValueType getValueType() {
        return CustomFieldValueType.COMPUTED;
    }

    @Override
    public void access(CustomFieldVisitor visitor) {
        visitor.visitCustomComputedField(this);
    }
}
