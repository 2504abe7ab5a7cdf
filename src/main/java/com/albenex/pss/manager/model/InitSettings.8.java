package com.albenex.pss.manager.model;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamBackChannelSettings;
import com.albenex.pss.manager.model.imageanalysis.ImageAnalysisInitSettings;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.transcription.TranscriptionInitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;
import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Settings which need to be in place for the web application to initialise
 * itself, read from the init settings configuration.
 */
public class InitSettings implements Serializable {
   /** Number of codec workers by default: the available processors, between 1 and 2. */
   public static final int DEFAULT_CODEC_WORKER_COUNT = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), 2));

   private InitSettingsConfig properties = new InitSettingsConfig();

   /** Names of the legacy grid settings. */
   private static final String[] LEGACY_GRID_SETTINGS = new String[]{"grid.web.url", "grid.worker.isMediaServer", "grid.slave.isMediaServer",
         "grid.worker.baseMediaUrl", "grid.slave.baseMediaUrl", "grid.worker.isDownloadServer",
         "grid.slave.isDownloadServer", "grid.worker.baseDownloadUrl", "grid.slave.baseDownloadUrl",
         "export.runners", "codec.workers", "codec.slaves", "grid.worker.name", "grid.slave.name"};

   /** Init settings names of the reports hidden by default. */
   private static final List<String> defaultHiddenReports = List.of(ReportType.DEVICES.initSettingsName,
         ReportType.SCOTRAIL_ESTATE_OVERVIEW.initSettingsName,
         ReportType.SCOTRAIL_DETAILED_USER_MONITOR.initSettingsName,
         ReportType.SCOTRAIL_OVERVIEW_USER_MONITOR.initSettingsName, ReportType.ASSIGNMENT.initSettingsName,
         ReportType.MANAGEMENT_HIGH_LEVEL_SUMMARY.initSettingsName,
         ReportType.INCIDENT_RETENTION.initSettingsName);

   /** Annotation to flag one or more methods as "do not log". */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   public @interface DontLog {}
   
   /**
    * Path to the steganography binary.
    */
   public String getSteganographyExecutablePath() {
      return properties.getProperty("steganography.exec.path", "");
   }

   /**
    * Whether or not to embed the steganography image inside the other image.
    */
   public boolean getSteganographyInPlace() {
      return properties.getProperty("steganography.inplace", false);
   }

   /**
    * Host of the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyHost() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.host", null));
   }

   /**
    * Port number of the Hardware Security Module used for steganography.
    */
   public Optional<Long> getSteganographyPort() {
      return Optional.ofNullable(properties.getLongProperty("steganography.hsm.port", null));
   }

   /**
    * Username for the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyUser() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.user", null));
   }

   /**
    * Password for the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyPassword() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.password", null));
   }

   /**
    * Key ID in the Hardware Security Module used for steganography.
    */
   public Optional<String> getSteganographyKeyId() {
      return Optional.ofNullable(properties.getProperty("steganography.hsm.keyId", null));
   }

   /**
    * Whether or not trusted timestamping is enabled.
    */
   public boolean getTrustedTimestamping() {
      return properties.getProperty("preview.trustedTimestamping", false);
   }

   public boolean getDownloadTrustedTimestampingInsecure() {
      return properties.getProperty("download.trustedTimestamping.insecure", false);
   }

   public String getDownloadTrustedTimestampingUrl() {
      return properties.getProperty("download.trustedTimestamping.url", "https://freetsa.org/tsr");
   }

   /**
    * Whether the KMS is enabled.
    */
   public boolean kmsEnabled() {
      return properties.getProperty("kms.enabled", false);
   }

   /**
    * Host name of the kryptus service to talk to.
    */
   public String getKryptusKmsHost() {
      return properties.getProperty("kryptus.kms.host", "");
   }

   /**
    * Protocol Version to be returned as a pair of (major, minor), 1.4 if the
    * setting is blank or malformed.
    */
   public Pair<Integer, Integer> getKryptusKmsProtocolVersion() {
      final String prop = properties.getProperty("kryptus.kms.protocol.version", "1.4");
      if(prop.isBlank() || !prop.matches("\\d+\\.\\d+")) {
         return Pair.of(1, 4);
      }
      final String[] part = prop.split("\\.");
      return Pair.of(Integer.parseInt(part[0]), Integer.parseInt(part[1]));
   }

   /**
    * Username for accessing the Kryptus service
    */
   public String getKryptusKmsUsername() {
      return properties.getProperty("kryptus.kms.username", "");
   }

   /**
    * Password for accessing the Kryptus service.
    */
   public String getKryptusKmsPassword() {
      return properties.getProperty("kryptus.kms.password", "");
   }

   /**
    * Whether certificate import into the Kryptus service is enabled. Defaults to
    * false.
    */
   public boolean isKryptusCertImportEnabled() {
      return properties.getProperty("kryptus.cert.import.enabled", false);
   }

   /**
    * Kryptus - Whether verbose logging should be enabled.
    */
   public boolean isKryptusVerboseLoggingEnabled() {
      return properties.getProperty("kryptus.kms.verbose.logs", false);
   }

   /**
    * Whether to use a simulated Kryptus KMS service.
    */
   public boolean useSimulatedKryptusKmsService() {
      return properties.getProperty("kryptus.kms.simulated.service", false);
   }
   
   /**
    * Path to the data file of the simulated Kryptus service.
    */
   public String simulatedKryptusServiceDataPath() {
      return properties.getProperty("kryptus.kms.simulated.service.data.path", "kms_store.json");
   }

   /**
    * Latency in milliseconds of the simulated Kryptus service.
    */
   public int simulatedKryptusServiceLatency() {
      return properties.getIntegerProperty("kryptus.kms.simulated.service.latency", 250);
   }

   /**
    * Whether the VMA security model should be turned on.
    */
   public boolean isVmaSecurityModelEnabled() {
      return properties.getProperty("preview.vma.security", true);
   }

   /**
    * Expiry length in days for the generated VMA CA, 15 years by default.
    */
   public int getVmaCaCertificateLengthDays() {
      return properties.getIntegerProperty("certificate.vmaca.expiry", 5475);
   }

   /**
    * The minimum length in days for the VMA CA before a new one can be generated.
    */
   public int getVmaCaMinimumCertificateLengthDays() {
      return properties.getIntegerProperty("certificate.vmaca.min", 30);
   }

   /**
    * Whether client certificates are enabled for VMA security.
    */
   public boolean getEnableClientCertificates() {
      return properties.getProperty("preview.vma.security.clientCerts", true);
   }

   /**
    * Expiry length in days for the generated VMA Device Client Certificates.
    */
   public int getVMADeviceClientCertificateLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.client.cert.expiry", 365);
   }

   public int getVMADeviceClientCertificateMinimumLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.client.cert.min", 14);
   }

   /**
    * Expiry length in days for the generated VMA Transfer Agent Client
    * Certificates.
    */
   public int getVMATransferAgentClientCertificateLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.ecms.client.cert.expiry", 5475);
   }

   /**
    * Expiry length in days for the generated VMA site code signing certificate.
    */
   public int getVmaSigningCertificateLengthDays() {
      return properties.getIntegerProperty("preview.vma.security.site.cert.expiry", 5475);
   }

   /**
    * Whether VB companion streaming is exempt from requiring a certificate.
    */
   public boolean isVmaVbCompanionExempt() {
      return properties.getProperty("vma.security.vbCompanionStreaming", true);
   }

   /**
    * The HTTP Header in which to look for forwarded client certificates.
    */
   public String getClientCertificateForwardingHeader() {
      return properties.getProperty("certificateForwarding.header", "X-Forwarded-Tls-Client-Cert");
   }

   /**
    * Whether strict mode support for VMA devices is enabled as a preview.
    */
   public boolean isVmaDeviceStrictModePreview() {
      return properties.getProperty("preview.vma.security.device.strictModeSupport", false);
   }

   /**
    * Whether server trust anchors are imported automatically.
    */
   public boolean isAutoImportServerTrustAnchors() {
      return properties.getProperty("vma.serverTrustAnchors.autoImport", true);
   }

   /**
    * The minimum remaining length in days of the VMA site signing certificate.
    */
   public int getVmaSigningCertificateMinimumRemainingDurationDays() {
      return properties.getIntegerProperty("vma.security.signing.cert.min", 14);
   }

   public int getVmaClientCertificateMinimumRemainingDurationDays() {
      return properties.getIntegerProperty("vma.security.client.cert.min", 14);
   }

   private List<String> deviceSelfTestMaintenanceRequiredErrorCodes = null;

   public List<String> getDeviceSelfTestMaintenanceRequiredErrorCodes() {
      if (deviceSelfTestMaintenanceRequiredErrorCodes == null) {
         deviceSelfTestMaintenanceRequiredErrorCodes = stringToList(properties.getProperty("device.selftest.maintenance.error.codes",
               "SELF_TEST_FAIL:storageError,SELF_TEST_FAIL:cryptoError"));
      }
      return deviceSelfTestMaintenanceRequiredErrorCodes;
   }

   public int getIncidentRetentionReportMaximumIncidents() {
      return properties.getIntegerProperty("reports.incidentRetention.maximumIncidents", 150);
   }

   public int getIncidentRetentionReportShortPeriodDays() {
      return properties.getIntegerProperty("reports.incidentRetention.period1Days", 7);
   }

   public int getIncidentRetentionReportLongPeriodDays() {
      return properties.getIntegerProperty("reports.incidentRetention.period2Days", 30);
   }

   /**
    * How often the poller for disabling auto-provisioned SSO users runs.
    * Non-positive values count as 1.
    */
   public Duration getPollerFrequencyForDisablingAutoProvisionedUser() {
      final int time = properties.getIntegerProperty("sso.autoprovisioning.disable.poller.frequency", 24);
      return Duration.of(time > 0 ? time : 1, propertyToChronoUnit("sso.autoprovisioning.disable.poller.frequency.units", "H"));
   }

   /**
    * Enable debug logging of the SSO auto-provisioning configuration.
    */
   public boolean getAutoProvisionedUserDebugEnabled() {
      return properties.getProperty("sso.autoprovisioning.configuration.debug", false);
   }

   /**
    * Converts the character value into the corresponding ChronoUnit, days if
    * unknown.
    */
   private ChronoUnit propertyToChronoUnit(final String property, final String defaultValue) {
      return switch(properties.getProperty(property, defaultValue).toUpperCase()) {
      case "D" -> ChronoUnit.DAYS;
      case "H" -> ChronoUnit.HOURS;
      case "M" -> ChronoUnit.MINUTES;
      case "S" -> ChronoUnit.SECONDS;
      default -> ChronoUnit.DAYS;
      };
   }

   /**
    * If it is false, the operator ID will not be displayed on the LCD screen.
    */
   public boolean showV500OperatorIdOnLcd() {
      return properties.getProperty("v500.showOperatorNameOnLcd", true);
   }

   /**
    * Settings for the audio back-channel on live streams, along with the
    * feature switch for the Automatic Gain Control.
    */
   public AlbenexStreamBackChannelSettings getStreamBackChannelSettings() {
      final int txSampleThreshold = properties.getIntegerProperty("live.stream.txSampleThreshold", 4_096);
      final boolean agcEnabled = getTwoWayAudioAgcLocalEnabled();
      final double agcMaxGain = getTwoWayAudioAgcLocalMaxGain();
      return new AlbenexStreamBackChannelSettings(txSampleThreshold, agcEnabled, agcMaxGain);
   }

   /**
    * Enable development of real time streaming protocol (RTSP) client-server
    * interactions. A mode switch for all the changes.
    */
   public boolean isRtspDevMode() {
      return properties.getProperty("dev.rtsp.enabled", false);
   }

   /**
    * Redirects RTSP back channel audio to the line out of the computer running the
    * server. Only in RTSP dev mode.
    */
   public boolean isRtspBackChannelLineOutEnabledForDev() {
      return isRtspDevMode() && properties.getProperty("dev.rtsp.redirect.backchannel.to.line.out", false);
   }

   /**
    * Enable m500e features.
    */
   public boolean isM500EEnabled() {
      return properties.getProperty("m500e.enabled", false);
   }

   /**
    * Whether prototype certificates are supported for m500e devices.
    */
   public boolean isM500EPrototypeCertificateSupported() {
      return properties.getProperty("m500e.prototype.certificate.supported", false);
   }

   /**
    * Whether version 1 of m500 peer assisted recording is selected.
    */
   public boolean isM500PeerAssistedRecordingV1Selected() {
      return properties.getProperty("m500.peer.assisted.recording.v1.selected", false);
   }

   /**
    * Whether hidden m500e features are shown.
    */
   public boolean canSeeM500EHiddenFeatures() {
      return properties.getProperty("m500e.enable.hidden.features", false);
   }

   /**
    * Enable the Grid Worker to send out SMS notifications.
    */
   public boolean getGridWorkerSmsNotificationsEnabled() {
      return properties.getProperty("grid.worker.sms.notifications.enabled", false);
   }

   /**
    * Enable the Grid Worker to send out Email notifications.
    */
   public boolean getGridWorkerEmailNotificationsEnabled() {
      return properties.getProperty("grid.worker.email.notifications.enabled", false);
   }

   /**
    * Enable the Grid Worker to send out HTTP notifications.
    */
   public boolean getGridWorkerHttpNotificationsEnabled() {
      return properties.getProperty("grid.worker.http.notifications.enabled", false);
   }

   /**
    * Enable the local Automatic Gain Control on the server for go-live.
    */
   public boolean getTwoWayAudioAgcLocalEnabled() {
      return properties.getProperty("goLive.agc.localEnabled", true);
   }

   /**
    * Limit on the local AGC max gain level.
    */
   public double getTwoWayAudioAgcLocalMaxGain() {
      return properties.getDoubleProperty("goLive.agc.maxGain", 25.0);
   }

   /**
    * Override for the AGC filter setting.
    */
   public String getTwoWayAudioAgcFilterOverride() {
      return properties.getProperty("goLive.agc.filterOverride");
   }

   /**
    * Enable the Automatic Gain Control on the device itself.
    */
   public boolean getTwoWayAudioDeviceAgcEnabled() {
      return properties.getProperty("golive.agc.deviceEnabled", false);
   }

   /**
    * When server generates the H.264/MP4 files for export, the bits per second
    * value in the metadata section will use the source media.
    */
   public boolean getExportMp4BitrateFromSource() {
      return properties.getProperty("export.mp4Bitrate.useSource", true);
   }

   /**
    * Maximum bitrate in bits per second allowed on the output mp4 file
    * when using the source media to apply the metadata value
    */
   public int getExportMp4BitrateMax() {
      return properties.getIntegerProperty("export.mp4Bitrate.maximum", 13_000_000);
   }

   /*
    * The 'bits per second' bitrate value for playback can be set to the same
    * value present in the source video.
    */
   public boolean getPlaybackBitrateFromSource() {
      return properties.getProperty("playback.bitrate.useSource.enable", false);
   }

   public int getPlaybackBitrateFromSourceMaximum() {
      return properties.getIntegerProperty("playback.bitrate.useSource.maximum", 13_000_000);
   }

   public PlaybackSourceBitrateOptions getPlaybackSourceBitrateOptions() {
      return new PlaybackSourceBitrateOptions(getPlaybackBitrateFromSource(), getPlaybackBitrateFromSourceMaximum());
   }

   /**
    * Enable verbose logging of the codec stack. On by default in the development
    * tree.
    */
   public boolean isCodecVerboseLoggingEnabled() {
      return properties.getProperty("playback.verbose.logging", OsUtil.RUNNING_IN_DEV_TREE);
   }

   /**
    * If the VMA CA creation and issuing of certificates is driven by CVM rather
    * than by PSS. The default will be CVM driven.
    */
   public boolean isVmaCaDrivenByCvm() {
      return properties.getProperty("vma.cvmIssuesCerts", true);
   }

   /**
    * Enable throttling of login page access.
    */
   public boolean isLoginPageAccessThrottled() {
      return properties.getProperty("login.page.access.throttled", true);
   }

   /**
    * Specify the maximum no of requests per second allowed to the login page.
    */
   public int getLoginPageThrottleMaxRequestsPerSec() {
      return properties.getIntegerProperty("login.page.throttle.max.requests.per.sec", 3);
   }

   /**
    * Specify the number of ms to delay the response to each request if the allowed
    * rate is being exceeded.
    */
   public int getLoginPageThrottleDelayResponseMs() {
      return properties.getIntegerProperty("login.page.throttle.delay.response.ms", 1_000);
   }

   /**
    * Specify IP addresses to whitelist for login page throttling.
    */
   public String getLoginPageThrottleIpWhitelist() {
      return properties.getProperty("login.page.throttle.ip.whitelist", "");
   }
   
   /**
    * Specify the cache entry Time to Live (in milliseconds) for failed login attempts, for login page throttling.
    */
   public int getLoginPageFailedLoginCacheTtlMs() {
      return properties.getIntegerProperty("login.page.failedLogin.cache.ttl.ms", getLoginPageThrottleDelayResponseMs());
   }

   /**
    * Enable the sending of metrics and traces to OpenTelemetry.
    */
   public boolean isOpenTelemetryEnabled() {
      return properties.getProperty("telemetry.otel", false);
   }
   /**
    * Enable the sending of feature metrics to Micrometer.
    */
   public boolean isMicrometerMetricsFeatureEnabled() {
      return properties.getProperty("telemetry.micrometer.metrics.feature", false);
   }

   /**
    * Enable the sending of custom metrics to Micrometer.
    */
   public boolean isMicrometerCustomMetricsEnabled() {
      return properties.getProperty("telemetry.micrometer.metrics.custom", false);
   }

   /**
    * Enable assignment request tracing
    */
   public boolean isDeviceAssignmentTracingEnabled() {
      return properties.getProperty("telemetry.assignment.tracing.enabled", false);
   }

   /**
    * Enable the concurrent site processor for vds.
    */
   public boolean isVdsSiteConcurrentProcessorEnabled() {
      return properties.getProperty("vds.site.concurrent.processor.enabled", false);
   }

   public int getVdsSiteConcurrentProcessorSiteInteractionThreadCount() {
      return properties.getIntegerProperty("vds.site.concurrent.processor.site.interaction.thread.count", 5);
   }

   public int getVdsSiteConcurrentProcessorPostProcessingThreadCount() {
      return properties.getIntegerProperty("vds.site.concurrent.processor.post.processing.thread.count", 5);
   }

   /**
    * Enables Pss4Wireless docking.
    */
   public boolean isPss4WirelessDockingEnabled() {
      return properties.getProperty("pss4wireless.docking", true);
   }

   /**
    * Which hashing algorithm to use for calculating the checksum of a download
    * archive.
    */
   public String getDownloadChecksumHashingAlgorithm() {
      return properties.getProperty("download.checksum.algorithm", "SHA-256");
   }

   /**
    * The amount of time to keep the checksum record of any downloads before it is
    * deleted.
    */
   public int getDownloadChecksumRetentionSeconds() {
      return properties.getIntegerProperty("download.checksum.retention.seconds", 24 * 60 * 60);
   }

   public int getDownloadChecksumDeletionTaskIntervalSeconds() {
      return properties.getIntegerProperty("download.checksum.scavenge.interval.seconds", 60 * 60);
   }

   /**
    * The amount of time to keep system events before they are deleted, 90 days
    * by default.
    */
   public int getSystemEventRetentionSeconds() {
      return properties.getIntegerProperty("system.events.retention.seconds", 60 * 60 * 24 * 90);
   }

   public int getSystemEventDeletionTaskIntervalSeconds() {
      return properties.getIntegerProperty("system.events.scavenge.interval.seconds", 60 * 60);
   }

   /**
    * Log each request to the MSI portal.
    */
   public boolean getMsiPortalRequestDebugEnabled() {
      return properties.getProperty("msi.portal.request.debug", false);
   }

   /**
    * Maximum number of threads for the audit log subscription to run concurrently
    */
   public int getAuditLogSubscriptionMaximumConcurrent() {
      return properties.getIntegerProperty("feed.subscription.auditLogMaximumConcurrent", 4);
   }

   /**
    * Enable the use of Source Video Dimension, instead of video screen size, in
    * the canvas player.
    */
   public boolean isCanvasPlayerUseSourceDimension() {
      return properties.getProperty("playback.canvas.useSourceDimension", true);
   }

   public boolean getFirmwareUpgradeCompatibilityCheckEnabled() {
      return properties.getProperty("firmware.upgrade.compatibility.check", true);
   }

   /**
    * If a private remote IP connection request will not be required to present a
    * client certificate.
    */
   public boolean isVmaPrivateConnectionsExempt() {
      return properties.getProperty("vma.security.privateConnectionsExempt", true);
   }

   /**
    * The maximum concurrent threads the external agent action executor will run.
    */
   public int getExternalAgentActionExecutorMaximumConcurrent() {
      return properties.getIntegerProperty("external.agent.actionExecutorMaximumConcurrent", 0);
   }

   /**
    * If the check of the category for a custom field edit operation should be
    * disabled, for development.
    */
   public boolean isDisableCustomFieldCategoryCheckForDevelopment() {
      return properties.getProperty("autodeletion.dev.noExceptionsForFieldEditErrorCase", false);
   }

   /**
    * Show the default privacy policy on the log in page.
    */
   @DontLog
   public boolean isShowLoginDefaultPrivacyPolicy() {
      return properties.getProperty("login.showDefaultPrivacyPolicy", true);
   }

   public int getUsersCacheSize() {
      return properties.getIntegerProperty("users.unsupervisedCache.size", 2);
   }

   public int getSupervisedUsersCacheSize() {
      return properties.getIntegerProperty("users.supervisedCache.size", 1);
   }

   public int getUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.unsupervisedCache.expiryMins", 60);
   }

   public int getSupervisedUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.supervisedCache.expiryMins", 60);
   }

   public int getOperatorUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.operatorsCache.expiryMins", 60);
   }

   public int getAllUsersCacheExpiryLengthMinutes() {
      return properties.getIntegerProperty("users.allCache.expiryMins", 60);
   }

   /**
    * Forces the estate server authentication cache for Mobile App certificates on.
    */
   public boolean isEstateServerAuthCachingForceOn() {
      return properties.getProperty("mobileApp.estateAuthCache.forceOn", false);
   }

   public boolean isEstateServerAuthCachingForceOff() {
      return properties.getProperty("mobileApp.estateAuthCache.forceOff", false);
   }

   public int getEstateAuthCacheDbBatchSize() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.dbBatchSize", 500);
   }

   public int getEstateAuthCacheDecryptBatchSize() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchSize", 10);
   }

   public int getEstateAuthCacheDecryptBatchWaitSeconds() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchWaitSeconds", 5);
   }

   public int getEstateAuthCacheDecryptBatchTimeoutSeconds() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.decryptBatchTimeoutSeconds", 120);
   }

   public int getEstateAuthCacheThreads() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.threads", 5);
   }

   public long getEstateAuthCacheExpiryMinutes() {
      // 10,080 minutes is 1 week
      return properties.getLongProperty("mobileApp.estateAuthCache.expiryMinutes", 10_080L);
   }

   public Integer getEstateAuthCacheMaxSize() {
      return properties.getIntegerProperty("mobileApp.estateAuthCache.maximumSize", null);
   }

   /**
    * Whether operator names are 'looked ahead' in the database.
    */
   public boolean getOperatorNamesLookaheadEnabled() {
      return properties.getProperty("operator.names.lookahead.enabled", true);
   }

   /**
    * Maximum number of users per prefix in an operator name lookahead.
    */
   public int getOperatorNamesLookaheadMaxPerPrefix() {
      return properties.getIntegerProperty("operator.names.lookahead.max.per.prefix", 500);
   }

   public int getOperatorNamesLookaheadMaxPerQuery() {
      return properties.getIntegerProperty("operator.names.lookahead.max.per.query", 5);
   }

   private TranscriptionInitSettings transcriptionInitSettings;

   public TranscriptionInitSettings getTranscriptionSettings() {
      if (transcriptionInitSettings == null) {
         transcriptionInitSettings = new TranscriptionInitSettings(properties);
      }
      return transcriptionInitSettings;
   }

   /* field for image analysis */
   private ImageAnalysisInitSettings imageAnalysisInitSettings;

   public ImageAnalysisInitSettings getImageAnalysisInitSettings() {
      if (imageAnalysisInitSettings == null) {
         imageAnalysisInitSettings = new ImageAnalysisInitSettings(properties);
      }
      return imageAnalysisInitSettings;
   }

   /**
    * If the SAML preview is enabled.
    */
   public boolean isSamlPreviewEnabled() {
      return properties.getProperty("preview.sso.saml", true);
   }

   /**
    * The timeout in seconds of the SAML HTTP client.
    */
   public int getSamlHttpClientTimeoutSeconds() {
      return properties.getIntegerProperty("sso.saml.http.client.timeoutSeconds", 20);
   }

   /**
    * Maximum length of time for session lifetimes for SAML authentications.
    */
   public int getSamlMaximumAuthenticationLifetimeSeconds() {
      return properties.getIntegerProperty("sso.saml.maximumAuthenticationLifetimeSeconds", 28800);
   }

   /**
    * If the security token is enabled.
    */
   public boolean isSecurityTokenEnabled() {
      return properties.getProperty("securityToken.enabled", false);
   }

   /**
    * If the deprecated health check script is enabled.
    */
   @DontLog
   public boolean isHealthCheckScriptEnabled() {
      return properties.getProperty("deprecated.healthCheckScript.enabled", false);
   }

   /**
    * Allows the MobileApp CA to be used for agent authentication.
    */
   public boolean isAllowMobileAppCaForAgentAuth() {
      return properties.getProperty("mutual.auth.allowMobileAppCa", true);
   }

   /**
    * If remote docks should be included when searching for devices.
    */
   public boolean isSearchingIncludingRemoteDocksEnabled() {
      return properties.getProperty("docksSearch.includeRemotes", false);
   }

   public boolean isWirelessOffloadImagesOnly() {
      return properties.getProperty("wireless.offload.images.only", false);
   }
}
