/*
 * Builds each section of configuration that is replicated to sites, one getter per section. A
 * getter that reads stored objects opens its own read-only context in try-with-resources and
 * converts the entities into metadata objects inside it; settings values are read afterwards
 * through logic. Some sections call recomputeHash once they are built. The only state is the Logic
 * reference, so getters can be called in any order and repeated.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.AutoIncidentCreationConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.CustomFieldsConfigurationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.CvmReplicationConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceImageMetadata;
import com.albenex.pss.manager.metadata.DeviceImagesConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileMetadata;
import com.albenex.pss.manager.metadata.ExportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.FootageDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.IncidentsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyMetadata;
import com.albenex.pss.manager.metadata.LegacyDeviceProfileMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MobileAppConfigPolicyMetadata;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.metadata.PlaybackReasonPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleMetadata;
import com.albenex.pss.manager.metadata.RoleMetadataReconciliationMode;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileMetadata;
import com.albenex.pss.manager.metadata.WifiProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.WifiProfileMetadata;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds each configuration section that the central server replicates to its sites, from the
 * current settings and the stored objects. Every call reads afresh; callers cache the results.
 * Values that hold no central state (profiles, fields, keys) are taken without their deleted
 * entries, so a site soft-deletes what is no longer sent.
 */
public class ConfigMetadataManager
{
    /**
     * Used only to log the failures that lead to a null or unavailable value in a section.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * The single dependency. Every getter reaches the database, the settings, the certificate
     * logic and the dependency resolver through it.
     */
    private final Logic logic;

    public ConfigMetadataManager(Logic logic)
    {
        this.logic = logic;
    }

    /**
     * Fetches the settings each time it is called. Getters that read several values take it once
     * into a local, so all of those values come from the same object.
     */
    private Settings settings()
    {
        return logic.getSettings().get();
    }

    /** The settings, which decide what is replicated. */
    public SettingsController getSettings()
    {
        // Returns the controller itself rather than a Settings object, so callers can use the
        // controller's own accessors.
        return logic.getSettings();
    }

    /**
     * What this central server replicates to its sites besides the basic metadata, and whether it
     * issues their VMA CA certificates. Its VMA CA is not sent with it: a site has it with the chain
     * of the signing certificate this server signs for it, and a second copy makes that site's VMA CA
     * cache refuse its certificates (more than one issuing certificate).
     */
    public CvmReplicationConfigurationMetadata getCvmReplicationConfigurationMetadata()
    {
        // The controller is used here, not settings(), because the VDS share and replicate flags
        // are read from its accessors.
        SettingsController settings = logic.getSettings();
        CvmReplicationConfiguration configuration = new CvmReplicationConfiguration();
        configuration.replicateKeys = settings.getVdsShareKeyConfiguration();
        configuration.replicateDeviceProfiles = settings.getVdsReplicateDeviceProfiles();
        // Asked at the moment of the call, so two calls can give different values if signing
        // becomes possible or stops being possible in between.
        configuration.canIssueVmaCaCerts = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class).canSignCertificatesRightNow();
        CvmReplicationConfigurationMetadata metadata = new CvmReplicationConfigurationMetadata(configuration, null);
        // The hash is recomputed only after every field is set, so it covers the configuration
        // just built.
        metadata.recomputeHash();
        return metadata;
    }

    private MetadataSerialiser serialiser()
    {
        // A new serialiser over the simple Gson is made on each call; the deletion policy sections
        // use it.
        return new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson());
    }

    /** The shareable keys, with the fingerprint of the default one (null if none). */
    public KeyConfigurationMetadata getKeyMetadata()
    {
        List<KeyMetadata> keys = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            for (Key key : ctxt.db.keys.findAllShareable(true))
            {
                keys.add(new KeyMetadata(key));
            }
        }
        // Read after the context is closed. With no default key, the fingerprint passed on is
        // null.
        Key defaultKey = settings().getDefaultShareableKey();
        return KeyConfigurationMetadata.create(keys, defaultKey == null ? null : defaultKey.getFingerprint());
    }

    /**
     * The replicable root certificates and private keys. When the keys cannot be decrypted the
     * section is sent as unavailable (logged).
     */
    public CertificateConfigurationMetadata getEstateAuthMetadata()
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // The encryptor comes from the certificate logic, and the footage signing flag is sent
            // along with the certificates and keys.
            return CertificateConfigurationMetadata.create(ctxt.db.certificates.getReplicatableRootCertificates(),
                ctxt.db.privateKeys.getReplicatableKeys(), logic.certificateLogic().getEncryptor(),
                settings().isDeviceFootageSigningEnabled());
        }
        catch (ScrambleKeyMissingException | EncryptionKeyException e)
        {
            // A missing scramble key or a bad encryption key gives an unavailable section instead
            // of throwing out of the getter.
            LOG.error(e, "Cannot build estate auth metadata for replication");
            return CertificateConfigurationMetadata.unavailable();
        }
    }

    public MobileAppConfigPolicyMetadata getMobileAppPolicyConfigMetadata()
    {
        return MobileAppConfigPolicyMetadata.create(settings().getMobileAppSettings());
    }

    /** The roles that are not deleted, matched at the site as the mode says. */
    public RoleConfigurationMetadata getRoleMetadata(RoleMetadataReconciliationMode mode)
    {
        List<RoleMetadata> roles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            for (PssRole role : ctxt.db.pssRoles.findAll(false))
            {
                // Every role is converted with the same mode, so one call never mixes
                // reconciliation modes.
                roles.add(new RoleMetadata(role, mode));
            }
        }
        return RoleConfigurationMetadata.create(roles);
    }

    /**
     * The device profiles that are not deleted, in the current form and in the legacy form for the
     * site's compat version, with the device settings that go with them. The vehicle admin
     * password is sent in clear (the site encrypts it with its own key); null when it cannot be
     * decrypted (logged).
     */
    public DeviceProfileConfigurationMetadata getDeviceProfileMetadata(int compatVersion)
    {
        List<DeviceProfileMetadata> profiles = new ArrayList<>();
        List<LegacyDeviceProfileMetadata> legacyProfiles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            for (DeviceProfile p : ctxt.db.deviceProfiles.findAll())
            {
                // Each profile that is kept goes into both lists, so the current and legacy lists
                // have the same length and order.
                if (!p.isDeleted())
                {
                    profiles.add(new DeviceProfileMetadata(p));
                    legacyProfiles.add(new LegacyDeviceProfileMetadata(p, compatVersion));
                }
            }
        }
        Settings s = settings();
        String adminPassword = null;
        // With no encrypted password stored, adminPassword stays null, which is the same value the
        // section carries when decryption fails. The hashed password is sent in every case.
        if (s.getDeviceSecurityAdminPasswordEncrypted() != null)
        {
            try
            {
                KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
                adminPassword = encryptor.decrypt(s.getDeviceSecurityAdminPasswordEncrypted());
            }
            catch (ScrambleKeyMissingException | KeyInvalidException e)
            {
                // Only ScrambleKeyMissingException and KeyInvalidException are caught here, a
                // different pair from the one the estate auth section catches.
                LOG.error(e, "Cannot decrypt the vehicle admin password for replication");
            }
        }
        return DeviceProfileConfigurationMetadata.create(profiles, legacyProfiles, s.getTimecodeTrackConfig(),
            s.getStreamingServerConfig(), s.getPartialChargeBattery(), s.isDeviceExpectConnectivityOnCharger(),
            s.getDeviceConnectionLossRestartTime(), s.getBluetoothMacAddressRange(), s.getDownloadOldestFilesFirst(),
            adminPassword, s.getDeviceSecurityAdminPasswordHashed(), s.isShutdownWhenCharged());
    }

    public WifiProfileConfigurationMetadata getWifiProfileMetadata()
    {
        List<WifiProfileMetadata> profiles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            for (WifiProfile p : ctxt.db.wifiProfiles.findAll())
            {
                if (!p.isDeleted())
                {
                    profiles.add(new WifiProfileMetadata(p));
                }
            }
        }
        // The default profile comes from logic, not from the loop, so its UUID is sent even if the
        // list does not hold it. With no default, the UUID is null.
        WifiProfile defaultProfile = logic.getDefaultWifiProfile();
        return WifiProfileConfigurationMetadata.create(profiles, defaultProfile == null ? null : defaultProfile.getUuid());
    }

    public VehicleNetworkProfileConfigurationMetadata getVehicleNetworkProfileMetadata()
    {
        List<VehicleNetworkProfileMetadata> profiles = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // Every profile getProfiles returns is added; this loop has no isDeleted check of its
            // own.
            for (VehicleNetworkProfile p : ctxt.db.vehicleNetworkProfiles.getProfiles())
            {
                profiles.add(new VehicleNetworkProfileMetadata(p));
            }
        }
        VehicleNetworkProfile defaultProfile = logic.getDefaultVehicleNetworkProfile();
        UUID defaultUuid = defaultProfile == null ? null : defaultProfile.getUuid();
        // A missing default profile gives a null default UUID.
        return VehicleNetworkProfileConfigurationMetadata.create(profiles, defaultUuid);
    }

    /** The normal and the alternate policy (those stored), with the two-factor settings. */
    public PasswordComplexityConfigurationMetadata getPasswordComplexityMetadata()
    {
        List<PasswordComplexity> complexities = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // The normal policy is read first and the alternate second, so list order tells them
            // apart. A policy that is not stored is skipped, so the list holds zero, one or two
            // entries.
            for (boolean alternate : new boolean[] { false, true })
            {
                PasswordComplexity c = ctxt.db.passwordComplexity.getPasswordComplexity(alternate);
                if (c != null)
                {
                    complexities.add(c);
                }
            }
        }
        Settings s = settings();
        return PasswordComplexityConfigurationMetadata.create(complexities, s.getTwoFactorAuthenticationType(),
            s.isExternalAppConfigEnabled());
    }

    /** Whether any group that is not deleted exists. */
    public boolean getUserGroupsExist()
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // True when the query returns at least one row.
            return !ctxt.db.pssUsersAndGroups.getPssUsersOrGroups(PssUserOrGroup.PssUserType.GROUP, false, false, false, null, null).isEmpty();
        }
    }

    /**
     * Each family as the JSON list of its fields that are not deleted (the form
     * CustomFieldsLogic.importCustomFields reads). The compat version is not used.
     */
    public CustomFieldsConfigurationMetadata getCustomFieldsMetadata(int compatVersion)
    {
        // Each of the five families is exported separately, in the order the constructor takes
        // them.
        return new CustomFieldsConfigurationMetadata(exportCustomFields(CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS),
            exportCustomFields(CustomFieldFamily.MEDIA), exportCustomFields(CustomFieldFamily.PLAYBACK_REASON),
            exportCustomFields(CustomFieldFamily.SHARE_REASON), exportCustomFields(CustomFieldFamily.ACCESS_REASON));
    }

    private String exportCustomFields(CustomFieldFamily family)
    {
        List<CustomFieldMetadata> fields = new ArrayList<>();
        // The false argument is passed to getCustomFields for every family.
        for (CustomField field : logic.customFieldsLogic().getCustomFields(family, false))
        {
            fields.add(new CustomFieldMetadata(field));
        }
        Gson gson = MetadataGsonBuilder.createSimpleGson();
        // Gson writes the list as a JSON array; a family with no fields gives the empty array
        // "[]".
        return gson.toJson(fields);
    }

    public FootageDeletionPolicyConfigurationMetadata getFootageDeletionPolicyMetadata()
    {
        Settings s = settings();
        // Takes the deletion policy, the scheduled deletion delay in seconds and a fresh
        // serialiser, then rehashes the result.
        FootageDeletionPolicyConfigurationMetadata metadata = new FootageDeletionPolicyConfigurationMetadata(
            s.getDeletionPolicy(), s.getVideosScheduledDeletedInSecs(), serialiser());
        metadata.recomputeHash();
        return metadata;
    }

    public ReportsDeletionPolicyConfigurationMetadata getReportsDeletionPolicyMetadata()
    {
        // Built from the single minimum-age value. Unlike the footage, exports and audit logs
        // sections, no recomputeHash call follows.
        return new ReportsDeletionPolicyConfigurationMetadata(settings().getReportsAutoDeleteMinAge());
    }

    public ExportsDeletionPolicyConfigurationMetadata getExportsDeletionPolicyMetadata()
    {
        ExportsDeletionPolicyConfigurationMetadata metadata = new ExportsDeletionPolicyConfigurationMetadata(settings().getDeletionPolicy());
        metadata.recomputeHash();
        return metadata;
    }

    /** The incident retention part of the deletion policy; the long period goes in seconds. */
    public IncidentsDeletionPolicyConfigurationMetadata getIncidentsDeletionPolicyMetadata()
    {
        DeletionPolicy dp = settings().getDeletionPolicy();
        MetadataSerialiser serialiser = serialiser();
        // A null retention type is sent as null and a null long period as 0 seconds. A long period
        // of 30 days is sent as 2592000. The three restriction parts go through one serialiser.
        return new IncidentsDeletionPolicyConfigurationMetadata(
            dp.getIncidentRetentionConfigurationType() == null ? null : dp.getIncidentRetentionConfigurationType().name(),
            dp.getNotifyWhenIncidentsNearDeletion(),
            dp.getSelectedIncidentCategory(),
            dp.getIncidentRetentionLongPeriod() == null ? 0 : dp.getIncidentRetentionLongPeriod().getSeconds(),
            serialiser.serialiseGroupedIncidentCategoryRestrictionsMetadata(dp.getIncidentCategorySpecificDeletionPolicies()),
            serialiser.serialiseIncidentCategoryRestrictionsMetadata(dp.getIncidentCategoryDefaultDeletionPolicies()),
            serialiser.serialiseIncidentCategoryRestrictionMetadata(dp.getIncidentRetentionPeriod()));
    }

    public AuditLogsDeletionPolicyConfigurationMetadata getAuditLogsDeletionPolicyMetadata()
    {
        AuditLogsDeletionPolicyConfigurationMetadata metadata = new AuditLogsDeletionPolicyConfigurationMetadata(settings().getDeletionPolicy());
        metadata.recomputeHash();
        return metadata;
    }

    /** The firmware upgrade settings and the device images that are not deleted. */
    public DeviceImagesConfigurationMetadata getDeviceImagesMetadata()
    {
        List<DeviceImageMetadata> images = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            for (DeviceImage image : ctxt.db.deviceImages.getImages(false, null, null))
            {
                images.add(new DeviceImageMetadata(image));
            }
        }
        Settings s = settings();
        // The upgrade flags and the dock controller upgrade window come from one Settings object,
        // with the image list read earlier.
        return new DeviceImagesConfigurationMetadata(s.isFirmwareAutoUpgradeEnabled(), s.isDcAutoUpgradeEnabled(),
            s.getDcAutoUpgradeWindowStartTime(), s.getDcAutoUpgradeWindowEndTime(), s.isEcAutoUpgradeEnabled(),
            s.isFirmwareVehicleAutoUpgradeEnabled(), images);
    }

    public CvmLicencesMetadata getCvmLicencesMetadata()
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // The licences are read inside the context and handed straight to the metadata
            // constructor.
            return new CvmLicencesMetadata(ctxt.db.pssLicenceRecords.getCvmLicences());
        }
    }

    public PlaybackReasonPolicyConfigurationMetadata getPlaybackReasonPolicyMetadata()
    {
        return new PlaybackReasonPolicyConfigurationMetadata(settings().getPlaybackReasonRequiredSecsSinceRecorded());
    }

    public AutoIncidentCreationConfigurationMetadata getAutoIncidentCreationMetadata()
    {
        return new AutoIncidentCreationConfigurationMetadata(settings().getAutoIncidentCreationSettings());
    }

    /** The UUID of the local basestation, which the sites record as their central server's id. */
    public String getCentralBasestationId()
    {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            Basestation local = ctxt.db.basestation.getLocal();
            // With no local basestation stored, the id sent is null.
            return local == null ? null : local.getUuid();
        }
    }

    public UUID getAgencyId()
    {
        // Read from the settings on each call, like the other settings-based sections.
        return settings().getAgencyId();
    }
}
