/*
 * Hibernate entity that records what this station has replicated from a central basestation: one
 * hash per configuration area, version counters for users, pairings and officer preferences, a
 * vehicle config sequence number and a stored CVM replication configuration. create and reset put
 * every field into a known starting state, and resetIfFingerprintsAreInvalid calls reset again
 * when the stored schema fingerprint or permissions hash no longer match the current ones.
 * resetCvmLicences and resetEstateAuth clear single areas without touching the rest.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 *
 * Configuration state replicated from the central basestation.
 *
 */
@Entity
public class Configuration extends SerializableHibernateEntity {
    private static final long serialVersionUID = 7895675559930092657L;

    /**
     * Used only by resetIfFingerprintsAreInvalid to record why the stored state was cleared.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Preserved across resets triggered by resetIfFingerprintsAreInvalid, which passes the current
     * value back into reset.
     */
    private String centralBasestationId;
    private String keyConfigurationHash;
    private String estateAuthConfigurationHash;
    private String roleConfigurationHash;
    private String passwordComplexityHash;
    private String deviceProfilesHash;
    private String wifiProfilesHash;
    private String vehicleNetworkProfilesHash;
    /**
     * Nullable version counter; reset sets it to null, not zero.
     */
    private Long lastUserVersionNumber;
    private String localSchemaFingerprint;
    /**
     * Compared against PssPermission.PERMISSIONS_HASH to detect that the permission set has
     * changed since this row was written.
     */
    private String localPermissionsHash;
    private String customFieldsHash;
    private String footageDeletionPolicyHash;
    private String reportsDeletionPolicyHash;
    private String exportsDeletionPolicyHash;
    private String incidentsDeletionPolicyHash;
    private String cvmLicencesHash;
    private String cvmLicenceValidationHash;
    private String deviceImagesHash;
    private String playbackReasonPolicyHash;
    private String mobileAppConfigPolicyHash;
    private Long lastUserPairingVersionNumber;
    private String importProfilesHash;
    private String exportProfilesHash;
    private String autoIncidentCreationHash;
    private String auditLogsDeletionPolicyHash;
    private String agencyId;
    /**
     * Primitive int, so it can never be null; reset sets it back to 0.
     */
    private int lastReceivedVehicleConfigSeqNo;
    private Long lastOfficerPreferencesVersionNumber;
    /**
     * Persisted through the custom user type named on its getter; reset clears it to null while
     * its hash is cleared to the empty string.
     */
    private CvmReplicationConfiguration cvmReplicationConfiguration;
    private String cvmReplicationConfigurationHash;
    private String apnsHash;

    /**
     * Protected no-argument constructor for Hibernate to instantiate the entity; application code
     * goes through create so that every field is initialised.
     */
    protected Configuration() {
    }

    /**
     * The central basestation id starts as the empty string, and because reset also stores the
     * current permissions hash, a freshly created row is only reset later if the schema
     * fingerprint passed here differs from the one given to resetIfFingerprintsAreInvalid.
     */
    public static Configuration create(final String localSchemaFingerprint) {
        final Configuration configuration = new Configuration();
        configuration.reset("", localSchemaFingerprint);
        return configuration;
    }

    /**
     * Globally unique ID of the central basestation this is associated
     * with.
     */

    @JdbcTypeCode(Types.CLOB)    public String getCentralBasestationId() {
        return centralBasestationId;
    }

    public void setCentralBasestationId(final String centralBasestationId) {
        this.centralBasestationId = centralBasestationId;
    }

    @JdbcTypeCode(Types.CLOB)    public String getKeyConfigurationHash() {
        return keyConfigurationHash;
    }

    public void setKeyConfigurationHash(final String keyConfigurationHash) {
        this.keyConfigurationHash = keyConfigurationHash;
    }

    @JdbcTypeCode(Types.CLOB)    public String getRoleConfigurationHash() {
        return roleConfigurationHash;
    }

    public void setRoleConfigurationHash(final String roleConfigurationHash) {
        this.roleConfigurationHash = roleConfigurationHash;
    }

    @JdbcTypeCode(Types.CLOB)    public String getPasswordComplexityHash() {
        return passwordComplexityHash;
    }

    public void setPasswordComplexityHash(final String passwordComplexityHash) {
        this.passwordComplexityHash = passwordComplexityHash;
    }

    @JdbcTypeCode(Types.CLOB)    public String getDeviceProfilesHash() {
        return deviceProfilesHash;
    }

    public void setDeviceProfilesHash(final String deviceProfilesHash) {
        this.deviceProfilesHash = deviceProfilesHash;
    }

    @JdbcTypeCode(Types.CLOB)    public String getWifiProfilesHash() {
        return wifiProfilesHash;
    }

    public void setWifiProfilesHash(final String wifiProfilesHash) {
        this.wifiProfilesHash = wifiProfilesHash;
    }

    @JdbcTypeCode(Types.CLOB)    public String getVehicleNetworkProfilesHash() {
        return vehicleNetworkProfilesHash;
    }

    public void setVehicleNetworkProfilesHash(final String vehicleNetworkProfilesHash) {
        this.vehicleNetworkProfilesHash = vehicleNetworkProfilesHash;
    }

    /**
     * Version number of the last user synchronized with the central basestation.
     */

    public Long getLastUserVersionNumber() {
        return lastUserVersionNumber;
    }

    public void setLastUserVersionNumber(final Long lastUserVersionNumber) {
        this.lastUserVersionNumber = lastUserVersionNumber;
    }

    /**
     * A null fingerprint passed to create or reset breaks this constraint, since reset copies the
     * argument straight into the field.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getLocalSchemaFingerprint() {
        return localSchemaFingerprint;
    }

    public void setLocalSchemaFingerprint(final String localSchemaFingerprint) {
        this.localSchemaFingerprint = localSchemaFingerprint;
    }

    /**
     * Never cleared to the empty string by reset; it is always set to the current
     * PssPermission.PERMISSIONS_HASH, so it stays non-null.
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getLocalPermissionsHash() {
        return localPermissionsHash;
    }

    public void setLocalPermissionsHash(final String localPermissionsHash) {
        this.localPermissionsHash = localPermissionsHash;
    }

    /**
     * Hash value for the last known set of custom fields
     */
    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getCustomFieldsHash() {
        return customFieldsHash;
    }

    public void setCustomFieldsHash(final String customFieldsHash) {
        this.customFieldsHash = customFieldsHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getFootageDeletionPolicyHash() {
        return footageDeletionPolicyHash;
    }

    public void setFootageDeletionPolicyHash(final String footageDeletionPolicyHash) {
        this.footageDeletionPolicyHash = footageDeletionPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getReportsDeletionPolicyHash() {
        return reportsDeletionPolicyHash;
    }

    public void setReportsDeletionPolicyHash(final String reportDeletionPolicyHash) {
        this.reportsDeletionPolicyHash = reportDeletionPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getExportsDeletionPolicyHash() {
        return exportsDeletionPolicyHash;
    }

    public void setExportsDeletionPolicyHash(final String exportDeletionPolicyHash) {
        this.exportsDeletionPolicyHash = exportDeletionPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getIncidentsDeletionPolicyHash() {
        return incidentsDeletionPolicyHash;
    }

    public void setIncidentsDeletionPolicyHash(final String incidentDeletionPolicyHash) {
        this.incidentsDeletionPolicyHash = incidentDeletionPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getAuditLogsDeletionPolicyHash() {
        return auditLogsDeletionPolicyHash;
    }

    public void setAuditLogsDeletionPolicyHash(final String auditLogsDeletionPolicyHash) {
        this.auditLogsDeletionPolicyHash = auditLogsDeletionPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getCvmLicencesHash() {
        return cvmLicencesHash;
    }

    public void setCvmLicencesHash(final String cvmLicencesHash) {
        this.cvmLicencesHash = cvmLicencesHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getCvmLicenceValidationHash() {
        return cvmLicenceValidationHash;
    }

    public void setCvmLicenceValidationHash(final String cvmLicenceValidationHash) {
        this.cvmLicenceValidationHash = cvmLicenceValidationHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getDeviceImagesHash() {
        return deviceImagesHash;
    }

    public void setDeviceImagesHash(final String deviceImagesHash) {
        this.deviceImagesHash = deviceImagesHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getEstateAuthConfigurationHash() {
        return estateAuthConfigurationHash;
    }

    public void setEstateAuthConfigurationHash(final String estateAuthConfigurationHash) {
        this.estateAuthConfigurationHash = estateAuthConfigurationHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)    public String getPlaybackReasonPolicyHash() {
        return playbackReasonPolicyHash;
    }

    public void setPlaybackReasonPolicyHash(final String playbackReasonPolicyHash) {
        this.playbackReasonPolicyHash = playbackReasonPolicyHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    @Column(name = "companion_app_config_policy_hash", nullable = false)    public String getMobileAppConfigPolicyHash() {
        return mobileAppConfigPolicyHash;
    }

    public void setMobileAppConfigPolicyHash(final String mobileAppConfigPolicyHash) {
        this.mobileAppConfigPolicyHash = mobileAppConfigPolicyHash;
    }

    /**
     * Like the other version counters, reset sets this to null.
     */
    public Long getLastUserPairingVersionNumber() {
        return lastUserPairingVersionNumber;
    }

    public void setLastUserPairingVersionNumber(final Long lastUserPairingVersionNumber) {
        this.lastUserPairingVersionNumber = lastUserPairingVersionNumber;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getImportProfilesHash() {
        return importProfilesHash;
    }

    public void setImportProfilesHash(final String importProfilesHash) {
        this.importProfilesHash = importProfilesHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getExportProfilesHash() {
        return exportProfilesHash;
    }

    public void setExportProfilesHash(final String exportProfilesHash) {
        this.exportProfilesHash = exportProfilesHash;
    }

    @NotNull
    @JdbcTypeCode(Types.CLOB)
    public String getAutoIncidentCreationHash() {
        return autoIncidentCreationHash;
    }

    public void setAutoIncidentCreationHash(final String autoIncidentCreationHash) {
        this.autoIncidentCreationHash = autoIncidentCreationHash;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getAgencyId() {
        return agencyId;
    }

    public void setAgencyId(final String agencyId) {
        this.agencyId = agencyId;
    }

    public int getLastReceivedVehicleConfigSeqNo() {
        return lastReceivedVehicleConfigSeqNo;
    }

    public void setLastReceivedVehicleConfigSeqNo(final int lastReceivedVehicleConfigSeqNo) {
        this.lastReceivedVehicleConfigSeqNo = lastReceivedVehicleConfigSeqNo;
    }

    public Long getLastOfficerPreferencesVersionNumber() {
        return lastOfficerPreferencesVersionNumber;
    }

    public void setLastOfficerPreferencesVersionNumber(final Long lastOfficerPreferencesVersionNumber) {
        this.lastOfficerPreferencesVersionNumber = lastOfficerPreferencesVersionNumber;
    }

    @JdbcTypeCode(Types.CLOB)    public String getCvmReplicationConfigurationHash() {
        return cvmReplicationConfigurationHash;
    }

    public void setCvmReplicationConfigurationHash(String cvmReplicationConfigurationHash) {
        this.cvmReplicationConfigurationHash = cvmReplicationConfigurationHash;
    }

    @Type(CvmReplicationConfiguration.CvmReplicationConfigurationUserType.class)  public CvmReplicationConfiguration getCvmReplicationConfiguration() {
        return cvmReplicationConfiguration;
    }

    public void setCvmReplicationConfiguration(CvmReplicationConfiguration cvmReplicationConfiguration) {
        this.cvmReplicationConfiguration = cvmReplicationConfiguration;
    }

    @JdbcTypeCode(Types.CLOB)    public String getApnsHash() {
        return apnsHash;
    }

    public void setApnsHash(String apnsHash) {
        this.apnsHash = apnsHash;
    }

    /**
     * Overwrites every field: the two arguments are stored as given, the permissions hash is set
     * to the current PssPermission.PERMISSIONS_HASH, version counters become null, the sequence
     * number 0, the CVM replication configuration null, and all other strings the empty string.
     * For example reset("cb1", "fp2") leaves centralBasestationId "cb1" and localSchemaFingerprint
     * "fp2" with everything else cleared.
     */
    public void reset(final String centralBasestationId, final String localSchemaFingerprint) {
        this.centralBasestationId = centralBasestationId;
        this.keyConfigurationHash = "";
        this.estateAuthConfigurationHash = "";
        this.roleConfigurationHash = "";
        this.passwordComplexityHash = "";
        this.deviceProfilesHash = "";
        this.wifiProfilesHash = "";
        this.vehicleNetworkProfilesHash = "";
        this.lastUserVersionNumber = null;
        this.localSchemaFingerprint = localSchemaFingerprint;
        this.localPermissionsHash = PssPermission.PERMISSIONS_HASH;
        this.customFieldsHash = "";
        this.footageDeletionPolicyHash = "";
        this.reportsDeletionPolicyHash = "";
        this.exportsDeletionPolicyHash = "";
        this.incidentsDeletionPolicyHash = "";
        this.cvmLicencesHash = "";
        this.cvmLicenceValidationHash = "";
        this.deviceImagesHash = "";
        this.playbackReasonPolicyHash = "";
        this.mobileAppConfigPolicyHash = "";
        this.lastUserPairingVersionNumber = null;
        this.importProfilesHash = "";  
        this.exportProfilesHash ="";
        this.autoIncidentCreationHash="";
        this.auditLogsDeletionPolicyHash="";
        this.agencyId = "";
        this.lastReceivedVehicleConfigSeqNo = 0;
        this.lastOfficerPreferencesVersionNumber = null;
        this.cvmReplicationConfigurationHash = "";
        this.cvmReplicationConfiguration = null;
        this.apnsHash = "";
    }

    /**
     * Checks the schema fingerprint first and the permissions hash only if the fingerprints match;
     * either mismatch calls reset, which keeps the central basestation id and stores
     * newSchemaFingerprint. For example a stored fingerprint "A" against "B" resets and stores
     * "B"; "A" against "A" with a stale permissions hash also resets; when both match nothing
     * changes.
     */
    public void resetIfFingerprintsAreInvalid(final String newSchemaFingerprint) {
        if (!StringUtil.areEqual(localSchemaFingerprint, newSchemaFingerprint)) {
            LOG.info("Resetting replicated config store (db fingerprint %s->%s)", localSchemaFingerprint, newSchemaFingerprint);
            reset(centralBasestationId, newSchemaFingerprint);
        } else if (!StringUtil.areEqual(localPermissionsHash, PssPermission.PERMISSIONS_HASH)) {
            // Here the fingerprints are already equal, so passing newSchemaFingerprint to reset
            // leaves the fingerprint as it was and only the cleared fields and the refreshed
            // permissions hash differ.
            LOG.info("Resetting replicated config store (permissions hash %s->%s)", localPermissionsHash, PssPermission.PERMISSIONS_HASH);
            reset(centralBasestationId, newSchemaFingerprint);
        }

    }

    /**
     * Reset CVM licencing configuration hashes.
     */
    public void resetCvmLicences() {
        // Clears only the two licence hashes; all other replicated state is kept.
        this.cvmLicencesHash = "";
        this.cvmLicenceValidationHash = "";
    }

    /**
     * Reset estate auth configuration hash.
     *
     * @return True if the config changed; false if it was already
     *         empty.
     */
    public boolean resetEstateAuth() {
        // The result is computed before the field is cleared. For example a hash of "x" returns
        // true and leaves "", and a second call then returns false.
        final boolean changed = !StringUtil.isEmpty(estateAuthConfigurationHash);
        this.estateAuthConfigurationHash = "";
        return changed;
    }
}
