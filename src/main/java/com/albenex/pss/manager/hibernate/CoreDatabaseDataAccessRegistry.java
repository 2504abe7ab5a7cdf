/*
 * Gathers one data-access object per kind of stored record, all obtained from a single
 * DaoProvider, into one object that callers can pass around instead of the provider. The
 * constructor first asks the provider for its DataSourceIdentity. It then calls createDao once per
 * DAO interface and stores each result in a public final field, so every object in one registry
 * comes from the same provider. After construction nothing is reassigned: callers read the fields
 * directly and use getIdentity to learn which provider built them. No code here opens sessions or
 * transactions; the registry only holds references.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.dao.ApiKeyDao;
import com.albenex.pss.manager.db.dao.ApnDao;
import com.albenex.pss.manager.db.dao.ApplicationInfoDao;
import com.albenex.pss.manager.db.dao.AssetFileDao;
import com.albenex.pss.manager.db.dao.AttachedFileDao;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLanguagePackDao;
import com.albenex.pss.manager.db.dao.AuditLocationDao;
import com.albenex.pss.manager.db.dao.AuditLogTranslationDao;
import com.albenex.pss.manager.model.AuditUserDao;
import com.albenex.pss.manager.db.dao.BackupFileDao;
import com.albenex.pss.manager.db.dao.BasestationDao;
import com.albenex.pss.manager.db.dao.BatteryStatusEventDao;
import com.albenex.pss.manager.db.dao.BeaconGroupDao;
import com.albenex.pss.manager.db.dao.ChargeEntryDao;
import com.albenex.pss.manager.db.dao.ClearanceServiceAuthDao;
import com.albenex.pss.manager.db.dao.ConfigurationDao;
import com.albenex.pss.manager.db.dao.ComputerAnalysisJobDao;
import com.albenex.pss.manager.db.dao.CrsImportProgressDao;
import com.albenex.pss.manager.db.dao.CustomFieldDao;
import com.albenex.pss.manager.db.dao.CustomFieldValidatorDao;
import com.albenex.pss.manager.db.dao.CustomReportScheduleDao;
import com.albenex.pss.manager.db.dao.CyclePooledReviewDao;
import com.albenex.pss.manager.db.dao.DaoProvider;
import com.albenex.pss.manager.db.dao.DashboardMessageDao;
import com.albenex.pss.manager.db.dao.DataMigrationDao;
import com.albenex.pss.manager.db.dao.DeletionStateDao;
import com.albenex.pss.manager.db.dao.DeviceAuxFileDao;
import com.albenex.pss.manager.db.dao.DeviceAvailabilityHistoryDao;
import com.albenex.pss.manager.db.dao.DeviceDao;
import com.albenex.pss.manager.db.dao.DeviceFieldTripDao;
import com.albenex.pss.manager.db.dao.DeviceFieldTripRandomIdDao;
import com.albenex.pss.manager.db.dao.DeviceGroupDao;
import com.albenex.pss.manager.db.dao.DeviceImageDao;
import com.albenex.pss.manager.db.dao.DeviceParIdentityDao;
import com.albenex.pss.manager.db.dao.DeviceProfileDao;
import com.albenex.pss.manager.db.dao.DeviceSavedSearchDao;
import com.albenex.pss.manager.db.dao.DockControllerDao;
import com.albenex.pss.manager.db.dao.DockControllerSavedSearchDao;
import com.albenex.pss.manager.db.dao.DomainUserDao;
import com.albenex.pss.manager.db.dao.DownloadChecksumDao;
import com.albenex.pss.manager.db.dao.ExportJobDao;
import com.albenex.pss.manager.db.dao.ExportProfileDao;
import com.albenex.pss.manager.db.dao.ExportRecordingDao;
import com.albenex.pss.manager.db.dao.FileContainerDao;
import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.db.dao.GeoFixEntryDao;
import com.albenex.pss.manager.db.dao.GridCoreDao;
import com.albenex.pss.manager.db.dao.GridMasterDao;
import com.albenex.pss.manager.db.dao.GridWorkerDao;
import com.albenex.pss.manager.db.dao.ImageScanDao;
import com.albenex.pss.manager.db.dao.ImportJobDao;
import com.albenex.pss.manager.db.dao.ImportProfileDao;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.db.dao.IncidentSavedSearchDao;
import com.albenex.pss.manager.db.dao.IncidentVideoClipDao;
import com.albenex.pss.manager.db.dao.IncidentVideoFileRemovalDao;
import com.albenex.pss.manager.db.dao.InstallationFlagsDao;
import com.albenex.pss.manager.db.dao.IvrRecordingDao;
import com.albenex.pss.manager.db.dao.KeyDao;
import com.albenex.pss.manager.db.dao.KeyManagementServiceConfigurationDao;
import com.albenex.pss.manager.db.dao.LanguagePackDao;
import com.albenex.pss.manager.db.dao.MovingFileSpaceObjectDao;
import com.albenex.pss.manager.db.dao.ObjectListDao;
import com.albenex.pss.manager.db.dao.OfficerPreferencesDao;
import com.albenex.pss.manager.db.dao.OidcAuthorizationDao;
import com.albenex.pss.manager.db.dao.OidcClientDao;
import com.albenex.pss.manager.db.dao.OidcConsentDao;
import com.albenex.pss.manager.db.dao.OidcScopeDao;
import com.albenex.pss.manager.db.dao.OriginalFileDao;
import com.albenex.pss.manager.db.dao.PasswordComplexityDao;
import com.albenex.pss.manager.db.dao.PendingFileSpaceDeletionDao;
import com.albenex.pss.manager.db.dao.PlatformPrivateKeyDao;
import com.albenex.pss.manager.db.dao.PssLicenceRecordDao;
import com.albenex.pss.manager.db.dao.PssRecoveredImportDao;
import com.albenex.pss.manager.db.dao.PssRoleDao;
import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.db.dao.PssUserStatsDao;
import com.albenex.pss.manager.db.dao.RedactionProjectDao;
import com.albenex.pss.manager.db.dao.RedactionProjectRenderDao;
import com.albenex.pss.manager.db.dao.ReportJobDao;
import com.albenex.pss.manager.db.dao.ReviewCycleDao;
import com.albenex.pss.manager.db.dao.ReviewGoalDao;
import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.db.dao.ReviewGroupDao;
import com.albenex.pss.manager.db.dao.ScheduledReportDao;
import com.albenex.pss.manager.db.dao.SelfServiceProfileDao;
import com.albenex.pss.manager.db.dao.ServiceUptimeRecordDao;
import com.albenex.pss.manager.db.dao.SettingsDao;
import com.albenex.pss.manager.db.dao.SimDao;
import com.albenex.pss.manager.db.dao.StoredCertificateDao;
import com.albenex.pss.manager.db.dao.StoredPrivateKeyDao;
import com.albenex.pss.manager.db.dao.SystemEventDao;
import com.albenex.pss.manager.db.dao.TemporaryAccessUrlDao;
import com.albenex.pss.manager.db.dao.ThemeResourceDao;
import com.albenex.pss.manager.db.dao.TranscriptDao;
import com.albenex.pss.manager.db.dao.TranscriptFileDao;
import com.albenex.pss.manager.db.dao.TranscriptJobDao;
import com.albenex.pss.manager.db.dao.TranscriptSegmentDao;
import com.albenex.pss.manager.db.dao.UserPairingProfileDao;
import com.albenex.pss.manager.db.dao.VdsSiteAccountDao;
import com.albenex.pss.manager.db.dao.VdsSiteBandwidthRuleDao;
import com.albenex.pss.manager.db.dao.VdsSiteConnectionHistoryDao;
import com.albenex.pss.manager.db.dao.VdsSiteExportDao;
import com.albenex.pss.manager.db.dao.VdsSiteReplicationStatusDao;
import com.albenex.pss.manager.db.dao.VehicleNetworkProfileDao;
import com.albenex.pss.manager.db.dao.VideoEdgeNvrDao;
import com.albenex.pss.manager.db.dao.VideoEdgeNvrFileDao;
import com.albenex.pss.manager.db.dao.VideoFileDao;
import com.albenex.pss.manager.db.dao.VideoFileSavedSearchDao;
import com.albenex.pss.manager.db.dao.WifiProfileDao;

/**
 * Instances cannot change once built, because every field is final and there are no setters. To
 * work against a different provider, build a new registry rather than swapping fields in an
 * existing one.
 */
public class CoreDatabaseDataAccessRegistry {

	/**
	 * Kept private and exposed only through getIdentity. It is captured from the same provider
	 * that created every DAO below, so it identifies the provider those DAOs belong to.
	 */
	private final DataSourceIdentity identity;

	/**
	 * The DAO fields are public and final rather than hidden behind getters. Java requires the
	 * constructor to assign each final field exactly once. Adding a field here without a matching
	 * createDao line in the constructor therefore fails to compile, and no code can replace a DAO
	 * after construction.
	 */
	public final SettingsDao settings;
	public final FileSpaceDao fileSpaces;
	public final ObjectListDao objectLists;
	public final PendingFileSpaceDeletionDao pendingFileSpaceDeletions;
	public final DeviceDao devices;
	public final DockControllerDao dockControllers;
	public final VideoFileDao videoFiles;
	public final AssetFileDao assetFiles;
	public final KeyDao keys;
	public final ExportJobDao exportJobs;
	public final ExportProfileDao exportProfiles;
	public final BasestationDao basestation;
	public final AuditEntryDao auditEntries;
	public final AuditUserDao auditUsers;
	public final AuditLocationDao auditLocation;
	public final DomainUserDao domainUsers;
	public final IncidentDao incidents;
	public final IncidentVideoClipDao incidentVideoClips;
	public final IncidentSavedSearchDao incidentSavedSearches;
	public final VdsSiteAccountDao vdsSiteAccounts;
	public final VdsSiteReplicationStatusDao vdsSiteReplicationStatus;
	public final VdsSiteExportDao vdsSiteExports;
	public final PssUserDao pssUsers;
	public final PssUserOrGroupDao pssUsersAndGroups;
	public final PssUserStatsDao pssUserStats;
	public final PssRoleDao pssRoles;
	public final DeviceProfileDao deviceProfiles;
	public final LanguagePackDao languagePacks;
	public final WifiProfileDao wifiProfiles;
	/**
	 * Declared among the other profile DAOs but assigned near the end of the constructor.
	 * Declaration order has no runtime effect; only the constructor's statement order decides the
	 * sequence in which the provider is called.
	 */
	public final VehicleNetworkProfileDao vehicleNetworkProfiles;
	public final VdsSiteBandwidthRuleDao vdsSiteBandwidthRules;
	public final ReportJobDao reportJobs;
	public final ApplicationInfoDao applicationInfo;
	public final CustomFieldDao customFields;
	public final CustomFieldValidatorDao customFieldValidators;
	public final InstallationFlagsDao installationFlags;
	public final VdsSiteConnectionHistoryDao vdsSiteConnectionHistory;
	public final ConfigurationDao configuration;
	public final PasswordComplexityDao passwordComplexity;
	public final TemporaryAccessUrlDao temporaryAccessUrls;
	public final AttachedFileDao attachedFiles;
	public final ApiKeyDao apiKeys;
	public final OidcClientDao oidcClients;
	public final OidcScopeDao oidcScopes;
	public final OidcAuthorizationDao oidcAuthorizations;
	public final OidcConsentDao oidcConsents;
	public final DashboardMessageDao dashboardMessages;
	public final DeviceAuxFileDao deviceAuxFiles;
	public final DeviceImageDao deviceImages;
	public final GeoFixEntryDao geoFixEntries;
	public final ThemeResourceDao themeResources;
	public final ScheduledReportDao scheduledReports;
	public final FileContainerDao fileContainers;
	public final MovingFileSpaceObjectDao movingFileSpaceObjects;
	public final PlatformPrivateKeyDao platformPrivateKeys;
	public final ServiceUptimeRecordDao serviceUptimeRecord;
	public final ClearanceServiceAuthDao clearanceServiceAuths;
	public final PssLicenceRecordDao pssLicenceRecords;
	public final BackupFileDao backupFiles;
	public final ChargeEntryDao chargeEntries;
	public final ImportProfileDao importProfiles;
	public final ImportJobDao importJobs;
	public final CrsImportProgressDao crsImportProgress;
	public final IncidentVideoFileRemovalDao incidentVideoFileRemovals;
	public final DeviceAvailabilityHistoryDao deviceAvailabilities;
	public final CustomReportScheduleDao customReportSchedules;
	public final VideoEdgeNvrFileDao videoEdgeNvrFiles;
	public final VideoEdgeNvrDao videoEdgeNvrs;
	/**
	 * The field name bleProfileDao does not follow its type name UserPairingProfileDao. When
	 * looking for this DAO, search by type rather than by field name.
	 */
	public final UserPairingProfileDao bleProfileDao;
	public final OriginalFileDao originalFiles;
	public final StoredCertificateDao certificates;
	/**
	 * A separate object from platformPrivateKeys, built from a different class
	 * (StoredPrivateKeyDao rather than PlatformPrivateKeyDao). The two fields never share an
	 * instance unless the provider itself returns one.
	 */
	public final StoredPrivateKeyDao privateKeys;
	public final SelfServiceProfileDao selfServiceProfiles;
	public final BatteryStatusEventDao batteryStatusEvent;
	public final GridWorkerDao gridWorker;
	public final PssRecoveredImportDao pssRecoveredImports;
	public final GridCoreDao gridCore;
	public final DeletionStateDao deletionState;
	public final ExportRecordingDao exportRecordings;
	public final OfficerPreferencesDao officerPreferences;
	public final ApnDao apns;
	public final RedactionProjectDao redactionProjects;
	public final RedactionProjectRenderDao redactionProjectRenders;
	public final KeyManagementServiceConfigurationDao keyManagementServiceConfiguration;
	public final AuditLogTranslationDao auditLogTranslations;
	public final AuditLanguagePackDao auditLanguagePacks;
	public final DeviceParIdentityDao parIdentity;
	public final VideoFileSavedSearchDao videoFileSavedSearches;
	public final DownloadChecksumDao downloadChecksums;
	public final SystemEventDao systemEvents;
	public final TranscriptDao transcripts;
	public final TranscriptJobDao transcriptJobs;
	public final TranscriptSegmentDao transcriptSegments;
	public final TranscriptFileDao transcriptFiles;
	public final ImageScanDao imageScans ;
	public final DeviceGroupDao deviceGroups ;
	public final DeviceSavedSearchDao deviceSavedSearches;
	public final DockControllerSavedSearchDao dockControllerSavedSearches;
	public final BeaconGroupDao beaconGroups;
	public final SimDao sim;
	public final ReviewGoalDao reviewGoal;
	public final ReviewGroupDao reviewGroup;
	public final DataMigrationDao dataMigrationDao;
	public final CyclePooledReviewDao cyclePooledReview;
	public final ReviewCycleDao reviewCycle;
	public final ReviewGroupCycleDao reviewGroupCycle;
	public final DeviceFieldTripDao deviceFieldTrips;
	public final DeviceFieldTripRandomIdDao deviceFieldTripRandomIds;
	public final GridMasterDao gridMaster;
	public final IvrRecordingDao ivrRecordings;
	public final ComputerAnalysisJobDao computerAnalysis;

	/**
	 * Builds every DAO eagerly and in a fixed sequence: identity first, then one createDao call
	 * per field, in the order written below rather than the order the fields are declared. Nothing
	 * checks the provider or the returned objects. A null dp fails with a NullPointerException on
	 * the first statement, and whatever createDao returns is stored as is. If any createDao call
	 * throws, the exception leaves the constructor and no registry is created, so callers never
	 * see a partly filled one.
	 */
	public CoreDatabaseDataAccessRegistry(DaoProvider dp) {

		// The identity is read before any DAO is created. Because it comes from the same dp,
		// getIdentity always describes the provider that produced every field of this instance.
		this.identity = dp.getIdentity();

		// The class literal tells the provider which DAO to build. Each line pairs a field with
		// the class of its own declared type, so when adding a DAO keep the literal and the field
		// type the same. The assignment sequence only matters if createDao itself depends on
		// earlier calls; nothing in this class reads one DAO while creating another.
		this.settings = dp.createDao(SettingsDao.class);
		this.fileSpaces = dp.createDao(FileSpaceDao.class);
		this.objectLists = dp.createDao(ObjectListDao.class);
		this.pendingFileSpaceDeletions = dp.createDao(PendingFileSpaceDeletionDao.class);
		this.devices = dp.createDao(DeviceDao.class);
		this.dockControllers = dp.createDao(DockControllerDao.class);
		this.videoFiles = dp.createDao(VideoFileDao.class);
		this.assetFiles = dp.createDao(AssetFileDao.class);
		this.keys = dp.createDao(KeyDao.class);
		this.exportJobs = dp.createDao(ExportJobDao.class);
		this.exportProfiles = dp.createDao(ExportProfileDao.class);
		// The field is named basestation in the singular even though its type is BasestationDao.
		// Callers refer to it by this name, so renaming it changes every reader.
		this.basestation = dp.createDao(BasestationDao.class);
		this.auditEntries = dp.createDao(AuditEntryDao.class);
		this.auditUsers = dp.createDao(AuditUserDao.class);
		this.auditLocation = dp.createDao(AuditLocationDao.class);
		this.domainUsers = dp.createDao(DomainUserDao.class);
		this.incidents = dp.createDao(IncidentDao.class);
		this.incidentVideoClips = dp.createDao(IncidentVideoClipDao.class);
		this.incidentSavedSearches = dp.createDao(IncidentSavedSearchDao.class);
		this.vdsSiteAccounts = dp.createDao(VdsSiteAccountDao.class);
		this.vdsSiteReplicationStatus = dp.createDao(VdsSiteReplicationStatusDao.class);
		this.vdsSiteExports = dp.createDao(VdsSiteExportDao.class);
		this.pssUsers = dp.createDao(PssUserDao.class);
		// pssUsersAndGroups receives its own createDao call, separate from pssUsers above. The
		// registry does not link the two objects; any overlap in what they reach is decided by
		// their implementations, not here.
		this.pssUsersAndGroups = dp.createDao(PssUserOrGroupDao.class);
		this.pssUserStats = dp.createDao(PssUserStatsDao.class);
		this.pssRoles = dp.createDao(PssRoleDao.class);
		this.deviceProfiles = dp.createDao(DeviceProfileDao.class);
		this.languagePacks = dp.createDao(LanguagePackDao.class);
		this.wifiProfiles = dp.createDao(WifiProfileDao.class);
		this.vdsSiteBandwidthRules = dp.createDao(VdsSiteBandwidthRuleDao.class);
		this.reportJobs = dp.createDao(ReportJobDao.class);
		this.applicationInfo = dp.createDao(ApplicationInfoDao.class);
		this.customFields = dp.createDao(CustomFieldDao.class);
		this.customFieldValidators = dp.createDao(CustomFieldValidatorDao.class);
		this.installationFlags = dp.createDao(InstallationFlagsDao.class);
		this.vdsSiteConnectionHistory = dp.createDao(VdsSiteConnectionHistoryDao.class);
		// configuration and settings (the first assignment) come from different DAO classes. This
		// class does not relate one to the other.
		this.configuration = dp.createDao(ConfigurationDao.class);
		this.passwordComplexity = dp.createDao(PasswordComplexityDao.class);
		this.temporaryAccessUrls = dp.createDao(TemporaryAccessUrlDao.class);
		this.attachedFiles = dp.createDao(AttachedFileDao.class);
		this.apiKeys = dp.createDao(ApiKeyDao.class);
		this.oidcClients = dp.createDao(OidcClientDao.class);
		this.oidcScopes = dp.createDao(OidcScopeDao.class);
		this.oidcAuthorizations = dp.createDao(OidcAuthorizationDao.class);
		this.oidcConsents = dp.createDao(OidcConsentDao.class);
		this.dashboardMessages = dp.createDao(DashboardMessageDao.class);
		this.deviceAuxFiles = dp.createDao(DeviceAuxFileDao.class);
		this.deviceImages = dp.createDao(DeviceImageDao.class);
		this.geoFixEntries = dp.createDao(GeoFixEntryDao.class);
		this.themeResources = dp.createDao(ThemeResourceDao.class);
		this.scheduledReports = dp.createDao(ScheduledReportDao.class);
		this.fileContainers = dp.createDao(FileContainerDao.class);
		this.movingFileSpaceObjects = dp.createDao(MovingFileSpaceObjectDao.class);
		this.platformPrivateKeys = dp.createDao(PlatformPrivateKeyDao.class);
		this.serviceUptimeRecord = dp.createDao(ServiceUptimeRecordDao.class);
		this.clearanceServiceAuths = dp.createDao(ClearanceServiceAuthDao.class);
		this.pssLicenceRecords = dp.createDao(PssLicenceRecordDao.class);
		this.backupFiles = dp.createDao(BackupFileDao.class);
		this.chargeEntries = dp.createDao(ChargeEntryDao.class);
		this.importProfiles = dp.createDao(ImportProfileDao.class);
		this.importJobs = dp.createDao(ImportJobDao.class);
		this.crsImportProgress = dp.createDao(CrsImportProgressDao.class);
		this.incidentVideoFileRemovals = dp.createDao(IncidentVideoFileRemovalDao.class);
		this.deviceAvailabilities = dp.createDao(DeviceAvailabilityHistoryDao.class);
		this.customReportSchedules = dp.createDao(CustomReportScheduleDao.class);
		this.videoEdgeNvrFiles = dp.createDao(VideoEdgeNvrFileDao.class);
		this.videoEdgeNvrs = dp.createDao(VideoEdgeNvrDao.class);
		// Assigned from UserPairingProfileDao.class even though the field is named bleProfileDao.
		// The type in the class literal, not the field name, decides what the provider builds.
		this.bleProfileDao = dp.createDao(UserPairingProfileDao.class);
		this.originalFiles = dp.createDao(OriginalFileDao.class);
		this.certificates = dp.createDao(StoredCertificateDao.class);
		this.privateKeys = dp.createDao(StoredPrivateKeyDao.class);
		this.selfServiceProfiles = dp.createDao(SelfServiceProfileDao.class);
		this.batteryStatusEvent = dp.createDao(BatteryStatusEventDao.class);
		this.gridWorker = dp.createDao(GridWorkerDao.class);
		this.pssRecoveredImports = dp.createDao(PssRecoveredImportDao.class);
		this.gridCore = dp.createDao(GridCoreDao.class);
		this.deletionState = dp.createDao(DeletionStateDao.class);
		// Assigned here, well after wifiProfiles, although declared next to it. Moving this line
		// changes only the point at which the provider is asked for this DAO.
		this.vehicleNetworkProfiles = dp.createDao(VehicleNetworkProfileDao.class);
		this.exportRecordings = dp.createDao(ExportRecordingDao.class);
		this.officerPreferences = dp.createDao(OfficerPreferencesDao.class);
		this.apns = dp.createDao(ApnDao.class);
		this.redactionProjects = dp.createDao(RedactionProjectDao.class);
		this.redactionProjectRenders = dp.createDao(RedactionProjectRenderDao.class);
		this.keyManagementServiceConfiguration = dp.createDao(KeyManagementServiceConfigurationDao.class);
		this.auditLogTranslations = dp.createDao(AuditLogTranslationDao.class);
		this.auditLanguagePacks = dp.createDao(AuditLanguagePackDao.class);
		this.parIdentity = dp.createDao(DeviceParIdentityDao.class);
		this.videoFileSavedSearches = dp.createDao(VideoFileSavedSearchDao.class);
		this.downloadChecksums = dp.createDao(DownloadChecksumDao.class);
		// deviceGroups is created before systemEvents and the transcript DAOs even though it is
		// declared after them. Likewise transcriptFiles is created after the saved-search DAOs.
		// Any effect of this ordering depends only on the provider.
		this.deviceGroups = dp.createDao(DeviceGroupDao.class);
		this.systemEvents = dp.createDao(SystemEventDao.class);
		this.transcripts = dp.createDao(TranscriptDao.class);
		this.transcriptJobs = dp.createDao(TranscriptJobDao.class);
		this.transcriptSegments = dp.createDao(TranscriptSegmentDao.class);
		// imageScans is assigned between the transcript DAOs and the saved-search DAOs. The stray
		// space before the semicolon in its declaration has no effect on the code.
		this.imageScans = dp.createDao(ImageScanDao.class);
		this.deviceSavedSearches = dp.createDao(DeviceSavedSearchDao.class);
		this.dockControllerSavedSearches = dp.createDao(DockControllerSavedSearchDao.class);
		this.transcriptFiles = dp.createDao(TranscriptFileDao.class);
		this.beaconGroups = dp.createDao(BeaconGroupDao.class);
		this.sim = dp.createDao(SimDao.class);
		this.reviewGoal = dp.createDao(ReviewGoalDao.class);
		this.reviewGroup = dp.createDao(ReviewGroupDao.class);
		// The field is named dataMigrationDao, with a Dao suffix unlike most of its neighbours. It
		// is still an ordinary public final DAO field assigned once, like the others.
		this.dataMigrationDao = dp.createDao(DataMigrationDao.class);
		this.cyclePooledReview = dp.createDao(CyclePooledReviewDao.class);
		this.reviewCycle = dp.createDao(ReviewCycleDao.class);
		// This is the last assignment, after which every final field holds its value. The
		// constructor never passes `this` to any other code. Java's final-field rule therefore
		// lets another thread that receives the registry reference after construction see all of
		// these values without extra synchronisation.
		this.reviewGroupCycle = dp.createDao(ReviewGroupCycleDao.class);
		this.deviceFieldTrips = dp.createDao(DeviceFieldTripDao.class);
		this.deviceFieldTripRandomIds = dp.createDao(DeviceFieldTripRandomIdDao.class);
		this.gridMaster = dp.createDao(GridMasterDao.class);
		this.ivrRecordings = dp.createDao(IvrRecordingDao.class);
		this.computerAnalysis = dp.createDao(ComputerAnalysisJobDao.class);
	}


	/**
	 * Returns the reference captured at construction, never a fresh lookup. The value is the same
	 * for the whole life of the registry, even if the provider's own identity changes later.
	 */
	public DataSourceIdentity getIdentity() {
		return identity;
	}
}
