/*
 * Applies a bundle of configuration metadata, from central replication or a configuration import,
 * to this installation inside one database transaction. Each non-null section of the incoming
 * ConfigurationMetadata is handed to its own import method. That method updates entities or
 * settings, records the section's hash on the Configuration record, and may add an ImportResult,
 * while the caller flags what changed in a ConfigChangeInfo. A dry run does the same matching but
 * rolls the transaction back and fires no change notification. The Configuration seen at commit is
 * cached for the replication-status queries, and a ReplicationState plus at most one deferred
 * task, both guarded by the state's mutex, handle delayed change notification.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateSuspendedContext;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.CoreDatabaseDataAccessRegistry;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.Configuration;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.CvmVmCaConfiguration;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PasswordChecker;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.TimecodeTrackConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Imports replicated configuration metadata into the installation, using the serialised metadata
 * objects.
 */
public class ReplicationLogic
{

    /**
     * Chooses how an import behaves: CVM_REPLICATION matches roles by central ID, both
     * config-import modes match them by UUID, and CONFIG_IMPORT_DRYRUN rolls the whole transaction
     * back and suppresses change notification.
     */
    public enum ImportMode
    {
        CVM_REPLICATION,
        CONFIG_IMPORT,
        CONFIG_IMPORT_DRYRUN,
    }

    private static final Log LOG = Log.makeLog();
    /**
     * Written into every Configuration this class creates or resets, used when checking an
     * existing record's fingerprints, and reported back in ConfigurationVersionMetadata.
     */
    private static final String REPLICATION_VERSION = Version.getVdsReportedVersion();
    /**
     * Delay before a deferred notification runs, applied with TimeUnit.MINUTES in
     * notifyVaultOfMetadataChangeLater.
     */
    private static final long DEFERRED_REPLICATION_MINS = 60;
    private final Logic logic;
    private final PasswordChecker passwordChecker;
    /**
     * Created once per instance and handed out by getReplicationState; its mutex also guards
     * deferredReplicationTask.
     */
    private final ReplicationState replicationState;

    /**
     * Future of the single pending deferred notification, or null when none is scheduled; read and
     * written only while holding replicationState's mutex.
     */
    private ScheduledFuture<?> deferredReplicationTask;
    /**
     * Filled on first use by getCachedCurrentConfiguration and replaced by onCommit callbacks from
     * importConfigurationMetadata and updateConfiguration. Changes made to the record elsewhere
     * are not seen here until one of those replaces it.
     */
    private Configuration cachedConfiguration;

    public ReplicationLogic(Logic logic, PasswordChecker passwordChecker)
    {
        this.logic = logic;
        this.passwordChecker = passwordChecker;
        replicationState = new ReplicationState();
    }

    /**
     * Opens its own context, so calling it writes a new record at REPLICATION_VERSION if none
     * exists. Otherwise it lets the stored record reset itself when its fingerprints don't fit
     * that version, and commits before returning either one.
     */
    private Configuration getCurrentConfiguration()
    {
        Configuration configuration;
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            configuration = ctxt.db.configuration.getCurrentConfiguration();
            if (configuration == null)
            {
                configuration = Configuration.create(REPLICATION_VERSION);
                ctxt.db.configuration.save(configuration);
            }
            else
            {
                configuration.resetIfFingerprintsAreInvalid(REPLICATION_VERSION);
            }
            ctxt.commit();
        }
        return configuration;
    }

    /**
     * Bundles the current Configuration with the issuing certificates of the live footage signing
     * certificate and the VMCA signing certificate, plus the version string. Because
     * getCurrentConfiguration is used, this call may create or reset the stored record.
     */
    public ConfigurationVersionMetadata getCurrentConfigurationMetadata()
    {
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return new ConfigurationVersionMetadata(
            getCurrentConfiguration(),
            logic.certificateLogic().footageSigningCertLogic().getLiveCertificate().getIssuing(),
            vmcaStatusChecker.getSigning().getIssuing(),
            REPLICATION_VERSION
        );
    }

    /**
     * Only the first call reads the database; later calls return the stored object until a commit
     * callback replaces it.
     */
    private Configuration getCachedCurrentConfiguration()
    {
        if (cachedConfiguration == null)
        {
            cachedConfiguration = getCurrentConfiguration();
        }
        return cachedConfiguration;
    }

    /**
     * Passes null for both the subject and the lowest assignable role tier, which the role import
     * receives unchanged.
     */
    public List<ImportResult> importConfigurationMetadata(
        ConfigurationMetadata configurationMetadata, PlatformChangeHandler platformChangeHandler, ImportMode importMode)
        throws ScrambleKeyMissingException, EncryptionFailureException
    {
        return importConfigurationMetadata(configurationMetadata, platformChangeHandler, importMode, null, null);
    }

    /**
     * Runs the sections in a fixed order inside one outer context and returns null only when the
     * metadata itself is null. Otherwise it returns one ImportResult for each section that
     * produces one, possibly none. The two declared exceptions come from the device profile import
     * and leave this method before the commit is reached.
     */
    public List<ImportResult> importConfigurationMetadata(
        ConfigurationMetadata configurationMetadata,
        PlatformChangeHandler platformChangeHandler,
        ImportMode importMode,
        PssSubject subject,
        Integer lowestAssignableRoleTier)
        throws ScrambleKeyMissingException, EncryptionFailureException
    {
        if (configurationMetadata == null)
        {
            return null;
        }

        List<ImportResult> importResults = new ArrayList<>();
        ConfigChangeInfo changes = new ConfigChangeInfo();
        // Passed only to the section importers that accept it; those skip settings writes and
        // service calls but still run their matching and set their hashes, which the final
        // rollback discards.
        boolean dryRun = importMode == ImportMode.CONFIG_IMPORT_DRYRUN;
        boolean allowNestedOuterContexts = !dryRun;

        // A dry run is rolled back, so it doesn't join an enclosing outer context
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(allowNestedOuterContexts))
        {
            // Unlike getCurrentConfiguration, a missing record is created only in memory here and
            // saved after all sections run, so a dry run that rolls back leaves no record behind.
            Configuration currentConfiguration = ctxt.db.configuration.getCurrentConfiguration();
            if (currentConfiguration == null)
            {
                currentConfiguration = Configuration.create(REPLICATION_VERSION);
            }

            // Handled before every other section, so the role central IDs it clears are gone
            // before roles are matched by central ID, and later sections set their hashes on the
            // record as reset.
            if (configurationMetadata.centralId != null)
            {
                changeReplicationCentralId(ctxt.db, configurationMetadata.centralId, currentConfiguration);
            }
            if (configurationMetadata.keyConfiguration != null)
            {
                // Flagged whenever the section is present, even if every key in it ends up
                // skipped.
                changes.shareableKeysUpdated = true;
                ImportResult importResult
                    = importKeyConfigurationMetadata(configurationMetadata.keyConfiguration, currentConfiguration, dryRun);
                importResults.add(importResult);
            }
            // Any failure while creating the certificate is logged inside
            // createFootageSigningCaCert, so the rest of the import still runs.
            if (configurationMetadata.createVmCaKeySpec != null)
            {
                createFootageSigningCaCert(configurationMetadata.createVmCaKeySpec);
            }
            if (configurationMetadata.agencyId != null)
            {
                importAgencyId(configurationMetadata.agencyId, currentConfiguration);
            }
            // Flags the change before importing; importEstateAuthMetadata swallows its own
            // security failures, so the flag stays set even when nothing was imported.
            if (configurationMetadata.estateAuth != null)
            {
                changes.companionAppCaKeysUpdated = true;
                importEstateAuthMetadata(configurationMetadata.estateAuth, currentConfiguration);
            }
            if (configurationMetadata.mobileAppConfigPolicy != null)
            {
                changes.mobileAppSettingsChanged = true;
                importMobileAppConfigPolicyMetadata(configurationMetadata.mobileAppConfigPolicy, currentConfiguration);
            }
            if (configurationMetadata.passwordComplexity != null)
            {
                changes.passwordComplexityUpdated = true;
                importResults.add(
                    importPasswordComplexityMetadata(configurationMetadata.passwordComplexity,
                        currentConfiguration, dryRun));
            }
            // The map must be created here because importDeviceProfileMetadata puts every existing
            // or soft-deleted profile into it, keyed by entity ID.
            if (configurationMetadata.deviceProfiles != null)
            {
                changes.deviceProfilesUpdated = true;
                changes.updatedDeviceProfiles = new HashMap<>();
                changes.timecodeTrackConfigChanged = true;
                changes.streamingServerConfigChanged = true;
                changes.globalDeviceProfileSettingsChanged = true;
                changes.bluetoothMacRangeChanged = true;

                importResults.add(
                    importDeviceProfileMetadata
                        (
                            ctxt.db,
                            configurationMetadata.deviceProfiles,
                            currentConfiguration,
                            changes,
                            dryRun
                        ));
            }
            if (configurationMetadata.roles != null)
            {
                changes.rolesUpdated = true;

                // Central replication identifies roles by the central side's role ID, while a
                // config import, which may come from an unrelated installation, identifies them by
                // UUID.
                RoleMetadataReconciliationMode reconiliationMode;
                if (importMode == ImportMode.CVM_REPLICATION)
                {
                    reconiliationMode = RoleMetadataReconciliationMode.CENTRAL_ID;
                }
                else
                {
                    reconiliationMode = RoleMetadataReconciliationMode.UUID;
                }
                ImportResult roleImportResult =
                    importRolesMetadata
                        (
                            ctxt,
                            configurationMetadata.roles,
                            currentConfiguration,
                            reconiliationMode,
                            dryRun,
                            importMode,
                            subject,
                            lowestAssignableRoleTier
                        );
                importResults.add(roleImportResult);
            }
            if (configurationMetadata.users != null)
            {
                // The map is null when the users list is null or empty, so usersUpdated is true
                // only when at least one user entry was processed.
                changes.updatedUserOrGroupMap = importUsersMetadata(ctxt.db, configurationMetadata.users, currentConfiguration);
                changes.usersUpdated = changes.updatedUserOrGroupMap != null;
            }
            if (configurationMetadata.wifiProfiles != null)
            {
                changes.wifiProfilesUpdated = true;
                importResults.add(
                    importWifiProfileMetadata(ctxt.db, configurationMetadata.wifiProfiles, currentConfiguration, dryRun));
            }
            if (configurationMetadata.vehicleNetworkProfiles != null)
            {
                changes.vehicleNetworkProfilesUpdated = true;
                importResults.add(
                    importVehicleNetworkProfileMetadata(
                        ctxt.db,
                        configurationMetadata.vehicleNetworkProfiles,
                        currentConfiguration,
                        dryRun
                    )
                );
            }
            if (configurationMetadata.customFields != null)
            {
                importResults.add(importCustomFieldsMetadata(configurationMetadata.customFields, currentConfiguration, dryRun));
            }
            if (configurationMetadata.footageDeletionPolicy != null)
            {
                changes.footageDeletionPolicyUpdated = true;
                importResults.add(
                    importFootageDeletionPolicyMetadata(
                        configurationMetadata.footageDeletionPolicy,
                        currentConfiguration,
                        dryRun
                    ));
            }
            if (configurationMetadata.reportDeletionPolicy != null)
            {
                changes.reportsDeletionPolicyUpdated = true;
                importResults.add(
                    importReportDeletionPolicyMetadata(
                        configurationMetadata.reportDeletionPolicy,
                        currentConfiguration,
                        dryRun
                    ));
            }
            if (configurationMetadata.exportDeletionPolicy != null)
            {
                changes.exportsDeletionPolicyUpdated = true;
                importResults.add(
                    importExportDeletionPolicyMetadata(
                        configurationMetadata.exportDeletionPolicy,
                        currentConfiguration,
                        dryRun));
            }
            if (configurationMetadata.incidentDeletionPolicy != null)
            {
                changes.incidentsDeletionPolicyUpdated = true;
                importResults.add(
                    importIncidentDeletionPolicyMetadata(
                        configurationMetadata.incidentDeletionPolicy,
                        currentConfiguration,
                        dryRun
                    ));
            }
            // A platform change request is dropped silently when no handler is supplied; the
            // logger's name is passed as the user name.
            if (configurationMetadata.platformChangeRequest != null && platformChangeHandler != null)
            {
                platformChangeHandler.applyPlatformChangeRequest(
                    configurationMetadata.platformChangeRequest, LOG.getName());
            }
            // timeZoneUpdated takes whatever TimeZoneUtil.configure returns, so an unchanged zone
            // need not count as a change.
            if (configurationMetadata.timeZoneId != null)
            {
                changes.timeZoneUpdated = TimeZoneUtil.configure(configurationMetadata.timeZoneId);
            }
            // With both parts present, licences and validation are applied together and both
            // hashes are recorded. With validation alone, only the validation info is applied.
            // Licences without validation are ignored.
            if (
                configurationMetadata.cvmLicences != null
                    && configurationMetadata.cvmLicenceValidation != null
            )
            {
                logic.licenceLogic()
                    .applyCvmLicences(
                        configurationMetadata.cvmLicences,
                        configurationMetadata.cvmLicenceValidation);
                currentConfiguration.setCvmLicencesHash(configurationMetadata.cvmLicences.getHash());
                currentConfiguration.setCvmLicenceValidationHash(configurationMetadata.cvmLicenceValidation.getHash());
            }
            else if (configurationMetadata.cvmLicenceValidation != null)
            {
                logic.licenceLogic().applyCvmLicenceValidationInfo(configurationMetadata.cvmLicenceValidation);
                currentConfiguration.setCvmLicenceValidationHash(configurationMetadata.cvmLicenceValidation.getHash());
            }
            // Both image flags are set whenever the section is present, because
            // importDeviceImagesMetadata changes firmware settings and the image list together.
            if (configurationMetadata.deviceImages != null)
            {
                changes.deviceImagesUpdated = true;
                changes.deviceImageSettingsUpdated = true;
                importDeviceImagesMetadata(configurationMetadata.deviceImages, currentConfiguration);
            }
            if (configurationMetadata.playbackReasonPolicy != null)
            {
                changes.playbackReasonPolicyUpdated = true;
                importPlaybackReasonPolicyMetadata(configurationMetadata.playbackReasonPolicy, currentConfiguration);
            }
            // Unlike most sections, this flag comes from the consolidation result, so a section
            // that changes nothing raises no pairing change.
            if (configurationMetadata.userPairingProfileConfig != null)
            {
                changes.userPairingProfileChanged = importUserPairingProfileMetadata(configurationMetadata.userPairingProfileConfig, currentConfiguration);
            }
            if (configurationMetadata.importProfiles != null)
            {
                changes.importProfilesUpdated = true;
                importResults.add(importImportProfiles(ctxt.db, configurationMetadata.importProfiles, currentConfiguration));
            }
            if (configurationMetadata.exportProfiles != null)
            {
                changes.exportProfilesUpdated = true;
                importResults.add(importExportProfiles(ctxt.db, configurationMetadata.exportProfiles, currentConfiguration));
            }
            if (configurationMetadata.autoIncidentCreation != null)
            {
                changes.autoIncidentCreationSettingsUpdated = true;
                importAutoIncidentCreationMetadata(configurationMetadata.autoIncidentCreation, currentConfiguration);
            }
            if (configurationMetadata.auditLogsDeletionPolicy != null)
            {
                changes.auditLogsDeletionPolicyUpdated = true;
                importResults.add(importAuditLogsDeletionPolicyMetadata(
                    configurationMetadata.auditLogsDeletionPolicy, currentConfiguration, dryRun));
            }
            // This section is expected only outside a dry run, because importVehicleConfigMetadata
            // persists device changes outside this transaction, where a rollback would not undo
            // them.
            if (configurationMetadata.vehicleConfigs != null)
            {
                assert !dryRun;
                importVehicleConfigMetadata(configurationMetadata.vehicleConfigs, currentConfiguration);
            }
            if (configurationMetadata.officerPreferences != null)
            {
                // A null result means the section carried no preferences list; the flag is raised
                // only when consolidation reports actual changes.
                UserAndGroupLogic.OfficerPreferencesConsolidationResult result
                    = importOfficerPreferencesMetadata(configurationMetadata.officerPreferences, currentConfiguration);
                if (result != null && result.changes)
                {
                    changes.officerPreferencesUpdated = true;
                }
            }
            // Takes effect on the next reads by areKeysReplicatedFromCvm and
            // canCvmIssueCertificates only after the commit replaces the cached Configuration.
            if (configurationMetadata.cvmReplicationConfiguration != null)
            {
                updateCvmReplicationConfiguration(configurationMetadata.cvmReplicationConfiguration, currentConfiguration);
                changes.replicationSettingsUpdated = true;
            }
            if (configurationMetadata.apnConfiguration != null)
            {
                importApnConfiguration(configurationMetadata.apnConfiguration, currentConfiguration);
                changes.apnsUpdated = true;
            }
            if (configurationMetadata.createVmaSigningKeySpec != null)
            {
                createVmSigningCert(configurationMetadata.createVmaSigningKeySpec);
            }

            // Covers the record created in memory above; an existing record is already attached to
            // the context.
            if (currentConfiguration.isTransient())
            {
                ctxt.db.configuration.save(currentConfiguration);
            }
            // Update the cache only once the transaction commits
            Configuration finalConfig = currentConfiguration;
            ctxt.onCommit(() -> cachedConfiguration = finalConfig);
            // Rolling back discards the entity changes and hashes set by every section, including
            // a newly created Configuration.
            if (dryRun)
            {
                ctxt.rollback();
            }
            else
            {
                ctxt.commit();
            }
        }

        // Runs after the context has closed, so listeners act on committed data; a dry run or an
        // import that flagged nothing notifies no one.
        if (!dryRun && changes.hasChanges())
        {
            logic.fireConfigurationChanged(changes);
        }

        return importResults;
    }

    /**
     * Clears every role's central ID and resets the stored Configuration with an empty central ID,
     * committing both in this context.
     */
    public void resetConfigurationStateWithoutCentralBaseStationId()
    {
        try (PssHibernateThreadContext ctxt = logic.getContext())
        {
            changeReplicationCentralId(ctxt.db, "", getCurrentConfiguration());
            ctxt.commit();
        }
    }

    /**
     * Clears every role's central ID so that neither CENTRAL_ID matching in mapImportedRoles nor
     * MyUserMapper.getRole can link to an ID issued by a previous central base station, then
     * resets the Configuration for the new ID.
     */
    private void changeReplicationCentralId(CoreDatabaseDataAccessRegistry db
        , String centralBasestationId, Configuration currentConfiguration)
    {
        LOG.info("Resetting replication state for new basestation %s", centralBasestationId);
        for (PssRole role : db.pssRoles.findAll())
        {
            if (role.getCentralRoleId() != null)
            {
                role.setCentralRoleId(null);
            }
        }
        currentConfiguration.reset(centralBasestationId, REPLICATION_VERSION);
    }

    /**
     * Reconciles local shareable keys with the incoming set by fingerprint. Example: local keys A,
     * B and C, incoming A with the same description and a new key D marked default. A is kept with
     * no count, D is added (added 1) and made default, and B and C are deleted (deleted 2). A dry
     * run counts the same way but changes nothing.
     */
    private ImportResult importKeyConfigurationMetadata
    (
        KeyConfigurationMetadata keyConfigurationMetadata,
        Configuration configurationVersions, boolean dryRun
    )
    {
        Map<String, Key> fingerprintsToKeys = new HashMap<>();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();

        LOG.info("Importing %s replicated keys", keyConfigurationMetadata.getKeys().size());

        // Every local shareable key starts in this map; whatever is still in it after the incoming
        // loop is treated as removed.
        logic.shareableKeyLogic()
            .findAllShareable(false, true)
            .forEach(shareableKey -> fingerprintsToKeys.put(shareableKey.getFingerprint(), shareableKey));

        Key defaultKey = null;
        for (KeyMetadata key : keyConfigurationMetadata.getKeys())
        {
            // Removing the entry marks the key as kept, so it is never deleted below, even when
            // this entry is later skipped.
            Key currentKey = fingerprintsToKeys.remove(key.getFingerprint());
            try
            {
                // Give any other key with the same description a random one, so that the description is free for this key
                Key matchedDescriptionKey = fingerprintsToKeys.values().stream().filter(k -> StringUtil.areEqual(k.getDescription(), key.getDescription()))
                    .findFirst().orElse(null);
                // In a dry run the clashing key keeps its description; the rename is not counted
                // in any stat.
                if (matchedDescriptionKey != null && !dryRun)
                {
                    logic.shareableKeyLogic().updateShareableKeyDescription(matchedDescriptionKey, UUID.randomUUID().toString());
                }
                // An existing key whose description differs is counted as updated; one with the
                // same description is kept without being counted.
                if (currentKey != null && !StringUtil.areEqual(currentKey.getDescription(), key.getDescription()))
                {
                    if (!dryRun)
                    {
                        logic.shareableKeyLogic().updateShareableKeyDescription(currentKey, key.getDescription());
                    }
                    stats.updated++;
                }
                else if (currentKey == null)
                {
                    if (!dryRun)
                    {
                        currentKey = new Key(key.getDescription(), key.getKeyText().toCharArray(), true);
                        logic.shareableKeyLogic().addKey(currentKey, getAuditSession());
                    }
                    stats.added++;
                }
                // When no incoming key has the default fingerprint, defaultKey stays null and that
                // null is passed to setDefaultShareableKey. In a dry run currentKey may be null,
                // which is why the dryRun check comes first.
                if (!dryRun && StringUtil.areEqual(currentKey.getFingerprint(), keyConfigurationMetadata.getDefaultKeyFingerprint()))
                {
                    defaultKey = currentKey;
                }
            }
            catch (IllegalArgumentException e)
            {
                // A key that fails to parse or save is counted as skipped and the loop moves on;
                // it was already removed from the map, so it is not deleted either.
                LOG.warn("Could not import key.", e);
                stats.skipped++;
            }
        }

        if (!dryRun)
        {
            logic.shareableKeyLogic().setDefaultShareableKey(defaultKey, getAuditSession());
        }
        // Only keys absent from the incoming set reach this loop; each successful delete, or each
        // one that would happen in a dry run, counts once.
        for (Key deletedKey : fingerprintsToKeys.values())
        {
            try
            {
                if (!dryRun)
                {
                    logic.shareableKeyLogic().deleteShareableKey(deletedKey, getAuditSession());
                }
                stats.deleted++;
            }
            catch (Throwable t)
            {
                // A key that can't be deleted is counted as skipped
                LOG.error(t, "Failed to delete shareable key %s", deletedKey);
                stats.skipped++;
            }
        }
        // Recorded even when some keys were skipped, so the stored hash marks the section as
        // applied.
        configurationVersions.setKeyConfigurationHash(keyConfigurationMetadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.SHAREABLE_DEVICE_KEYS, false, null, stats);
    }

    /**
     * Imports certificate metadata only when the section reports itself available, and also copies
     * its footage signing flag into settings. The hash is set inside the try, so a security
     * failure is logged and leaves the previous hash in place.
     */
    private void importEstateAuthMetadata(CertificateConfigurationMetadata estateAuth, Configuration configurationVersions)
    {
        try
        {
            if (estateAuth.isAvailable())
            {
                LOG.info("Importing estate auth keys");
                logic.certificateLogic().importCvmMetadata(estateAuth);
                updateSettings(settings -> settings.setDeviceFootageSigningEnabled(estateAuth.isFootageSigningEnabled()));
            }
            configurationVersions.setEstateAuthConfigurationHash(estateAuth.getHash());
        }
        catch (ScrambleKeyMissingException | GeneralSecurityException e)
        {
            LOG.error(e, "Failed to import estate auth metadata from CVM");
        }

    }

    /**
     * Outside a dry run, applies the complexity rules and copies the two-factor type and the
     * external app config flag into settings in one settings update. The hash is recorded either
     * way.
     */
    private ImportResult importPasswordComplexityMetadata(PasswordComplexityConfigurationMetadata passwordComplexity, Configuration currentConfiguration, boolean dryRun)
    {
        LOG.info("Importing replicated password complexity");
        if (!dryRun)
        {
            logic.passwordComplexityLogic().importMetadata(passwordComplexity);
            updateSettings(settings ->
            {
                settings.setTwoFactorAuthenticationType(passwordComplexity.getTfaType());
                settings.setExternalAppConfigEnabled(passwordComplexity.isExternalAppConfigEnabled());
            });
        }
        currentConfiguration.setPasswordComplexityHash(passwordComplexity.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.PASSWORD_COMPLEXITY, false, null);
    }

    /**
     * Takes no dry-run flag; the settings write always happens.
     */
    private void importMobileAppConfigPolicyMetadata(MobileAppConfigPolicyMetadata metadata, Configuration currentConfiguration)
    {
        updateSettings(settings -> settings.setMobileAppSettings(metadata.getMobileAppSettings()));
        currentConfiguration.setMobileAppConfigPolicyHash(metadata.getHash());
    }

    /**
     * When the roles list is null, only the hash is recorded. Otherwise each imported role is
     * paired with a local role or a new one, updated from the metadata and saved if new. The
     * permission refresh for all touched roles is deferred until commit.
     */
    private ImportResult importRolesMetadata
    (
        PssHibernateThreadContext ctxt,
        RoleConfigurationMetadata roles,
        Configuration currentConfiguration,
        RoleMetadataReconciliationMode reconciliationMode,
        boolean dryRun,
        ImportMode importMode,
        PssSubject subject,
        Integer lowestAssignableRoleTier
    )
    {
        if (roles.getRoles() != null)
        {
            LOG.info("Importing %s replicated roles", roles.getRoles().size());
            List<PssRole> dbRoles = ctxt.db.pssRoles.findAll();
            // Map imported roles to db records, matching by role type, then by UUID or central ID according
            // to the reconciliation mode, then by name
            Map<RoleMetadata, PssRole> roleMap = mapImportedRoles(roles.getRoles(), dbRoles, reconciliationMode);
            List<PssRole> updatedRoles = new ArrayList<>();
            for (Map.Entry<RoleMetadata, PssRole> e : roleMap.entrySet())
            {
                final PssRole dbRole = e.getValue();
                final RoleMetadata metadata = e.getKey();
                // Roles run after device profiles in importConfigurationMetadata, so the default
                // profiles a role refers to are looked up after that section has been applied.
                List<DeviceProfile> defaultDeviceProfiles = ctxt.db.deviceProfiles.findByUuids(metadata.getDefaultDeviceProfileUuids());

                metadata.updateEntity
                (
                    dbRole, 
                    defaultDeviceProfiles,
                    reconciliationMode, 
                    importMode,
                    logic,
                    subject,
                    lowestAssignableRoleTier
                );
                if (dbRole.isTransient())
                {
                    ctxt.db.pssRoles.save(dbRole);
                }
                updatedRoles.add(dbRole);
            }

            // Permission changes are applied once the DB changes are committed
            if (!dryRun)
            {
                // Running this after commit means the permission refresh sees the saved roles; a
                // rollback does not rely on it.
                ctxt.onCommit(() ->
                {
                    for (PssRole role : updatedRoles)
                    {
                        logic.roleLogic().rolePermissionsUpdated(role);
                    }
                });
            }
        }
        currentConfiguration.setRoleConfigurationHash(roles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.ROLES, false, null);
    }

    /**
     * Pairs each imported role with the local role it replaces, or with a new PssRole, in five
     * passes. Example: imports X (typed), Y (uuid u1), Z (name Ops) and W (deleted); local R1
     * (same type as X), R2 (uuid u1), R3 and R4 (both named Ops). Pass 1 gives X to R1, pass 2
     * gives Y to R2, pass 3 gives Z to R3, pass 4 drops W, and pass 5 maps R4 to a synthetic
     * DELETED entry.
     */
    private Map<RoleMetadata, PssRole> mapImportedRoles
    (
        List<RoleMetadata> importRoles,
        List<PssRole> dbRoles,
        RoleMetadataReconciliationMode reconciliationMode
    )
    {
        HashMap<RoleMetadata, PssRole> result = new HashMap<>();
        // Copied so that removing matched entries doesn't alter the caller's list; dbRoles is not
        // copied and is shrunk in place.
        importRoles = new ArrayList<>(importRoles);

        // Pass 1: roles of a type other than NONE, matched by role type
        nextImportRole:
        for (RoleMetadata importRole : importRoles)
        {
            // Roles of a special type are matched only by type; a missing one is created with
            // blank name and description, which updateEntity then fills from the metadata.
            if (importRole.getGroupType() != PssRole.PssRoleType.NONE)
            {
                for (PssRole dbRole : dbRoles)
                {
                    if (dbRole.getRoleType() == importRole.getGroupType())
                    {
                        // Found matching role
                        result.put(importRole, dbRole);
                        continue nextImportRole;
                    }
                }
                // Create the missing role with its role type
                result.put(importRole, new PssRole("", "", importRole.getGroupType()));
            }
        }
        // After each pass, both sides lose their matched entries, so later passes consider only
        // what is still unmatched.
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // Pass 2: match db roles of type NONE on uuid or central id, according to the reconciliation mode

        BiPredicate<RoleMetadata, PssRole> rolesMatch;
        // A local role with no central ID, or no UUID in UUID mode, can never match in this pass
        // and falls through to name matching.
        switch (reconciliationMode)
        {
            case CENTRAL_ID:
                rolesMatch =
                    (importedRole, dbRole) ->
                        dbRole.getCentralRoleId() != null
                            && dbRole.getCentralRoleId() == importedRole.getCentralId();
                break;
            case UUID:
            default:
                rolesMatch =
                    (importedRole, dbRole) ->
                        dbRole.getRoleUuid() != null
                            && dbRole.getRoleUuid().equals(importedRole.uuid);
                break;
        }
        // The first matching local role wins; only local roles of type NONE take part.
        for (RoleMetadata importRole : importRoles)
        {
            for (PssRole dbRole : dbRoles)
            {
                if (dbRole.getRoleType() == PssRole.PssRoleType.NONE && rolesMatch.test(importRole, dbRole))
                {
                    result.put(importRole, dbRole);
                    break;
                }
            }
        }
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // Pass 3: match remaining non-deleted roles by name

        for (RoleMetadata importRole : importRoles)
        {
            for (PssRole dbRole : dbRoles)
            {
                // Name matching ignores deleted entries on both sides, so a deleted import never
                // revives a live local role of the same name and vice versa.
                if (importRole.getState() != PssRole.PssRoleState.DELETED && !dbRole.isDeleted()
                    && dbRole.getRoleType() == PssRole.PssRoleType.NONE
                    && StringUtil.areEqual(dbRole.getName(), importRole.getName()))
                {
                   result.put(importRole, dbRole);
                   break;
                }
            }
        }
        importRoles.removeAll(result.keySet());
        dbRoles.removeAll(result.values());

        // Pass 4: create remaining unmatched roles not marked as deleted to be added

        for (RoleMetadata importRole: importRoles)
        {
            // An unmatched import that is already deleted has no local counterpart to update, so
            // it is left out of the result.
            if (importRole.getState() != PssRole.PssRoleState.DELETED)
            {
                result.put(importRole, new PssRole("", "", importRole.getGroupType()));
            }
        }

        // Pass 5: delete unmatched, non-deleted, non-admin db roles whose name clashes with a non-deleted imported role

        Set<String> newRoleNames = result.keySet()
            .stream().filter(importedRole -> importedRole.state != PssRole.PssRoleState.DELETED)
            .map(importedRole -> importedRole.name)
            .collect(Collectors.toSet());
        // A leftover local role that is live, not admin, and shares a name with an incoming live
        // role is fed back through the normal update path as a DELETED role, so the two can't
        // coexist under one name.
        for (PssRole eclipsedRole : dbRoles)
        {
            if (!eclipsedRole.isDeleted() && !eclipsedRole.isAdmin() && newRoleNames.contains(eclipsedRole.getName()))
            {
                RoleMetadata rm = new RoleMetadata(eclipsedRole, RoleMetadataReconciliationMode.UUID);
                rm.state = PssRole.PssRoleState.DELETED;
                result.put(rm, eclipsedRole);
            }
        }
        return result;
    }

    /**
     * Returns null when the list is null or empty, otherwise the mapper's map of every user it
     * touched, keyed by entity ID. The completed version number is stored whenever it is present,
     * even for an empty list.
     */
    private Map<Long, ConfigChangeInfo.UserChangeInfo> importUsersMetadata(
        CoreDatabaseDataAccessRegistry db, UserConfigurationMetadata users, Configuration currentConfiguration)
    {
        Map<Long, ConfigChangeInfo.UserChangeInfo> result = null;
        if (users.getUsers() != null && !users.getUsers().isEmpty())
        {
            LOG.info("Importing %s replicated users", users.getUsers().size());
            final MyUserMapper mapper = new MyUserMapper(db);
            for (UserOrGroupMetadata userMeta : users.getUsers())
            {
                // Runs before the user lookup so that an authentication ID held by a differently
                // named user is released before this user receives it.
                checkAuthenticationIdConflicts(db, userMeta);

                // Import into the existing user, or create a placeholder user if the imported one isn't deleted
                PssUserOrGroup user = mapper.getUser(userMeta.getUsername(), !userMeta.isDeleted(), userMeta.getType());
                // Null only when the user doesn't exist and the imported entry is deleted, in
                // which case there is nothing to update.
                if (user != null)
                {
                    userMeta.updateEntity(user, mapper);
                    user.addOriginFlag(PssUserOrGroup.OriginFlag.replicated);
                    passwordChecker.userSaved(user);
                }
            }
            result = mapper.usersRequiringUpdate;
        }
        if (users.getCompletesReplicationToVersion() != null)
        {
            currentConfiguration.setLastUserVersionNumber(users.getCompletesReplicationToVersion());
        }
        return result;
    }

    /**
     * Applies only to USER entries. The username comparison ignores case, so a user whose name
     * differs only in case keeps its authentication ID.
     */
    private void checkAuthenticationIdConflicts(CoreDatabaseDataAccessRegistry db, UserOrGroupMetadata userMeta)
    {
        if (userMeta.getType() == PssUserOrGroup.PssUserType.USER)
        {
            // check for entries with the same authentication ID but a different username, clear that authentication ID if present
            PssUserOrGroup existingUser = logic.userAndGroupLogic()
                .findPssUserByAuthenticationId(userMeta.getAuthenticationId(), true, true);
            if (existingUser != null && !StringUtil.areEqualIgnoringCase(existingUser.getUsername(), userMeta.getUsername()))
            {
                existingUser.setAuthenticationId(null);
                db.pssUsers.update(existingUser);
            }
        }
    }

    /**
     * Used for one import call and shared by all of its users, so repeated references to a
     * username or central role ID resolve to one entity. It records every user that needs
     * follow-up in usersRequiringUpdate.
     */
    static class MyUserMapper
        implements UserOrGroupMetadata.Mapper
    {
        CoreDatabaseDataAccessRegistry db;
        /**
         * Preloaded with every local role that has a central role ID; getRole adds the
         * placeholders it creates.
         */
        HashMap<Long, PssRole> groupByCentralId;
        /**
         * computeIfAbsent stores nothing when the lookup yields null, so a missing user looked up
         * without creation is queried again next time and can still be created by a later call.
         */
        HashMap<String, PssUserOrGroup> userByLowerUsername = new HashMap<>();
        /**
         * One entry per user entity ID; returned to importConfigurationMetadata as the
         * changed-user map.
         */
        HashMap<Long, ConfigChangeInfo.UserChangeInfo> usersRequiringUpdate = new HashMap<>();

        MyUserMapper(CoreDatabaseDataAccessRegistry db)
        {
            this.db = db;
            groupByCentralId = new HashMap<>();

            // Preload centralRoleId mapping
            for (PssRole group : db.pssRoles.findAll())
            {
                if (group.getCentralRoleId() != null)
                {
                    groupByCentralId.put(group.getCentralRoleId(), group);
                }
            }
        }

        @Override
        public PssUserOrGroup getUser(
            String username, boolean createIfMissing, PssUserOrGroup.PssUserType defaultUserType)
        {
            // Only the name and the type of this wrapper are read by the other overload; the
            // remaining constructor values are fillers.
            UserNameAdto userNameAdto = new UserNameAdto(0L, defaultUserType, username, "", false);
            return getUser(userNameAdto, createIfMissing);
        }

        @Override
        public PssUserOrGroup getUser(UserNameAdto userNameAdto, boolean createIfMissing)
        {
            // Keyed by lower-case username, so names differing only in case share one cached
            // entity.
            return userByLowerUsername.computeIfAbsent(PssUserOrGroup.getLowerUserName(userNameAdto.name), (lowerName) ->
            {
                PssUserOrGroup user = db.pssUsersAndGroups.findByNameLocked(userNameAdto.name, null, true);
                if (user == null && createIfMissing)
                {
                    // A user that doesn't exist yet is created as a deleted placeholder with
                    // app-user credentials, and is flagged as new in its change info. The caller's
                    // updateEntity then applies the imported state to it.
                    user = new PssUserOrGroup(
                        userNameAdto.type,
                        Credentials.forAppUser(userNameAdto.name),
                        "");
                    // Placeholder, marked as deleted
                    user.setDeleted();
                    db.pssUsers.save(user);
                    // Called after save because change info is keyed by the user's ID.
                    getChangeInfo(user).isNew = true;
                }
                return user;
            });
        }

        @Override
        public ConfigChangeInfo.UserChangeInfo getChangeInfo(PssUserOrGroup pug)
        {
            // The first call for a given ID creates the change info holding the user; later calls
            // return the same object, so flags set by different steps accumulate.
            return usersRequiringUpdate.computeIfAbsent(pug.getId(), (id) ->
            {
                ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
                uci.ug = pug;
                return uci;
            });
        }

        @Override
        public PssRole getRole(long centralRoleId)
        {
            // Roles are imported before users, so a miss here means no local role carries this
            // central ID yet. A deleted placeholder named after the ID is saved and cached so
            // later users referring to the same ID share it.
            PssRole group = groupByCentralId.get(centralRoleId);
            if (group == null)
            {
                group = new PssRole("Central group " + centralRoleId, "auto created", PssRole.PssRoleType.NONE);
                // Placeholder, marked as deleted
                group.setDeleted();
                group.setCentralRoleId(centralRoleId);
                db.pssRoles.save(group);
                groupByCentralId.put(centralRoleId, group);
            }
            return group;
        }
    }

    /**
     * Matches incoming profiles by UUID, then by name among local profiles whose UUID isn't in the
     * incoming set, and creates a new profile otherwise. Example: local P1 (uuid a, Day) and P2
     * (uuid b, Night), incoming (a, Day) and (c, Night): a updates P1, c updates P2 by name, and
     * nothing is left over to delete.
     */
    private ImportResult importDeviceProfileMetadata
    (
        CoreDatabaseDataAccessRegistry db,
        DeviceProfileConfigurationMetadata deviceProfiles,
        Configuration configurationVersions,
        ConfigChangeInfo changes, 
        boolean dryRun
    )
        throws EncryptionFailureException, ScrambleKeyMissingException
    {
        List<DeviceProfileMetadata> incomingProfiles = deviceProfiles.getProfiles();
        Map<UUID, DeviceProfile> uuidToProfile = new HashMap<>();
        Map<String, DeviceProfile> nameToProfile = new HashMap<>();

        LOG.info("Importing %s replicated device profiles", incomingProfiles.size());

        Set<UUID> incomingUuids = 
            incomingProfiles.stream().map(dpm -> dpm.uuid).collect(Collectors.toSet());

        for (DeviceProfile dp : db.deviceProfiles.findAll())
        {
            uuidToProfile.put(dp.getUuid(), dp);
            // Profiles whose UUID is coming in are kept out of the name map, so another incoming
            // profile can't claim them by name.
            if (!incomingUuids.contains(dp.getUuid()))
            {
                nameToProfile.put(dp.getName(), dp);
            }
        }
        for (DeviceProfileMetadata dp : incomingProfiles)
        {
            DeviceProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null)
            {
                profile = nameToProfile.remove(dp.name);
                if (profile != null)
                {
                    // Also remove the replaced profile from the uuid map
                    uuidToProfile.remove(profile.getUuid());
                }
            }
            if (profile == null)
            {
                // The name and family given here are starting values for a new entity;
                // updateProfile applies the incoming values next.
                profile = DeviceProfile.createDefault("new", DeviceProfileFamily.VB);
            }
            dp.updateProfile(profile);
            // New profiles are only saved; existing ones are reported in updatedDeviceProfiles by
            // entity ID.
            if (profile.isTransient())
            {
                db.deviceProfiles.save(profile);
            }
            else
            {
                changes.updatedDeviceProfiles.put(profile.getId(), profile);
            }
        }

        // The timecode track config is passed through TimecodeTrackMetadata.cleanup before it is
        // written to settings.
        TimecodeTrackConfigAdto timecodeTrackConfig = TimecodeTrackMetadata.cleanup(deviceProfiles.getTimecodeTrackConfig());

        final KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
        // Encryption runs before the dry-run check, so a failure to encrypt throws even in a dry
        // run and ends the whole import.
        final String encryptedPassword = encryptor.encrypt(deviceProfiles.getVehicleAdminPassword());
        if (!dryRun)
        {
            updateSettings(settings -> settings.updateDeviceProfileConfigSettings(
                timecodeTrackConfig,
                deviceProfiles.getStreamingServerConfig(),
                deviceProfiles.getPartialChargeBattery(),
                deviceProfiles.isDeviceExpectConnectivityOnCharger(),
                deviceProfiles.getDeviceConnectionLossRestartTime(),
                deviceProfiles.getBluetoothMacRange(),
                deviceProfiles.getDownloadOldestFilesFirst(),
                encryptedPassword,
                deviceProfiles.getVehicleAdminPasswordHash(),
                deviceProfiles.isShutdownWhenCharged()
            ));
        }
        // Local profiles not matched by any incoming one are soft-deleted with the current time
        // and reported as updated.
        for (DeviceProfile dp : uuidToProfile.values())
        {
            dp.setDeletionTimeStamp(new Date());
            changes.updatedDeviceProfiles.put(dp.getId(), dp);
        }
        configurationVersions.setDeviceProfilesHash(deviceProfiles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DEVICE_PROFILES, false, null);
    }

    /**
     * Matches by UUID only; unmatched local profiles are soft-deleted, and the profile flagged as
     * default becomes the default, or null when none is flagged, outside a dry run.
     */
    private ImportResult importWifiProfileMetadata(CoreDatabaseDataAccessRegistry db, WifiProfileConfigurationMetadata wifiProfiles, Configuration configurationVersions, boolean dryRun)
    {
        Map<UUID, WifiProfile> uuidToProfile = new HashMap<>();
        LOG.info("Importing %s replicated wifi profiles", wifiProfiles.getProfiles().size());
        for (WifiProfile dp : db.wifiProfiles.findAll())
        {
            uuidToProfile.put(dp.getUuid(), dp);
        }
        WifiProfile defaultProfile = null;
        for (WifiProfileMetadata dp : wifiProfiles.getProfiles())
        {
            WifiProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null)
            {
                profile = new WifiProfile();
            }
            dp.updateProfile(profile);
            if (profile.isTransient())
            {
                db.wifiProfiles.save(profile);
            }
            if (wifiProfiles.isDefaultProfile(dp))
            {
                defaultProfile = profile;
            }
        }
        for (WifiProfile dp : uuidToProfile.values())
        {
            dp.setDeletionTimeStamp(new Date());
        }
        if (!dryRun)
        {
            logic.setDefaultWifiProfile(defaultProfile, getAuditSession());
        }
        configurationVersions.setWifiProfilesHash(wifiProfiles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.WIFI_PROFILES, false, null);
    }

    /**
     * Same UUID matching, soft deletion and default selection as the wifi import, applied to
     * vehicle network profiles.
     */
    private ImportResult importVehicleNetworkProfileMetadata(CoreDatabaseDataAccessRegistry db, VehicleNetworkProfileConfigurationMetadata vehicleNetworkProfiles, Configuration configurationVersions, boolean dryRun)
    {
        Map<UUID, VehicleNetworkProfile> uuidToProfile = new HashMap<>();
        LOG.info("Importing %s replicated vehicle network profiles", vehicleNetworkProfiles.getProfiles().size());
        for (VehicleNetworkProfile dp : db.vehicleNetworkProfiles.findAll())
        {
            uuidToProfile.put(dp.getUuid(), dp);
        }
        VehicleNetworkProfile defaultProfile = null;
        for (VehicleNetworkProfileMetadata dp : vehicleNetworkProfiles.getProfiles())
        {
            VehicleNetworkProfile profile = uuidToProfile.remove(dp.uuid);
            if (profile == null)
            {
                profile = VehicleNetworkProfile.create();
            }
            dp.updateProfile(profile);
            if (profile.isTransient())
            {
                db.vehicleNetworkProfiles.save(profile);
            }
            if (vehicleNetworkProfiles.isDefaultProfile(dp))
            {
                defaultProfile = profile;
            }
        }
        for (VehicleNetworkProfile dp : uuidToProfile.values())
        {
            dp.setDeletionTimeStamp(new Date());
        }
        if (!dryRun)
        {
            logic.setDefaultVehicleNetworkProfile(defaultProfile, getAuditSession());
        }
        configurationVersions.setVehicleNetworkProfilesHash(vehicleNetworkProfiles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.VN_PROFILES, false, null);
    }

    /**
     * Outside a dry run, imports each field family from its string in the metadata. Media fields
     * are imported only when a media string is present and ccVaultLogic is not enabled. The hash
     * is recorded either way.
     */
    private ImportResult importCustomFieldsMetadata(CustomFieldsConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            logic.customFieldsLogic().importCustomFields(
                CustomFieldFamily.INCIDENT_ALL_WITH_CLIPS, metadata.incidentStr, false, null, getAuditSession(), false, false);
            if (metadata.mediaStr != null && !logic.ccVaultLogic().isEnabled())
            {
                logic.customFieldsLogic().importCustomFields(CustomFieldFamily.MEDIA, metadata.mediaStr, false, null, getAuditSession(), false, false);
            }
            logic.customFieldsLogic().importCustomFields(CustomFieldFamily.PLAYBACK_REASON, metadata.playbackReasonStr, false, null, getAuditSession(), false, false);
            logic.customFieldsLogic().importCustomFields(CustomFieldFamily.SHARE_REASON, metadata.shareReasonStr, false, null, getAuditSession(), false, false);
            logic.customFieldsLogic().importCustomFields(CustomFieldFamily.ACCESS_REASON, metadata.accessReasonStr, false, null, getAuditSession(), false, false);
        }
        currentConfiguration.setCustomFieldsHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.CUSTOM_FIELDS, false, null);
    }

    private void importAutoIncidentCreationMetadata(AutoIncidentCreationConfigurationMetadata metadata, Configuration currentConfiguration)
    {
        // The incoming enabled flag, whole-recording flag and expression replace the current auto
        // incident settings in one update.
        updateSettings(settings ->
        {
            AutoIncidentCreationSettings newSettings
                = new AutoIncidentCreationSettings(
                    metadata.enabled,
                    metadata.wholeRecording,
                    metadata.autoIncidentCreationExpression);
            settings.updateAutoIncidentCreationSettings(newSettings);
        });
        currentConfiguration.setAutoIncidentCreationHash(metadata.getHash());
    }

    /**
     * Each call takes the settings lock, lets the updater change the object from getNew, and saves
     * it with this class's audit session. The lock is released by try-with-resources even if the
     * updater throws, and each section makes its own separate update.
     */
    private void updateSettings(Consumer<Settings> updater)
    {
        try(SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate())
        {
            Settings settings = lockedSettings.getNew();
            updater.accept(settings);
            logic.settingsLogic().updateSettings(lockedSettings, getAuditSession());
        }
    }

    /**
     * Lets other code change the stored Configuration in its own committed context. A missing
     * record is created and saved before the updater runs, and the cache is replaced only after
     * the commit succeeds.
     */
    public void updateConfiguration(BiConsumer<Configuration, PssHibernateThreadContext> updater)
    {
        try(PssHibernateThreadContext ctxt = logic.getContext())
        {
            Configuration config = ctxt.db.configuration.getCurrentConfiguration();
            if (config == null)
            {
                config = Configuration.create(REPLICATION_VERSION);
                ctxt.db.configuration.save(config);
            }
            updater.accept(config, ctxt);
            // Update the cache only once the transaction commits
            Configuration finalConfig = config;
            ctxt.onCommit(() -> cachedConfiguration = finalConfig);
            ctxt.commit();
        }
    }

    /**
     * The serialiser is built only outside a dry run, where it turns the stored category deletion
     * policies back into objects for the settings update.
     */
    private ImportResult importFootageDeletionPolicyMetadata(FootageDeletionPolicyConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            MetadataSerialiser serialiser = new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson());
            updateSettings(settings ->
            {
                settings.updateFootageDeletionPolicy(
                    metadata.keepForSecsAfterRecord,
                    metadata.keepForSecsAfterDownload,
                    metadata.keepForSecsAfterRemovedFromIncident,
                    metadata.keepForSecsAfterDeleteRequested,
                    metadata.keepNonExportedFootage,
                    metadata.keepRecordingFootage,
                    metadata.forceDelete,
                    metadata.forceDeleteSecsAfterRecord,
                    metadata.enableBookmarkedDeletions,
                    metadata.autoDeleteBookmarkedFootage,
                    metadata.keepBookmarkedForSecsAfterRecord,
                    metadata.autoDeleteRecordDate,
                    metadata.autoDeleteOffloadDate,
                    metadata.protectFootageAfterRemovedFromIncident,
                    metadata.protectFootageAfterDeleteRequested,
                    metadata.protectByCategory,
                    metadata.selectedCategory,
                    serialiser.deserialiseGroupedMediaCategoryRestrictionsMetadata(metadata.mediaCategorySpecificDeletionPolicies),
                    serialiser.deserialiseMediaCategoryRestrictionsMetadata(metadata.mediaCategoryDefaultDeletionPolicies)
                );
                settings.setVideosScheduledDeletedInSecs(metadata.videosScheduledDeletedInSecs);
            });
        }
        currentConfiguration.setFootageDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    /**
     * The four deletion-policy importers all report type DELETION_POLICY, so their results compare
     * equal under ImportResult.equals.
     */
    private ImportResult importReportDeletionPolicyMetadata(ReportsDeletionPolicyConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            updateSettings(settings -> settings.updateReportSettings(metadata.reportsAutoDeleteMinAge, null, null, null, null));
        }
        currentConfiguration.setReportsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importExportDeletionPolicyMetadata(ExportsDeletionPolicyConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            updateSettings(settings -> settings.updateExportsDeletionPolicy(metadata.autoDeleteExports, metadata.keepExportForSecs));
        }
        currentConfiguration.setExportsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importIncidentDeletionPolicyMetadata(IncidentsDeletionPolicyConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            final MetadataSerialiser serialiser = new MetadataSerialiser(MetadataGsonBuilder.createSimpleGson());
            updateSettings(settings ->
            {
                settings.updateIncidentsDeletionPolicyUsesAdvancedConfig(
                    metadata.configurationType,
                    metadata.notifyWhenIncidentsNearDeletion,
                    metadata.selectedCategoryForProtection,
                    metadata.incidentRetentionLongPeriod,
                    serialiser.deserialiseGroupedIncidentCategoryRestrictionsMetadata(metadata.incidentCategorySpecificDeletionProtections),
                    serialiser.deserialiseIncidentCategoryRestrictionsMetadata(metadata.incidentCategoryDefaultDeletionProtections),
                    serialiser.deserialiseIncidentCategoryRestrictionMetadata(metadata.incidentRetentionPeriod)
                );
            });
        }
        currentConfiguration.setIncidentsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    private ImportResult importAuditLogsDeletionPolicyMetadata(AuditLogsDeletionPolicyConfigurationMetadata metadata, Configuration currentConfiguration, boolean dryRun)
    {
        if (!dryRun)
        {
            updateSettings(settings -> settings.updateAuditLogsDeletionPolicy(
                metadata.autoDeleteAuditLogs,
                metadata.keepAuditLogsForSecs,
                metadata.autoAnnualDeleteAuditLogs,
                metadata.keepAuditLogsForAtLeastYears
            ));
        }
        currentConfiguration.setAuditLogsDeletionPolicyHash(metadata.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.DELETION_POLICY, false, null);
    }

    /**
     * Updates auto-upgrade settings and the image list together and takes no dry-run flag.
     */
    private void importDeviceImagesMetadata(DeviceImagesConfigurationMetadata metadata, Configuration currentConfiguration)
    {
        updateSettings(settings ->
        {
            settings.updateFirmwareSettings(metadata.isDeviceAutoUpgrade(),
                metadata.isDcAutoUpgrade(), metadata.getDcAutoUpgradeWindowStartTime(), metadata.getDcAutoUpgradeWindowEndTime(),
                metadata.isEcAutoUpgrade(), false, metadata.isVehicleAutoUpgrade());
        });
        logic.deviceLogic().images().importImagesMetadata(metadata.getImages());

        currentConfiguration.setDeviceImagesHash(metadata.getHash());
    }

    private void importPlaybackReasonPolicyMetadata(PlaybackReasonPolicyConfigurationMetadata metadata, Configuration currentConfiguration)
    {
        updateSettings(settings -> settings.setPlaybackReasonRequiredSecsSinceRecorded(metadata.playbackReasonRequiredSecsSinceRecorded));
        currentConfiguration.setPlaybackReasonPolicyHash(metadata.getHash());
    }

    /**
     * The returned flag comes straight from the consolidation result; the completed version number
     * is stored only when the metadata carries one.
     */
    private boolean importUserPairingProfileMetadata(UserPairingProfileConfigurationMetadata metadata, Configuration currentConfiguration)
    {
        BluetoothPairingDbLogic.BtPairingConsolidationResult result
            = logic.deviceLogic().btPairingDbLogic().consolidateIncomingPairingProfiles(metadata.getPairingProfiles(), false);
        if (metadata.getCompletesReplicationToVersion() != null)
        {
            currentConfiguration.setLastUserPairingVersionNumber(metadata.getCompletesReplicationToVersion());
        }
        return result.changes();
    }

    /**
     * Matches by exact name. A new profile is appended to dbProfiles, so a second incoming entry
     * with the same name updates it. Example: incoming A and A with no local A gives added 1 and
     * updated 1. Local profiles missing from the incoming list are left untouched.
     */
    private ImportResult importImportProfiles(CoreDatabaseDataAccessRegistry db, ImportProfileConfigurationMetadata importProfiles, Configuration currentConfiguration)
    {
        LOG.info("Importing %s replicated import profiles", importProfiles.getProfiles().size());
        List<ImportProfile> dbProfiles = db.importProfiles.findAll();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();
        for (ImportProfileMetadata ip : importProfiles.getProfiles())
        {
            ImportProfile match = dbProfiles.stream().filter(dbp -> StringUtil.areEqual(ip.getName(), dbp.getName())).findAny().orElse(null);
            if (match != null)
            {
                match.setProfile(ip.getProfile());
                match.setDescription(ip.getDescription());
                match.setAutomatic(ip.isAutomatic());
                match.setCommitFilePathTemplate(ip.getCommitFilePathTemplate());
                match.setConfirmFilePathTemplate(ip.getConfirmFilePathTemplate());
                match.setConfirmFileTemplate(ip.getConfirmFileTemplate());
                stats.updated++;
            }
            else
            {
                match = new ImportProfile(ip.getName(), ip.getDescription(), ip.getProfile(), ip.isAutomatic(), ip.getCommitFilePathTemplate(), ip.getConfirmFilePathTemplate(), ip.getConfirmFileTemplate());
                dbProfiles.add(match);
                stats.added++;
            }
            if (match.isTransient())
                db.importProfiles.save(match);
        }
        currentConfiguration.setImportProfilesHash(importProfiles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.IMPORT_PROFILES, false, null, stats);
    }

    /**
     * Matches by exact name, lets updateEntity apply the incoming values to the matched or new
     * profile, and saves it if new. Local profiles absent from the incoming list are not removed.
     */
    private ImportResult importExportProfiles(CoreDatabaseDataAccessRegistry db, ExportProfileConfigurationMetadata exportProfiles, Configuration currentConfiguration)
    {
        LOG.info("Importing %s replicated export profiles", exportProfiles.getProfiles().size());
        List<ExportProfile> dbProfiles = db.exportProfiles.findAll();
        ImportResult.ImportResultStats stats = new ImportResult.ImportResultStats();
        for (ExportProfileMetadata ip : exportProfiles.getProfiles())
        {
            ExportProfile currentProfile = dbProfiles.stream().filter(dbp -> StringUtil.areEqual(ip.getName(), dbp.getName())).findAny().orElse(null);
            if (currentProfile != null)
                stats.updated++;
            else
            {
                currentProfile = new ExportProfile();
                stats.added++;
            }
            ip.updateEntity(logic, db, currentProfile);
            if (currentProfile.isTransient())
            {
                db.exportProfiles.save(currentProfile);
            }
        }
        currentConfiguration.setExportProfilesHash(exportProfiles.getHash());
        return new ImportResult(ImportExportConfig.ConfigurationMetadataType.EXPORT_PROFILES, false, null, stats);
    }

    /**
     * Passes the VDS client's sendCsr as the way to submit the signing request; every failure is
     * logged and swallowed so the import continues.
     */
    private void createFootageSigningCaCert(GenerateKeySpecAdto createFootageSigningCaKeySpec)
    {
        try
        {
            logic.certificateLogic().footageSigningCertLogic()
                .createSiteCertFromCvmKeySpec(createFootageSigningCaKeySpec, logic.getVdsClient()::sendCsr);
        }
        catch (InterruptedException e)
        {
            LOG.error(e, "Interrupted while creating footage signing CA certificate");
        }
        catch (Throwable t)
        {
            LOG.error(t, "Error creating footage signing CA certificate from CVM spec");
        }
    }

    /**
     * Same pattern as createFootageSigningCaCert, for the VM signing certificate.
     */
    private void createVmSigningCert(GenerateKeySpecAdto createVmaSigningKeySpec)
    {
        try
        {
            logic.certificateLogic().vmCertLogic().createSiteCertFromCvmKeySpec(createVmaSigningKeySpec, logic.getVdsClient()::sendCsr);
        }
        catch (InterruptedException e)
        {
            LOG.error(e, "Interrupted while creating VMA signing certificate");
        }
        catch (Throwable t)
        {
            LOG.error(t, "Error creating VMA signing certificate from CVM spec");
        }
    }

    /**
     * A string that isn't a valid UUID throws inside the try, is logged, and leaves both settings
     * and the Configuration unchanged. This settings write uses AuditSession.SYSTEM, while the
     * other sections use getAuditSession.
     */
    private void importAgencyId(String agencyId, Configuration currentConfiguration)
    {
        try
        {
            UUID uuid = UUID.fromString(agencyId);
            logic.settingsLogic().updateSettings(s -> s.setAgencyId(uuid), AuditSession.SYSTEM);
            currentConfiguration.setAgencyId(agencyId);
        }
        catch (Throwable t)
        {
            LOG.error(t, "Failed to import agency ID from CVM %s", agencyId);
        }
    }

    private void importVehicleConfigMetadata(VehicleConfigsMetadata vehicleConfigs, Configuration currentConfiguration)
    {
        if (vehicleConfigs.configs != null)
        {
            // Device changes are persisted with the enclosing core database context suspended, so
            // they are not part of the import transaction. All controllers are updated first, then
            // persisted together.
            try (HibernateSuspendedContext context = HibernateSessionContext.suspendEnclosingContext(PssDatabase.CORE_DATABASE_IDENTITY))
            {
                ArrayList<DeviceController> dcs = new ArrayList<>();
                for (VehicleConfigMetadata config : vehicleConfigs.configs)
                {
                    DeviceController dc = logic.deviceLogic().findOrAddDeviceController(config.did);
                    dc.handleCvmPushedVehicleConfigMetadata(config);
                    dcs.add(dc);
                }
                // persist device changes while the enclosing core DB context is suspended
                dcs.forEach(DeviceController::persistDeviceChangesIfAny);
            }
            // The sequence number advances only when this batch follows on from what was already
            // received. Example: last received 10, batch prevSeqNo 8 and maxSeqNo 15 gives 15,
            // while prevSeqNo 12 leaves it at 10.
            if (currentConfiguration.getLastReceivedVehicleConfigSeqNo() >= vehicleConfigs.prevSeqNo)
            {
                currentConfiguration.setLastReceivedVehicleConfigSeqNo(vehicleConfigs.maxSeqNo);
            }
        }
    }

    /**
     * Returns null when no preferences list is present, leaving the stored version number
     * untouched; otherwise returns the consolidation result.
     */
    private UserAndGroupLogic.OfficerPreferencesConsolidationResult importOfficerPreferencesMetadata(
        OfficerPreferencesConfigurationMetadata officerPreferences, Configuration currentConfiguration)
    {
        if (officerPreferences.getOfficerPreferences() != null)
        {
            UserAndGroupLogic.OfficerPreferencesConsolidationResult result
                = logic.userAndGroupLogic().consolidateIncomingOfficerPreferences(officerPreferences.getOfficerPreferences(), false);
            if (officerPreferences.getCompletesReplicationToVersion() != null)
            {
                currentConfiguration.setLastOfficerPreferencesVersionNumber(officerPreferences.getCompletesReplicationToVersion());
            }
            return result;
        }
        return null;
    }

    /**
     * Stores the replication settings, applies any VM CA configuration, and records the hash; a VM
     * CA import failure is only logged, so the hash is still recorded.
     */
    private void updateCvmReplicationConfiguration(CvmReplicationConfigurationMetadata configurationMetadata, Configuration currentConfiguration)
    {
        currentConfiguration.setCvmReplicationConfiguration(configurationMetadata.getCvmReplicationConfiguration());
        applyCvmVmCaConfiguration(configurationMetadata.getVmCaConfiguration());
        currentConfiguration.setCvmReplicationConfigurationHash(configurationMetadata.getHash());
    }

    private void applyCvmVmCaConfiguration(CvmVmCaConfiguration cvmVmCaConfiguration)
    {
        if (cvmVmCaConfiguration == null)
        {
            return;
        }
        try
        {
            logic.certificateLogic().vmCertLogic().importCvmMetadata(cvmVmCaConfiguration);
        }
        catch (GeneralSecurityException e)
        {
            LOG.error(e, "Failed to import VM CA metadata from CVM");
        }
    }

    private void importApnConfiguration(ApnConfigurationMetadata apnConfiguration, Configuration currentConfiguration)
    {
        // Counts the APNs for the log, then hands the whole list to apnLogic and records the hash.
        LOG.info("Importing %s replicated APNs", apnConfiguration.getApns().size());
        logic.apnLogic().importApnMetadata(apnConfiguration.getApns());
        currentConfiguration.setApnsHash(apnConfiguration.getHash());
    }

    /**
     * Reads the cached Configuration, so the answer reflects the last commit made through this
     * class or the first load. It is true only when connecting to the server is enabled and key
     * replication is on.
     */
    public boolean areKeysReplicatedFromCvm()
    {
        final CvmReplicationConfiguration cvmReplicationConfiguration = getCvmReplicationConfiguration();
        return logic.getSettings().getVdsConnectToServer()
            && cvmReplicationConfiguration != null
            && cvmReplicationConfiguration.replicateKeys;
    }

    /**
     * Unlike the other two checks, this one reads the stored record in a read-only context on each
     * call and returns false rather than creating one when none exists.
     */
    public boolean areDeviceProfilesReplicatedFromCvm()
    {
        if (!logic.getSettings().getVdsConnectToServer())
        {
            return false;
        }

        try (final PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            final Configuration configuration = ctxt.db.configuration.getCurrentConfiguration();
            if (configuration == null)
            {
                return false;
            }
            final CvmReplicationConfiguration cvmReplicationConfiguration = configuration.getCvmReplicationConfiguration();
            return cvmReplicationConfiguration != null
                && cvmReplicationConfiguration.replicateDeviceProfiles;
        }
    }

    /**
     * Uses the cached Configuration like areKeysReplicatedFromCvm; false when not connecting to
     * the server or when no replication configuration is stored.
     */
    public boolean canCvmIssueCertificates()
    {
        if (!logic.getSettings().getVdsConnectToServer())
        {
            return false;
        }
        final CvmReplicationConfiguration cvmReplicationConfiguration = getCvmReplicationConfiguration();
        if (cvmReplicationConfiguration == null)
        {
            return false;
        }
        return cvmReplicationConfiguration.canIssueVmaCaCerts;
    }

    private CvmReplicationConfiguration getCvmReplicationConfiguration()
    {
        // On the first call this may create and commit a Configuration record through
        // getCurrentConfiguration.
        final Configuration configuration = getCachedCurrentConfiguration();
        return configuration.getCvmReplicationConfiguration();
    }

    private AuditSession getAuditSession()
    {
        // Every settings and key change made through this helper carries NO_AUDIT.
        return AuditSession.NO_AUDIT;
    }

    public ReplicationState getReplicationState()
    {
        return replicationState;
    }

    /**
     * At most one deferred task exists at a time, and none is scheduled unless the state reports a
     * pending change. The task later calls recordNotifyableChangeAndNotifyVault.
     */
    public void notifyVaultOfMetadataChangeLater()
    {
        synchronized (replicationState.getMutex())
        {
            // Don't schedule another task if one is already scheduled or no change is pending
            if (deferredReplicationTask == null && replicationState.isChangePending())
            {
                deferredReplicationTask = logic.scheduleLongTask(
                    this::recordNotifyableChangeAndNotifyVault, DEFERRED_REPLICATION_MINS, TimeUnit.MINUTES);
            }
        }
    }

    /**
     * Records the change and cancels any pending deferred task, so an immediate call supersedes a
     * scheduled one. When the task itself runs this, cancel without interruption only clears the
     * field, letting a later call schedule again.
     */
    public void recordNotifyableChangeAndNotifyVault()
    {
        synchronized (replicationState.getMutex())
        {
            replicationState.metadataChangeOccurred();
            cancelDeferredMetadataReplicationTask();
        }
    }

    private void cancelDeferredMetadataReplicationTask()
    {
        if (deferredReplicationTask != null)
        {
            deferredReplicationTask.cancel(false);
            deferredReplicationTask = null;
        }
    }

    /**
     * Supplied by the caller of importConfigurationMetadata; when it is null, any platform change
     * request in the metadata is ignored.
     */
    public interface PlatformChangeHandler
    {
        void applyPlatformChangeRequest(PlatformChangeRequestSubmission request, String userName);
    }

    /**
     * Result of one imported section. Every instance built in this class has isError false and no
     * error key. Stats are set only by the key, import profile and export profile imports.
     */
    public static class ImportResult
    {
        public ImportExportConfig.ConfigurationMetadataType type;
        public boolean isError;
        public String errorKey;
        public ImportResultStats stats;

        ImportResult(ImportExportConfig.ConfigurationMetadataType type, boolean isError, String errorKey)
        {
            this(type, isError, errorKey, null);
        }

        ImportResult(ImportExportConfig.ConfigurationMetadataType type, boolean isError, String errorKey, ImportResultStats stats)
        {
            this.type = type;
            this.isError = isError;
            this.errorKey = errorKey;
            this.stats = stats;
        }

        /**
         * Counts for one section. In a dry run they count what would have been added, updated or
         * deleted; skipped counts entries that failed.
         */
        public static class ImportResultStats
        {

            public int added;
            public int updated;
            public int deleted;
            public int skipped;
        }

        /**
         * Equality and hashCode use only the section type, so two results of the same type, such
         * as the deletion-policy ones, are equal whatever their stats.
         */
        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ImportResult that = (ImportResult)o;
            return type == that.type;
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(type);
        }
    }

}
