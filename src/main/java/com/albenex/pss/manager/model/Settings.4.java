package com.albenex.pss.manager.model;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;
import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class Settings extends HibernateEntity implements Cloneable {
    public static enum AutoFetchFootageMode {
        NONE,
        INCIDENT,
        ALL,
        DEFAULT,
        COMMITTED_INCIDENT;
        
        /**
         * COMMITTED_INCIDENT fetches only when every condition holds: the incident is controlled
         * locally or by the centre, is still transferring or committed but unsynced, and is not
         * held on the local basestation. INCIDENT fetches whatever the incident state; the other
         * modes never fetch incident footage here. The incident is only read for
         * COMMITTED_INCIDENT, so a null incident passes for the other modes.
         */
        public boolean fetchIncidentFootage(final Incident incident) {
            return this == INCIDENT ||
                (this == COMMITTED_INCIDENT &&
                    (incident.getControlState() == IncidentControlState.LOCAL ||
                    incident.getControlState() == IncidentControlState.CENTRE) &&
                    (incident.getSyncState() == IncidentSyncState.TRANSFERRING ||
                        incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED) &&
                    !ObjectUtil.areEqual(incident.getBasestation(), Basestation.LOCAL));
        }
        /**
         * Only ALL fetches all footage; DEFAULT is treated like NONE by both methods here.
         */
        public boolean fetchAllFootage() {
            return this == ALL;
        }
    }

    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean vdsConnectToServer;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private String vdsSiteIdentifier;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    @JsonRedact
    private String vdsSitePassword;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private String cvmHost;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private Integer cvmPort;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean cvmUseSsl;
    @AuditField(eventType=EventType.VDS_SITE_SETTINGS_UPDATED)
    private boolean vdsFetchSiteSecret;

    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsAutoFetchMetadata;
    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private AutoFetchFootageMode vdsAutoFetchFootage;
    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsCongestionWarningEnabled;
    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private int vdsCongestionWarningTimeHours;
    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private boolean vdsAutoCancelEnabled;
    @AuditField(eventType=EventType.AUTO_FETCH_SETTINGS_UPDATED)
    private int vdsAutoCancelTimeHours;

    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsShareKeyConfiguration;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateRoles;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateUsers;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateDeviceProfiles;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateWifiProfiles;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateVehicleNetworkProfiles;

    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateVideoDeletionPolicies;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateReportDeletionPolicies;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateExportDeletionPolicies;
    @AuditField(eventType=EventType.VDS_REPLICATION_SETTINGS_UPDATED)
    private boolean vdsReplicateIncidentDeletionPolicies;


    @AuditField(eventType=EventType.BACKUP_SETTINGS_UPDATED)
    private BackupMode backupMode;
    
    @AuditField(eventType=EventType.WEB_SERVER_UPDATED)
    private boolean serverUseWebSocketFeeds;
    @AuditField(eventType=EventType.WEB_SERVER_UPDATED)
    private WebServerConfig webServerConfig;
    
    /**
     * Each argument is optional: null leaves that field unchanged, so callers can send a partial
     * update. Returns true if at least one field changed, which callers can use to decide on an
     * audit entry or a save.
     */
    public boolean updateVdsSiteSettings(final Boolean newVdsConnectToServer, final String newVdsServerRmiHost,
            final Integer newVdsServerRmiPort, final Boolean newVdsServerRmiUseSsl, final String vdsSiteIdentifier,
            final String newVdsSitePassword, final Boolean vdsFetchSiteSecret) {
        boolean updated = false;
        if(newVdsConnectToServer != null && !newVdsConnectToServer.equals(vdsConnectToServer)) {
            vdsConnectToServer = newVdsConnectToServer;
            updated = true;
        }
        if(vdsSiteIdentifier != null && !StringUtil.areEqual(vdsSiteIdentifier, this.vdsSiteIdentifier)) {
            this.vdsSiteIdentifier = vdsSiteIdentifier;
            updated = true;
        }
        if(newVdsSitePassword != null && !StringUtil.areEqual(newVdsSitePassword, vdsSitePassword)) {
            vdsSitePassword = newVdsSitePassword;
            updated = true;
        }
        // The host is the one string that also ignores an empty value, so an empty host from a
        // form cannot wipe the stored host; an empty identifier or password is still applied.
        if(StringUtil.isNotEmpty(newVdsServerRmiHost) && !StringUtil.areEqual(newVdsServerRmiHost, cvmHost)) {
            cvmHost = newVdsServerRmiHost;
            updated = true;
        }
        if(newVdsServerRmiPort != null && !newVdsServerRmiPort.equals(cvmPort)) {
            updated = true;
            cvmPort = newVdsServerRmiPort;
        }
        if(newVdsServerRmiUseSsl != null && !newVdsServerRmiUseSsl.equals(cvmUseSsl)) {
            updated = true;
            cvmUseSsl = newVdsServerRmiUseSsl;
        }
        // Compared by unboxed value against the primitive field, so a Boolean with the same value
        // reports no change.
        if(vdsFetchSiteSecret != null && vdsFetchSiteSecret.booleanValue() != this.vdsFetchSiteSecret) {
            updated = true;
            this.vdsFetchSiteSecret = vdsFetchSiteSecret;
        }
            
        return updated;
    }
    
    /**
     * Null arguments leave the matching setting unchanged. The config is replaced by reference
     * only when it differs by ObjectUtil equality.
     */
    public boolean updateVdsServerSettings(final WebServerConfig webServerConfig,
        final Boolean useWebSocketFeeds) {
        boolean updated = false;
        if(webServerConfig != null && !ObjectUtil.areEqual(this.webServerConfig, webServerConfig)) {
            this.webServerConfig = webServerConfig;
            updated = true;
        }
        if (useWebSocketFeeds != null && serverUseWebSocketFeeds != useWebSocketFeeds) {
            serverUseWebSocketFeeds = useWebSocketFeeds;
            updated = true;
        }
        return updated;
    }
    
    /**
     * Copies every auto-fetch field from another Settings object, including a null footage mode,
     * since the overload below has no null checks.
     */
    public boolean updateVdsAutoFetchSettings(final Settings newSettings) {
        return updateVdsAutoFetchSettings(newSettings.vdsAutoFetchMetadata, newSettings.vdsAutoFetchFootage,
                newSettings.vdsCongestionWarningEnabled, newSettings.vdsCongestionWarningTimeHours,
                newSettings.vdsAutoCancelEnabled, newSettings.vdsAutoCancelTimeHours);
    }

    /**
     * Every value is applied; none is optional. The footage mode is compared by identity, which is
     * correct for enum constants. Returns true if any field changed.
     */
    public boolean updateVdsAutoFetchSettings(final boolean vdsAutoFetchMetadata,
            final AutoFetchFootageMode vdsAutoFetchFootage, final boolean vdsCongestionWarningEnabled,
            final int vdsCongestionWarningTimeHours, final boolean vdsAutoCancelEnabled,
            final int vdsAutoCancelTimeHours) {
        boolean updated = false;
        if(this.vdsAutoFetchMetadata != vdsAutoFetchMetadata) {
            this.vdsAutoFetchMetadata = vdsAutoFetchMetadata;
            updated = true;
        }
        if(this.vdsAutoFetchFootage != vdsAutoFetchFootage) {
            this.vdsAutoFetchFootage = vdsAutoFetchFootage;
            updated = true;
        }
        if(this.vdsCongestionWarningEnabled != vdsCongestionWarningEnabled) {
            this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
            updated = true;
        }
        if(this.vdsCongestionWarningTimeHours != vdsCongestionWarningTimeHours) {
            this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
            updated = true;
        }
        if(this.vdsAutoCancelEnabled != vdsAutoCancelEnabled) {
            this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
            updated = true;
        }
        if(this.vdsAutoCancelTimeHours != vdsAutoCancelTimeHours) {
            this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
            updated = true;
        }
        return updated;
    }
    
    /**
     * Copies the whole replication group from another Settings object.
     */
    public boolean updateVdsReplicationSettings(final Settings newSettings) {
        return updateVdsReplicationSettings(newSettings.vdsShareKeyConfiguration, newSettings.vdsReplicateRoles,
                newSettings.vdsReplicateUsers, newSettings.vdsReplicateDeviceProfiles, newSettings.vdsReplicateWifiProfiles,
                newSettings.vdsReplicateVehicleNetworkProfiles, newSettings.vdsReplicateVideoDeletionPolicies,
                newSettings.vdsReplicateReportDeletionPolicies, newSettings.vdsReplicateExportDeletionPolicies,
                newSettings.vdsReplicateIncidentDeletionPolicies, newSettings.vdsReplicateUserDefinedFields,
                newSettings.vdsSynchroniseSiteClocks, newSettings.vdsReplicateDeviceImages,
                newSettings.vdsReplicateAuditLogsDeletionPolicies);
    }
    
    /**
     * @return whether the new replication settings are different from the old settings
     */
    public boolean updateVdsReplicationSettings(final boolean vdsShareKeyConfiguration, final boolean vdsReplicateRoles,
            final boolean vdsReplicateUsers, final boolean vdsReplicateDeviceProfiles, final boolean vdsReplicateWifiProfiles,
            final boolean vdsReplicateVehicleNetworkProfiles, final boolean vdsReplicateVideoDeletionPolicies,
            final boolean vdsReplicateReportDeletionPolicies, final boolean vdsReplicateExportDeletionPolicies,
            final boolean vdsReplicateIncidentDeletionPolicies, final boolean vdsReplicateUserDefinedFields,
            final boolean vdsReplicateSynchroniseClocks, final boolean vdsReplicateDeviceImages,
            final boolean vdsReplicateAuditLogsDeletionPolicies) {
        boolean updated = false;
        // The group is all or nothing: if any flag differs, every flag is overwritten, so a caller
        // must pass the full set, not only the flags it means to change.
        if(this.vdsShareKeyConfiguration != vdsShareKeyConfiguration ||
                this.vdsReplicateRoles != vdsReplicateRoles || this.vdsReplicateUsers != vdsReplicateUsers ||
                this.vdsReplicateDeviceProfiles != vdsReplicateDeviceProfiles ||
                this.vdsReplicateWifiProfiles != vdsReplicateWifiProfiles ||
                this.vdsReplicateVehicleNetworkProfiles != vdsReplicateVehicleNetworkProfiles ||
                this.vdsReplicateVideoDeletionPolicies != vdsReplicateVideoDeletionPolicies ||
                this.vdsReplicateReportDeletionPolicies != vdsReplicateReportDeletionPolicies ||
                this.vdsReplicateExportDeletionPolicies != vdsReplicateExportDeletionPolicies ||
                this.vdsReplicateIncidentDeletionPolicies != vdsReplicateIncidentDeletionPolicies ||
                this.vdsReplicateUserDefinedFields != vdsReplicateUserDefinedFields ||
                this.vdsSynchroniseSiteClocks != vdsReplicateSynchroniseClocks ||
                this.vdsReplicateDeviceImages != vdsReplicateDeviceImages ||
                this.vdsReplicateAuditLogsDeletionPolicies != vdsReplicateAuditLogsDeletionPolicies) {
            this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
            this.vdsReplicateRoles = vdsReplicateRoles;
            this.vdsReplicateUsers = vdsReplicateUsers;
            this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
            this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
            this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
            this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
            this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
            this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
            this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
            this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
            this.vdsSynchroniseSiteClocks = vdsReplicateSynchroniseClocks;
            this.vdsReplicateDeviceImages = vdsReplicateDeviceImages;
            this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;
            // Replicating users requires replicating roles; with assertions on, a set that enables
            // users without roles fails here after the fields are already written.
            assert !this.vdsReplicateUsers || this.vdsReplicateRoles;
            updated = true;
        }
        return updated;
    }
    
    /**
     * Resets the site connection to a disconnected state. Strings are set to empty rather than
     * null, and the port goes back to the brand default web port, not null.
     */
    public void clearVdsConfiguration() {
        vdsConnectToServer = false;
        vdsSiteIdentifier = "";
        vdsSitePassword = "";
        cvmHost = "";
        cvmPort = Brand.getDefaultWebListenPort();
        cvmUseSsl = false;
        vdsFetchSiteSecret = false;
    }
    
    @Column(nullable = false)
    public BackupMode getBackupMode(){
        return backupMode;
    }
    private void setBackupMode(final BackupMode mode){
        this.backupMode = mode;
    }
    
    @Column(nullable = false)
    public long getBackupInterval() {
        return backupInterval;
    }
    private void setBackupInterval(final long interval) {
        this.backupInterval =interval;
    }
    
    @Column(nullable = false)
    public int getBackupRetainDays() {
        return backupRetainDays;
    }
    
    @Column(nullable = false)
    public int getBackupRetainHours() {
        return backupRetainHours;
    }
    
    private void setBackupRetainDays(int retainDays) {
        this.backupRetainDays = retainDays;
    }
    private void setBackupRetainHours(int retainHours) {
        this.backupRetainHours = retainHours;
    }
    
    @Transient 
    public boolean getBackupAvoidBusyTimes() {
        return initSettings.getBackupAvoidBusyTimes();
    }

    private void setBackupAvoidBusyTimes(boolean avoidBusyTimes) {
        this.backupAvoidBusyTimes = avoidBusyTimes;
    }
    
    /**
     * Builds a snapshot of the backup settings through the getters, so the busy-times flag comes
     * from the same source as getBackupAvoidBusyTimes.
     */
    public BackupSettings backupSettings() {
        return new BackupSettings(getBackupMode(), getBackupInterval(), this.getBackupAvoidBusyTimes(),
        		getBackupRetainDays(), getBackupRetainHours());
    }
    
    /**
     * Null arguments leave the matching backup value unchanged; returns true if at least one value
     * changed. Boxed values are compared by equals against the stored primitives, so equal numbers
     * report no change.
     */
    @Transient
    public boolean updateBackupSettings(BackupMode mode, Long interval, Integer retainDays, Integer retainHours, Boolean avoidBusyTimes) {
        boolean updated = false;
        if(mode != null && mode != backupMode) {
            this.setBackupMode(mode);
            updated = true;
        }
        if(interval != null && !interval.equals(backupInterval)) {
            this.setBackupInterval(interval);
            updated = true;
        }
        if(retainDays != null && !retainDays.equals(backupRetainDays)) {
            this.setBackupRetainDays(retainDays);
            updated = true;
        }
        if(retainHours != null && !retainHours.equals(backupRetainHours)) {
            this.setBackupRetainHours(retainHours);
            updated = true;
        }
        if(avoidBusyTimes != null && !avoidBusyTimes.equals(backupAvoidBusyTimes)) {
            this.setBackupAvoidBusyTimes(avoidBusyTimes);
            updated = true;
        }
        return updated;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getServerLocale() {
        return serverLocale;
    }
    public void setServerLocale(String serverLocale) {
        this.serverLocale = serverLocale;
    }
    
    @NotNull
    public boolean getUseServerLocaleForLogin() {
        return useServerLocaleForLogin;
    }
    public void setUseServerLocaleForLogin(boolean useServerLocaleForLogin) {
        this.useServerLocaleForLogin = useServerLocaleForLogin;
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(name = "wg_default_locale")
    @NotNull
    public String getWGDefaultLocale() {
        return wgDefaultLocale;
    }
    public void setWGDefaultLocale(String wgDefaultLocale) {
        this.wgDefaultLocale = wgDefaultLocale;
    }

    /** Maps a server locale to the default forms locale (fr_FR, en_GB or en_US). */
    @Transient
    public static  String calculateWGDefaultLocale(String serverLocale) {
        if (serverLocale == null) {
            return "en_US";
        }
        String defaultLocale;
        if (serverLocale.startsWith("fr")) {
            defaultLocale = "fr_FR";
        } else if (serverLocale.equals("en_GB") || serverLocale.equals("en")) {
            defaultLocale = "en_GB";
        } else {
            defaultLocale = "en_US";
        }
        return defaultLocale;
    }
    
    @Transient
    public boolean updateWebMapSettings(MapSettings newMapSettings) {
        // Equality goes through ObjectUtil, so replacing with an equal map settings object reports
        // no change and keeps the current instance.
        final boolean changes = !ObjectUtil.areEqual(newMapSettings, mapSettings);
        if (changes) {
            setMapSettings(newMapSettings);
        }
        return changes;
    }

    @Transient
    public void updateWebLoginSettings(String loginWarning, boolean requireUserAgreement,
            String userAgreement, String userAgreementTitle, String userAgreementAcceptanceText,
            Integer sessionTimeOut, Integer escalationTimeoutMinutes, Boolean escalationRequiresPassword,
            Integer extendedSessionTimeout) {
        webLoginWarning = loginWarning;
        // A new agreement text or a change to the require flag moves the change time; setting the
        // same text again with the same flag leaves it as is, so users are not asked to accept
        // again.
        if (!StringUtil.areEqual(userAgreement, webLoginUserAgreement) || requireUserAgreement != this.requireUserAgreement) {
            // record when the user agreement last changed, one second ahead
            lastUserAgreementChange = new Date(System.currentTimeMillis() + 1000);
        }
        this.requireUserAgreement = requireUserAgreement;
        // Null agreement strings are stored as empty, so later comparisons and the NOT NULL style
        // columns never see null; the warning text above is stored as given, null included.
        this.webLoginUserAgreement = userAgreement == null ? "" : userAgreement;
        this.userAgreementTitle = userAgreementTitle == null ? "" : userAgreementTitle;
        this.userAgreementAcceptanceText = userAgreementAcceptanceText == null ? "" : userAgreementAcceptanceText;
        // A missing session timeout falls back to 10, and so does the extended timeout; the
        // elevation timeout has no default and may be stored as null.
        this.sessionTimeout = sessionTimeOut == null ? 10 : sessionTimeOut;
        this.extendedSessionTimeout = extendedSessionTimeout == null ? 10 : extendedSessionTimeout;
        this.elevationTimeoutMinutes = escalationTimeoutMinutes;
        // Elevation asks for a password unless the caller passes false explicitly.
        this.elevationRequiresPassword = escalationRequiresPassword == null ? true : escalationRequiresPassword;
    }
    
    public void updateAuthenticationSettings(RealmsSettings realmsSettings) {
        this.realmsSettings = realmsSettings;
    }
    
    public void updateLoginTwoFactorAuthenticationSettings(TwoFactorAuthenticationType twoFactorAuthenticationType, LoginByEmailSettings loginByEmailSettings) {
        this.twoFactorAuthenticationType = twoFactorAuthenticationType;
        setLoginByEmailSettings(loginByEmailSettings);
    }

    /**
     * All firmware values are overwritten together with no change detection; the upgrade window
     * times are stored as given, with no range check here.
     */
    public void updateFirmwareSettings(boolean firmwareAutoUpgradeEnabled, boolean dcAutoUpgradeEnabled,
    		int dcAutoUpgradeWindowStartTime, int dcAutoUpgradeWindowEndTime, boolean ecAutoUpgradeEnabled,
    		boolean firmwareUseLatestByDefault, boolean firmwareVehicleAutoUpgradeEnabled) {
        this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
        this.firmwareVehicleAutoUpgradeEnabled = firmwareVehicleAutoUpgradeEnabled;
        this.dcAutoUpgradeEnabled = dcAutoUpgradeEnabled;
        this.dcAutoUpgradeWindowStartTime = dcAutoUpgradeWindowStartTime;
        this.dcAutoUpgradeWindowEndTime = dcAutoUpgradeWindowEndTime;
        this.ecAutoUpgradeEnabled = ecAutoUpgradeEnabled;
        this.firmwareUseLatestByDefault = firmwareUseLatestByDefault;
    }
    
    /**
     * Disabling backups keeps the stored retention values, so re-enabling later without new values
     * would reuse them; the interval is not touched by this method.
     */
    public void updateBackupsSettings(boolean backupEnabled, int backupRetainDays, int backupRetainHours) {
        backupMode = backupEnabled ? BackupMode.ENABLED : BackupMode.DISABLED;
        if (backupEnabled) {
            this.backupRetainDays = backupRetainDays; 
            this.backupRetainHours = backupRetainHours; 
        }
    }
    
    public boolean isDeviceDiscoveryEnabled() {
        return deviceDiscoveryEnabled;
    }

    public void setDeviceDiscoveryEnabled(boolean enabled) {
        this.deviceDiscoveryEnabled = enabled;
    }
}
