package com.albenex.pss.manager.model;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;
import java.sql.Types;
import java.time.LocalTime;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class Settings extends HibernateEntity implements Cloneable {
   /**
    * Excluded from auditing. It supplies the default export name used by autoFileExportName().
    */
   @AuditField(ignore = true)
   private InitSettings initSettings;


   public static enum AutoExportMode {
      NONE,
      FILE_EXPORT,
      CLEARANCE_EXPORT,
      MIDDLEWARE_EXPORT
   }

   // File export settings

   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private AutoExportMode autoFileExportMode;

   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private String autoFileExportPath;

   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private String autoFileExportName;

   @AuditField(eventType = AuditEntry.EventType.AUTO_FILE_EXPORT_UPDATED)
   private AutoFileMetadataFile autoFileMetadataFile;

   public AutoExportMode getAutoFileExportMode() {
      // A null stored mode is reported as NONE, so callers never see null.
      return autoFileExportMode != null ? autoFileExportMode : AutoExportMode.NONE;
   }

   protected void setAutoFileExportMode(AutoExportMode mode) {
      autoFileExportMode = mode;
   }

   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getAutoFileExportPath() {
      return autoFileExportPath;
   }

   protected void setAutoFileExportPath(String path) {
      this.autoFileExportPath = path;
   }

   /**
    * Resolved value: the stored path, or the OS default auto-export directory when the stored path
    * is null or empty. The plain getter returns the raw, possibly null, column value.
    */
   public String autoFileExportPath() {
      return StringUtil.isEmpty(autoFileExportPath) ? OsUtil.getDefaultAutoExportDir().getAbsolutePath() : autoFileExportPath;
   }

   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getAutoFileExportName() {
      return autoFileExportName;
   }

   protected void setAutoFileExportName(String name) {
      autoFileExportName = name;
   }

   public String autoFileExportName() {
      // Falls back to the InitSettings default when no name is stored, so initSettings must be set
      // before this is called.
      return StringUtil.isEmpty(autoFileExportName) ? this.initSettings.getDefaultAutoFileExportName() : autoFileExportName;
   }

   @Type(AutoFileMetadataFile.AutoFetchMetadataFileUserType.class)
   @NotNull
   public AutoFileMetadataFile getAutoFileMetadataFile() {
      return autoFileMetadataFile;
   }

   public void setAutoFileMetadataFile(AutoFileMetadataFile autoFileMetadataFile) {
      this.autoFileMetadataFile = autoFileMetadataFile;
   }

   /**
    * @return true if the given metadata file settings differ from the current ones
    */
   @Transient
   public boolean updateAutoFileMetadataFile(AutoFileMetadataFile newSettings) {
      // With no stored settings, any new value counts as a change. newSettings must be non-null,
      // because its fields are read directly.
      boolean changes = false;

      if (autoFileMetadataFile != null) {
         // The three fields compared here are the ones that decide a change. Equal settings keep
         // the existing instance, so the setter is not called.
         if (autoFileMetadataFile.enableAutoFileMetadataFile != newSettings.enableAutoFileMetadataFile) {
            changes = true;
         }
         if (!StringUtil.areEqual(newSettings.metadataFileSuffix, autoFileMetadataFile.metadataFileSuffix)) {
            changes = true;
         }
         if (!StringUtil.areEqual(newSettings.fileMetadataTemplate, autoFileMetadataFile.fileMetadataTemplate)) {
            changes = true;
         }
      } else {
         changes = true;
      }

      if (changes) {
         setAutoFileMetadataFile(newSettings);
      }

      return changes;
   }

   // Export settings

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private ExportJob.ExportDvdMedia defaultDvdMedia;

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean canOverrideDvdMedia;

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean incidentAutoExportEnabled;

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private ExportProfile incidentAutoExportProfile;

   @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
   private boolean exportsHardwareAccelerated;

   @AuditField(eventType = AuditEntry.EventType.TIMECODE_TRACK_SETTINGS_UPDATED)
   private TimecodeTrackConfigAdto timecodeTrackBurninConfig;

   @AuditField(eventType = AuditEntry.EventType.STREAMING_SERVER_CONFIG_UPDATED)
   private DevagentConfigurationAdto streamingServerConfig;


   // Device settings

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private String bluetoothMacAddressRange;

   @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
   private boolean serverUseWebSocketFeeds;

   public boolean updateExportSettings(
         AutoExportMode newAutoFileExportMode,
         String newAutoExportPath,
         String newAutoFileExportName,
         ExportJob.ExportDvdMedia defaultDvdMedia,
         Boolean canOverrideDvdMedia,
         Boolean incidentAutoExportEnabled,
         ExportProfile exportProfile,
         Boolean exportsHardwareAccelerated,
         AutoFileMetadataFile autoFileMetadataFile) {
      // Each argument that is null leaves its setting unchanged. The result is true if any setting
      // was actually modified.
      boolean updated = false;

      // The mode is applied before the path and name steps below, which depend on the new mode.
      if (newAutoFileExportMode != null && newAutoFileExportMode != autoFileExportMode) {
         autoFileExportMode = newAutoFileExportMode;
         updated = true;
      }

      // Blank or whitespace-only input becomes null, so clearing the field stores null and
      // autoFileExportPath() falls back to the OS default directory.
      newAutoExportPath = StringUtil.trimToNull(newAutoExportPath);
      // The path is only compared and stored while the mode is FILE_EXPORT, and this check reads
      // the mode after the step above has applied it. A request that switches to FILE_EXPORT
      // therefore also sets the path in the same call, while in any other mode the stored path is
      // left as it was.
      if (autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual(newAutoExportPath, autoFileExportPath)) {
         autoFileExportPath = newAutoExportPath;
         updated = true;
      }

      // As with the path, a blank name is stored as null, so autoFileExportName() falls back to
      // the default from InitSettings.
      newAutoFileExportName = StringUtil.trimToNull(newAutoFileExportName);
      if (autoFileExportMode == AutoExportMode.FILE_EXPORT && !StringUtil.areEqual(newAutoFileExportName, autoFileExportName)) {
         autoFileExportName = newAutoFileExportName;
         updated = true;
      }

      if (defaultDvdMedia != null && defaultDvdMedia != this.defaultDvdMedia) {
         this.defaultDvdMedia = defaultDvdMedia;
         updated = true;
      }

      // The Boolean argument is unboxed for this comparison, which is only reached once the null
      // check has passed.
      if (canOverrideDvdMedia != null && canOverrideDvdMedia != this.canOverrideDvdMedia) {
         this.canOverrideDvdMedia = canOverrideDvdMedia;
         updated = true;
      }

      if (incidentAutoExportEnabled != null && incidentAutoExportEnabled != this.incidentAutoExportEnabled) {
         this.incidentAutoExportEnabled = incidentAutoExportEnabled;
         // Turning incident auto export off drops the stored profile, so a disabled setting never
         // keeps a stale profile.
         if (!incidentAutoExportEnabled) {
            this.incidentAutoExportProfile = null;
         }
         updated = true;
      }

      // This reads the field, not the argument, so a profile is applied only when auto export is
      // enabled after the step above. If the same call disables auto export, the profile was just
      // cleared and a supplied profile is ignored.
      if (exportProfile != null && this.incidentAutoExportEnabled && !ObjectUtil.areEqual(exportProfile, incidentAutoExportProfile)) {
         this.incidentAutoExportProfile = exportProfile;
         updated = true;
      }

      if (exportsHardwareAccelerated != null && exportsHardwareAccelerated != this.exportsHardwareAccelerated) {
         this.exportsHardwareAccelerated = exportsHardwareAccelerated;
         updated = true;
      }

      // A null argument leaves the metadata file settings alone. Otherwise the change is detected
      // by updateAutoFileMetadataFile.
      if (autoFileMetadataFile != null) {
         if (updateAutoFileMetadataFile(autoFileMetadataFile)) {
            updated = true;
         }
      }

      return updated;
   }

   public boolean updateReportSettings(
         Integer autoDeleteMinAge,
         LocalTime scheduledReportTime,
         String pdfAuditLogOrganizationName,
         Boolean reportsDownloadAsZip,
         Boolean reportsDownloadAsCsv) {
      // Null arguments leave their setting unchanged.
      boolean updated = false;

      // The Integer argument is unboxed against the int field, so this compares values rather than
      // references.
      if (autoDeleteMinAge != null && autoDeleteMinAge != reportsAutoDeleteMinAge) {
         setReportsAutoDeleteMinAge(autoDeleteMinAge);
         updated = true;
      }

      if (scheduledReportTime != null && !scheduledReportTime.equals(this.scheduledReportTime)) {
         setScheduledReportTime(scheduledReportTime);
         updated = true;
      }

      // Changes to the organization name, ZIP flag and CSV flag are applied, but updated is not
      // set for them. The return value reflects only the auto-delete age and the report time.
      if (pdfAuditLogOrganizationName != null && !pdfAuditLogOrganizationName.equals(this.pdfAuditLogOrganizationName)) {
         setPdfAuditLogOrganizationName(pdfAuditLogOrganizationName);
      }

      if (reportsDownloadAsZip != null) {
         setReportsDownloadAsZip(reportsDownloadAsZip);
      }

      if (reportsDownloadAsCsv != null) {
         setReportsDownloadAsCsv(reportsDownloadAsCsv);
      }

      return updated;
   }

   public boolean updateDeviceProfileConfigSettings(
         TimecodeTrackConfigAdto timecodeTrackbConfig,
         DevagentConfigurationAdto streamingConfig,
         boolean partialChargeBattery,
         boolean deviceExpectConnectivityOnCharger,
         int deviceConnectionLossRestartTime,
         String bluetoothMacAddressRange,
         boolean downloadOldestFilesFirst,
         String adminPasswordEncrypted,
         String adminPasswordHashed,
         boolean shutdownWhenCharged) {
      // Object arguments other than streamingConfig are skipped when null. The result is true if
      // any tracked field changed.
      boolean updated = false;

      // Null keeps the current timecode burn-in configuration.
      if (timecodeTrackbConfig != null && !timecodeTrackbConfig.equals(timecodeTrackBurninConfig)) {
         setTimecodeTrackConfig(timecodeTrackbConfig);
         updated = true;
      }

      // There is no null guard here, unlike the timecode config above, so a null streamingConfig
      // clears a stored configuration and counts as an update.
      if (!ObjectUtil.areEqual(streamingConfig, streamingServerConfig)) {
         setStreamingServerConfig(streamingConfig);
         updated = true;
      }

      // The boolean and int device fields are always compared and applied, because primitive
      // arguments cannot signal "leave unchanged".
      if (this.partialChargeBattery != partialChargeBattery) {
         setPartialChargeBattery(partialChargeBattery);
         updated = true;
      }

      if (this.shutdownWhenCharged != shutdownWhenCharged) {
         setShutdownWhenCharged(shutdownWhenCharged);
         updated = true;
      }

      if (this.deviceExpectConnectivityOnCharger != deviceExpectConnectivityOnCharger) {
         setDeviceExpectConnectivityOnCharger(deviceExpectConnectivityOnCharger);
         updated = true;
      }

      if (this.deviceConnectionLossRestartTime != deviceConnectionLossRestartTime) {
         setDeviceConnectionLossRestartTime(deviceConnectionLossRestartTime);
         updated = true;
      }

      // A null range leaves the stored value alone. An empty string is still a change and is
      // stored.
      if (bluetoothMacAddressRange != null && !StringUtil.areEqual(this.bluetoothMacAddressRange, bluetoothMacAddressRange)) {
         setBluetoothMacAddressRange(bluetoothMacAddressRange);
         updated = true;
      }

      if (this.downloadOldestFilesFirst != downloadOldestFilesFirst) {
         setDownloadOldestFilesFirst(downloadOldestFilesFirst);
         updated = true;
      }

      // Null leaves the stored encrypted and hashed passwords untouched. Each is compared and set
      // on its own, so one can change without the other.
      if (adminPasswordEncrypted != null && !StringUtil.areEqual(this.deviceSecurityAdminPasswordEncrypted, adminPasswordEncrypted)) {
         setDeviceSecurityAdminPasswordEncrypted(adminPasswordEncrypted);
         updated = true;
      }

      if (adminPasswordHashed != null && !StringUtil.areEqual(this.deviceSecurityAdminPasswordHashed, adminPasswordHashed)) {
         setDeviceSecurityAdminPasswordHashed(adminPasswordHashed);
         updated = true;
      }

      return updated;
   }

   // Report settings

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private int reportsAutoDeleteMinAge;

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private LocalTime scheduledReportTime;

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private String pdfAuditLogOrganizationName;

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private boolean reportsDownloadAsZip;

   @AuditField(eventType = AuditEntry.EventType.REPORT_SETTINGS_UPDATED)
   private boolean reportsDownloadAsCsv;

   public boolean getServerUseWebSocketFeeds() {
      return serverUseWebSocketFeeds;
   }

   protected void setServerUseWebSocketFeeds(boolean serverUseWebSocketFeeds) {
      this.serverUseWebSocketFeeds = serverUseWebSocketFeeds;
   }

   // VDS SITE MODULE CONFIG
   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private boolean vdsConnectToServer;

   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   private String vdsSiteIdentifier;

   @AuditField(eventType = AuditEntry.EventType.VDS_SITE_SETTINGS_UPDATED)
   @JsonRedact
   private String vdsSitePassword;

   // end vds site module

   // VDS SERVER CONFIG
   @AuditField(eventType = AuditEntry.EventType.VDS_CENTRAL_MANAGER_UPDATED)
   private boolean vdsCentralManager;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean partialChargeBattery;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean deviceExpectConnectivityOnCharger;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private int deviceConnectionLossRestartTime;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean shutdownWhenCharged;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
   private boolean downloadOldestFilesFirst;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
   @JsonRedact
   /**
    * Reversibly encrypted admin password
    **/
   private String deviceSecurityAdminPasswordEncrypted;

   @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
   @JsonRedact
   /**
    * Irreversibly hashed admin password
    **/
   private String deviceSecurityAdminPasswordHashed;

   // END VDS SERVER CONFIG


   @AuditField(eventType = AuditEntry.EventType.WEB_SERVER_UPDATED)
   private WebServerConfig webServerConfig;

   public void setWebServerConfig(WebServerConfig webServerConfig) {
      this.webServerConfig = webServerConfig;
   }

   public int getReportsAutoDeleteMinAge() {
      return reportsAutoDeleteMinAge;
   }

   public void setReportsAutoDeleteMinAge(int minAge) {
      this.reportsAutoDeleteMinAge = minAge;
   }

   /**
    * @return The local time at which scheduled reports are generated
    */
   @NotNull
   public LocalTime getScheduledReportTime() {
      return scheduledReportTime;
   }

   public void setScheduledReportTime(LocalTime scheduledReportTime) {
      this.scheduledReportTime = scheduledReportTime;
   }

   /**
    * @return Custom title for organization in PDF report header
    */
   @JdbcTypeCode(Types.CLOB)
   public String getPdfAuditLogOrganizationName() {
      return pdfAuditLogOrganizationName;
   }

   public void setPdfAuditLogOrganizationName(String pdfAuditLogOrganizationName) {
      this.pdfAuditLogOrganizationName = pdfAuditLogOrganizationName;
   }

   /**
    * @return true if the report files must be downloaded as ZIP; false  if the original data file must be downloaded
    *
    */
   @NotNull
   public boolean isReportsDownloadAsZip() {
      return reportsDownloadAsZip;
   }

   public void setReportsDownloadAsZip(boolean reportsDownloadAsZip) {
      this.reportsDownloadAsZip = reportsDownloadAsZip;
   }

   /**
    * @return true if reports download as csv, false else
    */
   @NotNull
   public boolean isReportsDownloadAsCsv() {
      return reportsDownloadAsCsv;
   }


   /**
    * Sets that reports are downloaded in csv format if true.
    *
    * @param reportDownloadAsCsv value to assign
    */
   public void setReportsDownloadAsCsv(boolean reportDownloadAsCsv) {
      this.reportsDownloadAsCsv = reportDownloadAsCsv;
   }

   /**
    * @return true if this installation is a VDS central manager
    */
   public boolean isVdsCentralManager() {
      return vdsCentralManager;
   }

   /**
    * @param vdsCentralManager whether this installation is a VDS central manager
    */
   public void setVdsCentralManager(boolean vdsCentralManager) {
      this.vdsCentralManager = vdsCentralManager;
   }


   /**
    * @param settings is the new settings for the vds server
    * @return true if at least one field has been modified
    */
   public boolean updateVdsCentralManager(Settings settings) {
      boolean result = false;

      // Only the central-manager flag is copied from the given settings. Their other fields are
      // ignored.
      if (vdsCentralManager != settings.isVdsCentralManager()) {
         vdsCentralManager = settings.isVdsCentralManager();
         result = true;
      }

      return result;
   }

   /**
    * @return true if the site should connect to the vds central manager
    */
   public boolean getVdsConnectToServer() {
      return vdsConnectToServer;
   }

   protected void setVdsConnectToServer(boolean newVdsConnectToServer) {
      this.vdsConnectToServer = newVdsConnectToServer;
   }

   /**
    * @return The identifier of this site at the vds central manager
    */
   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getVdsSiteIdentifier() {
      return vdsSiteIdentifier;
   }

   protected void setVdsSiteIdentifier(String identifier) {
      this.vdsSiteIdentifier = identifier;
   }

   @JdbcTypeCode(Types.CLOB)
   @Column(nullable = true)
   public String getVdsSitePassword() {
      return vdsSitePassword;
   }

   protected void setVdsSitePassword(String password) {
      this.vdsSitePassword = password;
   }

   /**
    * <p>
    * If this site is connected to the CVM we need to know the host where the CVM is running.
    *
    * @return The host where the CVM can be found at.
    */
   @JdbcTypeCode(Types.CLOB)
   @Column(name = "vds_server_rmi_host")
   public String getCvmHost() {
      return cvmHost;
   }

   protected void setCvmHost(String host) {
      this.cvmHost = host;
   }

   public int cvmPort() {
      // An unset port falls back to the brand's default web listen port. The protected getter
      // still returns the raw nullable value.
      return cvmPort == null ? Brand.getDefaultWebListenPort() : cvmPort;
   }

   /**
    * @return The configured CVM port, or null if not set
    */
   @Column(name = "vds_server_rmi_port")
   protected Integer getCvmPort() {
      return cvmPort;
   }

   protected void setCvmPort(Integer port) {
      this.cvmPort = port;
   }

   /**
    * @return True if SSL should be used when talking to the CVM, otherwise false
    */
   @Column(name = "vds_server_rmi_use_ssl", nullable = false)
   public boolean getCvmUseSsl() {
      return cvmUseSsl;
   }

   protected void setCvmUseSsl(boolean useSsl) {
      this.cvmUseSsl = useSsl;
   }

   @Column(nullable = false)
   public boolean getVdsFetchSiteSecret() {
      return vdsFetchSiteSecret;
   }

   public void setVdsFetchSiteSecret(boolean vdsFetchSiteSecret) {
      this.vdsFetchSiteSecret = vdsFetchSiteSecret;
   }

   @Column(nullable = false)
   public boolean getVdsAutoFetchMetadata() {
      return vdsAutoFetchMetadata;
   }

   public void setVdsAutoFetchMetadata(boolean vdsAutoFetchMetadata) {
      this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
   }

   @Column(nullable = false)
   public AutoFetchFootageMode getVdsAutoFetchFootage() {
      return vdsAutoFetchFootage;
   }

   public void setVdsAutoFetchFootage(AutoFetchFootageMode vdsAutoFetchFootage) {
      this.vdsAutoFetchFootage = vdsAutoFetchFootage;
   }

   /**
    * Used to update several settings at once for the VDS Site component
    *
    * @param newSettings
    */
   public boolean updateVdsSiteSettings(Settings newSettings) {
      // Delegates with the fields read straight from newSettings, so raw null values are passed
      // on, not the resolved defaults.
      return this.updateVdsSiteSettings(newSettings.vdsConnectToServer, newSettings.cvmHost, newSettings.cvmPort, newSettings.cvmUseSsl, newSettings.vdsSiteIdentifier, newSettings.vdsSitePassword, newSettings.vdsFetchSiteSecret);
   }

   public boolean updateVdsServerSettings(Settings newSettings) {
      // Only the web server configuration and the WebSocket feed flag are taken from newSettings.
      return this.updateVdsServerSettings(newSettings.webServerConfig, newSettings.serverUseWebSocketFeeds);
   }
}
