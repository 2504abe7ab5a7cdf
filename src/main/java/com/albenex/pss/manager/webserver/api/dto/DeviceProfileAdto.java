package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceProfileAllowedActions;
import com.albenex.pss.manager.logic.device.fips.PasswordComplianceResult;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileDefaults;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * API view of a device profile; the FIPS password fields are only set for families that support
 * FIPS compliance and are left null otherwise.
 */
public class DeviceProfileAdto {

    @Schema(description = "Unique identifier of the device profile.")
    public Long id;
    @Schema(description = "Name of device profile.")
    public String name;
    @Schema(description = "Family of device profile.")
    public DeviceProfileFamily family;
    @Schema(description = "Whether this device profile is the default for its family.")
    public boolean isFamilyDefault;
    @Schema(description = "Whether this device profile should include options for external app support.")
    public boolean showExternalAppSettings;
    @Schema(description = "Actions the client is able to perform on this device profile. \"i\" for import, \"e\" for export, \"c\" for Record After the Fact configuration.")
    public String allowedActions;
    @Schema(description = "Device profile components which the user interface can show for this profile.")
    public DeviceProfileAllowedConfigurations allowedConfigurations;
    @Schema(description = "The configuration structure for the device profile.")
    public JsonObject configuration;
    @Schema(description = "The default configuration structure for this device profile family.")
    public JsonObject defaults;
    @Schema(description = "Whether this device profile has FIPS compliant passwords (hashed with PBKDF2 algorithm).")
    public Boolean fipsCompliant;
    @Schema(description = "Whether the SmartControl PC administrator password is FIPS compliant (V700/SVX only).")
    public Boolean scAdminPasswordFipsCompliant;
    @Schema(description = "Whether the SmartControl mobile administrator password is FIPS compliant (V700/SVX only).")
    public Boolean scMobileAdminPasswordFipsCompliant;
    @Schema(description = "Whether the SmartControl user password is FIPS compliant (M500/M500E only).")
    public Boolean scUserPasswordFipsCompliant;


    /**
     * The profile, config and allowedConfigurations must not be null except allowedActions;
     * includeDetail is accepted but not read here.
     */
    public DeviceProfileAdto(DeviceProfile profile, DeviceProfileConfiguration config, boolean isFamilyDefault,
            boolean includeDetail, boolean showExternalAppSettings, DeviceProfileAllowedActions allowedActions, DeviceProfileAllowedConfigurations allowedConfigurations) {
        id = profile.getId();
        name = profile.getName();
        family = profile.getFamily();
        this.isFamilyDefault = isFamilyDefault;
        // A null allowedActions becomes the empty string, so clients always get a string with no
        // action letters.
        this.allowedActions = allowedActions == null ? "" : allowedActions.asString();
        this.showExternalAppSettings = showExternalAppSettings;
        this.allowedConfigurations = allowedConfigurations;
        configuration = config.toJsonObject();
        // Defaults come from the family, not the profile, so every profile in a family reports the
        // same defaults.
        defaults = DeviceProfileDefaults.forFamily(profile.getFamily()).toJsonObject();
        fipsCompliant = profile.isFipsCompliant();
        // Null (not false) on the per-password flags means "not applicable to this family", which
        // clients can tell apart from a failed check.
        if (DeviceLogic.supportsFipsCompliance(profile.getFamily())) {
            // Compliance is checked against the profile's stored configuration, not the config
            // argument passed in.
            PasswordComplianceResult passwordCompliance = DeviceLogic.checkPasswordCompliance(profile.getFamily(), profile.getConfiguration());
            scAdminPasswordFipsCompliant = passwordCompliance.scAdminPasswordCompliant;
            scMobileAdminPasswordFipsCompliant = passwordCompliance.scMobileAdminPasswordCompliant;
            scUserPasswordFipsCompliant = passwordCompliance.scUserPasswordCompliant;
        } else {
            scAdminPasswordFipsCompliant = null;
            scMobileAdminPasswordFipsCompliant = null;
            scUserPasswordFipsCompliant = null;
        }
    }

    /**
     * No-argument constructor for deserialization; all fields keep their Java defaults.
     */
    public DeviceProfileAdto() {}
}
