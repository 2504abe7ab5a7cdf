package com.albenex.pss.manager.model;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.webserver.api.dto.AcsConnectorPolicy;
import com.google.common.base.Enums;
import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class InitSettings implements Serializable {

    public final static TimeUnit DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT = TimeUnit.SECONDS;

    private InitSettingsConfig properties = new InitSettingsConfig();

    public int getBoundaryServiceEmapiKeepaliveTimeoutDefault() {
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.default", 60);
    }

    public int getBoundaryServiceEmapiKeepaliveTimeoutCheckout() {
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.checkout", 15);
    }

    public int getBoundaryServiceEmapiKeepaliveTimeoutVehicle() {
        return properties.getIntegerProperty("boundary.service.emapi.keepalive.timeout.vehicle", 60);
    }

    public boolean getBoundaryServiceMapV300ToV700() {
        return properties.getProperty("boundary.service.mapV300ToV700", false);
    }

    public boolean isBoundaryServiceAgencyIdEnforced() {
        return properties.getProperty("boundary.service.enforceAgencyId", true);
    }

    public String getBoundaryServiceLogLevel() {
        return properties.getProperty("boundary.service.logLevel", "");
    }

    public String getBoundaryServiceCertificateForwardingHeader() {
        return properties.getProperty("boundary.service.certificateForwarding.header", null);
    }

    public boolean isBoundaryServiceLogRequestHeadersRequired() {
        return properties.getProperty("boundary.service.logRequestHeaders", false);
    }

    public boolean isBoundaryServiceWgAppConnectionsEnabled() {
        return properties.getProperty("boundary.service.wgapp.connections", false);
    }

    public boolean isJsonLoggingEnabled() {
        return properties.getProperty("logging.output.json", false);
    }

    public boolean useSiteProxyRapidResponseMode() {
        return properties.getProperty("site.proxy.rapid.response", true);
    }

    public int getFipsThreadPoolSize() {
        return properties.getIntegerProperty("fips.thread.pool.size", 200);
    }

    public int getFipsWebSocketIdleTimeoutMs() {
        return properties.getIntegerProperty("fips.ws.idle.timeout.ms", 90000);
    }

    public int getFipsWebSocketStartStopTimeoutMs() {
        return properties.getIntegerProperty("fips.ws.timeout.ms", 10000);
    }

    public long getFipsHttpTimeoutMs() {
        return properties.getLongProperty("fips.http.timeout.ms", 0L);
    }

    public int getFipsHttpConnectorIdleTimeoutMs() {
        return properties.getIntegerProperty("fips.http.connector.idle.timeout.ms", 90000);
    }

    public int getFipsIdleHttpTimeoutMs() {
        return properties.getIntegerProperty("fips.http.idle.timeout.ms", 90000);
    }

    public int getFipsMaxTextMessageSize() {
        return properties.getIntegerProperty("fips.ws.max.text.message.size", 10_000_000);
    }

    public int getFipsMaxBinaryMessageSize() {
        return properties.getIntegerProperty("fips.ws.max.binary.message.size", 8_000_000);
    }

    public int getFipsInboundMaxConnections() {
        return properties.getIntegerProperty("fips.ws.max.inbound.connections", 2000);
    }

    public int getFipsOutboundMaxConnections() {
        return properties.getIntegerProperty("fips.ws.max.outbound.connections", 10);
    }

    public int getVdsClientMaxConnections() {
        return properties.getIntegerProperty("vds.client.max.connections", 6);
    }

    public int getVdsClientMaxThreads() {
        return properties.getIntegerProperty("vds.client.max.threads", 5);
    }

    public int getVdsClientMaxSelectors() {
        return properties.getIntegerProperty("vds.client.max.selectors", 1);
    }

    public int getVdsClientMaxResponseLength() {
        return properties.getIntegerProperty("vds.client.max.responseLength", 20 * 1024 * 1024);
    }

    public int getCrsImportProgressServiceDelay() {
        return properties.getIntegerProperty("crs.import.progress.service.delay", 1);
    }

    public int getCrsImportProgressServicePeriod() {
        return properties.getIntegerProperty("crs.import.progress.service.period", 5);
    }

    public TimeUnit getCrsImportProgressServiceTimeUnit() {
        return properties.getTimeUnitProperty(
                "crs.import.progress.service.timeunit",
                DEFAULT_CRS_IMPORT_PROGRESS_SERVICE_TIMEUNIT
        );
    }

    public int getCrsImportProgressCleanUpTimeInMinutes() {
        return properties.getIntegerProperty("crs.import.progress.cleanup.time.minutes", 30);
    }

    public int getExportRecordingCleanupDays() {
        return properties.getIntegerProperty("export.recording.cleanup.days", 30);
    }

    public boolean isCleanUpExportJobRecords() {
        return properties.getProperty("export.job.cleanup", false);
    }

    public int getCRSMaxConcurrentImports() {
        return properties.getIntegerProperty("crs.import.threshold", getMaxConcurrentImports());
    }

    public int getCRSMaxDownloads() {
        return properties.getIntegerProperty("crs.download.threshold", getCRSMaxConcurrentImports() * 2);
    }

    public boolean getCRSDisableThirdPartyFlagUpdate() {
        return properties.getProperty("crs.disable.third.party.flag.update", false);
    }

    public String getFipsJavaMemoryWithUnit() {
        return properties.getProperty("fips.java.memory.with.unit", "2G");
    }

    public boolean getAllowUnknownVehicles() {
        return properties.getProperty("vehicles.allow.unknown", false);
    }

    public String getUnknownVehicleOperator() {
        return properties.getProperty("vehicles.unknown.operator", "Vehicle Operator");
    }

    public int getVehicleGpsFixMinimumTimeBetweenSamplesMs() {
        return properties.getIntegerProperty("vehicles.gps.fix.minimum.time", 3000);
    }

    public boolean useCookieSecurityForMediaRequests() {
        return properties.getProperty("media.auth.cookies", true);
    }

    public String getMultifileAutoIncidentVideoStreams() {
        return properties.getProperty("vehicle.incident.default.video.streams", "*");
    }

    public boolean isMultifileAutoIncidentComposite() {
        return properties.getProperty("vehicle.incident.default.composite", false);
    }

    public int getBasDownloadChunkDelayMs() {
        return properties.getIntegerProperty("rta.download.chunk.delay", 500);
    }

    public int getBasMaxDownloadChunkSize() {
        return properties.getIntegerProperty("rta.download.max.chunk.size", 100000);
    }

    public String getCCAwareApiTokenName() {
        return properties.getProperty("ccaware.api.token.name", "watchguard-emapi");
    }

    public boolean getCCAwareReportSignalAndBattery() {
        return properties.getProperty("ccaware.reportSignalStrengthAndBattery", false);
    }

    public int getTouchAssignThreadPoolSize() {
        return properties.getIntegerProperty("device.touchAssignThreadPoolSize", 2);
    }

    public int getExtAgentThreadLoggingThreshold() {
        int result = properties.getIntegerProperty("device.extAgentLogThreshold", 3);
        return Math.max(0, Math.min(101, result));
    }

    public int getExtAgentThreadLoggingIntervalSecs() {
        return Math.max(1, properties.getIntegerProperty("device.extAgentLogIntervalSecs", 30));
    }

    public int getDeferredDeviceSaveMaxTimeSecs() {
        return properties.getIntegerProperty("device.deferredSaveMaxTimeSecs", 5 * 60);
    }

    public String getSystemTimeZone() {
        return properties.getProperty("system.timezone", null);
    }

    public String getVideoManagerVersion() {
        return properties.getProperty("video.manager.version", Version.getVideoManagerVersionForRtaChecks());
    }

    public String getMinDCVersionSupportedByRta() {
        return properties.getProperty("rta.min.supported.dc.version", Version.getMinimumSupportedDcVersionForRta());
    }

    public int getRTAUserCacheBuilderThreadCount() {
        return properties.getIntegerProperty("rta.user.cache.builder.thread.count", 2);
    }

    public String getTimeZoneRenderAbbreviationPreferredLocale() {
        return properties.getProperty("timezone.render.abbreviation.preferred.locale", null);
    }

    public int getVehicleReplicationMaxMessageSize() {
        return properties.getIntegerProperty("vds.vehicleReplication.maxMessageSize", 50);
    }

    public int getTimeoutForResettingLiveStreamAVSource() {
        return properties.getIntegerProperty("liveRecord.resetChannelsAfterSecondsUnwatched", 10);
    }

    public boolean getBackupAvoidBusyTimes() {
        return properties.getProperty("backup.avoidBusyTimes", false);
    }

    public boolean getAutoResurrectImportJobs() {
        return properties.getProperty("import.job.auto.resurrect", false);
    }

    public boolean getAllowM500StreamingToVmex() {
        return properties.getProperty("streaming.m500ToVmex", true);
    }

    public boolean getCreateUnknownSiteAutomatically() {
        return properties.getProperty("site.create.unknown", false);
    }

    public int getFleetBatteryHoursThresholdForUnexpectedShutdown() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("report.fleetBattery.badBatteryShutdownMaxThresholdHours", 8);
    }

    public int getFleetBatteryMinLowShutdownEventCountThreshold() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("report.fleetBattery.minEventCountThreshold", 1);
    }

    public int getEsimProvisionSuccessStatusDuration() {
        return properties.getIntegerProperty("esimProvisioning.status.successSeconds", 15);
    }

    public int getEsimProvisionFailureStatusDuration() {
        return properties.getIntegerProperty("esimProvisioning.status.failureSeconds", 60);
    }

    public int getUnassignedProfileCacheMaxSize() {
        return properties.getIntegerPropertyReturningDefaultIfNotPositive("unassigned.profile.max.cache.size", 10);
    }

    public boolean getAssetImportReferencedCopyOnly() {
        return properties.getProperty("asset.import.referenced.copy.only", true);
    }

    public long getAssetImportChunkUploadMaxChunkSize() { return properties.getLongProperty("asset.import.upload.max.chunk.size", 10 * 1024 * 1024); }
    public boolean getAssetImportChunkUploadEnabled() { return properties.getProperty("asset.import.chunk.upload.enabled", true); }
    public int getAssetImportMaxConcurrentChunkUploads() { return properties.getIntegerProperty("asset.import.chunk.upload.max.concurrent", 3); }

    public boolean getAttachmentChunkUploadEnabled() { return properties.getProperty("attachment.chunk.upload.enabled", true); }
    public int geAttachmentMaxConcurrentChunkUploads() { return properties.getIntegerProperty("attachment.chunk.upload.max.concurrent", 3); }

    public String getCalipsaRedactionConfigurationTenantId() {
        return properties.getProperty("calipsa.redaction.configuration.tenantid", null);
    }

    public String getCalipsaRedactionConfigurationApiKey() {
        return properties.getProperty("calipsa.redaction.configuration.apikey", null);
    }

    public String getCalipsaRedactionConfigurationBaseUrl() {
        return properties.getProperty("calipsa.redaction.configuration.baseUrl", null);
    }

    public String getCalipsaRedactionConfigurationProjectGroup() {
        return properties.getProperty("calipsa.redaction.configuration.projectgroup", null);
    }

    public int getCalipsaRedactionConfigurationMaxConcurrentDownloads() {
        return properties.getIntegerProperty("calipsa.redaction.configuration.max.downloads", 2);
    }

    public String getCalipsaRedactionDefaultDevice() {
        return properties.getProperty("calipsa.redaction.configuration.default.device", "redaction");
    }

    public String getCalipsaRedactionDefaultPrepDevice() {
        return properties.getProperty("calipsa.redaction.configuration.default.prep.device", "redact_prep");
    }

    public boolean getElsKasewareValidatorEnabled() {
        return properties.getProperty("elsKasewareValidator.enabled", false);
    }

    public String getElsKasewareValidatorConfigurationBaseUrl() {
        return properties.getProperty("elsKasewareValidator.configuration.baseUrl", null);
    }

    public Integer getElsKasewareValidatorConfigurationMaxRetryCount() {
        return properties.getIntegerProperty("elsKasewareValidator.configuration.maxRetryCount", 5);
    }

    public Duration getCalipsaPollingMaxAgeLimit() {
        final int THIRTY_DAYS_IN_SECS = 30 * 24 * 60 * 60;
        return Duration.of(properties.getIntegerPropertyReturningDefaultIfNotPositive(
                "calipsa.redaction.configuration.polling.project.max.age.secs",
                THIRTY_DAYS_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingInterval() {
        final int TEN_MINUTES_IN_SECS = 10 * 60;
        return Duration.of(properties.getIntegerPropertyReturningDefaultIfNotPositive(
                "calipsa.redaction.configuration.polling.frequency.secs",
                TEN_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowed()
    {
        final int FIVE_MINUTES_IN_SECS = 5 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.min.last.update.delay.secs",
                FIVE_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongSinceLastUpdateAllowedForOlderProjects()
    {
        final int ONE_DAY_IN_SECONDS = 24 * 60 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.min.last.update.delay.older.projects.secs",
                ONE_DAY_IN_SECONDS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingMaxAgeForRetryingAnErroredProject()
    {
        final int THIRTY_DAYS_IN_SECS = 30 * 24 * 60 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.retry.max.age.secs",
                THIRTY_DAYS_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingHowLongBeforeRetryingAnErrorProject()
    {
        final int TEN_MINUTES_IN_SECS = 10 * 60;
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.retry.min.last.update.delay.secs",
                TEN_MINUTES_IN_SECS), ChronoUnit.SECONDS);
    }

    public Duration getCalipsaPollingInitialStartDelay() {
        return Duration.of(properties.getIntegerProperty(
                "calipsa.redaction.configuration.polling.start.delay.secs",
                60), ChronoUnit.SECONDS);
    }

    public boolean isCalipsaPollerEnabled() {
        return properties.getProperty("calipsa.redaction.configuration.polling.enable", true);
    }

    public boolean getCalipsaRedactionRequestDebugEnabled() {
        return properties.getProperty("calipsa.redaction.configuration.request.debug", false);
    }

    public String getUsbTransferEcmsConfigFileName() {
        return properties.getProperty("usbTransfer.ecms.configFileName", "appsettings.OnPrem.Production.json");
    }

    public String getUsbTransferAgentConfigFileName() {
        return properties.getProperty("usbTransfer.agent.configFileName", "USBDriveTransferAgent.config");
    }

    public String getEcmsDigestAuthRealm() {
        return properties.getProperty("usbTransfer.ecms.digestAuthRealm", "api-login-realm");
    }

    public String temp_GetEcmsClientCertificatePfx() {
        return properties.getProperty("tmp.usbTransfer.ecms.clientCertificatePfx.path", "");
    }

    public String getEcmsClientCertificatePassword() {
        return properties.getProperty("usbTransfer.ecms.clientCertificatePfx.password", "");
    }

    public String getUsbTransferAgentCsrOrganisation() {
        return properties.getProperty("usbTransfer.transferAgent.csr.o", "Example Organisation");
    }

    public String getUsbTransferAgentCsrCountry() {
        return properties.getProperty("usbTransfer.transferAgent.csr.c", null);
    }

    public boolean generateMediaUuidForExportJobs() {
        return properties.getProperty("export.generate.uuid", true);
    }

    public String getAutoExportImportTargetSystemPublicWebUri() {
        return properties.getProperty("export.generate.importer.public.web.uri", "");
    }

    public String getQuickGridClasspathFile() {
        return properties.getProperty("dev.quickgrid.classpath.file");
    }

    public boolean getAurorAuthRequestDebugEnabled() {
        return properties.getProperty("auror.auth.request.debug", false);
    }

    public boolean getAurorApiRequestDebugEnabled() {
        return properties.getProperty("auror.api.request.debug", false);
    }

    public String getAurorCaseIdFieldIdentifier() {
        return properties.getProperty("auror.caseId.field.identifier", "auror.case.id");
    }

    public String getAurorSiteIdFieldIdentifier() {
        return properties.getProperty("auror.siteId.field.identifier", "auror.site.id");
    }

    public String getAurorEventTypeFieldIdentifier() {
        return properties.getProperty("auror.eventType.field.identifier", "auror.event.type");
    }

    public boolean getCryptshareRequestDebugEnabled() {
        return properties.getProperty("cryptshare.request.debug", false);
    }

    public boolean getEvidenceComRequestDebugEnabled() {
        return properties.getProperty("evidencecom.request.debug", false);
    }

    public int getEvidenceComMaxConcurrentUploadJobs() {
        return properties.getIntegerProperty("evidencecom.maxConcurrentUploadJobs", 6);
    }

    public int getEvidenceComMaxConcurrentUploadChunks() {
        return properties.getIntegerProperty("evidencecom.maxConcurrentUploadChunks", 6);
    }

    public int getEvidenceComTokenMinExpiryWindowSecs() {
        return properties.getIntegerProperty("evidencecom.request.token.min.expiry.left", 300);
    }

    public boolean shouldPopulateEvidenceComBwvEvidenceTag() {
        return properties.getProperty("evidencecom.populate.bwv.evidence.tag", true);
    }

    public String getEvidenceComCustomFieldCrimeReferenceIdentifier() {
        return properties.getProperty("evidencecom.customfield.crime.reference.identifier", "crime-reference");
    }

    public String getEvidenceComCustomFieldStormReferenceIdentifier() {
        return properties.getProperty("evidencecom.customfield.storm.reference.identifier", "storm-reference");
    }

    public String getEvidenceComCustomFieldRetentionCategoryIdentifier() {
        return properties.getProperty("evidencecom.customfield.retention.category.identifier", "retention-category");
    }

    public boolean getEvidenceComStormReferenceFallbackEnabled() {
        return properties.getProperty("evidencecom.fallback.to.storm.reference", true);
    }

    public String getEvidenceComRecordingIdMetadataIdentifier() {
        return properties.getProperty("evidencecom.metadata.recordingid.identifier", "bwv_reference");
    }

    public String getEvidenceComCustomTagText() {
        return properties.getProperty("evidencecom.custom.tag.text", "BWV");
    }

    public boolean getJustizboxRequestDebugEnabled() {
        return properties.getProperty("justizbox.request.debug", false);
    }

    public boolean getJustizboxKrb5DebugEnabled() {
        return properties.getProperty("justizbox.krb5.debug", false);
    }

    public int getJustizboxMaxConcurrentUploadJobs() {
        return properties.getIntegerProperty("justizbox.maxConcurrentUploadJobs", 4);
    }

    public int getJustizboxMaxConcurrentUploadChunks() {
        return properties.getIntegerProperty("justizbox.maxConcurrentUploadChunks", 10);
    }

    public String getQuickGridWorkerMemoryConfig() {
        return properties.getProperty("quickgrid.worker.memoryconfig", "256M");
    }

    public Duration getCalipsaRemoveInactiveProjectsInactivityPeriod() {
        final int ONE_MONTH_SECS = 30 * 24 * 60 * 60;
        return Duration.of(
                properties.getIntegerProperty(
                        "calipsa.redaction.configuration.remove.inactive.projects.period",
                        ONE_MONTH_SECS),
                ChronoUnit.SECONDS
        );
    }

    public boolean getDeviceMaintenanceDocked() {
        return properties.getProperty("device.maintenance.docked", true);
    }

    public int getDeviceMaintenanceExclusionPeriod() {
        final int TWELVE_HOURS_IN_MILLIS = 12 * 60 * 60 * 1000;
        return properties.getIntegerProperty("device.maintenance.docked.exclusionPeriod", TWELVE_HOURS_IN_MILLIS);
    }

    public boolean getDeviceMaintenanceScheduled() {
        return properties.getProperty("device.maintenance.scheduled", true);
    }

    public int getDeviceMaintenanceHour() {
        return properties.getIntegerProperty("device.maintenance.scheduled.hour", 2);
    }

    public int getDockFeedGracePeriod() {
        return properties.getIntegerProperty("dock.feed.gracePeriod", 30);
    }

    public boolean getDockPreviewShowFeedStrategy() {
        return properties.getProperty("dock.feed.showStrategy", false);
    }

    public AcsConnectorPolicy getAcsConnectorPolicy() {
        String property = properties.getProperty("dock.acs.connector.policy");
        AcsConnectorPolicy policy = property == null ? null :
            Enums.getIfPresent(AcsConnectorPolicy.class, property.toUpperCase(Locale.ROOT)).orNull();
        return policy != null ? policy : AcsConnectorPolicy.HTTP_ONLY;
    }

    public boolean isSmartControlEnabled() {
        return properties.getProperty("preview.smartcontrol2", false);
    }

    public boolean getSteganographyDownload() {
        return properties.getProperty("steganography.atDownload", false);
    }
}
