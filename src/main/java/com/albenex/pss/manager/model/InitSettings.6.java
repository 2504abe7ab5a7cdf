package com.albenex.pss.manager.model;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.StringUtil;
import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import org.eclipse.jetty.http.HttpCookie;

public class InitSettings implements Serializable {

    private InitSettingsConfig properties = new InitSettingsConfig();
    private static final List<String> defaultHiddenReports;

    public boolean useFakeIo() {
        return properties.getProperty("ivr.fakeio", false);
    }

    public String getCcVaultDeviceSecret() {
        return properties.getProperty("ccvault.device.secret", "DEVICE");
    }

    public String getCcVaultBurninRegex() {
        return properties.getProperty("ccvault.burnin.regex", "(.+) [0-9]{7} (.*)");
    }

    public boolean getReportVisibility(String initSettingsName) {
        return getReportVisibilty().getOrDefault(initSettingsName, !InitSettings.defaultHiddenReports.contains(initSettingsName));
    }

    public int getVideoEdgeNvrDeletionDays() {
        return properties.getIntegerProperty("video.edge.nvr.deletion.days", 7);
    }

    public boolean getVideoLoadSavedSearch() {
        return properties.getProperty("video.loadSaveSearch", false);
    }

    public int getDeviceUndockPermanentMinimumTripLengthMins() {
        return properties.getIntegerProperty("device.undock.permanent.minimum.trip.length", 10);
    }

    /**
     * The minimum length of V700 trips, in minutes.
     */
    public int getV700MinimumTripLengthMins() {
        return properties.getIntegerProperty("v700.minimum.trip.length", 5);
    }

    public boolean showDeviceFieldTripReportQueryStatsInLogs() {
        return properties.getProperty("reports.deviceFieldTripReport.showQueryStatsInLogs", false);
    }

    public int getMaxDisconnectedSkipDownloadTimeSecs() {
        return properties.getIntegerProperty("download.maxSkipDownloadTimeSecs", 300);
    }

    public int getMaxDisconnectedSkipDownloadSize() {
        return properties.getIntegerProperty("download.maxSkipDownloadSize", 1000000);
    }

    public String getAnonAccessAuditUser() {
        return properties.getProperty("anon.access.audit.user", "anon.access@anon.access");
    }

    public OAuth2UserLoginOption getOAuth2UserLoginOption() {
        return OAuth2UserLoginOption.map(properties.getProperty("sso.oauth2.user.login.option", "default"));
    }

    public OAuth2UserLoginOption getSamlUserLoginOption() {
        return OAuth2UserLoginOption.map(properties.getProperty("sso.saml.user.login.option", "default"));
    }

    public String getSsoAttributeExtractionRegex() {
        return properties.getProperty("sso.supervisor.attr.extract.regex", "(\\w+)\\z");
    }

    public String getSsoOperatorMatchingLike() {
        return properties.getProperty("sso.supervisor.operator.sql.like", "%{0}");
    }

    public String getSsoDataAttribute() {
        return properties.getProperty("sso.supervisor.data.attribute", "extensionAttribute1");
    }

    public String getSsoApiQueryGroupAttributeList() {
        return properties.getProperty("sso.api.query.group.attribute.list", "id,displayName");
    }

    public String getSsoApiQueryUserAttributeList() {
        return properties.getProperty("sso.api.query.user.attribute.list", "id,onPremisesExtensionAttributes");
    }

    public boolean getOauth2AzurePromptEnabled() {
        return properties.getProperty("sso.oauth2.azure.prompt.enabled", false);
    }

    public int getCCVaultUploadMaxConcurrentChunks() {
        return properties.getIntegerProperty("ccvault.upload.max.chunks", 3);
    }

    public boolean getCleanupFileSpaceTestFilesOnStartup() {
        return properties.getProperty("storage.cleanupTestFilesOnStartup", true);
    }

    // Duration before automatic EstateAuth CA Certificate replacement
    public Duration getEstateAuthCaCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.caCreationIntervalDays", defaultVal, 0);
    }

    // Additional gestation time for a new EstateAuth CA Certificate
    public Duration getEstateAuthCaCertAdditionalGestationTime() {
        return properties.getDurationDaysProperty("estateAuthCert.caExtraGestationDays", Duration.ofDays(7), 0);
    }

    // Duration before automatic Mobile EstateAuth Certificate replacement
    public Duration getEstateAuthMobileCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.mobileCreationIntervalDays", defaultVal, 1);
    }

    // Duration before automatic Device EstateAuth Certificate replacement
    public Duration getEstateAuthDeviceCertCreationInterval(Duration defaultVal) {
        return properties.getDurationDaysProperty("estateAuthCert.deviceCreationIntervalDays", defaultVal, 1);
    }

    public Duration getCompanionAppConfigExpiryInterval() {
        return properties.getDurationDaysProperty("companionApp.configExpiryDays", Duration.ofDays(7), 0);
    }

    public Duration getCompanionAppDeviceConfigUpdateInterval() {
        return properties.getDurationDaysProperty("companionApp.deviceConfigUpdateDays", Duration.ofDays(1), 0);
    }

    public boolean getCompanionAppShowIframesOnly() {
        return properties.getProperty("companionApp.iframesOnly", false);
    }

    public boolean getWadlEnable() {
        return properties.getProperty("wadl.enable", false);
    }

    public int getExportUploadAdditionRunners() {
        return properties.getIntegerProperty("export.upload.additional.runners", 2);
    }

    public int getEvidenceExportUploadRunners() {
        return properties.getIntegerProperty("evidence.export.upload.runners", 2);
    }

    public int getEvidenceExportPriorityPollingDelaySecs() {
        return properties.getIntegerProperty("evidence.export.priority.polling.delay", 30);
    }

    public boolean getDebugCCRequests() {
        return properties.getProperty("commandcentral.request.debug", false);
    }

    public int getBoxTokenRefreshMinutes() {
        return properties.getIntegerProperty("box.token.refresh.minutes", 50);
    }

    /**
     * The field mapped to the case number.
     * @return name of the field or null
     */
    public String getCCVaultMappedCaseNumberField() {
        return properties.getProperty("ccvault.mapped.case.number.field", null);
    }

    public String getCCVaultMappedCaseNumberFieldDisplayName() {
        return properties.getProperty("ccvault.mapped.case.number.field.display.name", "Case Numbers");
    }

    /**
     * Delay before media fields are resynced.
     * @return Period of delay in seconds
     */
    public int getCCVaultMediaFieldResyncSecs() {
        return properties.getIntegerProperty("ccvault.media.field.resync.secs", 300);
    }

    /**
     * The default annotation text that will be used for a bookmark.
     * @return the value
     */
    public String getCCVaultDefaultBookmarkAnnotationText() {
        return properties.getProperty("ccvault.default.bookmark.annotation.text", "Annotation created by device");
    }

    public String getUserBleMacPrefix() {
        return properties.getProperty("user.ble.mac.prefix", "02");
    }

    public String getUserBluetoothMacPrefix() {
        return properties.getProperty("user.bluetooth.mac.prefix", "04");
    }

    public int getFfmpegHangTimeoutSecs() {
        return properties.getIntegerProperty("ffmpeg.hang.timeout", 120);
    }

    public boolean getLimitDeviceLocationLogging() {
        return properties.getProperty("device.log.location.limit", true);
    }

    public int getDeviceLocationRelogIntervalSecs() {
        return properties.getIntegerProperty("device.log.location.relogSecs", 120);
    }

    public int getDeviceLocationLogFlushIntervalSecs() {
        return properties.getIntegerProperty("device.log.location.flushSecs", 180);
    }

    public int getDeviceLocationFlushCheckSecs() {
        return properties.getIntegerProperty("device.log.location.flushCheckSecs", 10);
    }

    public boolean getLimitDeviceUpgradeLogging() {
        return properties.getProperty("device.log.upgrade.limit", true);
    }

    // default is 6 hours
    public int getTvmEventMaxAgeSeconds() {
        return properties.getIntegerProperty("tvm.event.maxAgeSeconds", 60 * 60 * 6);
    }

    public boolean getTvmListShowLiveView() {
        return properties.getProperty("tvm.list.showLiveView", true);
    }

    public boolean getShowTvmPreviewPanel() {
        return properties.getProperty("tvm.preview.show", true);
    }

    // Empty or "true" gives STRICT; any other value that is not a SameSite name gives null
    public HttpCookie.SameSite getWebHttpSameSiteCookies() {
        String samesite = properties.getProperty("web.http.cookies.samesite", null);
        HttpCookie.SameSite result;
        if (StringUtil.isEmpty(samesite)) {
            result = HttpCookie.SameSite.STRICT;
        } else {
            try {
                result = HttpCookie.SameSite.valueOf(samesite.toUpperCase(Locale.ROOT));
            } catch (Throwable t) {
                if (Boolean.parseBoolean(samesite)) {
                    result = HttpCookie.SameSite.STRICT;
                } else {
                    result = null;
                }
            }
        }
        return result;
    }

    public long getDownloadBatchMinWorkTimeMs() {
        return properties.getIntegerProperty("download.minDeviceWorkTimeMs", 10000);
    }

    public boolean getUpdateDownloadSpeedOnCapacityChange() {
        return properties.getProperty("download.updateSpeedOnCapacityChange", false);
    }

    /**
     * Delay after queueing before the Download Speed is updated.
     * @return duration (in milliseconds) to wait before updating the speed
     */
    public long getSpeedUpdateDebounceDelayMs() {
        return properties.getIntegerProperty("download.speedUpdateDebounceDelayMs", 0);
    }

    public int getSiteSyncConcurrentCount() {
        return properties.getIntegerProperty("site.sync.concurrent.count", 3);
    }

    public int getSiteSyncTimeout() {
        return properties.getIntegerProperty("site.sync.wait.seconds", 3);
    }

    public int getSiteSyncMaxQueue() {
        return properties.getIntegerProperty("site.sync.max.attempts", 10);
    }

    public boolean isSiteSyncThrottleEnabled() {
        return properties.getProperty("site.sync.access.throttle.enabled", false);
    }

    public int getSiteSyncThrottleMaxRequestsPerSec() {
        return properties.getIntegerProperty("site.sync.throttle.max.requests.per.sec", 2);
    }

    public int getSiteSyncThrottleDelayResponseMs() {
        return properties.getIntegerProperty("site.sync.throttle.delay.response.ms", 5000);
    }

    public int getSiteLoginConcurrentCount() {
        return properties.getIntegerProperty("site.login.concurrent.count", 3);
    }

    public int getSiteLoginTimeout() {
        return properties.getIntegerProperty("site.login.wait.seconds", 3);
    }

    public int getSiteLoginMaxQueue() {
        return properties.getIntegerProperty("site.login.max.attempts", 10);
    }

    public boolean isSiteLoginThrottleEnabled() {
        return properties.getProperty("site.login.access.throttle.enabled", false);
    }


    public int getSiteLoginThrottleMaxRequestsPerSec() {
        return properties.getIntegerProperty("site.login.throttle.max.requests.per.sec", 2);
    }

    public int getSiteLoginThrottleDelayResponseMs() {
        return properties.getIntegerProperty("site.login.throttle.delay.response.ms", 5000);
    }

    public int getOnvifMediaPortMaxRequests() {
        return properties.getIntegerProperty("onvif.media.port.max.requests", 8);
    }

    public boolean getOnvifUseEndpointProperties() {
        return properties.getProperty("onvif.use.endpoint.properties", false);
    }

    public boolean getOnvifUseMedia2() {
        return properties.getProperty("onvif.use.media2", false);
    }

    public boolean getOnvifMediaUseOperatorProfiles() {
        return properties.getProperty("onvif.media.use.operator.profiles", false);
    }

    public int getOnvifMediaMaxOperatorProfiles() {
        return properties.getIntegerProperty("onvif.media.max.operator.profiles", 1000);
    }

    public boolean getOnvifMediaUseDeviceProfiles() {
        return properties.getProperty("onvif.media.use.device.profiles", false);
    }

    public int getOnvifMediaMaxDeviceProfiles() {
        return properties.getIntegerProperty("onvif.media.max.device.profiles", 1000);
    }

    public int getAntivirusOpswatSimultaneousScans() {
        return properties.getIntegerProperty("antivirus.opswat.simultaneous.scans", 5);
    }

    public String getDefaultOpswatApiUrl() {
        return properties.getProperty("antivirus.opswat.default.url", "https://api.metadefender.com/v4/");
    }

    public int getMaxMp4MovAtomSize(int defaultSize) {
        return properties.getIntegerProperty("mp4.maxMovAtomSize", defaultSize);
    }

    public int getMaxMp4IndexEntries(int defaultMax) {
        return properties.getIntegerProperty("mp4.maxIndexSize", defaultMax);
    }

    public int getConfigCommandAckDelayMs() {
        return this.properties.getIntegerProperty("device.agent.configCommandAckDelayMs", 0);
    }

    public boolean getExpectConnectivityOnChargerEnabled() {
        return properties.getProperty("enableExpectConnectivityOnCharger", false);
    }

    public boolean getMediaServerRateLimitEnabled() {
        return properties.getProperty("mediaserver.rate.limit.enabled", true);
    }

    public int getMediaServerRateLimitThumbs() {
        return properties.getIntegerProperty("mediaserver.rate.limit.thumbs", 200);
    }

    public int getMediaServerRateLimitPlayback() {
        return properties.getIntegerProperty("mediaserver.rate.limit.playback", 40);
    }

    public boolean isSafeStartupMode() {
        return properties.getProperty("safe.startup", false);
    }


    public boolean getIrisEnabled() {
        return properties.getProperty("iris.enabled", false);
    }

    public String getIrisApiEndpoint() {
        return properties.getProperty("iris.api.endpoint", null);
    }

    public String getIrisLoginUsername() {
        return properties.getProperty("iris.login.username", null);
    }

    public String getIrisLoginPassword() {
        return properties.getProperty("iris.login.password", null);
    }

    public String getIrisLoginDomain() {
        return properties.getProperty("iris.login.domain", null);
    }

    public int getIrisTokenRefreshMins() {
        return properties.getIntegerProperty("iris.token.refresh.mins", 240);
    }

    public int getIrisLocationMinUpdateSecs() {
        return properties.getIntegerProperty("iris.location.min.update.secs", 5);
    }

    /**
     * @return uptime in seconds
     */
    public long getRestartBecauseOfMemoryUptimeSeconds() {
        return properties.getLongProperty("restart.outofmemory.uptime", 600L);
    }

    /**
     * Thread name parts whose out of memory errors are ignored.
     * @return thread name parts to ignore
     */
    public String getRestartBecauseOutOfMemoryThreadNameExceptions() {
        return properties.getProperty("restart.outofmemory.ignorethreads", "report");
    }

    public boolean getShowWebHelp() {
        return properties.getProperty("web.help.show", true);
    }

    public boolean getRunImportTasksOnCoreWhenWorkersAvailable() {
        return properties.getPropertyWithFallbackKey("import.useCoreWhenWorkersAvailable", "import.useMasterWhenWorkersAvailable", false);
    }

    /**
     * The number of task runners that process the import probe tasks.
     * @return the number of threads
     */
    public int getImportProbeTaskRunnerCount() {
        return properties.getIntegerProperty("import.probe.runners", 2);
    }

    /**
     * The number of task runners that process the import pipe tasks.
     * @return the number of threads
     */
    public int getImportPipeTaskRunnerCount() {
        return properties.getIntegerProperty("import.pipe.runners", 1);
    }

    /**
     * @return the maximum number of concurrent imports that this manager can handle
     */
    public int getMaxConcurrentImports() {
        return properties.getIntegerProperty("import.max.concurrent", 6);
    }

    public String getTrustStoreType(String defaultTrustStoreType) {
        return properties.getProperty("ssl.trustStoreType", defaultTrustStoreType, false);
    }

    public String getTrustStore() {
        return properties.getProperty("ssl.trustStore");
    }

    public String getTrustStorePassword() {
        return properties.getProperty("ssl.trustStorePassword");
    }

    /**
     * Get whether to ignore certificate revocation list exceptions.
     * @return true to ignore
     */
    public boolean isCrlSoftFailEnabled() {
        return properties.getProperty("web.ssl.crl.softfail", false);
    }

    /**
     * Get the max time to allow continuous failures prior to giving up.
     * @return the time
     */
    public long getMaxTimeBetweenFailures() {
        return properties.getLongProperty("web.ssl.crl.softfail.maxtime", 0);
    }

    /**
     * Minimum length of validity for the Footage Signing CA certificate
     * @return number of days
     */
    public int getFootageSigningCaMinimumCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.vmca.min", 7);
    }

    /**
     * Length of validity for the Footage Signing CA certificate
     * @return number of days
     */
    public int getFootageSigningCaCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.vmca.expiry", 5475);
    }

    /**
     * Length of validity for the Device Footage Signing certificate
     * @return number of days
     */
    public int getDeviceFootageSigningCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.devicesigning.expiry", 5475);
    }

    /**
     * Get length of validity for intermediary site Certificate Authorities.
     * @return number of days
     */
    public int getSiteFootageSigningCaCertificateLengthDays() {
        return properties.getIntegerProperty("certificate.siteca.expiry", 5475);
    }

    public int getApiKeyLoginAuditWaitSecs() {
        return properties.getIntegerProperty("api.key.login.audit.wait", 300);
    }

    public boolean getApiKeyWithBasicAuthEnabled() {
        return properties.getProperty("api.key.basic.auth", false);
    }

    public boolean getFileCopyVerifyObjectStorageEnabled() {
        return properties.getProperty("file.copy.verify.object.storage", false);
    }

    public boolean getFileCopyVerifyNonSSLEnabled() {
        return properties.getProperty("file.copy.verify.non.ssl", true);
    }

    public boolean getFileCopyVerifyBlockStorageEnabled() {
        return properties.getProperty("file.copy.verify.block.storage", true);
    }

    public long getAzureUploadMaxSingleFileSize() {
        return properties.getLongProperty("azure.upload.max.single.file.size", 100);
    }

    public long getAzureUploadBlockSize() {
        return properties.getLongProperty("azure.upload.block.size", 12);
    }

    public int getAzureUploadMaxConcurrency() {
        return properties.getIntegerProperty("azure.upload.max.concurrency", 48);
    }

    public int getFrameReadTimeoutSeconds() {
        return properties.getIntegerProperty("video.playback.frame.read.timeout", 1800);
    }

    public String getManagementHighLevelSummaryReportAgentRoleName() {
        return properties.getProperty("report.management.high.level.summary.role.name", "Utilisateur");
    }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldName() {
        return properties.getProperty("report.management.high.level.summary.incident.field.name", "Why_Does_Gest_want_to_extract");
    }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueLegal() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.legal", "%jud%");
    }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueAdmin() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.admin", "%admin%");
    }
    public String getManagementHighLevelSummaryReportIncidentCustomFieldValueEducation() {
        return properties.getProperty("report.management.high.level.summary.incident.field.value.education", "%p\u00e9dagog%");
    }

    public int getManagementHighLevelSummaryReportDaysInAMonth(){
        return properties.getIntegerProperty("report.management.high.level.summary.month.days", 30);
    }

    public boolean isSandboxingEnabled() {
        return properties.getProperty("sandbox.enabled", true);
    }

    public boolean isSandboxOverrideEnabled() {
        return properties.getProperty("sandbox.override.enabled", false);
    }

    public String getSandboxBaseContainerDeployDir() {
        return properties.getProperty("sandbox.container.deploy.dir", "/var/pss/pssd/containers");
    }

    public String getSandboxContainerRootSource() {
        // Where the extracted root image will be
        return properties.getProperty("sandbox.container.root.source", "/");
    }

    public String getSandboxToolsUsrDir() {
        // Root that contains pss tools
        return properties.getProperty("sandbox.tools.usr.dir", "/opt/pss/usr");
    }

    public String getSandboxScriptsDir() {
        // script location inside /usr
        return properties.getProperty("sandbox.scripts.dir", "/opt/pss/usr/share/sandbox-scripts");
    }

    public boolean isSandboxBWrapEnabled() {
        return properties.getProperty("sandbox.bwrap.enabled", OsUtil.isBubblewrapAvailable());
    }

    public String getM500VttBurninFormat() {
        return properties.getProperty("m500.burnin.format", "");
    }

    public String getM500EVttBurninFormat() {
        return properties.getProperty("m500e.burnin.format", "");
    }

    public String getV700VttBurninFormat() {
        return properties.getProperty("v700.burnin.format", "");
    }

    public String getSvxVttBurninFormat() {
        return properties.getProperty("svx.burnin.format", "");
    }

    public int getBleAdvertisementDurationMs() {
        return properties.getIntegerProperty("device.ble.advertiseDurationMs", 120000);
    }

    public boolean simulatedMetadataUploadDelayEnabled() {
        return properties.getProperty("simulated.metadata.upload.delay.enabled", false);
    }

    public boolean getStartBoundaryService() {
        return properties.getProperty("boundary.service.start", true);
    }

    public String getBoundaryServiceInternalListenAddress() {
        return properties.getProperty("boundary.service.internal.listen.address", "127.0.0.1");
    }

    public int getBoundaryServiceInternalListenPort() {
        return properties.getIntegerProperty("boundary.service.internal.listen.port", 9098);
    }

    public int getBoundaryServiceRestartTimeSeconds() {
        return properties.getIntegerProperty("boundary.service.restart.seconds", 60);
    }

    public boolean isBoundaryServiceConfigurationDownloadEnabled() {
        return properties.getProperty("boundary.service.configuration.download.enabled", true);
    }

    public boolean isBoundaryServiceFirmwareUpgradeEnabled() {
        return properties.getProperty("boundary.service.firmware.upgrade.enabled", true);
    }

    public boolean isBoundaryServiceTestMode() {
        return properties.getProperty("boundary.service.test.mode", false);
    }

    public boolean isBoundaryServiceSslRequired() {
        return properties.getProperty("boundary.service.ssl.required", true);
    }

    public boolean isBoundaryServiceAgentVerifyServerCerts(){
        return properties.getProperty("boundary.service.agent.verifyServerCert", false);
    }

    /**
     * Keepalive timeout for clients waiting for websocket messages over the boundary service.
     * @return the timeout
     */
    public int getBoundaryServiceWebsocketKeepaliveTimeout() {
        return properties.getIntegerProperty("boundary.service.websocket.keepalive.timeout", -1);
    }
}
