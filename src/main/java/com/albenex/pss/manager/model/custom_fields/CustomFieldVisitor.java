/*
 * Double dispatch over the kinds of field: a field's access method calls the one method here that
 * matches its own class, so callers can handle each kind without instanceof checks or casts.
 */
package com.albenex.pss.manager.model.custom_fields;

/**
 * Visits a custom field according to its kind; see CustomField.access.
 */
public interface CustomFieldVisitor {
    /**
     * A new kind of field needs a new method here, which every implementing visitor must then
     * provide.
     */
    void visitCustomTextField(CustomTextField field);

    void visitCustomTextListField(CustomTextListField field);

    void visitCustomTagListField(CustomTagListField field);

    void visitCustomEnumerationField(CustomEnumerationField field);

    void visitCustomDateField(CustomDateField field);

    void visitCustomTimestampField(CustomTimestampField field);

    void visitCustomBoolField(CustomBoolField field);

    void visitCustomUrlField(CustomUrlField field);

    void visitCustomComputedField(CustomComputedField field);

    void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field);
}
