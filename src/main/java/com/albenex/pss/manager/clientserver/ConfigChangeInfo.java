/*
 * Records which groups of settings one configuration update touched, as public boolean flags with
 * no accessors, so they are set and read directly. A few fields carry payloads instead: changed
 * profiles and users keyed by Long, deleted API keys, new version numbers and some changed
 * objects. Listeners such as PssServerListener.ConfigChangeListener receive one instance and read
 * the fields that matter to them. hasChanges reports whether any recognised change is present, and
 * hasChangesForWorker tests a smaller subset.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigUpdatedAdto;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.List;
import java.util.Map;

/**
 * Object that indicates groups of settings that were modified in this config update.
 */
public class ConfigChangeInfo {
	
    /**
     * Flags default to false and object fields to null, so a freshly built instance reports no
     * changes until something is set.
     */
    public boolean shareableKeysUpdated;

    public boolean replicationSettingsUpdated;

    public boolean rolesUpdated;

    public boolean usersUpdated;

    //per user or group details of what changed
    public static class UserChangeInfo {
        public PssUserOrGroup ug;
        public boolean isNew;

        //membership
        public boolean groupsChanged;

        //properties
        public boolean wifiNetworksChanged;
        public boolean rolesChanged;
    }
    /**
     * hasChanges does not read this map. A change recorded here counts only when a flag that
     * hasChanges checks is also set.
     */
    public Map<Long, UserChangeInfo> updatedUserOrGroupMap;

    /**
     * hasChanges does not consult this list; apiKeyDeleted is the flag it checks.
     */
    public List<ApiKey> deletedApiKeys;

    public boolean deviceProfilesUpdated;
    /**
     * Keyed by Long. hasChanges relies on deviceProfilesUpdated, not on this map being non-empty.
     */
    public Map<Long, DeviceProfile> updatedDeviceProfiles;

    public boolean wifiProfilesUpdated;
    /**
     * As with device profiles, only wifiProfilesUpdated counts toward hasChanges.
     */
    public Map<Long, WifiProfile> updatedWifiProfiles;

    public boolean vehicleNetworkProfilesUpdated;
    /**
     * Only vehicleNetworkProfilesUpdated counts toward hasChanges; this map is not read there.
     */
    public Map<Long, VehicleNetworkProfile> updatedVehicleNetworkProfiles;

    /**
     * Boxed so that null means no new version. Any non-null value, even zero, makes hasChanges
     * return true.
     */
    public Long newMaxUserDbVersion;

    public boolean passwordComplexityUpdated;

    public boolean customFieldsUpdated;

    public boolean rtspSettingsUpdated;

    public boolean rtspOutputsUpdated;

    public boolean footageDeletionPolicyUpdated;

    public boolean reportsDeletionPolicyUpdated;

    public boolean exportsDeletionPolicyUpdated;

    public boolean incidentsDeletionPolicyUpdated;

    public boolean themeResourcesChanged;

    public boolean timeZoneUpdated;

    public boolean tfaTypeUpdated;

    public boolean externalAppConfigEnabledChanged;

    public boolean centralManagerUpdated;

    public boolean vdsSiteSettingsUpdated;

    public boolean vdsServerSettingsUpdated;

    public boolean clearanceAuthUpdated;

    public boolean vdsSynchroniseSiteClocksUpdated;

    public boolean deviceImageSettingsUpdated;

    public boolean deviceImagesUpdated;

    public boolean globalTouchAssignSettingsChanged;

    public boolean fileSpaceWarningConfigurationUpdated;

    public boolean mapSettingsUpdated;

    public boolean downloadConfigUpdated;

    public boolean thumbnailExpressionsUpdated;

    public boolean ccVaultV2ConfigUpdated;

    public boolean companionAppCaKeysUpdated;

    public boolean timecodeTrackConfigChanged;

    public boolean streamingServerConfigChanged;

    public boolean mobileAppSettingsChanged;

    public boolean playbackReasonPolicyUpdated;

    //public property change info
    public boolean selfServiceConfigChanged;

    public boolean emailPropertiesConfigChanged;

    public boolean deviceMaintenancePropertiesChanged;

    public boolean authRealmConfigChanged;

    public boolean globalDeviceProfileSettingsChanged;

    public boolean autoIncidentCreationSettingsUpdated;

    public boolean opswatPolicySettingsChanged;

    public boolean importExportConfigUpdated;

    //user pairing change info
    public boolean userPairingProfileChanged;
    /**
     * Follows the same rule as newMaxUserDbVersion: null means unchanged, and any non-null value
     * counts as a change.
     */
    public Long newMaxUserPairingDbVersion;

    public boolean importProfilesUpdated;

    public boolean exportProfilesUpdated;

    public boolean userImportSettingsChanged;

    public boolean privilegeElevationTimeoutChanged;

    public boolean apiKeyDeleted;

    public boolean bluetoothMacRangeChanged;

    public boolean gridCoreSettingsUpdated;

    public boolean auditLogsDeletionPolicyUpdated;

    public boolean loginByEmailSettingsChanged;

    public boolean footageSigningTrustAnchorsChanged;

    public boolean activeFootageSigningCaChanged;

    public boolean footageSigningEnabledChanged;

    public boolean deviceMaintenanceDockedEnabledChanged;

    public boolean deviceScheduledMaintenanceEnabledChanged;

    public boolean deviceScheduledMaintenanceHourChanged;

    public boolean missingDeviceThresholdEnabledChanged;

    public boolean missingDeviceThresholdHoursChanged;

    public boolean apiKeySettingsChanged;

    public boolean apiKeyUpdated;

    /**
     * Carries the key itself. hasChanges looks only at apiKeyUpdated, not at whether this field is
     * set.
     */
    public ApiKey updatedApiKey;

    public boolean fipsConfigChanged;

    public boolean fipsOutboundConfigChanged;

    public boolean deviceSecurityChanged;

    public boolean agencyIdChanged;

    public boolean ccAwareConfigChanged;

    /**
     * Holds a controller rather than a flag. A non-null reference marks the change for hasChanges,
     * and null means no change.
     */
    public DockControllerController dockControllerTimeZoneChanged;

    public boolean officerPreferencesUpdated;
    
    public boolean apnsUpdated;
    
    public boolean usbTransferUpdated;

    public boolean vmaSecurityUpdated;

    public boolean rfidSettingsUpdated;

    public boolean vmaCaChange;

    public boolean vmaTrustAnchorsChange;

    public boolean parGroupKeyChange;

    public boolean msiPortalSettingsChanged;

    public boolean pendoAnalyticsSettingsChanged;
    
    public boolean imageAnalysisSettingsChanged;

    /**
     * Also acts as a marker: any non-null DTO counts as a change in hasChanges.
     */
    public RecordingReviewCycleConfigUpdatedAdto recordingReviewCycleConfigChanged;

    /**
     * ORs together the boolean flags named here with null checks on newMaxUserDbVersion,
     * newMaxUserPairingDbVersion, dockControllerTimeZoneChanged and
     * recordingReviewCycleConfigChanged. A new field affects the result only if it is added to
     * this expression.
     */
    public boolean hasChanges() {
    	return shareableKeysUpdated || replicationSettingsUpdated || rolesUpdated || usersUpdated || deviceProfilesUpdated || wifiProfilesUpdated || vehicleNetworkProfilesUpdated
    		|| newMaxUserDbVersion != null || passwordComplexityUpdated || customFieldsUpdated || rtspSettingsUpdated || rtspOutputsUpdated || footageDeletionPolicyUpdated
    		|| reportsDeletionPolicyUpdated || exportsDeletionPolicyUpdated || incidentsDeletionPolicyUpdated || themeResourcesChanged || timeZoneUpdated || tfaTypeUpdated || centralManagerUpdated
	    	|| vdsSiteSettingsUpdated || vdsServerSettingsUpdated || clearanceAuthUpdated || vdsSynchroniseSiteClocksUpdated || externalAppConfigEnabledChanged
	    	|| deviceImageSettingsUpdated || deviceImagesUpdated || globalTouchAssignSettingsChanged || fileSpaceWarningConfigurationUpdated || mapSettingsUpdated
	    	|| downloadConfigUpdated || thumbnailExpressionsUpdated || ccVaultV2ConfigUpdated || companionAppCaKeysUpdated || timecodeTrackConfigChanged || streamingServerConfigChanged
	    	|| mobileAppSettingsChanged || playbackReasonPolicyUpdated || selfServiceConfigChanged || emailPropertiesConfigChanged
	    	|| deviceMaintenancePropertiesChanged || authRealmConfigChanged || globalDeviceProfileSettingsChanged
	    	|| autoIncidentCreationSettingsUpdated || opswatPolicySettingsChanged || importExportConfigUpdated || userPairingProfileChanged
		    || newMaxUserPairingDbVersion != null || importProfilesUpdated || exportProfilesUpdated || userImportSettingsChanged || apiKeyDeleted
		    || privilegeElevationTimeoutChanged || bluetoothMacRangeChanged || gridCoreSettingsUpdated || auditLogsDeletionPolicyUpdated
		    || loginByEmailSettingsChanged || footageSigningTrustAnchorsChanged || activeFootageSigningCaChanged || footageSigningEnabledChanged
		    || apiKeySettingsChanged || apiKeyUpdated|| fipsConfigChanged || fipsOutboundConfigChanged || deviceSecurityChanged || agencyIdChanged || ccAwareConfigChanged
		    || dockControllerTimeZoneChanged != null || officerPreferencesUpdated || apnsUpdated || usbTransferUpdated || vmaSecurityUpdated || rfidSettingsUpdated
		    || vmaCaChange || vmaTrustAnchorsChange || parGroupKeyChange || msiPortalSettingsChanged || pendoAnalyticsSettingsChanged || recordingReviewCycleConfigChanged != null
		    || imageAnalysisSettingsChanged;
    }

    /**
     * Checks only eight flags. An update that sets only rolesUpdated returns true from hasChanges
     * but false here.
     */
    public boolean hasChangesForWorker() {
    	return fipsConfigChanged || timecodeTrackConfigChanged || vdsServerSettingsUpdated || themeResourcesChanged || customFieldsUpdated
    		|| deviceSecurityChanged || ccVaultV2ConfigUpdated || emailPropertiesConfigChanged;
    }
}
