/*
 * Declares the entry point through which callers reach the server's logic: many members hand back
 * a component object, and the rest act directly on shared server state. Replicated metadata moves
 * in pairs: a processAll method feeds entries from a start version number, through a
 * MetadataBuilder, to a QueryResultProcessor and returns nothing, and an import method takes a
 * batch together with a MetadataImportCache. File space follows a reserve, use and unreserve cycle
 * on the objects that the reserve calls return. File store access comes in unsafe, locked and
 * exclusive forms, and lock calls work on a set of Lockable keys held by a LockOwner.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.authentication.saml.SamlLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccaware.CCAwareLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.event.SystemEventLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.MovingObjectAllocatedInOwnFilespaceException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.imageanalysis.ImageAnalysisLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.iris.IrisLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.msiportal.MsiPortalLogic;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.logic.pendoanalytics.PendoAnalyticsLogic;
import com.albenex.pss.manager.logic.platform.PlatformLogic;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.vma.VmaLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadataKey;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.deletion.FileDeletionFailure;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.micrometer.TraceRecorder;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.PssLog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The server's logic as its callers see it: the logic components, audit logging, logins and
 * sessions, file space and locks, settings and the server's lifecycle. LogicImpl implements it;
 * the DbLogic methods are the ones that run in a database context of their own.
 */
public interface Logic extends DbLogic {
    /**
     * Accessors like this one take no arguments and return a component. A feature's own operations
     * are called on the returned object and are not repeated on this interface.
     */
    DeviceLogic deviceLogic();

    GridLogic gridLogic();

    DockControllerLogic dockControllerLogic();

    ReplicationLogic replicationLogic();

    FileStorageLogic fileStorageLogic();

    ExportLogic exportLogic();

    BoxExportLogic boxExportLogic();

    IncidentLogic incidentLogic();

    CRSLogic crsLogic();

    RfidLogic rfidLogic();

    VdsLogic vdsLogic();

    VdsIncidentLogic vdsIncidentLogic();

    PlatformLogic platformLogic();

    EvacuationLogic evacuationLogic();

    VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic();

    ThemeResourceLogic themeResourceLogic();

    UserAndGroupLogic userAndGroupLogic();

    PasswordComplexityLogic passwordComplexityLogic();

    RoleLogic roleLogic();

    ReservationLogicHelper reservationHelper();

    UserRelationsLogic userRelationsLogic();

    /**
     * The returned set is the one that addServerListener and removeServerListener act on. To
     * unregister, pass removeServerListener the same object that was added.
     */
    PssServerListenerSet getServerListeners();

    void addServerListener(PssServerListener listener);

    void removeServerListener(PssServerListener listener);

    UiBundle.Accessor getServerBundle();

    /**
     * Takes no arguments, so what is reloaded is up to the implementation. Callers that kept an
     * accessor from getServerBundle before the refresh still hold that earlier object.
     */
    void refreshServerBundle();

    StreamingLogic streamingLogic();

    NotificationLogic notificationLogic();

    SystemHealthCheckLogic systemHealthCheckLogic();

    EphemeralAccessUrlStore ephemeralAccessUrlStore();

    TwoFactorAuthenticationLogic twoFactorAuthenticationLogic();

    AuditLogic auditLogic();

    VideoEdgeNvrLogic videoEdgeNvrLogic();

    IvrLogic ivrLogic();

    ClearanceLogic clearanceLogic();

    CustomFieldsLogic customFieldsLogic();

    OnvifLogic onvifLogic();

    CCVaultLogic ccVaultLogic();

    CompanionAppLogic companionAppLogic();

    CertificateLogic certificateLogic();

    ShareableKeyLogic shareableKeyLogic();

    SelfServiceLogic selfServiceLogic();

    SettingsLogic settingsLogic();

    UserImportLogic userImportLogic();

    MapsLogic mapsLogic();

    IrisLogic irisLogic();

    RecordingExportLogic recordingExportLogic();

    CCAwareLogic ccAwareLogic();

    BackupsLogic backupsLogic();

    FIPSProxyLogic fipsProxyLogic();

    TimeZoneLogic timeZoneLogic();

    ApnLogic apnLogic();

    CalipsaRedactionLogic calipsaRedactionLogic();

    UsbTransferLogic usbTransferLogic();

    CryptshareLogic cryptshareLogic();

    AurorLogic aurorLogic();

    EvidenceComLogic evidenceComLogic();

    JustizboxLogic justizboxLogic();

    CustomFieldValidationLogic customFieldValidationLogic();

    DeviceParLogic deviceParLogic();

    AttachmentUploadLogic attachmentUploadLogic();

    WatermarkLogic watermarkLogic();

    ConnectionInfoService connectionInfoService();

    SteganographyLogic steganographyLogic();

    KmsLogic keyManagementServiceLogic();

    PendoAnalyticsLogic pendoAnalyticsLogic();

    MsiPortalLogic msiPortalLogic();

    FeedsLogic feedsLogic();

    DownloadLogic downloadLogic();

    SystemEventLogic systemEventLogic();

    TranscriptionsLogic transcriptionsLogic();

    ImageAnalysisLogic imageAnalysisLogic();

    boolean isFetchSiteSecretUseful();

    File getDefaultFileSpaceParentDir();

    boolean isFileSpaceAccessibleToThisServer(FileSpace fs);

    LicenceLogic licenceLogic();

    LocaleLogic localeLogic();

    String getSchemaFingerprint();

    File getAppTempDir();

    File getTempExportDir();

    /**
     * This is the only temp-directory getter here that declares IOException (the app, export, VDS
     * export and Wi-Fi ones do not), so callers must handle a failure to provide the directory.
     */
    File getDownloadTempDir() throws IOException;

    File getVdsExportTempDir();

    WifiProfile getDefaultWifiProfile();

    /**
     * Like the other changes here that take an AuditSession, the caller passes the session on
     * whose behalf the default profile is replaced.
     */
    void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession);

    VehicleNetworkProfile getDefaultVehicleNetworkProfile();

    void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession);

    void quit();

    Set<PssServerSessionImpl> getClientSessions();

    /**
     * Unlike the batch imports, this one handles a single metadata object and returns the
     * resulting Basestation. It still takes the shared MetadataImportCache.
     */
    Basestation importBasestationMetadata(BasestationMetadata metadata, MetadataImportCache importCache);

    DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String fileName, Date lastModifiedTime);

    /**
     * The recover methods all take the FileSpace in which the item was found. The file variants
     * return their record and take a primitive size, while recoverExportDir and recoverReportDir
     * return nothing and take a boxed Long size that can be null.
     */
    DeviceFile recoverDeviceFile(FileSpace fileSpace, Device device, String fileName, Date lastModified, long size);

    void recoverExportDir(FileSpace fileSpace, ExportJob export, Long size);

    void recoverReportDir(FileSpace fileSpace, ReportJob report, Long size);

    BackupFile recoverBackupFile(FileSpace fileSpace, String fileName, Date lastModified, long size);

    DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile inputFile, long finalFileSize);

    void log(AuditEntry entry);

    /**
     * The short form takes only the entry. This form adds the translations to store with the entry
     * and a flag that says whether metadata replication is triggered for it.
     */
    void log(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication);

    void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> entries);

    /**
     * Matching entries go to the resultProcessor instead of being returned. The two dates bound
     * the search, and ignoredEventTypes lists the event types to leave out.
     */
    void findAuditReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEventTypes, QueryResultProcessor<AuditEntry> resultProcessor);

    /**
     * Each processAll method has this shape: a start version, a MetadataBuilder and a processor
     * that receives the items, with no return value. Only the officer-preferences variant takes
     * its version boxed.
     */
    void processAllAuditEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor);

    /**
     * Every import method on this interface accepts a MetadataImportCache, so a caller importing a
     * mixed batch can pass one cache to all of them.
     */
    void importAuditEntryMetadata(List<AuditEntryMetadata> logEntryMetadata, MetadataImportCache importCache);

    AuditUser importAuditUser(AuditUserMetadata userMetadata, MetadataImportCache importCache);

    /**
     * Besides the shared cache, this import takes the Basestation the location metadata came from.
     */
    AuditLocation importAuditLocation(AuditLocationMetadata locationMetadata, Basestation fromBasestation, MetadataImportCache importCache);

    void processAllChargeEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor);

    void importChargeEntryMetadata(List<ChargeEntryMetadata> chargeEntryMetadata, MetadataImportCache importCache);

    void processAllUserPairingMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<UserPairingProfileMetadata> processor);

    void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> userPairingProfileMetadata, MetadataImportCache importCache);

    /**
     * Takes a boxed Long start version where its siblings take long, so null can reach the
     * implementation through this method alone.
     */
    void processAllOfficerPreferencesMetadata(Long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<OfficerPreferencesMetadata> processor);

    /**
     * Takes an ArrayList where the other imports take a List, so a caller holding another List
     * type must copy it first.
     */
    void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries, MetadataImportCache importCache);

    SettingsController getSettings();

    /**
     * The caller must already hold a SettingsController.FileSpaceUpdateLock. No checked exception
     * is declared, and the outcome comes back as a SettingsUpdateReport.
     */
    SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock lockedSettings, FileSpace updatedFileSpace, AuditSession auditSession);

    void fireConfigurationChanged(ConfigChangeInfo changes);

    void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report);

    /**
     * allowBasestationClear is decided by the caller on each call, together with the audit session
     * for the change.
     */
    void updateVdsSite(VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear, AuditSession auditSession);

    void fileSpaceUpgraded(FileSpace fs);

    InitSettings getInitSettings();

    Site getSite();

    boolean hasDefaultFileSpaceEncryption();

    /**
     * Failures come back as a list of FileDeletionFailure and not as an exception, so callers must
     * inspect the result. preserveData is chosen per call.
     */
    List<FileDeletionFailure> deleteDeviceFiles(Collection<? extends DeviceFile> videoFiles, AuditSession auditSession, boolean preserveData);

    void applyDeletionPolicy(AuditSession auditSession);

    /**
     * Returns a DeletionThreadFailWarning and takes the DeletionPolicy explicitly, where
     * applyDeletionPolicy takes only the audit session.
     */
    DeletionThreadFailWarning cleanupUnusedAttachments(DeletionPolicy policy, AuditSession auditSession);

    void addAttachedFilePurgeTask();

    void processAllGeoLocationEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor);

    void importGeoLocationEntryMetadata(List<GeoFixEntryMetadata> geoLocationEntryMetadata, MetadataImportCache importCache);

    void bandwidthRuleUpdated(VdsSiteBandwidthRule newRule, AuditSession auditSession);

    boolean hasLiveDownloads();

    DownloadManager getDownloadManager();

    /**
     * Takes the concrete DownloadImpl and returns a VideoFile, so callers of this method depend on
     * the download implementation class.
     */
    VideoFile downloadCompleted(DownloadImpl download);

    PssUserOrGroup importDeviceOperatorMetadata(DeviceOperatorMetadata metadata, MetadataImportCache importCache);

    long getServiceUptime();

    /**
     * Each of the three updateIncident overloads adds one parameter to the one before: first
     * clonedFromClipMap, then clipAssociations. All of them return the Incident and take a
     * permission checker, the device and the set of automatic shares.
     */
    Incident updateIncident(Incident newIncident, Incident clonedFrom, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares);

    Incident updateIncident(Incident newIncident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares);

    Incident updateIncident(Incident newIncident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares, List<CalipsaRedactionLogic.ClipToRenderMapping> clipAssociations);

    /**
     * The caller supplies the footage auto-fetch mode and the VDS site account that the incidents
     * came from, together with the shared import cache.
     */
    void importIncidentMetadata(List<IncidentMetadata> incidentMetadata, MetadataImportCache importCache, Settings.AutoFetchFootageMode autoFetchFootageMode, VdsSiteAccount vdsSiteAccount);

    /**
     * The reserve methods return the reserved object and declare FilesystemFull and
     * FileStoreUnavailableException, so callers must handle both. finalizeExportJobSpace and
     * unreserveExportJobFileSpace are the export job's other space calls.
     */
    ExportJob reserveSpaceForExportJob(ExportJob job, long maxBytesUsedEstimate) throws FilesystemFull, FileStoreUnavailableException;

    void finalizeExportJobSpace(ExportJob job, long spaceConsumed);

    AttachedFile reserveSpaceForAttachment(AttachedFile attachment, long attachmentSize) throws FilesystemFull, FileStoreUnavailableException;

    /**
     * Takes both the source and the destination file space. It also declares
     * MovingObjectAllocatedInOwnFilespaceException on top of the usual reserve failures, and its
     * release is unreserveAndDeleteMovingFileSpaceObject.
     */
    MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject evacuated, long size, FileSpace srcFileSpace, FileSpace destFileSpace) throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException;

    void unreserveSpaceForAttachment(AttachedFile attachment);

    void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject fsObj);

    void attachmentUploaded(AttachedFile attachment);

    /**
     * A check that declares no exceptions. Nothing ties it to a later reserveSpaceForAttachment,
     * and that call can still throw FilesystemFull.
     */
    boolean isSpaceAvailableForAttachment(AttachedFile attachment, long size);

    long getUsedOrReservedBytes(FileSpace fileSpace);

    boolean validateServerSessionAuthenticationToken(String authenticationToken);

    boolean havePermission(PssSubject subject, PssPermission permission);

    AppMonitor getAppMonitor();

    void addWarning(Warning warning);

    void clearWarning(Warning warning);

    <T extends Warning> List<T> getWarnings(Class<T> warningClass);

    List<RemoteWarning> getWarnings(VdsSiteAccount vdsSiteAccount);

    /**
     * Clears by site account, in contrast to clearWarning, which takes a single Warning.
     */
    void clearWarnings(VdsSiteAccount vdsSiteAccount);

    void importWarningMetadata(List<RemoteWarningMetadata> pendingWarnings, VdsSiteAccount vdsSiteAccount, MetadataImportCache importCache);

    List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted);

    /**
     * All three login methods return AuthenticateResult and declare PssLoginException. They differ
     * in how the identity arrives: credentials with realm settings, a single sign-on response, or
     * a client-certificate name with the user already resolved.
     */
    AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, RealmSettings realmSettings, String machineName, PssPermission permission, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException;

    AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto windowsIdentity, String machineName, PssPermission permission, boolean userAgreementConfirmed, boolean created, RealmSettings realmSettings, String requestedUrl, String loginUrlCode, boolean nameMapsToAuthenticationId, String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException;

    AuthenticateResult loginClientCertificateUser(String originalName, String machineName, String usedName, PssUserOrGroup user, PssPermission permission, boolean userAgreementConfirmed, boolean created, String requestedUrl) throws PssLoginException;

    /**
     * Two overloads build the audit user, one from a local user and domain user and one from
     * replicated AuditUserMetadata.
     */
    AuditUser getAuditEntryUser(PssUserOrGroup pssUser, DomainUser domainUser);

    AuditUser getAuditEntryUser(AuditUserMetadata userMetadata);

    /**
     * Besides the session metadata, the caller passes the originating site controller and a
     * fromCentre flag.
     */
    AuditSession getAuditSession(AuditSessionMetadata sessionMetadata, VdsSiteController fromSite, boolean fromCentre);

    /**
     * Returns a PasswordValidationReport and declares no exception. skipMinPasswordAgeCheck lets a
     * caller bypass the minimum-age rule on each call.
     */
    PasswordValidationReport validatePasswordForCredentials(Credentials credentials, boolean skipMinPasswordAgeCheck, UiBundle.Accessor uiBundle);

    void userLoggingOff(AuditSession auditSession);

    long getLatestDiscoverySequenceNumberSent();

    TrustAnchorsManager getTrustAnchorManager(StoredCertificateType storedCertificateType);

    VmaLogic vmaLogic();

    void updateVdsSiteExport(VdsSiteExport siteExport);

    VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession, VdsSiteAccount siteAccount, boolean incremental);

    /**
     * Declares FootageFetchException, unlike the metadata variant. retryIfFailed and
     * autoFetchIfRequiredForIncident are passed through on each call.
     */
    VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession, VideoFile videoFile, boolean retryIfFailed, Incident autoFetchIfRequiredForIncident) throws FootageFetchException;

    /**
     * Cancel and retry report their outcome as a boolean and not as an exception.
     */
    boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession);

    boolean retryVdsSiteExport(VdsSiteExport export, AuditSession auditSession);

    VdsClient getVdsClient();

    boolean isShuttingDown();

    WebServerController getWebServerController();

    void addLongTask(Runnable task);

    /**
     * Returns a ScheduledFuture, so the caller can cancel the delayed task. addLongTask returns
     * nothing, so a task queued that way cannot be cancelled through this interface.
     */
    ScheduledFuture<?> scheduleLongTask(Runnable r, long time, TimeUnit unit);

    ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType);

    void restart();

    /**
     * One overload writes a named database to a given file and reports success as a boolean. The
     * other declares IOException and returns a ServiceResource, optionally gzip-compressed.
     */
    boolean exportDatabase(File file, String dbName);

    ServiceResource exportDatabase(boolean useGzip) throws IOException;

    ServiceResource.ServiceFileResource createServiceResource(String name, File file) throws IOException;

    File getServiceResourceFile(ServiceResource resource) throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource;

    /**
     * offset and length are int, so a single chunk read addresses positions only up to
     * Integer.MAX_VALUE.
     */
    ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length);

    /**
     * Declares three failures: an unknown resource, an unsupported resource and an I/O error.
     */
    void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk chunk) throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException;

    void deleteServiceResource(ServiceResource resource, boolean deleteFile) throws ServiceResource.UnsupportedServiceResource;

    /**
     * isNew and mayHaveNewPath are passed by the caller. The result comes back as a
     * FileSpaceValidationResult and not as an exception.
     */
    FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNew, boolean mayHaveNewPath);

    void checkBrokenFileSpaces();

    void setServerFilespaceState(ServerFilespaceState filespaceState);

    boolean isServerFrozen();

    /**
     * Where isServerFrozen answers with a boolean, this method signals the same state by throwing
     * FileStoreUnavailableException.
     */
    void checkNotFrozen() throws FileStoreUnavailableException;

    /**
     * renewLock and tryLock share one signature. expire and deleted are boxed, so either can be
     * null, and isReadLock selects the lock kind.
     */
    void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException;

    void tryLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException;

    /**
     * Unlock takes the owner expected to hold the locks and the lock kind, with no expiry, and
     * declares UnableToUnlockException.
     */
    void tryUnlock(Set<Lockable> lockKeys, LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException;

    /**
     * Drops every lock of one owner at once, without naming keys.
     */
    void removeLocks(LockOwner owner);

    Timer getSystemEventTimer();

    DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge) throws FileStoreUnavailableException, FilesystemFull, FileDeletedException;

    /**
     * This overload adds the destination file space. Both overloads declare FileDeletedException
     * on top of the usual reserve failures.
     */
    DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge, FileSpace destFileSpace) throws FileStoreUnavailableException, FilesystemFull, FileDeletedException;

    /**
     * Declares FilesystemFull and FileDeletedException but not FileStoreUnavailableException.
     */
    void increaseSpaceForDeviceFile(DeviceFile deviceFile, long bytes) throws FilesystemFull, FileDeletedException;

    DeviceFile unreserveDeviceFileSpace(DeviceFile deviceFile);

    void unreserveExportJobFileSpace(ExportJob job);

    /**
     * Takes the new allocation size as a boxed Long, so null can be passed.
     */
    void swapAllocations(FileSpaceObject srcObj, MovingFileSpaceObject destAlloc, Long updatedAllocationSize);

    long[] getStorageUse();

    LockedFileStoreFile getLockedExportOutputFile(ExportJob job) throws FileStoreLockException;

    /**
     * The unsafe getters declare no exception. The locked and exclusive ones declare
     * FileStoreLockException, and their withRetry overloads let the caller choose whether to
     * retry.
     */
    FileStoreDir getFileStoreDirUnsafe(FileSpaceObject obj);

    LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj) throws FileStoreLockException;

    LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException;

    ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject obj) throws FileStoreLockException;

    FileStoreFile getFileStoreFileUnsafe(FileSpaceObject obj);

    LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj) throws FileStoreLockException;

    LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException;

    ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject obj) throws FileStoreLockException;

    FileStoreFileRefResolver getFileStoreFileRefResolver();

    /**
     * Keyed by a file space id and not a FileSpace object, and it can fail with
     * FileStoreUnavailableException.
     */
    File getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException;

    CodecManager getCodecManager();

    MediaResourceStore getMediaResourceStore();

    PssHibernateThreadContext getReadOnlyContext();

    PssHibernateThreadContext getContext();

    /**
     * Unlike the other context getters, this one takes a joinable flag that the caller decides on.
     */
    PssHibernateThreadContext getOuterContext(boolean joinable);

    AuditHibernateThreadContext getAuditReadOnlyContext();

    int getNewRandomIdForFieldTrip();

    /**
     * Takes the device together with a PendingOperatorAssignment and returns the new
     * DeviceFieldTrip.
     */
    DeviceFieldTrip addDeviceFieldTrip(Device device, PendingOperatorAssignment pendingAssignment);

    void mergeDeviceFieldTrip(Device device, DeviceFieldTripMetadata metadata, MetadataImportCache importCache);

    /**
     * Takes a set of keys and returns a list of them, holding only those that match.
     */
    List<DeviceFieldTripMetadataKey> findMatchingDeviceFieldTripMetadataKeys(Set<DeviceFieldTripMetadataKey> fieldTrips);

    /**
     * Declares InterruptedException, so it can block. A caller that catches it should restore the
     * thread's interrupt flag.
     */
    void purgeDeletionThread() throws InterruptedException;

    /**
     * Pair each suspension with a call to unsuspendEarlyPurge.
     */
    void suspendEarlyPurge();

    void unsuspendEarlyPurge();

    void requestEarlyPurge();

    void resetDeviceDiscovery(boolean deviceDiscoveryEnabled);

    AuditFilterUser findAuditFilterUserByUsername(String username);

    Discovery getDiscovery();

    LiveStatsTracker getLiveStatsTracker();

    GenetecGateway getGenetecGateway();

    PlayQuality getDefaultPlayQuality(String addr);

    boolean productionMode();

    boolean isUsingExternalDatabase();

    /**
     * Returns an InitialSetupMode, whose two values are ADMIN_USER and NOT_PRIMARY_SERVER. The
     * enum has no value meaning that setup is done.
     */
    InitialSetupMode getInitialSetupRequired();

    /**
     * useSsl, certificate and secureProtocolPolicy are the same kinds of value a
     * ListenAddressConfig holds. Sizes are given per file space category, and failures come as
     * InitFileSpaceError.
     */
    void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation, Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes, boolean useSsl, VdsCertificate certificate, SecureProtocolPolicy secureProtocolPolicy) throws InitFileSpaceError;

    void initialSetupCompleteForCCVault();

    /**
     * Takes a connection string, a managed-database flag and the DatabaseType, and declares
     * IOException.
     */
    void setupInitialSystemForDatabaseServer(String connectionString, boolean managedDb, DatabaseType databaseType) throws IOException;

    PssUserOrGroup findOrCreateUnknownUser();

    /**
     * Applies the in-car login settings: keeps them for sticky login, resolves the default user
     * by name and, when sticky login is off, drops the sticky login user.
     */
    void setupStickyAndDefaultUsers(IvrBehaviourConfigDto.IvrLoginConfigDto loginConfig);

    /** The in-car default user, or null when none is configured or the name is unknown. */
    PssUserOrGroup getDefaultUser();

    /** The user logged in with sticky login on the in-car recorder, or null. */
    PssUserOrGroup getStickyLoginUser();

    /**
     * True when sticky login is on and the address is in the sticky subnet (the recorder's own
     * address when the settings name none): the recorder's local pages.
     */
    boolean isStickyLoginAddress(String address);

    /**
     * Makes the user (null for none) the sticky login user; the sessions logged in automatically
     * for the one before end.
     */
    void setStickyLoginUser(PssUserOrGroup user);

    ImportLogic importLogic();

    void updateAssetAfterImport(DeviceFile deviceFile, long finalFileSize);

    TvmLogic tvmLogic();

    OAuth2Logic oAuth2Logic();

    SamlLogic samlLogic();

    TempFileAccessLogic tempFileAccessLogic();

    File getWifiTempDir();

    /**
     * Returns the ImportTemp, like the other reserve calls, and unreserveImportTempFileSpace is
     * its matching release.
     */
    ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long bytes) throws FileStoreUnavailableException, FilesystemFull;

    ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp);

    KeyEncryptor getKeyEncryptor();

    DependencyResolver dependencyResolver();

    ThreadLocker threadLocker();

    /**
     * Takes the trace name as a String and returns a recorder for it.
     */
    TraceRecorder traceRecorder(String trace);
}
