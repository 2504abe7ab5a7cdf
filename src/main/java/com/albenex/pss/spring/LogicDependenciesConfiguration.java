/*
 * Exposes the application's Logic and its subsystems as beans in the child context. The
 * constructor receives Logic from the parent context. Each @Bean method is called once, at
 * refresh, because the beans are eager singletons. Most bean methods hand back an object Logic
 * already holds. A few build an adapter or a new object around Logic instead. @Bean infers a
 * destroy method, so closing the context calls a public close() or shutdown() on any returned
 * object that has one, including objects owned by Logic.
 */
package com.albenex.pss.spring;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportLogic;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.db.partitioning.auditlog.AuditLogPartitionScheduler;
import com.albenex.pss.manager.logic.WarningsManager;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.auror.AurorLogic;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.ShareableKeyLogic;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.backups.BackupsLogic;
import com.albenex.pss.manager.logic.calipsa.CalipsaRedactionLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.clearance.ClearanceLogic;
import com.albenex.pss.manager.logic.crs.CRSLogic;
import com.albenex.pss.manager.logic.cryptshare.CryptshareLogic;
import com.albenex.pss.manager.logic.customFields.CustomFieldsLogic;
import com.albenex.pss.manager.logic.deletionpolicy.DeletionPolicyLogic;
import com.albenex.pss.manager.logic.device.ApnLogic;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceParLogic;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComLogic;
import com.albenex.pss.manager.logic.export.BoxExportLogic;
import com.albenex.pss.manager.logic.export.ExportLogic;
import com.albenex.pss.manager.logic.export.RecordingExportLogic;
import com.albenex.pss.manager.logic.filestore.EvacuationLogic;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.logic.filestore.TempFileAccessLogic;
import com.albenex.pss.manager.logic.fips.FIPSProxyLogic;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.incidents.IncidentLogic;
import com.albenex.pss.manager.logic.justizbox.JustizboxLogic;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.maps.MapsLogic;
import com.albenex.pss.manager.logic.notification.EmailServiceProvider;
import com.albenex.pss.manager.logic.notification.EmailServiceProviderImpl;
import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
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
import com.albenex.pss.manager.logic.userImport.UserImportLogic;
import com.albenex.pss.manager.logic.validators.CustomFieldValidationLogic;
import com.albenex.pss.manager.logic.vds.VdsAuthenticationManagerLogic;
import com.albenex.pss.manager.logic.vds.VdsIncidentLogic;
import com.albenex.pss.manager.logic.vds.VdsLogic;
import com.albenex.pss.micrometer.MeterRegistryConfigurator;
import io.micrometer.core.instrument.MeterRegistry;
import com.albenex.pss.manager.logic.videoedgenvr.VideoEdgeNvrLogic;
import com.albenex.pss.manager.logic.watermark.WatermarkLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.EphemeralAccessUrlStore;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.PssServerSessionImpl;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.ThreadLocker;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.SystemLockOwner;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.RemoteWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.genetec.GenetecGateway;
import com.albenex.pss.mediaserver.MediaResourceStore;
import com.albenex.pss.mediaserver.codec.CodecManager;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The beans taken from Logic, and the scheduled jobs: the audit log partition scheduler, whose
 * package is outside the scan list, is imported here (it registers itself when partitioning is on).
 */
@Configuration
@EnableScheduling
@Import(AuditLogPartitionScheduler.class)
public class LogicDependenciesConfiguration {
    
    /**
     * This is the single Logic every bean method reads from. Any accessor that is not ready when
     * the context refreshes fails that refresh.
     */
    private final Logic logic;
    
    /**
     * Spring resolves this argument from the parent context, where ApplicationContextHolder
     * registered Logic before refreshing the child.
     */
    public LogicDependenciesConfiguration(Logic logic) {
        this.logic = logic;
    }
    
    /** The registry that MetricsRecorderImpl records to (JMX, and OTLP when configured). */
    @Bean
    MeterRegistry meterRegistry() {
        return MeterRegistryConfigurator.configureDefault(logic.getInitSettings());
    }

    /**
     * Bean names default to the method names, so ApplicationContextHolder.getBean(String, Class)
     * must use names such as "apnLogic" here.
     */
    @Bean
    ApnLogic apnLogic() {
        return logic.apnLogic();
    }
    
    @Bean
    AppMonitor appMonitor() {
        return logic.getAppMonitor();
    }
    
    @Bean
    AuditLogger auditLogger() {
        // Each call looks up logic.auditLogic() anew rather than holding the object that existed
        // at creation. The first overload maps to logAudit; the other two map to log.
        return new AuditLogger() {
            @Override
            public void log(AuditEntryBuilder builder, AuditTemplateType templateKey, Object... args) {
                logic.auditLogic().logAudit(builder, templateKey, args);
            }
            
            @Override
            public void log(AuditEntryBuilder builder, AuditTemplateTypeWithArgs auditTemplateTypeWithArgs) {
                logic.auditLogic().log(builder, auditTemplateTypeWithArgs);
            }
            
            @Override
            public void log(AuditContext context) {
                logic.auditLogic().log(context);
            }
            
        };
    }
    
    /**
     * Named "serverListeners", after the method rather than the type.
     */
    @Bean
    PssServerListenerSet serverListeners() {
        return logic.getServerListeners();
    }
    
    @Bean
    AuditLogic auditLogic() {
        return logic.auditLogic();
    }
    
    @Bean
    AurorLogic aurorLogic() {
        return logic.aurorLogic();
    }
    
    @Bean
    BackupsLogic backupsLogic() {
        return logic.backupsLogic();
    }
    
    @Bean
    BoxExportLogic boxExportLogic() {
        return logic.boxExportLogic();
    }
    
    @Bean
    CalipsaRedactionLogic calipsaRedactionLogic() {
        return logic.calipsaRedactionLogic();
    }
    
    @Bean
    CCVaultLogic ccVaultLogic() {
        return logic.ccVaultLogic();
    }
    
    @Bean
    CertificateLogic certificateLogic() {
        return logic.certificateLogic();
    }
    
    /**
     * Taken from logic.certificateLogic() directly, not from this class's certificateLogic() bean
     * method.
     */
    @Bean
    CertificateWebRequestHelper certificateWebRequestHelper() {
        return logic.certificateLogic().getWebRequestHelper();
    }
    
    @Bean
    ClearanceLogic clearanceLogic() {
        return logic.clearanceLogic();
    }
    
    /**
     * The bean name is "getCodecManager", because of the method name.
     */
    @Bean
    CodecManager getCodecManager() {
        return logic.getCodecManager();
    }
    
    @Bean
    CompanionAppLogic companionAppLogic() {
        return logic.companionAppLogic();
    }
    
    @Bean
    CRSLogic crsLogic() {
        return logic.crsLogic();
    }
    
    @Bean
    CryptshareLogic cryptshareLogic() {
        return logic.cryptshareLogic();
    }
    
    @Bean
    CustomFieldsLogic customFieldsLogic() {
        return logic.customFieldsLogic();
    }
    
    @Bean
    CustomFieldValidationLogic customFieldValidationLogic() {
        return logic.customFieldValidationLogic();
    }
    
    /**
     * Built here around Logic rather than fetched from it, so this instance belongs to the
     * container.
     */
    @Bean
    DeletionPolicyLogic deletionPolicyLogic() {
        return new DeletionPolicyLogic(logic);
    }
    
    @Bean
    DeviceLogic deviceLogic() {
        return logic.deviceLogic();
    }
    
    @Bean
    DeviceParLogic deviceParLogic() {
        return logic.deviceParLogic();
    }
    
    @Bean
    Discovery discovery() {
        return logic.getDiscovery();
    }
    
    @Bean
    DockControllerLogic dockControllerLogic() {
        return logic.dockControllerLogic();
    }
    
    @Bean
    DownloadManager downloadManager() {
        return logic.getDownloadManager();
    }
    
    /**
     * Also constructed here, with Logic passed in, rather than taken from an accessor.
     */
    @Bean
    EmailServiceProvider emailServiceProvider() {
        return new EmailServiceProviderImpl(logic);
    }
    
    @Bean
    EphemeralAccessUrlStore ephemeralAccessUrlStore() {
        return logic.ephemeralAccessUrlStore();
    }
    
    @Bean
    ExportLogic exportLogic() {
        return logic.exportLogic();
    }
    
    @Bean
    EvacuationLogic evacuationLogic() {
        return logic.evacuationLogic();
    }
    
    @Bean
    EvidenceComLogic evidenceComLogic() {
        return logic.evidenceComLogic();
    }
    
    @Bean
    FileStorageLogic fileStorageLogic() {
        return logic.fileStorageLogic();
    }
    
    @Bean
    FIPSProxyLogic fipsProxyLogic() {
        return logic.fipsProxyLogic();
    }
    
    @Bean
    FootageSigningCertLogic footageSigningCertLogic() {
        return certificateLogic().footageSigningCertLogic();
    }
    
    @Bean
    GenetecGateway genetecGateway() {
        return logic.getGenetecGateway();
    }
    
    @Bean
    GridLogic gridLogic() {
        return logic.gridLogic();
    }
    
    @Bean
    ImportLogic importLogic() {
        return logic.importLogic();
    }
    
    @Bean
    IncidentLogic incidentLogic() {
        return logic.incidentLogic();
    }
    
    /**
     * Read from getInitialSetupRequired() once, when the context refreshes.
     */
    @Bean
    InitialSetupMode initialSetupMode() {
        return logic.getInitialSetupRequired();
    }
    
    @Bean
    InitSettings initSettings() {
        return logic.getInitSettings();
    }
    
    @Bean
    JustizboxLogic justizboxLogic() {
        return logic.justizboxLogic();
    }
    
    @Bean
    KeyEncryptor keyEncryptor() {
        return logic.getKeyEncryptor();
    }
    
    /**
     * The bean name is "kmsLogic", although the Logic accessor is keyManagementServiceLogic().
     */
    @Bean
    KmsLogic kmsLogic() {
        return logic.keyManagementServiceLogic();
    }
    
    @Bean
    LicenceLogic licenceLogic() {
        return logic.licenceLogic();
    }
    
    @Bean
    LiveStatsTracker liveStatsTracker() {
        return logic.getLiveStatsTracker();
    }
    
    @Bean
    LocaleLogic localeLogic() {
        return logic.localeLogic();
    }
    
    /**
     * Comes from SystemLockOwner, not Logic, so code that injects LockOwner gets the system owner.
     */
    @Bean
    LockOwner lockOwner() {
        return SystemLockOwner.getInstance();
    }
    
    @Bean
    MapsLogic mapsLogic() {
        return logic.mapsLogic();
    }
    
    @Bean
    MediaResourceStore mediaResourceStore() {
        return logic.getMediaResourceStore();
    }
    
    @Bean
    NotificationLogic notificationLogic() {
        return logic.notificationLogic();
    }
    
    @Bean
    OAuth2Logic oAuth2Logic() {
        return logic.oAuth2Logic();
    }
    
    @Bean
    OnvifLogic onvifLogic() {
        return logic.onvifLogic();
    }
    
    @Bean
    PasswordComplexityLogic passwordComplexityLogic() {
        return logic.passwordComplexityLogic();
    }
    
    @Bean
    PlatformLogic platformLogic() {
        return logic.platformLogic();
    }
    
    /**
     * Registered under the name "clientSessions". The declared type is Set<PssServerSessionImpl>.
     */
    @Bean
    Set<PssServerSessionImpl> clientSessions() {
        return logic.getClientSessions();
    }
    
    /**
     * Resolved once at refresh through getSettings(). Injected users keep this object even if the
     * settings later hand out a different one.
     */
    @Bean
    RealmsSettings realmsSettings() {
        return logic.getSettings().getRealmsSettings();
    }
    
    @Bean
    RecordingExportLogic recordingExportLogic() {
        return logic.recordingExportLogic();
    }
    
    @Bean
    ReplicationLogic replicationLogic() {
        return logic.replicationLogic();
    }
    
    /**
     * Registered under the name "reservationHelper", not "reservationLogicHelper".
     */
    @Bean
    ReservationLogicHelper reservationHelper() {
        return logic.reservationHelper();
    }
    
    @Bean
    RfidLogic rfidLogic() {
        return logic.rfidLogic();
    }
    
    @Bean
    RoleLogic roleLogic() {
        return logic.roleLogic();
    }
    
    @Bean
    SelfServiceLogic selfServiceLogic() {
        return logic.selfServiceLogic();
    }
    
    /**
     * This is the same settings object that realmsSettings() and defaultUIBundle() read from.
     */
    @Bean
    SettingsController settingsController() {
        return logic.getSettings();
    }
    
    @Bean
    SettingsLogic settingsLogic() {
        return logic.settingsLogic();
    }
    
    @Bean
    ShareableKeyLogic shareableKeyLogic() {
        return logic.shareableKeyLogic();
    }
    
    @Bean
    Site site() {
        return logic.getSite();
    }
    
    @Bean
    SteganographyLogic steganographyLogic() {
        return logic.steganographyLogic();
    }
    
    @Bean
    StreamingLogic streamingLogic() {
        return logic.streamingLogic();
    }
    
    @Bean
    SystemHealthCheckLogic systemHealthCheckLogic() {
        return logic.systemHealthCheckLogic();
    }
    
    @Bean
    TempFileAccessLogic tempFileAccessLogic() {
        return logic.tempFileAccessLogic();
    }
    
    @Bean
    ThemeResourceLogic themeResourceLogic() {
        return logic.themeResourceLogic();
    }
    
    @Bean
    TimeZoneLogic timeZoneLogic() {
        return logic.timeZoneLogic();
    }
    
    @Bean
    ThreadLocker threadLocker() {
        return logic.threadLocker();
    }
    
    @Bean
    TranscriptionsLogic transcriptionsLogic() {
        return logic.transcriptionsLogic();
    }
    
    @Bean
    TvmLogic tvmLogic() {
        return logic.tvmLogic();
    }
    
    @Bean
    TwoFactorAuthenticationLogic twoFactorAuthenticationLogic() {
        return logic.twoFactorAuthenticationLogic();
    }
    
    @Bean
    UserAndGroupLogic userAndGroupLogic() {
        return logic.userAndGroupLogic();
    }
    
    @Bean
    UserImportLogic userImportLogic() {
        return logic.userImportLogic();
    }
    
    @Bean
    UserRelationsLogic userRelationsLogic() {
        return logic.userRelationsLogic();
    }
    
    @Bean
    VdsAuthenticationManagerLogic vdsAuthenticationManagerLogic() {
        return logic.getVdsAuthenticationManagerLogic();
    }
    
    @Bean
    VdsLogic vdsLogic() {
        return logic.vdsLogic();
    }
    
    @Bean
    VdsIncidentLogic vdsIncidentLogic() {
        return logic.vdsIncidentLogic();
    }
    
    @Primary
    @Bean
    VehicleNetworkProfile defaultVehicleNetworkProfile() {
        return logic.getDefaultVehicleNetworkProfile();
    }
    
    @Bean
    VideoEdgeNvrLogic videoEdgeNvrLogic() {
        return logic.videoEdgeNvrLogic();
    }
    
    @Bean
    VmaCertLogic vmaCertLogic() {
        // Goes through logic.certificateLogic() directly, unlike footageSigningCertLogic(), which
        // uses the bean method.
        return logic.certificateLogic().vmaCertLogic();
    }
    
    @Bean
    WarningsManager warningsManager() {
        // Forwards each call to Logic, so warnings added through this bean are the same ones Logic
        // reports. The two getWarnings overloads filter by warning class and by VDS site account.
        return new WarningsManager() {
            @Override
            public void addWarning(Warning warning) {
                logic.addWarning(warning);
            }
            
            @Override
            public void clearWarning(Warning warning) {
                logic.clearWarning(warning);
            }
            
            @Override
            public <T extends Warning> List<T> getWarnings(Class<T> warningClass) {
                return logic.getWarnings(warningClass);
            }
            
            @Override
            public List<RemoteWarning> getWarnings(VdsSiteAccount vdsSiteAccount) {
                return logic.getWarnings(vdsSiteAccount);
            }
        };
    }
    
    @Bean
    WatermarkLogic watermarkLogic() {
        return logic.watermarkLogic();
    }
    
    @Bean
    WebServerController webServerController() {
        return logic.getWebServerController();
    }
    
    @Primary
    @Bean
    WifiProfile defaultWifiProfile() {
        return logic.getDefaultWifiProfile();
    }
    
    @Primary
    @Bean(name="DefaultUIBundle")
    UiBundle.Accessor defaultUIBundle() {
        UiBundle.Accessor uiBundle = null;
        // The header lookup is tried only when the server locale is not used for login. When that
        // setting is true, uiBundle stays null and the server bundle is used.
        if (!logic.getSettings().getUseServerLocaleForLogin()) {
            uiBundle = UiBundle.getUiBundleFromLocaleHeader("Accept-Language");
        }
        // This also catches a null result from the header lookup, so the bean is never left as the
        // lookup's null.
        if (uiBundle == null) {
            uiBundle = logic.getServerBundle();
        }
        
        return uiBundle;
    }
    
    /**
     * Returns the server bundle as it is at refresh, fixed for the context's lifetime.
     */
    @Bean(name="ServerBundle")
    UiBundle.Accessor serverUiBundle() {
        return logic.getServerBundle();
    }
    
    /**
     * Calls getServerBundle() on every get(). A consumer therefore sees the current server bundle,
     * unlike the fixed "ServerBundle" bean.
     */
    @Bean(name="serverBundleSupplier")
    Supplier<UiBundle.Accessor> serverUiBundleSupplier() {
        return logic::getServerBundle;
    }
}
