/*
 * Holds the user interface strings and gives out per-locale accessors that look strings up, apply
 * overrides from the settings file, format dates and write strings out as YAML. getAccessor turns
 * a locale name into a usable one, falling back to "en", and caches one AccessorImpl per resulting
 * name in a concurrent map. Each accessor checks the shared override map before it reads its
 * bundle chain through the ResourceAccessorImpl base. loadOverrideKeys and setLanguagePacks
 * replace that shared state and then clear both the ResourceBundle cache and the accessor cache,
 * so accessors and their entity tags are rebuilt on next use. FACTORY supplies the empty UiBundles
 * and the key names and fallback strings that the special test locales are built from.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;

import jakarta.ws.rs.core.EntityTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The bundle of user interface strings. Strings are read from YAML files named
 * UiBundle_&lt;locale&gt;.yaml beside this class (the root file UiBundle.yaml declares the
 * fallback locale "en"), or from uploaded language packs. Keys used by the server are the
 * {@link Key} constants; the same files hold the web UI strings ("web_" prefix), Angular strings
 * ("ng_") and login reasons ("login_"). {@link #getAccessor(String)} gives the strings of one
 * locale.
 */
public class UiBundle extends MapResourceBundle<String> {

    /**
     * The fully qualified class name, passed to every AccessorImpl as the base name of the bundle
     * chain it reads.
     */
    public static final String BUNDLE_NAME = UiBundle.class.getName();
    /** The locale that the root bundle holds. */
    public static final String FALLBACK_LOCALE_NAME = "en";
    /** Locales whose YAML ships with the server. */
    private static final List<String> BUILT_IN_LOCALE_NAMES = List.of(FALLBACK_LOCALE_NAME);

    /**
     * Keys starting with "web_" are web UI strings. withPrefix strips the prefix for getWebKeys,
     * and getSourceYaml drops them from the bundle and writes in the caller's web strings under
     * this prefix instead.
     */
    public static final String WEB_PREFIX = "web_";
    /**
     * Angular strings use the same handling as the web prefix: stripped by getNgKeys, and replaced
     * in getSourceYaml by the given Angular strings.
     */
    public static final String NG_PREFIX = "ng_";
    /**
     * Login reasons are only stripped for getLoginKeys. getSourceYaml does not filter this prefix,
     * so login strings are exported as they are stored.
     */
    public static final String LOGIN_PREFIX = "login_";

    /** Keys of the server's strings. */
    public enum Key {
        /**
         * Each constant's name() is the key looked up in the YAML and in the override map, so
         * renaming a constant changes which string it reads. FACTORY.getKeyNames lists the
         * constants first, in declaration order.
         */
        AssetImportErrorArchivePathNotSet,
        AssetImportErrorConfigurationProblem,
        AssetImportErrorCreatingTempDir,
        AssetImportErrorDuplicateFile,
        AssetImportErrorFailedToReserveSpace,
        AssetImportErrorFileUpload,
        AssetImportErrorSourceDirNotValid,
        AssetImportErrorUnspecifiedFile,
        AuditCreateNewSite,
        AuditCreateNewUserOrGroup,
        AuditReinstateUserOrGroup,
        AuditUpdateSite,
        AuditUpdateUserOrGroup,
        BackupThreadFailWarningDescription,
        BackupThreadFailWarningProblemFileDescription,
        BackupThreadFailWarningTitle,
        CCVaultSyncSystemWarningConfig,
        CCVaultSyncSystemWarningDescription,
        CCVaultSyncSystemWarningFirmware,
        CCVaultSyncSystemWarningTags,
        CCVaultSyncSystemWarningTitle,
        CCVaultUploadSystemWarningRecordingsDescription,
        CCVaultUploadSystemWarningTitle,
        CentralProxyName,
        CompAnalysisStartupFailWarningAWSDescription,
        CompAnalysisStartupFailWarningAWSTitle,
        ComplianceBulkImportRowNumber,
        ComplianceReportsRecordingReviewDownloadFileName,
        ConsoleMenuAuditLog,
        ConsoleMenuExportLogs,
        ConsoleMenuSettings,
        ConsoleMenuTools,
        ConsoleMenuTraceFile,
        CopyrightNotice,
        CrsWarningDescription,
        CrsWarningTitle,
        CryptoKeyUnavailableWarningDescription,
        CryptoKeyUnavailableWarningInvalid,
        CryptoKeyUnavailableWarningMissing,
        CryptoKeyUnavailableWarningTitle,
        CryptoKeyUnavailableWarningUnknownPath,
        DatabaseConfigurationWarningConnectionString,
        DatabaseConfigurationWarningTitle,
        DefaultM500EOverlay,
        DefaultM500Overlay,
        DefaultSvxOverlay,
        DefaultV700Overlay,
        DeletionPolicyChangeSummaryImmediate,
        DeletionPolicyDeletionDateExplanationAlreadyDeleted,
        DeletionPolicyDeletionDateExplanationAwaitingExport,
        DeletionPolicyDeletionDateExplanationBookmark,
        DeletionPolicyDeletionDateExplanationBookmarked,
        DeletionPolicyDeletionDateExplanationCategory,
        DeletionPolicyDeletionDateExplanationConvertedFileDeleted,
        DeletionPolicyDeletionDateExplanationDeleteRequested,
        DeletionPolicyDeletionDateExplanationForcedDeletion,
        DeletionPolicyDeletionDateExplanationForcedDeletionNoDate,
        DeletionPolicyDeletionDateExplanationIncidentDeleted,
        DeletionPolicyDeletionDateExplanationNoAutoDeletion,
        DeletionPolicyDeletionDateExplanationRecordingInIncident,
        DeletionPolicyDeletionDateExplanationRecordingIncidentDeleted,
        DeletionPolicyDeletionDateExplanationRecordingRemovedFromIncident,
        DeletionPolicyDeletionDateExplanationRemoteFile,
        DeletionPolicyDeletionDateExplanationRemovedFromIncident,
        DeletionPolicyDeletionDateExplanationTimeSinceDownloaded,
        DeletionPolicyDeletionDateExplanationTimeSinceDownloadedDetail,
        DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDate,
        DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDateDetail,
        DeletionPolicyDeletionDateExplanationTimeSinceRecorded,
        DeletionPolicyDeletionDateExplanationTimeSinceRecordedDetail,
        DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDate,
        DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDateDetail,
        DeletionPolicyDeletionDateExplanationTimesUnknown,
        DeletionPolicyDeletionDateExplanationUnacknowledgedInNvr,
        DeletionPolicyDeletionDateExplanationUnknownCategory,
        DeletionPolicyDeletionDateExplanationUsedInIncident,
        DeletionThreadFailWarningAttachmentUnexpectedDescription,
        DeletionThreadFailWarningDescription,
        DeletionThreadFailWarningExportJobDescription,
        DeletionThreadFailWarningTitle,
        DeviceDownloadCommsWarningDescription,
        DeviceDownloadCommsWarningTitle,
        DeviceDownloadFailWarningDeviceName,
        DeviceDownloadFailWarningFilesDescFootage,
        DeviceDownloadFailWarningFilesDescMetadata,
        DeviceDownloadFailWarningFilesDescMetadataVerbose,
        DeviceDownloadUnverifiedWarningDescription,
        DeviceDownloadUnverifiedWarningTitle,
        DeviceLocationLocal,
        DeviceLocationSite,
        DeviceLocationUSB,
        DeviceLocationUnknown,
        DeviceMaintenanceRequiredStatus,
        DeviceNotificationPushIneligibleReasonDeviceNotFound,
        DeviceNotificationPushIneligibleReasonNotAssigned,
        DeviceNotificationPushIneligibleReasonOperatorNotFound,
        DeviceNotificationPushIneligibleReasonSuppressed,
        DeviceServiceRequiredEnabled,
        DeviceServiceRequiredStatus,
        DeviceStatusAllocated,
        DeviceStatusAllocatedUnassigned,
        DeviceStatusAssociateError,
        DeviceStatusAssociated,
        DeviceStatusAssociating,
        DeviceStatusAttached,
        DeviceStatusAuthenticating,
        DeviceStatusAuthenticationFailure,
        DeviceStatusAwaitingOperatorAssignment,
        DeviceStatusAwaitingRecordingCompletion,
        DeviceStatusAwaitingStartUp,
        DeviceStatusAwaitingTunnelPort,
        DeviceStatusBookmarkedRecordingInProgress,
        DeviceStatusBrokenFileSpace,
        DeviceStatusBusy,
        DeviceStatusCannotConnectTunnel,
        DeviceStatusCompletingDownloads,
        DeviceStatusConnecting,
        DeviceStatusDeleted,
        DeviceStatusDeviceShuttingDown,
        DeviceStatusDisconnecting,
        DeviceStatusDownloading,
        DeviceStatusDownloadsFailed,
        DeviceStatusDownloadsFailedSelfService,
        DeviceStatusError,
        DeviceStatusEsimProvisioning,
        DeviceStatusEsimProvisioningFail,
        DeviceStatusEsimProvisioningSuccess,
        DeviceStatusFactoryResetRequest,
        DeviceStatusFactoryResetRequestFailed,
        DeviceStatusFactoryResetRequested,
        DeviceStatusFindingFiles,
        DeviceStatusFindingFilesError,
        DeviceStatusGeneratingCryptoKey,
        DeviceStatusIdleInUse,
        DeviceStatusIdleInUseUnknown,
        DeviceStatusInUse,
        DeviceStatusInUseUnknown,
        DeviceStatusLocked,
        DeviceStatusManagedByBasestation,
        DeviceStatusNew,
        DeviceStatusNewFirmwareBoot,
        DeviceStatusNotAssociated,
        DeviceStatusOffloadRoamingIncompatible,
        DeviceStatusOffloadRoamingIsolated,
        DeviceStatusOutOfSpace,
        DeviceStatusOutOfSpaceSelfService,
        DeviceStatusProcessingCompletedDownloads,
        DeviceStatusReadingSdCardIds,
        DeviceStatusReadyForUse,
        DeviceStatusReadyForUseUnknown,
        DeviceStatusReassigningOperatorUnknown,
        DeviceStatusReassingingOperator,
        DeviceStatusRecording,
        DeviceStatusRecovery,
        DeviceStatusRequestAtBaseState,
        DeviceStatusRequestInFieldState,
        DeviceStatusRestartRequest,
        DeviceStatusRestartRequestFailed,
        DeviceStatusRestartRequested,
        DeviceStatusSaving,
        DeviceStatusSendingAssignedOperator,
        DeviceStatusSendingBootstrapImage,
        DeviceStatusSendingCodecSettings,
        DeviceStatusSendingCryptoKey,
        DeviceStatusSendingFilesystemImage,
        DeviceStatusSendingLegacyImage,
        DeviceStatusSendingRecoveryImage,
        DeviceStatusSendingShortId,
        DeviceStatusSendingTimeZone,
        DeviceStatusSendingVersionedBootstrapImage,
        DeviceStatusSendingVersionedFilesystemImage,
        DeviceStatusSendingVersionedLegacyImage,
        DeviceStatusSendingVersionedRecoveryImage,
        DeviceStatusSessionError,
        DeviceStatusSessionIncompatibleVersion,
        DeviceStatusShareableKeyError,
        DeviceStatusShareableKeyRequest,
        DeviceStatusShareableKeySet,
        DeviceStatusStarting,
        DeviceStatusSteppingClock,
        DeviceStatusStreaming,
        DeviceStatusSynchronisingClock,
        DeviceStatusUnavailable,
        DeviceStatusUnconfigured,
        DeviceStatusUnknown,
        DeviceStatusUnknownDeviceState,
        DeviceStatusUntrusted,
        DeviceStatusUpgradeAwaitingBootstrapImage,
        DeviceStatusUpgradeBadBootstrapImage,
        DeviceStatusUpgradeBadDtBinary,
        DeviceStatusUpgradeBadFilesystemArchive,
        DeviceStatusUpgradeBadKernelImage,
        DeviceStatusUpgradeBadLegacyImage,
        DeviceStatusUpgradeBadPredownloadInfo,
        DeviceStatusUpgradeBadPredownloadSubimages,
        DeviceStatusUpgradeBadRecoveryImage,
        DeviceStatusUpgradeBadUimage,
        DeviceStatusUpgradeBootingBootstrapImage,
        DeviceStatusUpgradeBootingLegacyImage,
        DeviceStatusUpgradeBootingRecoveryImage,
        DeviceStatusUpgradeCheckingBootstrapImage,
        DeviceStatusUpgradeCheckingDtBinary,
        DeviceStatusUpgradeCheckingFilesystemArchive,
        DeviceStatusUpgradeCheckingKernelImage,
        DeviceStatusUpgradeCheckingLegacyImage,
        DeviceStatusUpgradeCheckingPredownloadInfo,
        DeviceStatusUpgradeCheckingPredownloadSubimages,
        DeviceStatusUpgradeCheckingRecoveryImage,
        DeviceStatusUpgradeCheckingUimage,
        DeviceStatusUpgradeComplete,
        DeviceStatusUpgradeFetchingBootstrapImage,
        DeviceStatusUpgradeFetchingDtBinary,
        DeviceStatusUpgradeFetchingFilesystemImage,
        DeviceStatusUpgradeFetchingImageHeader,
        DeviceStatusUpgradeFetchingKernelImage,
        DeviceStatusUpgradeFetchingPredownloadInfo,
        DeviceStatusUpgradeFetchingPredownloadSubimages,
        DeviceStatusUpgradeFetchingRecoveryImage,
        DeviceStatusUpgradeFetchingUimage,
        DeviceStatusUpgradeImageSent,
        DeviceStatusUpgradePercent,
        DeviceStatusUpgradeQueued,
        DeviceStatusUpgradeRequestFailed,
        DeviceStatusUpgradeRequested,
        DeviceStatusUpgradeWritingBootstrapImage,
        DeviceStatusUpgradeWritingFilesystem,
        DeviceStatusUpgradeWritingKernelImage,
        DeviceStatusUpgradeWritingLegacyImage,
        DeviceStatusUpgradeWritingPredownloadInfo,
        DeviceStatusUpgradeWritingPredownloadSubimages,
        DeviceStatusUpgradeWritingRecoveryImage,
        DeviceStatusUpgradeWritingUimage,
        DeviceStatusUpgrading,
        DeviceStatusWithNotes,
        DeviceStatusWrongBasestation,
        DeviceStatusWrongKey,
        DockControllerLocationLocal,
        DockControllerLocationUnknown,
        EmailPropertiesCryptoMissingError,
        EmailTemplateBackupsCategory,
        EmailTemplateExportsCategory,
        EmailTemplateFootageCategory,
        ExportBy,
        ExportContainsNoFootage,
        ExportFailWarningPermissionDescription,
        ExportFailWarningPreviousSessionDescription,
        ExportFailWarningTitle,
        ExportFileNameInvalid,
        ExportFilePathEmpty,
        ExportFilePathNotAbsolute,
        ExportProfileReadyExpressionError,
        ExportRecordingBy,
        ExportRecordingCreatedOn,
        ExportRecordingEnd,
        ExportRecordingId,
        ExportRecordingSource,
        ExportRecordingStart,
        ExportUnknown,
        Failed,
        FileDeletionFailureModifiedDeletion,
        FileDeletionFailureUnexpected,
        FileSpaceWarningBadPathTitle,
        FileSpaceWarningBadPermissionsTitle,
        FileSpaceWarningDescription,
        FileSpaceWarningTitle,
        FileStorageWarningBackupTitle,
        FileStorageWarningDescription,
        FileStorageWarningExportTitle,
        FileStorageWarningFootageTitle,
        FleetBatteryHealthDeviceId,
        FleetBatteryHealthDeviceLastLocation,
        FleetBatteryHealthDeviceLastSubLocation,
        FleetBatteryHealthDeviceName,
        FleetBatteryHealthDeviceSerial,
        FleetBatteryHealthDeviceShutdownCount,
        FleetBatteryHealthEndDate,
        FleetBatteryHealthReportName,
        FleetBatteryHealthReportTime,
        FleetBatteryHealthStartDate,
        GridWorkerWarningFrozenDescription,
        GridWorkerWarningFrozenTitle,
        HideDetail,
        ImageAnalysisErrorCannotAccessDir,
        ImageAnalysisErrorDuringUpload,
        ImageAnalysisErrorFailedToConnect,
        ImageAnalysisErrorFailedToCreateDir,
        ImageAnalysisErrorFailedToUpload,
        ImageAnalysisErrorGeneralUploadError,
        ImageAnalysisErrorHostRequired,
        ImageAnalysisErrorImageDeleted,
        ImageAnalysisErrorInvalidPort,
        ImageAnalysisErrorUnableToGetImage,
        ImageAnalysisErrorUnableToLoginToHost,
        ImportAutoConfirmFilesFailed,
        ImportAutoConfirmFilesFailedDescription,
        ImportAutoConfirmFilesFailedTitle,
        ImportFailDescription,
        ImportFailMaxRetries,
        ImportFailTitle,
        ImportFailed,
        ImportProfileDefaultName,
        IvrBurninDateFormat,
        IvrCameraOfflineWarningDescription,
        IvrCameraOfflineWarningTitle,
        IvrRecordingErrorWarningErrorDescription,
        IvrRecordingErrorWarningErrorTitle,
        IvrRecordingErrorWarningSpaceDescription,
        IvrRecordingErrorWarningSpaceTitle,
        IvrSystemWarningDescription,
        IvrSystemWarningTitle,
        LoginAccLocked,
        LoginAccNoPermission,
        LoginAccSuspended,
        LoginAuthFailed,
        LoginAuthRealm,
        LoginByEmailNoPublicAddress,
        LoginByEmailRequired,
        LoginByEmailWrongAddress,
        LoginConnectionProblem,
        LoginInvalidRealm,
        LoginInvalidUser,
        LoginNoClientCert,
        LoginNoEmail,
        LoginNoRecorderAdminPassword,
        LoginOAuth2ServerProblem,
        LoginPasswordReqChange,
        LoginServerProblem,
        LoginTempPasswordExpired,
        LoginTwoFactorAuthenticationFailed,
        LoginTwoFactorAuthenticationRequired,
        LoginTwoFactorAuthenticationThrottled,
        LoginVersionUpgrade,
        NoButtonText,
        NotificationWarningDescription,
        NotificationWarningEmailNotifyTitle,
        NotificationWarningEmailServiceInitTitle,
        NotificationWarningHttpNotifyTitle,
        NotificationWarningHttpServiceInitTitle,
        NotificationWarningSmsNotifyTitle,
        NotificationWarningSmsServiceInitTitle,
        PasswordComplexityAlternate,
        PasswordComplexityPrimary,
        RecordingReviewPlaybackReason,
        RemoteWarningDescription,
        RemoteWarningTitle,
        ReportAny,
        ReportAssignmentTitle,
        ReportAuditAffectedDetails,
        ReportAuditAffectedText,
        ReportAuditAffectedVideo,
        ReportAuditEntryAffectedDevice,
        ReportAuditEntryClient,
        ReportAuditEntryEventTypes,
        ReportAuditEntryFileHash,
        ReportAuditEntryIncident,
        ReportAuditEntryMessage,
        ReportAuditEntryServer,
        ReportAuditEntryTitle,
        ReportAuditEntryVideoUrn,
        ReportBadgeId,
        ReportBatteryAuditDevice,
        ReportBatteryAuditEventDate,
        ReportBatteryAuditEventType,
        ReportBatteryAuditSummary,
        ReportBatteryAuditTitle,
        ReportDate,
        ReportDayStartsAt,
        ReportDays,
        ReportDeviceAvailabilityAssigned,
        ReportDeviceAvailabilityBusy,
        ReportDeviceAvailabilityCharging,
        ReportDeviceAvailabilityMinimumAvailable,
        ReportDeviceFieldTripInField,
        ReportDeviceFieldTripTitle,
        ReportDisplayName,
        ReportDuration,
        ReportEndDate,
        ReportEndLocation,
        ReportEndSite,
        ReportEndTime,
        ReportEquipmentAdditionalInfo,
        ReportEquipmentCreatedAt,
        ReportEquipmentESimEID,
        ReportEquipmentEthernetMacAddress,
        ReportEquipmentFirstSeen,
        ReportEquipmentHardwareStatus,
        ReportEquipmentICCID,
        ReportEquipmentIMEI1,
        ReportEquipmentIMEI2,
        ReportEquipmentIdentityOrCustomStatus,
        ReportEquipmentLastConnectedFrom,
        ReportEquipmentLastGeoLocation,
        ReportEquipmentLastSeen,
        ReportEquipmentLastSoftwareVersion,
        ReportEquipmentLastState,
        ReportEquipmentLastSubLocation,
        ReportEquipmentLatitude,
        ReportEquipmentLongitude,
        ReportEquipmentSerialNumber,
        ReportEquipmentTitle,
        ReportEquipmentWifiMacAddress,
        ReportEvidenceComExportDataTransferSpeed,
        ReportEvidenceComExportExportEndTime,
        ReportEvidenceComExportExportOwner,
        ReportEvidenceComExportExportStartTime,
        ReportEvidenceComExportFailureReason,
        ReportEvidenceComExportFileSize,
        ReportEvidenceComExportIncidentSignature,
        ReportEvidenceComExportNumberOfFailedTransfer,
        ReportEvidenceComExportNumberOfSuccessfulTransfer,
        ReportEvidenceComExportPeakDemand,
        ReportEvidenceComExportReportTime,
        ReportEvidenceComExportStatus,
        ReportEvidenceComExportTitle,
        ReportEvidenceComExportUploadDuration,
        ReportIncidentRetentionIncidentId,
        ReportIncidentRetentionIncidentLabel,
        ReportIncidentRetentionIncidentOwner,
        ReportIncidentRetentionIncidentScheduledDeletionTime,
        ReportIncidentsMetadataId,
        ReportIncidentsMetadataIncidentCreated,
        ReportIncidentsMetadataLastEdited,
        ReportIncidentsMetadataOtherFields,
        ReportIncidentsMetadataRecordedBy,
        ReportIncidentsSummaryIncidentId,
        ReportIncidentsSummaryNumberOfClips,
        ReportIncidentsSummaryOwner,
        ReportLocation,
        ReportManagementActiveDeviceOperators,
        ReportManagementActiveDevices,
        ReportManagementDeviceKeyExports,
        ReportManagementHighLevelSummaryAverageRecordingTimePerCamera,
        ReportManagementHighLevelSummaryAverageSizeRecordingPerCamera,
        ReportManagementHighLevelSummaryChangeInDiskOccupancyInMonth,
        ReportManagementHighLevelSummaryDiskSpaceSaturationPercentage,
        ReportManagementHighLevelSummaryNumberOfAgents,
        ReportManagementHighLevelSummaryNumberOfCameras,
        ReportManagementHighLevelSummaryPercentageActiveAgents,
        ReportManagementHighLevelSummaryPercentageActiveCameras,
        ReportManagementHighLevelSummaryPercentageChangeInDiskOccupancyInMonth,
        ReportManagementHighLevelSummaryTotalDurationOfRecordings,
        ReportManagementHighLevelSummaryTotalSizeAutoDeletedFootageInMonth,
        ReportManagementHighLevelSummaryTotalSizeRecordingsInMonth,
        ReportManagementHighLevelSummaryVideosExportedAdministrative,
        ReportManagementHighLevelSummaryVideosExportedEducational,
        ReportManagementHighLevelSummaryVideosExportedLegal,
        ReportManagementHighLevelSummaryVideosExportedMonth1,
        ReportManagementHighLevelSummaryVideosExportedMonth2,
        ReportManagementHighLevelSummaryVideosExportedMonth3,
        ReportManagementHighLevelSummaryVideosExportedMonth4,
        ReportManagementHighLevelSummaryVideosExportedMonth5,
        ReportManagementHighLevelSummaryVideosExportedMonth6,
        ReportManagementReportAvgRecordingLength,
        ReportManagementReportAvgRecordingMB,
        ReportManagementReportExports,
        ReportManagementReportIncidents,
        ReportManagementReportMediaDeletionsManual,
        ReportManagementReportMediaDeletionsPolicy,
        ReportManagementReportMediaItemsLength,
        ReportManagementReportMediaItemsMB,
        ReportManagementReportMediaItemsTotal,
        ReportManagementReportRecordingsLength,
        ReportManagementReportRecordingsMB,
        ReportManagementReportRecordingsTotal,
        ReportManagementReportTime,
        ReportManagementTitle,
        ReportManagementVideoTestFailures,
        ReportName,
        ReportNoEndDate,
        ReportNoStartDate,
        ReportOperatorActivityCountOfCamerasBookedOut,
        ReportOperatorActivityEvidential15MinutesTo30Minutes,
        ReportOperatorActivityEvidential30MinutesTo40Minutes,
        ReportOperatorActivityEvidential30SecondsTo5Minutes,
        ReportOperatorActivityEvidential5MinutesTo15Minutes,
        ReportOperatorActivityEvidentialOver40Minutes,
        ReportOperatorActivityNonEvidential15MinutesTo30Minutes,
        ReportOperatorActivityNonEvidential30MinutesTo40Minutes,
        ReportOperatorActivityNonEvidential30SecondsTo5Minutes,
        ReportOperatorActivityNonEvidential5MinutesTo15Minutes,
        ReportOperatorActivityNonEvidentialOver40Minutes,
        ReportOperatorActivityOperatorId,
        ReportOperatorActivityTotalLengthOfRecordings,
        ReportOperatorActivityTotalNumberOfEvidentialRecordings,
        ReportOperatorActivityTotalNumberOfRecordings,
        ReportOperatorRecorderSummaryDeviceNumber,
        ReportOperatorRecorderSummaryNumberOfVideos,
        ReportOperatorRecorderSummaryNumberOfVideosLess20Secs,
        ReportOperatorRecorderSummaryOperatorName,
        ReportOperatorRecorderSummaryPercentageOfVideosLess20Secs,
        ReportOperatorRecorderSummaryTimeOfFirstVideo,
        ReportOperatorRecorderSummaryTimeOfLastVideo,
        ReportOperatorRecorderSummaryTitle,
        ReportScotRailDetailedUserMonitoringDockController,
        ReportScotRailDetailedUserMonitoringUser,
        ReportScotRailEstateOverviewCamerasDrawn,
        ReportScotRailEstateOverviewDockController,
        ReportScotRailEstateOverviewMaxCamerasAvailable,
        ReportScotRailEstateOverviewMinCamerasAvailable,
        ReportScotRailOverviewUserMonitorCameraAssignment,
        ReportScotRailOverviewUserMonitorCameraRecord,
        ReportScotRailOverviewUserMonitorRfidSerialNumber,
        ReportSignature,
        ReportStartDate,
        ReportStartLocation,
        ReportStartSite,
        ReportStartTime,
        ReportState,
        ReportTimestamp,
        ReportType,
        ReportUser,
        ReportUserExportBleMacAddress,
        ReportUserExportPassword,
        ReportUserExportRfid,
        ReportUserExportRoles,
        ReportUsername,
        ReportUsersSummaryDaysAssignedWithRecording,
        ReportUsersSummaryDaysAssignedWithoutRecording,
        ReportUsersSummaryDaysLoggedIn,
        ReportUsersSummaryDaysNotAssigned,
        ReportUsersSummaryDaysNotLoggedIn,
        ReportUsersSummaryTitle,
        ReportUsersSummaryUserId,
        ReportVideosActivationMethod,
        ReportVideosBookmarked,
        ReportVideosDataSizeMb,
        ReportVideosDeleted,
        ReportVideosDeletedBy,
        ReportVideosFileType,
        ReportVideosGpsCoordinates,
        ReportVideosInIncident,
        ReportVideosModificationDate,
        ReportVideosOrigin,
        ReportVideosOtherFields,
        ReportVideosQuality,
        ReportVideosRecordingIdentifier,
        ReportVideosRecordingRecordingIndex,
        ReportVideosSha256,
        ReportVideosTitle,
        ReportVideosUploadDate,
        ReportVideosUrn,
        ReportVideosUserGroup,
        RfidScanEventErrorDevScanFailed,
        RfidScanEventErrorReaderReason,
        RfidScanEventErrorReasonDefaultOperatorMissing,
        RfidScanEventErrorReasonDefaultOperatorNotEnabled,
        RfidScanEventErrorReasonDeviceIsAllocated,
        RfidScanEventErrorReasonDeviceIsAssigned,
        RfidScanEventErrorReasonHealthCheckError,
        RfidScanEventErrorReasonNoDevicesAvailable,
        RfidScanEventErrorReasonNoOperatePermission,
        RfidScanEventErrorReasonNoTouchAssignPermission,
        RfidScanEventErrorReasonNoUserMatch,
        RfidScanEventErrorReasonUserDisabled,
        RfidScanEventErrorScanFailedReason,
        RfidScanEventErrorScanFailedReasonUser,
        RtspFailedToBindPort,
        RtspFailedToBindPortMessage,
        RtspServerName,
        ShowDetail,
        StreamOperatorNotAssigned,
        StreamTvmPanelEmpty,
        StreamTvmPanelInvalid,
        Success,
        SystemHealthCheckWarningDefaultMessage,
        SystemHealthCheckWarningDeprecatedMessage,
        SystemHealthCheckWarningDeprecatedTitle,
        SystemHealthCheckWarningErrorTitle,
        SystemHealthCheckWarningMessage,
        SystemHealthCheckWarningWarningTitle,
        SystemWarningLicenceSystemDesc,
        SystemWarningLicenceSystemTitle,
        TwoFactorAuthenticationWarningCreateKeyGenDescription,
        TwoFactorAuthenticationWarningCreateKeyGenTitle,
        TwoFactorAuthenticationWarningTimedPasswordDescription,
        TwoFactorAuthenticationWarningTimedPasswordTitle,
        VdsClientFailWarningDescription,
        VdsClientFailWarningTitle,
        VdsFailWarningBindErrorTitle,
        VdsFailWarningErrorStartingWebserverConfigDescription,
        VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription,
        VdsFailWarningErrorStartingWebserverTitle,
        VdsFailWarningErrorStartingWebserverTitleArgs,
        VdsFailWarningFIPSProxyBindingFailureDescription,
        VdsFailWarningFIPSProxyBindingFailureTitle,
        VdsFailWarningFIPSProxyFailureDescription,
        VdsFailWarningFIPSProxyFailureTitle,
        VdsFailWarningUnknownHostTitle,
        VdsFailWarningWebserverFailedStartDescription,
        VdsFailWarningWebserverFailedStartTitle,
        VdsSiteSecretWarningDescription,
        VdsSiteSecretWarningTitle,
        VideoTranscriptHeaderMetadata,
        VideoTranscriptHeaderTranscript,
        VideoTranscriptTableHeaderSpeaker,
        VideoTranscriptTableHeaderText,
        VideoTranscriptTableHeaderTime,
        YesButtonText,
        auditEnableDeviceGroups;

        /** This key with arguments for its message. */
        public MessageFormatArgs addArgs(Object... args) {
            // Wraps this key and the given arguments for formatting later. For example,
            // ImportFailed.addArgs("a.mp4") gives a MessageFormatArgs whose getArgs() is ["a.mp4"]
            // and whose hasArgs() is true.
            return new MessageFormatArgs(this, args);
        }

        /** This key for a message that takes no arguments. */
        public MessageFormatArgs noArgs() {
            // Passes no varargs, so the constructor receives an empty array and hasArgs() is
            // false.
            return new MessageFormatArgs(this);
        }
    }

    /** A key with the arguments for its message, formatted later in the reader's locale. */
    public static class MessageFormatArgs implements ResourceMessageFormatArgs<Key>, Serializable {
        /**
         * Instances are Serializable, but serialization succeeds only if every element of args is
         * serializable too.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Compared by identity in equals, which works because enum constants are singletons.
         */
        private final Key key;
        /**
         * Never null after construction. The array is stored as given, not copied, so it stays
         * shared with whoever passed it in.
         */
        private final Object[] args;

        /**
         * A lone literal null in the varargs position is taken by Java as the array itself, not as
         * one null argument. That case, and an explicit null array, become an empty array, so
         * hasArgs and equals never see null.
         */
        public MessageFormatArgs(Key key, Object... args) {
            this.key = key;
            this.args = args == null ? new Object[0] : args;
        }

        @Override
        public Key getKey() {
            return key;
        }

        @Override
        public Object[] getArgs() {
            return args;
        }

        @Override
        public boolean hasArgs() {
            // Zero arguments means the message is used without argument substitution. For example,
            // a key built with noArgs() returns false here.
            return args.length > 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // The pattern match rejects null and any object that is not a MessageFormatArgs, and
            // binds the cast value to other in the same step.
            if (!(o instanceof MessageFormatArgs other)) {
                return false;
            }
            // Arrays.equals compares elements with equals one level deep, so two instances built
            // separately with equal arguments are equal. A nested array inside args is compared by
            // identity.
            return key == other.key && Arrays.equals(args, other.args);
        }

        @Override
        public int hashCode() {
            // Hashes the key with the element-wise hash of args, matching the element-wise
            // comparison in equals. Equal instances therefore land in the same hash bucket.
            return Objects.hash(key, Arrays.hashCode(args));
        }

        @Override
        public String toString() {
            // For example, ImportFailed with args [3, "x"] prints "ImportFailed[3, x]", and a key
            // without args prints just "ImportFailed". String.valueOf turns a null key into
            // "null".
            return hasArgs() ? key + Arrays.toString(args) : String.valueOf(key);
        }
    }

    /** An error whose message is a localisable string. */
    public static class Exception extends RuntimeException {
        /**
         * Inside UiBundle the simple name Exception refers to this nested class, not to
         * java.lang.Exception, so code here must write the qualified name to mean the platform
         * class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The key is the only message text the RuntimeException carries. Its name() (or "null") is
         * the message, and the localised text is produced later from the key and args.
         */
        private final Key resourceKey;
        private final Object[] args;

        public Exception(Key resourceKey, Object... args) {
            super(String.valueOf(resourceKey));
            this.resourceKey = resourceKey;
            // Unlike MessageFormatArgs, a null args array is stored as null here.
            // getMessageFormatArgs hands it to the MessageFormatArgs constructor, which turns it
            // into an empty array.
            this.args = args;
        }

        public Exception(Throwable cause, Key resourceKey, Object... args) {
            super(String.valueOf(resourceKey), cause);
            this.resourceKey = resourceKey;
            this.args = args;
        }

        public Key getResourceKey() {
            return resourceKey;
        }

        public Object[] getArgs() {
            return args;
        }

        public MessageFormatArgs getMessageFormatArgs() {
            // Builds a new object on each call. Because the constructor replaces null with an
            // empty array, the result is usable even when this exception was given null args.
            return new MessageFormatArgs(resourceKey, args);
        }
    }

    /** The strings of one locale. */
    public interface Accessor extends ResourceAccessor<Key> {

        /**
         * AccessorImpl implements the date methods below by giving "" for a null date, time or
         * instant, and otherwise formatting in this locale.
         */
        Locale getLocale();

        String formatShortDate(Date date);

        String formatShortDate(LocalDate date);

        String formatDate(Date date);

        String formatDate(LocalDate date);

        String formatTime(LocalTime time);

        String formatShortDateTime(Date date);

        String formatLongDateTimeSecs(Date date);

        String formatLongDateTimeSecs(Instant instant);

        /** The web UI strings, without their prefix. */
        HashMap<String, String> getWebKeys();

        /** The Angular UI strings, without their prefix. */
        HashMap<String, String> getNgKeys();

        /** The login reason strings, without their prefix. */
        HashMap<String, String> getLoginKeys();

        /** A tag that changes whenever the strings of this locale change. */
        EntityTag getEtag();

        /**
         * This locale's strings as a YAML file for translators: the server strings together with
         * the given web and Angular strings.
         */
        InputStream getSourceYaml(Map<String, String> webStrings, Map<String, String> angularStrings);

        /** True if a web string of that name is also one of the bundle's own keys. */
        boolean isCommonKeyWebName(String webName);
    }

    /** The accessor of one locale, reading the bundle chain of that locale. */
    public static class AccessorImpl extends ResourceAccessorImpl<Key> implements Accessor {

        /**
         * Computed on the first getEtag call and kept for the life of this accessor. It is reset
         * only by the cache clears, which drop the whole accessor.
         */
        private EntityTag etag;

        public AccessorImpl(Locale locale) {
            // Passes the fallback locale name and every Key constant to the base class, which
            // builds the bundle chain for this locale using FACTORY.
            super(BUNDLE_NAME, locale, FACTORY, FALLBACK_LOCALE_NAME, Key.values());
        }

        @Override
        public String getString(Key key) {
            if (key != null) {
                // An override from the settings file wins over every bundle in the chain. A null
                // key skips the override lookup and goes straight to the base class.
                String override = getOverride(key.name());
                if (override != null) {
                    return override;
                }
            }
            return super.getString(key);
        }

        private String getOverride(String keyName) {
            // Reads the volatile map once, so both lookups below see the same map even if
            // loadOverrideKeys swaps it in the meantime.
            Map<String, Map<String, String>> overrides = OVERRIDE_KEYS;
            // Tries the full locale string first, then the bare language. For example, for en_GB
            // with overrides only under "en", the first lookup gives null and the second finds the
            // "en" map.
            Map<String, String> forLocale = overrides.get(getLocale().toString());
            if (forLocale == null) {
                forLocale = overrides.get(getLocale().getLanguage());
            }
            return forLocale == null ? null : forLocale.get(keyName);
        }

        /**
         * Returns null instead of throwing when no bundle in the chain has the key. formatter
         * relies on that null to fall back to the locale's own styles.
         */
        private String string(String keyName) {
            String override = getOverride(keyName);
            if (override != null) {
                return override;
            }
            return resources.containsKey(keyName) ? resources.getString(keyName) : null;
        }

        private DateTimeFormatter formatter(String patternKey, FormatStyle dateStyle, FormatStyle timeStyle) {
            // The pattern keys (ShortDateFormat, LongDateFormat, TimeFormat, TimeSecsFormat) are
            // read on every call, so a changed override takes effect without rebuilding this
            // formatter.
            String pattern = string(patternKey);
            if (pattern != null) {
                try {
                    // The stored pattern is written in moment.js style and converted first. For
                    // example, "DD/MM/YYYY" becomes "dd/MM/yyyy".
                    return DateTimeFormatter.ofPattern(momentToJavaPattern(pattern), getLocale());
                } catch (IllegalArgumentException e) {
                    // fall back to the locale's own format
                }
            }
            // At least one style must be non-null. Every caller passes either a date style or a
            // time style, so the final branch always gets a time style.
            DateTimeFormatter f;
            if (dateStyle != null && timeStyle != null) {
                f = DateTimeFormatter.ofLocalizedDateTime(dateStyle, timeStyle);
            } else if (dateStyle != null) {
                f = DateTimeFormatter.ofLocalizedDate(dateStyle);
            } else {
                f = DateTimeFormatter.ofLocalizedTime(timeStyle);
            }
            // Applies this locale to the localized style so that month names and field order
            // follow it.
            return f.withLocale(getLocale());
        }

        private String format(TemporalAccessor t, DateTimeFormatter f) {
            // Null gives an empty string rather than an exception. All the public format methods
            // end here or check for null themselves.
            return t == null ? "" : f.format(t);
        }

        private static LocalDateTime local(Date date) {
            // Converts through the JVM's default time zone, so the same Date can print a different
            // day or hour on servers set to different zones.
            return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        }

        @Override
        public String formatShortDate(Date date) {
            // Uses only the calendar date in the server's zone, then goes through the LocalDate
            // overload and its ShortDateFormat pattern.
            return date == null ? "" : formatShortDate(local(date).toLocalDate());
        }

        @Override
        public String formatShortDate(LocalDate date) {
            // Uses ShortDateFormat, or the locale's SHORT date style when that key is missing or
            // its pattern is rejected.
            return format(date, formatter("ShortDateFormat", FormatStyle.SHORT, null));
        }

        @Override
        public String formatDate(Date date) {
            return date == null ? "" : formatDate(local(date).toLocalDate());
        }

        @Override
        public String formatDate(LocalDate date) {
            // Uses LongDateFormat, or the locale's MEDIUM date style when that key is missing or
            // its pattern is rejected.
            return format(date, formatter("LongDateFormat", FormatStyle.MEDIUM, null));
        }

        @Override
        public String formatTime(LocalTime time) {
            // Uses TimeFormat, or the locale's SHORT time style when that key is missing or its
            // pattern is rejected.
            return format(time, formatter("TimeFormat", null, FormatStyle.SHORT));
        }

        @Override
        public String formatShortDateTime(Date date) {
            if (date == null) {
                return "";
            }
            LocalDateTime ldt = local(date);
            // Joins the short date and the time with one space, each formatted on its own. For
            // example, with patterns "MM/DD/YYYY" and "h:mm A", the result reads like "03/07/2024
            // 9:05 PM".
            return formatShortDate(ldt.toLocalDate()) + " " + formatTime(ldt.toLocalTime());
        }

        @Override
        public String formatLongDateTimeSecs(Date date) {
            if (date == null) {
                return "";
            }
            LocalDateTime ldt = local(date);
            // Uses the long date followed by TimeSecsFormat, falling back to the MEDIUM time style
            // rather than the SHORT style used by formatTime.
            return formatDate(ldt.toLocalDate()) + " " + format(ldt.toLocalTime(), formatter("TimeSecsFormat", null, FormatStyle.MEDIUM));
        }

        @Override
        public String formatLongDateTimeSecs(Instant instant) {
            // Converts to Date so that instants go through the same zone conversion and patterns
            // as the Date overload.
            return instant == null ? "" : formatLongDateTimeSecs(Date.from(instant));
        }

        /**
         * Builds a new map on each call, so callers may change it freely. For example, a key
         * "web_save" appears as "save", with its override looked up under the full name
         * "web_save".
         */
        private HashMap<String, String> withPrefix(String prefix) {
            HashMap<String, String> map = new HashMap<>();
            for (String k : resources.keySet()) {
                if (k.startsWith(prefix)) {
                    String name = k.substring(prefix.length());
                    String override = getOverride(k);
                    map.put(name, override != null ? override : resources.getString(k));
                }
            }
            return map;
        }

        @Override
        public HashMap<String, String> getWebKeys() {
            return withPrefix(WEB_PREFIX);
        }

        @Override
        public HashMap<String, String> getNgKeys() {
            return withPrefix(NG_PREFIX);
        }

        @Override
        public HashMap<String, String> getLoginKeys() {
            return withPrefix(LOGIN_PREFIX);
        }

        /**
         * Synchronized so that concurrent requests compute and store the tag only once per
         * accessor.
         */
        @Override
        public synchronized EntityTag getEtag() {
            if (etag == null) {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    // Hashes the locale name first, so two locales holding identical strings still
                    // get different tags.
                    md.update(getLocale().toString().getBytes(StandardCharsets.UTF_8));
                    for (Map.Entry<String, String> e : new TreeMap<>(allStrings()).entrySet()) {
                        // A zero byte goes before each key and before each value, so that
                        // ("ab","c") and ("a","bc") feed different byte sequences into the digest.
                        // Entries are taken in key order, so the tag does not depend on map
                        // iteration order.
                        md.update((byte) 0);
                        md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
                        md.update((byte) 0);
                        md.update(e.getValue().getBytes(StandardCharsets.UTF_8));
                    }
                    // Keeps the first 16 of the 32 digest bytes, giving a 32-character hex tag.
                    etag = new EntityTag(HexFormat.of().formatHex(md.digest(), 0, 16));
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform is required to provide SHA-256, so this branch should
                    // not occur in practice.
                    throw new IllegalStateException(e);
                }
            }
            return etag;
        }

        /** Every string of the bundle chain, overrides applied, in key order. */
        private Map<String, String> allStrings() {
            // A TreeMap keeps the keys sorted, which getEtag and getSourceYaml both depend on for
            // a stable order.
            Map<String, String> map = new TreeMap<>();
            for (String k : resources.keySet()) {
                String override = getOverride(k);
                map.put(k, override != null ? override : resources.getString(k));
            }
            return map;
        }

        @Override
        public InputStream getSourceYaml(Map<String, String> webStrings, Map<String, String> angularStrings) {
            LinkedHashMap<String, String> strings = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : allStrings().entrySet()) {
                // Keeps the server strings and anything else without the web or Angular prefix,
                // including the login strings, in key order.
                if (!e.getKey().startsWith(WEB_PREFIX) && !e.getKey().startsWith(NG_PREFIX)) {
                    strings.put(e.getKey(), e.getValue());
                }
            }
            if (webStrings != null) {
                // Web strings are added after the server strings and under the prefix. An incoming
                // name that already carries a prefix would be prefixed a second time.
                webStrings.forEach((k, v) -> strings.put(WEB_PREFIX + k, v));
            }
            // A null map is skipped, so that group is simply absent from the file.
            if (angularStrings != null) {
                angularStrings.forEach((k, v) -> strings.put(NG_PREFIX + k, v));
            }
            // The locale name becomes the single top-level YAML key, and the text is encoded as
            // UTF-8 bytes.
            return new ByteArrayInputStream(mapToYaml(strings, getLocale().toString()).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isCommonKeyWebName(String webName) {
            // Checks the unprefixed name against the bundle's own keys. For example, "Failed" is
            // true when the chain holds a key "Failed", whether or not that key has the web
            // prefix.
            return webName != null && resources.containsKey(webName);
        }
    }

    /** Makes UiBundles for the YAML loader and the special locales. */
    static final ResourceBundleFactory<UiBundle> FACTORY = new ResourceBundleFactory<>() {
        @Override
        public UiBundle createBundle() {
            // Each call returns a new, empty bundle, which the YAML loader or createSpecialBundle
            // then fills.
            return new UiBundle();
        }

        @Override
        public List<String> getKeyNames() {
            // Starts with every Key constant, so the special locales cover the server keys even
            // when no YAML is available.
            List<String> names = new ArrayList<>();
            for (Key k : Key.values()) {
                names.add(k.name());
            }
            try {
                // Adds the remaining keys of the fallback locale, such as the web, Angular and
                // login strings, while skipping names already listed. Enum names keep first place.
                for (String k : getAccessor(FALLBACK_LOCALE_NAME).resources.keySet()) {
                    if (!names.contains(k)) {
                        names.add(k);
                    }
                }
            } catch (MissingResourceException e) {
                // no default strings: the keys alone
            }
            // If the fallback bundle cannot be loaded, MissingResourceException is caught and only
            // the enum names are returned.
            return names;
        }

        @Override
        public String getDefaultString(String keyName) {
            try {
                // The fallback accessor is shared through the cache, so repeated calls while a
                // special locale is built reuse one loaded bundle.
                AccessorImpl en = getAccessor(FALLBACK_LOCALE_NAME);
                // Returns null for a key the fallback does not hold. createSpecialBundle then
                // builds the xl value by doubling the key name instead.
                return en.resources.containsKey(keyName) ? en.resources.getString(keyName) : null;
            } catch (MissingResourceException e) {
                // Gives null when the fallback bundle cannot be loaded, instead of failing the
                // whole special bundle.
                return null;
            }
        }
    };

    /**
     * Holds one accessor per resolved locale name. Names that fall back to "en" all share the "en"
     * entry.
     */
    private static final Map<String, AccessorImpl> ACCESSORS = new ConcurrentHashMap<>();

    /** Strings set in the settings file (locale.override.&lt;locale&gt;.&lt;key&gt;), by locale name. */
    private static volatile Map<String, Map<String, String>> OVERRIDE_KEYS = Collections.emptyMap();

    /**
     * Maps a key to itself, so the bundle's keys are the strings exactly as they appear in the
     * YAML.
     */
    @Override
    protected String getKey(String key) {
        return key;
    }

    /**
     * The strings of the named locale. A null name, or one that is not built in, special or an
     * enabled language pack, gives the fallback locale.
     */
    public static AccessorImpl getAccessor(String localeName) {
        String name = localeName;
        // A name becomes "en" when it is null, when it is not built in, special or accepted by
        // isSelectableNonSpecialLocaleName, or when LocaleUtil.valueOf gives null for it. Because
        // the check runs before the cache lookup, unknown names never add cache entries.
        if (name == null || !(isBuiltIn(name) || SpecialResourceBundleUtil.isSpecialLocaleName(name)
                || ResourceAccessorImpl.isSelectableNonSpecialLocaleName(name)) || LocaleUtil.valueOf(name) == null) {
            name = FALLBACK_LOCALE_NAME;
        }
        // The fast path is a single lookup in the concurrent map once the locale has been built.
        AccessorImpl accessor = ACCESSORS.get(name);
        if (accessor == null) {
            accessor = new AccessorImpl(LocaleUtil.valueOf(name));
            // Two threads may both build an accessor. putIfAbsent keeps the first one stored, and
            // the loser returns that one, so every caller for a name shares one instance and one
            // etag.
            AccessorImpl earlier = ACCESSORS.putIfAbsent(name, accessor);
            if (earlier != null) {
                accessor = earlier;
            }
        }
        return accessor;
    }

    /**
     * The strings of the best locale for an Accept-Language header, or null if the header names
     * no available locale.
     */
    public static Accessor getUiBundleFromLocaleHeader(String acceptLanguageHeader) {
        // A missing or blank header gives null, leaving the choice of a default to the caller.
        if (acceptLanguageHeader == null || acceptLanguageHeader.isBlank()) {
            return null;
        }
        List<Locale.LanguageRange> ranges;
        try {
            // A malformed header makes parse throw IllegalArgumentException, and this method then
            // returns null instead of failing.
            ranges = Locale.LanguageRange.parse(acceptLanguageHeader);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Maps language tags back to locale names, because lookupTag matches tags while
        // getAccessor takes names. Names for which LocaleUtil.valueOf gives null are left out.
        Map<String, String> tagToName = new LinkedHashMap<>();
        for (String name : getSelectableLocaleNames()) {
            Locale l = LocaleUtil.valueOf(name);
            if (l != null) {
                tagToName.put(l.toLanguageTag(), name);
            }
        }
        // Uses the header's priorities and weights to pick one of the available tags. For example,
        // "fr-CA,en;q=0.8" with only "en" available picks "en".
        String tag = Locale.lookupTag(ranges, tagToName.keySet());
        return tag == null ? null : getAccessor(tagToName.get(tag));
    }

    private static List<String> getSelectableLocaleNames() {
        // Built-in names come first, then each enabled language pack's locale code unless it is
        // already listed or is a special locale name.
        List<String> names = new ArrayList<>(BUILT_IN_LOCALE_NAMES);
        for (LanguagePack lp : ResourceAccessorImpl.getLanguagePacks()) {
            if (lp.isEnabled() && !names.contains(lp.getLocaleCode())
                    && !SpecialResourceBundleUtil.isSpecialLocaleName(lp.getLocaleCode())) {
                names.add(lp.getLocaleCode());
            }
        }
        return names;
    }

    /** Replaces the uploaded and built-in language packs, and forgets the strings read so far. */
    public static void setLanguagePacks(List<LanguagePack> languagePacks) {
        // The base class keeps the packs. The caches are cleared afterwards, so no accessor keeps
        // strings from the replaced packs.
        ResourceAccessorImpl.setLanguagePacks(languagePacks);
        clearAccessorCache();
    }

    private static void clearAccessorCache() {
        // ResourceBundle.clearCache drops the platform's cached bundles for this class loader, so
        // the next lookups reload them. Clearing ACCESSORS as well means each locale's accessor
        // and etag are built again on next use.
        ResourceBundle.clearCache();
        ACCESSORS.clear();
    }

    /** Reads the string overrides from the settings file. */
    public static void loadOverrideKeys(InitSettings initSettings) {
        // Copies only the outer map and wraps it as unmodifiable. Then the cache is cleared so
        // every locale's etag reflects the new overrides.
        OVERRIDE_KEYS = Collections.unmodifiableMap(new HashMap<>(initSettings.getLocaleOverrides()));
        clearAccessorCache();
    }

    public static List<String> getBuiltInLocaleNames() {
        return BUILT_IN_LOCALE_NAMES;
    }

    public static boolean isBuiltIn(String localeName) {
        return BUILT_IN_LOCALE_NAMES.contains(localeName);
    }

    /** True if an uploaded language pack may replace the locale: not a built-in or special one. */
    public static boolean isOverridable(String localeName) {
        // For example, "en" and "q" give false, while a locale code that is neither built in nor
        // special gives true.
        return !isBuiltIn(localeName) && !SpecialResourceBundleUtil.isSpecialLocaleName(localeName);
    }

    /**
     * The locales that can be chosen: the language packs (only the enabled ones if enabledOnly)
     * and, if seeSpecialLocales, the special test locales.
     */
    public static List<LocaleAdto> getAvailableLocales(boolean enabledOnly, boolean seeSpecialLocales) {
        List<LocaleAdto> locales = new ArrayList<>();
        // Only the language packs are listed here. A built-in locale appears only if
        // getLanguagePacks includes a pack for it.
        for (LanguagePack lp : ResourceAccessorImpl.getLanguagePacks()) {
            if (enabledOnly && !lp.isEnabled()) {
                continue;
            }
            LocaleAdto adto = new LocaleAdto(lp.getLocaleCode());
            adto.enabled = lp.isEnabled();
            adto.setBuiltIn(isBuiltIn(lp.getLocaleCode()));
            adto.setHasHelpFile(lp.getHelpFile() != null);
            // A pack that carries its own YAML is marked as imported.
            if (lp.getYaml() != null) {
                adto.setImported();
            }
            locales.add(adto);
        }
        if (seeSpecialLocales) {
            // Special locales are always reported as enabled and are listed after the packs, in
            // the order key, q, xl.
            for (String name : SpecialResourceBundleUtil.SPECIAL_LOCALE_NAMES) {
                LocaleAdto adto = new LocaleAdto(name);
                adto.enabled = true;
                locales.add(adto);
            }
        }
        return locales;
    }

    /** Checks an uploaded language pack and gives its locale. */
    public static Locale validateImportedYaml(byte[] yaml) throws IOException {
        // Passes FACTORY so that the uploaded YAML is loaded into a UiBundle.
        return ResourceAccessorImpl.validateImportedYaml(yaml, FACTORY);
    }

    /** Writes the strings as a UiBundle YAML file for the locale. */
    public static String mapToYaml(Map<String, String> strings, String localeName) {
        DumperOptions options = new DumperOptions();
        // Block style writes one "key: value" line per string under the locale name, instead of
        // inline flow maps.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(4);
        // A width of Integer.MAX_VALUE stops SnakeYAML from folding long strings over several
        // lines. Allowing Unicode writes non-ASCII text as it is rather than as escapes.
        options.setWidth(Integer.MAX_VALUE);
        options.setAllowUnicode(true);
        Map<String, Object> document = new LinkedHashMap<>();
        // The result is a single top-level key, the locale name, whose value maps each key to its
        // string in the given order. For example, {Failed: "Failed"} for "en" dumps as "en:"
        // followed by an indented "Failed: Failed".
        document.put(localeName, new LinkedHashMap<>(strings));
        return new Yaml(options).dump(document);
    }

    /**
     * Turns a date format written for the web UI (moment.js style, as in "MM/DD/YYYY h:mm A")
     * into a java.time pattern.
     */
    static String momentToJavaPattern(String pattern) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            // Text in square brackets is literal in the moment style and becomes a quoted literal
            // here. For example, "[at] HH" becomes "'at' HH". A missing ']' makes the rest of the
            // pattern literal.
            if (c == '[') {
                int end = pattern.indexOf(']', i);
                end = end < 0 ? pattern.length() : end;
                sb.append('\'').append(pattern, i + 1, end).append('\'');
                // Moves past the closing bracket. When no ']' was found, i passes the end of the
                // pattern and the loop stops.
                i = end + 1;
                continue;
            }
            int j = i;
            // Measures the run of the same character so that a whole field such as "YYYY" is
            // translated at once.
            while (j < pattern.length() && pattern.charAt(j) == c) {
                j++;
            }
            int n = j - i;
            switch (c) {
                // Year letters keep their count. For example, "YYYY" becomes "yyyy" and "YY"
                // becomes "yy".
                case 'Y' -> sb.append("y".repeat(n));
                case 'D' -> {
                    // The moment ordinal day "Do" becomes a plain day-of-month 'd' with the 'o'
                    // consumed, since java.time has no ordinal suffix. Otherwise "DD" becomes
                    // "dd".
                    if (j < pattern.length() && pattern.charAt(j) == 'o') {
                        sb.append('d');
                        j++;
                    } else {
                        sb.append("d".repeat(n));
                    }
                }
                // The moment AM/PM marker becomes a single 'a', whatever the run length.
                case 'A' -> sb.append('a');
                // Any other run is copied unchanged. For example, "MM", "h", "mm" and separators
                // pass through, so "MM/DD/YYYY h:mm A" becomes "MM/dd/yyyy h:mm a".
                default -> sb.append(pattern, i, j);
            }
            i = j;
        }
        return sb.toString();
    }
}
