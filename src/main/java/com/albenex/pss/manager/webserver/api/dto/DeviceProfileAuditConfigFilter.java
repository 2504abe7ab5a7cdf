/*
 * Produces the copy of a device profile that is written to the audit record, with configuration
 * fields removed when the feature option gating them is not allowed. Only profiles of the V200
 * family are filtered. The profile's JSON configuration is parsed, the gated fields are removed
 * from the object keyed by the family name, and a clone carrying the rewritten JSON is returned.
 * Whenever nothing would change, the original profile is returned as is.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceProfileAuditConfigFilter {

    /**
     * Maps each option to the field names in the family object that are hidden when that option is
     * not in the allowed set.
     */
    private static final Map<DeviceProfileAllowedConfigurations.DeviceOption, Set<String>> OPTION_GATED_FIELDS = Map.of(
        DeviceProfileAllowedConfigurations.DeviceOption.VOLUME_CONTROL,
        Set.of(
            "volumeControlEnabled",
            "volumeControlMinValue"
        )
    );

    private static final Set<DeviceProfileFamily> FILTERED_FAMILIES = EnumSet.of(DeviceProfileFamily.V200);

    private DeviceProfileAuditConfigFilter() {}

    public static DeviceProfile filteredForAudit(DeviceProfile profile, DeviceProfileAllowedConfigurations allowedConfigurations) {
        if (profile == null || profile.getFamily() == null || !FILTERED_FAMILIES.contains(profile.getFamily())) {
            return profile;
        }
        // A null allowedConfigurations, or a null option set, counts as no allowed options, so
        // every gated field is removed.
        Set<DeviceProfileAllowedConfigurations.DeviceOption> allowedOptions = allowedConfigurations != null && allowedConfigurations.configOptions != null
            ? allowedConfigurations.configOptions
            : Set.of();
        Set<String> fieldsToRemove = new HashSet<>();
        OPTION_GATED_FIELDS.forEach((option, fields) -> {
            if (!allowedOptions.contains(option)) {
                fieldsToRemove.addAll(fields);
            }
        });
        if (fieldsToRemove.isEmpty()) {
            return profile;
        }
        // Only a JSON object at the top level, with an object stored under the family's enum name
        // such as "V200", is filtered; any other shape returns the original profile.
        JsonElement configurationElement = JsonParser.parseString(profile.getConfiguration());
        if (!configurationElement.isJsonObject()) {
            return profile;
        }
        JsonObject configuration = configurationElement.getAsJsonObject();
        JsonElement familyElement = configuration.get(profile.getFamily().name());
        if (familyElement == null || !familyElement.isJsonObject()) {
            return profile;
        }
        JsonObject familyConfiguration = familyElement.getAsJsonObject();
        boolean removedAny = false;
        for (String field : fieldsToRemove) {
            // remove returns null when the field was absent, so a profile without any gated fields
            // is returned unchanged.
            if (familyConfiguration.remove(field) != null) {
                removedAny = true;
            }
        }
        if (!removedAny) {
            return profile;
        }
        // The clone receives the rewritten JSON, while the original profile keeps its own
        // configuration string.
        DeviceProfile auditProfile = profile.clone();
        auditProfile.setConfiguration(configuration.toString());
        return auditProfile;
    }
}
