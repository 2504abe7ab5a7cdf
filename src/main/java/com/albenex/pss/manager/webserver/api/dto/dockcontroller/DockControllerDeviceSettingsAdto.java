/*
 * Groups a dock's per-device settings for the web API: whether defaults apply, the touch-assign
 * charge rules, an auto-change owner, a time zone and offload default custom fields. Its only
 * constructor takes every value at once and stores each argument as given, with no null or range
 * checks.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class DockControllerDeviceSettingsAdto {

    @Schema(description = "Whether to use the default device settings. This includes charge criteria.")
    public boolean useDefaultSettings;

    @Schema(description = "Whether full battery is needed for touch assign.")
    public boolean touchAssignFullBatteryRequired;

    @Schema(description = "Minimum charge time required for touch assign.")
    public int touchAssignMinChargeTimeMinutes;

    @Schema(description = "The owner media offloaded from this dock will be automatically assigned to")
    public String autoChangeOwner;

    @Schema(description = "Dock time zone.")
    public String timeZone;

    @Schema(description = "Dock offload defaults.")
    public List<CustomFieldAdto> offloadDefaults;

    /**
     * offloadDefaults keeps the caller's list reference, so later changes to that list show
     * through here. No other constructor exists, so every field must be supplied.
     */
    public DockControllerDeviceSettingsAdto(boolean useDefaultSettings, boolean touchAssignFullBatteryRequired,
                                            int touchAssignMinChargeTimeMinutes, String autoChangeOwner,
                                            String timeZone, List<CustomFieldAdto> offloadDefaults) {
        this.useDefaultSettings = useDefaultSettings;
        this.touchAssignFullBatteryRequired = touchAssignFullBatteryRequired;
        this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
        this.autoChangeOwner = autoChangeOwner;
        this.timeZone = timeZone;
        this.offloadDefaults = offloadDefaults;
    }
}
