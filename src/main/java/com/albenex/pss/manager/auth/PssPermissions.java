package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.Settings;

import java.util.EnumSet;

/**
 * Permission checks against a permission provider, and the set of permissions that are disabled
 * because the licensed features or the settings don't support them.
 */
public class PssPermissions {
    /**
     * Replaced wholesale by updateForSettings rather than modified in place, so a reader calling
     * isDisabled sees either the old set or the new one, never a half-built one. Starts empty, so
     * until the first update nothing is reported as disabled.
     */
    private static EnumSet<PssPermission> DISABLED_PERMISSIONS = EnumSet.noneOf(PssPermission.class);

    /**
     * Check if the permission provider grants the given permission.
     *
     * @param permProvider a user or context permission provider.
     * @param permission   the permission we want to check.
     * @return true if it has it.
     */
    public static boolean has(UserPermissionProvider permProvider, PssPermission permission) {
        // A null provider is treated as having no permissions, so callers need not check for null
        // first.
        return (permProvider != null && permProvider.hasPermission(permission));
    }

    /**
     * Check whether the permission provider has specific permission to perform the passed action on an object (id)
     *
     * @param permProvider a user or context permission provider.
     * @param objectType The type of object.
     * @param id         Object id.
     * @param action     The action (type of permission) we want to check.
     * @return true if the provider grants the specific permission.
     */
    public static boolean hasSpecific(UserPermissionProvider permProvider, SpecificActionPermission.ObjectType objectType, long id, SpecificActionPermission.ActionType action) {
        // A null provider is treated as having no specific permissions.
        return (permProvider != null && permProvider.hasSpecificPermission(objectType, id, action));
    }

    /**
     * Checks if a permission is disabled because the licensed features or the settings don't support it.
     */
    public static boolean isDisabled(PssPermission perm) {
        // Reports only what the last updateForSettings call computed; it does not check the
        // provider, so a permission can be granted to a user and still be disabled here.
        return DISABLED_PERMISSIONS.contains(perm);
    }

    /**
     * Updates the list of disabled permissions. To be called when any of the relevant settings (for instance, licences)
     * are updated.
     */
    public static void updateForSettings(Settings settings) {
        // Rebuilt from scratch on every call; the outcome depends only on the current licensed
        // features and the passed settings, not on earlier calls.
        EnumSet<PssPermission> disabled = EnumSet.noneOf(PssPermission.class);

        if (!PssOptionalFeature.hasMediaProps()) {
            // Hide custom fields permissions
            disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_ALL);
            disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_OWNED);
            disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED);
            disabled.add(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SHARED);
        }
        if (!PssOptionalFeature.hasAssetImport()) {
            // Hide the permission to import assets
            disabled.add(PssPermission.ASSET_IMPORT);
            // Hide also the anti-virus policy permissions
            disabled.add(PssPermission.ANTIVIRUS_POLICY_VIEW);
            disabled.add(PssPermission.ANTIVIRUS_POLICY_EDIT);
        }
        if (!PssOptionalFeature.hasMediaPreparations()) {
            // Hide media preparations permissions
            disabled.add(PssPermission.MEDIA_PREPARATIONS_OWNED);
            disabled.add(PssPermission.MEDIA_PREPARATIONS_SHARED);
            disabled.add(PssPermission.MEDIA_PREPARATIONS_SUPERVISED);
            disabled.add(PssPermission.MEDIA_PREPARATIONS_ALL);
        }
        // Both conditions must fail to disable these: a licence without streaming still keeps the
        // streaming settings when the local RTSP server is enabled in the settings. Settings must
        // not be null here or in the device groups check.
        if (!PssOptionalFeature.hasStreaming() && !settings.isRtspServerEnabled()) {
            // Hide streaming settings permissions
            // If either streaming or the local RTSP server is enabled, they are shown
            disabled.add(PssPermission.STREAMING_SETTINGS_VIEW);
            disabled.add(PssPermission.STREAMING_SETTINGS_EDIT);
        }
        if (!PssOptionalFeature.hasClearance()) {
            // Hide clearance settings permissions
            disabled.add(PssPermission.CLEARANCE_SETTINGS_VIEW);
            disabled.add(PssPermission.CLEARANCE_SETTINGS_EDIT);
        }
        if (!PssOptionalFeature.hasDevices()) {
            // Hide all things related devices
            disabled.add(PssPermission.RECORDER_VIEW_UNASSIGNED);
            disabled.add(PssPermission.RECORDER_VIEW_ALL_ASSIGNED);
            disabled.add(PssPermission.RECORDER_VIEW_OWN);
            disabled.add(PssPermission.RECORDER_VIEW_SUPERVISED);
            disabled.add(PssPermission.RECORDER_VIEW_REMOTE);
            disabled.add(PssPermission.RECORDER_BULK_EDIT);
            disabled.add(PssPermission.RECORDER_ASSIGN_ALL);
            disabled.add(PssPermission.RECORDER_ASSIGN_OWN);
            disabled.add(PssPermission.RECORDER_ASSIGN_SUPERVISED);
            disabled.add(PssPermission.RECORDER_CONFIGURE_WITH_QR_CODE);
            disabled.add(PssPermission.RECORDER_PRE_ASSIGN);
            disabled.add(PssPermission.DOCK_CONTROLLERS_VIEW);
            disabled.add(PssPermission.DOCK_CONTROLLERS_MANAGE);
            disabled.add(PssPermission.DOCK_CONTROLLERS_BULK_EDIT);
            disabled.add(PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN);
            disabled.add(PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED);
            disabled.add(PssPermission.DEVICE_SETTINGS_VIEW);
            disabled.add(PssPermission.DEVICE_PROFILES_VIEW);
            disabled.add(PssPermission.DEVICE_PROFILE_IMPORT);
            disabled.add(PssPermission.DEVICE_PROFILES_EDIT);
            disabled.add(PssPermission.ACCESSKEY_VIEW);
            disabled.add(PssPermission.ACCESSKEY_EDIT);
            disabled.add(PssPermission.DEVICE_IMAGES_VIEW);
            disabled.add(PssPermission.DEVICE_IMAGES_EDIT);
            disabled.add(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
            disabled.add(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT);
            disabled.add(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW);
            disabled.add(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT);
            disabled.add(PssPermission.DEVICE_TIMECODE_TRACK_VIEW);
            disabled.add(PssPermission.DEVICE_TIMECODE_TRACK_EDIT);
            disabled.add(PssPermission.STREAMING_SERVER_VIEW);
            disabled.add(PssPermission.STREAMING_SERVER_EDIT);
            disabled.add(PssPermission.RECORDER_VIEW_FORGOTTEN);
            disabled.add(PssPermission.VEHICLE_CONFIG_DOWNLOAD);
            disabled.add(PssPermission.VEHICLE_EDIT);
            disabled.add(PssPermission.VEHICLE_VIEW);
            disabled.add(PssPermission.VEHICLE_OPERATE);
            disabled.add(PssPermission.VEHICLE_IMAGES_EDIT);
            disabled.add(PssPermission.VEHICLE_IMAGES_VIEW);
            disabled.add(PssPermission.VEHICLE_NETWORK_PROFILES_EDIT);
            disabled.add(PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
            disabled.add(PssPermission.VEHICLE_NETWORK_PROFILE_EXPORT);
            disabled.add(PssPermission.VEHICLE_NETWORK_PROFILE_IMPORT);
            disabled.add(PssPermission.DOCK_CONTROLLER_SETTINGS_VIEW);
            disabled.add(PssPermission.DOCK_CONTROLLER_SETTINGS_EDIT);
            disabled.add(PssPermission.MOBILE_APP_SETTINGS_VIEW);
            disabled.add(PssPermission.MOBILE_APP_SETTINGS_EDIT);
        }
        if (!PssOptionalFeature.hasTvm()) {
            // Hide TVM section
            disabled.add(PssPermission.TVM_MODE);
            // Hide also TVM wall permissions
            disabled.add(PssPermission.TVM_WALL_VIEW);
            disabled.add(PssPermission.TVM_WALL_UPDATE);
        }
        if (!PssOptionalFeature.hasLegacyIncidentAttachments()) {
            // Hide attachments related permissions
            disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_OWNED);
            disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_SHARED);
            disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_SUPERVISED);
            disabled.add(PssPermission.INCIDENT_ADD_ATTACHMENT_ALL);
        }
        {
            // Always hide the permissions to commit incidents to CC Vault
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_ALL);
        }
        {
            // Hide stuff related to XXX
            disabled.add(PssPermission.XXX_THUMBNAIL_SETTINGS_VIEW);
            disabled.add(PssPermission.XXX_THUMBNAIL_SETTINGS_EDIT);
            disabled.add(PssPermission.XXX_PLAYER_SETTINGS_VIEW);
            disabled.add(PssPermission.XXX_PLAYER_SETTINGS_EDIT);
        }
        // A second check of the same feature as the devices block above; the result is the same as
        // if these lines were placed there.
        if (!PssOptionalFeature.hasDevices()) {
            // Hide the companion app permissions
            disabled.add(PssPermission.MOBILE_APP_PROVISION_ALL);
            disabled.add(PssPermission.MOBILE_APP_PROVISION_SUPERVISED);
            disabled.add(PssPermission.MOBILE_APP_PROVISION_SELF);
            disabled.add(PssPermission.MOBILE_APP_ALLOWED);
            // Also the remaining mobile app permissions
            disabled.add(PssPermission.MOBILE_APP_VIEW_FINDER);
            disabled.add(PssPermission.MOBILE_APP_PLAY_VIDEOS);
            disabled.add(PssPermission.MOBILE_APP_METADATA_VIEW_EDIT);
            disabled.add(PssPermission.MOBILE_APP_SYSTEM_VIEW);
        }
        // Needs both features; losing either one disables it.
        if (!PssOptionalFeature.hasDevices() || !PssOptionalFeature.hasCompanionApp()) {
            // Hidden if either the devices feature or the companion app is disabled
            disabled.add(PssPermission.MOBILE_APP_ALLOW_STREAMING);
        }
        if (!PssOptionalFeature.hasOnvifPssAuth()) {
            // Hide also RTSP-related permissions
            disabled.add(PssPermission.RECORDER_VIEW_RTSP_ALL);
            disabled.add(PssPermission.RECORDER_VIEW_RTSP_SUPERVISED);
            disabled.add(PssPermission.RECORDER_VIEW_RTSP_OWNED);
        }
        // Disables every permission whose category is incident, incident clip or computer
        // analysis, so new permissions added to those categories are covered automatically without
        // listing them here.
        if (!PssOptionalFeature.hasIncidents()) {
            for (PssPermission p : PssPermission.values()) {
                if (p.getCategory() == PssPermissionCategory.INCIDENT
                        || p.getCategory() == PssPermissionCategory.INCIDENT_CLIP
                        // Remove also stuff related to in-PSS computer analysis
                        || p.getCategory() == PssPermissionCategory.COMPUTER_ANALYSIS) {
                    disabled.add(p);
                }
            }
            // Also add/edit permissions in VIDEO stuff related to incidents
            disabled.add(PssPermission.INCIDENT_CREATE_FROM_EVIDENCE);
            disabled.add(PssPermission.INCIDENT_CREATE_FROM_BULK);
            disabled.add(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE);
            disabled.add(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE);
            disabled.add(PssPermission.INCIDENT_ADD_CLIPS);
            disabled.add(PssPermission.INCIDENT_USE_SAME_OPERATOR_FOOTAGE_AS_EVIDENCE);
            // Adding a permission already in the set has no effect, so the overlap with the
            // unconditional block above is harmless.
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_ALL);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED);
            disabled.add(PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED);
            // also remove the export settings
            disabled.add(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW);
            disabled.add(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasUserImportTool()) {
            // Hide the user import tool permissions
            disabled.add(PssPermission.USER_IMPORT_TOOL_SETTINGS_VIEW);
            disabled.add(PssPermission.USER_IMPORT_TOOL_SETTINGS_EDIT);
        }

        // Needs both media props and incidents; losing either one disables these.
        if (!PssOptionalFeature.hasMediaProps() || !PssOptionalFeature.hasIncidents()) {
            // Hide the automatic incident creation parameters also
            disabled.add(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW);
            disabled.add(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasGrid()) {
            // Hide the grid server
            disabled.add(PssPermission.GRID_STATUS_VIEW);
            disabled.add(PssPermission.GRID_CONFIG_VIEW);
            disabled.add(PssPermission.GRID_CONFIG_EDIT);
        }

        if (!PssOptionalFeature.hasApiKeyBearerAuth()) {
            // Hide the API key in bearer authorization header
            disabled.add(PssPermission.API_KEY_BEARER_SETTINGS_VIEW);
            disabled.add(PssPermission.API_KEY_BEARER_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasFips()) {
            // Hide the cryptography settings if company doesn't have license
            disabled.add(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW);
            disabled.add(PssPermission.CRYPTOGRAPHY_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasBas()) {
            // Hide the dock controller BAS settings permission
            disabled.add(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasCCEvidenceRecordings()) {
            // Hide the 'Manage CC Evidence' view
            disabled.add(PssPermission.MANAGE_CCE_EXPORT_VIEW);
        }

        if (!PssOptionalFeature.hasRoutineRecording()) {
            // Hide routine recording related permissions
            disabled.add(PssPermission.VIDEO_LIST_ROUTINE);
            disabled.add(PssPermission.VIDEO_PLAY_ROUTINE);
            disabled.add(PssPermission.VIDEO_CONTROL_ROUTINE);
            disabled.add(PssPermission.VIDEO_VIEW_AUDIT_LOG_ROUTINE);
            disabled.add(PssPermission.VIDEO_DOWNLOAD_ROUTINE);
            disabled.add(PssPermission.VIDEO_ADD_TO_INCIDENT_ROUTINE);
        }

        if (!PssOptionalFeature.hasAiRedaction()) {
            // Hide the AI redactions settings
            disabled.add(PssPermission.AI_REDACTION_SETTINGS_VIEW);
            disabled.add(PssPermission.AI_REDACTION_SETTINGS_EDIT);
        }

        if (!PssOptionalFeature.hasRandomReview()) {
            // Hide random review and compliance admin permissions
            disabled.add(PssPermission.RANDOM_REVIEW);
            disabled.add(PssPermission.COMPLIANCE_ADMIN);
            disabled.add(PssPermission.RECORDING_REVIEW_SETTINGS_VIEW);
            disabled.add(PssPermission.RECORDING_REVIEW_SETTINGS_EDIT);
        }

        // Driven by the settings rather than the licence, so this method has to run again when the
        // device groups setting changes, not only when licences change.
        if (!settings.getEnableDeviceGroups()) {
            // Hide device groups unless they are enabled in the settings
            disabled.add(PssPermission.DEVICE_GROUPS_VIEW);
            disabled.add(PssPermission.DEVICE_GROUPS_EDIT);
        }
        
        // The set is built in a local and assigned only at the end, so concurrent isDisabled calls
        // never observe a partially filled set. Every permission not added above is enabled again
        // after this call, even if an earlier call disabled it.
        DISABLED_PERMISSIONS = disabled;
    }
}
