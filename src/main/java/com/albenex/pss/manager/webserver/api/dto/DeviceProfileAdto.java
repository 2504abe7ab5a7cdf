/*
 * Carries one device profile to API clients. The main constructor copies identity fields from a
 * DeviceProfile, turns the given configuration and the family defaults into JSON objects, and
 * fills three per-password FIPS compliance flags from DeviceLogic for families that support FIPS
 * compliance. The nested enums and classes describe button control sets as plain public fields.
 * Neither constructor fills controlSets, so it stays null unless other code assigns it.
 */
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

import java.util.List;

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


    @Schema(description = "Button controls of the profile, one set per group of device types (see DeviceProfileAdtoBuilder).")
    public List<DeviceProfileControlSetAdto> controlSets;

    /*
     * Button control sets. The values are used only by DeviceProfileAdtoBuilder; their
     * constants follow the gesture vocabulary of the external agent API: controls as
     * GestureButton, gestures as GestureType, actions as GestureIntent, device types as
     * AgentDeviceType.
     */

    /** A control (button) of the device. */
    public enum DeviceProfileControl {
        A, B, C, F, USB, SLIDE
    }

    /** A gesture made on a control. */
    public enum DeviceProfileGesture {
        CLICK, HOLD, DOUBLE_CLICK, SLIDE_UP, SLIDE_DOWN
    }

    /** What a gesture does. */
    public enum DeviceProfileAction {
        START_RECORDING, STOP_RECORDING, TOGGLE_RECORDING, START_AUDIO_ONLY_RECORDING, STOP_AUDIO_ONLY_RECORDING, TOGGLE_AUDIO_ONLY_RECORDING,
        SHUTDOWN, STATUS, BOOKMARK, ENTER_COVERT_MODE, EXIT_COVERT_MODE, TOGGLE_COVERT_MODE,
        WAKE_WIRELESS, START_WIRELESS, STOP_WIRELESS, TOGGLE_WIRELESS, AUTHORIZE_AUDIO, START_PRE_RECORD,
        STOP_PRE_RECORD, TOGGLE_PRE_RECORD, PAIR_PERIPHERAL, BYPASS_PERIPHERAL_WARNING, ENTER_SAFETY_MODE, EXIT_SAFETY_MODE,
        TOGGLE_SAFETY_MODE, MUTE_AUDIO, UNMUTE_AUDIO, TOGGLE_AUDIO_MUTE, CONNECT_PERIPHERAL, DUMP_LOGS,
        KEEP_RECORDING, SHOW_BACKLIGHT, START_MOBILE_NETWORK, STOP_MOBILE_NETWORK, TOGGLE_MOBILE_NETWORK, MUTE_ALARMS,
        UNMUTE_ALARMS, TOGGLE_ALARMS_MUTE, SHOW_OPERATOR_ID, CAPTURE_IMAGE, ESCALATE, VOLUME_UP,
        VOLUME_DOWN, MENU_UP, MENU_DOWN, MENU_ENTER, MENU_BACK, MENU_HOME,
        MENU_EXIT, BATTERY_STATUS, NO_OP
    }

    /** The kind of device a control set applies to. */
    public enum DeviceProfileDeviceType {
        /**
         * These constants are lower case, so their name() strings are lower case too, unlike the
         * other enums in this class.
         */
        unknown, pss, pss3, pss4, v700, m500, m500e, svx, directory, pinnacle, reveal, taser, eh05, vt100
    }

    /** The gesture mappings and rules shared by some device types. */
    public static class DeviceProfileControlSetAdto {
        /**
         * Every device type in this list shares the gesture mappings and rules of this one set.
         */
        public List<DeviceProfileDeviceType> deviceTypes;
        public List<DeviceProfileGestureMappingAdto> gestures;
        public List<DeviceProfileControlRuleAdto> rules;
    }

    /** The action a gesture on a control performs, and the actions the user may choose instead. */
    public static class DeviceProfileGestureMappingAdto {
        public DeviceProfileControl control;
        public DeviceProfileGesture gesture;
        public DeviceProfileAction action;
        public List<DeviceProfileAction> allowedActions;
    }

    /** One control, gesture and action, as the trigger, a condition or the result of a rule. */
    public static class DeviceProfileConditionAdto {
        public DeviceProfileControl control;
        public DeviceProfileGesture gesture;
        public DeviceProfileAction action;
    }

    /** When the user changes one mapping (userChange) while the conditions hold, action follows. */
    public static class DeviceProfileControlRuleAdto {
        public DeviceProfileConditionAdto userChange;
        public List<DeviceProfileConditionAdto> conditions;
        public DeviceProfileConditionAdto action;
    }

    /**
     * config supplies the configuration JSON. profile supplies the id, name, family and FIPS flag,
     * plus the configuration used for the password checks. allowedConfigurations is stored exactly
     * as passed, including null.
     */
    public DeviceProfileAdto(DeviceProfile profile, DeviceProfileConfiguration config, boolean isFamilyDefault,
            boolean includeDetail, boolean showExternalAppSettings, DeviceProfileAllowedActions allowedActions, DeviceProfileAllowedConfigurations allowedConfigurations) {
        id = profile.getId();
        name = profile.getName();
        family = profile.getFamily();
        this.isFamilyDefault = isFamilyDefault;
        // A null allowedActions becomes an empty string, so clients always receive a string here
        // and never null.
        this.allowedActions = allowedActions == null ? "" : allowedActions.asString();
        this.showExternalAppSettings = showExternalAppSettings;
        this.allowedConfigurations = allowedConfigurations;
        // config must be non-null, because toJsonObject() is called on it directly.
        configuration = config.toJsonObject();
        // The defaults depend only on the profile's family and not on config, so every profile of
        // one family is compared against the same family defaults.
        defaults = DeviceProfileDefaults.forFamily(profile.getFamily()).toJsonObject();
        fipsCompliant = profile.isFipsCompliant();
        // Families without FIPS support skip the password check entirely, and all three password
        // flags end up null.
        if (DeviceLogic.supportsFipsCompliance(profile.getFamily())) {
            // Reads the profile's own stored configuration rather than the config argument.
            PasswordComplianceResult passwordCompliance = DeviceLogic.checkPasswordCompliance(profile.getFamily(), profile.getConfiguration());
            scAdminPasswordFipsCompliant = passwordCompliance.scAdminPasswordCompliant;
            scMobileAdminPasswordFipsCompliant = passwordCompliance.scMobileAdminPasswordCompliant;
            scUserPasswordFipsCompliant = passwordCompliance.scUserPasswordCompliant;
        } else {
            // These null assignments keep the "not applicable" state explicit in both branches.
            scAdminPasswordFipsCompliant = null;
            scMobileAdminPasswordFipsCompliant = null;
            scUserPasswordFipsCompliant = null;
        }
    }

    /**
     * Leaves every field at its Java default (null references, false booleans), for code that
     * fills the object field by field.
     */
    public DeviceProfileAdto() {}
}
