package com.albenex.pss.manager.logic.customFields;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.webserver.api.CustomFieldResourceUtil;
import com.albenex.pss.manager.webserver.api.PssWebApplicationException;
import com.albenex.pss.manager.webserver.api.dto.ReasonAdto;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom fields of incidents, media and reasons: reading and saving them, and the field sets
 * built from them (cached per family until the fields change). Also finds the fields with a special
 * role: the event category, the incident label field and the media offload defaults field.
 */
public class CustomFieldsLogic extends BaseLogic {

    static final Log LOG = Log.makeLog();

    private final Map<CustomFieldFamily, CustomFieldSet> fieldSets = new ConcurrentHashMap<>();

    public CustomFieldsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * The field set of the family, built from the stored fields on first use.
     */
    public CustomFieldSet getFieldSet(CustomFieldFamily family) {
        return fieldSets.computeIfAbsent(family, this::buildFieldSet);
    }

    private CustomFieldSet buildFieldSet(CustomFieldFamily family) {
        List<CustomField> fields;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            fields = ctxt.db.customFields.find(true, true, family);
        }
        CFLocale locale = CFLocale.fromServerLocale(getSettings().getServerLocale());
        return new CustomFieldSetImpl(family, PssOptionalFeature.hasCentralManager(), fields, isFamilyLicensed(family), locale);
    }

    /**
     * Incident fields need incidents to be licensed, review fields the random review licence.
     */
    private static boolean isFamilyLicensed(CustomFieldFamily family) {
        return switch (family) {
            case INCIDENT_ALL, INCIDENT_ALL_WITH_CLIPS, INCIDENT_CLIP, INCIDENT_DELETE -> PssOptionalFeature.hasIncidents();
            case RECORDING_REVIEW -> PssOptionalFeature.hasRandomReview();
            default -> true;
        };
    }

    /** Drops the cached field sets, so they are built again from the stored fields. */
    public void rebuildFieldSets() {
        fieldSets.clear();
    }

    public List<CustomField> getCustomFields(CustomFieldFamily family, boolean includeDeleted) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.customFields.find(includeDeleted, true, family);
        }
    }

    /**
     * The field of the family with the name and value type that is not deleted, or null.
     */
    public CustomField getCustomField(CustomFieldFamily family, CustomField.CustomFieldValueType valueType, String name) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (CustomField f : ctxt.db.customFields.find(family, name)) {
                if (!f.isDeleted() && f.getValueType() == valueType) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * The local field that a field described in replicated metadata maps to: the family's field
     * with the same name and value type (a deleted one when there is no other, so values of a field
     * deleted here stay with it), or else a new field made from the metadata and saved. Lookups go
     * to the stored fields each time, so the import cache holds nothing for fields.
     *
     * @throws UnsupportedOperationException for a new field of a value type that cannot be made
     *             from metadata
     */
    public synchronized CustomField importCustomFieldMetadata(CustomFieldMetadata metadata, MetadataImportCache importCache,
            CustomFieldFamily family) {
        CustomField deletedMatch = null;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (CustomField f : ctxt.db.customFields.find(family, metadata.getName())) {
                if (f.getValueType() == metadata.getType()) {
                    if (!f.isDeleted()) {
                        return f;
                    }
                    if (deletedMatch == null) {
                        deletedMatch = f;
                    }
                }
            }
        }
        if (deletedMatch != null) {
            return deletedMatch;
        }
        LOG.info("Creating %s custom field %s from imported metadata", family, metadata.getName());
        CustomField field = CustomFields.createField(metadata.getFieldType(), metadata.getPurpose(), metadata.getType(),
                metadata.getName(), metadata.getDisplayName(), metadata.getIndex(), metadata.isMandatory(), metadata.getTimeout(),
                metadata.getDefaultValue(), metadata.getOrderIndexSmall(), metadata.getOrderIndexMedium(),
                metadata.getOrderIndexWide(), metadata.getColumnWidth(), metadata.getGenericSearchable(),
                metadata.getShowSearchField(), metadata.getNumLines(), metadata.isSearchedByRange());
        field.setDeleted(metadata.isDeleted());
        field.setShowInSummary(metadata.getShowInSummary());
        field.setAlwaysShow(metadata.getAlwaysShow());
        field.setShowInIncidentEditor(metadata.getShowInIncidentEditor());
        field.setShowInTranscriptEditor(metadata.getShowInTranscriptEditor());
        field.setConfig(metadata.getConfig());
        if (field instanceof CustomTextField textField) {
            textField.setMaxLength(metadata.getMaxLength());
        } else if (field instanceof CustomTextListField textListField) {
            textListField.setMaxLength(metadata.getMaxLength());
            textListField.setMaxItems(metadata.getMaxItems());
        }
        saveCustomField(field, family);
        return field;
    }

    /**
     * Imports the family's fields from a JSON list of {@link CustomFieldMetadata} (the form the
     * replication builder writes): each element goes through {@link #importCustomFieldMetadata}.
     * A null or empty string imports nothing. {@code deleteMissing} marks the family's local fields
     * that are not in the list as deleted; {@code importCache} is handed to each element's import;
     * {@code dryRun} only parses and returns the fields described, saving nothing;
     * {@code failOnError} rethrows a field that cannot be made, where otherwise it is logged and
     * skipped.
     *
     * @return the local fields the imported ones map to (or, in a dry run, nothing)
     */
    public List<CustomField> importCustomFields(CustomFieldFamily family, String exported, boolean deleteMissing,
            MetadataImportCache importCache, AuditSession auditSession, boolean dryRun, boolean failOnError) {
        List<CustomField> imported = new ArrayList<>();
        if (StringUtil.isEmpty(exported)) {
            return imported;
        }
        CustomFieldMetadata[] fields = MetadataGsonBuilder.createSimpleGson().fromJson(exported, CustomFieldMetadata[].class);
        if (fields == null || dryRun) {
            return imported;
        }
        LOG.info("Importing %d %s custom fields (%s)", fields.length, family, auditSession);
        for (CustomFieldMetadata metadata : fields) {
            try {
                imported.add(importCustomFieldMetadata(metadata, importCache, family));
            } catch (UnsupportedOperationException e) {
                if (failOnError) {
                    throw e;
                }
                LOG.warn("Cannot import %s custom field %s: %s", family, metadata.getName(), e.getMessage());
            }
        }
        if (deleteMissing) {
            for (CustomField f : getCustomFields(family, false)) {
                if (imported.stream().noneMatch(i -> i.getName().equals(f.getName()) && i.getValueType() == f.getValueType())) {
                    f.setDeleted(true);
                    updateCustomField(f);
                }
            }
        }
        return imported;
    }

    public List<CustomFieldValidator> getCustomFieldValidators() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.customFieldValidators.find(true);
        }
    }

    /** The media field marked as the event category. */
    public CustomField getEventCategory() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.customFields.getEventCategory();
        }
    }

    /**
     * Adds a new field to the family.
     */
    public void saveCustomField(CustomField field, CustomFieldFamily family) {
        if (!family.matches(field.getPurpose())) {
            throw new IllegalArgumentException("Field " + field.getName() + " does not belong to " + family);
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.customFields.save(field);
            ctxt.commit();
        }
        customFieldsChanged();
    }

    /** Saves a changed field. */
    public void updateCustomField(CustomField field) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.customFields.save(field);
            ctxt.commit();
        }
        customFieldsChanged();
    }

    /**
     * Replaces the family's fields (keeping the ids of matching stored fields) and the validators.
     */
    public void updateCustomFields(CustomFieldFamily family, List<CustomField> fields, List<CustomFieldValidator> validators) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            ctxt.db.customFields.updateAll(family, fields);
            if (validators != null) {
                ctxt.db.customFieldValidators.updateAll(validators, ctxt.db.customFields.find(true, false, CustomFieldFamily.ALL));
            }
            ctxt.commit();
        }
        customFieldsChanged();
    }

    private void customFieldsChanged() {
        rebuildFieldSets();
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.customFieldsUpdated = true;
        logic.fireConfigurationChanged(changes);
    }

    /**
     * The incident text field of the name, which can serve as the incident label; null if there is
     * none.
     */
    public CustomField findIncidentLabelField(String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        CustomField f = getFieldSet(CustomFieldFamily.INCIDENT_ALL).findField(name, true);
        return f != null && f.getValueType() == CustomField.CustomFieldValueType.TEXT ? f : null;
    }

    /** The incident label field chosen in the settings, or null. */
    public CustomField getIncidentLabelField() {
        return findIncidentLabelField(getSettings().getIncidentLabelField());
    }

    /**
     * Chooses the incident title field as the incident label field when none is chosen yet.
     */
    public void populateIncidentLabelField() {
        if (StringUtil.isNotEmpty(getSettings().getIncidentLabelField())) {
            return;
        }
        CustomField title = findIncidentLabelField(CustomFields.DEFAULT_FIELD_TITLE);
        if (title != null) {
            LOG.info("Using incident field %s as incident label", title.getName());
            logic.settingsLogic().updateSettings(settings -> settings.setIncidentLabelField(title.getName()), AuditSession.SYSTEM);
        }
    }

    /** The media field holding the tags a dock offloads media with, or null if there is none. */
    public CustomField getOffloadDefaultsField() {
        return getFieldSet(CustomFieldFamily.MEDIA).findField(CustomFields.MEDIA_DOCK_TAGS, true);
    }

    public void shutdown() {
        fieldSets.clear();
    }

    /**
     * The reason a user gave before an action (the values of the family's reason fields) as one
     * text for the audit log: ":label:value" for each field given a value, in the order of the
     * field set, labels and values in the user's language. No values give an empty string.
     *
     * @throws PssWebApplicationException for an unknown field, a mandatory field the user may see
     *     left empty, or a value that fails validation
     */
    public String buildReasonString(ReasonAdto reason, CustomFieldFamily family, CFLocale locale, PssVisit visit) {
        CustomFieldSet fieldSet = getFieldSet(family);
        Map<CustomField, Variant> values = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fieldSet, (CustomFieldHolder) null,
                reason == null ? null : reason.fieldValues, visit, false);
        StringBuilder sb = new StringBuilder();
        for (CustomField field : fieldSet.getVisibleFields(visit)) {
            Variant value = values.get(field);
            if (field.isEmpty(value)) {
                if (field.isMandatory() && !field.isDerived()) {
                    throw new PssWebApplicationException("errorCustomFieldMandatory", field.getName());
                }
                continue;
            }
            sb.append(':').append(field.getLabel(locale)).append(':').append(CustomFields.toString(field, value, locale));
        }
        return sb.toString();
    }

    /**
     * The expression whose value is drawn as the thumbnail of media of the given type, from the
     * settings; null when the media has a picture of its own (video, image), when no expression
     * is set or when it does not parse (logged).
     */
    public Expression getThumbnailExpression(VideoFileMediaType mediaType) {
        if (mediaType != VideoFileMediaType.AUDIO) {
            return null;
        }
        String text = logic.getSettings().get().getThumbnailExpressionAudio();
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        try {
            return ExpressionParser.parse(text, getFieldSet(CustomFieldFamily.MEDIA), field -> true,
                    ExpressionParser.ProcessType.MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,
                    CFLocale.fromServerLocale(logic.getSettings().getWgDefaultLocale()));
        } catch (ExpressionException e) {
            LOG.warn("Invalid thumbnail expression for %s media: %s", mediaType, e.getMessage());
            return null;
        }
    }

    /**
     * Called when routine recording becomes licensed. The custom fields of this version hold no
     * media status field (no field type, purpose or built-in names one), so there is nothing to
     * update; the change is logged.
     */
    public void updateMediaStatusFieldOnRoutineRecordingLicence() {
        LOG.info("Routine recording licensed: no media status custom field to update");
    }
}
