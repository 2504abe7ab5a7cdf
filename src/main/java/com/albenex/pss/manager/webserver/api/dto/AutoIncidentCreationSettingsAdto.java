/*
 * Exposes the automatic incident creation settings alongside the common fields that
 * BaseSettingsAdto takes from the same Settings object and access flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Settings;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Settings for automatic incident creation from media")
public class AutoIncidentCreationSettingsAdto extends BaseSettingsAdto {

    @Schema(description = "Whether automatic incident creation is enabled")
    public boolean enabled;

    @Schema(description = "Whether to include the whole recording in auto-created incidents")
    public boolean wholeRecording;

    @Schema(description = "Expression used to match media for automatic incident creation")
    public String autoIncidentCreationExpression;

    public AutoIncidentCreationSettingsAdto( Settings settings, boolean withReadOnlyAccess ) {
        super( settings, withReadOnlyAccess );
        // Reads the nested settings without a null check, so settings must carry an
        // AutoIncidentCreationSettings instance. Its three values are copied as they are.
        AutoIncidentCreationSettings autoSettings = settings.getAutoIncidentCreationSettings();
        this.enabled = autoSettings.enabled;
        this.wholeRecording = autoSettings.wholeRecording;
        this.autoIncidentCreationExpression = autoSettings.autoIncidentCreationExpression;
    }
}
