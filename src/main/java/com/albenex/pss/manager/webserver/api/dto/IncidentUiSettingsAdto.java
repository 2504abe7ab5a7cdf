/*
 * Exposes two incident display settings read from the system Settings, next to the fields of
 * BaseSettingsAdto. One says whether clips are grouped by recording; the other names the custom
 * field used as an incident's label.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Incident UI display settings")
public class IncidentUiSettingsAdto extends BaseSettingsAdto {

    @Schema(description = "Whether to group incident clips by their recording")
    public boolean groupIncidentClipsByRecording;

    @Schema(description = "Custom field to use as the incident label")
    public String incidentLabelField;

    /**
     * No no-argument constructor is declared, so this type can only be built from a Settings
     * object.
     */
    public IncidentUiSettingsAdto(Settings systemSettings, boolean readOnly) {
        super(systemSettings, readOnly);

        groupIncidentClipsByRecording = systemSettings.getGroupIncidentClipsByRecording();
        incidentLabelField = systemSettings.getIncidentLabelField();
    }
}
