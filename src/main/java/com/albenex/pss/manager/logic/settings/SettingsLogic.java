/*
 * Applies changes to the server's settings, saves them and tells the rest of the server what
 * changed. A local update runs under a SettingsUpdateLock from the SettingsController. The public
 * updateSettings audits the difference. The private updateSettings then compares old and new
 * values into a ConfigChangeInfo, saves the new object, passes it to the lock through
 * newSettingsSaved, and fires change events and follow-up actions. Grid-core messages take a lock
 * too, but they reload settings or file spaces from the database instead of comparing values. The
 * decrypted PAR group key is cached in a volatile field and cleared, under this object's monitor,
 * when its encrypted form changes.
 */
package com.albenex.pss.manager.logic.settings;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.hashing.WgPasswordUtil;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsController.FileSpaceUpdateLock;
import com.albenex.pss.manager.model.SettingsController.SettingsUpdateLock;
import com.albenex.pss.manager.model.SettingsValidator.SettingsUpdateReport;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.validation.UpdateReport;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigUpdatedAdto;

import java.util.function.Consumer;

import org.hibernate.Hibernate;

/**
 * Holds the settings controller and the cached PAR key. The Logic and listener set given to the
 * constructor go to BaseLogic, and the methods here use the inherited logic and listeners fields
 * to reach other logic and fire events.
 */
public class SettingsLogic extends BaseLogic {

	private static final Log LOG = Log.makeLog();

	/**
	 * Set by initController, not by the constructor. Until initController runs, getSettings
	 * returns null and every update path fails when it dereferences it.
	 */
	private SettingsController settings;
	/**
	 * Holds the decrypted PAR group key. It is null before the first decryption and after a save
	 * changes the encrypted key. It is volatile so that the unsynchronized first read in
	 * getParGroupKey sees a value stored by another thread.
	 */
	private volatile String cachedParGroupKey;

	public SettingsLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
	}

	public void initController(SettingsController settings) {
		this.settings = settings;
	}

	@Override
	public SettingsController getSettings() {
		return settings;
	}

	// update settings in database, then broadcast notifications.

	public SettingsUpdateReport updateSettings(SettingsUpdateLock newSettings, AuditSession auditSession) {
		// The caller must already hold a lock from lockForUpdate, so getOld and getNew are the
		// pair being compared and saved. These asserts only check that when assertions are
		// enabled.
		assert newSettings != null;
		assert newSettings.isLocked();

		// The result starts as OK and nothing here changes it. The private update only records
		// whether a configuration change was fired.
		SettingsUpdateReport report = new SettingsUpdateReport();
		report.result = UpdateReport.UpdateResult.OK;

		// handle logging pre-update
		try {
			// Auditing runs before the save. A failure there is swallowed outside JUnit, so the
			// update still goes ahead. Under JUnit the failure is rethrown so tests see it.
			logic.auditLogic().auditDifference(newSettings.getOld(), newSettings.getNew(), auditSession);
		} catch(Throwable t) {
			if(OsUtil.RUNNING_IN_JUNIT)
				throw t;
		}

		// send it along to update database and notify listeners
		updateSettings(report, newSettings, auditSession);

		// post update, update the permissions for this server
		if(logic.licenceLogic() != null)
			PssPermissions.updateForSettings(newSettings.getNew());

		// By this point the permissions have been recomputed from the new settings, but only when
		// a licence logic is present.
		return report;
	}

	/**
	 * Takes the update lock itself, lets the caller edit the new copy, then runs the locked
	 * update. If the updater throws, nothing is audited or saved, and try-with-resources still
	 * closes the lock.
	 */
	public SettingsUpdateReport updateSettings(Consumer<Settings> settingsUpdater, AuditSession auditSession) {
		try(SettingsUpdateLock lock = settings.lockForUpdate()) {
			settingsUpdater.accept(lock.getNew());
			return updateSettings(lock, auditSession);
		}
	}

	/**
	 * Handles settings saved on the grid core. It reloads the settings row in a read-only context
	 * instead of comparing values, and it takes the same update lock that local updates use.
	 * Listeners are fired through the listener set directly, unlike the local path, which fires
	 * through logic. The event is fired even when the message sets no flag.
	 */
	public void settingsUpdatedOnGridCore(ConfigChangeMsg msg) {
		try(SettingsUpdateLock lockedSettings = settings.lockForUpdate()) {
			try(PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				LOG.info("Settings updated on grid core - Reloading settings object");
				// The reloaded object is handed to newSettingsSaved in the same way a local save
				// hands over its saved settings.
				Settings newSettings = ctxt.db.settings.get(logic.getInitSettings(), logic.getSite());
				lockedSettings.newSettingsSaved(newSettings, logic.getInitSettings());
				// Starts empty. Only the seven flags copied from the message are set, so any other
				// kind of change is not announced on this path.
				ConfigChangeInfo changes = new ConfigChangeInfo();

				// get changes from message
				changes.timecodeTrackConfigChanged = msg.timecodeTrackConfigChanged;
				changes.vdsServerSettingsUpdated = msg.vdsServerSettingsUpdated;
				changes.themeResourcesChanged = msg.themeResourcesChanged;
				changes.customFieldsUpdated = msg.customFieldsUpdated;
				changes.fipsConfigChanged = msg.fipsConfigChanged;
				changes.ccVaultV2ConfigUpdated = msg.ccVaultV2ConfigUpdated;
				changes.emailPropertiesConfigChanged = msg.emailPropertiesConfigChanged;

				// special handling of CF changes
				if(msg.customFieldsUpdated)
					logic.customFieldsLogic().rebuildFieldSets();

				// notify the listeners
				listeners.fireConfigurationChanged(changes);
			}
		}
	}

	/**
	 * Reloads every file space from the database and keeps only those that logic reports as
	 * accessible to this server. The same filtered list goes to the controller, through the
	 * file-space lock, and to file storage logic, so both hold the same set.
	 */
	public void fsConfigUpdatedOnGridCore() {
		try(FileSpaceUpdateLock lockedSettings = settings.lockForFileSpaceUpdate()) {
			try(PssHibernateThreadContext ctxt = getReadOnlyContext()) {
				LOG.info("FS Settings updated on grid core - Reloading filespaces");
				var fileSpaces =  ctxt.db.fileSpaces.findAll().stream()
						.filter(logic::isFileSpaceAccessibleToThisServer)
						.toList();
				lockedSettings.newFileSpaceCollectionSaved(new FileSpaceCollection(fileSpaces));
				logic.fileStorageLogic().updateSettings(fileSpaces);
			}
		}
	}

	/**
	 * Computes every change flag first, then saves, then hands the saved object to the lock, then
	 * notifies. Several flags come from update methods on oldSettings that take the new settings
	 * and return whether anything changed. The event and the follow-up actions run only after the
	 * commit and newSettingsSaved. A failed save throws before any of them.
	 */
	private void updateSettings(SettingsUpdateReport report, SettingsUpdateLock updateLock, AuditSession auditSession) {
		Settings oldSettings = updateLock.getOld();
		Settings newSettings = updateLock.getNew();
		ConfigChangeInfo changes = new ConfigChangeInfo();

		String deletionPolicySummary = null;
		// Each deletion-policy area is compared on its own so that only the affected area is
		// flagged. The dashboard deletion period, in seconds, counts toward the footage flag.
		boolean footageDeletionPolicyChanged = !oldSettings.getDeletionPolicy().matchesFootagePolicy(newSettings.getDeletionPolicy());
		boolean exportsDeletionPolicyChanged = !oldSettings.getDeletionPolicy().matchesExportsPolicy(newSettings.getDeletionPolicy());
		boolean incidentsDeletionPolicyChanged = !oldSettings.getDeletionPolicy().matchesIncidentsPolicy(newSettings.getDeletionPolicy());
		boolean dashboardFootageDeletionDaysChanged = oldSettings.getVideosScheduledDeletedInSecs() != newSettings.getVideosScheduledDeletedInSecs();
		boolean auditLogsDeletionPolicyChanged = !oldSettings.getDeletionPolicy().matchesAuditLogsPolicy(newSettings.getDeletionPolicy());

		if (footageDeletionPolicyChanged || dashboardFootageDeletionDaysChanged) {
			changes.footageDeletionPolicyUpdated = true;
		}

		if (exportsDeletionPolicyChanged) {
			changes.exportsDeletionPolicyUpdated = true;
		}

		if (incidentsDeletionPolicyChanged) {
			changes.incidentsDeletionPolicyUpdated = true;
		}

		if (auditLogsDeletionPolicyChanged) {
			changes.auditLogsDeletionPolicyUpdated = true;
		}

		// A summary is built only when one of the four policy areas differs. A change to the
		// dashboard seconds alone sets footageDeletionPolicyUpdated but produces no summary, so no
		// DELETION_POLICY_UPDATE audit entry is written.
		if (footageDeletionPolicyChanged || exportsDeletionPolicyChanged || incidentsDeletionPolicyChanged || auditLogsDeletionPolicyChanged) {
			deletionPolicySummary = DeletionPolicy.summarizeDiff(oldSettings.getDeletionPolicy(), newSettings.getDeletionPolicy());
		}

		if(oldSettings.getReportsAutoDeleteMinAge() != newSettings.getReportsAutoDeleteMinAge()) {
			changes.reportsDeletionPolicyUpdated = true;
		}

		if(oldSettings.getTwoFactorAuthenticationType() != newSettings.getTwoFactorAuthenticationType()) {
			changes.tfaTypeUpdated = true;
		}

		if(oldSettings.isExternalAppConfigEnabled() != newSettings.isExternalAppConfigEnabled()) {
			changes.externalAppConfigEnabledChanged = true;
		}

		if(oldSettings.getVdsSynchroniseSiteClocks() != newSettings.getVdsSynchroniseSiteClocks()) {
			changes.vdsSynchroniseSiteClocksUpdated = true;
		}

		if(oldSettings.getDownloadThrottleSize() != newSettings.getDownloadThrottleSize()
				|| oldSettings.getEnableMothballedDownloads() != newSettings.getEnableMothballedDownloads())
			changes.downloadConfigUpdated = true;

		// The stored encrypted strings are compared, not the decrypted passwords.
		if(!StringUtil.areEqual(oldSettings.getDeviceSecurityAdminPasswordEncrypted(), newSettings.getDeviceSecurityAdminPasswordEncrypted()))
			changes.deviceSecurityChanged = true;

		// Setting this flag also clears the cached decrypted key after the save, so the next
		// getParGroupKey call decrypts the new value.
		if(!StringUtil.areEqual(oldSettings.getParGroupKeyEncrypted(), newSettings.getParGroupKeyEncrypted()))
			changes.parGroupKeyChange = true;

		// Check difference in metadata fetch setting
		boolean wasMetadataFetchEnabled = oldSettings.getVdsAutoFetchMetadata() && oldSettings.isVdsCentralManager();
		boolean isMetadataFetchEnabled = newSettings.getVdsAutoFetchMetadata() && newSettings.isVdsCentralManager();

		// update vds replication settings
		changes.replicationSettingsUpdated = oldSettings.updateVdsReplicationSettings(newSettings);

		// check if this change enables the vehicle connect to server setting (will need to propagate to vds)
		boolean enabledConnectToServer = newSettings.getVdsConnectToServer() && !oldSettings.getVdsConnectToServer();

		// update vds manager settings
		changes.centralManagerUpdated = oldSettings.updateVdsCentralManager(newSettings);

		// update vds site settings
		changes.vdsSiteSettingsUpdated = oldSettings.updateVdsSiteSettings(newSettings);

		// Like the replication, central-manager and site flags above, this result comes from an
		// update method on oldSettings. A realms change further down can still raise it to true,
		// but never lowers it.
		changes.vdsServerSettingsUpdated = oldSettings.updateVdsServerSettings(newSettings);

		// update vds auto fetch settings
		oldSettings.updateVdsAutoFetchSettings(newSettings);

		// determine if the session timeout will change with these settings
		boolean sessionTimeoutChanged = oldSettings.getSessionTimeout() != newSettings.getSessionTimeout();

		// what have changed in the main settings:
		if(!ObjectUtil.areEqual(oldSettings.getDefaultShareableKey(),
				newSettings.getDefaultShareableKey()))
			changes.shareableKeysUpdated = true;
		if(!ObjectUtil.areEqual(oldSettings.getDefaultWifiProfile(),
				newSettings.getDefaultWifiProfile()))
			changes.wifiProfilesUpdated = true;
		if(!ObjectUtil.areEqual(oldSettings.getDefaultVehicleNetworkProfile(),
				newSettings.getDefaultVehicleNetworkProfile()))
			changes.vehicleNetworkProfilesUpdated = true;
		if(!ObjectUtil.areEqual(oldSettings.getDefaultClearanceServiceAuth(),
				newSettings.getDefaultClearanceServiceAuth()))
			changes.clearanceAuthUpdated = true;

		// Any change to an RTSP server field sets one flag. Because && binds tighter than ||, each
		// Hibernate.isInitialized check guards only its own comparison. An unloaded lazy
		// collection on the new object is therefore neither fetched nor counted as a change. For
		// outputs only the size matters here; full equality is checked next.
		if(oldSettings.isRtspServerEnabled() != newSettings.isRtspServerEnabled()
				|| oldSettings.getRtspAudioCodec() != newSettings.getRtspAudioCodec()
				|| oldSettings.getRtspVideoCodec() != newSettings.getRtspVideoCodec()
				|| !StringUtil.areEqual(oldSettings.getRtspServerUser(), newSettings.getRtspServerUser())
				|| !StringUtil.areEqual(oldSettings.getRtspServerPass(), newSettings.getRtspServerPass())
				|| Hibernate.isInitialized(newSettings.getRtspOutputs())
				  && oldSettings.getRtspOutputs().size() != newSettings.getRtspOutputs().size()
				|| Hibernate.isInitialized(newSettings.getRtspOutputIps())
				  && !oldSettings.getRtspOutputIps().equals(newSettings.getRtspOutputIps())
				|| oldSettings.getRtspMultiDeviceMode() != newSettings.getRtspMultiDeviceMode()
				|| oldSettings.getRtspServerPort() != newSettings.getRtspServerPort()
				|| oldSettings.isRtspAutoChannelAssignmentEnabled() != newSettings.isRtspAutoChannelAssignmentEnabled()
				|| oldSettings.isRtspBackChannelAudioEnabled() != newSettings.isRtspBackChannelAudioEnabled()
				|| oldSettings.getRtspBackChannelAudioCodec() != newSettings.getRtspBackChannelAudioCodec())
			changes.rtspSettingsUpdated = true;

		// only compare the RTSP outputs when the new collection has been loaded
		if(Hibernate.isInitialized(newSettings.getRtspOutputs())
				&& !oldSettings.getRtspOutputs().equals(newSettings.getRtspOutputs()))
			changes.rtspOutputsUpdated = true;

		// Any change to firmware, DC or EC auto-upgrade switches, the DC upgrade window times, or
		// the latest-by-default choice sets a single device image flag.
		if(oldSettings.isFirmwareAutoUpgradeEnabled() != newSettings.isFirmwareAutoUpgradeEnabled()
				|| oldSettings.isDcAutoUpgradeEnabled() != newSettings.isDcAutoUpgradeEnabled()
				|| oldSettings.isEcAutoUpgradeEnabled() != newSettings.isEcAutoUpgradeEnabled()
				|| oldSettings.getDcAutoUpgradeWindowStartTime() != newSettings.getDcAutoUpgradeWindowStartTime()
				|| oldSettings.getDcAutoUpgradeWindowEndTime() != newSettings.getDcAutoUpgradeWindowEndTime()
				|| oldSettings.getFirmwareUseLatestByDefault() != newSettings.getFirmwareUseLatestByDefault()
				|| oldSettings.isFirmwareVehicleAutoUpgradeEnabled() != newSettings.isFirmwareVehicleAutoUpgradeEnabled())
			changes.deviceImageSettingsUpdated = true;

		// The full-battery requirement and the minimum charge minutes share one touch-assign flag.
		if(oldSettings.isTouchAssignFullBatteryRequired() != newSettings.isTouchAssignFullBatteryRequired()
				|| oldSettings.getTouchAssignMinChargeTimeMinutes() != newSettings.getTouchAssignMinChargeTimeMinutes())
			changes.globalTouchAssignSettingsChanged = true;

		// get changes in file threshold checks
		if(!ObjectUtil.areEqual(oldSettings.getFileSpaceFootageThreshold(), newSettings.getFileSpaceFootageThreshold())
				|| !ObjectUtil.areEqual(oldSettings.getFileSpaceBackupThreshold(), newSettings.getFileSpaceBackupThreshold())
				|| !ObjectUtil.areEqual(oldSettings.getFileSpaceExportThreshold(), newSettings.getFileSpaceExportThreshold())
				|| !ObjectUtil.areEqual(oldSettings.getFileSpaceFootageThresholdEnabled(), newSettings.getFileSpaceFootageThresholdEnabled())
				|| !ObjectUtil.areEqual(oldSettings.getFileSpaceBackupThresholdEnabled(), newSettings.getFileSpaceBackupThresholdEnabled())
				|| !ObjectUtil.areEqual(oldSettings.getFileSpaceExportThresholdEnabled(), newSettings.getFileSpaceExportThresholdEnabled())
			)
			changes.fileSpaceWarningConfigurationUpdated = true;

		// changes to map settings
		if(!ObjectUtil.areEqual(oldSettings.getMapSettings(), newSettings.getMapSettings()))
			changes.mapSettingsUpdated = true;

		// changes to thumbnail expressions
		changes.thumbnailExpressionsUpdated = oldSettings.updateThumbnailExpressions(newSettings);

		// changes to ccVaultV2 config
		if(!ObjectUtil.areEqual(oldSettings.getCcVaultV2Config(), newSettings.getCcVaultV2Config()))
			changes.ccVaultV2ConfigUpdated = true;

		// changes to timecode track config
		if(!ObjectUtil.areEqual(oldSettings.getTimecodeTrackConfig(), newSettings.getTimecodeTrackConfig()))
			changes.timecodeTrackConfigChanged = true;

		// changes to streaming server config
		if(!ObjectUtil.areEqual(oldSettings.getStreamingServerConfig(), newSettings.getStreamingServerConfig()))
			changes.streamingServerConfigChanged = true;

		// changes to mobile app settings
		if(!ObjectUtil.areEqual(oldSettings.getMobileAppSettings(), newSettings.getMobileAppSettings()))
			changes.mobileAppSettingsChanged = true;

		// changes to playback policy settings
		if(!ObjectUtil.areEqual(oldSettings.getPlaybackReasonRequiredSecsSinceRecorded(), newSettings.getPlaybackReasonRequiredSecsSinceRecorded()))
			changes.playbackReasonPolicyUpdated = true;

		// An email change sets both the email flag and the self-service flag. The external
		// notification and self-service checks below set only the self-service flag.
		if(!ObjectUtil.areEqual(oldSettings.getEmailProperties(), newSettings.getEmailProperties())) {
			changes.emailPropertiesConfigChanged = true;
			changes.selfServiceConfigChanged = true;
		}

		if(!ObjectUtil.areEqual(oldSettings.getExternalNotifications(), newSettings.getExternalNotifications()))
			changes.selfServiceConfigChanged = true;

		// changes to self service settings
		if(!ObjectUtil.areEqual(oldSettings.getSelfServiceSettings(), newSettings.getSelfServiceSettings()))
			changes.selfServiceConfigChanged = true;

		// A realms change always sets authRealmConfigChanged. It also raises
		// vdsServerSettingsUpdated when some listen address uses SSL with client-certificate auth
		// and RealmsSettings reports that the connector needs a restart. The OR keeps a true value
		// already set by updateVdsServerSettings.
		if(!ObjectUtil.areEqual(oldSettings.getRealmsSettings(), newSettings.getRealmsSettings())) {
			changes.authRealmConfigChanged = true;
			if (newSettings.getWebServerConfig().listenAddresses.stream().anyMatch(la -> la.useSsl && la.functions.contains(WebServerConfig.AddressFunction.CLIENT_CERT_AUTH)))
				changes.vdsServerSettingsUpdated = changes.vdsServerSettingsUpdated ||
					RealmsSettings.requiresWebServerConnectorRestart(oldSettings.getRealmsSettings(), newSettings.getRealmsSettings());
		}

		if( !ObjectUtil.areEqual(oldSettings.getUserImportSettings(), newSettings.getUserImportSettings()))
			changes.userImportSettingsChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getElevationTimeoutMinutes(), newSettings.getElevationTimeoutMinutes()))
			changes.privilegeElevationTimeoutChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getLoginByEmailSettings(), newSettings.getLoginByEmailSettings()))
			changes.loginByEmailSettingsChanged = true;

		// Assigned directly as one boolean over five device-profile fields, so it is true if any
		// one of them differs.
		changes.globalDeviceProfileSettingsChanged =
			oldSettings.getPartialChargeBattery() != newSettings.getPartialChargeBattery()
				|| oldSettings.isDeviceExpectConnectivityOnCharger() != newSettings.isDeviceExpectConnectivityOnCharger()
				|| oldSettings.getDeviceConnectionLossRestartTime() != newSettings.getDeviceConnectionLossRestartTime()
				|| oldSettings.isShutdownWhenCharged() != newSettings.isShutdownWhenCharged()
				|| oldSettings.isIncludeAllButtonPressesInAuditLog() != newSettings.isIncludeAllButtonPressesInAuditLog();

		changes.autoIncidentCreationSettingsUpdated = oldSettings.updateAutoIncidentCreationSettings(newSettings);

		// Only the antivirus policy object is passed, not the whole new settings. The returned
		// boolean becomes the flag.
		changes.opswatPolicySettingsChanged = oldSettings.updateAntivirusPolicy(newSettings.getAntivirusPolicySettings());

		if(!ObjectUtil.areEqual(oldSettings.getImportExportConfig(), newSettings.getImportExportConfig()))
			changes.importExportConfigUpdated = true;

		if(!StringUtil.areEqual(oldSettings.getBluetoothMacAddressRange(), newSettings.getBluetoothMacAddressRange()))
			changes.bluetoothMacRangeChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getGridCoreSettings(), newSettings.getGridCoreSettings()))
			changes.gridCoreSettingsUpdated = true;

		if(oldSettings.isDeviceFootageSigningEnabled() != newSettings.isDeviceFootageSigningEnabled())
			changes.footageSigningEnabledChanged = true;

		if(oldSettings.isDeviceMaintenanceDockedEnabled() != newSettings.isDeviceMaintenanceDockedEnabled())
			changes.deviceMaintenanceDockedEnabledChanged = true;

		if(oldSettings.isDeviceScheduledMaintenanceEnabled() != newSettings.isDeviceScheduledMaintenanceEnabled())
			changes.deviceScheduledMaintenanceEnabledChanged = true;

		if(oldSettings.getDeviceScheduledMaintenanceHour() != newSettings.getDeviceScheduledMaintenanceHour())
			changes.deviceScheduledMaintenanceHourChanged = true;

		if(oldSettings.isMissingDeviceThresholdEnabled() != newSettings.isMissingDeviceThresholdEnabled())
			changes.missingDeviceThresholdEnabledChanged = true;

		if(oldSettings.getMissingDeviceThresholdHours() != newSettings.getMissingDeviceThresholdHours())
			changes.missingDeviceThresholdHoursChanged = true;

		if(oldSettings.getEnabledFips() != newSettings.getEnabledFips())
			changes.fipsConfigChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getAgencyId(), newSettings.getAgencyId()))
			changes.agencyIdChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getCcAwareConfig(), newSettings.getCcAwareConfig()))
			changes.ccAwareConfigChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getUsbTransferConfig(), newSettings.getUsbTransferConfig()))
			changes.usbTransferUpdated = true;

		if(!ObjectUtil.areEqual(oldSettings.getVmaSecurityConfig(), newSettings.getVmaSecurityConfig()))
			changes.vmaSecurityUpdated = true;

		if(!ObjectUtil.areEqual(oldSettings.getRfidSettings(), newSettings.getRfidSettings()))
			changes.rfidSettingsUpdated = true;

		if(!ObjectUtil.areEqual(oldSettings.getMsiPortalSettings(), newSettings.getMsiPortalSettings()))
			changes.msiPortalSettingsChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getPendoAnalyticsSettings(), newSettings.getPendoAnalyticsSettings()))
			changes.pendoAnalyticsSettingsChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getImageAnalysisSettings(), newSettings.getImageAnalysisSettings()))
			changes.imageAnalysisSettingsChanged = true;

		if(!ObjectUtil.areEqual(oldSettings.getRecordingReviewCycleConfig(), newSettings.getRecordingReviewCycleConfig()))
		{
			// The event carries the new config and whether there was no previous config.
			// setShouldStartNewCycle compares old and new only when an old config exists, so a
			// first-time config relies on the constructor flag alone.
			changes.recordingReviewCycleConfigChanged = new RecordingReviewCycleConfigUpdatedAdto(newSettings.getRecordingReviewCycleConfig(), oldSettings.getRecordingReviewCycleConfig() == null);
			if (oldSettings.getRecordingReviewCycleConfig() != null)
				changes.recordingReviewCycleConfigChanged.setShouldStartNewCycle(oldSettings.getRecordingReviewCycleConfig(), newSettings.getRecordingReviewCycleConfig());
		}

		// save updates
		try(PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// Queued as a long task instead of running inside the save. The task finds or creates
			// a metadata export, with the same audit session, for each VDS site account whose
			// fetch mode is DEFAULT.
			if(!wasMetadataFetchEnabled && isMetadataFetchEnabled)
				logic.addLongTask(() ->
					logic.getVdsSiteAccounts(false).stream()
						.filter(vsa -> vsa.getMetadataFetchMode() == VdsSiteAccount.MetadataFetchMode.DEFAULT)
						.forEach(vsa -> logic.findOrCreateVdsMetadataExport(auditSession, vsa, true)));
			// The settings row is updated and the deletion-policy audit entry is logged before the
			// single commit below.
			ctxt.db.settings.update(newSettings);
			if (deletionPolicySummary != null) {
				logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.DELETION_POLICY_UPDATE, deletionPolicySummary);
			}
			ctxt.commit();
			// Only evict if in an inner context
			if(!ctxt.isOutermostContext())
				ctxt.db.settings.evict(newSettings);
		}
		// Reached only after the database context has closed without throwing, so the controller
		// is never given settings whose save failed.
		updateLock.newSettingsSaved(newSettings, logic.getInitSettings());

		// clear our cached par key
		if(changes.parGroupKeyChange) {
			// Takes the same monitor as getParGroupKey. A decryption already in progress finishes
			// first, and its result, decrypted from the old encrypted key, is then discarded here.
			synchronized(this) {
				cachedParGroupKey = null;
			}
		}

		// if there been any changes, update the logic and fire the configuration changed event
		if(changes.hasChanges()) {
			// Fires only when hasChanges reports a set flag. The report records this, so the
			// caller can tell whether listeners were notified.
			report.setFiredConfigChange(true);
			logic.fireConfigurationChanged(changes);
		}

		// Device discovery is reset on every save, changed or not, using the new enabled flag.
		logic.resetDeviceDiscovery(newSettings.isDeviceDiscoveryEnabled());

		// request an early purge in any case, not just when the deletion policy changes
		logic.requestEarlyPurge();

		// if vehicles are now allowed to connect to the server, reset all site connections
		if(enabledConnectToServer) {
			// Runs only when connect-to-server turns on. Turning it off resets no connections.
			logic.vdsLogic().getSiteManager().resetAllSiteConnections();
		}

		// if the session timeout changed, then readjust on all existing sessions
		if(sessionTimeoutChanged)
			for(PssServerSessionImpl session : logic.getClientSessions())
				session.sessionTimeoutChanged(newSettings.getSessionTimeout());
	}

	// retrieve PAR keys

	public String getParGroupKey() throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
		// The key is decrypted lazily. Decrypting and storing happen under this object's lock, the
		// same lock the reset takes, so a reset is not overwritten by an older key.
		String key = cachedParGroupKey;
		// When the volatile read is non-null, the cached key is returned without taking the lock.
		if(key == null) {
			synchronized(this) {
				// Checked again inside the lock because another thread may have decrypted the key
				// between the unsynchronized read and acquiring the lock.
				if(cachedParGroupKey == null) {
					String encryptedParGroupKey = getSettings().getParGroupKeyEncrypted();
					// If decryption throws, the field stays null and the exception reaches the
					// caller, so the next call tries again.
					cachedParGroupKey = logic.certificateLogic().getEncryptor().decrypt(encryptedParGroupKey);
				}
				key = cachedParGroupKey;
			}
		}
		return key;
	}

	// hashing

	public void hashVehicleAdminPassword()
		throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException
	{
		// The password is decrypted and hashed with PBKDF2 before the update lock is taken, so the
		// hash does not run while the lock is held.
		String vehicleAdminPassword = getVehicleAdminPassword();
		String passwordHash = WgPasswordUtil.pbkdf2Hash(vehicleAdminPassword);

		try(SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
			lockedSettings.getNew().setDeviceSecurityAdminPasswordHashed(passwordHash);
			// Saved through the normal locked path with the SYSTEM audit session. The hashed field
			// is not among the compared values, so unless something else differs no configuration
			// change is fired. Device discovery and the early purge still run.
			updateSettings(lockedSettings, AuditSession.SYSTEM);
		}
	}

	/**
	 * Decrypts on every call with no cache, unlike the PAR key. Decryption failures reach the
	 * caller as the declared exceptions.
	 */
	public String getVehicleAdminPassword() throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
		String password = getSettings().getVehicleAdminPasswordEncrypted();
		return logic.certificateLogic().getEncryptor().decrypt(password);
	}

}
