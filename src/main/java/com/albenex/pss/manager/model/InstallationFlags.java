/*
 * Persists one set of one-time installation and upgrade markers as a single entity: mostly boolean
 * flags, plus an int and a nullable Long that record progress. Steps such as those in
 * InstallationFlagHandler read it through a read-only context and treat an absent row as every
 * flag being false. They run their step, then set the matching flag in a writable context and
 * commit, so later calls skip the step. A flag left false after a failed step makes that step run
 * again on the next call. Accessors are plain field reads and writes with no checks.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

/**
 * Database flags used that may be set on installation.
 */
@Entity
public class InstallationFlags extends SerializableHibernateEntity {
    /**
     * Kept fixed so that instances serialized before fields were added still deserialize; changing
     * it makes those earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = -7469858913711306647L;

    /**
     * Every boolean flag starts false in a newly constructed instance, and the handler reads false
     * as a step that has not run yet.
     */
    private boolean populatedDeviceOperatorPermissions;

    private boolean markGeneratingReposrtAsFailed;

    private boolean defaultWebRoles;

    private boolean populatedCustomFieldValidators;
    private boolean populatedCustomFieldDefaults;

    /**
     * Unlike the neighbouring flags this is an int, so a new instance starts at 0 rather than
     * false; the accessors store any value given, including negatives.
     */
    private int lastAutoGrantedPermission;

    private boolean setupExportProfiles;

    /**
     * The related Long progress field, auditLogChargerEventsLastProcessedDevice, is declared after
     * the accessors at the end of the class rather than next to this flag.
     */
    private boolean minimizedAuditLogChargerEvents;

    private boolean fillMissingIncidentSignatures;

    /**
     * Defaults to false like the rest, so a new instance reports that no initial setup is required
     * until something sets it.
     */
    private boolean requiresInitialSetup;

    private boolean addedClearanceFileExportProfile;

    private boolean addCustomFieldUrlValidator;

    private boolean haveSetupRtspAuthMode;

    private boolean doneHwRevUpgrade;

    private boolean clearedDeviceAvailabiltyData;

    private boolean movedEmailProperties;

    private boolean movedDeviceMaintenanceProperties;

    private boolean addedDefaultX100X200LedVibrate;

    private boolean oAuth2MappingSetup;

    private boolean changedConnectionLossRestartTime;

    private boolean checkedDefaultAlbenexColourScheme;

    private boolean oAuth2RealmMappingSetup;

    private boolean movedUseWebSockets;

    private boolean movedDownloadOldestFirst;

    private boolean movedAiRedactionSettings;

    private boolean renameReferenceCodeCustomField;

    private boolean fixRealmsSettingsConfig;

    private boolean modifyMediaFieldSummary;

    private boolean defaultMediaRoles;

    private boolean storeEncryptedVehicleAdminPassword;

    private boolean addDefaultVehicleRole;

    private boolean updatedExportJobPriorities;

    private boolean addedMultiCertificateInRealms;

    private boolean initialisedIncidentLabelField;

    private boolean encryptFileSpaceEncryptionKeys;

    private boolean v200DeviceProfileAudioDefaultCorrect;

    private boolean updatedRfidDefaultSettings;

    private boolean v200DeviceProfileIdleBehaviourCorrect;

    private boolean addOffloadDefaultsCustomMediaField;

    private boolean changeStatusMediaFieldColWidth;

    private boolean v500DeviceProfileMobileNetworkConnection;

    private boolean networkProfileUpdatePerNetworkStreamingAndOffloadFlags;

    /**
     * Consulted by the handler only when AI transcription is not available; with it, transcripts
     * are rebuilt from manual entries on every call whatever this flag holds.
     */
    private boolean createdTranscriptionsFromManualEntries;

    /**
     * Checked before the handler creates transcription files from metadata; if that creation
     * throws, the flag stays false and the next call tries again.
     */
    private boolean createdTranscriptionFilesFromMetadata;

    private boolean v200DeviceProfileMenuNavigationCorrect;

    private boolean removeUnassignedRecordingUser;

    /**
     * Set by the handler after its check of the stored vehicle admin password hash completes
     * without throwing.
     */
    private boolean hashVehicleAdminPasswordWithPbkdf2;

    /**
     * Set by the handler once the FIPS marking step finishes, whether or not any profiles were
     * actually marked.
     */
    private boolean markFipsCompliantDeviceProfiles;

    public boolean isPopulatedDeviceOperatorPermissions() {
        return this.populatedDeviceOperatorPermissions;
    }

    public void setPopulatedDeviceOperatorPermissions(boolean populatedDeviceOperatorPermissions) {
        this.populatedDeviceOperatorPermissions = populatedDeviceOperatorPermissions;
    }

    public boolean isMarkGeneratingReposrtAsFailed() {
        return this.markGeneratingReposrtAsFailed;
    }

    public void setMarkGeneratingReposrtAsFailed(boolean markGeneratingReposrtAsFailed) {
        this.markGeneratingReposrtAsFailed = markGeneratingReposrtAsFailed;
    }

    public boolean isDefaultWebRoles() {
        return this.defaultWebRoles;
    }

    public void setDefaultWebRoles(boolean defaultWebRoles) {
        this.defaultWebRoles = defaultWebRoles;
    }

    /**
     * Boolean accessors here mix is, get and has prefixes, so look up the exact name before
     * calling; the handler, for example, calls isCreatedTranscriptionsFromManualEntries but
     * getMarkFipsCompliantDeviceProfiles.
     */
    public boolean getPopulatedCustomFieldValidators() {
        return this.populatedCustomFieldValidators;
    }

    /**
     * The parameter is called populated rather than after the field, but it is stored directly
     * into populatedCustomFieldValidators.
     */
    public void setPopulatedCustomFieldValidators(boolean populated) {
        this.populatedCustomFieldValidators = populated;
    }

    public boolean getPopulatedCustomFieldDefaults() {
        return this.populatedCustomFieldDefaults;
    }

    public void setPopulatedCustomFieldDefaults(boolean populated) {
        this.populatedCustomFieldDefaults = populated;
    }

    /**
     * Returns the stored int unchanged; 0 is what a new instance holds before anything is written.
     */
    public int getLastAutoGrantedPermission() {
        return this.lastAutoGrantedPermission;
    }

    public void setLastAutoGrantedPermission(int lastAutoGrantedPermission) {
        this.lastAutoGrantedPermission = lastAutoGrantedPermission;
    }

    public boolean getSetupExportProfiles() {
        return this.setupExportProfiles;
    }

    public void setSetupExportProfiles(boolean setupExportProfiles) {
        this.setupExportProfiles = setupExportProfiles;
    }

    public boolean getMinimizedAuditLogChargerEvents() {
        return this.minimizedAuditLogChargerEvents;
    }

    public void setMinimizedAuditLogChargerEvents(boolean minimizedAuditLogChargerEvents) {
        this.minimizedAuditLogChargerEvents = minimizedAuditLogChargerEvents;
    }

    public boolean getFillMissingIncidentSignatures() {
        return this.fillMissingIncidentSignatures;
    }

    public void setFillMissingIncidentSignatures(boolean fillIncidentSignatures) {
        this.fillMissingIncidentSignatures = fillIncidentSignatures;
    }

    public boolean getRequiresInitialSetup() {
        return this.requiresInitialSetup;
    }

    public void setRequiresInitialSetup(boolean requiresInitialSetup) {
        this.requiresInitialSetup = requiresInitialSetup;
    }

    public boolean getAddedClearanceFileExportProfile() {
        return this.addedClearanceFileExportProfile;
    }

    public void setAddedClearanceFileExportProfile(boolean addedClearanceFileExportProfile) {
        this.addedClearanceFileExportProfile = addedClearanceFileExportProfile;
    }

    public boolean getAddCustomFieldUrlValidator() {
        return this.addCustomFieldUrlValidator;
    }

    public void setAddCustomFieldUrlValidator(boolean addCustomFieldUrlValidator) {
        this.addCustomFieldUrlValidator = addCustomFieldUrlValidator;
    }

    public boolean getHaveSetupRtspAuthMode() {
        return this.haveSetupRtspAuthMode;
    }

    public void setHaveSetupRtspAuthMode(boolean haveSetupRtspAuthMode) {
        this.haveSetupRtspAuthMode = haveSetupRtspAuthMode;
    }

    public boolean getDoneHwRevUpgrade() {
        return this.doneHwRevUpgrade;
    }

    public void setDoneHwRevUpgrade(boolean doneHwRevUpgrade) {
        this.doneHwRevUpgrade = doneHwRevUpgrade;
    }

    public boolean isClearedDeviceAvailabiltyData() {
        return this.clearedDeviceAvailabiltyData;
    }

    public void setClearedDeviceAvailabiltyData(boolean clearedDeviceAvailabiltyData) {
        this.clearedDeviceAvailabiltyData = clearedDeviceAvailabiltyData;
    }

    public boolean isMovedEmailProperties() {
        return this.movedEmailProperties;
    }

    public void setMovedEmailProperties(boolean movedEmailProperties) {
        this.movedEmailProperties = movedEmailProperties;
    }

    public boolean isMovedDeviceMaintenanceProperties() {
        return this.movedDeviceMaintenanceProperties;
    }

    public void setMovedDeviceMaintenanceProperties(boolean movedDeviceMaintenanceProperties) {
        this.movedDeviceMaintenanceProperties = movedDeviceMaintenanceProperties;
    }

    public boolean getAddedDefaultX100X200LedVibrate() {
        return this.addedDefaultX100X200LedVibrate;
    }

    public void setAddedDefaultX100X200LedVibrate(boolean addedDefaultX100X200LedVibrate) {
        this.addedDefaultX100X200LedVibrate = addedDefaultX100X200LedVibrate;
    }

    /**
     * The lowercase o after the is prefix keeps the JavaBeans property name equal to the field
     * name oAuth2MappingSetup, since a name whose first letter is already lowercase is not changed
     * further.
     */
    public boolean isoAuth2MappingSetup() {
        return this.oAuth2MappingSetup;
    }

    /**
     * The same lowercase o follows the set prefix, so this setter and isoAuth2MappingSetup name
     * the same property.
     */
    public void setoAuth2MappingSetup(boolean setupOAuth2Mapping) {
        this.oAuth2MappingSetup = setupOAuth2Mapping;
    }

    public boolean isChangedConnectionLossRestartTime() {
        return this.changedConnectionLossRestartTime;
    }

    public void setChangedConnectionLossRestartTime(boolean changedConnectionLossRestartTime) {
        this.changedConnectionLossRestartTime = changedConnectionLossRestartTime;
    }

    public boolean isCheckedDefaultAlbenexColourScheme() {
        return this.checkedDefaultAlbenexColourScheme;
    }

    public void setCheckedDefaultAlbenexColourScheme(boolean checkedDefaultAlbenexColourScheme) {
        this.checkedDefaultAlbenexColourScheme = checkedDefaultAlbenexColourScheme;
    }

    /**
     * Uses the same lowercase o naming as isoAuth2MappingSetup, so the property name matches the
     * field oAuth2RealmMappingSetup.
     */
    public boolean isoAuth2RealmMappingSetup() {
        return this.oAuth2RealmMappingSetup;
    }

    public void setoAuth2RealmMappingSetup(boolean setupOAuth2RealmMapping) {
        this.oAuth2RealmMappingSetup = setupOAuth2RealmMapping;
    }

    public boolean getMovedUseWebSockets() {
        return this.movedUseWebSockets;
    }

    public void setMovedUseWebSockets(boolean movedUseWebSockets) {
        this.movedUseWebSockets = movedUseWebSockets;
    }

    public boolean getMovedAiRedactionSettings() {
        return this.movedAiRedactionSettings;
    }

    public void setMovedAiRedactionSettings(boolean movedAiRedactionSettings) {
        this.movedAiRedactionSettings = movedAiRedactionSettings;
    }

    public boolean getRenameReferenceCodeCustomField() {
        return this.renameReferenceCodeCustomField;
    }

    public void setRenameReferenceCodeCustomField(boolean renameReferenceCodeCustomField) {
        this.renameReferenceCodeCustomField = renameReferenceCodeCustomField;
    }

    public boolean getMovedDownloadOldestFirst() {
        return this.movedDownloadOldestFirst;
    }

    public void setMovedDownloadOldestFirst(boolean movedDownloadOldestFirst) {
        this.movedDownloadOldestFirst = movedDownloadOldestFirst;
    }

    public boolean isFixRealmsSettingsConfig() {
        return this.fixRealmsSettingsConfig;
    }

    public void setFixRealmsSettingsConfig(boolean fixRealmsSettingsConfig) {
        this.fixRealmsSettingsConfig = fixRealmsSettingsConfig;
    }

    public boolean isModifyMediaFieldSummary() {
        return this.modifyMediaFieldSummary;
    }

    public void setModifyMediaFieldSummary(boolean modifyMediaFieldSummary) {
        this.modifyMediaFieldSummary = modifyMediaFieldSummary;
    }

    public boolean isChangeStatusMediaFieldColWidth() {
        return this.changeStatusMediaFieldColWidth;
    }

    public void setChangeStatusMediaFieldColWidth(boolean changeStatusMediaFieldColWidth) {
        this.changeStatusMediaFieldColWidth = changeStatusMediaFieldColWidth;
    }

    public boolean isDefaultMediaRoles() {
        return this.defaultMediaRoles;
    }

    public void setDefaultMediaRoles(boolean defaultMediaRoles) {
        this.defaultMediaRoles = defaultMediaRoles;
    }

    public boolean isStoreEncryptedVehicleAdminPassword() {
        return this.storeEncryptedVehicleAdminPassword;
    }

    public void setStoreEncryptedVehicleAdminPassword(boolean storeEncryptedVehicleAdminPassword) {
        this.storeEncryptedVehicleAdminPassword = storeEncryptedVehicleAdminPassword;
    }

    public boolean isAddDefaultVehicleRole() {
        return this.addDefaultVehicleRole;
    }

    public void setAddDefaultVehicleRole(boolean addDefaultVehicleRole) {
        this.addDefaultVehicleRole = addDefaultVehicleRole;
    }

    /**
     * The only accessor in this class with a has prefix; there is no is or get form for this
     * field, so callers must use this name.
     */
    public boolean hasUpdatedExportJobPriorities() {
        return this.updatedExportJobPriorities;
    }

    public void setUpdatedExportJobPriorities(boolean updatedExportJobPriorities) {
        this.updatedExportJobPriorities = updatedExportJobPriorities;
    }

    public boolean isAddedMultiCertificateInRealms() {
        return this.addedMultiCertificateInRealms;
    }

    public void setAddedMultiCertificateInRealms(boolean addedMultiCertificateInRealms) {
        this.addedMultiCertificateInRealms = addedMultiCertificateInRealms;
    }

    public boolean isInitialisedIncidentLabelField() {
        return this.initialisedIncidentLabelField;
    }

    public void setInitialisedIncidentLabelField(boolean initialisedIncidentLabelField) {
        this.initialisedIncidentLabelField = initialisedIncidentLabelField;
    }

    public boolean isEncryptFileSpaceEncryptionKeys() {
        return this.encryptFileSpaceEncryptionKeys;
    }

    public void setEncryptFileSpaceEncryptionKeys(boolean encryptFileSpaceEncryptionKeys) {
        this.encryptFileSpaceEncryptionKeys = encryptFileSpaceEncryptionKeys;
    }

    /**
     * The column name is given explicitly instead of being derived from the property, so renaming
     * this getter does not move the value; changing the annotation points the mapping at a
     * different column from the one already holding it.
     */
    @Column(name = "v200_device_profile_audio_default_correct")
    public boolean isV200DeviceProfileAudioDefaultCorrect() {
        return this.v200DeviceProfileAudioDefaultCorrect;
    }

    public void setV200DeviceProfileAudioDefaultCorrect(
            boolean v200DeviceProfileAudioDefaultCorrect) {
        this.v200DeviceProfileAudioDefaultCorrect = v200DeviceProfileAudioDefaultCorrect;
    }

    public boolean getUpdatedRfidDefaultSettings() {
        return this.updatedRfidDefaultSettings;
    }

    public void setUpdatedRfidDefaultSettings(boolean updatedRfidDefaultSettings) {
        this.updatedRfidDefaultSettings = updatedRfidDefaultSettings;
    }

    /**
     * Explicit column name, as for the audio default flag; keep the annotation when renaming so
     * the stored value stays mapped.
     */
    @Column(name = "v200_device_profile_idle_behaviour_correct")
    public boolean isV200DeviceProfileIdleBehaviourCorrect() {
        return this.v200DeviceProfileIdleBehaviourCorrect;
    }

    public void setV200DeviceProfileIdleBehaviourCorrect(
            boolean updateV200DeviceProfileIdleBehaviour) {
        this.v200DeviceProfileIdleBehaviourCorrect = updateV200DeviceProfileIdleBehaviour;
    }

    public boolean getAddOffloadDefaultsCustomMediaField() {
        return this.addOffloadDefaultsCustomMediaField;
    }

    public void setAddOffloadDefaultsCustomMediaField(boolean addOffloadDefaultsCustomMediaField) {
        this.addOffloadDefaultsCustomMediaField = addOffloadDefaultsCustomMediaField;
    }

    /**
     * Explicit column name, spelled out in full to match the property words.
     */
    @Column(name = "v500_device_profile_mobile_network_connection")
    public boolean isV500DeviceProfileMobileNetworkConnection() {
        return this.v500DeviceProfileMobileNetworkConnection;
    }

    public void setV500DeviceProfileMobileNetworkConnection(
            boolean v500DeviceProfileMobileNetworkConnection) {
        this.v500DeviceProfileMobileNetworkConnection = v500DeviceProfileMobileNetworkConnection;
    }

    /**
     * The explicit column name spells out every word of the property, so it stays stable even if
     * the getter is renamed.
     */
    @Column(name = "network_profile_update_per_network_streaming_and_offload_flags")
    public boolean isNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags() {
        return this.networkProfileUpdatePerNetworkStreamingAndOffloadFlags;
    }

    public void setNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags(
            boolean networkProfileUpdatePerNetworkStreamingAndOffloadFlags) {
        this.networkProfileUpdatePerNetworkStreamingAndOffloadFlags =
                networkProfileUpdatePerNetworkStreamingAndOffloadFlags;
    }

    /**
     * Read by the handler inside a read-only context, with a missing row treated as false.
     */
    public boolean isCreatedTranscriptionsFromManualEntries() {
        return this.createdTranscriptionsFromManualEntries;
    }

    /**
     * Setters accept false as well as true; writing false and committing makes the related step
     * look unrun, so the handler would run it again.
     */
    public void setCreatedTranscriptionsFromManualEntries(
            boolean createdTranscriptionsFromManualEntries) {
        this.createdTranscriptionsFromManualEntries = createdTranscriptionsFromManualEntries;
    }

    /**
     * When this returns true, the handler returns straight away without logging or touching the
     * transcription logic.
     */
    public boolean isCreatedTranscriptionFilesFromMetadata() {
        return this.createdTranscriptionFilesFromMetadata;
    }

    /**
     * The handler calls this with true only after creating the transcription files has completed
     * without throwing.
     */
    public void setCreatedTranscriptionFilesFromMetadata(
        boolean createdTranscriptionFilesFromMetadata) {
        this.createdTranscriptionFilesFromMetadata = createdTranscriptionFilesFromMetadata;
    }

    /**
     * The column name ends in menu_navigation without the correct suffix that the property name
     * carries, so it cannot be guessed from the getter.
     */
    @Column(name = "v200_device_profile_menu_navigation")
    public boolean isV200DeviceProfileMenuNavigationCorrect() {
        return this.v200DeviceProfileMenuNavigationCorrect;
    }

    public void setV200DeviceProfileMenuNavigationCorrect(
            boolean v200DeviceProfileMenuNavigationCorrect) {
        this.v200DeviceProfileMenuNavigationCorrect = v200DeviceProfileMenuNavigationCorrect;
    }

    /**
     * Plain read of the removeUnassignedRecordingUser flag; like the others it is false until set.
     */
    public boolean isRemoveUnassignedRecordingUser() {
        return this.removeUnassignedRecordingUser;
    }

    public void setRemoveUnassignedRecordingUser(boolean removeUnassignedRecordingUser) {
        this.removeUnassignedRecordingUser = removeUnassignedRecordingUser;
    }

    /**
     * If this is true, the handler skips its step entirely. If it is false, the handler hashes
     * only when the stored hash is null or empty. So true means the check ran without throwing,
     * not that hashing took place on this instance.
     */
    public boolean getHashVehicleAdminPasswordWithPbkdf2() {
        return this.hashVehicleAdminPasswordWithPbkdf2;
    }

    /**
     * Called with true even when an existing non-empty hash meant that no new hashing was done.
     */
    public void setHashVehicleAdminPasswordWithPbkdf2(boolean hashVehicleAdminPasswordWithPbkdf2) {
        this.hashVehicleAdminPasswordWithPbkdf2 = hashVehicleAdminPasswordWithPbkdf2;
    }

    /**
     * True means the marking step finished, not that profiles were marked. The handler also sets
     * it on an instance that is neither standalone nor the CVM and whose device profile
     * replication is not explicitly disabled; there nothing is marked.
     */
    public boolean getMarkFipsCompliantDeviceProfiles() {
        return this.markFipsCompliantDeviceProfiles;
    }

    /**
     * The handler calls this inside the same try block as the marking, so an exception while
     * marking skips this write and the flag stays false.
     */
    public void setMarkFipsCompliantDeviceProfiles(boolean markFipsCompliantDeviceProfiles) {
        this.markFipsCompliantDeviceProfiles = markFipsCompliantDeviceProfiles;
    }

    /** Id of the last device whose charger audit events were minimized, so the purge can resume; null when none. */
    private Long auditLogChargerEventsLastProcessedDevice;

    /**
     * Returns the boxed value as stored, so unboxing it to long without a null check throws
     * NullPointerException on a new instance.
     */
    public Long getAuditLogChargerEventsLastProcessedDevice() {
        return this.auditLogChargerEventsLastProcessedDevice;
    }

    /**
     * Accepts null as well as an id, which clears the stored resume point.
     */
    public void setAuditLogChargerEventsLastProcessedDevice(Long auditLogChargerEventsLastProcessedDevice) {
        this.auditLogChargerEventsLastProcessedDevice = auditLogChargerEventsLastProcessedDevice;
    }
}
