/*
 * Supplies the core persistent classes and extra schema objects to whatever consumes a
 * DatabaseEntityRegistry. Three getters each build and return a new immutable set: mapped entity
 * classes, join entity classes, and auxiliary database objects read from static constants on DAO
 * and model classes. getEntities also checks every entity class against a serialization rule
 * before returning. A badly declared entity therefore fails as soon as the registry is read rather
 * than later. The methods share no state and can be called in any order or more than once.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseEntityRegistry;
import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.database.hibernate.HibernateJoinEntity;
import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.manager.db.dao.DeviceParIdentityDao;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.db.dao.RedactionProjectDao;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.ClearanceServiceAuth;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.DataMigration;
import com.albenex.pss.manager.model.DeletionState;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAuxFile;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceParIdentity;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceSavedSearch;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerSavedSearch;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.DownloadChecksum;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.CCVaultConfig;
import com.albenex.pss.manager.model.CCVaultSyncStatus;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobUploadFile;
import com.albenex.pss.manager.model.DeviceFieldTrip;
import com.albenex.pss.manager.model.DeviceFieldTripRandomId;
import com.albenex.pss.manager.model.GridMaster;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.recordingreview.RecordingReview;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycle;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewEligibleRecording;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewUserReviewCycle;
import com.albenex.pss.manager.model.FileSystemEntity;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.GridWorker;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentSavedSearch;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.IncidentVideoFileRemoval;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;
import com.albenex.pss.manager.model.MovingFileSpaceObject;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PendingFileSpaceDeletion;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.ServiceUptimeRecord;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.Sim;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfileIpCamera;
import com.albenex.pss.manager.model.VideoEdgeNvr;
import com.albenex.pss.manager.model.VideoEdgeNvrFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileSavedSearch;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.beacon.BeaconGroup;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldValidator;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.event.SystemEvent;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.recordingreview.CyclePooledReview;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.model.recordingreview.ReviewGoal;
import com.albenex.pss.manager.model.recordingreview.ReviewGroup;
import com.albenex.pss.manager.model.recordingreview.ReviewGroupCycle;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.selfservice.SelfServiceProfile;
import com.albenex.pss.manager.model.transcription.Transcript;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.transcription.TranscriptSegment;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import com.albenex.pss.oidc.configuration.OidcClient;
import com.albenex.pss.oidc.configuration.OidcScope;
import com.albenex.pss.oidc.persistence.OidcAuthorizationRecord;
import com.albenex.pss.oidc.persistence.OidcConsentRecord;

import java.io.Serializable;
import java.util.Set;

import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;

/**
 * Provides {@link DatabaseEntityRegistry} for the core entities.
 */
public class CoreDatabaseEntityRegistry implements DatabaseEntityRegistry {

	/**
	 * The set is rebuilt on every call, so the serialization check below also runs again each time
	 * this method is called.
	 */
	@Override
	public Set<Class<? extends HibernateEntityBase>> getEntities() {
    	// Set.of throws IllegalArgumentException if the same class is listed twice and
    	// NullPointerException on a null element, so adding an entry that is already present makes
    	// the whole call fail. The result is unmodifiable and its iteration order is unspecified,
    	// so callers must not rely on the alphabetical order written here. ApplicationInfo,
    	// LanguagePack and SchemaInfo are used unqualified without an import, so they resolve from
    	// this same package.
    	Set<Class<? extends HibernateEntityBase>> entities = Set.of(
	    	Apn.class,
	    	ApiKey.class,
	    	ApplicationInfo.class,
	    	AssetFile.class,
	    	AttachedFile.class,
	    	AuditEntry.class,
	    	AuditLanguagePack.class,
	    	AuditLocation.class,
	    	AuditLogTranslation.class,
	    	AuditUser.class,
	    	BackupFile.class,
	    	Basestation.class,
	    	BatteryStatusEvent.class,
	    	BeaconGroup.class,
	    	ChargeEntry.class,
	    	ClearanceServiceAuth.class,
	    	Configuration.class,
	    	CrsImportProgress.class,
	    	CustomBoolField.class,
	    	CustomComputedAutoDeleteField.class,
	    	CustomComputedField.class,
	    	CustomDateField.class,
	    	CustomEnumerationField.class,
	    	CustomField.class,
	    	CustomFieldValidator.class,
	    	CustomReportSchedule.class,
	    	CustomTagListField.class,
	    	CustomTextField.class,
	    	CustomTextListField.class,
	    	CustomTimestampField.class,
	    	CustomUrlField.class,
	    	CyclePooledReview.class,
	    	DashboardMessage.class,
	    	DataMigration.class,
	    	DeletionState.class,
	    	Device.class,
	    	DeviceAuxFile.class,
	    	DeviceAvailabilityHistory.class,
	    	DeviceGroup.class,
	    	DeviceImage.class,
	    	DeviceParIdentity.class,
	    	DeviceProfile.class,
	    	DeviceSavedSearch.class,
	    	DockController.class,
	    	DockControllerSavedSearch.class,
	    	DomainUser.class,
	    	DownloadChecksum.class,
	    	ExportJob.class,
	    	ExportProfile.class,
	    	ExportRecording.class,
	    	ExportRecordingVideoFile.class,
	    	CCVaultConfig.class,
	    	CCVaultSyncStatus.class,
	    	ComputerAnalysisJob.class,
	    	ComputerAnalysisJobUploadFile.class,
	    	DeviceFieldTrip.class,
	    	DeviceFieldTripRandomId.class,
	    	GridMaster.class,
	    	IvrRecording.class,
	    	RecordingReview.class,
	    	RecordingReviewCycle.class,
	    	RecordingReviewEligibleRecording.class,
	    	RecordingReviewUserReviewCycle.class,
	    	FileContainer.class,
	    	FileSpace.class,
	    	GeoFixEntry.class,
	    	GridCore.class,
	    	GridWorker.class,
	    	ImageScan.class,
	    	ImportJob.class,
	    	ImportMediaFile.class,
	    	ImportProfile.class,
	    	Incident.class,
	    	IncidentSavedSearch.class,
	    	IncidentVideoClip.class,
	    	IncidentVideoFileRemoval.class,
	    	InstallationFlags.class,
	    	Key.class,
	    	KeyManagementServiceConfiguration.class,
	    	LanguagePack.class,
	    	MovingFileSpaceObject.class,
	    	OfficerPreferences.class,
	    	OidcClient.class,
	    	OidcScope.class,
	    	OidcAuthorizationRecord.class,
	    	OidcConsentRecord.class,
	    	OriginalFile.class,
	    	PasswordComplexity.class,
	    	PendingFileSpaceDeletion.class,
	    	PlatformPrivateKey.class,
	    	PssLicenceRecord.class,
	    	PssRecoveredImport.class,
	    	PssRole.class,
	    	PssUserOrGroup.class,
	    	PssUserStats.class,
	    	RedactionProject.class,
	    	RedactionProjectRender.class,
	    	ReportJob.class,
	    	ReviewCycle.class,
	    	ReviewGoal.class,
	    	ReviewGroup.class,
	    	ReviewGroupCycle.class,
	    	SchemaInfo.class,
	    	ScheduledReport.class,
	    	SelfServiceProfile.class,
	    	ServiceUptimeRecord.class,
	    	Settings.class,
	    	Sim.class,
	    	StoredCertificate.class,
	    	StoredPrivateKey.class,
	    	SystemEvent.class,
	    	TemporaryAccessUrl.class,
	    	ThemeResource.class,
	    	Transcript.class,
	    	TranscriptFile.class,
	    	TranscriptJob.class,
	    	TranscriptSegment.class,
	    	UserPairingProfile.class,
	    	VdsSiteAccount.class,
	    	VdsSiteBandwidthRule.class,
	    	VdsSiteConnectionHistory.class,
	    	VdsSiteExport.class,
	    	VdsSiteReplicationStatus.class,
	    	VehicleNetworkProfile.class,
	    	VehicleNetworkProfileIpCamera.class,
	    	VideoEdgeNvr.class,
	    	VideoEdgeNvrFile.class,
	    	VideoFile.class,
	    	VideoFileSavedSearch.class,
	    	WifiProfile.class
    	);

    	// Verify that HibernateEntities that extend Serializable use the serializable base class
    	entities.forEach(cls -> {
    		// isAssignableFrom is true when cls reaches Serializable anywhere in its type
    		// hierarchy, through a superclass or an inherited interface as well as a direct
    		// implements clause. For example, a class that extends HibernateEntityBase directly
    		// and declares implements Serializable passes the first test, fails the second, and is
    		// rejected. A class that extends SerializableHibernateEntityBase always passes the
    		// second test, so it is never rejected. A class that is not Serializable at all skips
    		// the check.
    		if (Serializable.class.isAssignableFrom(cls)
    				&& !SerializableHibernateEntityBase.class.isAssignableFrom(cls)) {
    			// Since getEntities declares no checked exception and this is thrown inside a
    			// lambda, the exception is unchecked. It ends forEach at the first offending
    			// class, so only one bad class is reported per call and no set is returned.
    			// Because Set iteration order is unspecified, which bad class is reported first
    			// can vary when there are several. getName gives the binary name, so a nested
    			// class appears with a dollar sign separator.
    			throw new HibernateEntityRegistrationException("A Serializable HibernateEntity must extend SerializableHibernateEntity; "
    					+ cls.getName() + " does not");
    		}
    	});

    	// Reached only when every listed class has passed the check; the same instance that was
    	// validated is returned, unchanged.
    	return entities;
	}

	/**
	 * Join entity classes are kept separate from getEntities and do not go through the
	 * Serializable check, so a Serializable join class is accepted here whatever its base class.
	 */
	@Override
	public Set<Class<? extends HibernateJoinEntity>> getJoins() {
		// The same Set.of rules apply here: a duplicate or null entry throws instead of being
		// ignored, and the returned set cannot be modified by the caller.
		return Set.of(
				FileSystemEntity.class,
				PssUserPrincipal.class
				);
	}

	/**
	 * Each element is a Hibernate AuxiliaryDatabaseObject, which supplies its own create and drop
	 * SQL outside the entity mappings. These objects are read from static fields, so the first
	 * call loads and initializes each owning DAO or model class.
	 */
	@Override
	public Set<AuxiliaryDatabaseObject> getAuxiliaries() {
		// Set.of compares the constants with equals. If two of these objects are equal, or any
		// field is still null when read, the call throws and no auxiliary objects are returned.
		// Adding a new object means exposing it as a constant on its owning class and listing it
		// here.
		return Set.of(
				DeviceParIdentityDao.DATABASE_SEQUENCE,
				FileSpaceDao.ALLOCATION_TABLE,
				IncidentVideoClip.DB_INDEX1,
				IncidentVideoClip.DB_INDEX2,
				PssUserOrGroupDao.AUTO_SHARE_USER_INDEX,
				PssUserOrGroupDao.UNIQUE_AUTH_ID_INDEX,
				RedactionProjectDao.PROJECT_ID_INDEX,
				ReplicatableVersionNumber.DATABASE_OBJECT
				);
	}

}
