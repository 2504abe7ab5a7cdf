/*
 * Builds a flat snapshot of a CustomField. The constructor first copies the common settings
 * through the field's getters. It then dispatches on the concrete field kind with a
 * CustomFieldVisitor, which fills in the value type and any kind-specific limits. Computed and
 * computed auto-delete fields are rejected with an Error. The getters return the copied values,
 * except that column width and summary visibility get defaults when they were stored as null.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;

import java.util.List;

/**
 * Metadata representation of a custom field.
 */
public class CustomFieldMetadata extends ReferenceableMetadata {

    // Common fields
    private CustomField.CustomFieldValueType type;
    /**
     * Instances made by the no-argument constructor keep these USER_DEFINED and INCIDENT defaults;
     * the public constructor overwrites both.
     */
    private CustomField.CustomFieldFieldType fieldType = CustomField.CustomFieldFieldType.USER_DEFINED;
    private CustomField.CustomFieldPurpose purpose = CustomField.CustomFieldPurpose.INCIDENT;
    private String name;
    private String displayName;
    private int index;
    private boolean mandatory;
    private int timeout;
    private Variant defaultValue;
    private boolean deleted;
    private int orderIndexSmall;
    private int orderIndexMedium;
    private int orderIndexWide;
    private CustomField.FieldColumnWidth columnWidth;
    private boolean genericSearchable;
    private boolean showSearchField;
    /**
     * Boxed so that "not set" can be told apart from false; getShowInSummary reports null as true.
     */
    private Boolean showInSummary;
    private boolean alwaysShow;
    private boolean showInIncidentEditor;
    private boolean showInTranscriptEditor;
    private CustomFieldConfig config;
    // Date fields
    private boolean searchedByRange;
    // Text fields
    private int numLines;
    /**
     * Set only by text and text-list fields and left null for other kinds; maxItems below is set
     * only by text-list fields.
     */
    private Integer maxLength;
    private Integer maxItems;

    /**
     * Leaves type and all kind-specific fields unset and keeps the USER_DEFINED and INCIDENT
     * defaults.
     */
    protected CustomFieldMetadata() {
    }

    public CustomFieldMetadata(CustomField customField) {
        this.fieldType = customField.getFieldType();
        this.purpose = customField.getPurpose();
        this.name = customField.getName();
        this.displayName = customField.getDisplayName();
        this.index = customField.getIndex();
        this.mandatory = customField.isMandatory();
        this.timeout = customField.getTimeoutSafe();
        this.defaultValue = customField.getDefaultValue();
        this.deleted = customField.isDeleted();
        this.orderIndexSmall = customField.getOrderIndexSmall();
        this.orderIndexMedium = customField.getOrderIndexMedium();
        this.orderIndexWide = customField.getOrderIndexWide();
        this.columnWidth = customField.getColumnWidth();
        this.genericSearchable = customField.getGenericSearchable();
        this.showSearchField = customField.getShowSearchField();
        this.showInSummary = customField.getShowInSummary();
        this.alwaysShow = customField.getAlwaysShow();
        this.showInIncidentEditor = customField.getShowInIncidentEditor();
        this.showInTranscriptEditor = customField.getShowInTranscriptEditor();
        // Kept so that getListConfig can later read its values list.
        this.config = customField.getConfig();

        // Each visit method writes only the fields that matter for its kind, so the others keep
        // their defaults of 0, false or null. Type stays null unless one of these methods sets it.
        customField.access(new CustomFieldVisitor() {
            @Override
            public void visitCustomTimestampField(CustomTimestampField customTimestampField) {
                CustomFieldMetadata.this.type =
                        customTimestampField.getValueType();
            }

            @Override
            public void visitCustomTextField(CustomTextField customTextField) {
                // Text fields record numLines and maxLength, but not maxItems.
                CustomFieldMetadata.this.type =
                        customTextField.getValueType();
                CustomFieldMetadata.this.numLines =
                        customTextField.getNumLines();
                CustomFieldMetadata.this.maxLength =
                        customTextField.getMaxLength();
            }

            @Override
            public void visitCustomTextListField(CustomTextListField customTextListField) {
                // Text lists share maxLength with text fields and add maxItems, but they have no
                // numLines.
                CustomFieldMetadata.this.type =
                        customTextListField.getValueType();
                CustomFieldMetadata.this.maxLength =
                        customTextListField.getMaxLength();
                CustomFieldMetadata.this.maxItems =
                        customTextListField.getMaxItems();
            }

            @Override
            public void visitCustomEnumerationField(CustomEnumerationField customEnumerationField) {
                CustomFieldMetadata.this.type =
                        customEnumerationField.getValueType();
            }

            @Override
            public void visitCustomDateField(CustomDateField customDateField) {
                // Only date fields set searchedByRange; for every other kind it stays false.
                CustomFieldMetadata.this.type =
                        customDateField.getValueType();
                CustomFieldMetadata.this.searchedByRange =
                        customDateField.isSearchedByRange();
            }

            @Override
            public void visitCustomBoolField(CustomBoolField customBoolField) {
                CustomFieldMetadata.this.type =
                        customBoolField.getValueType();
            }

            @Override
            public void visitCustomUrlField(CustomUrlField customUrlField) {
                CustomFieldMetadata.this.type =
                        customUrlField.getValueType();
            }

            // Throws Error rather than an Exception, so a catch of Exception around this
            // constructor will not intercept it, and no half-filled metadata object is returned.
            @Override
            public void visitCustomComputedField(CustomComputedField customComputedField) {
                throw new Error("Cannot create metadata for computed field");
            }

            // Rejected in the same way as plain computed fields.
            @Override
            public void visitCustomComputedAutoDeleteField(CustomComputedAutoDeleteField field) {
                throw new Error("Cannot create metadata for computed auto delete field");
            }

            @Override
            public void visitCustomTagListField(CustomTagListField customTagListField) {
                CustomFieldMetadata.this.type = customTagListField.getValueType();
            }
        });
    }

    // Common fields
    public CustomField.CustomFieldFieldType getFieldType() {
        return fieldType;
    }

    public CustomField.CustomFieldPurpose getPurpose() {
        return purpose;
    }

    public CustomField.CustomFieldValueType getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public int getIndex() {
        return this.index;
    }

    public boolean isMandatory() {
        return this.mandatory;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public Variant getDefaultValue() {
        return this.defaultValue;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public int getOrderIndexSmall() {
        return orderIndexSmall;
    }

    public int getOrderIndexMedium() {
        return orderIndexMedium;
    }

    public int getOrderIndexWide() {
        return orderIndexWide;
    }

    /**
     * A null width, as left by the no-argument constructor or a field without one, is reported as
     * MEDIUM.
     */
    public CustomField.FieldColumnWidth getColumnWidth() {
        return columnWidth == null ? CustomField.FieldColumnWidth.MEDIUM : columnWidth;
    }

    public boolean getGenericSearchable() {
        return genericSearchable;
    }

    public boolean getShowSearchField() {
        return showSearchField;
    }

    public boolean isSearchedByRange() {
        return searchedByRange;
    }

    public int getNumLines() {
        return this.numLines;
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Returns null when no config is present, otherwise the config's values list as it stands.
     */
    public List<CustomFieldConfig.CustomFieldValueConfig> getListConfig() {
        return getConfig() == null ? null : getConfig().values;
    }

    /**
     * A null value means "not set" and is reported as true, so a field appears in the summary
     * unless it is explicitly turned off.
     */
    public boolean getShowInSummary() {
        return showInSummary == null ? true : showInSummary;
    }

    public boolean getAlwaysShow() {
        return alwaysShow;
    }

    public boolean getShowInIncidentEditor() {
        return showInIncidentEditor;
    }

    public boolean getShowInTranscriptEditor() {
        return showInTranscriptEditor;
    }

    public CustomFieldConfig getConfig() {
        return config;
    }
}
