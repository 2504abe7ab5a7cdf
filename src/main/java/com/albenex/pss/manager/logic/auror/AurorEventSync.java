/*
 * Fetches the enabled event types from Auror and writes them as the value list of an incident
 * enumeration custom field. resyncEventTypes takes the Auror config of the first export profile
 * and opens a session asynchronously. handleGetSessionResult then asks for the event
 * configuration. handleGetConfigurationResult maps each enabled type to a value config and either
 * saves a new field or updates the existing one. The session is closed in a finally block after
 * the configuration callback runs, whether the update succeeded or failed.
 */
package com.albenex.pss.manager.logic.auror;

import com.albenex.pss.manager.logic.auror.dto.EventConfigurationDto;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileAurorConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Synchronises list of event types from Auror and updates the corresponding custom fields.
 */
public class AurorEventSync {
    private final Logic logic;
    private static final Log LOG = Log.makeLog();

    public AurorEventSync(Logic logic) {
        this.logic = logic;
    }

    /**
     * Open auror client and query the event types.
     */
    public void resyncEventTypes() {
        LOG.info("Syncing Auror event types");

        List<ExportProfile> profiles = logic.aurorLogic().getExportProfiles();

        if (profiles.isEmpty()) {
            LOG.warn("No Auror export profiles found. Can't sync.");
            return;
        }

        // Only the first profile is used, and any further Auror profiles play no part in this
        // sync.
        ExportProfileAurorConfig config = profiles.getFirst().asAurorConfig();

        if (config == null) {
            LOG.warn("Auror export profile has no config. Can't sync.");
            return;
        }

        // This identifier is passed through both callbacks. It names the custom field to look up,
        // or to create if none exists.
        String eventTypeIdentifier = logic.getInitSettings().getAurorEventTypeFieldIdentifier();

        logic.aurorLogic().getSession(false, null, config, sessionRes ->
                handleGetSessionResult(sessionRes, eventTypeIdentifier));
    }

    void handleGetSessionResult(AsyncResult<AurorSession> sessionRes, String eventTypeIdentifier) {
        // A session failure is only logged. No configuration request is made, and there is no
        // session to close.
        if (sessionRes.failed()) {
            LOG.error(sessionRes.cause(),
                    "Failed to get session for event type sync: %s",
                    sessionRes.cause().getMessage());
            return;
        }

        AurorSession session = sessionRes.result();

        logic.aurorLogic().getEventConfiguration(session, res -> {
            try {
                handleGetConfigurationResult(eventTypeIdentifier, res);
                LOG.info("Auror Event types synced");
            } catch (Throwable e){
                LOG.warn("Failed to update Auror event types: %s",
                        e.getMessage());
            } finally {
                session.close();
            }
        });
    }

    void handleGetConfigurationResult(String eventTypeIdentifier, AsyncResult<EventConfigurationDto> res) {
        if (res.failed()) {
            LOG.error(res.cause(), "Failed to get event configuration: %s",
                    res.cause().getMessage());
            // The throw passes the failure to the caller's catch block, which logs it a second
            // time as a warning and still closes the session.
            throw new RuntimeException(res.cause());
        }

        EventConfigurationDto eventConfig = res.result();

        // Each enabled event type becomes one value config built from its value and its name, with
        // the name also used as the English label. An empty enabled list gives an empty value
        // list.
        List<CustomFieldConfig.CustomFieldValueConfig> latestValues =
                eventConfig.enabledEventTypes.stream().map(et ->
                        new CustomFieldConfig.CustomFieldValueConfig(
                                et.value,
                                et.name,
                                Map.of("en", et.name),
                                false
                        )
                ).toList();

        boolean newField = false;

        CustomField customField = logic.customFieldsLogic().getCustomField(
                CustomFieldFamily.INCIDENT_ALL, CustomField.CustomFieldValueType.ENUMERATION,
                eventTypeIdentifier);

        if (customField == null) {
            customField = createCustomField(eventTypeIdentifier);
            newField = true;
        }

        // The whole value list is replaced, so a type that is no longer enabled in Auror drops out
        // of the field.
        customField.getConfig().values = latestValues;

        // A field created in this call has not been stored yet, so it is saved under INCIDENT_ALL.
        // A field found by the lookup is updated instead.
        if (newField) {
            logic.customFieldsLogic().saveCustomField(customField, CustomFieldFamily.INCIDENT_ALL);
        } else {
            logic.customFieldsLogic().updateCustomField(customField);
        }
    }

    /**
     * Builds an unsaved user-defined incident enumeration field keyed by the identifier and
     * labelled Event Type. Its config starts with only an English label, and the caller fills in
     * the values before saving it.
     */
    CustomField createCustomField(String eventTypeIdentifier) {
        CustomField customField = CustomFields.createField(CustomField.CustomFieldFieldType.USER_DEFINED,
                CustomField.CustomFieldPurpose.INCIDENT,
                CustomField.CustomFieldValueType.ENUMERATION,
                eventTypeIdentifier,
                "Event Type",
                0,
                true,
                null,
                null,
                0,
                0,
                0,
                CustomField.FieldColumnWidth.MEDIUM,
                false,
                false,
                null,
                null);

        CustomFieldConfig newConfig = new CustomFieldConfig();
        newConfig.labels = Map.of("en", "Event Type");

        customField.setConfig(newConfig);

        return customField;
    }
}
