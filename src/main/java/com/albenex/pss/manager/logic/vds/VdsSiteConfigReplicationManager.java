/*
 * Replicates the central server's configuration to connected VDS sites, sending one section at a
 * time to each session. When a site connects, setupClientSession corrects the compat versions it
 * reported and attaches a SessionReplicationState, which works out from the site's reported
 * versions which sections it can accept. Each kick of that state machine compares the site's
 * hashes with lazily cached local metadata, picks the highest-priority stale section, records the
 * new hash and sends it, and the send callback kicks again until nothing is left. The nested
 * listener drops caches on configuration, licence and key events and re-kicks every session
 * through the shared executor.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.vds.replication.ConfigElementReplicator;
import com.albenex.pss.manager.logic.vds.replication.ConfigElementReplicatorFactory;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.AutoIncidentCreationConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.CustomFieldsConfigurationMetadata;
import com.albenex.pss.manager.metadata.CvmLicenceValidationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.DeviceImagesConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ExportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.FootageDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.IncidentsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyConfigurationMetadata;
import com.albenex.pss.manager.metadata.MobileAppConfigPolicyMetadata;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.metadata.PlaybackReasonPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleMetadataReconciliationMode;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.WifiProfileConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.PlatformKeyUtil;
import com.albenex.pss.platform.changes.KeyAdd;
import com.albenex.pss.platform.changes.KeyRemove;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static com.albenex.pss.util.StringUtil.areEqual;

/**
 *  Handles configuration replication to VDS sites.
 */

public class VdsSiteConfigReplicationManager
{
    /**
     * Site version passed to updateFromSiteConfigInfo when the site's version report carries no
     * siteVersion.
     */
    private static final String DEFAULT_SITE_VERSION = "?";
    private static final Log LOG = Log.makeLog();

    /**
     * Replication state for one site session. It holds the site's reported versions and three bit
     * masks built from the section flags below: the sections the site can take, the sections it
     * reports in a form this side will not send, and the sections currently out of date. The
     * sending flag keeps at most one chunk in flight per session.
     */
    public class SessionReplicationState
    {
        private VdsSiteController site;
        private VdsClientSession session;
        /**
         * The site's reported hash and compat per section. The chunk builders overwrite hashes in
         * place as soon as a chunk is produced, so the next checkVersions treats that section as
         * current without waiting for the site to report again.
         */
        private ConfigurationVersionMetadata siteConfigVersions;
        /**
         * Bits for sections the site reports a usable version for; set once in the constructor and
         * never changed afterwards.
         */
        private int supportedMask;
        /**
         * Bits for sections the site reports but at a compat this side rejects. checkVersions uses
         * this mask only to decide incompatibility, never to send.
         */
        private int incompatibleMask;
        /**
         * Bits for sections that must be sent now. checkVersions rebuilds this mask on every kick,
         * and the chunk builders clear their bit as they produce data.
         */
        private int awaitSyncMask;
        /**
         * True while a chunk is in flight; kickStateMachine does nothing until the send callback
         * clears it.
         */
        private boolean sending;
        /**
         * Tracks user replication incrementally for this site, with state shared across sessions
         * through the manager's userGlobalInfo.
         */
        private final IncrementalConfigVersionInfo userVersionInfo;
        private final IncrementalConfigVersionInfo userPairingVersionInfo;

        /**
         * Derives supportedMask and incompatibleMask from which version entries the site filled
         * in. A null entry means the site does not know the section, so its bit stays clear in
         * both masks. It then builds the two incremental infos and pushes the site's version and
         * platform details to the site controller.
         */
        public SessionReplicationState(VdsClientSession session, ConfigurationVersionMetadata siteConfigVersions)
        {
            this.site = session.getSite();
            this.session = session;
            this.siteConfigVersions = siteConfigVersions;

            // Presence alone is enough for these four sections; their compat value is not checked.
            if (siteConfigVersions.centralId != null) supportedMask |= CENTRAL_ID;
            if (siteConfigVersions.keyConfiguration != null) supportedMask |= SHAREABLE_KEYS;
            if (siteConfigVersions.estateAuth != null) supportedMask |= ESTATE_AUTH_KEYS;
            if (siteConfigVersions.mobileAppConfigPolicy != null) supportedMask |= MOBILE_APP_CONFIG_POLICY;

            // Roles are accepted only at compat exactly 2. For example, compat 1 or 3 puts ROLES
            // into incompatibleMask, which also blocks users in the next block.
            if (siteConfigVersions.roles != null)
            {
                if (siteConfigVersions.roles.getCompat() != 2)
                {
                    incompatibleMask |= ROLES;
                }
                else
                {
                    supportedMask |= ROLES;
                }
            }

            if (siteConfigVersions.users != null)
            {
                // Users are replicated with their roles, so a site whose roles are incompatible is
                // marked incompatible for users and groups whatever users compat it reports.
                if ((incompatibleMask & ROLES) != 0)
                {
                    incompatibleMask |= USERS | USERGROUPS;
                }
                else if (siteConfigVersions.users.getCompat() == 3)
                {
                    supportedMask |= USERS | USERGROUPS;
                }
                else if (siteConfigVersions.users.getCompat() == 2)
                {
                    // No support for groups, so we take them out.
                    supportedMask |= USERS;
                }
                else
                {
                    incompatibleMask |= USERS;
                }
            }

            if (siteConfigVersions.deviceProfiles != null)
            {
                // Reads the device profile compat after setupClientSession has patched it, so for
                // example a V15 site that reported 3 arrives here as 6 and is accepted.
                if (siteConfigVersions.deviceProfiles.getCompat() < 2)
                {
                    incompatibleMask |= DEV_PROFILES;
                }
                else
                {
                    supportedMask |= DEV_PROFILES;
                }
            }

            // These sections need only a non-null entry to count as supported; their compat
            // matters only where a metadata getter takes it.
            if (siteConfigVersions.wifiProfiles != null) supportedMask |= WIFI_PROFILES;
            if (siteConfigVersions.vehicleNetworkProfiles != null) supportedMask |= VN_PROFILES;
            if (siteConfigVersions.passwordComplexity != null) supportedMask |= PW_COMPLEXITY;
            if (siteConfigVersions.customFields != null) supportedMask |= CUSTOM_FIELDS;
            if (siteConfigVersions.autoIncidentCreation != null) supportedMask |= AUTO_INCIDENT_CREATION;
            if (siteConfigVersions.videoDeletionPolicy != null) supportedMask |= DELETION_POLICY_FOOTAGE;
            if (siteConfigVersions.reportDeletionPolicy != null) supportedMask |= DELETION_POLICY_REPORTS;
            if (siteConfigVersions.exportDeletionPolicy != null) supportedMask |= DELETION_POLICY_EXPORTS;
            if (siteConfigVersions.incidentDeletionPolicy != null) supportedMask |= DELETION_POLICY_INCIDENTS;
            if (siteConfigVersions.cvmLicences != null) supportedMask |= LICENCES;
            if (siteConfigVersions.cvmLicenceValidation != null) supportedMask |= LICENCE_VALIDATION;
            if (siteConfigVersions.deviceImages != null) supportedMask |= DEVICE_IMAGES;
            if (siteConfigVersions.playbackReasonPolicy != null) supportedMask |= PLAYBACK_REASON_POLICY;
            if (siteConfigVersions.userPairingProfiles != null) supportedMask |= USER_PAIRING_PROFILE_CONFIG;
            if (siteConfigVersions.auditLogsDeletionPolicy != null) supportedMask |= DELETION_POLICY_AUDIT_LOGS;
            if (siteConfigVersions.vmCaIssuer != null) supportedMask |= VMCA_SITE_CA_CERT;
            if (siteConfigVersions.agencyId != null) supportedMask |= AGENCY_ID;

            // We can't support delete after download if the VDS doesn't provide this option:
            if (site.getAccount().getDeleteFootageAfterUpload() && !siteConfigVersions.supportsDeleteFootageAfterUpload)
            {
                incompatibleMask |= DELETE_FOOTAGE_AFTER_DOWNLOAD;
            }
            else
            {
                supportedMask |= DELETE_FOOTAGE_AFTER_DOWNLOAD;
            }

            // Both incremental infos are created per session but share the manager-wide global
            // info objects, which the listener updates when users or pairing profiles change.
            userVersionInfo = new UserIncrementalConfigVersionInfo(logic, siteConfigVersions, site.getName(), userGlobalInfo);
            userPairingVersionInfo = new BtPairingIncrementalConfigVersionInfo(logic, siteConfigVersions, site.getName(), userPairingGlobalInfo);

            // A site that reports platform info but no schema fingerprint gets a default fingerprint.
            site.updateFromSiteConfigInfo(
                    siteConfigVersions.siteVersion == null ? DEFAULT_SITE_VERSION : siteConfigVersions.siteVersion,
                    siteConfigVersions.siteSchemaFingerprint == null && siteConfigVersions.platformInfo != null ? "8e045f8d173142e0b5ec1fa4338bf467" : siteConfigVersions.siteSchemaFingerprint,
                    siteConfigVersions.platformInfo,
                    siteConfigVersions.proxyVersion != null);
        }

        /**
         * Queues a kick on the shared executor so that state machine work, cache reads and cache
         * invalidation all run as executor tasks. Any throwable is caught and logged with a
         * sanitised message, so one failed kick is recorded and the next event can still kick the
         * session again.
         */
        public void kickStateMachineLater()
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        kickStateMachine();
                    }
                    catch (Throwable e)
                    {
                        LOG.error(e, "Unexpected error: %s", ExceptionUtil.getSanitisedMessage(e, null));
                    }
                }
            });
        }

        /**
         * Sends at most one chunk per call. It returns early while a chunk is in flight or the
         * session is not synchronised; clientSessionSynchronized kicks again once it is. Otherwise
         * it recomputes awaitSyncMask, takes the next chunk and sends it, and the send callback
         * queues the next kick, so a full sync proceeds as a chain of single-chunk sends.
         */
        private void kickStateMachine()
        {
            if (sending || !session.checkSynchronised())
            {
                // Wait until further progress can be made.
                return;
            }

            // getNextChunk reads awaitSyncMask, so the mask has to be rebuilt first from the
            // current hashes and settings.
            checkVersions();
            ConfigurationMetadata configChunk = getNextChunk();

            // Nothing is pending and no replicator has data, so the chain stops here until a
            // listener event or a new synchronisation kicks it again.
            if (configChunk == null)
            {
                return;
            }

            // Set before sending so that a kick arriving before the callback returns early instead
            // of sending a second chunk.
            sending = true;
            if (!session.sendConfiguration(configChunk, (event) ->
            {
                // Runs when the send completes; clearing the flag and queuing another kick moves
                // on to the next pending section.
                sending = false;
                LOG.info("Sending to site %s complete", site.getName());
                kickStateMachineLater();
            }))
            {
                LOG.info("Failed to send to site %s", site.getName());
                // sendConfiguration reported that it could not send, so the flag is cleared here
                // to let a later kick try again.
                sending = false;
            }
        }

        /**
         * Rebuilds awaitSyncMask from scratch. A section is pending when its bit is in
         * autoSyncMask and supportedMask and the site's hash differs from the local metadata hash.
         * For example, with ROLES enabled and supported, a site hash of "a" against a local hash
         * of "b" sets ROLES. It then recomputes whether the site is incompatible.
         */
        private void checkVersions()
        {
            awaitSyncMask = 0;

            // The central ID is compared directly against the stored identifier instead of a
            // metadata hash.
            if ((autoSyncMask & supportedMask & CENTRAL_ID) != 0 && !areEqual(siteConfigVersions.centralId.hash, getCentralBasestationId()))
            {
                awaitSyncMask |= CENTRAL_ID;
            }

            if ((autoSyncMask & supportedMask & SHAREABLE_KEYS) != 0 && !areEqual(siteConfigVersions.keyConfiguration.hash, getKeyMetadata().getHash()))
            {
                awaitSyncMask |= SHAREABLE_KEYS;
            }

            if ((autoSyncMask & supportedMask & ESTATE_AUTH_KEYS) != 0 && !areEqual(siteConfigVersions.estateAuth.hash, getEstateAuthMetadata().getHash()))
            {
                awaitSyncMask |= ESTATE_AUTH_KEYS;
            }

            if ((autoSyncMask & supportedMask & MOBILE_APP_CONFIG_POLICY) != 0 && !areEqual(siteConfigVersions.mobileAppConfigPolicy.hash, getMobileAppPolicyConfigMetadata().getHash()))
            {
                awaitSyncMask |= MOBILE_APP_CONFIG_POLICY;
            }

            if ((autoSyncMask & supportedMask & ROLES) != 0 && !areEqual(siteConfigVersions.roles.hash, getRoleMetadata().getHash()))
            {
                awaitSyncMask |= ROLES;
            }

            if ((autoSyncMask & supportedMask & PW_COMPLEXITY) != 0 && !areEqual(siteConfigVersions.passwordComplexity.hash, getPasswordComplexityMetadata().getHash()))
            {
                awaitSyncMask |= PW_COMPLEXITY;
            }

            // Device profile metadata is built and cached per compat version, so each site is
            // compared with the variant it would actually receive.
            if ((autoSyncMask & supportedMask & DEV_PROFILES) != 0 && !areEqual(siteConfigVersions.deviceProfiles.hash, getDeviceProfileMetadata(siteConfigVersions.deviceProfiles.getCompat()).getHash()))
            {
                awaitSyncMask |= DEV_PROFILES;
            }

            if ((autoSyncMask & supportedMask & WIFI_PROFILES) != 0 && !areEqual(siteConfigVersions.wifiProfiles.hash, getWifiProfileMetadata().getHash()))
            {
                awaitSyncMask |= WIFI_PROFILES;
            }

            if ((autoSyncMask & supportedMask & VN_PROFILES) != 0 && !areEqual(siteConfigVersions.vehicleNetworkProfiles.hash, getVehicleNetworkProfileMetadata().getHash()))
            {
                awaitSyncMask |= VN_PROFILES;
            }

            // Users are sent only when group replication is not wanted but unsupported: if
            // autoSyncMask has USERGROUPS because groups exist and the site lacks USERGROUPS, this
            // branch is skipped entirely. Whether anything is stale is left to the incremental
            // user info instead of a hash comparison.
            if ((autoSyncMask & supportedMask & USERS) != 0 && (autoSyncMask & ~supportedMask & USERGROUPS) == 0 && userVersionInfo.requiresSync())
            {
                awaitSyncMask |= USERS;
            }

            if ((autoSyncMask & supportedMask & CUSTOM_FIELDS) != 0 && !areEqual(siteConfigVersions.customFields.hash, getCustomFieldsMetadata(siteConfigVersions.customFields.getCompat()).getHash()))
            {
                awaitSyncMask |= CUSTOM_FIELDS;
            }

            if ((autoSyncMask & supportedMask & AUTO_INCIDENT_CREATION) != 0 && !areEqual(siteConfigVersions.autoIncidentCreation.hash, getAutoIncidentCreationConfigurationMetadata().getHash()))
            {
                awaitSyncMask |= AUTO_INCIDENT_CREATION;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_FOOTAGE) != 0 && !areEqual(siteConfigVersions.videoDeletionPolicy.hash, getFootageDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_FOOTAGE;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_REPORTS) != 0 && !areEqual(siteConfigVersions.reportDeletionPolicy.hash, getReportsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_REPORTS;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_EXPORTS) != 0 && !areEqual(siteConfigVersions.exportDeletionPolicy.hash, getExportsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_EXPORTS;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_INCIDENTS) != 0 && !areEqual(siteConfigVersions.incidentDeletionPolicy.hash, getIncidentsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_INCIDENTS;
            }

            if ((autoSyncMask & supportedMask & DEVICE_IMAGES) != 0 && !areEqual(siteConfigVersions.deviceImages.hash, getDeviceImagesMetadata().getHash()))
            {
                awaitSyncMask |= DEVICE_IMAGES;
            }

            // Licences and licence validation are not gated by autoSyncMask; any site that reports
            // these entries is kept in step.
            if ((supportedMask & LICENCES) != 0 && !areEqual(siteConfigVersions.cvmLicences.hash, getCvmLicencesMetadata().getHash()))
            {
                awaitSyncMask |= LICENCES;
            }

            if ((supportedMask & LICENCE_VALIDATION) != 0 && !areEqual(siteConfigVersions.cvmLicenceValidation.hash, getCvmLicenceValidationMetadata().getHash()))
            {
                awaitSyncMask |= LICENCE_VALIDATION;
            }

            // Platform keys and time zone have no supportedMask or autoSyncMask bit. They are
            // checked whenever the site reports platform info or a time zone.
            if (siteConfigVersions.platformInfo != null && getPlatformKeysChangeRequired(siteConfigVersions.platformInfo))
            {
                awaitSyncMask |= PLATFORM_KEYS;
            }

            // The zone is read through the uncached lookup on every check, so a change to the
            // server's zone is picked up on the next kick without a change event.
            if (siteConfigVersions.timeZoneId != null && !areEqual(siteConfigVersions.timeZoneId, TimeZoneUtil.getZoneIdUncached().toString()))
            {
                awaitSyncMask |= TIME_ZONE;
            }

            if ((autoSyncMask & supportedMask & PLAYBACK_REASON_POLICY) != 0 && !areEqual(siteConfigVersions.playbackReasonPolicy.hash, getPlaybackReasonPolicyMetadata().getHash()))
            {
                awaitSyncMask |= PLAYBACK_REASON_POLICY;
            }

            if ((autoSyncMask & supportedMask & USER_PAIRING_PROFILE_CONFIG) != 0 && userPairingVersionInfo.requiresSync())
            {
                awaitSyncMask |= USER_PAIRING_PROFILE_CONFIG;
            }

            if ((autoSyncMask & supportedMask & DELETION_POLICY_AUDIT_LOGS) != 0 && !areEqual(siteConfigVersions.auditLogsDeletionPolicy.hash, getAuditLogsDeletionPolicyMetadata().getHash()))
            {
                awaitSyncMask |= DELETION_POLICY_AUDIT_LOGS;
            }

            if ((autoSyncMask & supportedMask & VMCA_SITE_CA_CERT) != 0 && !areEqual(siteConfigVersions.vmCaIssuer.hash, getVmCaIssuerThumbprint()))
            {
                awaitSyncMask |= VMCA_SITE_CA_CERT;
            }

            if ((autoSyncMask & supportedMask & AGENCY_ID) != 0 && !areEqual(siteConfigVersions.agencyId.hash, getAgencyId()))
            {
                awaitSyncMask |= AGENCY_ID;
            }

            // Sections whose absence on the site does not make it incompatible. Estate auth keys
            // and the mobile app policy are always tolerated; the three below are tolerated only
            // while the matching setting is unused.
            int ignoreIncompatibleMask = ESTATE_AUTH_KEYS | MOBILE_APP_CONFIG_POLICY;

            // Sites without incident deletion policy support are only incompatible
            // when incidents are auto-deleted:
            if ((supportedMask & DELETION_POLICY_INCIDENTS) == 0 && !logic.getSettings().getDeletionPolicy().getAutoDeleteIncidents())
            {
                ignoreIncompatibleMask |= DELETION_POLICY_INCIDENTS;
            }

            // Sites without playback reason policy support are only incompatible
            // when a required recording time threshold is set:
            if ((supportedMask & PLAYBACK_REASON_POLICY) == 0
             && (logic.getSettings().getPlaybackReasonRequiredRecordingTimeThreshold() == null))
            {
                ignoreIncompatibleMask |= PLAYBACK_REASON_POLICY;
            }

            // Sites without auto-incident creation support are only incompatible
            // when auto-incident creation is configured:
            if ((supportedMask & AUTO_INCIDENT_CREATION) == 0
             && (logic.getSettings().getAutoIncidentCreationSettings() == null))
            {
                ignoreIncompatibleMask |= AUTO_INCIDENT_CREATION;
            }

            // The site is incompatible if anything it should receive is unsupported or incompatible.
            boolean newIncompatible = (autoSyncMask & ~ignoreIncompatibleMask & (incompatibleMask | ~supportedMask)) != 0;
            site.setIncompatible(newIncompatible);
        }

        /**
         * Picks one pending section in a fixed priority order, which differs from bit order:
         * central ID first, then platform keys, time zone and licences, down to the audit log
         * deletion policy. If no section yields data, the element replicators are asked in list
         * order, and the first non-null chunk wins. Null means there is nothing to send.
         */
        private ConfigurationMetadata getNextChunk()
        {
            ConfigurationMetadata data = null;

            if ((awaitSyncMask & CENTRAL_ID) != 0)
            {
                // The central ID goes first because its chunk resets the recorded site versions
                // and the incremental infos, and every later comparison depends on that reset
                // state.
                data = getNextCentralIdChunk();
            }
            else if ((awaitSyncMask & PLATFORM_KEYS) != 0)
            {
                data = getNextPlatformKeysChunk();
            }
            else if ((awaitSyncMask & TIME_ZONE) != 0)
            {
                data = getNextTimeZoneChunk();
            }
            else if ((awaitSyncMask & LICENCES) != 0)
            {
                data = getNextLicencesChunk();
            }
            else if ((awaitSyncMask & LICENCE_VALIDATION) != 0)
            {
                data = getNextLicenceValidationChunk();
            }
            else if ((awaitSyncMask & SHAREABLE_KEYS) != 0)
            {
                data = getNextKeysChunk();
            }
            else if ((awaitSyncMask & VMCA_SITE_CA_CERT) != 0)
            {
                data = getNextSiteVmCaCertChunk();
            }
            else if ((awaitSyncMask & AGENCY_ID) != 0)
            {
                data = getNextAgencyIdChunk();
            }
            else if ((awaitSyncMask & ESTATE_AUTH_KEYS) != 0)
            {
                data = getNextEstateAuthKeysChunk();
            }
            else if ((awaitSyncMask & MOBILE_APP_CONFIG_POLICY) != 0)
            {
                data = getNextMobileAppConfigPolicyChunk();
            }
            else if ((awaitSyncMask & PW_COMPLEXITY) != 0)
            {
                data = getNextPasswordComplexityChunk();
            }
            else if ((awaitSyncMask & DEV_PROFILES) != 0)
            {
                // Passes the site's patched device profile compat so the chunk uses the same
                // variant that checkVersions compared.
                data = getNextDevProfilesChunk(siteConfigVersions.deviceProfiles.getCompat());
            }
            else if ((awaitSyncMask & WIFI_PROFILES) != 0)
            {
                data = getNextWifiProfilesChunk();
            }
            else if ((awaitSyncMask & VN_PROFILES) != 0)
            {
                data = getNextVehicleNetworkProfilesChunk();
            }
            else if ((awaitSyncMask & ROLES) != 0)
            {
                data = getNextRolesChunk();
            }
            else if ((awaitSyncMask & USERS) != 0)
            {
                // The incremental info may need several chunks. It runs the callback to clear
                // USERS once it has produced the last one, so the bit stays set between chunks.
                data = userVersionInfo.getNextChunk(() -> awaitSyncMask &= ~USERS);
            }
            else if ((awaitSyncMask & CUSTOM_FIELDS) != 0)
            {
                data = getNextCustomFieldsChunk(siteConfigVersions.customFields.getCompat());
            }
            else if ((awaitSyncMask & AUTO_INCIDENT_CREATION) != 0)
            {
                data = getNextAutoIncidentCreationChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_FOOTAGE) != 0)
            {
                data = getNextFootageDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_REPORTS) != 0)
            {
                data = getNextReportDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_EXPORTS) != 0)
            {
                data = getNextExportDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DELETION_POLICY_INCIDENTS) != 0)
            {
                data = getNextIncidentDeletionPolicyChunk();
            }
            else if ((awaitSyncMask & DEVICE_IMAGES) != 0)
            {
                data = getNextDeviceImagesChunk();
            }
            else if ((awaitSyncMask & PLAYBACK_REASON_POLICY) != 0)
            {
                data = getNextPlaybackReasonPolicyChunk();
            }
            else if ((awaitSyncMask & USER_PAIRING_PROFILE_CONFIG) != 0)
            {
                data = userPairingVersionInfo.getNextChunk(() -> awaitSyncMask &= ~USER_PAIRING_PROFILE_CONFIG);
            }
            else if ((awaitSyncMask & DELETION_POLICY_AUDIT_LOGS) != 0)
            {
                data = getNextAuditLogsDeletionPolicyChunk();
            }

            // Runs only when no section branch produced data, either because nothing was pending
            // or because an incremental info returned null.
            for (int i = 0; data == null && i < replicators.size(); i++)
            {
                data = replicators.get(i).getNextChunk(siteConfigVersions);
            }

            return data;
        }

        /**
         * Sends the central ID on its own, then resets the site's version record and both
         * incremental infos with the new ID so that later sections compare against that reset
         * state.
         */
        private ConfigurationMetadata getNextCentralIdChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.centralId = getCentralBasestationId();
            LOG.info("Resetting central ID for site %s", site.getName());
            awaitSyncMask &= ~CENTRAL_ID;
            siteConfigVersions.reset(data.centralId);
            userVersionInfo.centralIdReset();
            userPairingVersionInfo.centralIdReset();
            return data;
        }

        /**
         * Builds the shareable key chunk from the cached metadata, clears the bit and records the
         * sent hash as the site's hash. Most of the builders below follow this same pattern for
         * their own section.
         */
        private ConfigurationMetadata getNextKeysChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            KeyConfigurationMetadata keyConfig = getKeyMetadata();
            data.keyConfiguration = keyConfig;
            LOG.info("Sending key config to site %s", site.getName());
            awaitSyncMask &= ~SHAREABLE_KEYS;
            siteConfigVersions.keyConfiguration.hash = keyConfig.getHash();
            return data;
        }

        /**
         * Sends the roles metadata cached in CENTRAL_ID reconciliation mode, the same object whose
         * hash checkVersions compared.
         */
        private ConfigurationMetadata getNextRolesChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            RoleConfigurationMetadata roles = getRoleMetadata();
            data.roles = roles;
            LOG.info("Sending role config to site %s", site.getName());
            awaitSyncMask &= ~ROLES;
            siteConfigVersions.roles.hash = roles.getHash();
            return data;
        }

        private ConfigurationMetadata getNextPasswordComplexityChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            PasswordComplexityConfigurationMetadata passwordComplexity = getPasswordComplexityMetadata();
            data.passwordComplexity = passwordComplexity;
            LOG.info("Sending password complexity to site %s", site.getName());
            awaitSyncMask &= ~PW_COMPLEXITY;
            siteConfigVersions.passwordComplexity.hash = passwordComplexity.getHash();
            return data;
        }

        /**
         * compatVersion comes from the site's patched deviceProfiles entry, and the recorded hash
         * is that of this compat-specific variant.
         */
        private ConfigurationMetadata getNextDevProfilesChunk(int compatVersion)
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            DeviceProfileConfigurationMetadata metadata = getDeviceProfileMetadata(compatVersion);
            data.deviceProfiles = metadata;
            LOG.info("Sending device profiles to site %s", site.getName());
            awaitSyncMask &= ~DEV_PROFILES;
            siteConfigVersions.deviceProfiles.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextWifiProfilesChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            WifiProfileConfigurationMetadata metadata = getWifiProfileMetadata();
            data.wifiProfiles = metadata;
            LOG.info("Sending wifi profiles to site %s", site.getName());
            awaitSyncMask &= ~WIFI_PROFILES;
            siteConfigVersions.wifiProfiles.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextVehicleNetworkProfilesChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            VehicleNetworkProfileConfigurationMetadata metadata = getVehicleNetworkProfileMetadata();
            data.vehicleNetworkProfiles = metadata;
            LOG.info("Sending vehicle network profiles to site %s", site.getName());
            awaitSyncMask &= ~VN_PROFILES;
            siteConfigVersions.vehicleNetworkProfiles.hash = metadata.getHash();
            return data;
        }

        /**
         * The compat logged is the site's field, which matches compatVersion because getNextChunk
         * passes that same field.
         */
        private ConfigurationMetadata getNextCustomFieldsChunk(int compatVersion)
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            CustomFieldsConfigurationMetadata metadata = getCustomFieldsMetadata(compatVersion);
            data.customFields = metadata;
            LOG.info("Sending custom fields to site %s (compat version %d)", site.getName(), siteConfigVersions.customFields.compat);
            awaitSyncMask &= ~CUSTOM_FIELDS;
            siteConfigVersions.customFields.hash = metadata.getHash();
            return data;
        }

        /**
         * Same pattern as the other builders, but without a log line.
         */
        private ConfigurationMetadata getNextAutoIncidentCreationChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            AutoIncidentCreationConfigurationMetadata metadata = getAutoIncidentCreationConfigurationMetadata();
            data.autoIncidentCreation = metadata;
            awaitSyncMask &= ~AUTO_INCIDENT_CREATION;
            siteConfigVersions.autoIncidentCreation.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextFootageDeletionPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            FootageDeletionPolicyConfigurationMetadata metadata = getFootageDeletionPolicyMetadata();
            data.footageDeletionPolicy = metadata;
            LOG.info("Sending video deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_FOOTAGE;
            siteConfigVersions.videoDeletionPolicy.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextReportDeletionPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            ReportsDeletionPolicyConfigurationMetadata metadata = getReportsDeletionPolicyMetadata();
            data.reportDeletionPolicy = metadata;
            LOG.info("Sending reports deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_REPORTS;
            siteConfigVersions.reportDeletionPolicy.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextExportDeletionPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            ExportsDeletionPolicyConfigurationMetadata metadata = getExportsDeletionPolicyMetadata();
            data.exportDeletionPolicy = metadata;
            LOG.info("Sending exports deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_EXPORTS;
            siteConfigVersions.exportDeletionPolicy.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextIncidentDeletionPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            IncidentsDeletionPolicyConfigurationMetadata metadata = getIncidentsDeletionPolicyMetadata();
            data.incidentDeletionPolicy = metadata;
            LOG.info("Sending incidents deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_INCIDENTS;
            siteConfigVersions.incidentDeletionPolicy.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextAuditLogsDeletionPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            AuditLogsDeletionPolicyConfigurationMetadata metadata = getAuditLogsDeletionPolicyMetadata();
            data.auditLogsDeletionPolicy = metadata;
            LOG.info("Sending audit logs deletion policy to site %s", site.getName());
            awaitSyncMask &= ~DELETION_POLICY_AUDIT_LOGS;
            siteConfigVersions.auditLogsDeletionPolicy.hash = metadata.getHash();
            return data;
        }

        private ConfigurationMetadata getNextDeviceImagesChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            DeviceImagesConfigurationMetadata metadata = getDeviceImagesMetadata();
            data.deviceImages = metadata;
            LOG.info("Sending device images to site %s", site.getName());
            awaitSyncMask &= ~DEVICE_IMAGES;
            siteConfigVersions.deviceImages.hash = metadata.getHash();
            return data;
        }

        /**
         * Licences carry the validation data with them, so both bits are cleared and both hashes
         * recorded. This leaves nothing for getNextLicenceValidationChunk when both were stale.
         */
        private ConfigurationMetadata getNextLicencesChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            CvmLicencesMetadata metadata1 = getCvmLicencesMetadata();
            CvmLicenceValidationMetadata metadata2 = getCvmLicenceValidationMetadata();
            data.cvmLicences = metadata1;
            data.cvmLicenceValidation = metadata2;
            LOG.info("Sending licences to site %s", site.getName());
            awaitSyncMask &= ~(LICENCES | LICENCE_VALIDATION);
            siteConfigVersions.cvmLicences.hash = metadata1.getHash();
            siteConfigVersions.cvmLicenceValidation.hash = metadata2.getHash();
            return data;
        }

        /**
         * Reached when only the validation hash differs, for example after the hourly timer found
         * the cached validation out of date.
         */
        private ConfigurationMetadata getNextLicenceValidationChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            CvmLicenceValidationMetadata metadata = getCvmLicenceValidationMetadata();
            data.cvmLicenceValidation = metadata;
            LOG.info("Sending licence validation to site %s", site.getName());
            awaitSyncMask &= ~LICENCE_VALIDATION;
            siteConfigVersions.cvmLicenceValidation.hash = metadata.getHash();
            return data;
        }

        /**
         * Decides whether the site's platform keys need a change request. Besides a missing estate
         * key, it checks whether the support key state matches the setting. Example:
         * delete-support set and key unset gives true == true, so no change; delete-support clear
         * and key unset gives true != false, so a change is needed to add it.
         */
        private boolean getPlatformKeysChangeRequired(PlatformInfo platformInfo)
        {
            // Without the central's estate key no keys request can be signed (getEstateKey's Error ended the replication).
            if (!logic.platformLogic().hasEstateKey()) return false;
            if (!platformInfo.isKeySet("estate")) return true;

            if (platformInfo.isKeyUnset("support") != logic.getInitSettings().getEcDeleteSupportKey()) return true;

            return false;
        }

        /**
         * Builds a signed platform change request that adds the estate public key if the site
         * lacks it and removes or adds the support key to match the setting. The request is issued
         * by the system issuer and carries a one-day Duration and the site's serial number.
         * newKeys tracks the key list the site will have, and it is written back into platformInfo
         * so the next check finds nothing to change.
         */
        private ConfigurationMetadata getNextPlatformKeysChunk()
        {
            // The request is issued by the system issuer:
            PlatformInfo platformInfo = siteConfigVersions.platformInfo;
            PlatformChangeRequest req = new PlatformChangeRequest(
                                "Set keys",
                                logic.platformLogic().getSystemIssuer(),
                                Duration.ofDays(1),
                                platformInfo.serialNumber);

            // Copied so that the reported list stays unchanged until the request has been built
            // and signed.
            List<PlatformKey> newKeys = new ArrayList<>(platformInfo.keys);

            if (!platformInfo.isKeySet("estate"))
            {
                PlatformKey k = logic.platformLogic().getEstatePublicKey();
                req.add(new KeyAdd(k));
                newKeys.add(k);
            }

            if (logic.getInitSettings().getEcDeleteSupportKey())
            {
                // The estate should be standalone:
                if (platformInfo.isKeySet("support"))
                {
                    req.add(new KeyRemove("support"));
                    newKeys.removeIf(k -> "support".equals(k.getId()));
                }
            }
            else
            {
                // The estate should share a support key:
                if (platformInfo.isKeyUnset("support"))
                {
                    try
                    {
                        // Loads the support key from the file named in the init settings; a
                        // private key is reduced to its public part before sending.
                        File f = new File(logic.getInitSettings().getEcSupportPublicKeyFile());
                        PlatformKey k = PlatformKeyUtil.readKey(f);
                        assert (k != null) : "Could not load support key: " + f;

                        if (k.isPrivate()) k = k.toPublicKey();

                        req.add(new KeyAdd(k));
                        newKeys.add(k);
                    }
                    catch (JsonSyntaxException | IOException e)
                    {
                        // A read or parse failure becomes an Error, which propagates out of the
                        // kick and is caught and logged by kickStateMachineLater.
                        throw new Error(e);
                    }
                }
            }

            PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
            crSubmission.request = logic.platformLogic().createSignedPlatformChangeRequest(req);
            // Tags the submission so the site can tell the origin of this request.
            crSubmission.submissionContext = "vds-set-keys";

            ConfigurationMetadata data = new ConfigurationMetadata();
            data.platformChangeRequest = crSubmission;
            LOG.info("Sending platform keys to site %s", site.getName());
            awaitSyncMask &= ~PLATFORM_KEYS;
            // Replacing the site's recorded key list stops getPlatformKeysChangeRequired from
            // asking for the same change again.
            platformInfo.keys = newKeys;
            return data;
        }

        private ConfigurationMetadata getNextEstateAuthKeysChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.estateAuth = getEstateAuthMetadata();
            LOG.info("Sending estateAuth to site %s", site.getName());
            awaitSyncMask &= ~ESTATE_AUTH_KEYS;
            siteConfigVersions.estateAuth.hash = data.estateAuth.getHash();
            return data;
        }

        /**
         * Asks the site to create a VMCA signing key. The creation spec is both sent and stored on
         * the session, and the current issuer thumbprint is recorded as the site's hash.
         */
        private ConfigurationMetadata getNextSiteVmCaCertChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.createVmaSigningKeySpec = logic.certificateLogic().vmCertLogic().createSiteSigningCertCreationSpec(site);
            session.setVmCaKeySpec(data.createVmaSigningKeySpec);
            LOG.info("Sending VMCA key creation request to site %s", site.getName());
            awaitSyncMask &= ~VMCA_SITE_CA_CERT;
            siteConfigVersions.vmCaIssuer.hash = getVmCaIssuerThumbprint();
            return data;
        }

        /**
         * The agency ID is compared and recorded as its own string instead of a separate hash.
         */
        private ConfigurationMetadata getNextAgencyIdChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.agencyId = getAgencyId();
            LOG.info("Sending agency ID to site %s", site.getName());
            awaitSyncMask &= ~AGENCY_ID;
            siteConfigVersions.agencyId.hash = data.agencyId;
            return data;
        }

        private ConfigurationMetadata getNextMobileAppConfigPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.mobileAppConfigPolicy = getMobileAppPolicyConfigMetadata();
            LOG.info("Sending mobile app policy to site %s", site.getName());
            awaitSyncMask &= ~MOBILE_APP_CONFIG_POLICY;
            siteConfigVersions.mobileAppConfigPolicy.hash = data.mobileAppConfigPolicy.getHash();
            return data;
        }

        /**
         * Sends the server's current zone ID and records it as the site's value, so the next
         * comparison matches.
         */
        private ConfigurationMetadata getNextTimeZoneChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            data.timeZoneId = TimeZoneUtil.getZoneIdUncached().toString();
            awaitSyncMask &= ~TIME_ZONE;
            siteConfigVersions.timeZoneId = data.timeZoneId;
            return data;
        }

        private ConfigurationMetadata getNextPlaybackReasonPolicyChunk()
        {
            ConfigurationMetadata data = new ConfigurationMetadata();
            PlaybackReasonPolicyConfigurationMetadata metadata = getPlaybackReasonPolicyMetadata();
            data.playbackReasonPolicy = metadata;
            LOG.info("Sending playback reason policy to site %s", site.getName());
            awaitSyncMask &= ~PLAYBACK_REASON_POLICY;
            siteConfigVersions.playbackReasonPolicy.hash = metadata.getHash();
            return data;
        }

        VdsSiteController getSite()
        {
            return site;
        }

        ConfigurationVersionMetadata getSiteConfigVersions()
        {
            return siteConfigVersions;
        }

        /**
         * Lets package code drop a pending bit. Because checkVersions rebuilds awaitSyncMask on
         * every kick, the effect lasts only until the next kick.
         */
        void clearAwaitSyncMask(int flag)
        {
            awaitSyncMask &= ~flag;
        }
    }

    // Note that we always sync the central ID first.
    private static final int CENTRAL_ID                 = (1 << 0);
    /**
     * One bit per replicated section, shared by supportedMask, incompatibleMask, awaitSyncMask and
     * autoSyncMask. Bit position does not decide send order; getNextChunk does. The masks are
     * ints, so at most 32 flags fit.
     */
    private static final int SHAREABLE_KEYS             = (1 << 1);
    private static final int ROLES                      = (1 << 2);
    private static final int USERS                      = (1 << 3);
    /**
     * Has no chunk of its own; it only decides whether users can be sent to a site that lacks
     * group support.
     */
    private static final int USERGROUPS                 = (1 << 4);
    private static final int PW_COMPLEXITY              = (1 << 5);
    private static final int DEV_PROFILES               = (1 << 6);
    private static final int WIFI_PROFILES              = (1 << 7);
    private static final int CUSTOM_FIELDS              = (1 << 8);
    private static final int DELETION_POLICY_FOOTAGE    = (1 << 9);
    private static final int DELETION_POLICY_REPORTS    = (1 << 10);
    private static final int DELETION_POLICY_EXPORTS    = (1 << 11);
    private static final int DELETION_POLICY_INCIDENTS  = (1 << 12);
    /**
     * Never set in supportedMask or autoSyncMask; checkVersions sets it directly from the site's
     * platform info.
     */
    private static final int PLATFORM_KEYS               = (1 << 13);
    /**
     * Like PLATFORM_KEYS, set only from the site's reported time zone.
     */
    private static final int TIME_ZONE                 = (1 << 14);
    /**
     * Has no chunk; it only feeds the incompatibility check, and computeAutoSyncMask always sets
     * it.
     */
    private static final int DELETE_FOOTAGE_AFTER_DOWNLOAD     = (1 << 15);
    private static final int LICENCES                   = (1 << 16);
    private static final int LICENCE_VALIDATION         = (1 << 17);
    private static final int DEVICE_IMAGES              = (1 << 18);
    private static final int ESTATE_AUTH_KEYS           = (1 << 19);
    private static final int PLAYBACK_REASON_POLICY     = (1 << 20);
    private static final int MOBILE_APP_CONFIG_POLICY   = (1 << 21);
    private static final int USER_PAIRING_PROFILE_CONFIG = (1 << 22);
    private static final int AUTO_INCIDENT_CREATION     = (1 << 23);
    private static final int DELETION_POLICY_AUDIT_LOGS = (1 << 24);
    private static final int VMCA_SITE_CA_CERT          = (1 << 25);
    private static final int AGENCY_ID                  = (1 << 26);
    private static final int VN_PROFILES                = (1 << 27);

    /**
     * Shared by every session's state and the listener tasks.
     */
    private Logic logic;
    private ScheduledExecutorService executor;
    /**
     * The cached* fields are filled on first use by their getters and set back to null, or
     * cleared, by the listener to force a rebuild. They are shared by all sessions, so one rebuild
     * serves every site.
     */
    private String cachedBasestationId;
    private KeyConfigurationMetadata cachedKeyMetadata;
    private CertificateConfigurationMetadata cachedCertificateMetadata;
    private RoleConfigurationMetadata cachedRoleMetadata;
    private PasswordComplexityConfigurationMetadata cachedPasswordComplexityMetadata;
    /**
     * Keyed by device profile compat version, with one entry per distinct compat among the sites
     * that have been compared.
     */
    private Map<Integer, DeviceProfileConfigurationMetadata> cachedDeviceProfileMetadata = new HashMap<>();
    private WifiProfileConfigurationMetadata cachedWifiProfileMetadata;
    private VehicleNetworkProfileConfigurationMetadata cachedVehicleNetworkProfileMetadata;
    /**
     * Keyed by custom field compat version, in the same way as the device profile cache.
     */
    private Map<Integer, CustomFieldsConfigurationMetadata> cachedCustomFieldsMetadata = new HashMap<>();
    private FootageDeletionPolicyConfigurationMetadata cachedFootageDeletionPolicyMetadata;
    private ReportsDeletionPolicyConfigurationMetadata cachedReportsDeletionPolicyMetadata;
    private ExportsDeletionPolicyConfigurationMetadata cachedExportsDeletionPolicyMetadata;
    private IncidentsDeletionPolicyConfigurationMetadata cachedIncidentsDeletionPolicyMetadata;
    private DeviceImagesConfigurationMetadata cachedDeviceImagesMetadata;
    private CvmLicencesMetadata cachedCvmLicencesMetadata;
    private CvmLicenceValidationMetadata cachedCvmLicenceValidationMetadata;
    private PlaybackReasonPolicyConfigurationMetadata cachedPlaybackReasonPolicyMetadata;
    private MobileAppConfigPolicyMetadata cachedMobileAppConfigMetadata;
    private AutoIncidentCreationConfigurationMetadata cachedAutoIncidentCreationMetadata;
    private AuditLogsDeletionPolicyConfigurationMetadata cachedAuditLogsDeletionPolicyMetadata;
    private String cachedVmCaIssuerThumbprint;
    private String cachedAgencyId;
    /**
     * Null means not yet looked up, which lets the listener force a new lookup without guessing
     * the answer.
     */
    private Boolean cachedUserGroupExist;
    /**
     * Sections that settings say should be replicated; rebuilt by computeAutoSyncMask and read by
     * every session's checkVersions.
     */
    private int autoSyncMask;
    /**
     * Hourly check of licence validation freshness, started on the first validation lookup and
     * cancelled by shutdown.
     */
    private ScheduledFuture<?> checkCvmLicenceValidationTimer;

    /**
     * Global incremental state shared by all sessions' user infos and updated by the listener when
     * users change.
     */
    private final UserIncrementalConfigVersionInfo.UserIncrementalConfigGlobalInfo userGlobalInfo = new UserIncrementalConfigVersionInfo.UserIncrementalConfigGlobalInfo();
    private final BtPairingIncrementalConfigVersionInfo.BtPairingIncrementalConfigGlobalInfo userPairingGlobalInfo = new BtPairingIncrementalConfigVersionInfo.BtPairingIncrementalConfigGlobalInfo();
    private ConfigMetadataManager metadataManager;
    /** The elements replicated beside the sections above, sent once those are up to date. */
    private final List<ConfigElementReplicator> replicators;

    /**
     * Registers the listener before computing autoSyncMask; events are handled later as executor
     * tasks. At this point dependencyResolver may not exist yet, which computeAutoSyncMask allows
     * for.
     */
    VdsSiteConfigReplicationManager(Logic logic, ScheduledExecutorService executor, ConfigElementReplicatorFactory replicatorFactory)
    {
        this.logic = logic;
        this.executor = executor;
        this.metadataManager = new ConfigMetadataManager(logic);
        this.replicators = replicatorFactory.createReplicators();

        logic.addServerListener(new MyServerListener());
        computeAutoSyncMask();
    }

    /**
     * Swaps the executor for tests; tasks queued after this go to the new executor.
     */
    void unitTest_setExecutor(ScheduledExecutorService executor)
    {
        this.executor = executor;
    }

    /**
     * Cancels the licence validation timer without interrupting a run in progress; nothing else is
     * stopped here.
     */
    void shutdown ()
    {
        if (checkCvmLicenceValidationTimer != null) checkCvmLicenceValidationTimer.cancel(false);
    }

    /**
     * Sessions whose site reports no version metadata get no replication state, so later kicks for
     * them do nothing. The first kick is queued instead of run inline. The return value is null in
     * every case.
     */
    public ConfigurationMetadata setupClientSession(VdsClientSession session, ConfigurationVersionMetadata siteConfigVersions)
    {
        if (siteConfigVersions != null)
        {
            // Correct the compat versions reported by some older sites.
            patchIncorrectConfigVersions(siteConfigVersions);

            SessionReplicationState state = new SessionReplicationState(session, siteConfigVersions);
            session.setReplicationState(state);
            state.kickStateMachineLater();
        }

        return null;
    }

    /**
     * Rewrites compat values in place from the site version string, before SessionReplicationState
     * reads them.
     */
    private void patchIncorrectConfigVersions(ConfigurationVersionMetadata siteConfigVersions)
    {
        if (siteConfigVersions.customFields != null)
        {
            int compatVersion = siteConfigVersions.customFields.getCompat();

            // Example: custom fields compat 1 from "V10.2.3" becomes 2, while compat 1 from
            // "V11.0" stays 1.
            if (compatVersion < 2)
            {
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);

                // V10.1 and V10.2 sites get compat version 2; others keep theirs.
                siteConfigVersions.customFields.compat = !(siteVersion.startsWith("V10.1") || siteVersion.startsWith("V10.2")) ? compatVersion : 2;
            }
            else if (compatVersion < 5)
            {
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);

                // V14.5 sites get compat version 5; others keep theirs.
                siteConfigVersions.customFields.compat = !siteVersion.startsWith("V14.5") ? compatVersion : 5;
            }
        }

        if (siteConfigVersions.deviceProfiles != null)
        {
            // Device profile compat 3 is remapped by version prefix, checked in this order:
            // "V15.1.11" to 7, other "V15." to 6, "V14.0" or "V14.1" to 4, other "V14." to 5. Any
            // other version keeps 3.
            if (siteConfigVersions.deviceProfiles.getCompat() == 3)
            {
                // Derive the compat version from the site version string:
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                if (siteVersion.startsWith("V15.1.11"))
                {
                    siteConfigVersions.deviceProfiles.compat = 7;
                }
                else if (siteVersion.startsWith("V15."))
                {
                    siteConfigVersions.deviceProfiles.compat = 6;
                }
                else if (siteVersion.startsWith("V14.0") || siteVersion.startsWith("V14.1"))
                {
                    siteConfigVersions.deviceProfiles.compat = 4;
                }
                else if (siteVersion.startsWith("V14."))
                {
                    siteConfigVersions.deviceProfiles.compat = 5;
                }
            }
            else if (siteConfigVersions.deviceProfiles.getCompat() == 6 || siteConfigVersions.deviceProfiles.getCompat() == 7)
            {
                // Compat versions 6 and 7 are raised by one.
                ConfigurationVersionMetadata.HashVersion deviceProfiles = siteConfigVersions.deviceProfiles;
                Integer compat = deviceProfiles.compat;
                deviceProfiles.compat = deviceProfiles.compat + 1;
            }
            else if (siteConfigVersions.deviceProfiles.getCompat() == 8)
            {
                String siteVersion = StringUtil.trimToEmpty(siteConfigVersions.siteVersion);
                if (siteVersion.startsWith("V16.0"))
                {
                    // Treat these sites as compat version 9.
                    siteConfigVersions.deviceProfiles.compat = 9;
                }
            }
        }
    }

    /**
     * Called when a session becomes synchronised. kickStateMachine returns early until then, so
     * this restarts the chain.
     */
    public void clientSessionSynchronized(VdsClientSession session)
    {
        SessionReplicationState state = session.getReplicationState();
        if (state != null)
        {
            state.kickStateMachineLater();
        }
    }

    /**
     * Applies a password change made at a site to the central user record. It locks the user row
     * in a new outer context and commits even when it rejects a deleted user. Otherwise it
     * resolves an audit session for the site, changes the password and commits before reporting
     * success.
     */
    public VdsResponse sitePasswordChanged(String username, String passwordHash, boolean tempPassword, AuditSessionMetadata auditSessionMetadata, VdsClientSession session)
    {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true))
        {
            PssUserOrGroup user = ctxt.db.pssUsers.findUserByNameLocked(username, true);

            if (user.isDeleted())
            {
                ctxt.commit();
                return VdsResponse.fail("User has been deleted");
            }

            AuditSession auditSession = logic.getAuditSession(auditSessionMetadata, session.getSite(), false);
            logic.userAndGroupLogic().changePssUserPassword(user, passwordHash, tempPassword, auditSession);

            ctxt.commit();
        }

        return VdsResponse.success();
    }

    /**
     * Rebuilds autoSyncMask from the replication settings. Some settings turn on several sections
     * at once, for example user-defined fields turn on playback reason, auto-incident creation and
     * custom fields.
     */
    private void computeAutoSyncMask()
    {
        SettingsController settings = logic.getSettings();

        autoSyncMask = DELETE_FOOTAGE_AFTER_DOWNLOAD; // This is always on automatically.

        if (settings.getVdsShareKeyConfiguration())
        {
            autoSyncMask |= (ESTATE_AUTH_KEYS | MOBILE_APP_CONFIG_POLICY | SHAREABLE_KEYS);
        }

        if (settings.getVdsReplicateRoles())
        {
            autoSyncMask |= (ROLES | PW_COMPLEXITY);
        }

        if (settings.getVdsReplicateUsers())
        {
            // Users and user pairing profiles share one setting. USERGROUPS is added only while
            // groups exist, which makes checkVersions withhold users from sites without group
            // support.
            autoSyncMask |= USERS | USER_PAIRING_PROFILE_CONFIG;

            // This lookup is cached; the listener clears the cache when a changed entry is a
            // group.
            if (getUserGroupsExist())
            {
                autoSyncMask |= USERGROUPS;
            }
        }

        if (settings.getVdsReplicateDeviceProfiles())
        {
            autoSyncMask |= DEV_PROFILES;
        }

        if (settings.getVdsReplicateWifiProfiles())
        {
            autoSyncMask |= WIFI_PROFILES;
        }
        
        if (settings.getVdsReplicateVehicleNetworkProfiles())
        {
            autoSyncMask |= VN_PROFILES;
        }

        if (settings.getVdsReplicateUserDefinedFields())
        {
            autoSyncMask |= PLAYBACK_REASON_POLICY | AUTO_INCIDENT_CREATION | CUSTOM_FIELDS;
        }

        if (settings.getVdsReplicateVideoDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_FOOTAGE;
        }

        if (settings.getVdsReplicateReportDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_REPORTS;
        }

        if (settings.getVdsReplicateExportDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_EXPORTS;
        }

        if (settings.getVdsReplicateIncidentDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_INCIDENTS;
        }

        if (settings.getVdsReplicateDeviceImages())
        {
            autoSyncMask |= DEVICE_IMAGES;
        }

        if (settings.getVdsReplicateAuditLogsDeletionPolicies())
        {
            autoSyncMask |= DELETION_POLICY_AUDIT_LOGS;
        }

        // Depends on the current signing ability. That is why an active VMCA change or a footage
        // signing change triggers a recompute. The first computation, while the server starts, comes
        // before the dependency resolver exists; the signing ability is not known then.
        if (logic.dependencyResolver() != null
                && logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class).canSignCertificatesRightNow())
        {
            // The site VMCA cert is only replicated while we can sign VMCA certificates.
            autoSyncMask |= VMCA_SITE_CA_CERT;
        }

        if (settings.getVdsReplicateAgencyId())
        {
            autoSyncMask |= AGENCY_ID;
        }

        // The first sync is always run if any individual configuration is synced:
        if (autoSyncMask != 0)
        {
            autoSyncMask |= CENTRAL_ID;
        }
    }

    /**
     * Kicks every valid session's state machine directly on the calling thread. The callers here
     * run it inside executor tasks, which keeps it on the same executor as the kicks.
     */
    private void resyncAll()
    {
        for (VdsClientSession session : logic.vdsLogic().getSiteManager().getValidClientSessions())
        {
            SessionReplicationState state = session.getReplicationState();
            if (state != null)
            {
                state.kickStateMachine();
            }
        }
    }

    /**
     * The metadata getters below share one pattern: build from the metadata manager when the cache
     * is null and return the cached object otherwise. The listener nulls a field to force a
     * rebuild.
     */
    private KeyConfigurationMetadata getKeyMetadata()
    {
        if (cachedKeyMetadata == null)
        {
            cachedKeyMetadata = metadataManager.getKeyMetadata();
        }

        return cachedKeyMetadata;
    }

    private CertificateConfigurationMetadata getEstateAuthMetadata()
    {
        if (cachedCertificateMetadata == null)
        {
            cachedCertificateMetadata = metadataManager.getEstateAuthMetadata();
        }

        return cachedCertificateMetadata;
    }

    private MobileAppConfigPolicyMetadata getMobileAppPolicyConfigMetadata()
    {
        if (cachedMobileAppConfigMetadata == null)
        {
            cachedMobileAppConfigMetadata = metadataManager.getMobileAppPolicyConfigMetadata();
        }

        return cachedMobileAppConfigMetadata;
    }

    private RoleConfigurationMetadata getRoleMetadata()
    {
        if (cachedRoleMetadata == null)
        {
            cachedRoleMetadata = metadataManager.getRoleMetadata(RoleMetadataReconciliationMode.CENTRAL_ID);
        }

        return cachedRoleMetadata;
    }

    /**
     * computeIfAbsent builds the variant once per compat version; the listener clears the whole
     * map when any input changes.
     */
    private DeviceProfileConfigurationMetadata getDeviceProfileMetadata(int compatVersion)
    {
        return cachedDeviceProfileMetadata.computeIfAbsent(compatVersion, (m) -> metadataManager.getDeviceProfileMetadata(compatVersion));
    }

    private WifiProfileConfigurationMetadata getWifiProfileMetadata()
    {
        if (cachedWifiProfileMetadata == null)
        {
            cachedWifiProfileMetadata = metadataManager.getWifiProfileMetadata();
        }

        return cachedWifiProfileMetadata;
    }
    
    private VehicleNetworkProfileConfigurationMetadata getVehicleNetworkProfileMetadata()
    {
        if (cachedVehicleNetworkProfileMetadata == null)
        {
            cachedVehicleNetworkProfileMetadata = metadataManager.getVehicleNetworkProfileMetadata();
        }

        return cachedVehicleNetworkProfileMetadata;
    }

    private PasswordComplexityConfigurationMetadata getPasswordComplexityMetadata()
    {
        if (cachedPasswordComplexityMetadata == null)
        {
            cachedPasswordComplexityMetadata = metadataManager.getPasswordComplexityMetadata();
        }

        return cachedPasswordComplexityMetadata;
    }


    /**
     * The result is boxed into the Boolean cache, so a group change can reset it to null and force
     * a new lookup.
     */
    private boolean getUserGroupsExist()
    {
        if (cachedUserGroupExist == null)
        {
            cachedUserGroupExist = metadataManager.getUserGroupsExist();
        }

        return cachedUserGroupExist;
    }

    /**
     * Same per-compat caching as device profiles; the listener replaces the map with an empty one
     * on custom field changes.
     */
    private CustomFieldsConfigurationMetadata getCustomFieldsMetadata(int compatVersion)
    {
        return cachedCustomFieldsMetadata.computeIfAbsent(compatVersion, (m) -> metadataManager.getCustomFieldsMetadata(compatVersion));
    }

    private FootageDeletionPolicyConfigurationMetadata getFootageDeletionPolicyMetadata()
    {
        if (cachedFootageDeletionPolicyMetadata == null)
        {
            cachedFootageDeletionPolicyMetadata = metadataManager.getFootageDeletionPolicyMetadata();
        }

        return cachedFootageDeletionPolicyMetadata;
    }

    private ReportsDeletionPolicyConfigurationMetadata getReportsDeletionPolicyMetadata()
    {
        if (cachedReportsDeletionPolicyMetadata == null)
        {
            cachedReportsDeletionPolicyMetadata = metadataManager.getReportsDeletionPolicyMetadata();
        }

        return cachedReportsDeletionPolicyMetadata;
    }

    private ExportsDeletionPolicyConfigurationMetadata getExportsDeletionPolicyMetadata()
    {
        if (cachedExportsDeletionPolicyMetadata == null)
        {
            cachedExportsDeletionPolicyMetadata = metadataManager.getExportsDeletionPolicyMetadata();
        }

        return cachedExportsDeletionPolicyMetadata;
    }

    private IncidentsDeletionPolicyConfigurationMetadata getIncidentsDeletionPolicyMetadata()
    {
        if (cachedIncidentsDeletionPolicyMetadata == null)
        {
            cachedIncidentsDeletionPolicyMetadata = metadataManager.getIncidentsDeletionPolicyMetadata();
        }

        return cachedIncidentsDeletionPolicyMetadata;
    }

    private AuditLogsDeletionPolicyConfigurationMetadata getAuditLogsDeletionPolicyMetadata()
    {
        if (cachedAuditLogsDeletionPolicyMetadata == null)
        {
            cachedAuditLogsDeletionPolicyMetadata = metadataManager.getAuditLogsDeletionPolicyMetadata();
        }

        return cachedAuditLogsDeletionPolicyMetadata;
    }

    private DeviceImagesConfigurationMetadata getDeviceImagesMetadata()
    {
        if (cachedDeviceImagesMetadata == null)
        {
            cachedDeviceImagesMetadata = metadataManager.getDeviceImagesMetadata();
        }

        return cachedDeviceImagesMetadata;
    }

    private CvmLicencesMetadata getCvmLicencesMetadata()
    {
        if (cachedCvmLicencesMetadata == null)
        {
            cachedCvmLicencesMetadata = metadataManager.getCvmLicencesMetadata();
        }

        return cachedCvmLicencesMetadata;
    }

    /**
     * Builds validation metadata from the machine info and starts the hourly timer the first time.
     * The timer checks whether the cached validation is out of date, and if so drops it and
     * resyncs every session. checkVersions then rebuilds it, sees a new hash and sends licence
     * validation.
     */
    private CvmLicenceValidationMetadata getCvmLicenceValidationMetadata()
    {
        if (cachedCvmLicenceValidationMetadata == null)
        {
            cachedCvmLicenceValidationMetadata = new CvmLicenceValidationMetadata(logic.licenceLogic().getMachineInfo(""));

            if (checkCvmLicenceValidationTimer == null)
            {
                // Fixed delay of one hour, with the first check also one hour after scheduling;
                // the task runs on the same executor as the kicks.
                checkCvmLicenceValidationTimer = executor.scheduleWithFixedDelay(() ->
                {
                    if (cachedCvmLicenceValidationMetadata != null)
                    {
                        if (cachedCvmLicenceValidationMetadata.isOutOfDate())
                        {
                            cachedCvmLicenceValidationMetadata = null;
                            resyncAll();
                        }
                    }
                }, 1, 1, TimeUnit.HOURS);
            }
        }
        return cachedCvmLicenceValidationMetadata;
    }

    private PlaybackReasonPolicyConfigurationMetadata getPlaybackReasonPolicyMetadata()
    {
        if (cachedPlaybackReasonPolicyMetadata == null)
        {
            cachedPlaybackReasonPolicyMetadata = metadataManager.getPlaybackReasonPolicyMetadata();
        }

        return cachedPlaybackReasonPolicyMetadata;
    }

    private AutoIncidentCreationConfigurationMetadata getAutoIncidentCreationConfigurationMetadata()
    {
        if (cachedAutoIncidentCreationMetadata == null)
        {
            cachedAutoIncidentCreationMetadata = metadataManager.getAutoIncidentCreationMetadata();
        }
        return cachedAutoIncidentCreationMetadata;
    }

    private String getCentralBasestationId()
    {
        if (cachedBasestationId == null)
        {
            cachedBasestationId = metadataManager.getCentralBasestationId();
        }

        return cachedBasestationId;
    }

    private String getVmCaIssuerThumbprint()
    {
        // An empty string marks "looked up, no certificate", so the resolver is not asked again
        // until the listener clears the field. Callers see null in that case, so a site hash of
        // null compares equal.
        if (cachedVmCaIssuerThumbprint == null)
        {
            // The live VMCA chain is fetched by name from the dependency resolver, and the first
            // certificate's thumbprint is taken as the issuer's.
            StoredCertificateChain vmCaCert = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class).get();
            if (vmCaCert != null && !vmCaCert.certs.isEmpty())
            {
                cachedVmCaIssuerThumbprint = vmCaCert.certs.get(0).getThumbprint();
            }
            else
            {
                cachedVmCaIssuerThumbprint = "";
            }
        }

        return "".equals(cachedVmCaIssuerThumbprint) ? null : cachedVmCaIssuerThumbprint;
    }

    /**
     * Cached as a string because it is both the comparison value and the value sent.
     */
    private String getAgencyId()
    {
        if (cachedAgencyId == null)
        {
            cachedAgencyId = metadataManager.getAgencyId().toString();
        }

        return cachedAgencyId;
    }

    /**
     * Receives configuration, licence and crypto key events. Each handler queues its work on the
     * executor instead of acting on the caller's thread.
     */
    private class MyServerListener implements PssServerListener.ConfigChangeListener,
                                              PssServerListener.DynamicLicenceStateListener,
                                              PssServerListener.CryptoKeyStateChangeListener
    {
        /**
         * Asks each replicator whether the change concerns it, with every replicator seeing the
         * change, and queues one resync if any say yes. If any listed section flag is set, it also
         * queues a task that drops the affected caches, recomputes autoSyncMask when needed, and
         * then resyncs or resets the site connections.
         */
        @Override
        public void configurationChanged(ConfigChangeInfo changes)
        {
            boolean elementChanged = false;
            for (ConfigElementReplicator replicator : replicators)
            {
                elementChanged |= replicator.configurationChanged(changes);
            }
            if (elementChanged)
            {
                executor.execute(VdsSiteConfigReplicationManager.this::resyncAll);
            }
            if (changes.replicationSettingsUpdated
               || changes.shareableKeysUpdated
               || changes.rolesUpdated
               || changes.usersUpdated
               || changes.deviceProfilesUpdated
               || changes.wifiProfilesUpdated
               || changes.vehicleNetworkProfilesUpdated
               || changes.passwordComplexityUpdated
               || changes.tfaTypeUpdated
               || changes.externalAppConfigEnabledChanged
               || changes.customFieldsUpdated
               || changes.footageDeletionPolicyUpdated
               || changes.reportsDeletionPolicyUpdated
               || changes.exportsDeletionPolicyUpdated
               || changes.incidentsDeletionPolicyUpdated
               || changes.deviceImagesUpdated
               || changes.deviceImageSettingsUpdated
               || changes.vdsSynchroniseSiteClocksUpdated
               || changes.companionAppCaKeysUpdated
               || changes.timecodeTrackConfigChanged
               || changes.streamingServerConfigChanged
               || changes.playbackReasonPolicyUpdated
               || changes.mobileAppSettingsChanged
               || changes.globalDeviceProfileSettingsChanged
               || changes.userPairingProfileChanged
               || changes.autoIncidentCreationSettingsUpdated
               || changes.auditLogsDeletionPolicyUpdated
               || changes.footageSigningTrustAnchorsChanged
               || changes.activeFootageSigningCaChanged
               || changes.footageSigningEnabledChanged
               || changes.vmaCaChange
               || changes.agencyIdChanged)
            {
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A change to replication settings alters which sections are auto-synced,
                        // so the mask is rebuilt before resyncing.
                        boolean recomputeAutoSyncMask = changes.replicationSettingsUpdated;

                        if (changes.shareableKeysUpdated)
                        {
                            cachedKeyMetadata = null;
                        }

                        if (changes.rolesUpdated)
                        {
                            cachedRoleMetadata = null;
                        }

                        // Updates the shared user info and signals ReplicatableVersionNumber. If
                        // any changed entry is a group and the group lookup has been cached, the
                        // cache is dropped, and the mask is rebuilt only while users are
                        // replicated, because USERGROUPS is considered only then.
                        if (changes.usersUpdated)
                        {
                            userGlobalInfo.configurationChanged(changes);
                            ReplicatableVersionNumber.replicationWillHappenSoon(() -> logic.getContext());
                            
                            if (changes.updatedUserOrGroupMap != null && cachedUserGroupExist != null)
                            {
                                if (changes.updatedUserOrGroupMap.values().stream().anyMatch( uci -> uci.ug.isGroup()))
                                {
                                    cachedUserGroupExist = null;

                                    if ((autoSyncMask & USERS) != 0)
                                    {
                                        recomputeAutoSyncMask = true;
                                    }
                                }
                            }
                        }

                        // Password complexity metadata also changes with the two-factor type and
                        // the external app config flag.
                        if (changes.passwordComplexityUpdated || changes.tfaTypeUpdated || changes.externalAppConfigEnabledChanged)
                        {
                            cachedPasswordComplexityMetadata = null;
                        }

                        // Device profile metadata also depends on timecode track, streaming server
                        // and global device profile settings; every compat variant is dropped.
                        if (changes.deviceProfilesUpdated
                          || changes.timecodeTrackConfigChanged
                          || changes.streamingServerConfigChanged
                          || changes.globalDeviceProfileSettingsChanged)
                        {
                            cachedDeviceProfileMetadata.clear();
                        }

                        if (changes.wifiProfilesUpdated)
                        {
                            cachedWifiProfileMetadata = null;
                        }

                        if (changes.vehicleNetworkProfilesUpdated)
                        {
                            cachedVehicleNetworkProfileMetadata = null;
                        }

                        if (changes.customFieldsUpdated)
                        {
                            cachedCustomFieldsMetadata = new HashMap<>();
                        }

                        if (changes.footageDeletionPolicyUpdated)
                        {
                            cachedFootageDeletionPolicyMetadata = null;
                        }

                        if (changes.reportsDeletionPolicyUpdated)
                        {
                            cachedReportsDeletionPolicyMetadata = null;
                        }

                        if (changes.exportsDeletionPolicyUpdated)
                        {
                            cachedExportsDeletionPolicyMetadata = null;
                        }

                        if (changes.incidentsDeletionPolicyUpdated)
                        {
                            cachedIncidentsDeletionPolicyMetadata = null;
                        }

                        if (changes.auditLogsDeletionPolicyUpdated)
                        {
                            cachedAuditLogsDeletionPolicyMetadata = null;
                        }

                        if (changes.deviceImagesUpdated
                         || changes.deviceImageSettingsUpdated)
                        {
                            cachedDeviceImagesMetadata = null;
                        }

                        // The estate auth certificate metadata depends on companion app CA keys
                        // and footage signing settings.
                        if (changes.companionAppCaKeysUpdated
                           || changes.footageSigningTrustAnchorsChanged
                           || changes.footageSigningEnabledChanged)
                        {
                            cachedCertificateMetadata = null;
                        }

                        if (changes.playbackReasonPolicyUpdated)
                        {
                            cachedPlaybackReasonPolicyMetadata = null;
                        }

                        if (changes.mobileAppSettingsChanged)
                        {
                            cachedMobileAppConfigMetadata = null;
                        }

                        if (changes.userPairingProfileChanged)
                        {
                            userPairingGlobalInfo.configurationChanged(changes);
                            ReplicatableVersionNumber.replicationWillHappenSoon(() -> logic.getContext());
                        }

                        if (changes.autoIncidentCreationSettingsUpdated)
                        {
                            cachedAutoIncidentCreationMetadata = null;
                        }

                        // These changes alter the issuer thumbprint and whether certificates can
                        // be signed, which decides whether VMCA_SITE_CA_CERT is in autoSyncMask.
                        if (changes.activeFootageSigningCaChanged || changes.footageSigningEnabledChanged || changes.vmaCaChange)
                        {
                            cachedVmCaIssuerThumbprint = null;
                            recomputeAutoSyncMask = true;
                        }

                        if (changes.agencyIdChanged)
                        {
                            cachedAgencyId = null;
                        }

                        if (recomputeAutoSyncMask)
                        {
                            computeAutoSyncMask();
                        }

                        // A clock synchronisation change resets every site connection instead of
                        // kicking the existing sessions.
                        if (changes.vdsSynchroniseSiteClocksUpdated)
                        {
                            logic.vdsLogic().getSiteManager().resetAllSiteConnections();
                        }
                        else
                        {
                            resyncAll();
                        }
                    }
                });
            }
        }

        /**
         * Drops both licence caches and resyncs. The hourly timer keeps running, since it is
         * created only while its field is null.
         */
        @Override
        public void licensedFeaturesChanged()
        {
            executor.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    cachedCvmLicencesMetadata = null;
                    cachedCvmLicenceValidationMetadata = null;
                    resyncAll();
                }
            } );
        }

        /**
         * A recovered key changes the estate auth metadata, so that cache is dropped before
         * resyncing.
         */
        @Override
        public void cryptoKeyRecovered()
        {
            executor.execute( () ->
            {
                cachedCertificateMetadata = null;
                resyncAll();
            } );
        }

        /**
         * Runs the completion callback right away; this manager has nothing to release before a
         * key reset.
         */
        @Override
        public void cryptoKeyResetting(Runnable onDone)
        {
            onDone.run();
        }
    }
}
