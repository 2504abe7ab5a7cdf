/*
 * Builds and runs the server's central logic. initialiseLogic starts everything in a fixed order:
 * file system, grid role, database, the proxy and settings, users and licences, encryption and
 * file spaces, the device, VDS, web and streaming services, and then one-off migrations.
 * Sub-logics are mostly given a dynamic proxy of this object; the proxy runs DbLogic methods
 * inside an outer Hibernate thread context and refuses them once shutdown has begun. Other
 * database work opens a context with getContext, getReadOnlyContext or getOuterContext, commits it
 * explicitly and closes it with try-with-resources. One-time data changes are guarded by
 * InstallationFlags. quit tears the services down again in a set order, ending with the database,
 * file storage and listeners.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.db.PssDatabaseServer;
import com.albenex.pss.manager.logic.attachment.AttachmentUploadLogic;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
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
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.copyImports.CopyImportsController;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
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
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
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
import com.albenex.pss.manager.logic.rfid.UsbDeviceServer;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyConfig;
import com.albenex.pss.manager.logic.steganography.SteganographyLogic;
import com.albenex.pss.manager.logic.steganography.SteganographyLogicUsingHsm;
import com.albenex.pss.manager.logic.streaming.StreamingLogic;
import com.albenex.pss.manager.logic.systemHealthCheck.SystemHealthCheckLogic;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.logic.tvm.TvmLogic;
import com.albenex.pss.manager.logic.usb.UsbDrivers;
import com.albenex.pss.manager.logic.usbtransfer.UsbTransferLogic;
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.ivr.IvrLogic;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.deletion.DeletionPolicyDelegate;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.lock.LockManager;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.util.DeadlockMonitor;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SaferTimer;
import com.albenex.pss.util.SimpleTracingExecutorService;
import com.albenex.pss.util.WeakHashSet;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.fips.FIPSLogicDependencies;
import com.albenex.pss.manager.model.LogicInitDetails.InitDetailsStatus;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.SimpleTracingExecutorStats;
import com.albenex.pss.util.ThreadUtil;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.RestartRequiredException;
import com.albenex.pss.manager.db.DatabaseCreateConfig;
import com.albenex.pss.manager.db.DatabaseServerFactory;
import com.albenex.pss.manager.db.PasswordFileHelper;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.manager.db.VersionUpgradeFailed;
import com.albenex.pss.manager.db.VersionUpgradeRequiredException;
import com.albenex.pss.manager.hibernate.AppMutexAlreadyLockedException;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.hibernate.InitInfrastructureDirError;
import com.albenex.pss.manager.hibernate.Thrunnable;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.hookscript.HookScriptManager;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookHandler;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookHandlerActions;
import com.albenex.pss.manager.logic.hookscript.startup.StartupHookTmpFileHandler;
import com.albenex.pss.manager.logic.hookscript.startup.VdsSiteSecretRetriever;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilder;
import com.albenex.pss.manager.logic.usbtransfer.ecms.EcmsAppSettingsBuilderFactory;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.monitor.SystemWarning;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.manager.util.DirPermissionCheckPolicy;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.manager.webserver.WebserverException;
import com.albenex.pss.platform.PlatformMonitor;
import com.albenex.pss.service.PssServiceException;
import com.albenex.pss.util.StringUtil;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import com.albenex.pss.i18n.AuditUiBundle;
import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.backups.EcmsDatabaseNameProvider;
import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.EncryptorSet;
import com.albenex.pss.manager.logic.certificates.EncryptorSublogicSet;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.encryption.KmsOperationException;
import com.albenex.pss.manager.logic.encryption.service.KmsService;
import com.albenex.pss.manager.logic.encryption.service.KmsServiceSetupDelegate;
import com.albenex.pss.manager.logic.notification.EmailServiceProviderImpl;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.mediaserver.DesiredCodecHardwareCapabilities;
import com.albenex.pss.mediaserver.codec.AgcFilterGenerator;
import com.albenex.pss.spring.ApplicationContextHolder;
import com.albenex.pss.spring.SpringDependencyResolver;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.TimeZoneUtil;
import java.util.Optional;
import java.util.stream.Collectors;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.PermissionException;
import com.albenex.pss.manager.logic.hashing.WgPasswordUtil;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import java.util.UUID;
import javax.security.auth.Subject;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.db.dao.DefaultDaoProvider;
import com.albenex.pss.manager.hibernate.AuditDatabaseDataAccessRegistry;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadataKey;
import com.albenex.pss.manager.model.vds.VdsException;
import com.albenex.pss.manager.webserver.api.feed.SubscriptionExecutorFactory;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SubnetMatcher;
import java.util.HashSet;
import org.hibernate.exception.ConstraintViolationException;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic;
import com.albenex.pss.manager.logic.videos.ActivationMethodApplier;
import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ChargeEntryMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.delegate.LogicLoggerDelegate;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.validation.UpdateValidationError;
import com.albenex.pss.manager.webserver.api.dto.PlatformChangeReportAdto;
import java.util.Collections;
import org.hibernate.Hibernate;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.GeoFixEntryMetadata;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.deletion.FileDeletionFailure;
import com.albenex.pss.manager.model.download.BackgroundAttachedFilesPurger;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.monitor.DeletionThreadFailWarning;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.ImportProfileResource;
import com.albenex.pss.util.CollectionUtil;
import java.util.Collection;
import java.util.TimerTask;
import org.apache.commons.lang3.mutable.MutableBoolean;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.util.DateUtil;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.MultipleConnectionsException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.MovingObjectAllocatedInOwnFilespaceException;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.IncidentVideoClipMetadata;
import com.albenex.pss.manager.metadata.RemoteWarningMetadata;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import java.util.function.Function;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.model.delegate.LicenseAgreementDelegate;
import com.albenex.pss.manager.model.delegate.OAuth2LoginDelegate;
import com.albenex.pss.manager.model.delegate.SsoLoginDelegate;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import jakarta.persistence.OptimisticLockException;
import org.hibernate.StaleObjectStateException;
import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.vma.VmaLogic;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;
import javax.security.auth.login.LoginException;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.db.PssSqlServerDatabaseServer;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.micrometer.LoggingTraceRecorder;
import com.albenex.pss.micrometer.NoopTraceRecorder;
import com.albenex.pss.micrometer.TraceRecorder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

/**
 * Implements Logic as one mutable object whose fields are filled in by initialiseLogic and set
 * back to null by shutdownUnlocked. An accessor therefore returns null for a sub-logic whose
 * startup step has not run yet, was skipped by an optional feature or configuration check, or has
 * already been shut down. Callers reach the object through the proxy from getInstance, which wraps
 * every call; DbLogic methods get their own Hibernate context on the way in.
 */
public class LogicImpl implements Logic {
	private static final Log		     LOG                               = Log.makeLog();

	/**
	 * Static, so it survives from one LogicImpl to the next in the same JVM. It is set only under
	 * JUnit, after a startup completes. Later startups in that JVM then skip the folder permission
	 * check, data manipulation, device profile upgrades and the lookup of the previous uptime
	 * record.
	 */
	private static boolean               unitTestingAndNotFirstLogicStartup = false;

	/**
	 * May be null, as in createForUnitTest. It is used only when a restart is requested, where it
	 * is passed to OsUtil.restartService.
	 */
	private final PssServerRemote         pssServer;

	/**
	 * Becomes true only as the last step of a successful initialiseLogic. While it is false,
	 * quitLogic tears down whatever was built, and getInstance refuses to hand out the proxy.
	 */
	private boolean                      initialised                       = false;

	/**
	 * Set when a grid worker fails to connect during startup. After the failure has been reported
	 * to the core, quitLogic is then scheduled 30 seconds later on the long-task executor instead
	 * of running at once.
	 */
	private boolean                      waitToQuit                        = false;

	/**
	 * Dynamic proxy of Logic, created once in initialiseProxyAndSettings. Most sub-logics get this
	 * rather than the object itself, so that their DbLogic calls run inside a Hibernate context
	 * and are refused during shutdown.
	 */
	private Logic                        proxy;

	/**
	 * Created early in initialiseLogic and handed to the AppMonitor. It is shut down and set to
	 * null in shutdownUnlocked.
	 */
	private LogicExecutor                logicExecutor;

	/**
	 * Set only when this node is the database core and is configured to manage its own database
	 * server. When it is null, the database password comes from the password file instead.
	 */
	private PssDatabaseServer            dbServer;

	/**
	 * Opened once by initialiseDatabase. A failed setup leaves it null, so a later call tries
	 * again. It is shut down and set to null near the end of shutdownUnlocked, after all services
	 * that use it have stopped.
	 */
	private PssDatabase                  db;

	private Filesystem                   filesystem;

	private FileStorageLogic             fileStorageLogic;

	private ReservationLogicHelper       reservationHelper;

	/**
	 * Test hook. It is applied to the Settings entity each time startup loads that entity, before
	 * a SettingsController is built from it, so a test can change settings before any sub-logic
	 * sees them.
	 */
	private Consumer<Settings>           settingsTweaker;

	/**
	 * Set at the end of shutdownLocked. From then on the proxy refuses DbLogic calls with
	 * ShutDownInProgress, logins fail, new warnings are dropped, restarts are ignored and service
	 * resources are no longer found.
	 */
	private boolean                      shuttingDown;

	private CopyImportsController        copyImportsController;

	private UsbDeviceServer              usbDeviceServer;

	private CommsServer                  commsServer;

	/**
	 * Created together with the object, unlike most services, because setDiscovery, enable and
	 * setVdsServer are called on it at different points of startup. It is set to null in
	 * shutdownUnlocked.
	 */
	private UsbDrivers                   usbDrivers                        = new UsbDrivers();

	/**
	 * Normally created in initialiseLogic when it is still null; createForUnitTest sets it
	 * beforehand.
	 */
	private InitSettings                 initSettings;

	private final Site                   site;

	private DeletionThread               deletionThread;

	/**
	 * Kept when createForUnitTest has already set it; otherwise created by initialiseAppMonitor.
	 */
	private AppMonitor                   appMonitor;                                        // task queues

	/**
	 * Single-threaded scheduled executor for long and periodic work: the uptime record, media
	 * resource reaping, file space rechecks, the delayed arming of the out-of-memory restart, and
	 * the delayed quitLogic after a worker failure. A task that blocks here delays all the others.
	 */
	private ScheduledExecutorService     longTaskExecutor;

	private SimpleTracingExecutorService externalAgentExecutor;

	private SimpleTracingExecutorService externalAgentSlowExecutor;

	private DownloadManager              downloadManager;

	private Discovery                    discovery;

	/**
	 * Audit user for the service process itself. getServiceProcessUser fills it on first use and
	 * keeps it.
	 */
	private AuditUser                    applicationUser;

	/**
	 * Hands out per-device locks. saveOrGetDeviceAuxFileForFileName synchronises on the lock for
	 * its device, so a find followed by a create is not interleaved with another thread doing the
	 * same for that device.
	 */
	private final ThreadLocker           threadLocker                      = new ThreadLocker();

	/**
	 * Created together with the object, because startup steps register listeners before any
	 * sub-logic exists. It is shut down and set to null as the very last step of shutdownUnlocked;
	 * after that, addServerListener and removeServerListener do nothing.
	 */
	private PssServerListenerSet         listeners                         = new PssServerListenerSet(this);

	/**
	 * Timer for one-shot background jobs, such as deleting an exported database file after ten
	 * minutes and removing exports for deleted VDS site accounts. It is also given to the
	 * WebServerController. Shutdown cancels it and sets it to null.
	 */
	private Timer                        systemEventTimer                  = new SaferTimer("system-event-timer", true);

	/**
	 * Records whether VideoEncryption.initialise has run, so that shutdown calls
	 * VideoEncryption.shutdown only after a matching initialise.
	 */
	private boolean                      encryptionInitialised;

	private VdsClient                    vdsClient;

	private WebServerController          webServerController;

	private VdsLogic                     vdsLogic;

	private VdsIncidentLogic             vdsIncidentLogic;

	private PlatformLogic                platformLogic;

	/**
	 * Set by doServiceRestartNow before the service is restarted. It is passed to
	 * gridLogic.shuttingDown and appended as "(restarting)" to the final status line and log
	 * message.
	 */
	private boolean                      restarting                        = false;

	/**
	 * The latest startup stage. Each setInitDetails call replaces it.
	 */
	private LogicInitDetails             initDetails;

	/**
	 * Status file that receives each startup and shutdown stage. closePlatformStatus deletes it
	 * when startup completes and clears this field, so writePlatformStatus stops writing until
	 * openPlatformStatus sets it again at shutdown.
	 */
	private File                         platformStatusFile;

	/**
	 * Sanitised message of the exception that failed startup. Once set, every later status line
	 * gets it appended, until openPlatformStatus clears it on the next startup.
	 */
	private String                       platformFailureStatusMessage;

	private LockManager                  lockManager;

	private DeviceLogic                  deviceLogic;

	private GridLogic                    gridLogic;

	private DockControllerLogic          dockControllerLogic;

	private ReplicationLogic             replicationLogic;

	private ExportLogic                  exportLogic;

	private IncidentLogic                incidentLogic;

	private CRSLogic                     crsLogic;

	private RfidLogic                    rfidLogic;

	private OnvifLogic                   onvifLogic;

	private ThemeResourceLogic			 themeResourceLogic;

	private VideoEdgeNvrLogic            videoEdgeNvrLogic;
	private IvrLogic                     ivrLogic;

	private EvacuationLogic              evacuationLogic;

	private LiveStatsTracker             liveStatTracker;

	/**
	 * Accessor for server-side strings. It starts with the null locale, because settings are not
	 * loaded yet, and is replaced by one for the configured server locale in initialiseLocales and
	 * refreshServerBundle.
	 */
	private UiBundle.Accessor            serverBundle;

	private StreamingLogic               streamingLogic;

	private NotificationLogic            notificationLogic;

	private SystemHealthCheckLogic       systemHealthCheckLogic;

	private EphemeralAccessUrlStore      ephemeralAccessUrlStore;

	private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;

	private AuditLogic                   auditLogic;

	private GenetecGateway               genetecGateway;

	private RTSPServerController         rtspServerController;

	private ClearanceLogic               clearanceLogic;

	private LicenceLogic                 licenceLogic;

	private LocaleLogic                  localeLogic;

	/**
	 * Serialises recordServiceUp between the periodic task and the final call made during
	 * shutdown, so two writes to the uptime record cannot overlap.
	 */
	private final Object                 recordServiceUpMutex              = new Object();

	/**
	 * Previous run's shutdown time, estimated from its uptime record and read once at startup on
	 * the database core. It is handed to the VDS, IVR, dock controller and device codec setup. It
	 * stays null on nodes that are not the database core.
	 */
	private Date                         lastShutdownTime;

	/**
	 * System.nanoTime taken at startup on the database core. It stays zero elsewhere, which makes
	 * getServiceUptime return zero.
	 */
	private long                         serviceStartTime;

	private CustomFieldsLogic            customFieldsLogic;

	private ImportLogic                  importLogic;

	private TvmLogic                     tvmLogic;

	private CCVaultLogic                 ccVaultLogic;

	private RoleLogic                    roleLogic;

	private UserAndGroupLogic            userAndGroupLogic;

	private UserRelationsLogic           userRelationsLogic;

	private PasswordComplexityLogic      passwordComplexityLogic;

	private OAuth2Logic                  oAuth2Logic;

	private CompanionAppLogic            companionAppLogic;

	private CertificateLogic             certificateLogic;


	private BoxExportLogic               boxExportLogic;

	private SelfServiceLogic             selfServiceLogic;

	private VdsAuthenticationManagerLogic         authenticationManagerLogic;

	private SettingsLogic                settingsLogic;

	private UserImportLogic              userImportLogic;

	private MapsLogic                    mapsLogic;

	private IrisLogic                    irisLogic;

	private RecordingExportLogic         recordingExportLogic;

	private FIPSProxyLogic               fipsProxyLogic;

	private TempFileAccessLogic          tempFileAccessLogic;

	private CCAwareLogic                 ccAwareLogic;

	private TimeZoneLogic                timeZoneLogic;

	private ApnLogic                     apnLogic;

	private CalipsaRedactionLogic        calipsaRedactionLogic;

	private BackupsLogic                 backupsLogic;

	private UsbTransferLogic             usbTransferLogic;

	private CryptshareLogic              cryptshareLogic;

	private AurorLogic                   aurorLogic;

	private EvidenceComLogic             evidenceComLogic;

	private CustomFieldValidationLogic   customFieldValidationLogic;

	private JustizboxLogic               justizboxLogic;

	private DeviceParLogic               deviceParLogic;

	private AttachmentUploadLogic        attachmentUploadLogic;

	private PendoAnalyticsLogic          pendoAnalyticsLogic;

	private MsiPortalLogic               msiPortalLogic;

	private FeedsLogic                   feedsLogic;

	private DownloadLogic                downloadLogic;

	private SystemEventLogic             systemEventLogic;

	private TranscriptionsLogic          transcriptionsLogic;

	private ImageAnalysisLogic           imageAnalysisLogic;

	private SamlLogic                    samlLogic;

	/**
	 * Guards every filespaceState transition in setServerFilespaceState, so events and recheck
	 * scheduling follow the state changes one at a time.
	 */
	private final Object                 frozenCheckLock                   = new Object();

	/**
	 * Starts at GOOD. Only FROZEN makes checkNotFrozen throw; any state other than GOOD keeps a
	 * periodic recheck running.
	 */
	private ServerFilespaceState         filespaceState                    = ServerFilespaceState.GOOD;

	/**
	 * The periodic file space recheck, scheduled while the state is not GOOD. It is null when none
	 * is scheduled, and a non-null value stops scheduleFileSpaceCheck from scheduling a second
	 * one.
	 */
	private ScheduledFuture<?>           recheckFileSpaceTask;

	private final long                   initialRecheckToUnfreezeDuration  = 15000L;

	private final long                   periodicRecheckToUnfreezeDuration = 60000L;

	/**
	 * Open client sessions. getServerSession and validateServerSessionAuthenticationToken iterate
	 * it under its own monitor. shutdownLocked tells each session the server is going down, then
	 * clears the set and sets it to null.
	 */
	private Set<PssServerSessionImpl>    clientSessions                    = new WeakHashSet<>();

	private CodecManager                 codecManager;

	private MediaResourceStore           mediaResourceStore;

	/**
	 * Picks a playback quality from a client address. It is read from the init settings during
	 * startup; getDefaultPlayQuality falls back to the settings when it finds no match.
	 */
	private SubnetPlayQualityMatcher     subnetPlayQualityMatcher;

	/**
	 * Set from the site in the constructor. initialiseLogic can also turn it on from the init
	 * settings, but nothing turns it off again.
	 */
	private boolean                              productionMode;

	/**
	 * Null when no initial setup is pending. NOT_PRIMARY_SERVER means another server holds the
	 * database mutex; ADMIN_USER means the installation still needs its first admin user. It is
	 * recomputed by checkIfInitialSetupRequired and cleared by completeInitialSetup.
	 */
	private InitialSetupMode initialSetupRequired;

	private ShareableKeyLogic                    shareableKeyLogic;

	private KmsLogic                             keyManagementServiceLogic;

	/**
	 * Out-of-memory handler. It is registered with Log at the end of startup and deregistered as
	 * the first step of shutdownUnlocked.
	 */
	private Log.LogExceptionHandler              outOfMemoryShutdownHandler;

	/**
	 * Stays false until the uptime given by getRestartBecauseOfMemoryUptimeSeconds has passed.
	 * Until then, an out-of-memory error soon after start only logs a warning instead of halting
	 * the service.
	 */
	private boolean                              outOfMemoryShutdownHandlerCanRestart;

	private DeadlockMonitor                      deadlockMonitor;

	/**
	 * Spring-backed resolver. It is created late in startup, just before the USB transfer logic.
	 * connectionInfoService, bandwidthRuleUpdated and getTrustAnchorManager depend on it, so they
	 * only work once startup has reached that step.
	 */
	private DependencyResolver                   dependencyResolver;

	/**
	 * Created on first use by deletionPolicyDelegate() and kept from then on.
	 */
	private DeletionPolicyDelegate               deletionPolicyDelegate;

	/**
	 * Builds an instance with no server handle, for tests. initSettings and appMonitor set here
	 * are kept by initialiseLogic, because those steps only create them when they are null. The
	 * long-task executor set here is replaced, because initialiseLogic always creates a new one.
	 */
	public static LogicImpl createForUnitTest(Site site, InitSettings initSettings, Consumer<Settings> settingsTweaker, AppMonitor appMonitor, ScheduledExecutorService longTaskExecutor) {
		LogicImpl logic = new LogicImpl(site, null);
		logic.initSettings = initSettings;
		logic.settingsTweaker = settingsTweaker;
		logic.appMonitor = appMonitor;
		logic.longTaskExecutor = longTaskExecutor;
		return logic;
	}

	/**
	 * The server bundle starts with the null locale, because no settings exist yet;
	 * initialiseLocales later switches it to the configured server locale. Production mode is read
	 * from the site here, and initialiseLogic can only add to it.
	 */
	public LogicImpl(Site site, PssServerRemote pssServer) {
		this.site = site;
		this.pssServer = pssServer;
		this.serverBundle = UiBundle.getAccessor(null);
		this.productionMode = site.productionMode_dontUseThisUseTheOneInLogicInstead();

	}

	@Override
	public DeviceLogic deviceLogic() {
		return deviceLogic;
	}

	@Override
	public GridLogic gridLogic() {
		return gridLogic;
	}

	@Override
	public DockControllerLogic dockControllerLogic() {
		return dockControllerLogic;
	}

	@Override
	public ReplicationLogic replicationLogic() {
		return replicationLogic;
	}

	@Override
	public FileStorageLogic fileStorageLogic() {
		return fileStorageLogic;
	}

	@Override
	public ExportLogic exportLogic() {
		return exportLogic;
	}

	@Override
	public BoxExportLogic boxExportLogic() {
		return boxExportLogic;
	}

	@Override
	public IncidentLogic incidentLogic() {
		return incidentLogic;
	}

	@Override
	public CRSLogic crsLogic() {
		return crsLogic;
	}

	@Override
	public RfidLogic rfidLogic() {
		return rfidLogic;
	}

	@Override
	public VdsLogic vdsLogic() {
		return vdsLogic;
	}

	@Override
	public VdsIncidentLogic vdsIncidentLogic() {
		return vdsIncidentLogic;
	}

	@Override
	public PlatformLogic platformLogic() {
		return platformLogic;
	}

	@Override
	public EvacuationLogic evacuationLogic() {
		return evacuationLogic;
	}

	@Override
	public VdsAuthenticationManagerLogic getVdsAuthenticationManagerLogic(){
		return authenticationManagerLogic;
	}

	@Override
	public ThemeResourceLogic themeResourceLogic () {
		return themeResourceLogic;
	}

	@Override
	public UserAndGroupLogic userAndGroupLogic() {
		return userAndGroupLogic;
	}

	@Override
	public PasswordComplexityLogic passwordComplexityLogic() {
		return passwordComplexityLogic;
	}

	@Override
	public RoleLogic roleLogic() {
		return roleLogic;
	}

	@Override
	public ReservationLogicHelper reservationHelper() {
		return reservationHelper;
	}

	@Override
	public UserRelationsLogic userRelationsLogic() {
		return userRelationsLogic;
	}

	@Override
	public PssServerListenerSet getServerListeners() {
		return listeners;
	}

	/**
	 * Once shutdown has set listeners to null, the listener is silently not registered.
	 */
	@Override
	public void addServerListener(PssServerListener listener) {
		if (listeners != null) {
			listeners.addServerListener(listener);
		}
	}

	/**
	 * Like addServerListener, this does nothing after shutdown has cleared the listener set.
	 */
	@Override
	public void removeServerListener(PssServerListener listener) {
		if (listeners != null) {
			listeners.removeServerListener(listener);
		}
	}

	@Override
	public UiBundle.Accessor getServerBundle() {
		return serverBundle;
	}

	/**
	 * Needs settingsLogic to exist. It reads the current server locale from the settings and
	 * replaces the accessor, so later getServerBundle callers get strings in the new language;
	 * accessors fetched earlier keep the old one.
	 */
	@Override
	public void refreshServerBundle() {
		serverBundle = UiBundle.getAccessor(settingsLogic.getSettings().getServerLocale());

	}

	@Override
	public StreamingLogic streamingLogic() {
		return streamingLogic;
	}

	@Override
	public NotificationLogic notificationLogic() {
		return notificationLogic;
	}

	@Override
	public SystemHealthCheckLogic systemHealthCheckLogic() {
		return systemHealthCheckLogic;
	}

	@Override
	public EphemeralAccessUrlStore ephemeralAccessUrlStore() {
		return ephemeralAccessUrlStore;
	}

	@Override
	public TwoFactorAuthenticationLogic twoFactorAuthenticationLogic() {
		return twoFactorAuthenticationLogic;
	}

	@Override
	public AuditLogic auditLogic() {
		return auditLogic;
	}

	@Override
	public VideoEdgeNvrLogic videoEdgeNvrLogic() {
		return videoEdgeNvrLogic;
	}

	@Override
	public IvrLogic ivrLogic() {
		return ivrLogic;
	}

	@Override
	public ClearanceLogic clearanceLogic() {
		return clearanceLogic;
	}

	@Override
	public CustomFieldsLogic customFieldsLogic() {
		return customFieldsLogic;
	}

	@Override
	public OnvifLogic onvifLogic() {
		return onvifLogic;
	}

	@Override
	public CCVaultLogic ccVaultLogic() {
		return ccVaultLogic;
	}

	@Override
	public CompanionAppLogic companionAppLogic() {
		return companionAppLogic;
	}

	@Override
	public CertificateLogic certificateLogic() {
		return certificateLogic;
	}

	@Override
	public ShareableKeyLogic shareableKeyLogic() {
		return shareableKeyLogic;
	}

	@Override
	public SelfServiceLogic selfServiceLogic() {
		return selfServiceLogic;
	}

	@Override
	public SettingsLogic settingsLogic() {
		return settingsLogic;
	}

	@Override
	public UserImportLogic userImportLogic() {
		return userImportLogic;
	}

	@Override
	public MapsLogic mapsLogic() {
		return mapsLogic;
	}

	@Override
	public IrisLogic irisLogic() {
		return irisLogic;
	}

	@Override
	public RecordingExportLogic recordingExportLogic() {
		return recordingExportLogic;
	}

	@Override
	public CCAwareLogic ccAwareLogic() {
		return ccAwareLogic;
	}

	@Override
	public BackupsLogic backupsLogic() {
		return backupsLogic;
	}

	@Override
	public FIPSProxyLogic fipsProxyLogic(){
		return fipsProxyLogic;
	}

	@Override
	public TimeZoneLogic timeZoneLogic(){
		return timeZoneLogic;
	}

	@Override
	public ApnLogic apnLogic(){
		return apnLogic;
	}

	@Override
	public CalipsaRedactionLogic calipsaRedactionLogic() {
		return calipsaRedactionLogic;
	}

	@Override
	public UsbTransferLogic usbTransferLogic() {
		return usbTransferLogic;
	}

	@Override
	public CryptshareLogic cryptshareLogic() {
		return cryptshareLogic;
	}

	@Override
	public AurorLogic aurorLogic() {
		return aurorLogic;
	}

	@Override
	public EvidenceComLogic evidenceComLogic() {
		return evidenceComLogic;
	}

	@Override
	public JustizboxLogic justizboxLogic(){
		return justizboxLogic;
	}

	@Override
	public CustomFieldValidationLogic customFieldValidationLogic() {
		return customFieldValidationLogic;
	}

	@Override
	public DeviceParLogic deviceParLogic() {
		return deviceParLogic;
	}

	@Override
	public AttachmentUploadLogic attachmentUploadLogic() {
		return attachmentUploadLogic;
	}

	/**
	 * Returns a new WatermarkLogic on every call rather than a shared instance.
	 */
	@Override
	public WatermarkLogic watermarkLogic() {
		return new WatermarkLogic();
	}

	/**
	 * Works only after initialiseDependencyResolver has run late in startup; before that the
	 * resolver field is still null.
	 */
	@Override
	public ConnectionInfoService connectionInfoService() {
		// One service for the whole server: the certificates configuration's bean, which has the VMCA status checker.
		return dependencyResolver.getInstanceOf(ConnectionInfoService.class);
	}

	/**
	 * Builds a new HSM-backed steganography logic on every call, from the current init settings.
	 * Optional HSM host, port, key id, user and password become null when they are not configured.
	 * The external tool is run through ProcessUtils.execForeground.
	 */
	@Override
	public SteganographyLogic steganographyLogic() {
		SteganographyConfig config = new SteganographyConfig.Builder()
				.enabledAtDownload(initSettings.getSteganographyDownload())
				.executablePath(initSettings.getSteganographyExecutablePath())
				.inPlace(initSettings.getSteganographyInPlace())
				.hsmHost(initSettings.getSteganographyHost().orElse(null))
				.hsmPort(initSettings.getSteganographyPort().orElse(null))
				.hsmKeyId(initSettings.getSteganographyKeyId().orElse(null))
				.hsmUsername(initSettings.getSteganographyUser().orElse(null))
				.hsmPassword(initSettings.getSteganographyPassword().orElse(null))
				.build();
		return new SteganographyLogicUsingHsm(config, ProcessUtils::execForeground);
	}

	@Override
	public KmsLogic keyManagementServiceLogic() {
		return keyManagementServiceLogic;
	}

	@Override
	public PendoAnalyticsLogic pendoAnalyticsLogic() {
		return pendoAnalyticsLogic;
	}

	@Override
	public MsiPortalLogic msiPortalLogic() {
		return msiPortalLogic;
	}

	@Override
	public FeedsLogic feedsLogic() {
		return feedsLogic;
	}

	@Override
	public DownloadLogic downloadLogic() {
		return downloadLogic;
	}

    @Override
    public SystemEventLogic systemEventLogic() {
        return systemEventLogic;
    }

    @Override
    public TranscriptionsLogic transcriptionsLogic() {
        return transcriptionsLogic;
    }

    @Override
    public ImageAnalysisLogic imageAnalysisLogic() {
        return imageAnalysisLogic;
    }

    /**
     * Runs the whole startup and returns whether it completed. The order matters: the grid decides
     * whether this node is the database core before the database is opened, the proxy and settings
     * must exist before any sub-logic is built, and keys are set up before file spaces encrypt
     * theirs. Any throwable records a failure message for the platform status file and is
     * rethrown. The finally block always calls quitLogic, which tears down what was built when
     * initialised is still false.
     */
    public boolean initialiseLogic(String loadDataPath, boolean confirmFixFolderPermissions, boolean testMode) throws Exception {

        long initialisationStartTime = System.currentTimeMillis();

        // Keeps init settings set by createForUnitTest; otherwise loads the defaults.
        if(initSettings == null) {
            initSettings = new InitSettings();
        }

        // Production mode can only be switched on here, never off.
        if (initSettings.productionMode_dontUseThisUseTheOneInLogicInstead()) {
            productionMode = true;
        }
        
        // Sets the JVM trust store properties before anything in the startup can open a TLS
        // connection.
        setupDefaultSslTrustStore();

        // Static switches read by OsUtil and the codec pipeline. They are set before any file
        // space or codec is created, so those pick up the configured values.
        OsUtil.FORCED_CLUSTER_SIZE = initSettings.getForcedClusterSize();
        VideoCodecPipeline.ENABLE_REDACTION_FILTER = initSettings.enableRedactionFilter();
        VideoCodecPipeline.FFMPEG_TOOL = initSettings.getFfmpegTool();

        // Set only for a DirectoryPermissionException. quitLogic then leaves a failed grid worker
        // running, so its folders can be fixed through the desktop UI, instead of restarting it.
        AtomicBoolean mustBeFixedOnWorkerWithSwingUi = new AtomicBoolean(false);
        try {
            // Registers the listener that restarts the service on a time zone change before any
            // other listener is added.
            initialiseTimeZone();

            timeZoneLogic = new TimeZoneLogic(this, listeners);

            // Password storage is configured from the init settings before the user logic below
            // hashes or checks any password.
            PasswordStorage.initialise(initSettings);

            // The long-task executor must exist before setupServiceUpTracking, the media store
            // reaper and scheduleLongTask use it.
            longTaskExecutor = ThreadUtil.newSingleThreadScheduledExecutor("logic-longTask", 0, true, false);

            logicExecutor = new LogicExecutor();

            // Opens the status file and clears any failure message left by an earlier attempt.
            openPlatformStatus(true);

            setInitDetails(InitDetailsStatus.INITIALISING_LIVE_STATS,"Initialising LiveStats");
            initialiseLiveStats();
            setInitDetails(InitDetailsStatus.INITIALISING_FILESYSTEM,"Initialising Filesystem");
            initialiseFilesystem();
            setInitDetails(InitDetailsStatus.INITIALISING_LOGGING_TO_FILE,"Initialising Logging to File");
            initialiseLoggingToFile();
            setInitDetails(InitDetailsStatus.CHECKING_FOLDER_PERMISSIONS,"Initialising Folder Permissions");
            checkPrivateFolderPermissions(confirmFixFolderPermissions);
            setInitDetails(InitDetailsStatus.INITIALISING_CONFIG_FOLDER,"Initialising Configuration Files");
            initialiseConfigFolder();

            setInitDetails(InitDetailsStatus.INITIALISING_GRID,"Initialising data grid");
            // The grid decides this node's role. Every later isDbCore and isWorker check in
            // startup depends on it.
            initialiseDataGrid();

            // Only a database core that manages its own server starts it; workers and nodes using
            // an external database skip this step.
            if (initSettings.getDbManageServer() && gridLogic.isDbCore()) {
                setInitDetails(InitDetailsStatus.INITIALISING_DATABASE_SERVER,"Initialising Database Server");
                initialiseDatabaseServer(loadDataPath);
            }

            setInitDetails(InitDetailsStatus.INITIALISING_DATABASE,"Initialising Database");
            // The database must be open before any step that reads or writes data; a worker
            // connects with the details the core sent it.
            initialiseDatabase();
           
            // Data migrations and uptime tracking run only on the node that owns the database, so
            // a standby core or a worker does not write them.
            if (gridLogic.isDbCore()) {
                dataManipulation();
                setupServiceUpTracking();
            }

            setInitDetails(InitDetailsStatus.INITIALISING_APP_MONITOR,"Initialising AppMonitor");
            initialiseAppMonitor();

            // Warnings raised while the database was opened reach the AppMonitor only now, because
            // the monitor did not exist before.
            db.getStartupWarnings().forEach(this::addWarning);

            setInitDetails(InitDetailsStatus.INITIALISING_PROXY_AND_SETTINGS,"Initialising Proxy and Settings");
            initialiseProxyAndSettings();

            // AuditLogic needs the proxy, so it is built right after initialiseProxyAndSettings.
            auditLogic = new AuditLogic(proxy, listeners);

            initialiseGridCore();

            setInitDetails(InitDetailsStatus.INITIALISING_LICENCES,"Initialising Licences");
            initialiseLicences();
            localeLogic = new LocaleLogic(proxy, listeners);
            registerDeadlockMonitorHandler();
            // Roles, users and relations are built and initialised before the initial setup check
            // and the startup hook, both of which depend on that data.
            initialiseUserAndRoleLogic();
            // Decides whether the UI must run initial setup or this server is not the primary,
            // from the database mutex and the installation flags.
            checkIfInitialSetupRequired();

            setInitDetails(InitDetailsStatus.INITIALISING_LOCALES,"Initialising Localization");
            // Audit language packs point at the ordinary packs, so initialiseLocales must have
            // created those first.
            initialiseLocales();
            initialiseAuditLocales();
            initialiseSupportedMimeTypes();

            // Run the startup hook
            getStartupHookHandler().runStartupHook();

            // Purges the application temp directory but keeps the files of export jobs that are
            // still uploading.
            purgeAppTempDir();
            ephemeralAccessUrlStore = new EphemeralAccessUrlStore();

            // Key management, certificate and shareable key logic must exist before file storage
            // encrypts its file space keys below, and before later migrations encrypt values in
            // the settings.
            setupKeyAndCertLogicForEncryption();

            setInitDetails(InitDetailsStatus.INITIALISING_FILE_SPACES,"Initialising FileSpaces");

            exportLogic = new ExportLogic(proxy, listeners);
            boxExportLogic = new BoxExportLogic(proxy, listeners);
            incidentLogic = new IncidentLogic(proxy, listeners);
            fileStorageLogic = new FileStorageLogic(proxy, listeners);
            reservationHelper = new ReservationLogicHelper(proxy, listeners);
            // Encrypts the file space encryption keys and then loads the file space settings,
            // using the certificate logic set up just above.
            fileStorageLogic.encryptFileSpaceEncryptionKeys();
            fileStorageLogic.initialiseFileSpaceSettings();

            twoFactorAuthenticationLogic = new TwoFactorAuthenticationLogic(proxy, listeners);
            twoFactorAuthenticationLogic.initialise();

            systemHealthCheckLogic = new SystemHealthCheckLogic(proxy, listeners);
            systemHealthCheckLogic.initialise();
            
            // Logic for an optional feature is created only when that feature is present;
            // otherwise the field stays null and its accessor returns null.
            if (PssOptionalFeature.hasVideoEdgeNvr()) {
                videoEdgeNvrLogic = new VideoEdgeNvrLogic(proxy, listeners);
            }
            
            apnLogic = new ApnLogic(proxy, listeners);

            setInitDetails(InitDetailsStatus.INITIALISING_DEVICE_LOGIC, "Initialising DeviceLogic");

            // Both external-agent executors share one stats object, which logs using the
            // configured threshold and interval.
            SimpleTracingExecutorStats extAgentExecutorStats = new SimpleTracingExecutorStats(initSettings.getExtAgentThreadLoggingThreshold(), initSettings.getExtAgentThreadLoggingIntervalSecs());
            SimpleTracingExecutorService externalAgentExecutor = SimpleTracingExecutorService.create("extAgent", extAgentExecutorStats);
            // The slow executor's concurrency is the configured maximum but never less than 1; for
            // example, a configured 0 gives 1 thread.
            SimpleTracingExecutorService externalAgentSlowExecutor = SimpleTracingExecutorService.create("extAgentSlow", extAgentExecutorStats, Math.max(1, initSettings.getExternalAgentActionExecutorMaximumConcurrent()));
            deviceLogic = new DeviceLogic(proxy, listeners, externalAgentExecutor, externalAgentSlowExecutor);
            replicationLogic = new ReplicationLogic(proxy, userAndGroupLogic.getPasswordChecker());
            rfidLogic = RfidLogic.create(proxy, listeners);

            // initialisePart2 needs the device and RFID logic created just above, and it takes
            // ownership of the two executors.
            initialisePart2(externalAgentExecutor, externalAgentSlowExecutor);
            setInitDetails(InitDetailsStatus.CHECKING_STARTUP_PERMISSION,"Checking StartUp Permission");
            // Stops startup when the service's OS account is not an administrator; otherwise the
            // application start is audited.
            checkStartupPermission();

            setInitDetails(InitDetailsStatus.INITIALISING_ENCRYPTION,"Initialising Encryption");
            initialiseEncryption();

            genetecGateway = GenetecGateway.create(proxy);

            setInitDetails(InitDetailsStatus.INITIALISING_VDS,"Initialising VDS");
            // Starts the VDS logic, authentication manager, feeds and web server. initComplete and
            // the handling of failed logins both need the web server controller.
            initialiseVds();

            setInitDetails(InitDetailsStatus.INITIALISING_RTSP,"Initialising RTSP server");
            initialiseRtspServer();

            if(PssOptionalFeature.hasStreaming()) {
                setInitDetails(InitDetailsStatus.INITIALISING_ONVIF,"Initialising Onvif");
                onvifLogic = OnvifLogic.create(proxy, listeners);
            }

            if (PssOptionalFeature.hasClearance()) {
                setInitDetails(InitDetailsStatus.INITIALISING_CLEARANCE,"Initialising Clearance");
                clearanceLogic = new ClearanceLogic(proxy, listeners);
            }

            // Tells the licence logic which automatic export mode the settings select. Both flags
            // come from one enum value, so at most one of them is true.
            licenceLogic.setClearanceExportEnabled(getSettings().getAutoFileExportMode() == Settings.AutoExportMode.CLEARANCE_EXPORT);
            licenceLogic.setMiddlewareExportEnabled(getSettings().getAutoFileExportMode() == Settings.AutoExportMode.MIDDLEWARE_EXPORT);

            if (PssOptionalFeature.hasAssetImport()) {
                setInitDetails(InitDetailsStatus.INITIALISING_ASSET_IMPORT,"Initialising Asset Import");
                importLogic = new ImportLogic(proxy, listeners);
                initialiseImports();
            }

            crsLogic = CRSLogic.create(proxy, listeners);
            crsLogic.initialise();

            ccVaultLogic = new CCVaultLogic(proxy, listeners);
            ccVaultLogic.initialise();

            ccAwareLogic = new CCAwareLogic(proxy, listeners);
            ccAwareLogic.initialise();

            setInitDetails(InitDetailsStatus.INITIALISING_TVM,"Initialising TVM");
            tvmLogic = new TvmLogic(proxy, listeners);
            tvmLogic.start();

            customFieldValidationLogic = new CustomFieldValidationLogic(proxy, listeners);
            customFieldValidationLogic.initialise();

            cryptshareLogic = new CryptshareLogic(proxy, listeners);
            // These optional integrations are always constructed, so their accessors never return
            // null after startup, but each is initialised only when it reports itself configured.
            if(cryptshareLogic.isConfigured()) {
                cryptshareLogic.initialise();
            }

            aurorLogic = new AurorLogic(proxy, listeners);
            if (aurorLogic.isConfigured()) {
                aurorLogic.initialise();
            }

            justizboxLogic= new JustizboxLogic(proxy, listeners);
            if (justizboxLogic.isConfigured()) {
                justizboxLogic.initialise();
            }

            evidenceComLogic = new EvidenceComLogic(proxy, listeners);
            if (evidenceComLogic.isConfigured()) {
                evidenceComLogic.initialise();
            }

            msiPortalLogic = new MsiPortalLogic(proxy,listeners);
            msiPortalLogic.initialise();

            pendoAnalyticsLogic = new PendoAnalyticsLogic(proxy,listeners);
            pendoAnalyticsLogic.initialise();

            downloadLogic = new DownloadLogic(proxy,listeners);
            downloadLogic.initialise();

            oAuth2Logic = OAuth2Logic.create(proxy, listeners);
            oAuth2Logic.initialise();

            samlLogic = SamlLogic.create(proxy, listeners);

            // Waits for the user relations logic to report that its startup work is done before
            // continuing.
            userRelationsLogic.waitForStartupComplete();

            // The iris logic exists only when it is enabled in the init settings; otherwise
            // irisLogic() returns null.
            if (initSettings.getIrisEnabled()) {
                irisLogic = new IrisLogic(proxy, listeners);
                irisLogic.initialise();
            }

            fipsProxyLogic = new FIPSProxyLogic(proxy, listeners, FIPSLogicDependencies.getDefault());

            recordingExportLogic = new RecordingExportLogic(proxy,listeners);
            recordingExportLogic.initialise();

            systemEventLogic = SystemEventLogic.create(proxy, listeners);
            transcriptionsLogic = TranscriptionsLogic.create(proxy, listeners);
            imageAnalysisLogic = ImageAnalysisLogic.create(proxy, listeners);

            initialiseTempFileAccessLogic();

            setInitDetails(InitDetailsStatus.INITIALISING_EXPORTER,"Initialising Exports");
            initialiseExports();

            initialiseIncidents();

            // the USB transfer logic looks up services through the dependency resolver
            initialiseDependencyResolver(testMode);
            initialiseUsbTransferLogic();

            deviceParLogic = new DeviceParLogic(proxy, listeners);
            attachmentUploadLogic = new AttachmentUploadLogic(proxy, listeners);
            attachmentUploadLogic.initialise();

            setInitDetails(InitDetailsStatus.INITIALISING_COMPLETE,"Initialising Complete");

            // This is the end of the main proxy logic initialisation routine.
            initComplete(testMode);

            // Post-start data changes. Each is guarded by an installation flag or by an
            // empty-value check, so a restart does not repeat it.
            convertVehicleAdminPasswordHashToEncryptedIfRequired();
            setParGroupKeyEncrypted();
            upgradeDeviceProfilesOnStartup();
            notifyGridStartupComplete();

            // The lock manager is created only now, so tryLock, renewLock and the other lock calls
            // work only after this point.
            lockManager = new LockManager(proxy);

            // The deletion thread, evacuation logic and file verification start only on the
            // database core.
            startDeletionThread();

            // Deleting the status file marks startup as past its failure-prone part; later status
            // writes are skipped until shutdown opens the file again.
            closePlatformStatus();

            migrateEmailInitSettingsToSettings();
            migrateUseWebSocketsInitSettingsToSettings();
            migrateDownloadOldestFirstInitSettingsToSettings();
            migrateDeviceMaintenanceInitSettingsToSettings();
            migrateAiRedactionInitSettingsToSettings();

            // Brings the system time zone in line with the database time zone, passing whether
            // this node is the database core.
            timeZoneLogic.synchronizeSystemTimeZoneWithDatabaseTimezone(AuditSession.SYSTEM, gridLogic.isDbCore());

            setRfidDefaultSettingsBasedOnInitSettings();
            removeUnassignedRecordingUserWhenUnassignedRecordingIsOff();
            setStreamingAndOffloadInNetworkProfile();
            renameReferenceCodeCustomField();

            InstallationFlagHandler installationFlagHandler = new InstallationFlagHandler(this);
            installationFlagHandler.createAssistedTranscriptsFromManualTranscripts();
            installationFlagHandler.createTranscriptionFilesFromMetadata();
            installationFlagHandler.hashVehicleAdminPasswordWithPbkdf2();
            installationFlagHandler.markFipsCompliantDeviceProfiles();

            oAuth2Logic.setupOAuthMapping();
            oAuth2Logic.setupOauth2RealmMapping();

            themeResourceLogic.cleanupDefaults();

            // Startup changes for existing installations only run if they have never been made before.
            try(PssHibernateThreadContext ctxt = getContext()) {
                // Sets the connection-loss restart flag to true the first time; no other data
                // changes along with it here.
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();

                if (!installationFlags.isChangedConnectionLossRestartTime()) {
                    installationFlags.setChangedConnectionLossRestartTime(true);
                }
                ctxt.commit();
            }

            // The out-of-memory handler is registered near the end, once the services it could
            // halt are running.
            registerLogExceptionHandlers();

            // The redaction poller starts only when that integration is configured and polling is
            // enabled in the init settings.
            if (calipsaRedactionLogic.isConfigured() && getInitSettings().isCalipsaPollerEnabled()) {
                calipsaRedactionLogic.startPolling();
            }
            
            transcriptionsLogic.startup();

            // Only reached when every step succeeded. quitLogic in the finally block sees this as
            // true and does nothing.
            initialised = true;

            if(OsUtil.RUNNING_IN_JUNIT) {
                unitTestingAndNotFirstLogicStartup = true;
            }
        } catch(DirectoryPermissionException e) {
            // Folder permission problems have to be fixed by hand, so a worker keeps running for
            // the desktop UI instead of restarting (see quitLogic).
            mustBeFixedOnWorkerWithSwingUi.set(true);
            setPlatformFailureStatus(e);
            throw e;
        } catch (ServerConnectionException e) {
            // gridLogic is null if the failure came before initialiseDataGrid. A worker reports
            // the error to the core and delays its own teardown so that report can be delivered.
            if(gridLogic != null) {
                if(!gridLogic.isDbCore()) {
                    gridLogic.notifyStartUpError(String.format("Worker '%s' cannot be initialised. %s", gridLogic.getNodeName(), e.getBestDescription()));
                    waitToQuit = true;
                }
            }
            setPlatformFailureStatus(e);
            throw e;
        } catch(Throwable e) {
            setPlatformFailureStatus(e);
            throw e;
        } finally {
            // On a failed worker, teardown waits 30 seconds on the long-task executor; otherwise
            // quitLogic runs now. After a successful start it does nothing.
            if(waitToQuit) {
                scheduleLongTask(() -> quitLogic(mustBeFixedOnWorkerWithSwingUi), 30, TimeUnit.SECONDS);
            } else {
                quitLogic(mustBeFixedOnWorkerWithSwingUi);
            }
        }

        // Reached only when no exception escaped, so a failed start logs no duration.
        long initialisationEndTime = System.currentTimeMillis();
        long initialisationMs = initialisationEndTime - initialisationStartTime;
        LOG.info("The duration of initialisation was %s ms (initialised:%s)",initialisationMs, initialised);

        return initialised;
    }

    /**
     * The usual entry point: the same as the three-argument form with testMode false.
     */
    public boolean initialiseLogic(String loadDataPath, boolean confirmFixFolderPermissions) throws Exception {
        return initialiseLogic(loadDataPath, confirmFixFolderPermissions, false);
    }

    /**
     * The ECMS settings builder and the USB transfer logic look up services through the dependency
     * resolver, so this runs after initialiseDependencyResolver.
     */
    private void initialiseUsbTransferLogic() {
        EcmsAppSettingsBuilder ecmsConfigBuilder = new EcmsAppSettingsBuilderFactory(this).create();
        usbTransferLogic = UsbTransferLogic.create(this, ecmsConfigBuilder, listeners);

    }

    /**
     * Tears down after a failed start and decides whether the service should restart. Nothing
     * happens when initialised is true. The restart runs on a new thread, so this method returns
     * without waiting for it.
     */
    private void quitLogic(AtomicBoolean mustBeFixedOnWorkerWithSwingUi) {
        if (!initialised) {
            // Read before quit(), because quit sets gridLogic to null. A grid logic that was never
            // created counts as the database core, so no restart follows.
            boolean dbCore = gridLogic == null || gridLogic.isDbCore();
            try {
                // Might throw if failed very early, like when connecting to database:
                quit();
            } catch (Throwable e) {
                LOG.error(e, "Incomplete clean up after failed start up");
            }
            // A failed worker restarts unless the failure was a folder permission problem. A
            // standby core, meaning a core that is not the database core, always restarts. A
            // failed database core stays down.
            if (initSettings.getGridNodeType() == GridNodeType.WORKER) {
                if (mustBeFixedOnWorkerWithSwingUi.get()) {
                    LOG.info("Grid worker: run desktop UI against this worker to fix startup problem");
                } else {
                    LOG.info("Grid worker: shutting down service after failed startup");
                    new Thread(this::doServiceRestartNow).start();
                }
            } else if (!dbCore) {
                LOG.info("Grid standby core: shutting down service after failed startup");
                new Thread(this::doServiceRestartNow).start();
            }
        }
    }

    /**
     * On the database core, publishes the connection, codec, authentication and notification
     * details that workers need, and marks the grid ready for them. On a worker, reports its own
     * startup as complete. Any other role does nothing.
     */
    private void notifyGridStartupComplete() throws IOException {
        if (gridLogic.isDbCore()) {
            WorkerConfig workerConfig = new WorkerConfig();
            workerConfig.licensed = PssOptionalFeature.hasGrid();
            workerConfig.dbType = DatabaseType.get();
            // A node of type CORE gives workers the worker database host from the grid core
            // settings; any other database-core type gives its own init settings host.
            workerConfig.dbHost = gridLogic.getNodeType() == GridNodeType.CORE ?
                getSettings().getGridCoreSettings().workerDatabaseHost :
                initSettings.getDbHost();
            workerConfig.dbPort = initSettings.getDbPort();
            workerConfig.dbPassword = PasswordFileHelper.getPassword(initSettings);
            workerConfig.codecOverrides = initSettings.getCodecOverrides();
            workerConfig.coreGridWebUri = gridLogic.getCoreUrl();
            workerConfig.loopbackGridWebUri = gridLogic.getLoopbackUrl();
            workerConfig.jdbcConnectionString = initSettings.getJdbcConnectionString();
            workerConfig.authHeader = gridLogic.getGridAuthHeader();
            workerConfig.adoConnectionString = initSettings.getAdoConnectionString();
            workerConfig.fileStorageUsesEncryptedKeys = fileStorageLogic.usesEncryptedKeys();
            workerConfig.smsNotificationsEnabled = initSettings.getGridWorkerSmsNotificationsEnabled();
            workerConfig.emailNotificationsEnabled = initSettings.getGridWorkerEmailNotificationsEnabled();
            workerConfig.httpNotificationsEnabled = initSettings.getGridWorkerHttpNotificationsEnabled();
            gridLogic.setReadyForWorkers(workerConfig);
        } else if (gridLogic.isWorker()) {
            gridLogic.workerStartupComplete();
        }
    }

    /**
     * True only when a service-start hook script is present.
     */
    @Override
    public boolean isFetchSiteSecretUseful() {
        return OsUtil.findHookScriptFileIfExists(OsUtil.Hook.SVC_START,false) != null;
    }

    /**
     * Builds a startup hook handler whose status and warning callbacks feed back into this
     * object's status file and AppMonitor.
     */
    private StartupHookHandler getStartupHookHandler() {
        StartupHookHandlerActions actions = new StartupHookHandlerActions() {
            @Override public void updateInitDetails(LogicInitDetails.InitDetailsStatus status, String message) {
                setInitDetails(status, message);
            }
            @Override public void addWarning(SystemWarning warning) {
                LogicImpl.this.addWarning(warning);
            }
        };
        return new StartupHookHandler(
            settingsLogic,
            actions,
            new VdsSiteSecretRetriever(),
            new HookScriptManager(),
            new StartupHookTmpFileHandler()
        );
    }

    @Override
    public File getDefaultFileSpaceParentDir() {
        return filesystem.getDefaultFileSpaceParentDir();
    }

    /**
     * Serializable holder of one path per file space category.
     */
    public static class FileSpaceInitSettings implements Serializable {
        private static final long serialVersionUID = -5496726632973737797L;
        public final Map<Filesystem.FileSpaceCategory,String> paths = new HashMap<>();
    }

    /**
     * Hands out the proxy only after a successful start; otherwise it throws an Error.
     */
    public Logic getInstance() {
        if (initialised) return proxy;
        throw new Error("Logic was not initialised successfully.");
    }

    /**
     * The platform monitor is set up first (the dependency resolver was set up before the USB transfer
     * logic). Discovery must exist before it is registered as a comms handler and handed to the USB drivers.
     */
    private void initComplete(boolean testMode) throws WebserverException {
        PlatformMonitor.logicInitComplete(proxy);
        incidentLogic.initComplete();
        // Discovery gets the comms server as its agent connection server only when that server is
        // enabled; otherwise it gets null, and it is registered as the server's handler only in
        // the same case.
        boolean acs = commsServer.isAgentConnectionServerEnabled();
        discovery = new Discovery(acs ? commsServer : null, initSettings.getAcsExtraNetworksRegex(), proxy, listeners);
        usbDrivers.setDiscovery(discovery);
        commsServer.addDiscoveryDriverInstanceHandler(discovery);
        commsServer.addDiscoveryDeviceListHandler(discovery);
        if (acs) commsServer.addAgentConnectionServerHandler(discovery);
        // USB drivers and discovery start only when discovery is enabled in the settings, this
        // node is the database core and the devices optional feature is present.
        // resetDeviceDiscovery can start them later.
        if (settingsLogic.getSettings().deviceDiscoveryEnabled() &&
                gridLogic.isDbCore() && PssOptionalFeature.hasDevices()) {
            usbDrivers.start();
            discovery.start();
        }
        // The remaining services are told the start is complete only after discovery exists, and
        // in this order.
        webServerController.logicInitComplete(proxy);
        exportLogic.initComplete();
        vdsClient.logicInitComplete(proxy);
        deviceLogic.logicInitComplete(proxy);
        dockControllerLogic.logicInitComplete();
        liveStatTracker.logicInitComplete(proxy);
    }

    /**
     * Sets each JVM trust store property only when the init settings give a non-empty value,
     * leaving the JVM defaults in place otherwise. The OS default trust store type is passed to
     * the settings lookup as the fallback.
     */
    private void setupDefaultSslTrustStore() {
        String overrideTrustStoreType = initSettings.getTrustStoreType(OsUtil.getDefaultTrustStoreType());
        if (!StringUtil.isEmpty(overrideTrustStoreType))
            System.setProperty("javax.net.ssl.trustStoreType", overrideTrustStoreType);
        String trustStore = initSettings.getTrustStore();
        if (!StringUtil.isEmpty(trustStore)) System.setProperty("javax.net.ssl.trustStore", trustStore);
        String trustStorePassword = initSettings.getTrustStorePassword();
        if (!StringUtil.isEmpty(trustStorePassword)) System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    }

    private void initialiseLiveStats() {
        liveStatTracker = new LiveStatsTracker(initSettings, listeners);
    }

    /**
     * Validates the infrastructure directory, the default file space parent and the export temp
     * directory. The filesystem field is set only when validation succeeds; otherwise an
     * InitInfrastructureDirError carries the validation message.
     */
    private void initialiseFilesystem() throws InitInfrastructureDirError, FileNotFoundException {
        File infrastructureDir = initSettings.getInfrastructureDir();
        assert infrastructureDir != null;
        File defaultFileSpaceParentDir = initSettings.getDefaultFileSpaceParentDir();
        assert defaultFileSpaceParentDir != null;
        Filesystem fs = new Filesystem();
        ValidationResult result = fs.initialise(
                infrastructureDir,
                defaultFileSpaceParentDir,
                initSettings.getExportTempDir());
        if (!result.isSuccess()) {
            throw new InitInfrastructureDirError(infrastructureDir.getPath(), result.getResultMessage());
        }
        filesystem = fs;
    }

    /**
     * Checks the permissions of whichever of the config directory and the managed Postgres data
     * directory exist. The policy, built from the site and the caller's confirmation, decides
     * whether problems are fixed or reported. Skipped on later JUnit startups.
     */
    private void checkPrivateFolderPermissions(boolean fixFolderPermissions) throws DirectoryPermissionException, PssDbInitException, FileNotFoundException {
        if (unitTestingAndNotFirstLogicStartup) {
            return;
        }
        List<File> files = new ArrayList<>();
        File configDir = OsUtil.getNonRedirectedAppConfigDir();
        if (configDir.exists()) files.add(configDir);
        File dbDir = filesystem.getPostgresDatabaseDir();
        if (dbDir.exists()) files.add(dbDir);
        DirPermissionCheckPolicy checkPolicy = initSettings.getDirPermissionCheckPolicy(site.preserveDbDirPermissions(), fixFolderPermissions);
        OsUtil.checkPrivateDirPermissions(checkPolicy, files.toArray(new File[files.size()]));
    }

    /**
     * When the config folder differs from the data folder, makes sure it exists as a directory: a
     * file at that path, or a mkdir that fails, stops startup. Then writes a default config file
     * if there is none.
     */
    @SuppressWarnings("ConstantConditions")
    private void initialiseConfigFolder() throws FileNotFoundException, InitInfrastructureDirError, RestartRequiredException {
        File currentFolder = OsUtil.getAppConfigDir();
        File dataDir = OsUtil.getAppDataDir();
        if (!currentFolder.equals(dataDir)) {
            if (currentFolder.exists()) {
                if (!currentFolder.isDirectory())
                    throw new InitInfrastructureDirError(currentFolder.toString(),
                        String.format("Configuration folder %s cannot be created because it is a file.",
                                currentFolder));
            } else {
                LOG.info("Creating config folder %s", currentFolder);
                if (!currentFolder.mkdir())
                    throw new InitInfrastructureDirError(currentFolder.toString(),
                        "Cannot create directory " + currentFolder);
            }
        }
        initSettings.createConfigFileIfDoesNotExist();
    }

    /**
     * A second call keeps the server that is already running. The method always returns true or
     * throws.
     */
    private boolean initialiseDatabaseServer(String loadDataPath) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed, IOException {
        boolean initialised = dbServer != null;
        if (!initialised) {
            dbServer = new DatabaseServerFactory().initialiseDatabaseServer(site, initSettings, filesystem, loadDataPath);
            initialised = true;
        }
        return initialised;
    }

    /**
     * Writes the version, OS user and default locale to the log. It always returns true.
     */
    private boolean initialiseLoggingToFile() {
        LOG.info("Software version: %s", Version.getApplicationVersionLabel());
        LOG.info("Version=%s", Version.desc(null));
        LOG.info("Current user = %s", System.getProperty("user.name"));
        LOG.info("Default locale = %s", Locale.getDefault());
        return true;
    }

    /**
     * Wraps any failure while starting the grid logic in PssServiceException, so initialiseLogic
     * sees one exception type.
     */
    private void initialiseDataGrid() throws PssServiceException {
        try {
            gridLogic = new GridLogic(this);
            gridLogic.initialise();
        } catch (Exception e) {
            throw new PssServiceException("Failed to start grid logic", e);
        }
    }

    /**
     * Finishes the grid core setup once the proxy, settings and audit logic exist; any failure
     * becomes PssServiceException.
     */
    private void initialiseGridCore() throws PssServiceException {
        try {
            gridLogic.completeCoreInitialisation();
        } catch (Exception e) {
            throw new PssServiceException("Failed to initialise grid core", e);
        }
    }

    /**
     * Workers connect with the database type, host, port, password and connection string sent by
     * the core. The false in the application-mutex position means a worker never takes that mutex.
     */
    private DatabaseCreateConfig createDatabaseConfigForWorker(
            String database, String username, WorkerConfig workerConfig) {
        return new DatabaseCreateConfig(workerConfig.dbType, workerConfig.dbHost, workerConfig.dbPort,
                database, username, workerConfig.dbPassword, workerConfig.jdbcConnectionString,
                false, initSettings.getDbPoolConfig());
    }

    /**
     * Uses the managed server's password when this node runs one, otherwise the password file; an
     * unreadable password file throws IOException.
     */
    private DatabaseCreateConfig createDatabaseConfig(String database, String username) throws IOException {
        String dbPassword = dbServer != null ? dbServer.getPassword(initSettings) : PasswordFileHelper.getPassword(initSettings);
        return new DatabaseCreateConfig(initSettings.getDbType(), initSettings.getDbHost(), initSettings.getDbPort(),
                database, username, dbPassword, initSettings.getJdbcConnectionString(),
                initSettings.getDbUseAppMutex(), initSettings.getDbPoolConfig());
    }

    /**
     * Opens the database only if it is not open yet, and always returns true or throws. Connection
     * failures become a ServerConnectionException with SERVER_INIT_FAILED. A schema migration
     * failure becomes PssDbInitException with the cause's message appended; for example "No
     * upgrader" with cause "schema 12" gives "No upgrader: schema 12".
     */
    private boolean initialiseDatabase() throws ServerConnectionException, IOException, AppMutexAlreadyLockedException, PssDbInitException {
        if (db == null) {
            try {
                String username = "pss";
                String database = "pss";
                DatabaseCreateConfig dbConfig;
                // A worker takes its connection details from the core. If the core has no grid
                // licence this is logged, but the worker still connects.
                if (gridLogic.isWorker()) {
                    WorkerConfig workerConfig = gridLogic.getWorkerConfig();
                    if (!workerConfig.licensed) {
                        LOG.info("THIS WORKER WILL NOT BE USED - CORE HAS NO LICENCE");
                    }
                    dbConfig = createDatabaseConfigForWorker(database, username, workerConfig);
                } else {
                    dbConfig = createDatabaseConfig(database, username);
                }
                // The global database type is set before PssDatabase.setup, so code that calls
                // DatabaseType.get during setup sees the right kind.
                DatabaseType.setDatabaseType(dbConfig.databaseType());
                db = PssDatabase.setup(dbConfig.toCreateConfig(initSettings.isAuditLogPartitioningEnabled()));
                boolean dbSetupOk = false;
                try {
                    MigrationPlan plan = db.getSchemaMigrationPlan();
                    // A schema change needs exclusive access: the database mutex is acquired, with
                    // ShutdownWatcher::halt as the callback and the configured timeout, before the
                    // schema is created or upgraded.
                    if (plan.requiresSchemaChange()) {
                        db.acquireDatabaseMutex(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds());
                        db.createOrUpgradeSchema(plan);
                    } else {
                        // With no schema change, a database core first lets a secondary core wait,
                        // then only tries for the mutex. If another server holds it, this node
                        // stops being the database core and the rest of startup runs as a standby;
                        // on success the stored application version info is updated.
                        if (gridLogic.isDbCore()) {
                            gridLogic.delayAcquiringDbMutexIfSecondaryCore();
                            if (!db.tryAcquireDatabaseMutex(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds())) {
                                gridLogic.setNotDbCore();
                            } else {
                                db.updateApplicationVersionInfo(null);
                            }
                        }
                    }
                    // A pending upgrade of the managed server is finalised between the database's
                    // before and after hooks.
                    if (dbServer != null && dbServer.requiredUpgradeFinalization()) {
                        db.beforeDbServerUpgradeFinalize();
                        dbServer.finalizeUpgrade(true);
                        db.afterDbServerUpgradeFinalize(ShutdownWatcher::halt, initSettings.getDbAppMutexTimeoutSeconds());
                    }
                    dbSetupOk = true;
                } finally {
                    // Any failure above shuts the database down and clears db, so nothing uses a
                    // half-set-up connection and a later call starts again.
                    if (!dbSetupOk) {
                        try {
                            db.shutdown();
                        } finally {
                            db = null;
                        }
                    }
                }
            } catch (SQLException | DatabaseConnectionException x) {
                // SQL and connection failures are reported to the client as a server
                // initialisation failure.
                throw new ServerConnectionException(
                        ServerConnectionException.ConErr.SERVER_INIT_FAILED,
                        "Internal database error", x
                );
            } catch (SchemaMigrationException x) {
                // The cause says why, e.g. that no upgrader knows the database's schema.
                throw new PssDbInitException(x.getCause() == null ? x.getMessage() : x.getMessage() + ": " + x.getCause().getMessage(), x);
            } finally {
                // Runs on every path. If the server still reports that finalisation is required
                // here, it is finalised with false.
                if (dbServer != null && dbServer.requiredUpgradeFinalization()) {
                    dbServer.finalizeUpgrade(false);
                }
            }
        }
        return true;
    }

    /**
     * Creates the proxy once. Then, inside a database context, it builds the settings logic, makes
     * sure the local basestation and audit location exist, and loads the settings with every
     * stored file space; on the core it also runs initialiseVdsSites. initialisePart2 later
     * rebuilds the settings controller with only the file spaces this node can reach.
     */
    private void initialiseProxyAndSettings() throws IOException {
        if (proxy == null) {
            proxy = (Logic) Proxy.newProxyInstance(
                Logic.class.getClassLoader(),
                new Class<?>[] { Logic.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Methods declared on DbLogic are refused with ShutDownInProgress once
                        // shutdown has begun; otherwise a new OUTER context is pushed for the call
                        // and closed after it. Methods declared on other interfaces are invoked
                        // directly, without a context.
                        if (method.getDeclaringClass() == DbLogic.class) {
                            if (shuttingDown) {
                                throw new ShutDownInProgress();
                            }
                            // DbLogic calls run inside an outer Hibernate thread context
                            try(HibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.OUTER, true)) {
                                db.hibernateContext.pushContext(context);
                                try {
                                    // method.invoke wraps whatever the target throws; the cause is
                                    // rethrown so callers see the original exception type.
                                    return method.invoke(LogicImpl.this, args);
                                } catch (InvocationTargetException x) {
                                    throw x.getCause();
                                }
                            }
                        }
                        try {
                            return method.invoke(LogicImpl.this, args);
                        } catch (InvocationTargetException x) {
                            throw x.getCause();
                        }
                    }
                }
            );
        }
        db.hibernateContext.runInDbContext(new Thrunnable() {
            @Override
            @SuppressWarnings("ResultOfMethodCallIgnored")
            public void run() throws Throwable {
                settingsLogic = new SettingsLogic(proxy, listeners);
                db.basestation.createLocalBasestation();
                db.auditLocation.createLocalLocation();
                Settings settingsEntity = db.settings.get(initSettings, site);
                // The test hook must change the entity before the controller is built from it.
                if (settingsTweaker != null) settingsTweaker.accept(settingsEntity);
                List<FileSpace> fileSpaces = db.fileSpaces.findAll();
                settingsLogic.initController(new SettingsController(settingsEntity,
                            VdsSettings.from(settingsEntity, initSettings),
                            new FileSpaceCollection(fileSpaces)));
                // Only the database core changes VDS site accounts; the change commits together
                // with the settings work.
                if (gridLogic.isDbCore()) {
                    initialiseVdsSites();
                }
                HibernateContext.commit();
            }
        });
    }

    /**
     * Creates an enabled language pack with no YAML for each built-in locale that has none yet,
     * then loads every pack into UiBundle and commits. Override keys come from the init settings.
     * The server bundle then switches to the configured server locale, which needs settingsLogic.
     */
    private void initialiseLocales() {
	try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
	    for (String localeName : UiBundle.getBuiltInLocaleNames()) {
		LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
		if (lp == null) {
		    lp = new LanguagePack();
		    Locale locale = LocaleUtil.valueOf(localeName);
		    lp.setLocaleCode(localeName);
		    // The display name is the locale's name in its own language; when LocaleUtil.valueOf
		    // returns null, the code itself is used as the name.
		    lp.setDisplayName(locale == null ? localeName : locale.getDisplayName(locale));
		    lp.setEnabled(true);
		    lp.setYaml(null);
		    ctxt.db.languagePacks.save(lp);
		}
	    }
	    // Every pack, built-in or not, is loaded, so packs added by users are included.
	    UiBundle.setLanguagePacks(ctxt.db.languagePacks.findAll());
	    ctxt.commit();
	}
	UiBundle.loadOverrideKeys(initSettings);
	serverBundle = UiBundle.getAccessor(settingsLogic.getSettings().getServerLocale());
    }

    /**
     * For each built-in audit locale, creates an enabled audit language pack tied to the ordinary
     * pack for that locale when none exists, then loads all of them, passing true to getAll, into
     * AuditUiBundle.
     */
    private void initialiseAuditLocales() {
	try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
	    for (String localeName : AuditUiBundle.getBuiltInLocaleNames()) {
		LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
		// The audit pack is looked up through the ordinary pack, which initialiseLocales has
		// already created.
		AuditLanguagePack alp = ctxt.db.auditLanguagePacks.getForLanguagePack(lp);
		if (alp == null) {
		    alp = new AuditLanguagePack();
		    alp.setLanguagePack(lp);
		    alp.setEnabled(true);
		    alp.setYaml(null);
		    ctxt.db.auditLanguagePacks.save(alp);
		}
	    }
	    AuditUiBundle.setLanguagePacks(ctxt.db.auditLanguagePacks.getAll(true));
	    ctxt.commit();
	}
    }

    private void initialiseSupportedMimeTypes() {
	initSettings.initialiseMimeTypes();
    }

    /**
     * Time zone configuration is required only when the site has no system time zone database. In
     * that case, any configuration change with timeZoneUpdated set restarts the service.
     */
    private void initialiseTimeZone() {
	boolean configurable = site.isNoSystemTzDb();
	TimeZoneUtil.setConfigurationRequired(configurable);
	if (configurable)
	    addServerListener(new PssServerListener.ConfigChangeListener() {
		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
		    if (changes.timeZoneUpdated)
			LogicImpl.this.restart();
		}
	    });
    }

    /**
     * Second part of startup. In one outer context it loads the settings, keeps only the file
     * spaces this node can use, rebuilds the settings controller, and on the database core creates
     * default profiles, keys, VDS site fixes and device groups. After commit it starts file
     * storage, streaming, notifications, comms, codecs, backups and the other services, which need
     * that data.
     */
    private void initialisePart2(SimpleTracingExecutorService externalAgentExecutor,
	    SimpleTracingExecutorService externalAgentSlowExecutor) throws IOException {
	List<FileSpace> allFileSpaces;
	if (gridLogic.isDbCore())
	    setInitDetails(LogicInitDetails.InitDetailsStatus.CHECKING_FILESPACES, "Checking Filespaces");
	try (PssHibernateThreadContext context = getOuterContext(true)) {

	    // Trusted web proxies are set statically before any request can create an audit session.
	    AuditSession.setTrustedWebProxies(initSettings.getTrustedWebProxies());
	    //Settings for this server

	    Settings settingsEntity = db.settings.get(initSettings, site);

	    if (settingsTweaker != null) {
		settingsTweaker.accept(settingsEntity);
	    }

	    allFileSpaces = db.fileSpaces.findAll();
	    // Drops file spaces this node cannot use; for example, a worker without export runners
	    // loses its EXPORTS spaces.
	    allFileSpaces.removeIf(fs -> !isFileSpaceAccessibleToThisServer(fs));

	    List<FileSpace> localFileSpaces = new ArrayList<>(allFileSpaces);
	    // The controller built in initialiseProxyAndSettings is replaced by one holding only this
	    // node's file spaces.
	    settingsLogic.initController(new SettingsController(settingsEntity, VdsSettings.from(settingsEntity, initSettings),
		    new FileSpaceCollection(localFileSpaces)));
	    customFieldsLogic = new CustomFieldsLogic(this, listeners);
	    if (gridLogic.isDbCore()) {
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_PROFILES, "Initialising Profiles");
		initialiseDeviceProfiles();
		initialiseWifiProfiles();
		initialiseVehicleNetworkProfiles();
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_KEYS, "Initialising Keys");
		// Keys are initialised only while no default shareable key exists, inside this same
		// context.
		if (settingsLogic.getSettings().get().getDefaultShareableKey() == null) {
		    shareableKeyLogic.initialiseKeysInContext(productionMode(), context);
		}
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_VDS_SITES, "Initialising VDS Sites");
		initialiseVdsSites();
		setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_DEVICE_GROUPS, "Initialising Device Groups");
		initialiseDeviceGroups();
	    }
	    context.commit();
	}
	// Runs after the commit above, so the custom fields it reads are stored.
	customFieldsLogic.populateIncidentLabelField();

	setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_FILESTORAGE, "Initialising Filestorage");
	fileStorageLogic.initialiseFileSpaces(allFileSpaces);
	// Only the database core removes test files left in file spaces, and only when that is
	// enabled.
	boolean cleanupTestFiles = gridLogic.isDbCore() && initSettings.getCleanupFileSpaceTestFilesOnStartup();
	fileStorageLogic.checkAllFileSpaces(cleanupTestFiles);
	if (PssOptionalFeature.hasDevices() && gridLogic.isDbCore()) {
	    setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_BUILT_IN_FIRMWARE, "Initialising Built-in Firmware");
	    // The built-in firmware image is imported only on the database core, and only when the
	    // devices feature is present.
	    deviceLogic.images().importBuiltInFirmwareImage();
	}
	streamingLogic = new StreamingLogic(proxy, listeners);
	streamingLogic.initialise();
	notificationLogic = new NotificationLogic(proxy, listeners, new EmailServiceProviderImpl(proxy));
	notificationLogic.initialise();
	selfServiceLogic = new SelfServiceLogic(proxy, listeners);
	selfServiceLogic.initialise();
	downloadManager = new DownloadManager(proxy);
	dockControllerLogic = new DockControllerLogic(proxy, listeners,
		externalAgentExecutor, externalAgentSlowExecutor, longTaskExecutor, lastShutdownTime);
	// The USB device server starts before the comms server, and both start before USB drivers are
	// enabled with them below.
	usbDeviceServer = new UsbDeviceServer(rfidLogic);
	usbDeviceServer.start();
	commsServer = new CommsServer(initSettings.getCommsServerHost(), initSettings.getCommsServerPort(),
		initSettings.useDevAgentConnectionServerOnUsb());
	commsServer.startup();
	String codecServerExe;
	// Sandboxing is used when the OS supports it and it is enabled, or when the override is set
	// regardless of OS support. The codec server then runs from the sandbox path; otherwise it
	// runs from the normal OS path.
	if ((OsUtil.isSandboxingSupported() && initSettings.isSandboxingEnabled()) || initSettings.isSandboxOverrideEnabled()) {
			Sandbox.configure(
					initSettings.getSandboxBaseContainerDeployDir(),
					initSettings.getSandboxContainerRootSource(),
					initSettings.getSandboxToolsUsrDir(),
					initSettings.getSandboxScriptsDir(),
					initSettings.isSandboxBWrapEnabled());
			codecServerExe = Sandbox.codecServerPath();
			LOG.warn("Sandboxing enabled on " + OsUtil.getOsName());
	} else {
	    codecServerExe = OsUtil.getCodecServerExe();
	    LOG.warn("Sandboxing not enabled");
	}
	// The codec manager takes the codec server count, export hardware acceleration and export
	// runner count from the grid logic, and its other options from the init settings.
	codecManager = new CodecManager(
	    gridLogic.getCodecServerCount(),
	    codecServerExe,
	    OsUtil.getRedactionFontDir(),
	    DesiredCodecHardwareCapabilities.create(gridLogic.isExportHardwareAccelerateConfigured(), gridLogic.getExportRunnerCount()),
	    initSettings.isCodecVerboseLoggingEnabled(),
	    initSettings.getPlaybackSourceBitrateOptions(),
	    new AgcFilterGenerator(initSettings.getTwoWayAudioAgcFilterOverride()),
	    initSettings.isCanvasPlayerUseSourceDimension());
	deviceLogic.initCodecs(lastShutdownTime);
	// IVR gets the previous shutdown time as an Instant, or null when it is not known.
	ivrLogic = new IvrLogic(proxy, listeners, lastShutdownTime == null ? null : lastShutdownTime.toInstant());
	ivrLogic.setup();
	exportLogic.calculateHardwareAccelerationInfo();
	// Only the database core keeps media resources; they are reaped every 15 seconds, starting 15
	// seconds from now.
	if (gridLogic.isDbCore()) {
	    mediaResourceStore = new MediaResourceStore();
	    longTaskExecutor.scheduleWithFixedDelay(mediaResourceStore::reap, 15, 15, TimeUnit.SECONDS);
	}
	// USB drivers are enabled only when USB discovery is on, the USB-to-ethernet bridge is off and
	// USB is supported; the first check that fails is logged as the reason.
	if (!initSettings.enableUsbDiscovery())
	    LOG.warn("Not starting USB driver: disabled in configuration");
	else if (OsUtil.isUsbDeviceToEthernetBridgeEnabled())
	    LOG.warn("Not starting USB driver: USB device to ethernet bridge is enabled");
	else if (!OsUtil.isUsbSupported())
	    LOG.warn("Not starting USB driver: USB not supported");
	else
	    usbDrivers.enable(usbDeviceServer, commsServer);
	backupsLogic = new BackupsLogic(proxy, listeners);
	// The backup thread is told whether the database is external. It gets a database name provider
	// only for a managed Postgres server; for any other server the provider is null.
	backupsLogic.startBackupThreadIfRequired(isUsingExternalDatabase(), createEcmsDatabaseNameProvider());
	subnetPlayQualityMatcher = initSettings.getSubnetPlayQualityMatcher();
	companionAppLogic = CompanionAppLogic.create(proxy, listeners);
	userImportLogic = new UserImportLogic(proxy, listeners);
	userImportLogic.initialise(settingsLogic.getSettings().getUserImportToolSettings());
	mapsLogic = new MapsLogic(proxy, listeners);
	calipsaRedactionLogic = CalipsaRedactionLogic.create(proxy, listeners);
	if (calipsaRedactionLogic.isConfigured())
	    calipsaRedactionLogic.initialise();
	// The BAS cache is only initialised outside JUnit; the warning that the feature is off is
	// logged only when the feature is really absent.
	if (PssOptionalFeature.hasBas() && !OsUtil.RUNNING_IN_JUNIT) {
	    LOG.warn("RTA enabled");
	    dockControllerLogic.maybeInitBasCache();
	} else if (!PssOptionalFeature.hasBas()) {
	    LOG.warn("RTA not enabled");
	}
    }

    /**
     * Returns a provider only when the managed server is a Postgres server; otherwise null.
     */
    private EcmsDatabaseNameProvider createEcmsDatabaseNameProvider() {
	return (dbServer instanceof PssPostgresDatabaseServer postgresServer) ?
		new EcmsDatabaseNameProvider(postgresServer) : null;
    }

    /**
     * Only the database core may set up a key management service, using a local core encryptor;
     * every other node gets a disabled KmsLogic. The certificate logic is then built over
     * encryptors made from the proxy, and the shareable key logic is built on this object.
     */
    private void setupKeyAndCertLogicForEncryption() throws KeyInvalidException, ScrambleKeyMissingException, KmsOperationException, DecryptionFailureException, EncryptionFailureException, IOException, EncryptionKeyException {
        Optional<KmsService> kmsService = Optional.empty();
        if (gridLogic.isDbCore()) {
            CoreKeyEncryptor localEncryptor = new CoreKeyEncryptor(proxy);
            kmsService = new KmsServiceSetupDelegate(proxy).setupKmsIfRequired(localEncryptor);
        }
        keyManagementServiceLogic = kmsService.isPresent() ? KmsLogic.enabled(proxy, listeners, kmsService.get()) : KmsLogic.disabled(proxy, listeners);
        EncryptorSet encryptors = EncryptorSet.buildEncryptors(proxy);

        certificateLogic = new CertificateLogic(proxy, listeners, encryptors, EncryptorSublogicSet.buildDefault(proxy, listeners, encryptors));
        shareableKeyLogic = new ShareableKeyLogic(this, listeners);
    }

    /**
     * Only the database core runs a deletion thread; evacuations and file verification need that
     * thread, so they start together with it.
     */
    private void startDeletionThread() {
	if (gridLogic.isDbCore()) {
	    deletionThread = new DeletionThread(proxy, listeners);
	    deletionThread.start();
	    evacuationLogic = new EvacuationLogic(this, deletionThread);
	    evacuationLogic.checkForAndStartEvacuations();
	    fileStorageLogic.setupFileVerification(deletionThread);
	}

    }

    /**
     * The database core can use every file space. Other nodes always use FOOTAGE and RESOURCES,
     * use EXPORTS only with export runners and IMPORT_TEMP only with import runners, and use no
     * other category.
     */
    @Override
    public boolean isFileSpaceAccessibleToThisServer(FileSpace fs) {
	if (gridLogic.isDbCore()) return true;

	switch (fs.getCategory()) {
	    case FOOTAGE:
	    case RESOURCES:
		return true;
	    case EXPORTS:
		return gridLogic.hasExportRunners();
	    case IMPORT_TEMP:
		return gridLogic.hasImportRunners();
	    default:
		return false;
	}
    }

    /**
     * Makes sure every device family except GENERIC has profiles. A family with no profiles gets
     * copies of every VB profile when devices of that family are known; otherwise it gets one
     * default profile. Each new profile gets a fresh priority and its global version incremented
     * before it is saved.
     */
    private void initialiseDeviceProfiles() {
	List<PssRole> rolesWithDefaults = db.pssRoles.getPssRoles().stream()
		.filter(r -> !r.getDefaultDeviceProfiles().isEmpty())
		.collect(Collectors.toList());

	// The list of existing families comes from all existing profiles, so a family counts as
	// present once it has any profile at all.
	List<DeviceProfile> profilesExisting = db.deviceProfiles.findAll();
	List<DeviceProfileFamily> familiesExisting = profilesExisting.stream()
		.distinct()
		.map(p -> p.getFamily())
		.collect(Collectors.toList());
	List<DeviceProfileFamily> familiesRequired = db.devices.getKnownDeviceFamilies();

	// New priorities continue after the highest existing one, or start at 1 when there are no
	// profiles; for example, existing priorities 2 and 5 give the new profiles 6, 7 and so on.
	int nextPriority = profilesExisting.stream()
		.mapToInt(p -> p.getPriority())
		.max()
		.orElse(0) + 1;

	for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
	    if (family == DeviceProfileFamily.GENERIC) continue;
	    // A family that already has a profile is left alone, even if its profiles differ from the
	    // VB ones.
	    if (!familiesExisting.contains(family)) {
		if (familiesRequired.contains(family)) {
		    // copy each VB profile into the missing family
		    for (DeviceProfile profile : profilesExisting) {
			if (profile.getFamily() != DeviceProfileFamily.VB) continue;
			DeviceProfile copy = profile.clone();
			copy.convertTo(family);
			copy.setName(copy.getName() + " (" + Brand.getDeviceFamilyNameFor(family) + ")");
			copy.setPriority(nextPriority++);
			copy.incrementGlobalVersion();
			db.deviceProfiles.save(copy);

			// Any role that has the VB source profile among its defaults also gets the copy as a
			// default.
			for (PssRole role : rolesWithDefaults) {
			    if (role.getDefaultDeviceProfiles().contains(profile)) {
				role.getDefaultDeviceProfiles().add(copy);
			    }
			}
		    }
		} else {
		    // WG families get a profile named "Default (brand)" and other families "Hi-res
		    // (brand)", where brand is the family's brand name; it uses the incident event
		    // category from custom fields.
		    String name = String.format("%s (%s)", family.isWgDeviceProfileFamily() ? "Default" : "Hi-res",
			    Brand.getDeviceFamilyNameFor(family));
		    DeviceProfile defaultProfile = DeviceProfile.createDefault(name, family, customFieldsLogic.getEventCategory().getName());
		    defaultProfile.setPriority(nextPriority++);
		    defaultProfile.incrementGlobalVersion();
		    db.deviceProfiles.save(defaultProfile);
		}
	    }
	}
    }

    /**
     * Starts the Spring application context over the proxy; testMode is passed through to it.
     */
    private void initialiseDependencyResolver(boolean testMode) {
        ApplicationContextHolder.INSTANCE.init(proxy, testMode);
        this.dependencyResolver = new SpringDependencyResolver(ApplicationContextHolder.INSTANCE);
    }

    /**
     * Only when the table is empty: adds a profile named Disabled and makes it the default Wi-Fi
     * profile if none is set.
     */
    private void initialiseWifiProfiles() {

	if (db.wifiProfiles.isEmpty()) {
	    WifiProfile disableProfile = new WifiProfile();
	    disableProfile.setName("Disabled");
	    disableProfile.incrementGlobalVersion();
	    db.wifiProfiles.save(disableProfile);
	    if (settingsLogic.getSettings().get().getDefaultWifiProfile() == null) {
		settingsLogic.getSettings().get().setDefaultWifiProfile(disableProfile);
	    }
	}
    }

   /**
    * Only when the table is empty: creates a Default vehicle network profile with DHCP on,
    * built-in radio type, address and login defaults and a new UUID, and makes it the settings
    * default.
    */
   private void initialiseVehicleNetworkProfiles() {
      if (db.vehicleNetworkProfiles.isEmpty()) {
         final VehicleNetworkProfile defaultProfile = new VehicleNetworkProfile();
         defaultProfile.setName("Default");
         defaultProfile.setLanDhcpEnabled(true);
         defaultProfile.setWirelessRadioType(VehicleNetworkProfileAdto.VNWirelessRadioType.MIKROTIK);
         defaultProfile.setWirelessRadioIPAddress("10.1.0.1");
         defaultProfile.setWirelessRadioUsername("admin");
         defaultProfile.setWirelessRadioPassword("CHANGE_ME");
         defaultProfile.setUuid(UUID.randomUUID());
         db.vehicleNetworkProfiles.save(defaultProfile);
         settingsLogic.getSettings().get().setDefaultVehicleNetworkProfile(defaultProfile);
      }
   }

   /**
    * When no default shareable key is set, adds the demo key if its fingerprint is not stored yet;
    * outside production mode the first key from findAllShareable(false) then becomes the default.
    */
   private void initialiseKeys() {
      if (settingsLogic.getSettings().get().getDefaultShareableKey() == null) {
         final Key key = Key.demo(initSettings);
         if (db.keys.findShareable(key.getFingerprint()) == null) {
            LOG.info("Adding new built-in key \"" + key.getDescription() + "\".");
            db.keys.save(key);
         }
         if (!productionMode()) {
            final List<Key> keys = db.keys.findAllShareable(false);
            if (keys.size() > 0) {
               settingsLogic.getSettings().get().setDefaultShareableKey(keys.get(0));
            }
         }
      }
   }

   /**
    * Marks a VDS site account named LOCAL as DELETED, unless it is already deleted.
    */
   private void initialiseVdsSites() {
      final VdsSiteAccount localSite = db.vdsSiteAccounts.find("LOCAL");
      if ((localSite != null) && (!localSite.isDeleted())) {
         localSite.setState(VdsSiteAccount.VdsSiteState.DELETED);
         db.vdsSiteAccounts.update(localSite);
      }
   }

   /**
    * Initialise the builtin device groups required by the server runtime: the default device group,
    * which is also set as the default in the settings.
    */
   private void initialiseDeviceGroups() {
      final String DEFAULT_NAME = "Default";
      if (db.deviceGroups.findByName(DEFAULT_NAME) == null) {
         final DeviceGroup deviceGroup = new DeviceGroup();
         deviceGroup.setName(DEFAULT_NAME);
         db.deviceGroups.save(deviceGroup);
         settingsLogic.getSettings().get().setDefaultDeviceGroup(deviceGroup);
      }
   }

   /**
    * Check to see if the logged on user has appropriate permissions to start the service
    */
   private void checkStartupPermission() throws PermissionException {
      final AuditUser user = getServiceProcessUser();
      final AuditSession auditSession = new AuditSession(user, null);
      // Startup stops with the OS permission warning when the service's OS account is not an
      // administrator.
      if (!isOsUserAnAdmin()) {
         LOG.error("CheckStartupPermissions: Service user is not an admin; service will not start");
         throw new PermissionException(OsUtil.getPermissionWarning());
      }
      // Workers do not record an application start in the audit log; only other nodes do.
      if(!gridLogic.isWorker())
      {
         auditLogic().logAudit( AuditEntryBuilder.create(auditSession)
            , AuditTemplateType.APPLICATION_START
            , gridLogic.getSystemAuditId()
            , Version.desc(null));
      }
   }

   /**
    * Throws when no login subject is available; otherwise logs the subject and returns whether it
    * belongs to an OS administrator.
    */
   private boolean isOsUserAnAdmin() throws PermissionException {
      final Subject subject = Authorisation.getLoginSubject();
      if (subject == null) {
         LOG.error("CheckStartupPermissions: Error retrieving login subject");
         throw new PermissionException("Error retrieving login subject");
      }
      Authorisation.reportSubject(subject);
      return Authorisation.isOsAdminSubject(subject);
   }

   /**
    * The RTSP auth mode choice reads the licensed features, so it runs right after the licence
    * logic is created.
    */
   private void initialiseLicences() throws FileNotFoundException {
      licenceLogic = LicenceLogic.create(this, listeners);
      setupRtspAuthModeIfRequired();
   }

   /**
    * Chooses the RTSP auth mode once per installation: NONE when no RTSP user is set; with a user,
    * BASIC_WITH_ONVIF_AUTH when ONVIF auth is on by default and licensed, otherwise BASIC. The
    * flag is then set to true on every run, committed together with any change.
    */
   private void setupRtspAuthModeIfRequired() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (installationFlags.getHaveSetupRtspAuthMode() == false) {
            final Settings s = settingsLogic.getSettings().get();
            if (StringUtil.isEmpty(s.getRtspServerUser())) {
               s.setRtspAuthMode(Settings.RtspAuthMode.NONE);
            } else if (initSettings.enableOnvifPssAuthByDefault() && licenceLogic.getLicencedFeatures().contains(PssOptionalFeature.ONVIF_PSS_AUTH)) {
               s.setRtspAuthMode(Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH);
            } else {
               s.setRtspAuthMode(Settings.RtspAuthMode.BASIC);
            }
            ctxt.db.settings.update(s);
         }
         installationFlags.setHaveSetupRtspAuthMode(true);
         ctxt.commit();
      }
   }

   /**
    * Migrates Use Web Sockets from init settings to settings.
    */
   private void migrateUseWebSocketsInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedUseWebSockets()) {
            // The settings update is deferred until this context commits, so it runs only after
            // the flag has been stored, and not at all if that commit does not happen.
            ctxt.onCommit(() -> {
               try (final SettingsController.SettingsUpdateLock lockedSettings = settingsLogic
                  .getSettings()
                  .lockForUpdate()) {
                  final Settings s = lockedSettings.getNew();
                  s.setServerUseWebSocketFeeds(initSettings.getUseWebSocketFeeds());
                  settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
                  LOG.info("Migrated Use Web Socket Feeds (%s) from init settings to settings.", initSettings
                     .getUseWebSocketFeeds());
               }
            });
         }
         installationFlags.setMovedUseWebSockets(true);
         ctxt.commit();
      }
   }

   /**
    * Once per installation, copies the legacy download-oldest-first choice from the init settings
    * into the settings, after the commit that stores the flag.
    */
   private void migrateDownloadOldestFirstInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedDownloadOldestFirst()) {
            ctxt.onCommit(() -> {
               try (final SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                  final Settings s = lockedSettings.getNew();
                  s.setDownloadOldestFilesFirst(initSettings.getLegacyDownloadOldestFilesFirst());
                  settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
                  LOG.info("Migrated Download Oldest Files First (%s) from init settings to settings.", initSettings.getLegacyDownloadOldestFilesFirst());
               }
            });
         }
         installationFlags.setMovedDownloadOldestFirst(true);
         ctxt.commit();
      }
   }

   /**
    * Migrates the Assisted Redaction settings from init settings to settings.
    */
   private void migrateAiRedactionInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedAiRedactionSettings()) {
            AiRedactionSettings aiRedactionSettings = new AiRedactionSettings();
            // Assisted redaction counts as enabled exactly when an API key is configured; the key
            // goes into the settings encrypted, alongside the tenant, base URL and project group.
            aiRedactionSettings.aiRedactionEnabled = (initSettings.getCalipsaRedactionConfigurationApiKey()) !=null;
            if(aiRedactionSettings.aiRedactionEnabled){
               try {
                  aiRedactionSettings.apiKey = certificateLogic()
                     .getEncryptor()
                     .encrypt(initSettings.getCalipsaRedactionConfigurationApiKey());
                  aiRedactionSettings.tenantId = initSettings.getCalipsaRedactionConfigurationTenantId();
                  aiRedactionSettings.baseUrlCalipsaService = initSettings.getCalipsaRedactionConfigurationBaseUrl();
                  aiRedactionSettings.projectGroupName = initSettings.getCalipsaRedactionConfigurationProjectGroup();
                  LOG.info("Assisted Redaction enabled");
               }
               catch (Throwable e)
               {
                  // Any failure while processing the key leaves Assisted Redaction disabled.
                  aiRedactionSettings.aiRedactionEnabled = false;
                  // The flag is still set below, so a failed migration is not retried and the
                  // feature stays off until it is configured by hand.
                  LOG.error(e,"Error processing Assisted Redaction API key. Assisted Redaction disabled. Manual configuration needed.");
               }
            }
            else{
               LOG.info("Assisted Redaction disabled");
            }
            LOG.info("Migrated Assisted Redaction settings from init settings to settings.");
                // Written to the settings only after the flag commit, like the other migrations.
                ctxt.onCommit(() -> {
                   try (final SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                      lockedSettings.getNew().setAiRedactionSettings(aiRedactionSettings);
                      settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
                   }
                });
         }
         installationFlags.setMovedAiRedactionSettings(true);
         ctxt.commit();
      }
   }

   /**
    * Handles the migration from hashed thru to encrypted thru storage.
    */
   private void convertVehicleAdminPasswordHashToEncryptedIfRequired() {

      // Once per installation, stores the default vehicle admin password in both encrypted and
      // PBKDF2-hashed form. Failure to encrypt or hash stops startup with an Error.
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isStoreEncryptedVehicleAdminPassword()) {
            try {
               final Settings s = settingsLogic.getSettings().get();
               s.setDeviceSecurityAdminPasswordEncrypted(certificateLogic.getEncryptor().encrypt("admin"));
               s.setDeviceSecurityAdminPasswordHashed(WgPasswordUtil.pbkdf2Hash("admin"));
               ctxt.db.settings.update(s);
               LOG.info("Set initial vehicle admin password -> encrypted to " + s.getDeviceSecurityAdminPasswordEncrypted());
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
               throw new Error("Failed to encrypt default vehicle admin password", e);
            } catch (PasswordStorage.HashFailedException e) {
               throw new Error("Failed to hash default vehicle admin password", e);
            }
         }
         installationFlags.setStoreEncryptedVehicleAdminPassword(true);
         ctxt.commit();
      }
   }

   /**
    * When no PAR group key is stored, generates a random UUID and stores it encrypted. This is
    * checked on every startup rather than with a flag, and an encryption failure stops startup
    * with an Error.
    */
   private void setParGroupKeyEncrypted() {

      try (PssHibernateThreadContext ctxt = getContext()) {
         Settings s = settingsLogic.getSettings().get();
         if(StringUtil.isEmpty(s.getParGroupKeyEncrypted())) {
            try {
               s.setParGroupKeyEncrypted(certificateLogic.getEncryptor().encrypt(UUID.randomUUID().toString()));
               ctxt.db.settings.update(s);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
               throw new Error("Failed to setup PAR Group Key Encrypted", e);
            }
         }
         ctxt.commit();
      }
   }

   /**
    * Creates the role, password complexity, user and relations logic, then creates the built-in
    * audit users in their own committed context. It then initialises roles before users and
    * relations, and finally counts asset import users against the licence.
    */
   private void initialiseUserAndRoleLogic() {
      roleLogic = new RoleLogic(this, listeners);
      passwordComplexityLogic = PasswordComplexityLogic.create(this, listeners);
      userAndGroupLogic = new UserAndGroupLogic(this, listeners);
      userRelationsLogic = new UserRelationsLogic(this, listeners);
      setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_USER_ACCOUNTS, "Initialising User Accounts");
      // Built-in audit users must exist before the role and user logic initialise.
      try (PssHibernateThreadContext ctxt = getContext()) {
         db.auditUsers.initialiseBuiltInAuditUsers();
         ctxt.commit();
      }
      roleLogic.initialise();
      setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_DEVICE_OPERATORS, "Initialising Device Operators");
      userAndGroupLogic.initialise();
      userRelationsLogic.initialise();
      licenceLogic.computeAssetImportUserCapacityUsed();
   }

   /**
    * Once per installation. Only V200 profiles are visited, and the flag is set in the same
    * transaction as the profile changes.
    */
   private void fixupV200DeviceProfileAudioSettingsIfRequired() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isV200DeviceProfileAudioDefaultCorrect()) {
            List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
            deviceProfiles
               .stream()
               .filter(profile -> profile.getFamily() == DeviceProfileFamily.V200)
               .forEach(deviceProfile -> {
                  // Profiles using the PCM audio codec or the OUTDOOR audio profile are switched
                  // to AAC and INDOOR, and their configuration is saved again.
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  if (DeviceProfileAudioCodec.PCM == configuration.v200.audioCodec
                     || DeviceProfileAudioProfile.OUTDOOR == configuration.v200.audioProfile) {
                     deviceProfile.updateConfiguration(profile -> {
                        profile.v200.audioCodec = DeviceProfileAudioCodec.AAC;
                        profile.v200.audioProfile = DeviceProfileAudioProfile.INDOOR;
                     });
                     deviceProfile.setParsedConfiguration(configuration);
                  }
               });
            installationFlags.setV200DeviceProfileAudioDefaultCorrect(true);
         }
         ctxt.commit();
      }
   }

   /**
    * Once per installation, sets the idle behaviour of every V200 profile to SHUTDOWN.
    */
   private void updateV200DeviceProfileIdleBehaviour() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isV200DeviceProfileIdleBehaviourCorrect()) {
            List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
            deviceProfiles
               .stream()
               .filter(profile -> profile.getFamily() == DeviceProfileFamily.V200)
               .forEach(deviceProfile -> {
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  // The configuration read before the update is written back after it.
                  deviceProfile.updateConfiguration(profile -> profile.v200.idleBehaviour = DeviceProfileIdleBehaviour.SHUTDOWN);
                  deviceProfile.setParsedConfiguration(configuration);
               });

            installationFlags.setV200DeviceProfileIdleBehaviourCorrect(true);
         }
         ctxt.commit();
      }
   }

   /**
    * Once per installation, over V500 profiles only; the flag is committed together with the
    * profile changes.
    */
   private void updateV500DeviceProfileMobileNetworkConnectionOptions()
   {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isV500DeviceProfileMobileNetworkConnection()) {
            final List<DeviceProfile> v500DeviceProfiles = ctxt.db.deviceProfiles.getProfilesByFamily(DeviceProfileFamily.V500);
            v500DeviceProfiles.forEach(dp -> {
               final DeviceProfileConfiguration config = dp.getParsedConfiguration();
               // If any configured gesture can control the mobile network connection, the connection
               // must be manual; otherwise it is always on.
               if(config.getPssxConfiguration(DeviceProfileFamily.V500).hasGestureIntent(GestureIntent.TOGGLE_MOBILE_NETWORK
                  , GestureIntent.START_MOBILE_NETWORK
                  , GestureIntent.STOP_MOBILE_NETWORK)){
                  // For example, a profile with a toggle-mobile-network gesture gets MANUAL; a
                  // profile with none of the three gestures gets ALWAYS_ON.
                  dp.updateConfiguration(profile -> profile.v500.mobileNetworkConnection = GsmPowerBehaviour.MANUAL);
                  dp.setParsedConfiguration(config);
               }
               else{
                  dp.updateConfiguration(profile -> profile.v500.mobileNetworkConnection = GsmPowerBehaviour.ALWAYS_ON);
                  dp.setParsedConfiguration(config);
               }
            });
            installationFlags.setV500DeviceProfileMobileNetworkConnection(true);
         }
         ctxt.commit();
      }
   }

   /// Disables menu navigation in all V200 device profiles, once per installation.
   private void updateV200MenuNavigationDeviceProfile()
   {
      // Once per installation, turns the menu off in every V200 profile and sets the flag in the
      // same transaction.
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags flags = ctxt.db.installationFlags.get();
         if(!flags.isV200DeviceProfileMenuNavigationCorrect()) {
            final List<DeviceProfile> v200Profiles = ctxt.db.deviceProfiles.getProfilesByFamily(DeviceProfileFamily.V200);
            v200Profiles.forEach(p -> p.updateConfiguration(dp -> dp.v200.menuEnabled = false));
            flags.setV200DeviceProfileMenuNavigationCorrect(true);
         }
         ctxt.commit();
      }
   }

   private void upgradeDeviceProfilesOnStartup() {
      //skipped when unit testing after the first logic startup.
      if(unitTestingAndNotFirstLogicStartup) return;

      // The flag-guarded profile fixes run in this order, each committing on its own, before the
      // final rewrite below.
      fixupV200DeviceProfileAudioSettingsIfRequired();
      updateV200DeviceProfileIdleBehaviour();
      updateV500DeviceProfileMobileNetworkConnectionOptions();
      updateV200MenuNavigationDeviceProfile();

      //do this last
      try (PssHibernateThreadContext ctxt = getContext()) {
         // Every profile of a WG family gets its parsed configuration read and set back, so it is
         // stored again after the fixes above.
         List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
         deviceProfiles
            .forEach(deviceProfile -> {
               if( deviceProfile.getFamily().isWgDeviceProfileFamily())
               {
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  deviceProfile.setParsedConfiguration(configuration);
               }
            });
            ctxt.commit();
      }
   }

   @Override
   public LicenceLogic licenceLogic() {
      return licenceLogic;
   }

   @Override
   public LocaleLogic localeLogic() {
      return localeLogic;
   }

   /**
    * Keeps an AppMonitor already set by createForUnitTest; always returns true.
    */
   private boolean initialiseAppMonitor() {
      if (appMonitor == null) {
         appMonitor = new AppMonitor(logicExecutor, listeners);
      }
      return true;
   }

   /**
    * Marks encryption as started, so that shutdown knows to stop it.
    */
   private void initialiseEncryption() {
      VideoEncryption.initialise();
      encryptionInitialised = true;
   }

   private void shutdownEncryption() {
      VideoEncryption.shutdown();
      encryptionInitialised = false;
   }

    /**
     * Starts the VDS side in order: VDS logic, platform and VDS incident logic, theme resources,
     * codec overrides, the authentication manager with its realm fixes, feeds, the VDS client and
     * finally the web server. A WebserverException keeps its type; anything else becomes a
     * VdsException.
     */
    private void initialiseVds() throws WebserverException, VdsException {
        try {
            vdsLogic = new VdsLogic(proxy, listeners, lastShutdownTime);
            vdsLogic.start();

            platformLogic = new PlatformLogic(this, listeners);

            vdsIncidentLogic = new VdsIncidentLogic(this, listeners);

            themeResourceLogic = new ThemeResourceLogic(this, listeners);
            themeResourceLogic.initialise(filesystem.getThemeResourcesDir());

            // A worker uses the codec overrides the core sent; other nodes use their own init
            // settings.
            PlayQualityCodecMapping.addOverrides(
                    gridLogic.isWorker() ? gridLogic.getWorkerConfig().codecOverrides : initSettings.getCodecOverrides());

            // The authentication manager is initialised from the realm settings, then its realm
            // configuration is fixed and certificates are added to realms.
            authenticationManagerLogic = VdsAuthenticationManagerLogic.create(proxy, listeners);
            authenticationManagerLogic.initialise(initSettings, settingsLogic.getSettings().getRealmsSettings().realmsSettings);
            authenticationManagerLogic.fixRealmsSettingsConfiguration();
            authenticationManagerLogic.addMultiCertificateInRealms();

            // Connect ahead of time when this node is the database core and Windows authentication is configured
            if (gridLogic.isDbCore() && authenticationManagerLogic.hasAuthRealm(RealmSettings.RealmAuthType.WINDOWS_AUTH, false)) {
                authenticationManagerLogic.preConnect();
            }

            // The feeds logic's subscription executor is sized from the configured audit log
            // subscription limit.
            feedsLogic = new FeedsLogic(proxy, new SubscriptionExecutorFactory(initSettings.getAuditLogSubscriptionMaximumConcurrent()));

            vdsClient = new VdsClient();

            // The web server is started last, once everything it serves exists.
            webServerController = new WebServerController(systemEventTimer, initSettings);
            webServerController.initialiseWebserver();
        } catch (WebserverException wx) {
            throw wx;
        } catch (Throwable t) {
            throw new VdsException("Error initialising VDS", t);
        }

        // Reached only after a successful start, since both catch blocks rethrow.
        usbDrivers.setVdsServer(webServerController);
    }

    /**
     * Creates and starts the RTSP server over the proxy.
     */
    private void initialiseRtspServer() throws WebserverException {
        rtspServerController = new RTSPServerController(proxy);

        rtspServerController.initialise();
    }

    @Override
    public String getSchemaFingerprint() {
        return db.hibernateContext.getSchemaFingerprint();
    }

    /**
     * Starts the export logic and then the copy imports controller.
     */
    private void initialiseExports() {
        exportLogic.start();
        copyImportsController = new CopyImportsController(proxy);
        copyImportsController.start();
    }

    private void initialiseIncidents() {
        incidentLogic.start();
    }

    private void initialiseImports() {
        importLogic.start();
    }

    @Override
    public File getAppTempDir() {
        return filesystem.getAppTempDir();
    }

    @Override
    public File getTempExportDir() {
        return filesystem.getTempExportDir();
    }

    @Override
    public File getDownloadTempDir() throws IOException {
        return filesystem.getDownloadTempDir();
    }

    /**
     * Collects the signatures of export jobs that are still uploading in a read-only context, then
     * purges the temp directory while keeping those jobs' files.
     */
    @Override
    public void purgeAppTempDir() {
        HashSet<String> uploadingJobSignatures = new HashSet<String>();
        try (PssHibernateThreadContext ctx = getReadOnlyContext()) {
            for (ExportJob job : db.exportJobs.findUploadingJobs()) {
                uploadingJobSignatures.add(job.getSignature());
            }
        }

        filesystem.purgeAppTempDir(uploadingJobSignatures);
    }

    /**
     * Wraps any failure to create the temp file access logic in PssServiceException.
     */
    private void initialiseTempFileAccessLogic() throws PssServiceException {
        try {
            this.tempFileAccessLogic = new TempFileAccessLogic(this);
        } catch (Exception ex) {
            throw new PssServiceException("Failed to start temporal file access logic", ex);
        }
    }

    @Override
    public File getVdsExportTempDir() {
        return filesystem.getVdsExportTempDir();
    }

    /**
     * Must be called within a database context. It imports or updates the device from the metadata
     * and commits that context. A constraint violation on commit is logged with both ids and
     * rethrown as DeviceConstraintViolationException.
     */
    @Override
    public Device configureDevice(DeviceMetadata deviceMetadata) {
        String longId = deviceMetadata.getLongId();
        String shortId = deviceMetadata.getShortId();
        Device device = deviceLogic.doImportDeviceMetadata(deviceMetadata, new MetadataImportCache());

        if (device.getId() != null) {
            LOG.info("Device with LongId '%s' exists in database", longId);
        }

        try {
            HibernateContext.commit();
        } catch (ConstraintViolationException e) {
            LOG.error(e, "Unexpected error on storing a discovered device longId '%s', shortId '%s'", longId, shortId);
            throw new DeviceConstraintViolationException("Unexpected error on storing a discovered device longId '"
                    + longId + "', shortId '" + shortId + "'");
        }

        return device;
    }

    @Override
    public WifiProfile getDefaultWifiProfile() {
        return settingsLogic.getSettings().get().getDefaultWifiProfile();
    }

    /**
     * Holds the settings update lock throughout and reloads the profile from the database first.
     * When it equals the current default, only the in-memory settings get the reloaded instance,
     * with nothing saved or audited; otherwise the change goes through updateSettings with the
     * caller's audit session. A null profile clears the default.
     */
    @Override
    public void setDefaultWifiProfile(WifiProfile profile, AuditSession auditSession) {
        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            if (profile != null) {
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    profile = ctxt.db.wifiProfiles.get(profile);
                }
            }

            // Equal profiles only refresh the held instance, so no settings update or audit entry
            // is made.
            if (ObjectUtil.areEqual(profile, getSettings().get().getDefaultWifiProfile())) {
                getSettings().get().setDefaultWifiProfile(profile);
            } else {
                lockedSettings.getNew().setDefaultWifiProfile(profile);
                settingsLogic.updateSettings(lockedSettings, auditSession);
            }
        }
    }

    @Override
    public VehicleNetworkProfile getDefaultVehicleNetworkProfile() {
        return settingsLogic.getSettings().get().getDefaultVehicleNetworkProfile();
    }

    /**
     * Same pattern as setDefaultWifiProfile: reload, compare, and update the settings only on a
     * real change.
     */
    @Override
    public void setDefaultVehicleNetworkProfile(VehicleNetworkProfile profile, AuditSession auditSession) {
        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            if (profile != null) {
                try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                    profile = ctxt.db.vehicleNetworkProfiles.get(profile);
                }
            }

            if (ObjectUtil.areEqual(profile, getSettings().get().getDefaultVehicleNetworkProfile())) {
                getSettings().get().setDefaultVehicleNetworkProfile(profile);
            } else {
                lockedSettings.getNew().setDefaultVehicleNetworkProfile(profile);
                settingsLogic.updateSettings(lockedSettings, auditSession);
            }
        }
    }

    /**
     * Stops the FIPS proxy first, then runs the synchronised part of shutdown, then the rest, and
     * finally closes the Spring context.
     */
    @Override
    public void quit() {
        if (fipsProxyLogic() != null) {
            fipsProxyLogic().shutdown();
        }

        shutdownLocked();
        shutdownUnlocked();

        ApplicationContextHolder.INSTANCE.close();
    }

    /**
     * Synchronised part of shutdown: rewrites the status file, audits the shutdown, stops live
     * stats and tells every client session the server is going down. shuttingDown is set only at
     * the end, so the audit call through the proxy is not refused.
     */
    public synchronized void shutdownLocked() {
        openPlatformStatus(false);
        writePlatformStatus("Shutting down");
        
        // On a repeated call nothing is audited, and the session block below is skipped because
        // the set is already null.
        if (shuttingDown) {
            LOG.warn("Unexpected call to quit() during shutdown");
        } else if (proxy != null) {
            // A failure to audit the shutdown is only logged; shutdown carries on.
            try {
                String systemId = gridLogic == null ? "" : gridLogic.getSystemAuditId();

                proxy.auditLogic().logAudit(AuditEntryBuilder.create(new AuditSession(getServiceProcessUser(), null)),
                        AuditTemplateType.APPLICATION_SHUTDOWN, systemId);
            } catch (Throwable t) {
                LOG.error(t, "Could not record application shutdown event in database");
            }
        }

        if (liveStatTracker != null) {
            LOG.info("quit: Stopping LiveStats collector");
            liveStatTracker.serverShuttingDown();
        }

        // Each session is told separately, so one that fails does not stop the others.
        if (clientSessions != null) {
            LOG.info("quit: Closing client sessions");

            for (PssServerSession clientSession : clientSessions) {
                try {
                    clientSession.serverShuttingDown();
                } catch (Throwable t) {
                    LOG.error(t, "Error logging out client session %s", clientSession);
                }
            }

            clientSessions.clear();
            clientSessions = null;
            LOG.info("quit: Closed client sessions");
        }

        // Set last, so the audit call above is made before the proxy starts refusing DbLogic
        // methods.
        shuttingDown = true;
    }

    @Override
    public Set<PssServerSessionImpl> getClientSessions() {
        return clientSessions;
    }

    // ---------- shutdown code -----------
    private void shutdownUnlocked() {
        // Deregistered first, so the out-of-memory handler no longer runs while services are being
        // torn down.
        if (outOfMemoryShutdownHandler != null)
            Log.deregisterExceptionHandler(outOfMemoryShutdownHandler);

        // The grid is first told whether this is a restart; it is fully shut down further on,
        // after the device logic.
        if (gridLogic!=null) {
            gridLogic.shuttingDown(restarting);
        }

        // Each block below stops a service only if it exists and then sets it to null. A partly
        // built logic after a failed start can therefore be torn down, and a repeated call skips
        // what is already gone.
        if (backupsLogic != null) {
            LOG.info("quit: stopping backups logic");
            backupsLogic.shutdown();
            backupsLogic = null;
            LOG.info("quit: stopped backups logic");
        }

        // stop deletion thread
        if (deletionThread != null) {
            LOG.info("quit: stopping deletion thread");
            deletionThread.shutdown();
            deletionThread = null;
            LOG.info("quit: stopped deletion thread");
        }

        // stop logic executor
        if (logicExecutor != null) {
            LOG.info("quit: stopping logicExecutor");
            logicExecutor.shutdown();
            logicExecutor = null;
            LOG.info("quit: stopped logicExecutor");
        }

        if (commsServer != null) {
            LOG.info("quit: Stopping commsServer");
            commsServer.shutdown();
            commsServer = null;
            LOG.info("quit: stopped commsServer");
        }

        // Stop core services
        if (discovery != null) {
            LOG.info("quit: stopping discovery");
            discovery.shutDown(true);
            discovery = null;
            LOG.info("quit: stopped discovery");
        }

        if (imageAnalysisLogic != null) {
            LOG.info("quit: stopping image analysis logic");
            imageAnalysisLogic.shutdown();
            imageAnalysisLogic = null;
            LOG.info("quit: stopped image analysis logic");
        }

        if (calipsaRedactionLogic != null) {
            LOG.info("quit: stopping calipsa redaction logic");
            calipsaRedactionLogic.shutdown();
            calipsaRedactionLogic = null;
            LOG.info("quit: stopped calipsa redaction logic");
        }

		if (cryptshareLogic != null) {
			LOG.info("quit: stopping cryptshareLogic logic");
			cryptshareLogic.shutdown();
			cryptshareLogic = null;
			LOG.info("quit: stopped cryptshareLogic logic");
		}

        if (aurorLogic != null) {
            LOG.info("quit: stopping aurorLogic logic");
            aurorLogic.shutdown();
            aurorLogic = null;
            LOG.info("quit: stopped aurorLogic logic");
        }

        if (justizboxLogic != null) {
            LOG.info("quit: stopping justizboxLogic logic");
            justizboxLogic.shutdown();
            justizboxLogic = null;
            LOG.info("quit: stopped justizboxLogic logic");
        }

        if (evidenceComLogic != null) {
            LOG.info("quit: stopping evidenceComLogic logic");
            evidenceComLogic.shutdown();
            evidenceComLogic = null;
            LOG.info("quit: stopped evidenceComLogic logic");
        }

        if (msiPortalLogic != null) {
            LOG.info("quit: stopping msiPortalLogic logic");
            msiPortalLogic.shutdown();
            msiPortalLogic = null;
            LOG.info("quit: stopped msiPortalLogic logic");
        }

        if (pendoAnalyticsLogic != null) {
            LOG.info("quit: stopping pendoAnalyticsLogic logic");
            pendoAnalyticsLogic.shutdown();
            pendoAnalyticsLogic = null;
            LOG.info("quit: stopped pendoAnalyticsLogic logic");
        }

        if (customFieldValidationLogic != null) {
            LOG.info("quit: stopping custom field validation logic");
            customFieldValidationLogic.shutdown();
            customFieldValidationLogic = null;
            LOG.info("quit: stopped custom field validation logic");
        }

        if (ccVaultLogic != null) {
            LOG.info("quit: stopping ccvault logic");
            ccVaultLogic.shutdown();
            ccVaultLogic = null;
            LOG.info("quit: stopped ccvault logic");
        }

        // stop custom fields logic
        if (customFieldsLogic != null) {
            LOG.info("quit: stopping custom fields logic");
            customFieldsLogic.shutdown();
            customFieldsLogic = null;
            LOG.info("quit: stopped custom fields logic");
        }

        if (dockControllerLogic != null) {
            LOG.info("quit: terminating dock controller logic");
            dockControllerLogic.shutdown();
            dockControllerLogic = null;
            LOG.info("quit: terminated dock controller logic");
        }

        if(genetecGateway != null){
            genetecGateway.shutdown();
            genetecGateway = null;
            LOG.info("quit: stopped genetecGateway");
        }

        if (ivrLogic != null) {
            ivrLogic.shutdown();
            ivrLogic = null;
            LOG.info("quit: stopped ivrLogic");
        }

        if (deviceLogic != null) {
            LOG.info("quit: terminating device logic");
            deviceLogic.shutdown();
            deviceLogic = null;
            LOG.info("quit: terminated device logic");
        }

        // The grid logic stops after the device and dock logic that use it.
        if (gridLogic != null) {
            LOG.info("quit: terminating grid logic");
            gridLogic.shutdown();
            gridLogic = null;
            LOG.info("quit: terminated grid logic");
        }

        // stop RFID
        if (rfidLogic != null) {
            LOG.info("quit: stopping rfid logic");
            rfidLogic.shutdown();
            rfidLogic = null;
            LOG.info("quit: stopped rfid logic");
        }

        // Stop timers and time-based stuff
        if (systemEventTimer != null) {
            // Cancelling the timer drops any scheduled export file deletions and VDS export
            // removals that have not run yet.
            LOG.info("quit: stop systemEventTimer");
            systemEventTimer.cancel();
            systemEventTimer = null;
            LOG.info("quit: stoppped systemEventTimer");
        }

        // stop VDS
        if (vdsClient != null) {
            LOG.info("quit: stopping vdsClient");
            vdsClient.shutdown();
            vdsClient = null;
            LOG.info("quit: stopped vdsClient");
        }

        if (rtspServerController != null) {
            LOG.info("quit: stopping rtspServer");
            rtspServerController.shutdown();
            rtspServerController = null;
            LOG.info("quit: stopped rtspServer");
        }

        if (onvifLogic != null) {
            LOG.info("Quit: stopping onvif");
            onvifLogic.shutdown();
            onvifLogic = null;
            LOG.info("Quit: stopped onvif");
        }

        if (vdsLogic != null) {
            LOG.info("quit: stop vdsLogic");
            vdsLogic.shutdown();
            vdsLogic = null;
            LOG.info("quit: stopped vdsLogic");
        }

        if (webServerController != null) {
            LOG.info("quit: stopping webServerController");
            webServerController.shutdown();
            webServerController = null;
            LOG.info("quit: stopped webServerController");
        }

        if (feedsLogic != null) {
            LOG.info("quit: stop feedsLogic");
            feedsLogic.shutdown();
            feedsLogic = null;
            LOG.info("quit: stopped feedsLogic");
        }

        // stop authentication logic
        if (authenticationManagerLogic != null) {
            LOG.info("quit: stopping authenticationManagerLogic");
            authenticationManagerLogic.shutdown();
            authenticationManagerLogic = null;
            LOG.info("quit: stopped authenticationManagerLogic");
        }

        // Stop encryption
        if (encryptionInitialised) {
            LOG.info("quit: stopping encryption");
            shutdownEncryption();
            LOG.info("quit: stopped encryption");
        }

        // stop copy imports
        if (copyImportsController != null) {
            LOG.info("quit: stopping copy imports controller");
            copyImportsController.shutdown();
            copyImportsController = null;
            LOG.info("quit: stopped copy imports controller");
        }

        // stop incident logic
        if (incidentLogic != null) {
            LOG.info("quit: stopping incident logic");
            incidentLogic.shutdown();
            incidentLogic = null;
            LOG.info("quit: stopped incident logic");
        }

        // stop export logic
        if (exportLogic != null) {
            LOG.info("quit: stopping export logic");
            exportLogic.shutdown();
            exportLogic = null;
            LOG.info("quit: stopped export logic");
        }

        if (tvmLogic != null) {
            LOG.info("quit: stopping TVM logic");
            tvmLogic.shutdown();
            tvmLogic = null;
            LOG.info("quit: stopped TVM logic");
        }

        if (streamingLogic != null) {
            LOG.info("quit: stopping streaming logic");
            streamingLogic.shutdown();
            streamingLogic = null;
            LOG.info("quit: stopped streaming logic");
        }

        if (notificationLogic != null) {
            LOG.info("quit: stopping notification logic");
            notificationLogic.shutdown();
            notificationLogic = null;
            LOG.info("quit: stopped notification logic");
        }

        if (twoFactorAuthenticationLogic != null) {
            LOG.info("quit: stopping two factor authentication logic");
            twoFactorAuthenticationLogic.shutdown();
            twoFactorAuthenticationLogic = null;
            LOG.info("quit: stopped two factor authentication logic");
        }

        if (clearanceLogic != null) {
            LOG.info("quit: stopping clearanceLogic");
            clearanceLogic.shutdown();
            clearanceLogic = null;
            LOG.info("quit: stopped clearanceLogic");
        }

        if (importLogic != null) {
            LOG.info("quit: stopping importLogic");
            importLogic.shutdown();
            importLogic = null;
            LOG.info("quit: stopped importLogic");
        }

        if (crsLogic != null) {
            LOG.info("quit: stopping crsLogic");
            crsLogic.shutdown();
            crsLogic = null;
            LOG.info("quit: stopped crsLogic");
        }

        if (videoEdgeNvrLogic != null) {
            LOG.info("quit: stopping videoEdgeNvrLogic");
            videoEdgeNvrLogic.shutdown();
            videoEdgeNvrLogic = null;
            LOG.info("quit: stopped videoEdgeNvrLogic");
        }

        // stop iris logic
        if (irisLogic != null) {
            LOG.info("quit: stopping irisLogic");
            irisLogic.shutdown();
            irisLogic = null;
            LOG.info("quit: stopped irisLogic");
        }

        // stop self-service logic
        if (selfServiceLogic != null) {
            LOG.info("quit: Stopping selfServiceLogic");
            selfServiceLogic.shutdown();
            selfServiceLogic = null;
            LOG.info("quit: stopped selfServiceLogic");
        }

        if (userImportLogic != null) {
            LOG.info("quit: Stopping userImportLogic");
            userImportLogic.shutdown();
            userImportLogic = null;
            LOG.info("quit: stopped userImportLogic");
        }

        if (recordingExportLogic != null) {
            LOG.info("quit: Stopping recordingExportLogic");
            recordingExportLogic.shutdown();
            recordingExportLogic = null;
            LOG.info("quit: stopped recordingExportLogic");
        }

        if (attachmentUploadLogic != null) {
            LOG.info("quit: Stopping attachmentUploadLogic");
            attachmentUploadLogic.shutdown();
            attachmentUploadLogic = null;
            LOG.info("quit: stopped attachmentUploadLogic");
        }

        if (downloadLogic != null) {
            LOG.info("quit: Stopping download logic");
            downloadLogic.shutdown();
            downloadLogic = null;
            LOG.info("quit: stopped download logic");
        }

        // stop system events logic
        if (systemEventLogic != null) {
            LOG.info("quit: Stopping system events logic");
            systemEventLogic.shutdown();
            systemEventLogic = null;
            LOG.info("quit: stopped system events logic");
        }

        if (transcriptionsLogic != null) {
            LOG.info("quit: Stopping transcriptions logic");
            transcriptionsLogic.shutdown();
            transcriptionsLogic = null;
            LOG.info("quit: stopped transcriptions logic");
        }

        // The ccaware logic is shut down with true, unlike the other services.
        if (ccAwareLogic != null) {
            LOG.info("quit: stopping ccaware logic");
            ccAwareLogic.shutdown(true);
            ccAwareLogic = null;
            LOG.info("quit: stopped ccaware logic");
        }

        // USB transfer logic
        if (usbTransferLogic != null) {
            LOG.info("quit: stopping ecms logic");
            usbTransferLogic.shutdown();
            usbTransferLogic = null;
            LOG.info("quit: stopped ecms logic");
        }

        // end of shutdown for main logic classes

        LOG.info("quit: Interrupting RMI Reaper");
        // Interrupts the threads named RMI Reaper.
        ThreadUtil.interruptThreads("RMI Reaper");

        if (downloadManager != null) {
            LOG.info("quit: stopping downloadManager");
            downloadManager.shutdown();
            downloadManager = null;
            LOG.info("quit: stopped downloadManager");
        }

        if (userRelationsLogic != null) {
            LOG.info("quit: stopping userRelationsLogic");
            userRelationsLogic.shutdown();
            userRelationsLogic = null;
            LOG.info("quit: stopped userRelationsLogic");
        }

        if (userAndGroupLogic != null) {
            LOG.info("quit: stopping userAndGroupLogic");
            userAndGroupLogic.shutdown();
            userAndGroupLogic = null;
            LOG.info("quit: stopped userAndGroupLogic");
        }

        if (oAuth2Logic != null) {
            LOG.info("quit: stopping oAuth2Logic");
            oAuth2Logic.shutdown();
            oAuth2Logic = null;
            LOG.info("quit: stopped oAuth2Logic");
        }

        if (samlLogic != null) {
            LOG.info("quit: stopping samlLogic");
            samlLogic.shutdown();
            samlLogic = null;
            LOG.info("quit: stopped samlLogic");
        }

        if (appMonitor != null) {
            LOG.info("quit: Shutting down AppMonitor");
            appMonitor.shutdown();
            appMonitor = null;
            LOG.info("quit: Stopped AppMonitor");
        }

        // Stop usb stuff
        if (usbDrivers != null) {
            LOG.info("quit: Stopping usbDrivers");
            usbDrivers.shutdown();
            usbDrivers = null;
            LOG.info("quit: stopped usbDrivers");
        }

        if (usbDeviceServer != null) {
            LOG.info("quit: Stopping usbDeviceServer");
            usbDeviceServer.shutdown();
            usbDeviceServer = null;
            LOG.info("quit: stopped usbDeviceServer");
        }

        // Stop executor stuff
        if (longTaskExecutor != null) {
            LOG.info("quit: stopping longTaskExecutor");
            longTaskExecutor.shutdownNow();
            longTaskExecutor = null;
            LOG.info("quit: stopped longTaskExecutor");
        }

        // kill codec stuff
        if (codecManager != null) {
            LOG.info("quit: Stopping codecManager");
            codecManager.close();
            codecManager = null;
            LOG.info("quit: stopped codecManager");
        }

        if(timeZoneLogic != null){
            LOG.info("quit: Stopping timezoneLogic");
            timeZoneLogic.shutdown();
            timeZoneLogic =null;
            LOG.info("quit: stopped timezoneLogic");
        }

        // Stop DB stuff
        if (db != null) {
            LOG.info("quit: Stopping DB");
            // Non-worker nodes write a final uptime record while the database is still open, so
            // the next startup can estimate when this shutdown happened.
            if (initSettings.getGridNodeType() != GridNodeType.WORKER)
                recordServiceUp();

            db.shutdown();
            db = null;
            LOG.info("quit: stopped DB");
        }

        // Under JUnit the database server is left running for later startups in the same JVM.
        if (dbServer != null && !OsUtil.RUNNING_IN_JUNIT) {
            LOG.info("quit: Stopping DB Server");
            dbServer.stopServer();
            dbServer = null;
            LOG.info("quit: Stopped DB server");
        }

        if (fileStorageLogic != null) {
            LOG.info("quit: Stopping fileStorage");
            fileStorageLogic.shutdown();
            fileStorageLogic = null;
            LOG.info("quit: Shut down fileStorage");
        }

        if (filesystem != null) {
            LOG.info("quit: Stopping filesystem");
            filesystem.shutdown();
            filesystem = null;
            LOG.info("quit: Shut down filesystem");
        }

        if (deadlockMonitor != null) {
            LOG.info("quit: Stopping deadlock monitor");
            deadlockMonitor.shutdown();
            deadlockMonitor = null;
            LOG.info("quit: Shut down deadlock monitor");
        }

        // The shared HTTP client is shut down only after every service that could use it has
        // stopped.
        HttpUtil.shutdown();

        // Runs the service-stop hook script once the services are down.
        OsUtil.runHookScript(OsUtil.Hook.SVC_STOP, null);

        // Listeners go last. From now on addServerListener and removeServerListener do nothing,
        // and anything that fires events through listeners would find it null.
        if (listeners != null) {
            LOG.info("quit: Stopping PssServerListenerSet");
            listeners.shutdown();
            listeners = null;
        }

        writePlatformStatus("Shutdown complete" + (restarting ? " (restarting)" : ""));
        LOG.info("Quit: Logic shutdown complete (restarting=%s)", restarting);
    }

    /**
     * Test helper: stops the database server and database without clearing the fields, so later
     * code still holds them.
     */
    public void unittest_killDb() {
        if (dbServer != null) {
            LOG.info("Test case - force kill db server");
            dbServer.stopServer();
        }
        if (db != null) {
            LOG.info("Test case - force kill db");
            db.shutdown();
        }
    }

    /**
     * Must be called within a context; it reads the number and commits that context.
     */
    @Override
    public long getReplicationVersionNumberLessThanAllFutureVersionNumbers() {
        long result = ReplicatableVersionNumber.getVersionNumberLessThanAllFutureVersionNumbers();
        HibernateContext.commit();
        return result;
    }

    /**
     * Null metadata gives null. The import cache is checked first, so each basestation costs at
     * most one database find-or-create per import.
     */
    @Override
    public Basestation importBasestationMetadata(BasestationMetadata metadata, MetadataImportCache importCache) {

        if (metadata == null) {
            return null;
        }
        Basestation basestation = importCache.basestationMap.get(metadata);
        if (basestation == null) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                basestation = ctxt.db.basestation.findOrCreate(metadata.getRandomId(), metadata.getUuid(), metadata.getDisplayName());
                importCache.basestationMap.put(metadata, basestation);
                ctxt.commit();
            }
        }
        return basestation;
    }

    /**
     * Finds or creates the aux file row for a device and file name. The per-device lock keeps the
     * find and create together between threads of this server, so two downloads of the same file
     * do not both create a row. For an existing file its lazy file space is loaded before the
     * context closes. A null device is logged as "(no device)".
     */
    @Override
    public DeviceAuxFile saveOrGetDeviceAuxFileForFileName(Device device, String fileName,
            Date lastModifiedTime) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceAuxFile file;
            // The lock covers only the find and create; the commit happens after it is released.
            synchronized (threadLocker.getLockForDeviceVideoFiles(device)) {
                file = ctxt.db.deviceAuxFiles.find(device, fileName);
                if (file == null) {
                    LOG.info("saveDeviceAuxFileForFileName: Creating file: name=%s, deviceId=%s", fileName,
                            device == null ? "(no device)" : device.getLongId());
                    file = new DeviceAuxFile(device, fileName, lastModifiedTime);
                    ctxt.db.deviceAuxFiles.save(file);
                } else {
                    Hibernate.initialize(file.getFileSpace());
                }
            }
            ctxt.commit();
            return file;
        }
    }

    /**
     * Reloads the file, locked, from the table for its concrete type. Anything that is neither a
     * video nor an original file is treated as a DeviceAuxFile.
     */
    private DeviceFile getDeviceFileLocked(PssHibernateThreadContext ctxt, DeviceFile df) {
        if (df instanceof VideoFile) {
            return ctxt.db.videoFiles.getLocked((VideoFile) df);
        } else if (df instanceof OriginalFile) {
            return ctxt.db.originalFiles.getLocked((OriginalFile) df);
        } else {
            return ctxt.db.deviceAuxFiles.getLocked((DeviceAuxFile) df);
        }
    }

    /**
     * Rebuilds the allocation for a file found in a file space. Video file names are looked up as
     * video files; other names get an aux file found or created. A file with a deletion timestamp,
     * or one that was not found, is returned without changes.
     */
    @Override
    public DeviceFile recoverDeviceFile(FileSpace fileSpace, Device device, String fileName, Date lastModified, long size) {
        boolean isVideoFile = PssFileType.fromFileName(fileName).isVideoFile();
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFile df;
            if (isVideoFile) {
                df = ctxt.db.videoFiles.find(device, fileName, false, false);
            } else {
                df = saveOrGetDeviceAuxFileForFileName(device, fileName, lastModified);
            }
            // A file not yet marked complete is marked complete, and its download time is set to
            // now, before it takes the given space and size.
            if (df != null && df.getDeletionTimeStamp() == null) {
                if (!df.isFileSpaceObjectComplete()) {
                    df.setFileSpaceObjectComplete();
                    df.setDownloadTimeStamp(new Date());
                }
                df.setFileSpaceAllocation(fileSpace, size);
            }
            ctxt.commit();
            return df;
        }
    }

    /**
     * A null size also clears the file space; otherwise the job takes the given file space and
     * size.
     */
    @Override
    public void recoverExportDir(FileSpace fileSpace, ExportJob export, Long size) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            export = ctxt.db.exportJobs.get(export);
            export.setFileSpaceAllocation(size == null ? null : fileSpace, size);
            ctxt.commit();
        }
    }

    @Override
    public void recoverReportDir(FileSpace fileSpace, ReportJob report, Long size) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            report = ctxt.db.reportJobs.get(report);
            report.setFileSpaceAllocation(size == null ? null : fileSpace, size);
            ctxt.commit();
        }
    }

    /**
     * Only two kinds of backup are recognised, by file name: names ending in .sql.gz are Postgres
     * database backups and names ending in incident-files.txt are incident file lists. Any other
     * name returns null without touching the database. For example, db-1.sql.gz gives
     * POSTGRES_DATABASE and is stored as complete, with the file's modification time as its
     * creation time.
     */
    @Override
    public BackupFile recoverBackupFile(FileSpace fileSpace, String fileName, Date lastModified, long size) {
        BackupFile.BackupFileType bft;
        if (fileName.endsWith(".sql.gz")) {
            bft = BackupFile.BackupFileType.POSTGRES_DATABASE;
        } else if (fileName.endsWith("incident-files.txt")) {
            bft = BackupFile.BackupFileType.INCIDENT_FILE_LIST;
        } else {
            return null;
        }
        try (PssHibernateThreadContext ctxt = getContext()) {
            BackupFile bf = new BackupFile(fileName, bft);
            bf.setCreationTimeStamp(lastModified);
            bf.setComplete(true);
            bf.setFileSpaceAllocation(fileSpace, size);
            ctxt.db.backupFiles.save(bf);
            ctxt.commit();
            return bf;
        }
    }

    /**
     * If the file has gone from the database, the input object is returned unchanged and nothing
     * is updated. Otherwise its content is marked okay and its reservation is resized to the final
     * size.
     */
    @Override
    public DeviceAuxFile updateDeviceAuxFileAfterDownload(DeviceAuxFile inputFile, long finalFileSize) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceAuxFile file = db.deviceAuxFiles.getLocked(inputFile);
            if (file == null) {
                LOG.warn("DeviceAuxFile %s not found in updateDeviceAuxFileAfterDownload", inputFile.getId());
                file = inputFile;
            } else {
                file.setContentOkay(true);
                reservationHelper.doUpdateFileSpaceObjectSize(ctxt, file, finalFileSize);
            }
            ctxt.commit();
            return file;

        }
    }

    /**
     * Logs one entry with no translations and with metadata replication triggered, in its own
     * context.
     */
    @Override
    public void log(AuditEntry entry) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            doLog(entry, Collections.emptyList(), true);
            ctxt.commit();
        }

    }

	@Override
	public void log(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
		try (PssHibernateThreadContext ctxt = getContext()) {
			doLog(entry, translations, triggerMetadataReplication);
			ctxt.commit();
		}
	}

    /**
     * Fixes up each entry, saves them all while skipping duplicates, applies activation methods to
     * the related video files, and commits. Only after that, and only for a non-empty list, one
     * event fires with the whole list.
     */
    @Override
    public void logMultipleFromDeviceIgnoringDuplicates(List<AuditEntry> entries) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            LogicLoggerDelegate delegate = new LogicLoggerDelegate();
            entries.forEach(delegate::fixupAuditEntryBeforeSave);
            db.auditEntries.saveMultiIgnoringDuplicates(entries, true);
            new ActivationMethodApplier(db.videoFiles).apply(entries);
            ctxt.commit();
        }
        if (!entries.isEmpty()) {
            listeners.fireAuditEntriesLogged(entries);
        }
    }

    /**
     * call within context
     */
    private void doLog(AuditEntry entry) {
        doLog(entry, Collections.emptyList(), true);
    }

	/**
	 * The caller must already hold a context. A new LogicLoggerDelegate does the save, given the
	 * audit DAOs, the replication logic and the listeners it needs.
	 */
	private void doLog(AuditEntry entry, List<AuditLogTranslation> translations, boolean triggerMetadataReplication) {
		var params = new LogicLoggerDelegate.LoggerDelegateParams(db.auditEntries, db.auditLogTranslations, replicationLogic(), listeners);
		new LogicLoggerDelegate().doLog(entry, translations, triggerMetadataReplication, params);
	}

    /**
     * A single event type becomes a one-element array; null means no event filter. It runs in the
     * caller's context and commits it.
     */
    @Override
    public List<AuditEntry> findAuditEntries(Basestation basestation, Date startDate, Date endDate, List<Device> device,
            AuditEntry.EventType eventType, String videoFileUrn, String exportJobSignature,
            IncidentReference incidentReference, Digest digest, List<AuditFilterUser> user,
            String signatureFilter, String textFilter, boolean ascending, Integer startRow, Integer maxRows) {
        AuditEntry.EventType[] eventTypes = eventType != null ? new AuditEntry.EventType[]{eventType} : null;

        List<AuditEntry> entries = db.auditEntries.find(startDate, endDate, basestation, device, false, eventTypes, null,
                videoFileUrn, exportJobSignature, incidentReference, user, digest, signatureFilter, textFilter, startRow, maxRows,
                ascending);
        HibernateContext.commit();
        return entries;
    }

	/**
	 * Runs in the caller's context and commits it after counting.
	 */
	@Override
	public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] ignoredEventTypes) {
		int result = db.auditEntries.countDevicesWithReportAuditEntries(startDate, endDate, ignoredEventTypes);
		HibernateContext.commit();
		return result;
	}

	/**
	 * Streams the matching entries to the processor inside a read-only context; nothing is
	 * returned.
	 */
	@Override
	public void findAuditReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEventTypes,
			QueryResultProcessor<AuditEntry> resultProcessor) {
	    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
		ctxt.db.auditEntries.findDeviceReportEntries(startDate, endDate, device, ignoredEventTypes, resultProcessor);
	    }
	}

    /**
     * Converts each audit entry from startVersionNumber onward to metadata as it is read, so the
     * whole set is never held in memory at once.
     */
    @Override
    public void processAllAuditEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<AuditEntryMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.auditEntries.processAll(startVersionNumber, new QueryResultProcessor<AuditEntry>() {
                @Override
                public void process(AuditEntry entry) {
                    AuditEntryMetadata metaData = new AuditEntryMetadata(entry, metadataBuilder);
                    processor.process(metaData);
                }
            });
        }
    }

    /**
     * Imports audit entries from another site in one context. Each entry's users, basestations,
     * device and location are resolved through the cache, and entries that cannot be resolved are
     * counted and skipped. The rest are saved in two groups, ignoring duplicates, and each
     * non-empty group fires its own event before the commit.
     */
    @Override
    public void importAuditEntryMetadata(List<AuditEntryMetadata> logEntryMetadata, MetadataImportCache importCache) {

        ArrayList<AuditEntry> deviceEntries = new ArrayList<>();
        ArrayList<AuditEntry> nonDeviceEntries = new ArrayList<>();

        int skipped = 0;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (AuditEntryMetadata metadata : logEntryMetadata) {
                AuditUser user = importAuditUser(metadata.getUser(), importCache);
                // An entry is skipped when its user or basestation cannot be imported; skips are
                // counted and logged once at the end.
                if (user == null) {
                    skipped++;
                    continue;
                }
                Basestation basestation = importBasestationMetadata(metadata.getBasestation(), importCache);
                if (basestation == null) {
                    skipped++;
                    continue;
                }
                Device affectedDevice = deviceLogic.doImportDeviceMetadata(metadata.getAffectedDevice(), importCache);
                AuditUser affectedUser = importAuditUser(metadata.getAffectedUser(), importCache);
                AuditUser oldAffectedUser = importAuditUser(metadata.getOldAffectedUser(), importCache);
                Basestation affectedIncidentBasestation = importBasestationMetadata(metadata.getAffectedIncidentBasestation(), importCache);

                AuditLocation location = importAuditLocation(metadata.getLocation(), basestation, importCache);
                AuditEntry entry = new AuditEntry(basestation, user, affectedUser, oldAffectedUser,
                        affectedDevice, affectedIncidentBasestation, metadata, location);
                new LogicLoggerDelegate().fixupAuditEntryBeforeSave(entry);

                // An entry with no event type is also skipped, even though it has already been
                // built and fixed up.
                if (metadata.getEventType() == null) {
                    skipped++;
                    continue;
                }
                // Entries created on a recorder are saved with the flag true and all others with
                // false, so each group goes through the duplicate check in its own way.
                if (metadata.getEventType().isCreatedOnRecorder()) {
                    deviceEntries.add(entry);
                } else {
                    nonDeviceEntries.add(entry);
                }
            }
            if (skipped > 0) {
                LOG.warn("Skipped import of %s audit log entries", skipped);
            }

            ctxt.db.auditEntries.saveMultiIgnoringDuplicates(deviceEntries, true);
            ctxt.db.auditEntries.saveMultiIgnoringDuplicates(nonDeviceEntries, false);

            if (!deviceEntries.isEmpty()) {
                listeners.fireAuditEntriesLogged(deviceEntries);
            }
            if (!nonDeviceEntries.isEmpty()) {
                listeners.fireAuditEntriesLogged(nonDeviceEntries);
            }

            ctxt.commit();
        }
    }

    /**
     * Null gives null. A SYSTEM user maps to the shared SYSTEM_USER without a database call; other
     * users are found or created once and cached for the rest of the import.
     */
    @Override
    public AuditUser importAuditUser(AuditUserMetadata userMetadata, MetadataImportCache importCache) {
        if (userMetadata == null) {
            return null;
        }
        if (userMetadata.getUserType() == AuditUser.UserType.SYSTEM) {
            return AuditUser.SYSTEM_USER;
        }
        AuditUser user = importCache.auditUserMap.get(userMetadata);
        if (user == null) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                user = ctxt.db.auditUsers.findOrCreate(userMetadata);
                importCache.auditUserMap.put(userMetadata, user);
                ctxt.commit();
            }
        }
        return user;
    }

    /**
     * Null gives null. Locations are cached per import like users and basestations.
     */
    @Override
    public AuditLocation importAuditLocation(AuditLocationMetadata locationMetadata, Basestation fromBasestation, MetadataImportCache importCache) {
        if (locationMetadata == null) {
            return null;
        }
        AuditLocation location = importCache.auditLocationMap.get(locationMetadata);
        if (location == null) {
            // A location with no basestation of its own uses the basestation of the entry it
            // arrived with.
            Basestation basestation = locationMetadata.getBasestation() == null ? fromBasestation
                    : importBasestationMetadata(locationMetadata.getBasestation(), importCache);
            try (PssHibernateThreadContext ctxt = getContext()) {
                location = ctxt.db.auditLocation.findOrCreate(basestation, locationMetadata.getType(),
                        locationMetadata.getIdentifier(), locationMetadata.getDisplayName());
                importCache.auditLocationMap.put(locationMetadata, location);
                ctxt.commit();
            }
        }
        return location;
    }

    /**
     * Converts each charge entry from startVersionNumber onward to metadata as it is read.
     */
    @Override
    public void processAllChargeEntryMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<ChargeEntryMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.chargeEntries.processAll(startVersionNumber, new QueryResultProcessor<ChargeEntry>() {
                @Override
                public void process(ChargeEntry entry) {
                    ChargeEntryMetadata metaData = new ChargeEntryMetadata(entry, metadataBuilder);
                    processor.process(metaData);
                }
            });
        }
    }

    /**
     * Imports charge log entries. Entries whose device cannot be imported are skipped and counted.
     * The rest are merged in one call, and only the number of rows actually merged is logged.
     */
    @Override
    public void importChargeEntryMetadata(List<ChargeEntryMetadata> chargeEntryMetadata, MetadataImportCache importCache) {

        ArrayList<ChargeEntry> entries = new ArrayList<>();

        int skipped = 0;
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (ChargeEntryMetadata metadata : chargeEntryMetadata) {
                Device device = deviceLogic.doImportDeviceMetadata(metadata.getDevice(), importCache);
                if (device == null) {
                    skipped++;
                    continue;
                }
                // A missing shutdown reason is stored as "-".
                entries.add(new ChargeEntry(metadata.getRowType(), device, metadata.getLogTimestamp(), metadata.getDataTimestamp(),
                        metadata.getSystemState(), metadata.getPowerState(), metadata.getChargerState(),
                        metadata.getBattery(), metadata.getTemperature(), metadata.getUptime(),
                        metadata.getTimeSinceFullyCharged(), metadata.getTripTime(), metadata.getTimeRecording(),
                        metadata.getTimeSuspended(), metadata.getShutdownReason() == null ? "-" : metadata.getShutdownReason(),
                        metadata.getTimeShutdown()));
            }
            if (skipped > 0) {
                LOG.warn("Skipped import of %s chargeEntries", skipped);
            }
            // Counts only the rows the merge inserted, which can be fewer than the entries passed.
            int count = ctxt.db.chargeEntries.mergeEntries(entries);
            if (count > 0) {
                LOG.info("Inserted %s charge log entries from metadata", count);
            }
            ctxt.commit();
        }
    }

    /**
     * Only pairing profiles of users with the replicated origin flag are exported.
     */
    @Override
    public void processAllUserPairingMetadata(long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<UserPairingProfileMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.bleProfileDao.processAll(startVersionNumber, profile -> {
                if (profile.getUser().hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
                    UserPairingProfileMetadata metadata = new UserPairingProfileMetadata(profile);
                    processor.process(metadata);
                }
            });
        }
    }

    /**
     * Merges incoming pairing profiles. A configuration change carrying the newest pairing version
     * is fired only when something changed.
     */
    @Override
    public void importUserPairingProfileMetadata(List<UserPairingProfileMetadata> userPairingProfileMetadata, MetadataImportCache importCache) {

        BluetoothPairingDbLogic.BtPairingConsolidationResult result = deviceLogic.btPairingDbLogic()
                .consolidateIncomingPairingProfiles(userPairingProfileMetadata, true);
        if (result.changes()) {
            ConfigChangeInfo changeInfo = new ConfigChangeInfo();
            changeInfo.userPairingProfileChanged = true;
            changeInfo.newMaxUserPairingDbVersion = result.latestDbVersion();
            fireConfigurationChanged(changeInfo);
        }
    }

    /**
     * Only preferences of users with the replicated origin flag are exported.
     */
    @Override
    public void processAllOfficerPreferencesMetadata(Long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<OfficerPreferencesMetadata> processor) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            ctxt.db.officerPreferences.processAll(startVersionNumber, preferences -> {
                if (preferences.getUser().hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
                    OfficerPreferencesMetadata metadata = new OfficerPreferencesMetadata(preferences);
                    processor.process(metadata);
                }
            });
        }
    }

    /**
     * A configuration change is fired only when the merge reports changes.
     */
    @Override
    public void importOfficerPreferencesMetadata(ArrayList<OfficerPreferencesMetadata> pendingOfficerPreferencesEntries, MetadataImportCache importCache) {

        UserAndGroupLogic.OfficerPreferencesConsolidationResult result = userAndGroupLogic
                .consolidateIncomingOfficerPreferences(pendingOfficerPreferencesEntries, true);
        if (result.changes) {
            ConfigChangeInfo changeInfo = new ConfigChangeInfo();
            changeInfo.officerPreferencesUpdated = true;
            fireConfigurationChanged(changeInfo);
        }
    }

    /**
     * Null before the settings logic exists.
     */
    @Override
    public SettingsController getSettings() {
        return settingsLogic == null ? null : settingsLogic.getSettings();
    }

    /**
     * Validates the change against the old file spaces, then saves the file spaces, refreshes the
     * reservation helper and tells the grid. The report is returned either way, so the caller sees
     * warnings even on success.
     */
    @Override
    public SettingsValidator.SettingsUpdateReport updateFileSpace(SettingsController.FileSpaceUpdateLock lockedSettings,
            FileSpace updatedFileSpace, AuditSession auditSession) {
        SettingsValidator.SettingsUpdateReport report = new SettingsValidator.SettingsUpdateReport();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            new SettingsValidator().validateFilespaceUpdate(report, proxy, lockedSettings.getOldFileSpaceCollection().getFileSpaces(),
                    updatedFileSpace);
            // When the report cannot continue, the update is rolled back unless the first error is
            // NO_LIVE_FOOTAGE; a report that cannot continue but has no first error is also rolled
            // back.
            if (!report.canContinue()) {
                // a NO_LIVE_FOOTAGE error does not block the update
                if (report.getFirstError() == null ||
                        report.getFirstError().code != UpdateValidationError.ValidationErrorCode.NO_LIVE_FOOTAGE) {
                    ctxt.rollback();
                    return report;
                }
            }
            ctxt.commit();
        }
        // Runs after the validation context has committed.
        updateFileSpaces(lockedSettings, true, auditSession);
        reservationHelper.fileSpaceAllocationChanged();
        gridLogic().broadcastFileSpaceConfigChange();
        return report;
    }

    /**
     * Passes the change straight to the listeners.
     */
    @Override
    public void fireConfigurationChanged(ConfigChangeInfo changes) {
        listeners.fireConfigurationChanged(changes);
    }

    @Override
    public void firePlatformChangeStatusUpdated(PlatformChangeReportAdto report) {
        listeners.firePlatformChangeStatusUpdated(report);
    }

	/**
	 * Fires a not-frozen service status, applies the new collection to the old one, saves new file
	 * spaces and updates existing ones, and commits. After that it marks the collection saved,
	 * pushes it to file storage, and retries downloads and evacuations on the long-task executor.
	 */
	private void updateFileSpaces( SettingsController.FileSpaceUpdateLock lockedSettings, boolean audit, AuditSession auditSession )
	{
		FileSpaceCollection fileSpaces = lockedSettings.getOldFileSpaceCollection();
		FileSpaceCollection newFileSpaces = lockedSettings.getNewFileSpaceCollection();

		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			// Listeners are told the service is not frozen before the file spaces change.
			listeners.fireServiceStatusUpdated( false );
			fileSpaces.updateFileSpaces( proxy, newFileSpaces, audit, auditSession );

			for( FileSpace fileSpace : fileSpaces.getFileSpaces() )
			{
				if( fileSpace.getId() == null )
				{
					db.fileSpaces.save( fileSpace );
				}
				else
				{
					db.fileSpaces.update( fileSpace );
				}
			}

			ctxt.commit();
		}

		lockedSettings.newFileSpaceCollectionSaved( fileSpaces );
		fileStorageLogic.updateSettings( fileSpaces.getFileSpaces() );
		// The retries run on the long-task executor, so the caller does not wait for them.
		longTaskExecutor.execute( () ->
		{
			deviceLogic.retryDownloads();
			evacuationLogic.checkForAndStartEvacuations();
		} );
	}

	/**
	 * Updates the site account in an outer context. Exports for deleted or disabled accounts are
	 * removed right after the commit, on the system event timer, off the caller's thread.
	 */
	@Override
	public void updateVdsSite( VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear, AuditSession auditSession )
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			updateVdsSiteAccount( auditSession, vdsSiteAccount, allowBasestationClear );
			ctxt.commit();
		}

		systemEventTimer.schedule( new TimerTask()
		{
			@Override public void run()
			{
				vdsLogic.getSiteExportManager().cleanupExportJobsForDeletedAndDisabledAccounts();
			}
		}, 0 );
	}

	/**
	 * Finds the matching file space among those held in settings, clears its upgrade flag, copies
	 * the new cluster size and saves each match in its own context.
	 */
	@Override
	public void fileSpaceUpgraded( FileSpace fs )
	{
		for( FileSpace dbfs : settingsLogic.getSettings().getFileSpaces() )
		{
			if( ObjectUtil.areEqual( fs, dbfs ) )
			{
				dbfs.setUpgradeRequired( false );
				dbfs.setClusterSize( fs.getClusterSize() );

				try( PssHibernateThreadContext ctxt = getContext() )
				{
					ctxt.db.fileSpaces.update( dbfs );
					ctxt.commit();
				}
			}
		}
	}

	/**
	 * The site manager sets the flag when the account change needs a metadata fetch; a pending
	 * incremental metadata export is then found or created for that account.
	 */
	private void updateVdsSiteAccount( AuditSession auditSession, VdsSiteAccount vdsSiteAccount, boolean allowBasestationClear )
	{
		MutableBoolean createMetadataJob = new MutableBoolean( false );
		vdsLogic.getSiteManager().addOrUpdateAccount( vdsSiteAccount, allowBasestationClear, createMetadataJob );
		if( createMetadataJob.booleanValue() )
		{
			findOrCreateVdsMetadataExport( auditSession, vdsSiteAccount, true );
		}
	}

	@Override
	public InitSettings getInitSettings()
	{
		return initSettings;
	}

	@Override
	public Site getSite()
	{
		return site;
	}

	@Override
	public boolean hasDefaultFileSpaceEncryption()
	{
		//Storage not auto-configured AND not running under JUnit.
		return !getSite().isAutoConfigureStorage() && !OsUtil.RUNNING_IN_JUNIT;
	}

	/**
	 * Created on first use and kept for later calls.
	 */
	private DeletionPolicyDelegate deletionPolicyDelegate()
	{
		if( deletionPolicyDelegate == null )
		{
			deletionPolicyDelegate = new DeletionPolicyDelegate( this );
		}
		return deletionPolicyDelegate;
	}

	/**
	 * Deletes the given device files through the deletion policy delegate, passing false for the
	 * third flag and the caller's preserveData.
	 */
	@Override
	public List<FileDeletionFailure> deleteDeviceFiles( Collection<? extends DeviceFile> videoFiles, AuditSession auditSession, boolean preserveData )
	{
		return deletionPolicyDelegate().doDeleteDeviceFiles( videoFiles, auditSession, false, preserveData );
	}

	@Override
	public void applyDeletionPolicy( AuditSession auditSession )
	{
		deletionPolicyDelegate().applyDeletionPolicy( auditSession );
	}

	@Override
	public DeletionThreadFailWarning cleanupUnusedAttachments( DeletionPolicy policy, AuditSession auditSession )
	{
		return deletionPolicyDelegate().cleanupUnusedAttachments( policy, auditSession );
	}

	/** Adds the BackgroundAttachedFilesPurger to the DeletionThread */
	@Override
	public void addAttachedFilePurgeTask()
	{
		deletionThread.addBackgroundTask( new BackgroundAttachedFilesPurger( this ) );
	}

	/**
	 * Converts each geo fix entry from startVersionNumber onward to metadata as it is read.
	 */
	@Override public void processAllGeoLocationEntryMetadata( long startVersionNumber, MetadataBuilder metadataBuilder, QueryResultProcessor<GeoFixEntryMetadata> processor )
	{
		try( PssHibernateThreadContext ctxt = getReadOnlyContext() )
		{
			ctxt.db.geoFixEntries.processAll( startVersionNumber, ( GeoFixEntry entry ) ->
			{
				GeoFixEntryMetadata metadata = new GeoFixEntryMetadata( entry, metadataBuilder );
				processor.process( metadata );
			} );
		}
	}

	@Override public void importGeoLocationEntryMetadata( List<GeoFixEntryMetadata> geoLocationEntryMetadata, MetadataImportCache importCache )
	{
		ArrayList<GeoFixEntry> entries = new ArrayList<>();
		// Entries with no device, timestamp or fix are counted and skipped. A missing source
		// defaults to USER, and a missing operator gives a null operator.
		int skipped = 0;
		try( PssHibernateThreadContext ctxt = getContext() )
		{
			for( GeoFixEntryMetadata metadata : geoLocationEntryMetadata )
			{
				// Try to get a device
				Device device = deviceLogic.doImportDeviceMetadata( metadata.getDevice(), importCache );
				if( device == null )
				{
					skipped++;
					continue;
				}

				// device found.. use remaining metadata

				// Try to get a time stamp
				Date timeStamp = metadata.getTimestamp();
				if( timeStamp == null )
				{
					skipped++;
					continue;
				}

				// time ok, get the fix
				GeoFix fix = metadata.getFix();
				if( fix == null )
				{
					skipped++;
					continue;
				}

				// ok, got everything.. try to get the source if possible .. if not fine
				GeoFixEntry.GeoLocationSource source = metadata.getSource();
				// For example, an entry with a device, time and fix but no source is stored as a
				// USER fix.
				if( source == null )
				{
					// default if not set = "user"
					source = GeoFixEntry.GeoLocationSource.USER;
				}

				PssUserOrGroup operator = importDeviceOperatorMetadata( metadata.getOperator(), importCache );

				// ok, valid
				entries.add( new GeoFixEntry( source, device, operator, timeStamp, fix, metadata.isDeleted() ) );
			}

			if( skipped > 0 )
			{
				LOG.warn( "Skipped import of %s geoLocationEntries", skipped );
			}

			// All kept entries are merged in one call and committed together.
			ctxt.db.geoFixEntries.mergeIncomingEntries( entries );

			ctxt.commit();
		}
	}

	/**
	 * Passes the new rule to the site manager, the dock controller and the device group logic, in
	 * that order; the last needs the dependency resolver.
	 */
	@Override public void bandwidthRuleUpdated( VdsSiteBandwidthRule newRule, AuditSession auditSession )
	{
		vdsLogic.getSiteManager().bandwidthRuleUpdated( newRule, auditSession );
		dockControllerLogic.bandwidthRuleUpdated( newRule, auditSession );
		dependencyResolver.getInstanceOf( DeviceGroupLogic.class ).bandwidthRuleUpdated( newRule, auditSession );
	}

	/**
	 * Removes devices that are sources from the list; it runs in the caller's context and commits
	 * it.
	 */
	@Override public List<Device> getConfiguredDevices()
	{
		List<Device> devices = db.devices.findAll();
		devices.removeIf( Device::isSource );
		HibernateContext.commit();
		return devices;
	}

	/**
	 * False when no download manager exists yet or any more.
	 */
	@Override public boolean hasLiveDownloads()
	{
		DownloadManager mgr = getDownloadManager();
		return mgr != null && mgr.hasLiveDownloads();
	}

	@Override public DownloadManager getDownloadManager()
	{
		return downloadManager;
	}

	/**
	 * The completed event fires only when the download has a media file; that file, or null, is
	 * returned.
	 */
	@Override public VideoFile downloadCompleted( DownloadImpl download )
	{
		VideoFile videoFile = download.getMediaFile();
		if( videoFile != null )
		{
			listeners.fireVideoDownloadCompleted( videoFile );
		}
		return videoFile;
	}

	/**
	 * Maps an operator from another site to a local user or group. Null metadata gives null. A
	 * name already seen in this import comes from the cache. Commits even when nothing was
	 * created.
	 */
	@Override
	public PssUserOrGroup importDeviceOperatorMetadata( DeviceOperatorMetadata metadata, MetadataImportCache importCache )
	{
		PssUserOrGroup ret;
		try( PssHibernateThreadContext ctxt = getContext() )
		{
			//Have we already imported this operator?
			ret = metadata != null ? importCache.deviceOperatorMap.get( metadata ) : null;
			if( ret == null && metadata != null )
			{
				String operatorName = metadata.getName();
				// Metadata without a name gives null and is not cached, so it is logged again next
				// time.
				if( operatorName == null )
				{
					LOG.error( "No operator name in operator metadata" );
				}
				else
				{
					// An unknown name creates a user that is marked deleted straight away; found
					// or created, the result is cached for the rest of the import.
					ret = db.pssUsersAndGroups.findByName( operatorName, true );
					if( ret == null )
					{
						LOG.info( "Creating operator from metadata: %s", operatorName );
						ret = PssUserOrGroup.user( Credentials.forAppUser( operatorName, null ), "" );
						ret.setDeleted();
						db.pssUsers.save( ret );
					}
					//Remember the operator for later imports
					importCache.deviceOperatorMap.put( metadata, ret );
				}
			}
			ctxt.commit();
		}
		return ret;
	}

	/**
	 * Rebuilds the clip's video list only when the wanted URN list differs from the current one,
	 * order included; for example current [a, b] and wanted [b, a] rebuilds. URNs with no local
	 * video are dropped.
	 */
	private void setClipVideoFiles( IncidentVideoClip clip, List<String> videoUrns )
	{
		// Check if the urns match or not
		List<VideoFile> videoFiles = clip.getVideoFiles();
		List<String> currentUrns = videoFiles.stream().map( vf -> vf.getUrn() ).collect( Collectors.toList() );
		if( !videoUrns.equals( currentUrns ) )
		{
			// Not equal so clear out the existing videoFiles so we can set the new ones
			videoFiles.clear();
			for( String urn : videoUrns )
			{
				VideoFile vf = db.videoFiles.getByUrn( urn );
				if( vf != null )
				{
					videoFiles.add( vf );
				}
			}
		}
	}

	/**
	 * Leaves a non-empty signature alone. A child incident takes its parent's signature, a hyphen
	 * and its own display signature; a top-level incident draws random signatures until one is not
	 * in use on the local basestation.
	 */
	private void setIncidentSignature( Incident incident )
	{
		if( StringUtil.isEmpty( incident.getSignature() ) )
		{
			String newSignature;
			if( incident.getParentIncident() != null )
			{
				// The new incident (that has no signature) is a child incident
				newSignature = incident.getParentIncident().getSignature() + '-' + incident.getDisplaySignature();
			}
			else
			{
				// The new incident isn't a child incident, set a unique signature
				do
				{
					// Retries until the lookup finds no incident with the drawn signature.
					newSignature = Incident.generateSignature();
				}
				while( db.incidents.findBySignature( Basestation.LOCAL, newSignature ) != null );
			}

			incident.setSignature( newSignature );
		}
	}

	/**
	 * This is a good place to put data manipulation  - either one off hacks or automated
	 * migration on releases
	 */
	private void dataManipulation()
	{
		// Skipped on later JUnit startups in the same JVM.
		if( unitTestingAndNotFirstLogicStartup )
		{
			return;
		}

		// Validators come before the built-in custom fields, and both before the URL validator and
		// the default import profile.
		CustomFields.populateDefaultCustomFieldValidators( this );
		CustomFields.populateCustomFieldDefaultsAndBuiltins( this );
		setDefaultX100X200LedVibrate();
		resetReportDatesToUtcMidnight();
		fillMissingIncidentSignatures();
		CustomFields.populateCustomFieldUrlValidator( this );
		//after custom fields have been populated
		ImportProfileResource.initialiseDefaultProfile( this );

		// Clears stored device availability data once per installation.
		clearDeviceAvailabilities();
	}

	/**
	 * Reads the previous run's estimated shutdown time before the first uptime record is written,
	 * because the periodic task, which starts at once, overwrites that record. On later JUnit
	 * startups the time is simply now.
	 */
	private void setupServiceUpTracking()
	{
		serviceStartTime = System.nanoTime();

		if( unitTestingAndNotFirstLogicStartup )
		{
			// we won't have a record from a previous run though so just make it now
			lastShutdownTime = new Date();
		}
		else
		{
			try( PssHibernateThreadContext ctxt = getContext() )
			{
				// Note this is the outgoing shutdown time
				lastShutdownTime = ctxt.db.serviceUptimeRecord.getEstimatedShutdownTime();

				ctxt.commit();
			}
		}

		// Record service as up every minute
		longTaskExecutor.scheduleWithFixedDelay( this::recordServiceUp, 0, 1, TimeUnit.MINUTES );
	}

	/**
	 * Any error is only logged, so the periodic task keeps running; a ScheduledExecutorService
	 * stops repeating a task once it throws.
	 */
	private void recordServiceUp()
	{
		//Don't want several tasks updating the uptime record at the same time
		synchronized( recordServiceUpMutex )
		{
			try( PssHibernateThreadContext ctxt = getContext() )
			{
				ctxt.db.serviceUptimeRecord.recordServiceUp();
				ctxt.commit();
			}
			catch( Throwable t )
			{
				LOG.error( t, "Error recording service up" );
			}
		}
	}

	/**
	 * Nanoseconds since startup on the database core, else zero; for example 90 seconds after
	 * start it returns 90000000000.
	 */
	@Override public long getServiceUptime()
	{
		return serviceStartTime > 0 ? System.nanoTime() - serviceStartTime : 0;
	}

	/*
	 * Stays null unless:
	 * - another server holds the db mutex (NOT_PRIMARY_SERVER), or
	 * - the installation flags require initial setup and the site doesn't auto accept (ADMIN_USER)
	 */
	private void checkIfInitialSetupRequired()
	{
		// Reset first, so a repeated call, as from initialSetupCompleteForCCVault, works the mode
		// out again.
		initialSetupRequired = null;

		// Another server holding the database mutex takes priority over any pending setup.
		if( db.getOtherDbMutexHolderName() != null )
		{
			initialSetupRequired = InitialSetupMode.NOT_PRIMARY_SERVER;
			return;
		}

		try
		{
			try( PssHibernateThreadContext ctxt = getOuterContext( false ) )
			{
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				if( installationFlags.getRequiresInitialSetup() )
				{
					// Sites that accept the agreement automatically, and JUnit runs, clear the
					// flag without asking for an admin user.
					if( site.autoAcceptAgreement() || OsUtil.RUNNING_IN_JUNIT )
					{
						installationFlags.setRequiresInitialSetup( false );
					}
					else
					{
						initialSetupRequired = InitialSetupMode.ADMIN_USER;
					}
				}
				ctxt.commit();
			}
		}
		catch( Exception e )
		{
			// Any failure while reading the flags stops startup as an Error.
			throw new Error( e );
		}
	}

	/**
	 * Once per installation, copies the mail user, encrypted password, sender and extra mail
	 * properties from the init settings into the settings. The flag is set in the same
	 * transaction, and the settings update runs after commit.
	 */
	private void migrateEmailInitSettingsToSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.isMovedEmailProperties() )
			{
				EmailProperties emailProperties = new EmailProperties();
				emailProperties.emailUsername = initSettings.getEmailUsername();
				emailProperties.emailPassword = certificateLogic().getEncryptor().encrypt( initSettings.getEmailPassword() );
				emailProperties.emailFrom = initSettings.getEmailFrom();
				emailProperties.emailProperties = new ArrayList<>();
				for( Map.Entry<String, String> entry : initSettings.getMailProperties().entrySet() )
				{
					emailProperties.emailProperties.add( new EmailProperty( entry.getKey(), entry.getValue() ) );
				}

				installationFlags.setMovedEmailProperties( true );

				// Email is enabled if any value is non-empty; for example, only a sender set gives
				// true, nothing set gives false.
				emailProperties.enable = !StringUtil.isEmpty( emailProperties.emailUsername )
						|| !StringUtil.isEmpty( emailProperties.emailPassword )
						|| !StringUtil.isEmpty( emailProperties.emailFrom )
						|| !emailProperties.emailProperties.isEmpty();

				LOG.info( "Migrated Email Properties from init settings to settings." );

				// Runs after the commit that stores the flag.
				ctxt.onCommit( () ->
				{
					try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
					{
						lockedSettings.getNew().setEmailProperties( emailProperties );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				} );
			}
			ctxt.commit();
		}
		catch( ScrambleKeyMissingException | EncryptionFailureException e )
		{
			// An encryption failure escapes before this call's commit. It is only logged, and
			// startup carries on without the migration.
			LOG.error( e, "Failed to encrypt password when migrating email properties" );
		}
	}

	/**
	 * Once per installation, copies the docked and scheduled maintenance switches and the
	 * maintenance hour into the settings after commit.
	 */
	private void migrateDeviceMaintenanceInitSettingsToSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.isMovedDeviceMaintenanceProperties() )
			{
				LOG.info( "Migrating Device Maintenance properties from init settings to settings." );
				ctxt.onCommit( () ->
				{
					try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
					{
						lockedSettings.getNew().setDeviceMaintenanceDockedEnabled( initSettings.getDeviceMaintenanceDocked() );
						lockedSettings.getNew().setDeviceScheduledMaintenanceEnabled( initSettings.getDeviceMaintenanceScheduled() );
						lockedSettings.getNew().setDeviceScheduledMaintenanceHour( initSettings.getDeviceMaintenanceHour() );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				} );
				installationFlags.setMovedDeviceMaintenanceProperties( true );
			}
			ctxt.commit();
		}
	}

	/**
	 * Legacy RFID settings become the default only when the init settings differ from the default
	 * legacy config; the flag is set either way.
	 */
	private void setRfidDefaultSettingsBasedOnInitSettings()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.getUpdatedRfidDefaultSettings() )
			{
				if( !RfidLogic.isDefaultLegacyConfig( initSettings ) )
				{
					LOG.info( "Updating default RFID settings to use legacy config based on current advanced settings" );

					ctxt.onCommit( () ->
					{
						try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
						{
							RfidSettings rfidSettings = new RfidSettings();

							rfidSettings.useLegacySettings = true;
							lockedSettings.getNew().setRfidSettings( rfidSettings );
							settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
						}
					} );
				}

				installationFlags.setUpdatedRfidDefaultSettings( true );
			}
			ctxt.commit();
		}
	}

	/**
	 * Once per installation, clears the unassigned recording username when unassigned recording is
	 * off. The settings update runs at once inside this context, not on commit.
	 */
	private void removeUnassignedRecordingUserWhenUnassignedRecordingIsOff()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.isRemoveUnassignedRecordingUser() )
			{
				try( SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate() )
				{
					Settings settings = lockedSettings.getNew();
					if( !settings.isUnassignedRecordingEnabled() )
					{
						settings.setUnassignedRecordingUsername( null );
						settingsLogic.updateSettings( lockedSettings, AuditSession.SYSTEM );
					}
				}
				installationFlags.setRemoveUnassignedRecordingUser( true );
			}
			ctxt.commit();
		}
	}

	/**
	 * Once per installation, renames a user-defined incident field found under reference-code with
	 * display name Reference Code to Ref No in the en locale; only the first field found is
	 * checked.
	 */
	private void renameReferenceCodeCustomField()
	{
		try( PssHibernateThreadContext ctxt = getOuterContext( true ) )
		{
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if( !installationFlags.getRenameReferenceCodeCustomField() )
			{
				List<CustomField> referenceCodeField = ctxt.db.customFields.find( CustomFieldFamily.INCIDENT_ALL, "reference-code" );
				if( !CollectionUtil.isEmpty( referenceCodeField ) )
				{
					CustomField field = referenceCodeField.getFirst();
					String displayName = field.getDisplayName();
					if( field.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED && displayName.equals( "Reference Code" ) )
					{
						LOG.info( "Renaming 'Reference Code' custom field to 'Ref No'" );

						field.setDisplayName( "Ref No", CFLocale.fromServerLocale( "en" ) );
						customFieldsLogic().updateCustomField( field );
					}
				}
				installationFlags.setRenameReferenceCodeCustomField( true );
			}
			ctxt.commit();
		}
	}

	/**
	 * Once per installation, copies each Wi-Fi profile's profile-wide streaming and download
	 * switches onto every network's behaviour and onto the user network behaviour.
	 */
	private void setStreamingAndOffloadInNetworkProfile() {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			var installationFlags = ctxt.db.installationFlags.get();
			if (!installationFlags.isNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags()) {
				LOG.info("Updating network profiles with per network streaming and offload flags");
				for (var wifiProfile : ctxt.db.wifiProfiles.findAll()) {
					for (var wifiNetworkWithBehaviour : wifiProfile.getNetworks()) {
						wifiNetworkWithBehaviour.getBehaviour().setPss4StreamingEnabled(wifiProfile.getEnableLiveStreaming());
						wifiNetworkWithBehaviour.getBehaviour().setPss4UploadEnabled(wifiProfile.getEnableWifiDownload());
					}
					wifiProfile.getUserNetworkBehaviour().setPss4StreamingEnabled(wifiProfile.getEnableLiveStreaming());
					wifiProfile.getUserNetworkBehaviour().setPss4UploadEnabled(wifiProfile.getEnableWifiDownload());
				}
				installationFlags.setNetworkProfileUpdatePerNetworkStreamingAndOffloadFlags(true);
			}
			ctxt.commit();
		}
	}

	/**
	 * Registers the out-of-memory handler and schedules the uptime guard that lets it restart the
	 * service.
	 */
	private void registerLogExceptionHandlers() {
		// Thread names matching this pattern in full are excluded; an out-of-memory error on one
		// of them only logs a warning.
		Pattern outOfMemoryIgnoredThreadsRegex = Pattern.compile(initSettings.getRestartBecauseOutOfMemoryThreadNameExceptions());
		// Acts only on OutOfMemoryError. It halts after a 500 ms pause when the thread is not
		// excluded, the uptime guard has passed and the code is not running in the dev tree; every
		// other case logs a warning. The halt is in finally, so an interrupt during the pause
		// still halts.
		outOfMemoryShutdownHandler = (throwable -> {
			if (throwable instanceof OutOfMemoryError)
			{
				if (!outOfMemoryIgnoredThreadsRegex.matcher(Thread.currentThread().getName()).matches())
				{
					if (outOfMemoryShutdownHandlerCanRestart)
					{
						if (!OsUtil.RUNNING_IN_DEV_TREE)
						{
							try {
								LOG.error("Restarting service due to out of memory error");
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							finally {
								ShutdownWatcher.halt();
							}
						}
						else
						{
							LOG.warn("System has run out of memory, but not restarting as the system is running in dev");
						}
					}
					else
					{
						LOG.warn("System has run out of memory, but not restarting as the system has not been up for %s seconds", initSettings.getRestartBecauseOfMemoryUptimeSeconds());
					}
				}
				else
				{
					LOG.warn("System has run out of memory, but not restarting as the error occurred on an excluded thread ( %s )", Thread.currentThread().getName());
				}
			}
		});
		Log.registerExceptionHandler(outOfMemoryShutdownHandler);

		// Arms the restart after the configured uptime; for example, 300 means errors in the first
		// five minutes only log.
		scheduleLongTask(() -> outOfMemoryShutdownHandlerCanRestart = true, initSettings.getRestartBecauseOfMemoryUptimeSeconds(), TimeUnit.SECONDS);
	}

	/**
	 * On a detected deadlock, logs, waits about 500 ms and halts the process; an interrupt only
	 * cuts the wait short.
	 */
	void registerDeadlockMonitorHandler() {
		deadlockMonitor = new DeadlockMonitor(() -> {
			LOG.error("Restarting service due to deadlock");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			ShutdownWatcher.halt();
		});
		deadlockMonitor.init();
	}

	/**
	 * Runs inside its own database context through runInDbContext, and deletes every stored device
	 * availability once per installation.
	 */
	private void clearDeviceAvailabilities() {
		db.hibernateContext.runInDbContext(new Thrunnable() {
			@Override
			public void run() throws Throwable {
				final InstallationFlags installationFlags = db.installationFlags.get();
				if (!installationFlags.isClearedDeviceAvailabiltyData()) {
					db.deviceAvailabilities.deleteAll();
					installationFlags.setClearedDeviceAvailabiltyData(true);
				}
				HibernateContext.commit();
			}
		});
	}

	/**
	 * Once per installation, turns on haptic feedback and LEDs in NORMAL mode, and haptic feedback
	 * in HUSH mode, for every profile that has mode settings.
	 */
	private void setDefaultX100X200LedVibrate() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if (!installationFlags.getAddedDefaultX100X200LedVibrate()) {
				final List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
				for (DeviceProfile deviceProfile : deviceProfiles) {
					final DeviceModeSettings deviceModeSettings = deviceProfile.getParsedConfiguration().getDeviceModeSettings();
					if (deviceModeSettings != null) {
						final DeviceModeSettings.DeviceModeSetting normalMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.NORMAL);
						if (normalMode != null) {
							normalMode.xSeriesHapticFeedbackEnabled = true;
							normalMode.xSeriesLedsEnabled = true;
						}
						final DeviceModeSettings.DeviceModeSetting hushMode = deviceModeSettings.getModeSettings(DeviceModeSettings.DeviceModeType.HUSH);
						if (hushMode != null) {
							hushMode.xSeriesHapticFeedbackEnabled = true;
						}
					}
				}
				installationFlags.setAddedDefaultX100X200LedVibrate(true);
			}
			ctxt.commit();
		}
	}

	/**
	 * Unlike the other flags, this one means work is pending: while it is true, every incident
	 * without a signature gets one, and then the flag is cleared.
	 */
	private void fillMissingIncidentSignatures() {
		try (PssHibernateThreadContext ctxt = getContext()) {
			final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			if (installationFlags.getFillMissingIncidentSignatures()) {
				for (Incident incident : ctxt.db.incidents.findWithNullSignature()) {
					setIncidentSignature(incident);
				}
				installationFlags.setFillMissingIncidentSignatures(false);
			}
			ctxt.commit();
		}
	}

	private void resetReportDatesToUtcMidnight() {

	}

	/**
	 * Replaces each clip's video list with the same files loaded again in the current session.
	 */
	private void reattachClipVideoFiles(Collection<IncidentVideoClip> clips) {
		for (IncidentVideoClip clip : clips) {
			List<VideoFile> newVideos = db.videoFiles.reloadList(clip.getVideoFiles());
			clip.getVideoFiles().clear();
			clip.getVideoFiles().addAll(newVideos);
		}
	}

	/**
	 * Same as the full form with no clone map and no clip associations; synchronized like it, so
	 * updates on this object run one at a time.
	 */
	@Override
	synchronized public Incident updateIncident(Incident newIncident, Incident clonedFrom, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares)
	{
		return updateIncident(newIncident, clonedFrom, Collections.emptyMap(), auditSession, permissionChecker, device, autoIncidentShares, Collections.emptyList());
	}

	/**
	 * Same as the full form with no clip associations.
	 */
	@Override
	synchronized public Incident updateIncident(Incident newIncident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares)
	{
		return updateIncident(newIncident, clonedFrom, clonedFromClipMap, auditSession, permissionChecker, device, autoIncidentShares, Collections.emptyList());
	}

  /**
   * Pairs the id a clip had before cloning with the new clip, so transcripts can be carried over
   * to the cloned clips after commit.
   */
  public record ClonedClipIdMapping(Long originalClipId, IncidentVideoClip newClip) {}

	/**
	 * Applies a new or changed incident in one transaction and returns the stored incident. There
	 * are three cases: an existing incident is updated from newIncident; a new incident cloned
	 * from another records its changes relative to the source, and its clips and children are made
	 * transient; a brand-new incident records every clip, attachment and child as added.
	 * Signatures, permission checks, audits and post-commit events then follow.
	 */
	@Override
	synchronized public Incident updateIncident(Incident newIncident, Incident clonedFrom, Map<IncidentVideoClip, Long> clonedFromClipMap, AuditSession auditSession, IncidentPermissionChecker permissionChecker, Device device, Set<PssUserOrGroup> autoIncidentShares, List<CalipsaRedactionLogic.ClipToRenderMapping> clipAssociations) {
		try (final PssHibernateThreadContext ctxt = getContext()) {

			// Only a new incident may be cloned from another.
			assert newIncident.isTransient() || clonedFrom == null; // Cloning an existing incident is not supported

			final Incident incident;
			final IncidentChanges changes;
			final List<VideoFile> oldVideos = new ArrayList<>();
			final List<VideoFile> oldVideosIncludingChildIncidents = new ArrayList<>();
      final List<Long> modifiedTranscriptClipIds = new ArrayList<>();
      final List<IncidentVideoClip> addedClips = new ArrayList<>();
      final List<ClonedClipIdMapping> clonedClips = new ArrayList<>();
			// An existing incident is reloaded from the database, and the update is applied to
			// that persistent copy.
			if(!newIncident.isTransient()) {
				incident = db.incidents.get(newIncident.getId());

				final List<Incident> oldChildren = incident.getChildIncidents();
				final Set<Long> newIncidentChildIds = newIncident.getChildIncidents().stream()
						.map(SerializableReplicatableHibernateEntity::getId)
						.collect(Collectors.toSet());
				// Redaction projects of children about to be removed are deleted before the update
				// drops those children.
				removeRedactionProjectsForChildrenPriorToDeletion(auditSession, oldChildren, newIncidentChildIds);

				oldVideos.addAll(incident.getAllVideoFiles(false));
				oldVideosIncludingChildIncidents.addAll(incident.getAllVideoFiles(true));

        if (clonedFromClipMap != null) {
          for (var ivc : clonedFromClipMap.entrySet()) {
            clonedClips.add(new ClonedClipIdMapping(ivc.getValue(), ivc.getKey()));
          }
        }

				// Removed clips are taken out of their redaction projects during the update.
				changes = incident.update(newIncident, clonedFromClipMap, clip -> calipsaRedactionLogic().removeClipFromProject(ctxt, clip, auditSession));
			} else if (clonedFrom != null) {
				// A clone keeps newIncident as the stored object; the source only supplies the
				// change set.
				incident = newIncident;
				oldVideos.addAll(clonedFrom.getAllVideoFiles(false));
				changes = clonedFrom.update(newIncident, clonedFromClipMap, null);

        // Old clip ids are recorded before makeTransient clears them, so transcripts can follow
        // the clones.
        for (var ivc : incident.getClips()) {
          clonedClips.add(new ClonedClipIdMapping(ivc.getId(), ivc));
          ivc.makeTransient();  // Not quite, but we need to do this so getId() on each IVC returns null
        }

        for (var i : incident.getChildIncidents()) {
          i.makeTransient();  // Not quite, but we need to do this so getId() on each child incident returns null
        }
      } else {
				// For a brand-new incident every clip, attachment and child is recorded as a
				// change, so the audits and checks below see them as added.
				incident = newIncident;
				changes = new IncidentChanges();
				for (IncidentVideoClip ivc : newIncident.getClips()) {
					ivc.getNewClipChanges(changes);
				}
				for (IncidentAttachment attachment : newIncident.getAttachments()) {
					changes.add(attachment, AuditEntry.EventType.INCIDENT_ATTACHMENT_ADD);
				}
				incident.getNewChildChanges(changes);
			}

			// Reattach the video files to existing clips
      if (!incident.isTransient()) {
				// An existing incident only needs its modified clips reattached; a new one needs
				// all of its clips.
				reattachClipVideoFiles(changes.getModifiedClips().keySet());
			} else {
				reattachClipVideoFiles(incident.getClips());
			}
			// Child clips are always reattached.
			for (Incident child : incident.getChildIncidents()) {
				reattachClipVideoFiles(child.getClips());
			}

			// If any transient objects were included, associate them with the local basestation
			for (Incident ci : incident.getChildIncidents()) {
				if (ci.isTransient()) {
					ci.setBasestation(Basestation.LOCAL);
				}
			}
			// New objects belong to the local basestation.
			if (incident.isTransient()) {
				incident.setBasestation(Basestation.LOCAL);
			}

			// Signatures are filled before the save, so the incident and its children are stored
			// with them.
			setIncidentSignature(incident);
			for (Incident ci : incident.getChildIncidents()) {
				setIncidentSignature(ci);
			}

			// Added videos are compared on the top-level incident only; the child-inclusive lists
			// further down drive the footage audits.
			List<VideoFile> newVideos = incident.getAllVideoFiles(false);
			List<VideoFile> addedVideos = new ArrayList<>(newVideos);
			addedVideos.removeAll(oldVideos);

			// If setup to allow fine grained permission checking, throw exception if incident is illegal
			// (mods is the bit mask of changes recorded by IncidentChanges for each clip or child)
			if (permissionChecker != null) {
				for (Map.Entry<IncidentVideoClip, Integer> clipMods : changes.getModifiedClips().entrySet()) {
					int mods = clipMods.getValue();
					// Worked case: mods 0x102 triggers the delete check and, since 0x100 lies
					// inside 0x1f8, also the edit check, and records the clip id for transcripts.
					// Mods 0x004 triggers only the clone check.
					if ((mods & 2) != 0) {
						permissionChecker.checkCanDeleteClip();
					}
					if ((mods & 4) != 0) {
						permissionChecker.checkCanCloneClip();
					}
					if ((mods & 0x1f8) != 0) {
						permissionChecker.checkCanEditClip(
								(mods & 1) != 0,
								(mods & 4) != 0,
								(mods & 8) != 0,
								(mods & 0x10) != 0,
								(mods & 0x20) != 0,
								(mods & 0x40) != 0,
								(mods & 0x80) != 0);
					}
					if ((mods & 0x100) != 0) {
						// Transcript clip ids are collected only when a permission checker is
						// given.
						modifiedTranscriptClipIds.add(clipMods.getKey().getId());
					}
				}
				for (VideoFile vf : addedVideos) {
					permissionChecker.checkCanAddVideoFile(vf);
				}
				for (Map.Entry<Incident, Integer> childMods : changes.getModifiedChildren().entrySet()) {
					int mods = childMods.getValue();
					// A child whose mods include bit 1 or bit 4 needs the add-child permission;
					// for example 0x2 alone does not.
					if ((mods & 5) != 0) {
						permissionChecker.checkCanAddChildIncident(childMods.getKey());
					}
				}
			}

			for (var clipMods : changes.getModifiedClips().entrySet()) {
        var mods = clipMods.getValue();
        // Clips with bit 1 but not 0x100 count as added; for example 0x001 does, 0x101 does not.
        if ((mods & 1) != 0 && (mods & 0x100) == 0) { // Exclude transcript updates
          addedClips.add(clipMods.getKey());
        }
      }

			// incident is new - set automatic sharing for the auto-share users and groups
			if (incident.isTransient() && autoIncidentShares != null) {
				// Works on a copy, so the caller's set is not changed; users already sharing keep
				// their existing share.
				autoIncidentShares = new HashSet<>(autoIncidentShares);
				autoIncidentShares.removeAll(incident.getShares().keySet()); // don't attempt to re-add existing shares
				autoIncidentShares.forEach(autoShareUser -> incident.getShares().put(autoShareUser, new ShareDetails(DateUtil.getNow())));
			}

			// Captured before the save, because later steps must know the incident was new.
			final boolean wasTransient = incident.isTransient();
			if (incident.isTransient()) {
				// Save the incident to update the DB
				db.incidents.add(incident);
			}
			// Removed videos also compare the top-level incident only.
			final List<VideoFile> removedVideos = new ArrayList<>(oldVideos);
			removedVideos.removeAll(newVideos);

			// On a central manager, fetching starts for each non-local video of the incident.
			autoInitiateLocalIncidentVideoFileUpload(incident);

			AuditEntryBuilder auditBuilder = AuditEntryBuilder.create(auditSession).withAffectedIncident(incident);
			// New and created by a device: logs INCIDENT_DOWNLOADED as the SYSTEM user, with the
			// device, its location and the first video. New without a device: INCIDENT_CREATE. A
			// new clone: INCIDENT_CREATE_CLONE. Existing: INCIDENT_COMMIT when committed, else
			// INCIDENT_EDIT when updated, else nothing.
			if (wasTransient && clonedFrom == null) {
				if (device != null) {
					// if created by a device, use the device in the audit, and the SYSTEM user
					final AuditLocation location = deviceLogic.getAuditLocation(device);
					AuditEntryBuilder deviceAuditBuilder = AuditEntryBuilder.create(new AuditSession(AuditUser.SYSTEM_USER, auditSession.getClient()))
							.withAffectedIncident(incident)
							.withLocation(location)
							.withAffectedDevice(device)
							.withAffectedUserOrGroup(auditSession.getUser())
							.withTimestamp(new Date());
					if (!newVideos.isEmpty()) {
						deviceAuditBuilder = deviceAuditBuilder.withAffectedVideo(newVideos.get(0));
					}
					auditLogic().logAudit(deviceAuditBuilder, AuditTemplateType.INCIDENT_DOWNLOADED, incident.getLogReference(), StringUtil.join(incident.getClips(), ","));
				} else {
					auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_CREATE, incident.getLogReference(), StringUtil.join(incident.getClips(), ","));
				}
			} else if (wasTransient && clonedFrom != null) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_CREATE_CLONE, incident.getLogReference(), clonedFrom.getLogReference(), StringUtil.join(incident.getClips(), ","));
			} else if (changes.wasCommitted()) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_COMMIT, incident.getLogReference(), changes.hasChangesOtherThanCommit() ? ": " + changes : "");
			} else if (changes.isUpdated()) {
				auditLogic().logAudit(auditBuilder, AuditTemplateType.INCIDENT_EDIT, incident.getLogReference(), changes);
			}

			// These lists include child incidents, so a video moved between a child and its parent
			// is neither added nor removed.
			final List<VideoFile> addedToIncidentVideos = new ArrayList<>(incident.getAllVideoFiles(true));
			addedToIncidentVideos.removeAll(oldVideosIncludingChildIncidents);
			final List<VideoFile> removedFromIncidentVideos = new ArrayList<>(oldVideosIncludingChildIncidents);
			removedFromIncidentVideos.removeAll(incident.getAllVideoFiles(true));
			for (VideoFile video : addedToIncidentVideos) {
				auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
								.withSafeAffectedDevice(video.getDevice())
								.withAffectedIncident(incident)
								.withAffectedVideo(video),
						AuditTemplateType.FOOTAGE_ADDED_TO_INCIDENT,
						video.getUrn(),
						incident.getLogReference());
			}
			// Removals are recorded only for existing incidents, each with a removal row stamped
			// with one shared time.
			if (!wasTransient) {
				final Date now = DateUtil.getNow();
				for(VideoFile video : removedFromIncidentVideos) {
					auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
									.withAffectedVideo(video)
									.withAffectedIncident(incident)
									.withSafeAffectedDevice(video.getDevice()),
							AuditTemplateType.FOOTAGE_REMOVED_FROM_INCIDENT,
							video.getUrn(),
							incident.getLogReference());

					// Record when the video was removed from the incident
					ctxt.db.incidentVideoFileRemovals.save(new IncidentVideoFileRemoval(video, now));
				}
			}

			for (var entry : changes.getAttachmentActions().entrySet()) {
				String verb;
				// Any attachment event other than add, delete or restore is described as Updated.
				switch (entry.getValue()) {
					case INCIDENT_ATTACHMENT_ADD: verb = "Added"; break;
					case INCIDENT_ATTACHMENT_DELETE: verb = "Removed"; break;
					case INCIDENT_ATTACHMENT_RESTORE: verb = "Restored"; break;
					default: verb = "Updated"; break;
				}
				doLog(AuditLog.incidentEvent(entry.getValue(), auditSession, incident, verb + " attachment " + entry.getKey().getDescription()));
			}

			for (var entry : changes.getModifiedChildren().entrySet()) {
				// A child with bit 1 logs added; otherwise bit 4 logs updated; otherwise bit 2
				// logs removed. For example 0x5 logs only added.
				if ((entry.getValue() & 1) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_ADDED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " added to incident (" + incident.getLogReference() + ")."));
				} else if ((entry.getValue() & 4) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_UPDATED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " updated in incident (" + incident.getLogReference() + ")."));
				} else if ((entry.getValue() & 2) != 0) {
					doLog(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_CHILD_REMOVED, auditSession, incident, "Incident " + entry.getKey().getLogReference() + " deleted from incident (" + incident.getLogReference() + ")."));
				}
			}

			// Notify listeners that the videos have been changed
			final List<VideoFile> changedVideos = wasTransient ? newVideos : CollectionUtil.concat(addedVideos, removedVideos);
			// For a new incident every video counts as changed; otherwise the added and removed
			// ones. Lazy associations are loaded while the session is still open.
			prepVideoFilesForListener(ctxt, changedVideos);

			// Automatic export applies only to new incidents, and only when enabled in the
			// settings.
			if (wasTransient && settingsLogic.getSettings().getIncidentAutoExportEnabled()) {
				exportLogic.createIncidentAutoExport(incident, auditSession);
			}

			// Share audits use the copied set, so users that already had a share are not logged
			// again.
			if (wasTransient && autoIncidentShares != null) {
				autoIncidentShares.forEach(share -> doLog(AuditLog.incidentEditEvent(AuditEntry.EventType.INCIDENT_ADD_SHARE, auditSession, incident, db.auditUsers.findOrCreate(share, null), "Automatically shared incident with " + share)));
			}

      // Duplicate redactions for the clip associations on the incident and each of its child incidents
      if (!clipAssociations.isEmpty() ) {
        Stream.concat(Stream.of(incident), incident.getChildIncidents().stream())
                .forEach(inc -> duplicateRedactionsForClipsIfRequired(clipAssociations, inc));
      }
      
			// Listener events, replication notice and transcript follow-up all run only after the
			// transaction commits.
			ctxt.onCommit(() -> {
				listeners.fireUpdateIncidentNotificationCount(incident, null, null, incident.getShares().keySet(), null,false);

				changedVideos.forEach(vf -> listeners.fireVideoFileUpdated(vf));
				replicationLogic.recordNotifyableChangeAndNotifyVault();

        // Process any transcripts attached to clips in this incident
        transcriptionsLogic.processClipsWithManualTranscriptions(modifiedTranscriptClipIds, auditSession, false);
        
        transcriptionsLogic.attachExistingMediaTranscriptionsToNewClips(addedClips.stream().map(SerializableHibernateEntity::getId).toList(), auditSession);
				transcriptionsLogic.attachExistingClipTranscriptionsToClonedClips(clonedClips, auditSession);
			});
			ctxt.commit();
			return incident;
		}
	}

	/**
	 * Must run inside a context: loads the lazy associations that listeners read, including the
	 * download location's basestation when there is one, then updates the incident counts of these
	 * videos.
	 */
	public static void prepVideoFilesForListener(PssHibernateThreadContext ctxt, Collection<VideoFile> videoFiles) {
		for (VideoFile vf : videoFiles) {
			Hibernate.initialize(vf.getShares());
			Hibernate.initialize(vf.getDevice());
			Hibernate.initialize(vf.getOperator());
			Hibernate.initialize(vf.getOwner());
			Hibernate.initialize(vf.getDownloadLocation());
			Hibernate.initialize(vf.getProperties());
			if (vf.getDownloadLocation() != null) {
				Hibernate.initialize(vf.getDownloadLocation().getBasestation());
			}
		}
		// Incident counts are written in the caller's context and commit with it.
		ctxt.db.videoFiles.updateIncidentCounts(videoFiles);
	}

	/**
	 * For each old child whose id is missing from the new child set, deletes all of its redaction
	 * projects.
	 */
	private void removeRedactionProjectsForChildrenPriorToDeletion(AuditSession auditSession, List<Incident> oldChildren,
																   Set<Long> updatedIncidentChildIds) {
		oldChildren.stream()
				   .filter(oldChild -> !updatedIncidentChildIds.contains(oldChild.getId()))
				   .map(removed -> calipsaRedactionLogic().getProjectsForIncident(removed.getId()))
				   .flatMap(Collection::stream)
				   .forEach(project -> calipsaRedactionLogic().deleteProject(project, false, auditSession, false));
	}

	/**
	 * For each clip, copies the redaction of the first mapping whose original equals that clip;
	 * clips without a mapping are left alone.
	 */
	private void duplicateRedactionsForClipsIfRequired(List<CalipsaRedactionLogic.ClipToRenderMapping> clipAssociations, Incident incident) {
		if (clipAssociations.isEmpty()) {
			return;
		}

		for (IncidentVideoClip clip : incident.getClips()) {
			clipAssociations.stream()
							.filter(mapping -> Objects.equals(mapping.original(), clip))
							.findFirst()
							.ifPresent(project -> calipsaRedactionLogic().copyForNewClip(incident, project));
		}
	}

	/**
	 * Loads the incident with its joins in the caller's context and commits it.
	 */
	@Override
	public Incident getIncident(long id) {
		Incident incident = db.incidents.getWithJoins(id);
		HibernateContext.commit();
		return incident;
	}

	/**
	 * Incidents still lacking a signature get one and are saved as imported before being exported
	 * as metadata. Runs in the caller's context and commits it at the end.
	 */
	@Override
	public void processAllIncidentMetadata(long startVersionNumber, final MetadataBuilder metadataBuilder, final QueryResultProcessor<IncidentMetadata> processor) {
		db.incidents.processAll(startVersionNumber, new QueryResultProcessor<Incident>() {
			@Override
			public void process(Incident incident) {
				// Signing happens during export, so other sites can find the incident by
				// signature.
				if (StringUtil.isEmpty(incident.getSignature())) {
					setIncidentSignature(incident);
					db.incidents.updateImported(incident);
				}
				IncidentMetadata metadata = new IncidentMetadata(incident, metadataBuilder);
				processor.process(metadata);
			}
		});

		HibernateContext.commit();
	}

	/**
	 * Imports incidents from another site in one outer context. Each is matched by basestation and
	 * signature; a new one is created, and an existing one is changed only while the site
	 * controlled it. Footage fetches, saves and transfer checks follow, and notifications wait for
	 * the commit.
	 */
	@Override
	public void importIncidentMetadata(List<IncidentMetadata> incidentMetadata, MetadataImportCache importCache, Settings.AutoFetchFootageMode autoFetchFootageMode, VdsSiteAccount vdsSiteAccount) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			for (IncidentMetadata metadata : incidentMetadata) {
				Basestation basestation = importBasestationMetadata(metadata.getBasestation(), importCache);
				// Skipped without a log entry when the basestation cannot be imported or there is
				// no signature.
				if (basestation == null || metadata.getSignature() == null) {
					continue;
				}
				Set<PssUserOrGroup> shareUsers = new HashSet<>();

				// The lookup is by the incident's own basestation and signature, so the same
				// signature from two sites is two incidents.
				Incident incident = ctxt.db.incidents.findBySignature(basestation, metadata.getSignature());
				metadata.normalize();

				List<IncidentVideoClip> clips = new ArrayList<IncidentVideoClip>();
				for (IncidentVideoClipMetadata clipMetadata : metadata.getClips()) {
					// A clip without video URNs aborts the whole import with an exception.
					if (clipMetadata.getVideosUrns() == null) {
						throw new IllegalStateException("sites must provide video urns in clip metadata");
					}
					Device device = deviceLogic.doImportDeviceMetadata(clipMetadata.getDevice(), importCache);
					IncidentVideoClip clip = new IncidentVideoClip(device, clipMetadata);
					setClipVideoFiles(clip, clipMetadata.getVideosUrns());
					clips.add(clip);
				}

				// If incident doesn't exist yet, import metadata. If it does, only update it while the site
				// controls it.

				PssUserOrGroup owner = importDeviceOperatorMetadata(metadata.getOwner(), importCache);

				boolean newIncident = (incident == null);
				IncidentControlState previousControlState = IncidentControlState.LOCAL;
				// A new incident without a known owner gets the unknown user; if even that fails,
				// the incident is skipped.
				if (newIncident) {
					if (owner == null) {
						owner = findOrCreateUnknownUser();
						if (owner == null) {
							LOG.error("Failed to import incident; no owner and could not find admin user");
							continue;
						}
					}
					incident = new Incident(metadata.getSignature(), owner, metadata.getLocation());
					incident.setBasestation(basestation);
				} else {
					previousControlState = incident.getControlState();
				}
				// Lets the VDS incident logic apply the site's control state first and report
				// whether it changed.
				boolean stateChanged = vdsIncidentLogic().centreReplicationUpdate(incident, newIncident,
																				  metadata.getSiteControlState(), vdsSiteAccount);

				// Content is applied only to a new incident, or to one the site controlled before
				// this update.
				if (newIncident || previousControlState == IncidentControlState.SITE) {
					if (owner != null) {
						incident.setOwner(owner);
					}

					Map<CustomField, Variant> properties = new HashMap<>();
					Map<CustomFieldMetadata, Variant> customFieldMetadataMap = metadata.getCustomFieldsMap();
					for (Map.Entry<CustomFieldMetadata, Variant> entry : customFieldMetadataMap.entrySet()) {
						CustomField customField = customFieldsLogic().importCustomFieldMetadata(entry.getKey(), importCache, CustomFieldFamily.INCIDENT_ALL);
						properties.put(customField, entry.getValue());
					}

					IncidentChanges changes = incident.update(metadata, clips, properties, null);

					Map<PssUserOrGroup, ShareDetails> shareUsersDetails = null;
					if (metadata.getShares() != null) {
						// Share names that match no local user or group are dropped.
						shareUsersDetails = metadata.getShares().stream().map(x -> ctxt.db.pssUsersAndGroups.findByName(x, true)).filter(Objects::nonNull).collect(Collectors.toMap(Function.identity(), u -> new ShareDetails(DateUtil.getNow())));
						shareUsers.addAll(shareUsersDetails.keySet());
					}
					changes = incident.updateSharing(changes, shareUsersDetails, metadata.isRestricted());

					// A change of control state is recorded as a commit.
					if (stateChanged) {
						changes.setCommitted();
					}

					// Initiate an automatic fetch of incident clips if enabled by settings.
					// NB: only clips that are new or updated at the remote site are fetched.
					Collection<IncidentVideoClip> modifiedClips = changes.getAddedAndUpdatedClips();
					// Fetching runs only when some clips changed and the auto-fetch mode wants
					// this incident's footage; a failure for one file is logged and the rest
					// continue.
					if (modifiedClips.size() > 0 && autoFetchFootageMode.fetchIncidentFootage(incident)) {
						for (IncidentVideoClip clip : modifiedClips) {
							for (VideoFile file : clip.getVideoFiles()) {
								if (!file.isLocal()) {
									try {
										findOrCreateVdsFootageExport(AuditSession.SYSTEM, file, false, incident);
									} catch (Exception e) {
										LOG.error("Cannot auto-fetch remote incident video %s: %s", file.getUrn(), e.getMessage());
									}
								}
							}
						}
					}

					// Save changes.
					if (newIncident) {
						// A new incident is added; an existing one is saved only when the update
						// changed it.
						ctxt.db.incidents.addImported(incident);
					} else if (changes.isUpdated()) {
						ctxt.db.incidents.updateImported(incident);
					}
				}

				// Determine whether incident should be transferred to remote site.

				vdsIncidentLogic().checkIncidentTransferalState(incident);

				// Copied into a final variable for the lambda; the notification fires after commit
				// with the users resolved from the share names.
				Incident finalIncident = incident;
				ctxt.onCommit(() -> {
					listeners.fireUpdateIncidentNotificationCount(finalIncident, null, null, shareUsers, null, false);
				});
			}

			ctxt.commit();
		}
	}

	/**
	 * Only on a central manager: each non-local video of the incident gets a footage fetch; a
	 * failure for one video is logged and the rest continue.
	 */
	private void autoInitiateLocalIncidentVideoFileUpload(Incident incident) {
		if (!settingsLogic.getSettings().isCentralManager()) {
			return;
		}

		for (VideoFile videoFile : incident.getAllVideoFiles(false)) {
			if (!videoFile.isLocal()) {
				try {
					findOrCreateVdsFootageExport(AuditSession.SYSTEM, videoFile, false, incident);
				}
				catch (Exception e) {
					LOG.error("Cannot auto-fetch local incident video %s: %s", videoFile.getUrn(), e.getMessage());
				}
			}
		}
	}

	/**
	 * Refuses while frozen, then reloads the job and reserves space for it; the reservation and
	 * the job update commit together.
	 */
	@Override
	public ExportJob reserveSpaceForExportJob(ExportJob job, long maxBytesUsedEstimate) throws FilesystemFull, FileStoreUnavailableException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update job to be a persistent instance
			job = ctxt.db.exportJobs.get(job);
			reservationHelper.doReserveSpace(ctxt, job, maxBytesUsedEstimate, true, null);
			ctxt.commit();
			return job;
		}
	}

	/**
	 * A final size of zero releases the reservation; any other size resizes it to the space
	 * actually used.
	 */
	@Override
	public void finalizeExportJobSpace(ExportJob job, long spaceConsumed) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update job to be a persistent instance
			job = ctxt.db.exportJobs.get(job);
			LOG.info("Export %s Final export is %s (estimate was %s)", job.getSignature(), spaceConsumed, job.getSize());
			if (spaceConsumed == 0) {
				reservationHelper.doUnreserveSpace(ctxt, job, false);

			} else {
				reservationHelper.doUpdateFileSpaceObjectSize(ctxt, job, spaceConsumed);
			}
			ctxt.commit();
		}
	}

	/**
	 * Unlike export and device file reservations, this does not check the frozen state first.
	 */
	@Override
	public AttachedFile reserveSpaceForAttachment(AttachedFile attachment, long attachmentSize) throws FilesystemFull, FileStoreUnavailableException {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update attachment to be a persistent instance
			attachment = ctxt.db.attachedFiles.get(attachment);
			reservationHelper.doReserveSpace(ctxt, attachment, attachmentSize, true, null);
			ctxt.commit();
			return attachment;
		}
	}

	/**
	 * Refuses while frozen and reserves space for a file being moved, preferring destFileSpace. A
	 * persistent object is reloaded first; a transient one is saved only after the reservation
	 * passes.
	 */
	@Override
	public MovingFileSpaceObject reserveSpaceForMovingFile(MovingFileSpaceObject evacuated, long size,
		FileSpace srcFileSpace, FileSpace destFileSpace) throws FilesystemFull, FileStoreUnavailableException, MovingObjectAllocatedInOwnFilespaceException {
		checkNotFrozen();
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update evacuated to be a persistent instance
			if (!evacuated.isTransient()) {
				evacuated = ctxt.db.movingFileSpaceObjects.get(evacuated);
			}
			reservationHelper.doReserveSpace(ctxt, evacuated, size, true, destFileSpace); // NB: can throw FilesystemFull or FileStoreUnavailableException
			
			// If the reservation landed in the source file space, the call throws before anything
			// is saved or committed.
			if((srcFileSpace != null) && (ObjectUtil.areEqual(srcFileSpace.getId(), evacuated.getFileSpace().getId()))) {
				throw new MovingObjectAllocatedInOwnFilespaceException();
			}

			// Saved only now, after the reservation and the source check have passed.
			if (evacuated.isTransient()) {
				ctxt.db.movingFileSpaceObjects.save(evacuated);
			}
			ctxt.commit();
			return evacuated;
		}
	}

	/**
	 * Reloads the attachment and releases its reservation.
	 */
	@Override
	public void unreserveSpaceForAttachment(AttachedFile attachment) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			// update attachment to be a persistent instance
			attachment = ctxt.db.attachedFiles.get(attachment);
			reservationHelper.doUnreserveSpace(ctxt, attachment, false);
			ctxt.commit();
		}
	}

	/**
	 * Releases the reservation and deletes the object in one transaction; the file space is loaded
	 * first for the release.
	 */
	@Override
	public void unreserveAndDeleteMovingFileSpaceObject(MovingFileSpaceObject fsObj) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			fsObj = ctxt.db.movingFileSpaceObjects.get(fsObj);
			Hibernate.initialize(fsObj.getFileSpace());
			reservationHelper.doUnreserveSpace(ctxt, fsObj, false);
			ctxt.db.movingFileSpaceObjects.delete(fsObj);
			ctxt.commit();
		}
	}

	/**
	 * Marks the reloaded attachment as uploaded.
	 */
	@Override
	public void attachmentUploaded(AttachedFile attachment) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			attachment = ctxt.db.attachedFiles.get(attachment);
			attachment.setUploaded(true);
			ctxt.commit();
		}
	}

	/**
	 * Checks free space for the attachment's file space category in a read-only context.
	 */
	@Override
	public boolean isSpaceAvailableForAttachment(AttachedFile attachment, long size) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.fileSpaces.isSpaceAvailable(attachment.getFileSpaceCategory(), size);
		}
	}

	/**
	 * Returns the bytes allocated to the file space, used or reserved.
	 */
	@Override
	public long getUsedOrReservedBytes(FileSpace fileSpace) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.fileSpaces.getAllocatedBytes(fileSpace);
		}
	}

	/**
	 * Authenticates the client and returns a new PssServerSession for it. Fails if another valid session exists.
	 */
	@Override
	public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo clientConnectInfo) throws PssLoginException {
		// Generate an appropriate auditSession for this machine.
		DomainUser clientOsUser = findOrCreateDomainUser(clientConnectInfo.getClientOsUser());
		// The client's OS user is found or created as a domain user, and the login attempt is
		// audited against it before any authentication.
		AuditSession auditSession = new AuditSession(db.auditUsers.findOrCreate(null, clientOsUser), clientConnectInfo.getClientMachineName());

		// Log login attempt and authenticate.
		auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_INITIATED, clientConnectInfo.getClientOsName(), clientOsUser);

		AuditUser auditEntryUser;
		DomainUser domainOsUser = null;

		// If Windows authentication is enabled and credentials are not provided,
		// assume they are using windows authentication.
		RealmSettings.RealmAuthType preferredAuthType;
		// Windows authentication is chosen only when a Windows realm exists and no username was
		// given; otherwise the local credential check runs.
		if (getVdsAuthenticationManagerLogic().hasAuthRealm(RealmSettings.RealmAuthType.WINDOWS_AUTH, false) && StringUtil.isEmpty(credentials.getUsername())) {
			preferredAuthType = RealmSettings.RealmAuthType.WINDOWS_AUTH;
		} else {
			preferredAuthType = RealmSettings.RealmAuthType.VIDEO_MANAGER;
		}

		// The credentials are wrapped as a normal login; a failure throws PssLoginException before
		// any session is made.
		AuthenticateCredentials authCreds = new AuthenticateCredentials(credentials, null, false, true);
		if (preferredAuthType == RealmSettings.RealmAuthType.VIDEO_MANAGER) {
			PssUserOrGroup user = doLoginPssUser(authCreds, clientConnectInfo.getClientMachineName(), PssPermission.LOGIN_SWING_UI, null, false, null).getPssUser();
			auditEntryUser = db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, true);

		} else {
			List<RealmSettings> realms = getVdsAuthenticationManagerLogic().getRealmSettings(RealmSettings.RealmAuthType.WINDOWS_AUTH, false);
			// Prefers a Windows realm that uses local authentication, otherwise the first one.
			RealmSettings localAuth = realms.stream().filter(r -> r.useLocalAuth).findFirst().orElse(null);
			AuthProcessResponseDto ssoCredentials = new AuthProcessResponseDto();
			ssoCredentials.fqn = clientOsUser.asWindowsIdentity();
			auditEntryUser = loginSingleSignonUser(ssoCredentials, clientConnectInfo.getClientMachineName(), PssPermission.LOGIN_SWING_UI,
				false, false, (localAuth != null) ? localAuth : realms.get(0), null, null, false, null, false, null).getAuditUser();
		}

		// Commit any transactions.
		HibernateContext.commit();

		// Start new session and store it for reuse.
		// NB: only one valid session may exist at a time.
		PssServerSession serverSessionProxy;
		// Checked and added under the set's monitor, so two logins cannot both pass the
		// single-session check.
		synchronized (clientSessions) {
			for (PssServerSessionImpl session : clientSessions) {
				if (session.checkIfStillValid()) {
					StringBuilder msg = new StringBuilder("User ").append(session.getFullUsername()).append(" is logged in on the server.\n");
					msg.append("Connection will time out in ").append((session.getLeftTimeUntilTimeout() + 1)).append(" mins.");
					throw new MultipleConnectionsException(session);
				}
			}

			LOG.info("Creating PssServerSession for user '%s'", credentials);
			// The setting is in minutes; for example, 30 gives 1800000 ms.
			Long sessionTimeout = 1000L * 60 * settingsLogic.getSettings().getSessionTimeout(); // setting is in minutes
			PssServerSessionImpl session = PssServerSessionImpl.createPssServerSession(proxy, appMonitor, vdsClient, auditEntryUser, domainOsUser, clientConnectInfo, sessionTimeout);
			clientSessions.add(session);
			HibernateContext.commit();
			serverSessionProxy = session.getProxy();
		}
		return serverSessionProxy;
	}

	/**
	 * Returns the validity of the first session whose token matches, and false when none does.
	 */
	@Override
	public boolean validateServerSessionAuthenticationToken(String authenticationToken) {
		synchronized (clientSessions) {
			for (PssServerSessionImpl session : clientSessions) {
				if (session.getAuthenticationToken().equals(authenticationToken)) {
					return session.checkIfStillValid();
				}
			}
			return false;
		}
	}

	/**
	 * Delegates to the role logic.
	 */
	@Override
	public boolean havePermission(PssSubject subject, PssPermission permission) {
		return roleLogic.havePermission(subject, permission);
	}

	/**
	 * Returns the application monitor
	 */
	@Override
	public AppMonitor getAppMonitor() {
		return appMonitor;
	}

	/**
	 * Warnings raised during shutdown are dropped.
	 */
	@Override
	public void addWarning(Warning warning) {
		if (!isShuttingDown()) {
			appMonitor.addWarning(warning);
		}
	}

	@Override
	public void clearWarning(Warning warning) {
		appMonitor.clearWarning(warning);
	}

	/**
	 * Matches the exact class only; subclasses are not returned.
	 */
	@Override
	public <T extends Warning> List<T> getWarnings(final Class<T> warningClass) {
		return CollectionUtil.filter(appMonitor.getWarnings(), t -> t.getClass().equals(warningClass) ? (T) t : null);
	}

	/**
	 * Keeps the remote warnings that belong to the given site account.
	 */
	@Override
	public List<RemoteWarning> getWarnings(final VdsSiteAccount vdsSiteAccount) {
		return CollectionUtil.filter(getWarnings(RemoteWarning.class),
				warning -> warning.getVdsSiteAccount().equals(vdsSiteAccount) ? warning : null);
	}

	@Override
	public void clearWarnings(VdsSiteAccount vdsSiteAccount) {
		for (RemoteWarning warning : getWarnings(vdsSiteAccount)) {
			clearWarning(warning);
		}
	}

	/**
	 * The cache holds, per site, the warnings known before this import. A warning already known is
	 * removed from it instead of being added again, so each known warning is matched at most once
	 * per import.
	 */
	@Override
	public void importWarningMetadata(List<RemoteWarningMetadata> pendingWarnings, VdsSiteAccount vdsSiteAccount, MetadataImportCache importCache) {
		if (!importCache.warningCache.containsKey(vdsSiteAccount)) {
			importCache.warningCache.put(vdsSiteAccount, new HashSet<>(getWarnings(vdsSiteAccount)));
		}
		for (RemoteWarningMetadata warningMetadata : pendingWarnings) {
			RemoteWarning warning = new RemoteWarning(warningMetadata.getTitle(), warningMetadata.getDescription(), vdsSiteAccount);

			// Add the warning unless it is already known for this site.
			if (!importCache.warningCache.get(vdsSiteAccount).remove(warning)) {
				addWarning(warning);
			}
		}
	}

	/**
	 * Reads the accounts while a read-only context is open.
	 */
	@Override
	public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
		try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
			return db.vdsSiteAccounts.getVdsSiteAccounts(includeDeleted);
		}
	}

    /**
     * Hands the whole OAuth2 login to a new delegate.
     */
    @Override
    public AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, RealmSettings realmSettings, String machineName,
                                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle) throws PssLoginException {
        OAuth2LoginDelegate.LoginParams params = new OAuth2LoginDelegate.LoginParams(credentials, realmSettings, machineName,
                permission, originUrl, hasCustomUrlPrefix, uiBundle);
        return new OAuth2LoginDelegate(this, listeners).loginUser(params);
    }

    /**
     * Validates the credentials, checks permission and password state, then commits the context.
     */
    @Override
    public AuthenticateResult loginPssUser(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission,
                                           String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
        AuthenticateResult result = doLoginPssUser(credentials, machineName, pssPermission, originUrl, hasCustomUrlPrefix, uiBundle);
        HibernateContext.commit();

        return result;
    }

    /**
     * Any one of the three RTSP view permissions is enough, and failures are audited as RTSP
     * logins.
     */
    @Override
    public AuthenticateResult loginPssUserForRtsp(AuthenticateCredentials credentials, String machineName) throws PssLoginException {
        AuthenticateResult result = doLoginPssUser(credentials, machineName,
                LoginAuditEventType.RTSP_LOGIN, null, false,null,
                PssPermission.RECORDER_VIEW_RTSP_OWNED, PssPermission.RECORDER_VIEW_RTSP_SUPERVISED, PssPermission.RECORDER_VIEW_RTSP_ALL);
        HibernateContext.commit();

        return result;
    }

    /**
     * Hands the whole single sign-on login to a new delegate with its own licence agreement
     * delegate.
     */
    @Override
    public AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto windowsIdentity, String machineName, PssPermission permission,
                                                    boolean userAgreementConfirmed,
                                                    boolean created, RealmSettings realmSettings, String requestedUrl, String loginUrlCode,
                                                    boolean nameMapsToAuthenticationId, String originUrl,
                                                    boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
                                                    throws PssLoginException {
        SsoLoginDelegate.SsoLoginParams params = new SsoLoginDelegate.SsoLoginParams(windowsIdentity,
                machineName, permission, userAgreementConfirmed, created, realmSettings,
                requestedUrl, loginUrlCode, nameMapsToAuthenticationId, originUrl,
                hasCustomUrlPrefix, uiBundle);

        return new SsoLoginDelegate(this, listeners, new LicenseAgreementDelegate(this, listeners))
                                .loginSingleSignonUser(params);
    }

    /**
     * A null user is audited as a failed name match and refused. Otherwise the audit user is found
     * or created, a new mapping is audited, permission is checked, the licence agreement is
     * checked and stats updated, and the login is audited.
     */
    @Override
    public AuthenticateResult loginClientCertificateUser(String originalName, String machineName, String usedName,
                                                         PssUserOrGroup user, PssPermission permission,
                                                         boolean userAgreementConfirmed, boolean created,
                                                         String requestedUrl)
                                                         throws PssLoginException {
        // No matching user was supplied, so don't allow login
        if (user == null) {
            auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.LOGIN_FAILED_USERNAME_NO_MATCH, originalName);
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_USER_ACCOUNT, "No user found for " + originalName);
        }

        LOG.info("Client Cert login: user mapped to %s => %s => %s", originalName, usedName, user);

        try (PssHibernateThreadContext ctxt = getContext()) {
            // Create audit user and session
            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
            AuditSession auditSession = new AuditSession(auditUser, machineName);

            // Audit if needed
            if (created) {
                // A group mapping and a user mapping are audited under different templates.
                AuditTemplateType auditTemplateType = user.isGroup() ? AuditTemplateType.PSS_CERT_USER_GROUP_ADD : AuditTemplateType.PSS_CERT_USER_ADD;
                auditLogic().logAudit(AuditEntryBuilder.create(auditSession), auditTemplateType, usedName);
            }

            // Check permissions
            PssSubject subject = userAndGroupLogic.getSubject(user);

            // The failure audit is committed before the exception is thrown.
            if (!havePermission(subject, permission)) {
                auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION, originalName);
                ctxt.commit();
                throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                        "User does not have permissions to login : " + auditUser);
            }

            // Check license agreement and update stats
            LicenseAgreementDelegate.LicenseLoggingParams loggingParams = new LicenseAgreementDelegate.LicenseLoggingParams
                    (db.auditEntries, db.auditLogTranslations, db.pssUserStats, auditSession);


            // Checks the licence agreement and updates the login stats in one call, unlike the
            // password login, which does them separately.
            new LicenseAgreementDelegate(this, listeners).checkLicenseAgreementAndUpdateLoginStats(loggingParams,
                    subject, userAgreementConfirmed);

            // Return the result
            AuthenticateResult authResult = new AuthenticateResult(auditUser, user, false);
            auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_CERT_LOGIN, originalName);
            ctxt.commit();
            return authResult;
        }
    }

    /**
     * Finds or creates the audit user in its own committed context.
     */
    @Override
    public AuditUser getAuditEntryUser(PssUserOrGroup pssUser, DomainUser domainUser) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            AuditUser user = db.auditUsers.findOrCreate(pssUser, domainUser);
            ctxt.commit();
            return user;
        }
    }

    @Override
    public AuditUser getAuditEntryUser(AuditUserMetadata userMetadata) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            AuditUser user = db.auditUsers.findOrCreate(userMetadata);
            ctxt.commit();
            return user;
        }
    }

    /**
     * Without metadata the SYSTEM user is used. The machine name is joined after the site's name
     * when the session came from a site, and after the central proxy name when it came from the
     * centre.
     */
    @Override
    public AuditSession getAuditSession(AuditSessionMetadata sessionMetadata, VdsSiteController fromSite, boolean fromCentre) {
        AuditUser user = sessionMetadata == null ? AuditUser.SYSTEM_USER : getAuditEntryUser(sessionMetadata);
        String machineName = sessionMetadata == null ? null : sessionMetadata.getClient();
        if (fromSite != null) {
            machineName = AuditSession.join(fromSite.getName(), machineName);
        }
        if (fromCentre) {
            machineName = AuditSession.join(serverBundle.getString(UiBundle.Key.CentralProxyName), machineName);
        }
        return new AuditSession(user, machineName);
    }

    /**
     * Ordinary login: audited as LOGIN with a single permission.
     */
    private AuthenticateResult doLoginPssUser(AuthenticateCredentials credentials, String machineName,
                                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle) throws PssLoginException {
        return doLoginPssUser(credentials, machineName, LoginAuditEventType.LOGIN, originUrl, hasCustomUrlPrefix, uiBundle, permission);
    }

    /**
     * Validates the user, then requires any one of the permissions, the licence agreement, an
     * unexpired password and no temporary password, committing the failure audit before each
     * refusal. On success it updates the stats and either audits the login or sends the login
     * email.
     */
    private AuthenticateResult doLoginPssUser(AuthenticateCredentials credentials, String machineName,
                                              LoginAuditEventType loginAuditEventType,
                                              String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle, PssPermission... permissions)
            throws PssLoginException {
        // Concurrent updates of the user during validation fail the login
        AuthenticateResult authResult;
        try {
            authResult = validatePssUserCredentials(credentials, loginAuditEventType, machineName);
        } catch (OptimisticLockException | StaleObjectStateException e) {
            throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Too many user login attempts");
        }

        AuditUser auditUser = authResult.getAuditUser();
        PssUserOrGroup user = authResult.getPssUser();
        AuditSession auditSession = new AuditSession(auditUser, machineName);

        // Check permissions: any one of the given permissions is enough
        PssSubject subject = userAndGroupLogic.getSubject(user);

        // Any one permission is enough; the loop stops at the first match.
        boolean hasPermission = false;
        for (PssPermission p : permissions) {
            if (havePermission(subject, p)) {
                hasPermission = true;
                break;
            }
        }

        if (!hasPermission) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_USER_NO_PERMISSION,
                    AuditTemplateType.RTSP_LOGIN_FAILED_USER_NO_PERMISSION, credentials);
            // The audit flag is cleared because this path has already written its own entry.
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User does not have permissions to login : " + credentials);
        }

        LicenseAgreementDelegate licenseAgreementDelegate = new LicenseAgreementDelegate(this, listeners);
        LicenseAgreementDelegate.LicenseLoggingParams params = new LicenseAgreementDelegate.LicenseLoggingParams(db.auditEntries,
                db.auditLogTranslations, db.pssUserStats, auditSession);

        // Check license agreement
        PssUserStats userStats = licenseAgreementDelegate.checkLicenseAgreement(params, subject,
                credentials.isUserAgreementConfirmed());

        // Check password needs changing.
        PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
        // An expired password blocks login unless the temporary in-memory password is in use.
        if (complexity.isPasswordExpired(user, subject.isAdmin()) &&
                !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED,
                    AuditTemplateType.RTSP_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED, credentials);
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED, "Password change is required (too old): " + credentials,
                    credentials.getCredentials(), user, complexity);
        }


        // If the password is temporary, it must be changed, unless the
        // temporary in-memory password is in use.
        if (user.isTemporaryPassword() && !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE,
                    AuditTemplateType.RTSP_LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE, credentials);
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED, "Password change is required (temp): " + credentials,
                    credentials.getCredentials(), user, complexity);
        }

        // Update user statistics
        licenseAgreementDelegate.updateLoginStats(db.pssUserStats, auditSession, userStats);

        // The stats object is attached to the user in the result.
        authResult.getPssUser().setStats(userStats);

        // With email login verification disabled, the successful login is audited now; otherwise
        // the login email is sent and nothing is audited here.
        if (getSettings().getLoginByEmailSettings().type == TwoFactorAuthenticationType.DISABLED) {
            if (authResult.isLoggedInWithTfa()) {
                logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                        AuditTemplateType.LOGIN_FOR_USER_TFA, AuditTemplateType.RTSP_LOGIN_FOR_USER_TFA, credentials);
            } else {
                logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                        AuditTemplateType.LOGIN_FOR_USER, AuditTemplateType.RTSP_LOGIN_FOR_USER, credentials);
            }
            // No need to audit this again
            authResult.setAuditRequired(false);
        } else {
            // Email login verification is enabled: send the login email
            twoFactorAuthenticationLogic.sendLoginEmail(authResult, credentials.getRequestedUrl(),
                    credentials.getLoginUrlCode(), originUrl, hasCustomUrlPrefix, uiBundle);
        }

        return authResult;
    }

    /**
     * Only LOGIN and RTSP_LOGIN are expected here; any other type is logged as an error and not
     * audited.
     */
    private void logDoLoginAudit(AuditEntryBuilder builder, LoginAuditEventType loginAuditEventType, AuditTemplateType loginAudit, AuditTemplateType rtspAudit, AuthenticateCredentials param) {
        switch (loginAuditEventType) {
            case LOGIN:
                auditLogic().logAudit(builder, loginAudit, param);
                break;
            case RTSP_LOGIN:
                auditLogic().logAudit(builder, rtspAudit, param);
                break;
            default:
                LOG.error("Invalid login audit event type: %s", loginAuditEventType);
        }
    }

	/**
	 * Checks, in order: shutdown, missing credentials, unknown user, locked account, wrong
	 * password, suspended account, expired temporary password, then the second factor. Each
	 * failure writes its audit and commits, so counters and locks persist, and then throws.
	 */
	private AuthenticateResult validatePssUserCredentials(AuthenticateCredentials credentials,
			LoginAuditEventType loginAuditEventType, String client) throws PssLoginException {
		if (shuttingDown) {
			// NOTE we can fail to login even with administrator permissions
			// as the system is shutting down cleanly
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "The service is shutting down");
		}
		if (credentials == null) {
			throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "No PSS user credentials supplied");
		}

		// The user row is locked as it is read, so concurrent logins for the same user run one
		// after the other.
		PssUserOrGroup user = db.pssUsers.findUserByNameLocked(credentials.getCredentials().getUsername(), false);
		if (user == null) {
			logPssUserValidationAudit(AuditEntryBuilder.create(new AuditSession(AuditUser.SYSTEM_USER, client)),
					loginAuditEventType, AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
					AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH, credentials);
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED,
					"Cannot authenticate user: " + credentials);
		}
		PssSubject subject = userAndGroupLogic.getSubject(user);
		PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);

		// The audit user is found or created only once the user is known to exist.
		AuditUser auditUser = db.auditUsers.findOrCreate(user, null, true);
		AuthenticateResult result = new AuthenticateResult(auditUser, auditUser.getPssUser(), true);
		AuditSession auditSession = new AuditSession(auditUser, client);

		// A lock set earlier is honoured before the password is even checked.
		PssUserStats stats = db.pssUserStats.getOrCreate(user);
		if (stats.isLocked()) {
			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_USER_LOCKED,
					AuditTemplateType.RTSP_LOGIN_FAILED_USER_LOCKED, AuditTemplateType.CHANGE_PASSWORD_FAILED_USER_LOCKED,
					AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED, credentials);
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_LOCKED,
					"User account is locked: " + credentials);
		}
		// A wrong password is always refused, but it counts towards a lock only as described
		// below.
		if (!userAndGroupLogic.getPasswordChecker().isPasswordCorrect(user, credentials.getCredentials())) {
			// Failures are counted only for enabled users when a limit is set, 0 meaning no limit.
			// With a limit of 3, the third failure in a row locks a lockable account for the
			// autolock timeout in minutes; 15 gives 900000 ms.
			if (user.isEnabled() && complexity.getMaxSequentialFailedLogins() != 0) {
				int currentSequentialFailedLogin = stats.increaseSequentialFailedLogin();
				db.pssUserStats.saveStats(stats);
				if (currentSequentialFailedLogin >= complexity.getMaxSequentialFailedLogins()
						&& userAndGroupLogic.isLockable(user)) {
					if (user.isGroup()) {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
					} else {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
					}
					// lock the account
					stats.lockUntil(new Date(DateUtil.currentTimeMillis()
							+ (complexity.getLoginAutolockTimeout() * 60L * 1000L)));
				}
			}

			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
					AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH, AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
					AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH, credentials);
			// commit make it possible to track sequential failed login
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED,
					"Cannot authenticate user: " + credentials);
		}

		// Checked after the password, so a wrong password on a suspended account reports an
		// authentication failure instead.
		if (!user.isEnabled()) {
			logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
					AuditTemplateType.LOGIN_FAILED_ACCOUNT_SUSPENDED,
					AuditTemplateType.RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED, AuditTemplateType.CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED,
					AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED, credentials);
			HibernateContext.commit();
			getWebServerController().failedLogin(credentials.getCredentials().getUsername());
			throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_SUSPENDED,
					"User account is suspended: " + credentials);
		}
		// A temporary password life of 0 turns expiry off. Otherwise a temporary password, unless
		// it is the in-memory one, expires that long after the last change; the account is then
		// locked and the login fails.
		if (complexity.getTemporaryPasswordLife() != 0) {
			if (user.isTemporaryPassword()
					&& !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
				// check that the temporary password has not expired
				if (new Date().after(
						new Date(user.getLastPasswordChangeDate().getTime() + complexity.getTemporaryPasswordLife()))) {
					if (user.isGroup()) {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
					} else {
						auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
								AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
					}

					logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
							AuditTemplateType.LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED,
							AuditTemplateType.ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED, credentials);

					// lock the account for the configured autolock timeout
					stats.lockUntil(new Date(DateUtil.currentTimeMillis() + (complexity.getLoginAutolockTimeout() * 60L * 1000L)));
					db.pssUserStats.update(stats);
					HibernateContext.commit();
					throw new PssLoginException(ServerConnectionException.ConErr.TEMPORARY_PASSWORD_EXPIRED,
							"The temporary password assigned to you has expired. " + credentials);
				}
			}
		}
		// The second factor is checked last, on a fully validated user.
		try {
			twoFactorAuthenticationLogic().loginValidate(credentials, result);
			return result;
		} catch (PssLoginException e) {
			// Only a failed second factor gets its own audit; any other exception is committed and
			// rethrown as it is.
			if (e.getConnectionError() == ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED) {
				logPssUserValidationAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
						AuditTemplateType.LOGIN_FAILED_BAD_2FA,
						AuditTemplateType.RTSP_LOGIN_FAILED_BAD_2FA, AuditTemplateType.CHANGE_PASSWORD_FAILED_BAD_2FA,
						AuditTemplateType.ROLE_ELEVATION_FAILED_BAD_2FA, credentials);
			}
			HibernateContext.commit();
			throw e;
		}
	}

	/**
	 * Picks the audit template for the kind of attempt; an unknown kind is logged as an error and
	 * not audited.
	 */
	private void logPssUserValidationAudit(AuditEntryBuilder builder,
			LoginAuditEventType loginAuditEventType,
			AuditTemplateType loginAudit,
			AuditTemplateType rtspAudit,
			AuditTemplateType changePassword,
			AuditTemplateType roleElevation,
			AuthenticateCredentials param) {
		switch (loginAuditEventType) {
		case LOGIN:
			auditLogic().logAudit(builder, loginAudit, param);
			break;
		case RTSP_LOGIN:
			auditLogic().logAudit(builder, rtspAudit, param);
			break;
		case CHANGE_PASSWORD_FAILED:
			auditLogic().logAudit(builder, changePassword, param);
			break;
		case ROLE_ELEVATION_FAILED:
			auditLogic().logAudit(builder, roleElevation, param);
			break;
		default:
			LOG.error("Invalid login audit event type: %s", loginAuditEventType);
			break;
		}
	}

	/**
	 * Null credentials give null. Otherwise the password is validated against the complexity rules
	 * that apply to that user.
	 */
	@Override
	public PasswordValidationReport validatePasswordForCredentials(Credentials credentials,
			boolean skipMinPasswordAgeCheck, UiBundle.Accessor uiBundle) {
		try (PssHibernateThreadContext readOnlyContext = getReadOnlyContext()) {
			if (credentials != null) {
				PssUserOrGroup user = db.pssUsers.findUserByNameLocked(
						credentials.getUsername(), false);
				PssSubject subject = userAndGroupLogic.getSubject(user);
				PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
				return complexity.validate(user, null,
						credentials.getPassword(), skipMinPasswordAgeCheck, uiBundle);
			}

			return null;
		}
	}

	/**
	 * Audits the logoff with the session's username.
	 */
	@Override
	public void userLoggingOff(AuditSession auditSession) {
		auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
				AuditTemplateType.LOGOFF, auditSession.getUsername());
	}

	/**
	 * This gets the application user defined for the service that logs audit
	 * events that are internal to the service process.
	 */
	public AuditUser getServiceProcessUser() {
		// Computed once and cached. A LoginException while building it returns null and leaves the
		// cache empty, so the next call tries again.
		if (applicationUser == null) {
			try (PssHibernateThreadContext ctxt = getContext()) {
				DomainUser user = DomainUser.forApplicationUser();
				user = findOrCreateDomainUser(user);
				applicationUser = db.auditUsers.findOrCreate(null, user);
				ctxt.commit();
			} catch (LoginException e) {
				LOG.error(e, "Error logging in");
				return null;
			}
		}
		return applicationUser;
	}

	/**
	 * Returns the stored user with the same username and domain, or saves the given one and
	 * returns it.
	 */
	private DomainUser findOrCreateDomainUser(DomainUser user) {
		DomainUser existingUser = db.domainUsers.find(
				user.getUsername(), user.domainname());
		if (existingUser != null) {
			return existingUser;
		}
		db.domainUsers.save(user);
		return user;
	}

	/**
	 * Needs discovery, which exists only after initComplete.
	 */
	@Override
	public long getLatestDiscoverySequenceNumberSent() {
		return discovery.getLatestSequenceNumberSent();
	}

	/**
	 * Builds a new manager on each call, using the VMCA status checker from the dependency
	 * resolver.
	 */
	@Override
	public TrustAnchorsManager getTrustAnchorManager(StoredCertificateType storedCertificateType) {
		return TrustAnchorsManager.createForType(this, listeners,
				new CaMetadataImporterFactory(dependencyResolver.getInstanceOf(VmcaStatusChecker.class)), storedCertificateType);
	}

	/**
	 * Returns a new VmaLogic on every call.
	 */
	@Override
	public VmaLogic vmaLogic() {
		return new VmaLogic(this);
	}

	/**
	 * Adds the export in the caller's context, commits, then fires the update event.
	 */
	@Override
	public void addVdsSiteExport(VdsSiteExport siteExport, AuditSession auditSession) {
		assert auditSession != null;

		db.vdsSiteExports.add(siteExport);
		HibernateContext.commit();

		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	/**
	 * A missing export is treated as an Error.
	 */
	@Override
	public void vdsSiteExportInitiated(VdsSiteExport siteExport) throws IOException {
		VdsSiteExport dbExport = db.vdsSiteExports.getLocked(siteExport);
		if (dbExport == null) {
			throw new Error("Failed to find VdsSiteExport " + siteExport.getId());
		}
		dbExport.update(siteExport);
		HibernateContext.commit();

		listeners.fireVdsSiteExportUpdated(siteExport);
	}

	/**
	 * Applies an export update. When a footage upload finishes, a stalled export job waiting for
	 * that video is set back to QUEUED in the same transaction.
	 */
	@Override
	public void updateVdsSiteExport(VdsSiteExport siteExport) {
		ExportJob enabledExportJob = null;

		try (PssHibernateThreadContext ctxt = getContext()) {
			VdsSiteExport dbExport = db.vdsSiteExports.getLocked(siteExport);
			if (dbExport == null) {
				throw new Error("Failed to find VdsSiteExport " + siteExport.getId());
			}
			if (settingsLogic.getSettings().getVdsConnectToServer()
					&& dbExport.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD
					&& !dbExport.getState().isEndState()
					&& siteExport.getState().isEndState()) {
				// we are about to end a footage upload so there could be
				// an ExportJob waiting for footage on a remote site;
				// re-queue it once the VdsSiteExport has been updated
				enabledExportJob = db.exportJobs.findStalledFootageUploadForVideo(dbExport.getVideoFile());
				if (enabledExportJob != null) {
					enabledExportJob.setState(ExportJob.ExportJobState.QUEUED);
				}
			}
			// The job's new state commits together with the export update.
			dbExport.update(siteExport);
			ctxt.commit();
		}

		listeners.fireVdsSiteExportUpdated(siteExport);
		// The export logic learns of the re-queued job only after commit and the listener event.
		if (enabledExportJob != null) {
			exportLogic.exportJobModified(enabledExportJob);
		}
	}

	/**
	 * A null site searches without an account; runs in and commits the caller's context.
	 */
	@Override
	public VdsSiteExport findVdsSiteExport(VdsSiteController site,
			String vaultExportSignature, String siteExportSignature) {
		VdsSiteExport export = db.vdsSiteExports.findVdsSiteExport(
				site == null ? null : site.getAccount(),
				vaultExportSignature, siteExportSignature);
		HibernateContext.commit();
		return export;
	}

	/**
	 * Reuses a pending metadata export for the site with the same incremental flag. A new one is
	 * added, and its job is started only after commit.
	 */
	@Override
	public VdsSiteExport findOrCreateVdsMetadataExport(AuditSession auditSession,
			VdsSiteAccount siteAccount, boolean incremental) {
		try (PssHibernateThreadContext ctxt=getContext()) {
			VdsSiteExport siteExport = ctxt.db.vdsSiteExports.findPendingMetadata(siteAccount, incremental);
			if (siteExport == null) {
				LOG.info("Initiating metadata fetch from site %s", siteAccount.getIdentifier());
				siteExport = new VdsSiteExport(ExportProfileType.META_DATA_UPLOAD,
						auditSession.getUsername(), false);
				siteExport.setSite(siteAccount);
				siteExport.setIncremental(incremental);
				VdsSiteExport newExport = siteExport;
				ctxt.db.vdsSiteExports.add(newExport);
				ctxt.onCommit(() -> {
					listeners.fireVdsSiteExportUpdated(newExport);
					vdsLogic.initiateNewVdsSiteExportJob(newExport, auditSession);
				});
			}
			ctxt.commit();
			return siteExport;
		}
	}

	/**
	 * Null when the export has no site. Otherwise prefers the account for the site's basestation,
	 * else the account by id.
	 */
	@Override
	public VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry(VdsSiteExport export) {
		if (export.getSite() == null) {
			return null;
		}
		VdsSiteAccount siteAccount;
		if (export.getSite().getBasestation() != null) {
			siteAccount = db.vdsSiteAccounts.findForBasestation(export.getSite().getBasestation());
		} else {
			siteAccount = db.vdsSiteAccounts.find(export.getSite().getId());
		}
		HibernateContext.commit();
		return siteAccount;
	}

	/**
	 * Returns null when the content is already local or the video has no site. Otherwise it finds
	 * a route to the site, checks the auto-fetch policy and account state, and reuses an existing
	 * footage upload or creates a new one.
	 */
	@Override
	public VdsSiteExport findOrCreateVdsFootageExport(AuditSession auditSession,
			VideoFile videoFile, boolean retryIfFailed,
			Incident autoFetchIfRequiredForIncident) throws FootageFetchException {
		if (!videoFile.isContentLocal()
				// need to have a basestation to locate the site account
				&& videoFile.getSite() != null) {
			try (PssHibernateThreadContext ctxt=getContext()) {
				Basestation fsBasestation = videoFile.getSite();
				VdsSiteController siteController = vdsLogic.findRouteToBasestation(fsBasestation);
				// No route to the site is an error, naming the site or the file space.
				if (siteController == null) {
					if (fsBasestation != null) {
						throw new FootageFetchException(String.format("There is no way to contact site %s where the video is stored",
								fsBasestation.getDisplayName()));
					} else {
						throw new FootageFetchException(String.format("There is no way to contact the site where the video is stored (filespace %d)",
								videoFile.getFileSpace().getId()));
					}
				}

				VdsSiteAccount siteAccount = siteController.getAccount();

				// For an auto-fetch, a site whose policy does not fetch this incident's footage
				// gives null without anything being created.
				if (autoFetchIfRequiredForIncident != null
						&& !siteAccount.computeAutoFetchFootageMode(
								settingsLogic.getSettings().getVdsAutoFetchFootage())
							.fetchIncidentFootage(autoFetchIfRequiredForIncident)) {
					// the site account does not expect us to fetch footage
					// on incident
					ctxt.commit();
					return null;
				}

				// Disabled and deleted accounts are refused with an error naming the site.
				if (siteAccount.isDisabled()) {
					throw new FootageFetchException(String.format(
							"Account for site %s has been disabled", siteAccount.getName()));
				}
				if (siteAccount.isDeleted()) {
					throw new FootageFetchException(String.format(
							"Account for site %s has been deleted", siteAccount.getName()));
				}

				// reuse an existing valid footage upload for this video, if any
				VdsSiteExport siteExport = db.vdsSiteExports.findValidFootageUpload(videoFile);
				if (siteExport != null) {
					// A reused export is retried only when asked, and only from FAILED, CANCELLED
					// or CANCELLING.
					if (retryIfFailed) {
						switch (siteExport.getState()) {
						case FAILED:
						case CANCELLED:
						case CANCELLING:
							vdsLogic.getSiteExportManager().getExportController(siteExport)
									.requestRetry(auditSession, siteAccount);
							break;
						default:
							break;
						}
					}
					ctxt.commit();
					return siteExport;
				}

				LOG.info("Retrieving footage for %s (%s->%s) from site %s",
						videoFile.getDevice(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(),
						siteAccount.getIdentifier());

				// The new export is marked as auto-fetched when it was started for an incident.
				VdsSiteExport newExport = new VdsSiteExport(ExportProfileType.FOOTAGE_UPLOAD,
						auditSession.getUsername(), autoFetchIfRequiredForIncident != null);
				newExport.setSite(siteAccount);
				newExport.setVideoFile(videoFile);
				db.vdsSiteExports.add(newExport);
				// don't fire events until we have been committed
				ctxt.onCommit(() -> {
					listeners.fireVdsSiteExportUpdated(newExport);
					vdsLogic.initiateNewVdsSiteExportJob(newExport, auditSession);
				});
				ctxt.commit();
				return newExport;
			}
		} else {
			return null;
		}
	}

	/**
	 * Null when the site has no replication status yet.
	 */
	@Override
	public Long getVdsSiteMetadataVersionWindowStart(VdsSiteAccount siteAccount) {
		VdsSiteReplicationStatus status = db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
		HibernateContext.commit();
		return status == null ? null : status.getLastMetadataImportLatestVersionNumber();
	}

	/**
	 * Records the metadata version window only when it does not skip past what was already
	 * imported; an account without a basestation is only logged.
	 */
	@Override
	public void recordVdsSiteMetadataVersionWindowAfterImport(VdsSiteAccount siteAccount,
			Range<Long> versionWindow) {
		if (siteAccount.getBasestation() == null) {
			LOG.info("Cannot record metadata import window - account %s has no basestation", siteAccount.getName());
			return;
		}
		VdsSiteReplicationStatus status = db.vdsSiteReplicationStatus.getSiteStatus(siteAccount);
		Long lastImportedVersion = (status==null ? null : status.getLastMetadataImportLatestVersionNumber());
		// For example, with a last version of 100, a window 90–150 is recorded and stores 150,
		// while a window starting at 120 is rejected. With no record yet, only a start below 0 is
		// accepted.
		if ((lastImportedVersion==null && versionWindow.getStart()<0) ||
			(lastImportedVersion!=null && versionWindow.getStart()<=lastImportedVersion)) {
			// the new window must start no later than the last imported version, so that no versions are skipped
			LOG.info("Recording metadata import window %s (last imported version %d)", versionWindow, lastImportedVersion);
			if (status==null) {
				status = new VdsSiteReplicationStatus();
				status.setBasestation(siteAccount.getBasestation());
			}
			status.setLastMetadataImportLatestVersionNumber(versionWindow.getStop());
			status.setLastMetadataImportTime(new Date());
			if (status.isTransient()) {
				db.vdsSiteReplicationStatus.save(status);
			} else {
				db.vdsSiteReplicationStatus.update(status);
			}
		} else {
			LOG.info("Metadata import window %s did not match last imported version %d", versionWindow, lastImportedVersion);
		}
		HibernateContext.commit();
	}

	/**
	 * Asks the export's controller to delete it, returning the controller's answer.
	 */
	@Override
	public boolean cancelVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
		return vdsLogic.getSiteExportManager()
				   .getExportController(export)
				   .requestDelete(auditSession);
	}

	@Override
	public boolean retryVdsSiteExport(VdsSiteExport export, AuditSession auditSession) {
		return vdsLogic.getSiteExportManager()
				   .getExportController(export)
				   .requestRetry(auditSession, null);
	}

	@Override
	public VdsClient getVdsClient() {
		return vdsClient;
	}

	@Override
	public boolean isShuttingDown() {
		return shuttingDown;
	}

	@Override
	public WebServerController getWebServerController() {
		return webServerController;
	}

	/**
	 * Changes the password of a PSS, WIN_SSO or PASSTHROUGH account.
	 * You need to verify the old credentials to be allowed to change password.
	 */
	@Override
	public boolean changePssUserPassword(LoginType loginType, Credentials oldCredentials, Credentials newCredentials,
										 String machineName) throws PssLoginException {
		// Only PSS, WIN_SSO and PASSTHROUGH accounts can change their password here.
		if (!(loginType == LoginType.PSS || loginType == LoginType.WIN_SSO || loginType == LoginType.PASSTHROUGH)) {
			throw new UnsupportedOperationException();
		}
		AuthenticateCredentials oldCreds = new AuthenticateCredentials(oldCredentials, null, false, true);
		// The old credentials are validated first; failures are audited as CHANGE_PASSWORD_FAILED.
		AuthenticateResult authResult = validatePssUserCredentials(oldCreds, LoginAuditEventType.CHANGE_PASSWORD_FAILED, machineName);
		PssUserOrGroup user = authResult.getPssUser();
		AuditSession auditSession = new AuditSession(authResult.getAuditUser(), machineName);
		// The new password is hashed before it is handed to the user logic.
		boolean result = userAndGroupLogic.changePssUserPassword(user,
																 PasswordStorage.createPasswordHash(newCredentials),
																 false,
																 auditSession);
		HibernateContext.commit();
		return result;
	}

	/**
	 * Reconfirms the user's credentials before their role is elevated.
	 */
	@Override
	public boolean validateRoleElevation(AuthenticateCredentials credentials,
										 String machineName) throws PssLoginException {
		// Reconfirms the credentials; failures are audited as ROLE_ELEVATION_FAILED.
		return validatePssUserCredentials(credentials, LoginAuditEventType.ROLE_ELEVATION_FAILED, machineName)
				.getPssUser() != null;
	}

	/**
	 * Queues the task on the single long-task thread.
	 */
	@Override
	public void addLongTask(Runnable task) {
		longTaskExecutor.submit(task);
	}

	@Override
	public ScheduledFuture<?> scheduleLongTask(Runnable r, long time, TimeUnit unit) {
		return longTaskExecutor.schedule(r, time, unit);
	}

	@Override
	public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
		return PssLog.createServiceResource(name, logType);
	}

	/**
	 * Ignored once shutdown has begun; otherwise the restart runs on the long-task executor.
	 */
	@Override
	public void restart() {
		if (!shuttingDown) {
			addLongTask(this::doServiceRestartNow);
		}
	}

	/**
	 * Marks the shutdown as a restart before asking the OS to restart the service.
	 */
	private void doServiceRestartNow() {
		restarting = true;
		LOG.info("RUNTIME SHUTDOWN - requesting restart after shutdown");
		OsUtil.restartService(pssServer);
	}

	/**
	 * Refused during shutdown. Gzip is used when the file name ends in gz.
	 */
	@Override
	public boolean exportDatabase(File file, String dbName) {
		if (shuttingDown) {
			return false;
		}
		boolean useGzip = FileUtil.hasFileSuffix(file.getName(), "gz");
		return exportDatabase(file, useGzip, dbName);
	}

	/**
	 * Exports into a new service resource. On success the file is deleted 10 minutes (600000 ms)
	 * later; on failure it is deleted at once and null is returned.
	 */
	@Override
	public ServiceResource exportDatabase(boolean useGzip) throws IOException {
		ServiceResource.ServiceFileResource resource = createServiceResource("db-export", null);
		if (resource == null) {
			return null;
		}
		final File resourceFile = resource.getFile();
		boolean ok = exportDatabase(resourceFile, useGzip);
		if (ok) {
			LOG.info("Database exported to file - returning resource: %s", resource);
			// remove the exported file after 10 minutes
			systemEventTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					resourceFile.delete();
				}
			}, 600000L);
		} else {
			LOG.info("Database export failed - remove resource file", resource);
			resource.getFile().delete();
			resource = null;
		}
		return resource;
	}

	private boolean exportDatabase(File file, boolean useGzip) {
		return exportDatabase(file, useGzip, "pss");
	}

	/**
	 * Only the database core, and only with Postgres; the pgpass file supplies the password.
	 */
	private boolean exportDatabase(File file, boolean useGzip, String dbName) {
		if (!gridLogic.isDbCore()) {
			LOG.error("Cannot export database from grid worker");
			return false;
		}
		if (DatabaseType.get() != DatabaseType.POSTGRES) {
			LOG.error("Cannot export SQL server database");
			return false;
		}
		String host;
		String port;
		File pgPass;
		try {
			host = initSettings.getDbHost();
			port = initSettings.getDbPort();
			pgPass = PasswordFileHelper.getPgPassFile(initSettings);
		} catch (IOException e) {
			LOG.error(e, "Cannot export database without settings");
			return false;
		}
		return PssPostgresDatabaseServer.exportToFile(host, port, pgPass, file, useGzip, false, dbName);
	}

	/**
	 * Refused during shutdown.
	 */
	@Override
	public ServiceResource.ServiceFileResource createServiceResource(String name, File file) throws IOException {
		if (shuttingDown) {
			return null;
		}
		return filesystem.createServiceFileResource(name, file);
	}

	/**
	 * Unknown resources and resources that are not file resources are reported with different
	 * exceptions.
	 */
	@Override
	public File getServiceResourceFile(ServiceResource resource)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource {
		ServiceResource serviceResource = findServiceResource(resource, true);
		if (serviceResource == null) {
			throw new ServiceResource.UnknownServiceResource(resource);
		}
		if (serviceResource instanceof ServiceResource.ServiceFileResource ) {
			return ((ServiceResource.ServiceFileResource)serviceResource).getFile();
		}
		throw new ServiceResource.UnsupportedServiceResource(serviceResource);
	}

	/**
	 * Failures come back as a failed chunk rather than an exception.
	 */
	@Override
	public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length) {
		final ServiceResource serviceResource = findServiceResource(resource, true);
		if (serviceResource == null) {
			return ServiceResource.ServiceResourceChunk.makeFail("No such service resource found: ", resource.getSignature());
		}
		switch (serviceResource.getType()) {
			case FILE:
				return filesystem.getServiceResourceChunk(((ServiceResource.ServiceFileResource) serviceResource), offset, length);
			case LOG:
				return PssLog.getServiceLogChunk((ServiceResource.ServiceLogResource) serviceResource, length);
			default:
				return ServiceResource.ServiceResourceChunk.makeFail("Unsupported ServiceResource: %s", serviceResource.getSignature());
		}
	}

	/**
	 * The first chunk creates the resource, so it need not exist yet; later chunks require it.
	 */
	@Override
	public void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk chunk)
			throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException {
		ServiceResource serviceResource = findServiceResource(resource, !chunk.isFirst());
		if (serviceResource == null) {
			throw new ServiceResource.UnknownServiceResource(resource);
		}
		if (serviceResource instanceof ServiceResource.ServiceFileResource) {
			filesystem.appendServiceResourceChunk((ServiceResource.ServiceFileResource)serviceResource, chunk);
			return;
		}
		throw new ServiceResource.UnsupportedServiceResource(serviceResource);
	}

	/**
	 * A resource that cannot be found is ignored.
	 */
	@Override
	public void deleteServiceResource(ServiceResource resource, boolean deleteFile)
			throws ServiceResource.UnsupportedServiceResource {
		ServiceResource serviceResource = findServiceResource(resource, false);
		if (serviceResource == null) {
			return;
		}
		switch(serviceResource.getType()) {
			case FILE:
				filesystem.deleteServiceResource((ServiceResource.ServiceFileResource)serviceResource, deleteFile);
				break;
			case LOG:
				PssLog.deleteServiceResource((ServiceResource.ServiceLogResource)serviceResource);
				break;
			default:
				throw new ServiceResource.UnsupportedServiceResource(serviceResource);
		}
	}

	/**
	 * Nothing is found once shutdown has begun.
	 */
	private ServiceResource findServiceResource(ServiceResource lookFor, boolean mustExist) {
		if (shuttingDown) {
			return null;
		}
		ServiceResource.ServiceResourceType type = lookFor.getType();
		switch(lookFor.getType()) {
			case FILE:
				return filesystem.findServiceFileResource(lookFor.getSignature(), lookFor.getName(), mustExist);
			case LOG:
				return PssLog.findServiceLogResource(lookFor.getSignature());
			default:
				LOG.error("Unsupported ServiceResourceType: %s", type);
				return null;
		}
	}

	public LogicInitDetails getInitDetails() {
		return initDetails;
	}

	/**
	 * Also logs the stage and writes its message to the platform status file while that file is
	 * open.
	 */
	public void setInitDetails(LogicInitDetails.InitDetailsStatus status, String msg) {
		this.initDetails = new LogicInitDetails(status, msg);
		LOG.info(initDetails.toString());
		writePlatformStatus(msg);
	}

	/**
	 * At startup, any earlier failure message is cleared and the firewall status is initialised;
	 * at shutdown only the file is opened again.
	 */
	private void openPlatformStatus(boolean startup) {
		platformStatusFile = OsUtil.getPlatformStatusFile("pss-manager-logic-init", 55);
		if (startup) {
			platformFailureStatusMessage = null;
			OsUtil.initPlatformFirewallStatus();
		}
	}

	/**
	 * Writes only while the status file is open. After a startup failure every line carries the
	 * suffix, for example "Shutting down (init-error: msg)"; a write error is only logged.
	 */
	private void writePlatformStatus(String msg) {
		if (platformStatusFile != null) {
			if (platformFailureStatusMessage != null) {
				msg += " (init-error: " + platformFailureStatusMessage + ")";
			}
			try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(platformStatusFile)) {
				w.println(msg);
			} catch (Throwable e) {
				LOG.error(e, "Error writing status file: %s", platformStatusFile);
			}
		}
	}

	/**
	 * Under JUnit the error is logged too.
	 */
	private void setPlatformFailureStatus(Throwable e) {
		if (platformStatusFile != null) {
			platformFailureStatusMessage = ExceptionUtil.getSanitisedMessage(e, null);
		}
		if (OsUtil.RUNNING_IN_JUNIT) {
			LOG.error(e, "Logic startup error");
		}
	}

	/**
	 * The field stays set when deletion fails, so later status writes keep going to the file.
	 */
	private void closePlatformStatus() {
		if (platformStatusFile != null) {
			if (platformStatusFile.delete()) {
				platformStatusFile = null;
			} else {
				LOG.error("Could not delete platform status file: %s", platformStatusFile);
			}
		}
	}

	/**
	 * A new file space, or one whose path may have changed, gets the full check; others get the
	 * check for an existing space.
	 */
	@Override
	public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace, boolean isNew, boolean mayHaveNewPath) {
		if (isNew || mayHaveNewPath) {
			return fileStorageLogic.checkNewOrUpdatedFileSpace(fileSpace, isNew);
		} else {
			return fileStorageLogic.checkExistingFileSpace(fileSpace);
		}
	}

	/**
	 * Works out the state from file storage and applies it through setServerFilespaceState.
	 */
	@Override
	public void checkBrokenFileSpaces() {
		setServerFilespaceState(fileStorageLogic.computeServerFilespaceState());
	}

	/**
	 * Schedules a re-check of all file spaces every minute, starting after 15 seconds.
	 */
	void scheduleFileSpaceCheck() {
		// Nothing is scheduled during shutdown.
		if (isShuttingDown()) {
			return;
		}
		// Only one recheck is ever scheduled at a time.
		if (recheckFileSpaceTask != null) {
			return; //already scheduled
		}
		LOG.info("Re-check broken file spaces scheduled");
		Runnable task = () -> {
			try {
				LOG.warn("Checking broken filespaces");
				fileStorageLogic.checkAllFileSpaces(false);
			} catch (Throwable t) {
				LOG.error("Error checking broken filespaces");
			}
		};
		// Fixed rate: the first check runs after 15 s, then every 60 s until cancelled; errors are
		// caught so the schedule keeps running.
		recheckFileSpaceTask = longTaskExecutor.scheduleAtFixedRate(task, 15000L, 60000L,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the recheck without interrupting a check that is running.
	 */
	private void cancelScheduledFileSpaceCheck() {
		if (recheckFileSpaceTask != null) {
			LOG.info("Cancelled scheduled filespace check");
			recheckFileSpaceTask.cancel(false);
			recheckFileSpaceTask = null;
		}
	}

	/**
	 * Under frozenCheckLock, a repeated state is ignored. A change into or out of FROZEN fires a
	 * service status event, any non-GOOD state keeps the recheck scheduled and GOOD cancels it,
	 * and leaving FROZEN queues a retry of downloads to broken file spaces. For example, FROZEN to
	 * GOOD fires false, cancels the recheck and queues the retry.
	 */
	@Override
	public void setServerFilespaceState(ServerFilespaceState filespaceState) {
		synchronized (frozenCheckLock) {
			if (this.filespaceState == filespaceState) {
				return;
			}
			boolean wasFrozen = this.filespaceState == ServerFilespaceState.FROZEN;
			boolean isFrozen = filespaceState == ServerFilespaceState.FROZEN;
			this.filespaceState = filespaceState;
			if (wasFrozen != isFrozen) {
				listeners.fireServiceStatusUpdated(isFrozen);
			}
			if (filespaceState != ServerFilespaceState.GOOD) {
				scheduleFileSpaceCheck();
			} else {
				cancelScheduledFileSpaceCheck();
			}
			if (wasFrozen && !isFrozen) {
				// we just recovered from a frozen state - re-check for outstanding downloads to retry
				addLongTask(deviceLogic::retryBrokenFileSpaceDownloads);
			}
		}
	}

	@Override
	public boolean isServerFrozen() {
		return filespaceState == ServerFilespaceState.FROZEN;
	}

	/**
	 * The message lists each broken file space's name and path, with a singular heading for
	 * exactly one.
	 */
	@Override
	public void checkNotFrozen() throws FileStoreUnavailableException {
		if (filespaceState == ServerFilespaceState.FROZEN) {
			List<FileSpace> brokenFilespaces = fileStorageLogic.getBrokenFilespaces();
			StringBuilder sb = new StringBuilder(brokenFilespaces.size() == 1 ? "The following filespace is broken "
																				+ ":" : "The following filespaces are broken :");
			for (FileSpace fs : brokenFilespaces) {
				sb.append("\n\t").append(fs.getName()).append(": ").append(fs.getPath());
			}
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, sb.toString());
		}
	}

	/**
	 * Lock calls go straight to the lock manager, which exists only once startup is complete.
	 */
	@Override
	public void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException{
		lockManager.renewLock(lockKeys, lockOwner, expire, isReadLock, deleted);
	}

	@Override
	public void tryLock(Set<Lockable> lockKeys, LockOwner lockOwner, Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException {
		lockManager.tryLock(lockKeys, lockOwner, expire, isReadLock, deleted);
	}

	@Override
	public void tryUnlock(Set<Lockable> lockKeys, LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException {
		lockManager.tryUnlock(lockKeys, exprectedLockOwner, isReadLock);
	}

	@Override
	public void removeLocks(LockOwner owner) {
		lockManager.removeLocks(owner);
	}

	/**
	 * Builds the list of users offered in audit filters: one entry per PSS user name, one per
	 * domain user, each carrying its matching audit users, and finally an empty entry.
	 */
	@Override
	public List<AuditFilterUser> getAllAuditableUsers() {
		List<AuditFilterUser> auditableUsers = new ArrayList<>();
		HashMap<String, AuditFilterUser> filterUsersByPssName = new HashMap<>();
		HashMap<String, AuditFilterUser> filterUsersByDomainName = new HashMap<>();
		
		// Users and groups with the same name share one entry.
		List<PssUserOrGroup> ugs = db.pssUsersAndGroups.getPssUsersOrGroups(null, false, false, false, null, false);
		for(PssUserOrGroup ug: ugs){
			String userName = ug.getUsername();
			if(!filterUsersByPssName.containsKey(userName)){
				AuditFilterUser filterUser = new AuditFilterUser(ug);
				filterUsersByPssName.put(userName , filterUser);
				auditableUsers.add(filterUser);
			}
		}
		
		// Domain users are merged case-insensitively, using the lower-cased English form of the
		// name.
		List<DomainUser> domainUsers = db.domainUsers.findAll();
		for(DomainUser user: domainUsers){
			String userName = user.toString();
			String lowerUserName = userName.toLowerCase(Locale.ENGLISH);
			if(!filterUsersByDomainName.containsKey(lowerUserName)){
				AuditFilterUser filterUser = new AuditFilterUser(user);
				filterUsersByDomainName.put(lowerUserName ,filterUser);
				auditableUsers.add(filterUser);
			}
		}
		
		// A PSS user with domain authentication is attached under both its PSS name and its domain
		// name.
		db.auditUsers.processAll(new QueryResultProcessor<AuditUser>() {
			@Override
			public void process(AuditUser user) {
				if(user.getUserType() == AuditUser.UserType.PSS_USER || user.getUserType() == AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH){
					AuditFilterUser.addAuditUser(user, filterUsersByPssName.get(user.getUserName()));
				}
				if(user.getUserType() == AuditUser.UserType.DOMAIN_USER || user.getUserType() == AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH){
					AuditFilterUser.addAuditUser(user, filterUsersByDomainName.get(user.getDomainUser().toLowerCase(Locale.ENGLISH)));
				}			
			}		
		});
		
		// The list ends with an empty AuditFilterUser.
		auditableUsers.add(new AuditFilterUser());
		HibernateContext.commit();
		return auditableUsers;
	}

	@Override
	public Timer getSystemEventTimer() {
		return systemEventTimer;
	}

	/**
	 * Same as the full form with no preferred file space.
	 */
	@Override
	public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge)
			throws FileStoreUnavailableException, FilesystemFull, FileDeletedException {
		return reserveSpaceForDeviceFile(deviceFile, bytes, minAge, null);
	}

    /**
     * Refuses while frozen. Clears a deletion timestamp so the file counts as present again,
     * reserves the space and stamps the download time.
     */
    @Override
    public DeviceFile reserveSpaceForDeviceFile(DeviceFile deviceFile, long bytes, Date minAge, FileSpace destFileSpace) throws FileStoreUnavailableException, FilesystemFull, FileDeletedException {
        checkNotFrozen();
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            Hibernate.initialize(deviceFile.getDevice());

            if (deviceFile.getDeletionTimeStamp() != null) {
                deviceFile.setDeletionTimeStamp(null);
            }

            reservationHelper.doReserveSpace(ctxt, deviceFile, bytes, true, destFileSpace);
            deviceFile.setDownloadTimeStamp(DateUtil.getNow());

            ctxt.commit();

            return deviceFile;
        }
    }

    /**
     * Grows the reservation from the file's current size to the given number of bytes. A missing
     * file space or size means the file was deleted.
     */
    @Override
    public void increaseSpaceForDeviceFile(DeviceFile deviceFile, long bytes) throws FilesystemFull, FileDeletedException {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            FileSpace fileSpace = deviceFile.getFileSpace();
            if (fileSpace == null || deviceFile.getSize() == null) {
                throw new FileDeletedException();
            }

            // For example, growing from 100 to 150 bytes in a full file space reports a shortfall
            // of 50.
            if (! db.fileSpaces.increaseFilespaceReservation(fileSpace, deviceFile.getSize(), bytes)) {
                throw new FilesystemFull(fileSpace.getCategory(), bytes - deviceFile.getSize());
            }

            deviceFile.setFileSpaceAllocation(fileSpace, bytes);

            ctxt.commit();
        }
    }

    /**
     * Reloads the file, locked, and releases its reservation.
     */
    @Override
    public DeviceFile unreserveDeviceFileSpace(DeviceFile deviceFile) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            deviceFile = getDeviceFileLocked(ctxt, deviceFile);

            reservationHelper.doUnreserveSpace(ctxt, deviceFile, false);

            ctxt.commit();

            return deviceFile;
        }
    }

    /**
     * Releases an export job's reservation, passing true to the helper.
     */
    @Override
    public void unreserveExportJobFileSpace(ExportJob job) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            job = ctxt.db.exportJobs.get(job);
            reservationHelper.doUnreserveSpace(ctxt, job, true);
            ctxt.commit();
        }
    }

    /**
     * Delegates to the reservation helper.
     */
    @Override
    public void swapAllocations(FileSpaceObject srcObj, MovingFileSpaceObject destAlloc, Long updatedAllocationSize) {
        this.reservationHelper.swapAllocations(srcObj, destAlloc, updatedAllocationSize);
    }

    /**
     * Delegates to the reservation helper.
     */
    @Override
    public long[] getStorageUse() {
        return reservationHelper.getStorageUse();
    }

    @Override
    public LockedFileStoreFile getLockedExportOutputFile(ExportJob job) throws FileStoreLockException {
        return fileStorageLogic.getLockedExportOutputFile(job);
    }

    /**
     * Returns the directory without taking a lock.
     */
    @Override
    public FileStoreDir getFileStoreDirUnsafe(FileSpaceObject obj) {
        return fileStorageLogic.getStoreDir(obj);
    }

    @Override
    public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getLockedStoreDir(obj, false);
    }

    /**
     * With retry, makes up to five attempts, sleeping 100 ms after each failure and logging only
     * the first. An interrupt ends the loop early, and the last lock exception is rethrown.
     */
    @Override
    public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
        if (!withRetry) {
            return getLockedFileStoreDir(obj);
        }

        FileStoreLockException ex = null;

        int count = 0;
        while (count++ < 5) {
            try {
                return getLockedFileStoreDir(obj);
            }
            catch (FileStoreLockException e) {
                ex = e;
            }

            if (count == 1) {
                LOG.info("%s. Retrying in a moment.", ex.getMessage());
            }

            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                break;
            }
        }

        throw ex;
    }

    @Override
    public ExclusiveFileStoreDir getExclusiveFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getExclusiveStoreDir(obj);
    }

    @Override
    public FileStoreFile getFileStoreFileUnsafe(FileSpaceObject obj) {
        return fileStorageLogic.getStoreFile(obj);
    }

    @Override
    public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getLockedStoreFile(obj, false);
    }

    /**
     * Up to ten attempts with 200 ms sleeps, so about two seconds in all before the last lock
     * exception is rethrown.
     */
    @Override
    public LockedFileStoreFile getLockedFileStoreFile(FileSpaceObject obj, boolean withRetry) throws FileStoreLockException {
        if (!withRetry) {
            return getLockedFileStoreFile(obj);
        }

        FileStoreLockException ex = null;

        int count = 0;
        while (count++ < 10) {
            try {
                return getLockedFileStoreFile(obj);
            }
            catch (FileStoreLockException e) {
                ex = e;
            }

            if (count == 1) {
                LOG.info("%s. Retrying in a moment.", ex.getMessage());
            }

            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e) {
                break;
            }
        }

        throw ex;
    }

    @Override
    public ExclusiveFileStoreFile getExclusiveFileStoreFile(FileSpaceObject obj) throws FileStoreLockException {
        return fileStorageLogic.getExclusiveStoreFile(obj);
    }

    /**
     * File storage itself resolves file references.
     */
    @Override
    public FileStoreFileRefResolver getFileStoreFileRefResolver() {
        return fileStorageLogic;
    }

    /**
     * Throws when the file space is unavailable.
     */
    @Override
    public File getMarkerFile(long fileSpaceId) throws FileStoreUnavailableException {
        return fileStorageLogic.getMarkerFile(fileSpaceId).getDirectAccessFile();
    }

    @Override
    public CodecManager getCodecManager() {
        return codecManager;
    }

    @Override
    public MediaResourceStore getMediaResourceStore() {
        return mediaResourceStore;
    }

    /**
     * Each context is pushed onto the thread's context stack; the caller must close it, normally
     * with try-with-resources.
     */
    @Override
    public PssHibernateThreadContext getReadOnlyContext() {
        PssHibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.READ_ONLY, false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    /**
     * Regular context, pushed the same way.
     */
    @Override
    public PssHibernateThreadContext getContext() {
        PssHibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.REGULAR, false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    /**
     * joinable chooses OUTER_JOINABLE over OUTER.
     */
    @Override
    public PssHibernateThreadContext getOuterContext(boolean joinable) {
        PssHibernateThreadContext context = new PssHibernateThreadContext(db,
                (joinable ? HibernateThreadContext.ThreadContextMode.OUTER_JOINABLE : HibernateThreadContext.ThreadContextMode.OUTER),
                false);
        db.hibernateContext.pushContext(context);
        return context;
    }

    /**
     * The registry is built once, under this object's monitor; the read-only context is then
     * pushed like the others.
     */
    @Override
    public AuditHibernateThreadContext getAuditReadOnlyContext() {
        // The audit tables are in the core database; the registry of their DAOs is built once.
        synchronized (this) {
            if (auditDataAccess == null) {
                auditDataAccess = new AuditDatabaseDataAccessRegistry(new DefaultDaoProvider(PssDatabase.CORE_DATABASE_IDENTITY));
            }
        }
        AuditHibernateThreadContext context = new AuditHibernateThreadContext(auditDataAccess, AuditHibernateThreadContext.ThreadContextMode.READ_ONLY);
        db.hibernateContext.pushContext(context);
        return context;
    }

    /**
     * Reserves a field trip random id in its own committed context.
     */
    @Override
    public int getNewRandomIdForFieldTrip() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            int randomId = reserveFieldTripRandomId(ctxt);
            ctxt.commit();
            return randomId;
        }
    }

    /**
     * Draws a field trip random id that is not in use and records it, so that it is not handed
     * out again.
     */
    private int reserveFieldTripRandomId(PssHibernateThreadContext ctxt) {
        synchronized (fieldTripRandomIdLock) {
            int randomId = ctxt.db.deviceFieldTripRandomIds.newRandomId();
            ctxt.db.deviceFieldTripRandomIds.save(new DeviceFieldTripRandomId(randomId));
            return randomId;
        }
    }

    /**
     * Creates a trip on the local basestation with a newly reserved random id.
     */
    @Override
    public DeviceFieldTrip addDeviceFieldTrip(Device device, PendingOperatorAssignment pendingAssignment) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFieldTrip fieldTrip = new DeviceFieldTrip(device, ctxt.db.basestation.getLocal(), reserveFieldTripRandomId(ctxt), pendingAssignment);
            ctxt.db.deviceFieldTrips.save(fieldTrip);
            ctxt.commit();
            return fieldTrip;
        }
    }

    /**
     * A null cache is replaced with a new one. A trip whose basestation cannot be imported is
     * ignored. An unknown trip is created and its random id recorded as used; a known trip only
     * takes the operator, auto-reassign and prerecord seconds.
     */
    @Override
    public void mergeDeviceFieldTrip(Device device, DeviceFieldTripMetadata metadata, MetadataImportCache importCache) {
        if (importCache == null) {
            importCache = new MetadataImportCache();
        }
        Basestation basestation = importBasestationMetadata(metadata.getBasestation(), importCache);
        if (basestation == null) {
            LOG.warn("Field trip %s for %s has no basestation; ignored", metadata, device);
            return;
        }
        PssUserOrGroup operator = importDeviceOperatorMetadata(metadata.getOperator(), importCache);
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFieldTrip fieldTrip = ctxt.db.deviceFieldTrips.findByRandomIds(basestation, null, metadata.getRecorderIdentifier(), metadata.getRandomId(), false);
            if (fieldTrip == null) {
                fieldTrip = new DeviceFieldTrip(metadata, device, basestation, operator);
                ctxt.db.deviceFieldTripRandomIds.save(new DeviceFieldTripRandomId(metadata.getRandomId()));
            } else {
                fieldTrip.setAssignedOperator(operator);
                fieldTrip.setAutoReassign(metadata.getAutoReassign());
                fieldTrip.setPrerecordSecs(metadata.getPrerecordSecs());
            }
            ctxt.db.deviceFieldTrips.save(fieldTrip);
            ctxt.commit();
        }
    }

    @Override
    public List<DeviceFieldTripMetadataKey> findMatchingDeviceFieldTripMetadataKeys(Set<DeviceFieldTripMetadataKey> fieldTrips) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.deviceFieldTrips.findMatchingMetadataKeys(fieldTrips);
        }
    }

    /**
     * Waits for the deletion thread to purge; does nothing when there is no deletion thread.
     */
    @Override
    public void purgeDeletionThread() throws InterruptedException {
        if (deletionThread != null) {
            deletionThread.purgeAndWait();
        }
    }

    /**
     * Number of clients that have suspended early purges; purges run only while it is zero.
     */
    private final AtomicInteger suspendPurge = new AtomicInteger(0);

    /** The DAOs of the audit tables, built on the first getAuditReadOnlyContext. */
    private AuditDatabaseDataAccessRegistry auditDataAccess;

    /** Keeps two threads from drawing and recording the same field trip random id. */
    private final Object fieldTripRandomIdLock = new Object();

    /**
     * Each call adds one; each must be matched by unsuspendEarlyPurge.
     */
    @Override
    public void suspendEarlyPurge() {
        suspendPurge.incrementAndGet();
        LOG.info("Suspended early purge\n; %s clients waiting", suspendPurge.get());
    }

    /**
     * Never goes below zero, so an extra unsuspend does not cancel a later suspend.
     */
    @Override
    public void unsuspendEarlyPurge() {
        if (suspendPurge.decrementAndGet() < 0) {
            suspendPurge.set(0);
        }

        LOG.info("Unsuspended early purge; %s clients waiting", suspendPurge.get());
    }

    /**
     * Blocked when there is no deletion thread or any client has suspended purges; the reason is
     * logged.
     */
    @Override
    public void requestEarlyPurge() {
        if (deletionThread != null && suspendPurge.get() == 0) {
            deletionThread.requestEarlyPurge();
        }
        else {
            LOG.info("Early purge blocked - %s", (deletionThread == null ? "no deletion thread created" : suspendPurge.get() + " clients have called for a suspend"));
        }
    }

    /**
     * Turning discovery on restarts the USB drivers and starts discovery if it is not running.
     * Turning it off shuts discovery down, passing false, and stops the drivers.
     */
    @Override
    public void resetDeviceDiscovery(boolean deviceDiscoveryEnabled) {
        if (deviceDiscoveryEnabled) {
            usbDrivers.restart();
            if (discovery != null && ! discovery.isRunning()) {
                discovery.start();
            }
        }
        else {
            if (discovery != null && discovery.isRunning()) {
                discovery.shutDown(false);
            }
            usbDrivers.stop();
        }
    }

    /**
     * Collects the ids of every audit user with the given username.
     */
    @Override
    public AuditFilterUser findAuditFilterUserByUsername(String username) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<AuditUser> auditUsers = ctxt.db.auditUsers.findByUsername(username);
            List<Long> auditUserIds = new ArrayList<Long>(auditUsers.size());
            for (AuditUser auditUser : auditUsers) {
                auditUserIds.add(auditUser.getId());
            }

            return new AuditFilterUser(username, auditUserIds);
        }
    }

    @Override
    public Discovery getDiscovery() {
        return discovery;
    }

    @Override
    public LiveStatsTracker getLiveStatsTracker() {
        return liveStatTracker;
    }

    @Override
    public GenetecGateway getGenetecGateway() {
        return genetecGateway;
    }

    /**
     * A subnet match wins; otherwise the settings' default quality is used.
     */
    @Override
    public PlayQuality getDefaultPlayQuality(String addr) {
        PlayQuality quality = subnetPlayQualityMatcher.getPlayQuality(addr);
        if (quality == null) {
            quality = settingsLogic.getSettings().getPlayerQuality();
        }

        return quality;
    }

    /**
     * True when either the site or the init settings asked for production mode.
     */
    @Override
    public boolean productionMode() {
        return productionMode;
    }

    public void flushEventListeners() {
        listeners.flush();
    }

    /**
     * External means this server does not manage the database, or the database is SQL Server.
     */
    @Override
    public boolean isUsingExternalDatabase() {
        return (! getInitSettings().getDbManageServer() || getInitSettings().getDbType() == DatabaseType.SQLSERVER);
    }

    /**
     * See the field for the meaning of each value.
     */
    @Override
    public InitialSetupMode getInitialSetupRequired() {
        return initialSetupRequired;
    }

    @Override
    public void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation,
            Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes, boolean useSsl, VdsCertificate certificate, SecureProtocolPolicy secureProtocolPolicy) throws InitFileSpaceError {

        // Valid only while ADMIN_USER setup is pending; otherwise it throws an Error.
        if (initialSetupRequired != InitialSetupMode.ADMIN_USER) {
            throw new Error("Unexpected call to completeInitialSetup()");
        }

        // Initialise file spaces.
        try {
            // A file space error leaves setup pending, because nothing further has been done.
            fileStorageLogic.initialiseFileSpaceSettings(Filesystem.FileSpaceCategory.ALL, encryptFileSpaces, storageLocation, fileSpaceCategorySizes);
        }
        catch (InitFileSpaceError e) {
            LOG.error(e, "Error initialising file space settings.");
            throw e;
        }

        // File spaces are initialised and pushed to file storage before the admin user is created.
        // A file space error therefore leaves setup still pending. The new file spaces are read
        // back from the database, since the settings hold the (empty) collection of the start.
        try (SettingsController.FileSpaceUpdateLock lockedFileSpaces = getSettings().lockForFileSpaceUpdate();
             PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // The new file spaces are read back from the database into the held settings.
            lockedFileSpaces.newFileSpaceCollectionSaved(new FileSpaceCollection(ctxt.db.fileSpaces.findAll()));
        }
        fileStorageLogic.updateSettings(getSettings().getFileSpaceCollection().getFileSpaces());
        fileStorageLogic.checkAllFileSpaces(false);

        // Create the admin user.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            // The admin user and the cleared flag commit together; any failure here becomes an
            // Error.
            userAndGroupLogic().createAdminUser(AuditSession.SYSTEM, username, password);
            userAndGroupLogic().addMediaManagerRole(AuditSession.SYSTEM, username);

            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            installationFlags.setRequiresInitialSetup(false);
            initialSetupRequired = null;

            ctxt.commit();
        }
        catch (Exception e) {
            throw new Error(e);
        }

        // Both the web and device default listen addresses get the same TLS choice, certificate
        // and protocol policy.
        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
            final WebServerConfig wsc = lockedSettings.getNew().getWebServerConfig();

            applyInitialSetupToListenAddress(wsc.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.WEB), useSsl, certificate, secureProtocolPolicy);
            applyInitialSetupToListenAddress(wsc.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.DEVICE), useSsl, certificate, secureProtocolPolicy);

            // Enable device discovery now that setup is complete.
            lockedSettings.getNew().setDeviceDiscoveryEnabled(true);
            settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
        }
    }

        /**
         * Copies the TLS choice, certificate and protocol policy into one listen address.
         */
        private static void applyInitialSetupToListenAddress(final ListenAddressConfig config,
                                                             final boolean useSsl,
                                                             final VdsCertificate certificate,
                                                             final SecureProtocolPolicy secureProtocolPolicy) {
            config.useSsl = useSsl;
            config.certificate = certificate;
            config.secureProtocolPolicy = secureProtocolPolicy;
        }

    /**
     * Works out the setup mode again from the installation flags.
     */
    @Override
    public void initialSetupCompleteForCCVault() {
        checkIfInitialSetupRequired();
    }

    @Override
    public void setupInitialSystemForDatabaseServer(String connectionString, boolean managedDb, DatabaseType databaseType) throws IOException {
        // Remove any data files.
        try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
            // Allowed only on a fresh installation: setup still pending and no video files. That
            // Error is not an Exception, so the handler below does not catch it. Otherwise it
            // deletes each file space directory and the managed Postgres data directory; other
            // failures are only logged and the settings change still goes ahead.
            if (initialSetupRequired != InitialSetupMode.ADMIN_USER || ! ctxt.db.videoFiles.findAll().isEmpty()) {
                throw new Error("Cannot setup " + databaseType + " Server mode - server not in initial state");
            }

            List<FileSpace> fileSpaces = ctxt.db.fileSpaces.findAll();
            for (FileSpace fs : fileSpaces) {
                File fileToDelete = new File(fs.getPath());
                IoUtil.deleteDir(fileToDelete);
            }

            // Remove existing database files.
            File dbDir = filesystem.getPostgresDatabaseDir();
            if (dbDir.exists()) {
                IoUtil.deleteDir(dbDir);
            }

            ctxt.commit();
        }
        catch (Exception e) {
            LOG.error(e, "Failed to set up Initial System for %s", databaseType);
        }

        // Update settings.
        HashMap<String, String> databaseSettings = new HashMap<String, String>();

        // The new database settings go into the init settings, which apply after the restart
        // below.
        databaseSettings.put("database.type", databaseType.toString());

        if (managedDb) {
            databaseSettings.put("database.sqlServerManageDb", "true");
        }
        else {
            databaseSettings.put("database.startServer", "false");
        }

        if (connectionString != null) {
            // The password is cut out of the connection string and written to a pass file; for SQL
            // Server ";user=u;password=p;db=d" becomes ";user=u;db=d", and other types match
            // "&password=...".
            String passwordPattern = (databaseType == DatabaseType.SQLSERVER) ? ";password=([^;]*)" : "&password=([^&]*)";
            Pattern p = Pattern.compile(passwordPattern, Pattern.CASE_INSENSITIVE);
            Matcher nameMatcher = p.matcher(connectionString);
            if (nameMatcher.find()) {
                String password = nameMatcher.group(1);
                File passFile = PssSqlServerDatabaseServer.createPassFile(password);
                databaseSettings.put("database.passFile", passFile.getName());

                connectionString = nameMatcher.replaceFirst("");
            }
            databaseSettings.put("database.connectionString", connectionString);
        }

        // The server is restarted to apply these changes.
        initSettings.updateSettings(databaseSettings);

        LOG.info("Restarting server with new database configuration");
        // Restarts so the new database configuration takes effect.
        restart();
    }

    /**
     * Uses a user named unknown, creating it in the DELETED state if it does not exist.
     */
    @Override
    public PssUserOrGroup findOrCreateUnknownUser() {
        PssUserOrGroup newUser = null;

        try (PssHibernateThreadContext ctxt = getOuterContext(false)) {
            String username = "unknown";
            newUser = ctxt.db.pssUsers.find(username, null, null, true, true);

            if (newUser == null) {
                Credentials credentials = Credentials.forAppUser(username);
                newUser = PssUserOrGroup.user(credentials, username);
                newUser.updateState(PssUserOrGroup.PssUserState.DELETED);
                ctxt.db.pssUsers.save(newUser);
            }

            ctxt.commit();
        }

        return newUser;
    }

    /**
     * IVR login state, read without a lock and replaced by setupStickyAndDefaultUsers and
     * setStickyLoginUser.
     */
    private volatile PssUserOrGroup ivrDefaultUser;
    private volatile PssUserOrGroup ivrStickyLoginUser;
    private volatile IvrBehaviourConfigDto.IvrLoginConfigDto ivrLoginConfig;

    /**
     * A blank default user name clears the default; an unknown name is logged and gives null.
     * Turning sticky login off clears the sticky user.
     */
    @Override
    public void setupStickyAndDefaultUsers(IvrBehaviourConfigDto.IvrLoginConfigDto loginConfig) {
        ivrLoginConfig = loginConfig;
        String name = loginConfig == null ? null : loginConfig.defaultUser;
        ivrDefaultUser = StringUtil.isEmpty(name) ? null : userAndGroupLogic().findPssUser(name);
        if (!StringUtil.isEmpty(name) && ivrDefaultUser == null) {
            LOG.warn("IVR default user %s not found", name);
        }
        if (loginConfig == null || !loginConfig.enableStickyLogin) {
            setStickyLoginUser(null);
        }
    }

    @Override
    public boolean isStickyLoginAddress(String address) {
        IvrBehaviourConfigDto.IvrLoginConfigDto loginConfig = ivrLoginConfig;
        if (loginConfig == null || !loginConfig.enableStickyLogin) {
            return false;
        }
        // the settings list the subnets comma separated
        String subnets = StringUtil.isEmpty(loginConfig.stickySubnet) ? "127.0.0.1" : loginConfig.stickySubnet.replace(',', ' ');
        return SubnetMatcher.forSubnets(subnets).matches(address);
    }

    /**
     * Synchronized so the swap and the killing of the previous user's sessions are not
     * interleaved. Setting the same user again does nothing, and the event fires for each real
     * change.
     */
    @Override
    public synchronized void setStickyLoginUser(PssUserOrGroup user) {
        PssUserOrGroup previous = ivrStickyLoginUser;
        if (Objects.equals(previous, user)) {
            return;
        }
        ivrStickyLoginUser = user;
        if (previous != null) {
            getWebServerController().killSessionsForAutoLoginUser(previous);
        }
        listeners.fireStickyLoginUpdated(user);
    }

    @Override
    public PssUserOrGroup getDefaultUser() {
        return ivrDefaultUser;
    }

    @Override
    public PssUserOrGroup getStickyLoginUser() {
        return ivrStickyLoginUser;
    }

    @Override
    public ImportLogic importLogic() {
        return importLogic;
    }

    /**
     * Leaves the reservation alone when the size is unchanged; a file that has gone from the
     * database is skipped.
     */
    @Override
    public void updateAssetAfterImport(DeviceFile deviceFile, long finalFileSize) {
        // Do nothing if file size unchanged
        if (deviceFile.safeGetSize() == finalFileSize) {
            return;
        }

        // We need to update the reservation
        try (PssHibernateThreadContext ctxt = getContext()) {
            DeviceFile df = getDeviceFileLocked(ctxt, deviceFile);
            if (df != null) {
                reservationHelper.doUpdateFileSpaceObjectSize(ctxt, df, finalFileSize);
            }
            ctxt.commit();
        }
    }

    @Override
    public TvmLogic tvmLogic() {
        return tvmLogic;
    }

    @Override
    public OAuth2Logic oAuth2Logic() {
        return oAuth2Logic;
    }

    @Override
    public SamlLogic samlLogic() {
        return samlLogic;
    }

    @Override
    public TempFileAccessLogic tempFileAccessLogic() {
        return tempFileAccessLogic;
    }

    @Override
    public File getWifiTempDir() {
        return filesystem.getWifiTempDir();
    }

    /**
     * Refuses while frozen. Unlike the device file form, the import temp object is not reloaded
     * first.
     */
    @Override
    public ImportTemp reserveSpaceForImportTemp(ImportTemp importTemp, long bytes) throws FileStoreUnavailableException, FilesystemFull {
        checkNotFrozen();
        try (PssHibernateThreadContext ctxt = getContext()) {
            reservationHelper.doReserveSpace(ctxt, importTemp, bytes, true, null);
            ctxt.commit();
            return importTemp;
        }
    }

    /**
     * Releases the reservation and returns the same object.
     */
    @Override
    public ImportTemp unreserveImportTempFileSpace(ImportTemp importTemp) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            reservationHelper.doUnreserveSpace(ctxt, importTemp, false);
            ctxt.commit();

            return importTemp;
        }
    }

    /**
     * Needs the certificate logic, which exists only after key setup in startup.
     */
    @Override
    public KeyEncryptor getKeyEncryptor() {
        return certificateLogic.getEncryptor();
    }

    @Override
    public DependencyResolver dependencyResolver() {
        return dependencyResolver;
    }

    @Override
    public ThreadLocker threadLocker() {
        return threadLocker;
    }

    public void unitTest_setInitialSetupRequired(InitialSetupMode initialSetupRequired) {
        this.initialSetupRequired = initialSetupRequired;
    }

    /**
     * Traces are logged only when device assignment tracing is enabled; otherwise the shared no-op
     * recorder is returned.
     */
    @Override
    public TraceRecorder traceRecorder(String trace) {
        if (initSettings.isDeviceAssignmentTracingEnabled()) {
            return new LoggingTraceRecorder(trace);
        }
        else {
            return NoopTraceRecorder.INSTANCE;
        }
    }

}
