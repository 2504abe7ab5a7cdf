/*
 * Static helpers for custom field definitions: building fields, seeding defaults per installation,
 * validating entered values, checking read permission, picking fields fit for special roles, and
 * working out what a delete cascades to. Each populate method opens a context from Logic and
 * checks an InstallationFlags bit. It then saves the new rows and sets that bit in the same
 * context before committing, so the seed takes effect once per installation. createField is the
 * one construction path; the create*Field and createDerivedField helpers only fix its many
 * positional arguments. findDeleteTree and repairFieldListAfterDelete work on in-memory lists and
 * do no database access.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.db.dao.CustomFieldDao;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldValueType;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldColumnWidth;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom field methods
 */
public class CustomFields {
	/**
	 * Used only by validate, to log exceptions thrown while matching.
	 */
	private static final Log LOG = Log.makeLog();

    /** Default field code: Incident -> reference code */
	public static final String DEFAULT_FIELD_REFERENCE_CODE = "reference-code";
	/** Default field code: Incident -> title */
	public static final String DEFAULT_FIELD_TITLE = "title";
	/** Default field code: Incident -> incident time */
	public static final String DEFAULT_FIELD_INCIDENT_TIME = "incident-time";

    /** Default field code: Incident -> notes */
    public static final String DEFAULT_FIELD_NOTES = "notes";

	/** Name of default URL regular expression */
	public static final String DEFAULT_URL_REGEX_NAME = "Website URL";

	/** Default field code: Media -> dock tags */
	public static final String MEDIA_DOCK_TAGS = "media_dock_tags";

    /**
     * Private so that the class stays a holder of static members.
     */
    private CustomFields() {
	}

	// Find list of fields that will need to be deleted if 'fieldToDelete' is deleted
	public static List<CustomField> findDeleteTree(CustomField fieldToDelete, List<CustomField> allFields) {
		// build array of non-deleted fields that point to other active fields
		Map<CustomField, Set<CustomField>> remainingFields = new HashMap<>();
		for (CustomField field : allFields) {
			// Fields without conditions never enter the map, so they can never be returned.
			// fieldToDelete itself is left out of the result.
			if (field != fieldToDelete && !field.isDeleted() && field.getConditionCount() != 0) {
				Set<CustomField> dependencies = new HashSet<>();
				for (CustomFieldCondition condition : field.getConditions())
					dependencies.add(condition.getField());
				remainingFields.put(field, dependencies);
			}
		}

		// repeatedly remove fields whose conditions only reference fields already removed
		List<CustomField> allRemoved = new ArrayList<>();
		List<CustomField> removedLastSweep = new ArrayList<>();
		// Seeding with fieldToDelete makes it the first thing stripped from every dependency set.
		removedLastSweep.add(fieldToDelete);
		while (!removedLastSweep.isEmpty()) {
            Set<CustomField> removeThisSweep = new HashSet<>();
            for (Map.Entry<CustomField, Set<CustomField>> fieldEntry : remainingFields.entrySet()) {
                Set<CustomField> dependencies = fieldEntry.getValue();
                // This mutates the freshly built sets in place, so a set shrinks across sweeps
                // until it empties or the loop stops.
                dependencies.removeAll(removedLastSweep);
                if (dependencies.isEmpty()) {
                    removeThisSweep.add(fieldEntry.getKey());
                }
            }
            // The loop ends once a sweep removes nothing, because removedLastSweep then stays
            // empty. The order within one sweep follows HashSet iteration order.
            removedLastSweep.clear();
            if (!removeThisSweep.isEmpty()) {
                allRemoved.addAll(removeThisSweep);
                remainingFields.keySet().removeAll(removeThisSweep);
                removedLastSweep.addAll(removeThisSweep);
            }
		}
		return allRemoved;
	}

	/**
	 * Repair field list data after delete.  Use this when an item is removed from the database
	 * @param deletedField The deleted field
	 * @param remainingFields The list of remaining custom fields (no need to remove deleted field, just those that will remain)
	 */
	public static void repairFieldListAfterDelete(CustomField deletedField, List<CustomField> remainingFields) {
		// Clearing the conditions and then stripping references in the other fields leaves no
		// condition link to or from the deleted field.
		deletedField.getConditions().clear();
		for (CustomField otherField : remainingFields) {
			// Closes the gap in the index sequence. For example, if index 3 is deleted, fields at
			// 4 and 5 become 3 and 4, and fields below 3 keep their index.
			if (otherField.getIndex() > deletedField.getIndex())
				otherField.setIndex(otherField.getIndex() - 1);
			// ensure that no field references the deleted field
			otherField.getConditions().removeIf(cond -> cond.getField().equals(deletedField));
		}
	}

	/**
	 * Populate default custom field validators
	 * @param logic The MSAT logic object
	 */
	public static void populateDefaultCustomFieldValidators(Logic logic) {
		// The context is closed by try-with-resources. commit runs even when the flag was already
		// set and nothing changed.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			// The flag is set in the same context as the save, so the validator and the flag are
			// committed together and the seed is skipped on later runs.
			if (!installationFlags.getPopulatedCustomFieldValidators()) {
				CustomFieldValidator cvPostcodes = new CustomFieldValidator(CustomFieldValidatorType.PATTERN,"UK Postcode", "[A-Za-z]{1,2}[0-9Rr][0-9A-Za-z]? ?[0-9][ABD-HJLNP-UW-Zabd-hjlnp-uw-z]{2}", "Please enter a valid UK postcode");
				ctxt.db.customFieldValidators.save(cvPostcodes);

				installationFlags.setPopulatedCustomFieldValidators(true);
			}
			ctxt.commit();
		}
	}

	/**
	 * Populate custom field defaults (built in fields etc.)
	 */
	public static void populateCustomFieldDefaultsAndBuiltins(Logic logic) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			// The saved fields get indexes 0 through 8 in save order: title 0, creation time 1,
			// update time 2, incident time 3, reference code 4, notes 5, clip count 6, owner 7,
			// signature 8.
			if (!installationFlags.getPopulatedCustomFieldDefaults()) {
				CustomFieldDao dao = ctxt.db.customFields;

				dao.save(createTitleField());
				dao.save(createDerivedField(CustomFieldFieldType.CREATION_TIME, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, "creation-time", "Creation time",
					1, -1, -1, -1, FieldColumnWidth.MEDIUM, false, false, null, true));
				dao.save(createDerivedField(CustomFieldFieldType.UPDATE_TIME, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, "update-time", "Update time",
					2, -1, -1, -1, FieldColumnWidth.MEDIUM, false, false, null, true));
				dao.save(createIncidentTimeField());
				dao.save(createReferenceCodeField());
				dao.save(createNotesField());
				dao.save(createDerivedField(CustomFieldFieldType.CLIP_COUNT, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, "clip-count", "Clip count",
					6, -1, -1, -1, FieldColumnWidth.NARROW, false, false, 1, null));
				dao.save(createDerivedField(CustomFieldFieldType.OWNER, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, "owner", "Owner",
					7, -1, -1, -1, FieldColumnWidth.MEDIUM, false, false, 1, null));
				// Signature is the only derived field with order indexes other than -1 and with
				// genericSearchable set to true.
				dao.save(createDerivedField(CustomFieldFieldType.SIGNATURE, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, "signature", "Signature",
					8, -1, 3, 3, FieldColumnWidth.NARROW, true, false, 1, null));

				installationFlags.setPopulatedCustomFieldDefaults(true);
			}
			ctxt.commit();
		}
	}

	/**
	 * Populate the default URL custom field validator
	 */
	public static void populateCustomFieldUrlValidator(Logic logic) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if (!installationFlags.getAddCustomFieldUrlValidator()) {
				CustomFieldValidator cvUrls = new CustomFieldValidator(CustomFieldValidatorType.PATTERN, DEFAULT_URL_REGEX_NAME, "^(http(s)?:\\/\\/).*$", "Please enter a valid URL");
				ctxt.db.customFieldValidators.save(cvUrls);

				installationFlags.setAddCustomFieldUrlValidator(true);
			}
			ctxt.commit();
		}
	}

	/**
	 * Get default field title (for incidents)
	 * @return The title field
	 */
	public static CustomField createTitleField() {
		// Title is the only built-in field created as mandatory. It is single-line text (numLines
		// 1) in a wide column, so it can pass the one-line check in isSuitableIncidentLabelField.
		return createField(CustomFieldFieldType.USER_DEFINED, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, DEFAULT_FIELD_TITLE, "Title",
			0, true, null, null, 1, 1, 1, FieldColumnWidth.WIDE, true, true, 1, null);
	}

	/**
	 * Get default field incident time (for incidents)
	 * @return The incident time field
	 */
	public static CustomField createIncidentTimeField() {
		return createField(CustomFieldFieldType.USER_DEFINED, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TIMESTAMP, DEFAULT_FIELD_INCIDENT_TIME, "Incident time",
			3, false, null, null, 2, 2, 2, FieldColumnWidth.MEDIUM, true, true, null, true);
	}

	/**
	 * Get default field reference code (for incidents)
	 * @return The reference code field
	 */
	public static CustomField createReferenceCodeField() {
		return createField(CustomFieldFieldType.USER_DEFINED, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, DEFAULT_FIELD_REFERENCE_CODE, "Ref No",
			4, false, null, null, 0, 0, 0, FieldColumnWidth.NARROW, true, true, 1, null);
	}

	/**
	 * Get default field notes (for incidents)
	 * @return The notes field
	 */
	public static CustomField createNotesField() {
		// Six lines of text means isSuitableIncidentLabelField rejects this field through its
		// CustomTextField one-line check.
		return createField(CustomFieldFieldType.USER_DEFINED, CustomFieldPurpose.INCIDENT, CustomFieldValueType.TEXT, DEFAULT_FIELD_NOTES, "Notes",
			5, false, null, null, -1, -1, -1, FieldColumnWidth.WIDE, true, true, 6, null);
	}

    /**
     * Get default field for media offload defaults (for media)
     * @return The media offload defaults field
     */
    public static CustomField createMediaOffloadDefaultsField() {
        // The MEDIA purpose and USER_DEFINED type match what isSuitableOffloadDefaultsField
        // requires. The numLines of 6 has no effect here, because the TEXT_LIST branch of
        // createField does not pass numLines on.
        return createField(CustomFieldFieldType.USER_DEFINED, CustomFieldPurpose.MEDIA, CustomFieldValueType.TEXT_LIST, MEDIA_DOCK_TAGS, "Dock tags",
            5, false, null, null, -1, -1, -1, FieldColumnWidth.MEDIUM, true, true, 6, null);
    }

	/**
	 * Check if a custom-field is the default 'timestamp' field
	 * @param cf The custom field
	 * @return True if field is the default 'timestamp' field
	 */
	public static boolean isIncidentTimeField(CustomField cf) {
		// Identifies the field by field type, purpose, value type and name together rather than by
		// identity. A null field returns false.
		return cf != null && cf.getFieldType() == CustomFieldFieldType.USER_DEFINED &&
			cf.getPurpose() == CustomFieldPurpose.INCIDENT && cf.getValueType() == CustomFieldValueType.TIMESTAMP &&
			StringUtil.areEqual(cf.getName(), DEFAULT_FIELD_INCIDENT_TIME);
	}

	/**
	 * Returns null when the value is acceptable, or otherwise an error message that names the
	 * field label and the validator's description. A value that is blank after trimming always
	 * passes, so emptiness is left to the mandatory setting. The pattern has to match the entire
	 * trimmed text, because String.matches anchors it at both ends.
	 */
	public static String validate(CustomField field, Variant v, CustomFieldValidator validator) {
		String text = StringUtil.trimToNull(v.getText());
		try {
			if (text == null || text.matches(validator.getPattern())) {
				return null;
			}
		} catch (Throwable t) {
			LOG.error(t, "Error validating custom field value");
		}
		return "Invalid value for " + field.getLabel(null) + ": \"" + validator.getDescription() + "\"";
	}

	public static CustomField createField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, CustomFieldValueType valueType,
			String name, String displayName, int index, boolean mandatory, Integer timeout, Variant value, int orderIndexSmall,
			int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth, boolean genericSearchable, boolean showSearchField,
			Integer numLines, Boolean searchedByRange) {
		// A null default is replaced with an all-null Variant so that each branch can call its
		// getter without a null check.
		if (value == null)
			value = new Variant(null, null, null, null);
		CustomField field;
		// Each value type maps to one concrete field class. numLines is used only by TEXT,
		// searchedByRange only by DATE, and every other value type ends in
		// UnsupportedOperationException.
		switch (valueType) {
			case TEXT:
				field = new CustomTextField(fieldType, purpose, name, index, mandatory, timeout, numLines, null, value.getText(), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
				break;
			case BOOL:
				field = new CustomBoolField(fieldType, purpose, name, index, mandatory, timeout, value.getBool(), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
				break;
			case DATE:
				field = new CustomDateField(fieldType, purpose, name, index, mandatory, timeout, searchedByRange, value.getDate(), orderIndexSmall, orderIndexMedium, orderIndexWide,
					columnWidth);
				break;
			case ENUMERATION:
				field = new CustomEnumerationField(fieldType, purpose, name, index, mandatory, timeout, value.getText(), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
				break;
			case TIMESTAMP:
				field = new CustomTimestampField(fieldType, purpose, name, index, mandatory, timeout, value.getTimestamp(), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
				break;
			case URL:
				field = new CustomUrlField(fieldType, purpose, name, index, mandatory, timeout, value.getText(), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
				break;
			case TEXT_LIST:
				field = new CustomTextListField(fieldType, purpose, name, null, null, index, mandatory, timeout, CustomTextListField.getTextListValues(value), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth);
				break;
			default:
				field = null;
		}
		if (field == null)
			throw new UnsupportedOperationException("Unsupported value type " + valueType);

		// These three properties are set after construction because none of the subclass
		// constructors take them.
		field.setDisplayName(displayName);
		field.setGenericSearchable(genericSearchable);
		field.setShowSearchField(showSearchField);

		return field;
	}

	/**
	 * Derived fields are never mandatory and have no timeout and no default value; only their
	 * layout and search settings vary.
	 */
	private static CustomField createDerivedField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, CustomFieldValueType valueType,
			String name, String displayName, int index, int orderIndexSmall, int orderIndexMedium, int orderIndexWide,
			FieldColumnWidth columnWidth, boolean genericSearchable, boolean showSearchField, Integer numLines, Boolean searchedByRange) {
		return createField(fieldType, purpose, valueType, name, displayName, index, false, null, null, orderIndexSmall, orderIndexMedium, orderIndexWide,
			columnWidth, genericSearchable, showSearchField, numLines, searchedByRange);
	}

	/**
	 * One coercer instance is shared by every toString call.
	 */
	private static final CustomFieldCoercer DEFAULT_COERCER = new CustomFieldCoercer();
	public static String toString(CustomField fieldDef, Variant srcValue) {
		return toString(fieldDef, srcValue, null);
	}

	public static String toString(CustomField fieldDef, Variant srcValue, CFLocale locale) {
		// The coercer's text is passed through StringUtil.defaultIfEmpty with an empty-string
		// default. A null locale is passed straight to the coercer.
		return StringUtil.defaultIfEmpty(DEFAULT_COERCER.coerceToText(fieldDef, srcValue, locale), "");
	}

	/**
	 * Check if user is permitted to see the specified field
	 * @param field The MSAT custom field
	 * @param permissionProvider The provider object for MSAT permission resolution
	 * @return Whether user can see field
	 */
	public static boolean canRead(CustomField field, UserPermissionProvider permissionProvider) {
		// With no permission provider the field is treated as unreadable. A permission group whose
		// viewPermission is null makes the field readable by any caller that has a provider.
		if (permissionProvider == null)
			return false;
		PssPermission readPerm = field.getPermissionGroup().viewPermission;
		return (readPerm == null) || PssPermissions.has(permissionProvider, readPerm);
	}

	public static boolean isSuitableIncidentLabelField(CustomField cf) {
		// A label field must be an incident text field that is user-defined or a signature, sits
		// in the PUBLIC permission group, has no conditions and is not deleted.
		boolean ok = cf.getPurpose() == CustomFieldPurpose.INCIDENT && cf.isText() &&
			(cf.getFieldType() == CustomFieldFieldType.USER_DEFINED || cf.getFieldType() == CustomFieldFieldType.SIGNATURE)
			&& cf.getPermissionGroup() == FieldPermGroup.PUBLIC && cf.getConditionCount() == 0 && !cf.isDeleted();
		// Only CustomTextField carries a line count. Other field classes that pass isText() skip
		// this check.
		if (ok && cf instanceof CustomTextField ctf) { // check that it's only one line
			ok = ctf.getNumLines() == 1;
		}
		return ok;
	}

    public static boolean isSuitableOffloadDefaultsField(CustomField cf) {
        // Unlike the incident-label check, this one does not look at the permission group.
        return cf.getPurpose() == CustomFieldPurpose.MEDIA && cf.isTextList() &&
            cf.getFieldType() == CustomFieldFieldType.USER_DEFINED && cf.getConditionCount() == 0 && !cf.isDeleted();
    }

}
