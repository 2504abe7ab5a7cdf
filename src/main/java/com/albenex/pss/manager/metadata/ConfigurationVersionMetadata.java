package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.platform.PlatformInfo;

/**
 * What a site reports to its central server about the configuration it holds: for each replicated
 * section the hash of the content it last received and the format version (compat) it reads. A
 * null section means the site does not support it. The centre compares the hashes with its own and
 * sends the sections that differ, recording the new hash here as it does.
 * <p>
 * The compat numbers of roles (2), users (3: with groups) and custom fields (5) are those the
 * central side checks for or patches to; sections without a compat number report 1.
 */
public class ConfigurationVersionMetadata {

    public static final int ROLES_COMPAT_VERSION = 2;
    public static final int USERS_COMPAT_VERSION = 3;
    public static final int CUSTOM_FIELDS_COMPAT_VERSION = 5;
    public static final int DEFAULT_COMPAT_VERSION = 1;

    /** The hash of one section and the format version the site reads. */
    public static class HashVersion {
        public String hash;
        public Integer compat;

        public HashVersion() {
        }

        public HashVersion(String hash, int compat) {
            this.hash = hash;
            this.compat = compat;
        }

        /** 0 when the site gave none. */
        public int getCompat() {
            return compat == null ? 0 : compat;
        }
    }

    public HashVersion centralId;
    public HashVersion keyConfiguration;
    public HashVersion estateAuth;
    public HashVersion mobileAppConfigPolicy;
    public HashVersion roles;
    public HashVersion users;
    public HashVersion deviceProfiles;
    public HashVersion wifiProfiles;
    public HashVersion vehicleNetworkProfiles;
    public HashVersion passwordComplexity;
    public HashVersion customFields;
    public HashVersion autoIncidentCreation;
    public HashVersion videoDeletionPolicy;
    public HashVersion reportDeletionPolicy;
    public HashVersion exportDeletionPolicy;
    public HashVersion incidentDeletionPolicy;
    public HashVersion auditLogsDeletionPolicy;
    public HashVersion cvmLicences;
    public HashVersion cvmLicenceValidation;
    public HashVersion deviceImages;
    public HashVersion playbackReasonPolicy;
    public HashVersion userPairingProfiles;
    public HashVersion footageSigningIssuer;
    public HashVersion vmCaIssuer;
    public HashVersion agencyId;
    public HashVersion cvmReplicationConfiguration;
    /** The version of the officer preferences the site caught up to. */
    public HashVersion officerPreferences;
    /** The last vehicle configuration change sequence number the site received. */
    public HashVersion vehicleConfigs;

    public boolean supportsDeleteFootageAfterUpload = true;
    public String siteVersion;
    public String siteSchemaFingerprint;
    public String proxyVersion;
    public String timeZoneId;
    public PlatformInfo platformInfo;

    public ConfigurationVersionMetadata() {
    }

    /**
     * The versions held in the given configuration record, with the thumbprints of the roots of the
     * issuing chains of the footage signing and VM CA signing certificates (null when there is none).
     */
    public ConfigurationVersionMetadata(Configuration configuration, StoredCertificateChain footageSigningIssuing,
            StoredCertificateChain vmCaIssuing, String siteVersion) {
        this.siteVersion = siteVersion;
        this.siteSchemaFingerprint = configuration.getLocalSchemaFingerprint();
        centralId = version(configuration.getCentralBasestationId());
        keyConfiguration = version(configuration.getKeyConfigurationHash());
        estateAuth = version(configuration.getEstateAuthConfigurationHash());
        mobileAppConfigPolicy = version(configuration.getMobileAppConfigPolicyHash());
        roles = new HashVersion(configuration.getRoleConfigurationHash(), ROLES_COMPAT_VERSION);
        Long lastUser = configuration.getLastUserVersionNumber();
        users = new HashVersion(lastUser == null ? null : lastUser.toString(), USERS_COMPAT_VERSION);
        deviceProfiles = new HashVersion(configuration.getDeviceProfilesHash(), DeviceProfileMetadata.REPLICATION_COMPAT_VERSION);
        wifiProfiles = version(configuration.getWifiProfilesHash());
        vehicleNetworkProfiles = version(configuration.getVehicleNetworkProfilesHash());
        passwordComplexity = version(configuration.getPasswordComplexityHash());
        customFields = new HashVersion(configuration.getCustomFieldsHash(), CUSTOM_FIELDS_COMPAT_VERSION);
        autoIncidentCreation = version(configuration.getAutoIncidentCreationHash());
        videoDeletionPolicy = new HashVersion(configuration.getFootageDeletionPolicyHash(),
                FootageDeletionPolicyConfigurationMetadata.REPLICATION_COMPAT_VERSION);
        reportDeletionPolicy = version(configuration.getReportsDeletionPolicyHash());
        exportDeletionPolicy = version(configuration.getExportsDeletionPolicyHash());
        incidentDeletionPolicy = version(configuration.getIncidentsDeletionPolicyHash());
        auditLogsDeletionPolicy = version(configuration.getAuditLogsDeletionPolicyHash());
        cvmLicences = version(configuration.getCvmLicencesHash());
        cvmLicenceValidation = version(configuration.getCvmLicenceValidationHash());
        deviceImages = version(configuration.getDeviceImagesHash());
        playbackReasonPolicy = version(configuration.getPlaybackReasonPolicyHash());
        Long lastPairing = configuration.getLastUserPairingVersionNumber();
        userPairingProfiles = version(lastPairing == null ? null : lastPairing.toString());
        footageSigningIssuer = version(thumbprint(footageSigningIssuing));
        vmCaIssuer = version(thumbprint(vmCaIssuing));
        agencyId = version(configuration.getAgencyId());
        cvmReplicationConfiguration = version(configuration.getCvmReplicationConfigurationHash());
        Long lastPreferences = configuration.getLastOfficerPreferencesVersionNumber();
        officerPreferences = version(lastPreferences == null ? null : lastPreferences.toString());
        vehicleConfigs = version(Integer.toString(configuration.getLastReceivedVehicleConfigSeqNo()));
    }

    private static HashVersion version(String hash) {
        return new HashVersion(hash, DEFAULT_COMPAT_VERSION);
    }

    /** The thumbprint of the chain's top: the centre's CA once the centre has signed the site's certificate. */
    private static String thumbprint(StoredCertificateChain chain) {
        return chain == null || chain.certs.isEmpty() ? null : chain.getRootCert().getThumbprint();
    }

    /**
     * After the centre has sent a new central id: every section's hash is forgotten (so all are
     * sent again) and the central id is recorded.
     */
    public void reset(String newCentralId) {
        for (HashVersion v : new HashVersion[] {keyConfiguration, estateAuth, mobileAppConfigPolicy, roles, users,
                deviceProfiles, wifiProfiles, vehicleNetworkProfiles, passwordComplexity, customFields,
                autoIncidentCreation, videoDeletionPolicy, reportDeletionPolicy, exportDeletionPolicy,
                incidentDeletionPolicy, auditLogsDeletionPolicy, cvmLicences, cvmLicenceValidation, deviceImages,
                playbackReasonPolicy, userPairingProfiles, footageSigningIssuer, vmCaIssuer, agencyId,
                cvmReplicationConfiguration, officerPreferences, vehicleConfigs}) {
            if (v != null) {
                v.hash = null;
            }
        }
        if (centralId != null) {
            centralId.hash = newCentralId;
        }
    }
}
