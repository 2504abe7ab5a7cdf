package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;

/**
 * A bundle of configuration sections sent from the central server to a site (one or a few
 * sections per chunk), or read from a configuration export. Each section is null when not sent;
 * the receiver imports every section that is present (see ReplicationLogic).
 */
public class ConfigurationMetadata {

    /** The central basestation id; a new one resets the site's replication state. */
    public String centralId;
    public KeyConfigurationMetadata keyConfiguration;
    /** Asks the site to create its footage signing CA key. */
    public GenerateKeySpecAdto createVmCaKeySpec;
    /** Asks the site to create its VMA signing key. */
    public GenerateKeySpecAdto createVmaSigningKeySpec;
    public String agencyId;
    public CertificateConfigurationMetadata estateAuth;
    public MobileAppConfigPolicyMetadata mobileAppConfigPolicy;
    public PasswordComplexityConfigurationMetadata passwordComplexity;
    public DeviceProfileConfigurationMetadata deviceProfiles;
    public RoleConfigurationMetadata roles;
    public UserConfigurationMetadata users;
    public WifiProfileConfigurationMetadata wifiProfiles;
    public VehicleNetworkProfileConfigurationMetadata vehicleNetworkProfiles;
    public CustomFieldsConfigurationMetadata customFields;
    public FootageDeletionPolicyConfigurationMetadata footageDeletionPolicy;
    public ReportsDeletionPolicyConfigurationMetadata reportDeletionPolicy;
    public ExportsDeletionPolicyConfigurationMetadata exportDeletionPolicy;
    public IncidentsDeletionPolicyConfigurationMetadata incidentDeletionPolicy;
    public AuditLogsDeletionPolicyConfigurationMetadata auditLogsDeletionPolicy;
    public PlatformChangeRequestSubmission platformChangeRequest;
    public String timeZoneId;
    public CvmLicencesMetadata cvmLicences;
    public CvmLicenceValidationMetadata cvmLicenceValidation;
    public DeviceImagesConfigurationMetadata deviceImages;
    public PlaybackReasonPolicyConfigurationMetadata playbackReasonPolicy;
    public UserPairingProfileConfigurationMetadata userPairingProfileConfig;
    public ImportProfileConfigurationMetadata importProfiles;
    public ExportProfileConfigurationMetadata exportProfiles;
    public AutoIncidentCreationConfigurationMetadata autoIncidentCreation;
    public VehicleConfigsMetadata vehicleConfigs;
    public OfficerPreferencesConfigurationMetadata officerPreferences;
    public CvmReplicationConfigurationMetadata cvmReplicationConfiguration;
    public ApnConfigurationMetadata apnConfiguration;

    public ConfigurationMetadata() {
    }
}
