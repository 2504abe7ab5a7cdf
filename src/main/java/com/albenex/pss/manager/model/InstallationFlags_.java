/*
 * JPA static metamodel for the InstallationFlags entity. The persistence provider fills the
 * volatile static attribute fields when the persistence unit starts, so Criteria queries can refer
 * to each column type-safely. The String constants carry the same attribute names for APIs that
 * take names as text. Attributes inherited from the entity's superclass are exposed through
 * SerializableHibernateEntity_ rather than declared here.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * Suppresses the static-analysis class-naming rule, which the trailing underscore required by the
 * metamodel naming convention would otherwise trip.
 */
@SuppressWarnings("squid:S00101")
@StaticMetamodel(InstallationFlags.class)
public abstract class InstallationFlags_ extends SerializableHibernateEntity_ {

	/**
	 * Each attribute field stays null until the provider initialises the metamodel, so code that
	 * touches these fields before the persistence unit is up will get null rather than an
	 * attribute.
	 */
	public static volatile SingularAttribute<InstallationFlags, Boolean> modifyMediaFieldSummary;
	public static volatile SingularAttribute<InstallationFlags, Boolean> movedEmailProperties;
	public static volatile SingularAttribute<InstallationFlags, Boolean> populatedCustomFieldValidators;
	public static volatile SingularAttribute<InstallationFlags, Boolean> requiresInitialSetup;
	public static volatile SingularAttribute<InstallationFlags, Boolean> minimizedAuditLogChargerEvents;
	/**
	 * One of only two non-Boolean value attributes; Criteria expressions built from it compare
	 * Long values, not flags.
	 */
	public static volatile SingularAttribute<InstallationFlags, Long> auditLogChargerEventsLastProcessedDevice;
	public static volatile SingularAttribute<InstallationFlags, Boolean> checkedDefaultAlbenexColourScheme;
	public static volatile SingularAttribute<InstallationFlags, Boolean> populatedCustomFieldDefaults;
	public static volatile SingularAttribute<InstallationFlags, Boolean> defaultWebRoles;
	public static volatile SingularAttribute<InstallationFlags, Boolean> addDefaultVehicleRole;
	public static volatile SingularAttribute<InstallationFlags, Boolean> doneHwRevUpgrade;
	public static volatile SingularAttribute<InstallationFlags, Boolean> oAuth2RealmMappingSetup;
	public static volatile SingularAttribute<InstallationFlags, Boolean> fixRealmsSettingsConfig;
	public static volatile SingularAttribute<InstallationFlags, Boolean> setupExportProfiles;
	public static volatile SingularAttribute<InstallationFlags, Boolean> movedDownloadOldestFirst;
	public static volatile SingularAttribute<InstallationFlags, Boolean> populatedDeviceOperatorPermissions;
	public static volatile SingularAttribute<InstallationFlags, Boolean> haveSetupRtspAuthMode;
	public static volatile SingularAttribute<InstallationFlags, Boolean> addCustomFieldUrlValidator;
	public static volatile SingularAttribute<InstallationFlags, Boolean> defaultMediaRoles;
	public static volatile SingularAttribute<InstallationFlags, Boolean> oAuth2MappingSetup;
	public static volatile SingularAttribute<InstallationFlags, Boolean> clearedDeviceAvailabiltyData;
	public static volatile SingularAttribute<InstallationFlags, Boolean> addedClearanceFileExportProfile;
	/**
	 * The other non-Boolean value attribute, typed Integer; every other SingularAttribute in this
	 * class is Boolean.
	 */
	public static volatile SingularAttribute<InstallationFlags, Integer> lastAutoGrantedPermission;
	/**
	 * Metamodel handle for the entity type itself, as opposed to one of its attributes.
	 */
	public static volatile EntityType<InstallationFlags> class_;
	public static volatile SingularAttribute<InstallationFlags, Boolean> markGeneratingReposrtAsFailed;
	public static volatile SingularAttribute<InstallationFlags, Boolean> addedDefaultX100X200LedVibrate;
	public static volatile SingularAttribute<InstallationFlags, Boolean> changedConnectionLossRestartTime;
	public static volatile SingularAttribute<InstallationFlags, Boolean> storeEncryptedVehicleAdminPassword;
	public static volatile SingularAttribute<InstallationFlags, Boolean> fillMissingIncidentSignatures;
	public static volatile SingularAttribute<InstallationFlags, Boolean> movedUseWebSockets;
	public static volatile SingularAttribute<InstallationFlags, Boolean> addedMultiCertificateInRealms;
	public static volatile SingularAttribute<InstallationFlags, Boolean> encryptFileSpaceEncryptionKeys;
	public static volatile SingularAttribute<InstallationFlags, Boolean> v200DeviceProfileAudioDefaultCorrect;

	/**
	 * Each constant must hold exactly the same text as the attribute field of the same meaning,
	 * character for character. Name-based lookups such as a root's get(String) resolve by this
	 * text, so renaming an entity property requires changing the field and its constant together.
	 */
	public static final String MODIFY_MEDIA_FIELD_SUMMARY = "modifyMediaFieldSummary";
	public static final String MOVED_EMAIL_PROPERTIES = "movedEmailProperties";
	public static final String POPULATED_CUSTOM_FIELD_VALIDATORS = "populatedCustomFieldValidators";
	public static final String REQUIRES_INITIAL_SETUP = "requiresInitialSetup";
	public static final String MINIMIZED_AUDIT_LOG_CHARGER_EVENTS = "minimizedAuditLogChargerEvents";
	/**
	 * Matches the Long attribute declared above, so name-based access through this constant yields
	 * a Long-typed path.
	 */
	public static final String AUDIT_LOG_CHARGER_EVENTS_LAST_PROCESSED_DEVICE = "auditLogChargerEventsLastProcessedDevice";
	public static final String CHECKED_DEFAULT_ALBENEX_COLOUR_SCHEME = "checkedDefaultAlbenexColourScheme";
	public static final String POPULATED_CUSTOM_FIELD_DEFAULTS = "populatedCustomFieldDefaults";
	public static final String DEFAULT_WEB_ROLES = "defaultWebRoles";
	public static final String ADD_DEFAULT_VEHICLE_ROLE = "addDefaultVehicleRole";
	public static final String DONE_HW_REV_UPGRADE = "doneHwRevUpgrade";
	public static final String O_AUTH2_REALM_MAPPING_SETUP = "oAuth2RealmMappingSetup";
	public static final String FIX_REALMS_SETTINGS_CONFIG = "fixRealmsSettingsConfig";
	public static final String SETUP_EXPORT_PROFILES = "setupExportProfiles";
	public static final String MOVED_DOWNLOAD_OLDEST_FIRST = "movedDownloadOldestFirst";
	public static final String POPULATED_DEVICE_OPERATOR_PERMISSIONS = "populatedDeviceOperatorPermissions";
	public static final String HAVE_SETUP_RTSP_AUTH_MODE = "haveSetupRtspAuthMode";
	public static final String ADD_CUSTOM_FIELD_URL_VALIDATOR = "addCustomFieldUrlValidator";
	public static final String DEFAULT_MEDIA_ROLES = "defaultMediaRoles";
	public static final String O_AUTH2_MAPPING_SETUP = "oAuth2MappingSetup";
	public static final String CLEARED_DEVICE_AVAILABILTY_DATA = "clearedDeviceAvailabiltyData";
	public static final String ADDED_CLEARANCE_FILE_EXPORT_PROFILE = "addedClearanceFileExportProfile";
	/**
	 * Matches the Integer attribute; name-based access yields an Integer-typed path.
	 */
	public static final String LAST_AUTO_GRANTED_PERMISSION = "lastAutoGrantedPermission";
	public static final String MARK_GENERATING_REPOSRT_AS_FAILED = "markGeneratingReposrtAsFailed";
	public static final String ADDED_DEFAULT_X100_X200_LED_VIBRATE = "addedDefaultX100X200LedVibrate";
	public static final String CHANGED_CONNECTION_LOSS_RESTART_TIME = "changedConnectionLossRestartTime";
	public static final String STORE_ENCRYPTED_VEHICLE_ADMIN_PASSWORD = "storeEncryptedVehicleAdminPassword";
	public static final String FILL_MISSING_INCIDENT_SIGNATURES = "fillMissingIncidentSignatures";
	public static final String MOVED_USE_WEB_SOCKETS = "movedUseWebSockets";
	public static final String ADDED_MULTI_CERTIFICATE_IN_REALMS = "addedMultiCertificateInRealms";
	public static final String ENCRYPT_FILE_SPACE_ENCRYPTION_KEYS = "encryptFileSpaceEncryptionKeys";
	public static final String V200_DEVICE_PROFILE_AUDIO_DEFAULT_CORRECT = "v200DeviceProfileAudioDefaultCorrect";

}
