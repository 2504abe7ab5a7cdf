package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewCycleDateHelper;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.watermarks.ThumbnailWatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.webserver.api.dto.CryptographyAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

/**
 * Site-wide settings entity. Each field carries the audit event type that is raised when that
 * field changes. The update methods return true only on a real change, so callers can avoid
 * needless saves and audit entries.
 */
@Entity
public class Settings extends HibernateEntity implements Cloneable {

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private boolean deviceMaintenanceDockedEnabled;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private boolean deviceScheduledMaintenanceEnabled;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private int deviceScheduledMaintenanceHour;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private boolean missingDeviceThresholdEnabled;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private int missingDeviceThresholdHours;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private boolean shutdownWhenCharged;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private DeviceProfileFamily defaultDeviceProfileFamily;

  @AuditField(eventType = AuditEntry.EventType.WATERMARK_SETTINGS_UPDATED)
  private WatermarkSettings watermarkSettings;

  @AuditField(eventType = AuditEntry.EventType.API_KEY_SETTINGS_UPDATED)
  private ApiKeySettings apiKeySettings;

  /**
   * Both password fields are marked for JSON redaction, so they are left out of serialized output
   * such as audit payloads.
   */
  @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
  @JsonRedact
  private String deviceSecurityAdminPasswordEncrypted;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SECURITY_UPDATED)
  @JsonRedact
  private String deviceSecurityAdminPasswordHashed;

  @AuditField(eventType = AuditEntry.EventType.CRYPTOGRAPHY_UPDATED)
  private boolean enabledFips;

  @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS, key = UiBundle.Key.auditEnableDeviceGroups)
  private boolean enableDeviceGroups;

  @AuditField(eventType = AuditEntry.EventType.DOCKCONTROLLER_SETTINGS)
  private DockControllerSettings dockControllerSettings;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private UUID agencyId;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private String defaultOwnerUsername;

  @AuditField(eventType = AuditEntry.EventType.USB_TRANSFER_SETTINGS_UPDATED)
  private UsbTransferConfig usbTransferConfig;

  @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
  private String parGroupKeyEncrypted;

  @AuditField(eventType = AuditEntry.EventType.VMA_SECURITY_UPDATED)
  private VmaSecurityConfig vmaSecurityConfig;

  @AuditField(eventType = AuditEntry.EventType.RFID_SETTINGS_UPDATED)
  private RfidSettings rfidSettings;

  @AuditField(eventType = AuditEntry.EventType.MSI_PORTAL_SETTINGS_UPDATED)
  private MsiPortalSettings msiPortalSettings;
  
  @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
  private PendoAnalyticsSettings pendoAnalyticsSettings;

  @AuditField(eventType = AuditEntry.EventType.PENDO_SETTINGS_UPDATED)
  private AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState;

  @AuditField(eventType = AuditEntry.EventType.DEFAULT_WIFI_DOCK_UPDATED)
  private DeviceGroup defaultDeviceGroup;

  @AuditField(eventType = AuditEntry.EventType.TIMEZONE_SETTINGS_UPDATED)
  private String timeZone;

  @AuditField(eventType = AuditEntry.EventType.IMAGE_ANALYSIS_SETTINGS_UPDATED)
  private ImageAnalysisSettings imageAnalysisSettings;

  @AuditField(eventType = AuditEntry.EventType.RECORDING_REVIEW_CYCLE_CONFIG_UPDATED)
  private RecordingReviewCycleConfig recordingReviewCycleConfig;

  public boolean isDeviceMaintenanceDockedEnabled() {
    return deviceMaintenanceDockedEnabled;
  }

  public void setDeviceMaintenanceDockedEnabled(boolean deviceMaintenanceDockedEnabled) {
    this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
  }

  public boolean isDeviceScheduledMaintenanceEnabled() {
    return deviceScheduledMaintenanceEnabled;
  }

  public void setDeviceScheduledMaintenanceEnabled(boolean deviceScheduledMaintenanceEnabled) {
    this.deviceScheduledMaintenanceEnabled = deviceScheduledMaintenanceEnabled;
  }

  public int getDeviceScheduledMaintenanceHour() {
    return deviceScheduledMaintenanceHour;
  }

  public void setDeviceScheduledMaintenanceHour(int deviceScheduledMaintenanceHour) {
    this.deviceScheduledMaintenanceHour = deviceScheduledMaintenanceHour;
  }

  public boolean isMissingDeviceThresholdEnabled() {
    return missingDeviceThresholdEnabled;
  }

  public void setMissingDeviceThresholdEnabled(boolean missingDeviceThresholdEnabled) {
    this.missingDeviceThresholdEnabled = missingDeviceThresholdEnabled;
  }

  public int getMissingDeviceThresholdHours() {
    return missingDeviceThresholdHours;
  }

  public void setMissingDeviceThresholdHours(int missingDeviceThresholdHours) {
    this.missingDeviceThresholdHours = missingDeviceThresholdHours;
  }

  /**
   * Same effect as the plain setter. It does no comparison and reports no change.
   */
  public void updateApiKeySettings(ApiKeySettings apiKeySettings) {
    this.apiKeySettings = apiKeySettings;
  }

  @Type(ApiKeySettings.ApiKeySettingsUserType.class)
  @NotNull
  public ApiKeySettings getApiKeySettings() {
    return apiKeySettings;
  }

  public void setApiKeySettings(ApiKeySettings apiKeySettings) {
    this.apiKeySettings = apiKeySettings;
  }

  /**
   * Each credential form is compared on its own and only the differing ones are overwritten, so a
   * call that changes just one of them leaves the other as it was. Returns true if either was
   * replaced.
   */
  public boolean updateDeviceSecurity(String newAdminPasswordEncrypted,
    String newAdminPasswordHashed) {
    boolean updated = false;

    if (!StringUtil.areEqual(newAdminPasswordEncrypted, deviceSecurityAdminPasswordEncrypted)) {
      deviceSecurityAdminPasswordEncrypted = newAdminPasswordEncrypted;
      updated = true;
    }

    if (!StringUtil.areEqual(newAdminPasswordHashed, deviceSecurityAdminPasswordHashed)) {
      deviceSecurityAdminPasswordHashed = newAdminPasswordHashed;
      updated = true;
    }

    return updated;
  }

  /**
   * The getter annotations carry the mapping: credential strings go to CLOB columns and must not
   * be null on validation.
   */
  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDeviceSecurityAdminPasswordEncrypted() {
    return deviceSecurityAdminPasswordEncrypted;
  }

  public void setDeviceSecurityAdminPasswordEncrypted(String adminPasswordEncrypted) {
    deviceSecurityAdminPasswordEncrypted = adminPasswordEncrypted;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDeviceSecurityAdminPasswordHashed() {
    return deviceSecurityAdminPasswordHashed;
  }

  public void setDeviceSecurityAdminPasswordHashed(String adminPasswordHashed) {
    deviceSecurityAdminPasswordHashed = adminPasswordHashed;
  }

  public boolean getEnabledFips() {
    return enabledFips;
  }

  public void setEnabledFips(boolean enabled) {
    enabledFips = enabled;
  }

  /**
   * Only the FIPS flag is read from the DTO. Returns true only when it flips, so callers can skip
   * persisting and auditing when nothing changed.
   */
  public boolean updateCryptographySettings(CryptographyAdto adto) {
    boolean updated = false;

    if (enabledFips != adto.enabledFips) {
      updated = true;
      this.setEnabledFips(adto.enabledFips);
    }
    return updated;
  }

  public boolean getEnableDeviceGroups() {
    return enableDeviceGroups;
  }

  public void setEnableDeviceGroups(boolean enableDeviceGroups) {
    this.enableDeviceGroups = enableDeviceGroups;
  }

  @Type(DockControllerSettings.DockControllerSettingsUserType.class)
  @NotNull
  public DockControllerSettings getDockControllerSettings() {
    return dockControllerSettings;
  }

  public void setDockControllerSettings(DockControllerSettings dockControllerSettings) {
    this.dockControllerSettings = dockControllerSettings;
  }

  @Type(UuidUserType.class)
  @NotNull
  public UUID getAgencyId() {
    return agencyId;
  }

  public void setAgencyId(UUID agencyId) {
    this.agencyId = agencyId;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getDefaultOwnerUsername() {
    return defaultOwnerUsername;
  }

  public void setDefaultOwnerUsername(String defaultOwnerUsername) {
    this.defaultOwnerUsername = defaultOwnerUsername;
  }

  /**
   * No NotNull check here, so this config may be absent.
   */
  @Type(UsbTransferConfig.UsbTransferConfigUserType.class)
  public UsbTransferConfig getUsbTransferConfig() {
    return usbTransferConfig;
  }

  public void setUsbTransferConfig(UsbTransferConfig usbTransferConfig) {
    this.usbTransferConfig = usbTransferConfig;
  }

  @JdbcTypeCode(SqlTypes.CLOB)
  @NotNull
  public String getParGroupKeyEncrypted() {
    return parGroupKeyEncrypted;
  }

  public void setParGroupKeyEncrypted(String parGroupKeyEncrypted) {
    this.parGroupKeyEncrypted = parGroupKeyEncrypted;
  }

  /**
   * Mutates the caller's object. A zero timeout is replaced with the default before comparing, so
   * an omitted timeout compares equal to a stored default and is not reported as a change.
   * Example: an incoming timeout of 0 becomes the default value and only then is checked against
   * the current settings.
   */
  @Transient
  public boolean updateDockControllerSettings(DockControllerSettings newSettings) {
    DockControllerSettings def = DockControllerSettings.getDefault();
    if (newSettings.switchToVmModeTimeout == 0) {
      newSettings.switchToVmModeTimeout = def.switchToVmModeTimeout;
    }

    boolean changes = !ObjectUtil.areEqual(newSettings, dockControllerSettings);
    if (changes) {
      // On a change, the caller's object itself becomes the stored settings, so later edits to it
      // by the caller also alter this entity.
      this.setDockControllerSettings(newSettings);
    }
    return changes;
  }

  /**
   * Replaces the stored watermark settings with the caller's object when they differ under a
   * null-aware equality check. Returns whether a replacement happened.
   */
  @Transient
  public boolean updateWatermarkSettings(WatermarkSettings newWatermarkSettings) {
    boolean changes = !ObjectUtil.areEqual(newWatermarkSettings, watermarkSettings);
    if (changes) {
      this.setWatermarkSettings(newWatermarkSettings);
    }
    return changes;
  }

  @Transient
  public boolean updateThumbnailWatermarkSettings(
    ThumbnailWatermarkSettings newWatermarkSettings) {
    boolean changes = !ObjectUtil.areEqual(newWatermarkSettings, watermarkSettings);
    if (changes) {
      this.setThumbnailWatermarkSettings(newWatermarkSettings);
    }
    return changes;
  }

  public boolean isShutdownWhenCharged() {
    return shutdownWhenCharged;
  }

  public void setShutdownWhenCharged(boolean shutdownWhenCharged) {
    this.shutdownWhenCharged = shutdownWhenCharged;
  }

  @NotNull
  @Type(VmaSecurityConfig.VmaSecurityConfigUserType.class)
  public VmaSecurityConfig getVmaSecurityConfig() {
    return vmaSecurityConfig;
  }

  public void setVmaSecurityConfig(VmaSecurityConfig vmaSecurityConfig) {
    this.vmaSecurityConfig = vmaSecurityConfig;
  }

  @NotNull
  @Type(RfidSettings.RfidSettingsUserType.class)
  public RfidSettings getRfidSettings() {
    return rfidSettings;
  }

  public void setRfidSettings(RfidSettings rfidSettings) {
    this.rfidSettings = rfidSettings;
  }

  @NotNull
  @Column(name = "default_device_profile")
  public DeviceProfileFamily getDefaultDeviceProfileFamily() {
    return defaultDeviceProfileFamily;
  }

  public void setDefaultDeviceProfileFamily(DeviceProfileFamily defaultDeviceProfileFamily) {
    this.defaultDeviceProfileFamily = defaultDeviceProfileFamily;
  }

  @NotNull
  @Type(MsiPortalSettings.MsiPortalSettingsUserType.class)
  public MsiPortalSettings getMsiPortalSettings() {
    return msiPortalSettings;
  }

  public void setMsiPortalSettings(MsiPortalSettings msiPortalSettings) {
    this.msiPortalSettings = msiPortalSettings;
  }

  /**
   * Edits the existing settings object in place, creating one only when none exists yet. Returns
   * true if anything was created or changed, so the caller can decide whether to persist and
   * audit.
   */
  @Transient
  public boolean updateMsiPortalSettings(String tokenEndpoint, String endpoint, String clientId,
                                         String clientSecret, String pendoConfigEndpoint) {
    boolean updated = false;
    // A missing settings object counts as a change even if every argument then matches the new
    // instance's defaults.
    if (msiPortalSettings == null) {
      msiPortalSettings = new MsiPortalSettings();
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.tokenEndpoint, tokenEndpoint)) {
      msiPortalSettings.tokenEndpoint = tokenEndpoint;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.endpoint, endpoint)) {
      msiPortalSettings.endpoint = endpoint;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.clientId, clientId)) {
      msiPortalSettings.clientId = clientId;
      updated = true;
    }
    // an empty secret or the "-(noChange)-" placeholder keeps the stored secret
    if (!StringUtil.isEmpty(clientSecret)
      && !StringUtil.areEqual(msiPortalSettings.clientSecret, clientSecret)
      && !(clientSecret.equals("-(noChange)-"))) {
      msiPortalSettings.clientSecret = clientSecret;
      updated = true;
    }
    if (!StringUtil.areEqual(msiPortalSettings.pendoConfigEndpoint, pendoConfigEndpoint)) {
      msiPortalSettings.pendoConfigEndpoint = pendoConfigEndpoint;
      updated = true;
    }
    return updated;
  }

  @NotNull
  @Type(PendoAnalyticsSettings.PendoAnalyticsSettingsUserType.class)
  public PendoAnalyticsSettings getPendoAnalyticsSettings() {
    return pendoAnalyticsSettings;
  }

  public void setPendoAnalyticsSettings(PendoAnalyticsSettings pendoAnalyticsSettings) {
    this.pendoAnalyticsSettings = pendoAnalyticsSettings;
  }

  /**
   * Mapped without a custom type or NotNull check, so this state may be null.
   */
  public AnalyticsEnrolmentState getPendoAnalyticsSiteEnrolmentState() {
    return pendoAnalyticsSiteEnrolmentState;
  }

  public void setPendoAnalyticsSiteEnrolmentState(
    AnalyticsEnrolmentState pendoAnalyticsSiteEnrolmentState) {
    this.pendoAnalyticsSiteEnrolmentState = pendoAnalyticsSiteEnrolmentState;
  }

  /**
   * Loaded lazily, so this getter may return a proxy. Reading its fields outside an open session
   * can fail.
   */
  @ManyToOne(targetEntity = DeviceGroup.class, fetch = FetchType.LAZY)
  @JoinColumn(name = "default_device_group_id")
  public DeviceGroup getDefaultDeviceGroup() {
    return defaultDeviceGroup;
  }

  public void setDefaultDeviceGroup(DeviceGroup defaultDeviceGroup) {
    this.defaultDeviceGroup = defaultDeviceGroup;
  }

  /**
   * Unlike the other CLOB strings, this one has no NotNull check, so a null time zone passes
   * validation.
   */
  @JdbcTypeCode(SqlTypes.CLOB)
  public String getTimeZone() {
    return this.timeZone;
  }

  public void setTimeZone(String systemTimeZone) {
    this.timeZone = systemTimeZone;
  }

  @NotNull
  @Type(ImageAnalysisSettings.ImageAnalysisSettingsUserType.class)
  public ImageAnalysisSettings getImageAnalysisSettings() {
    return imageAnalysisSettings;
  }

  public void setImageAnalysisSettings(ImageAnalysisSettings imageAnalysisSettings) {
    this.imageAnalysisSettings = imageAnalysisSettings;
  }

  /**
   * Builds a replacement from the arguments and swaps it in only when something differs, so the
   * stored settings object is replaced wholesale, not edited field by field. When nothing differs,
   * the existing instance is kept and false is returned.
   */
  @Transient
  public boolean updateImageAnalysisSettings(boolean enabled, String host, String username,
                                             String password) {
    boolean updated = false;
    // Built before the null check so it carries the incoming enabled, host and username values
    // whichever branch runs below.
    ImageAnalysisSettings newSettings = ImageAnalysisSettings.of(enabled, host, username, password);
    // A missing settings object counts as a change, so the first save always reports true, even
    // when every argument matches the defaults of a fresh instance.
    if (imageAnalysisSettings == null) {
      imageAnalysisSettings = new ImageAnalysisSettings();
      updated = true;
    }
    if (imageAnalysisSettings.enabled != enabled) {
      updated = true;
    }
    if (!StringUtil.areEqual(imageAnalysisSettings.host, host)) {
      updated = true;
    }
    if (!StringUtil.areEqual(imageAnalysisSettings.username, username)) {
      updated = true;
    }
    // an empty password or the "-(noChange)-" placeholder keeps the stored password
    if (!StringUtil.isEmpty(password)
      && !StringUtil.areEqual(imageAnalysisSettings.password, password)
      && !(password.equals("-(noChange)-"))) {
      updated = true;
    } else {
      newSettings.password = imageAnalysisSettings.password;
    }
    if (updated) {
      this.imageAnalysisSettings = newSettings;
    }
    return updated;
  }

  @NotNull
  @Type(RecordingReviewCycleConfig.RecordingReviewCycleConfigUserType.class)
  public RecordingReviewCycleConfig getRecordingReviewCycleConfig() {
    return recordingReviewCycleConfig;
  }

  public void setRecordingReviewCycleConfig(
    RecordingReviewCycleConfig recordingReviewCycleConfig) {
    this.recordingReviewCycleConfig = recordingReviewCycleConfig;
  }

  /**
   * Copies each field from the DTO in place and returns true if any of them differed. Creating the
   * config when it is missing does not by itself set the result to true.
   */
  public boolean updateRecordingReviewCycleConfig(RecordingReviewCycleConfigAdto newConfig) {
    boolean updated = false;
    if (recordingReviewCycleConfig == null) {
      recordingReviewCycleConfig = new RecordingReviewCycleConfig();
    }
    if (recordingReviewCycleConfig.isEnabled != newConfig.isEnabled) {
      recordingReviewCycleConfig.isEnabled = newConfig.isEnabled;
      updated = true;
    }
    if (recordingReviewCycleConfig.userReviewTarget != newConfig.userReviewTarget) {
      recordingReviewCycleConfig.userReviewTarget = newConfig.userReviewTarget;
      updated = true;
    }
    if (recordingReviewCycleConfig.cycleType != newConfig.cycleType) {
      recordingReviewCycleConfig.cycleType = newConfig.cycleType;
      updated = true;
    }
    // The comparison uses the incoming date as given, while the stored value is truncated to the
    // start of the day. A null incoming date is stored as null without calling the helper, which
    // keeps the helper away from null input.
    if (!Objects.equals(recordingReviewCycleConfig.cycleStartDate, newConfig.cycleStartDate)) {
      recordingReviewCycleConfig.cycleStartDate =
        newConfig.cycleStartDate == null
          ? null
          : RecordingReviewCycleDateHelper.truncateToStartOfDay(newConfig.cycleStartDate);
      updated = true;
    }
    if (recordingReviewCycleConfig.startDayOfWeek != newConfig.startDayOfWeek) {
      recordingReviewCycleConfig.startDayOfWeek = newConfig.startDayOfWeek;
      updated = true;
    }
    if (recordingReviewCycleConfig.startDayOfMonth != newConfig.startDayOfMonth) {
      recordingReviewCycleConfig.startDayOfMonth = newConfig.startDayOfMonth;
      updated = true;
    }
    if (recordingReviewCycleConfig.cycleFrequency != newConfig.cycleFrequency) {
      recordingReviewCycleConfig.cycleFrequency = newConfig.cycleFrequency;
      updated = true;
    }
    if (recordingReviewCycleConfig.enableMediaDuration != newConfig.enableMediaDuration) {
      recordingReviewCycleConfig.enableMediaDuration = newConfig.enableMediaDuration;
      updated = true;
    }

    // Duration fields are compared with a null-aware equality check, so null on either side is
    // allowed. Null and a value count as a change.
    if (!ObjectUtil.areEqual(recordingReviewCycleConfig.minRecordingDuration,
      newConfig.minRecordingDuration)) {
      recordingReviewCycleConfig.minRecordingDuration = newConfig.minRecordingDuration;
      updated = true;
    }
    if (!ObjectUtil.areEqual(recordingReviewCycleConfig.maxRecordingDuration,
      newConfig.maxRecordingDuration)) {
      recordingReviewCycleConfig.maxRecordingDuration = newConfig.maxRecordingDuration;
      updated = true;
    }

    // Objects.equals is also null-safe, so a filter that is cleared to null is picked up as a
    // change.
    if (!Objects.equals(recordingReviewCycleConfig.advancedFilter, newConfig.advancedFilter)) {
      recordingReviewCycleConfig.advancedFilter = newConfig.advancedFilter;
      updated = true;
    }

    return updated;
  }

}
