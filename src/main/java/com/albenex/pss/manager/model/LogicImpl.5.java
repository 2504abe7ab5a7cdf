package com.albenex.pss.manager.model;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.PermissionException;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.RoleLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.authentication.UserRelationsLogic;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.hashing.WgPasswordUtil;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.locale.LocaleLogic;
import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.UUID;

import javax.security.auth.Subject;

public class LogicImpl implements Logic {

   private static final Log LOG = Log.makeLog();
   private LogicExecutor logicExecutor;
   private PssDatabase db;
   private InitSettings initSettings;
   private AppMonitor appMonitor;
   private PssServerListenerSet listeners = new PssServerListenerSet(this);
   private boolean encryptionInitialised;
   private GridLogic gridLogic;
   private AuditLogic auditLogic;
   private LicenceLogic licenceLogic;
   private LocaleLogic localeLogic;
   private RoleLogic roleLogic;
   private UserAndGroupLogic userAndGroupLogic;
   private UserRelationsLogic userRelationsLogic;
   private PasswordComplexityLogic passwordComplexityLogic;
   private CertificateLogic certificateLogic;
   private SettingsLogic settingsLogic;
   private boolean productionMode;
   /**
    * When set, the device profile upgrades are skipped on startup.
    */
   private static boolean unitTestingAndNotFirstLogicStartup = false;

   private void initialiseVehicleNetworkProfiles() {
      // The default profile is created only when no vehicle network profiles exist at all. It is
      // then made the default in the settings. Its radio password is a placeholder value.
      if (db.vehicleNetworkProfiles.isEmpty()) {
         final VehicleNetworkProfile defaultProfile = new VehicleNetworkProfile();
         defaultProfile.setName("Default");
         defaultProfile.setLanDhcpEnabled(true);
         defaultProfile.setWirelessRadioType(VehicleNetworkProfileAdto.VNWirelessRadioType.MIKROTIK);
         defaultProfile.setWirelessRadioIPAddress("10.1.0.1");
         defaultProfile.setWirelessRadioUsername("admin");
         defaultProfile.setWirelessRadioPassword("CHANGE_ME");
         defaultProfile.setUuid(UUID.randomUUID());
         db.vehicleNetworkProfiles.save(defaultProfile);
         settingsLogic.getSettings().get().setDefaultVehicleNetworkProfile(defaultProfile);
      }
   }

   private void initialiseKeys() {
      // This runs only while no default shareable key is set. The demo key is added only if no
      // shareable key with its fingerprint exists, which prevents duplicates on repeated starts.
      if (settingsLogic.getSettings().get().getDefaultShareableKey() == null) {
         final Key key = Key.demo(initSettings);
         if (db.keys.findShareable(key.getFingerprint()) == null) {
            LOG.info("Adding new built-in key \"" + key.getDescription() + "\".");
            db.keys.save(key);
         }
         // In production mode no default is chosen here, so the default stays null and this block
         // runs again on each startup. Otherwise the first shareable key returned becomes the
         // default.
         if (!productionMode()) {
            final List<Key> keys = db.keys.findAllShareable(false);
            if (keys.size() > 0) {
               settingsLogic.getSettings().get().setDefaultShareableKey(keys.get(0));
            }
         }
      }
   }

   private void initialiseVdsSites() {
      // A "LOCAL" site account is marked DELETED at startup. Sites that are missing or already
      // deleted are left untouched.
      final VdsSiteAccount localSite = db.vdsSiteAccounts.find("LOCAL");
      if ((localSite != null) && (!localSite.isDeleted())) {
         localSite.setState(VdsSiteAccount.VdsSiteState.DELETED);
         db.vdsSiteAccounts.update(localSite);
      }
   }

   /**
    * Initialise the builtin device groups required by the server runtime: the default device group,
    * which is also set as the default in the settings.
    */
   private void initialiseDeviceGroups() {
      final String DEFAULT_NAME = "Default";
      // The default group is looked up by name, so if no group named "Default" exists, a new one
      // is created and becomes the default in the settings.
      if (db.deviceGroups.findByName(DEFAULT_NAME) == null) {
         final DeviceGroup deviceGroup = new DeviceGroup();
         deviceGroup.setName(DEFAULT_NAME);
         db.deviceGroups.save(deviceGroup);
         settingsLogic.getSettings().get().setDefaultDeviceGroup(deviceGroup);
      }
   }

   /**
    * Check to see if the logged on user has appropriate permissions to start the service
    */
   private void checkStartupPermission() throws PermissionException {
      final AuditUser user = getServiceProcessUser();
      final AuditSession auditSession = new AuditSession(user, null);
      // The admin check comes before the audit entry, so a non-admin service user aborts startup
      // with a PermissionException and no APPLICATION_START entry is written.
      if (!isOsUserAnAdmin()) {
         LOG.error("CheckStartupPermissions: Service user is not an admin; service will not start");
         throw new PermissionException(OsUtil.getPermissionWarning());
      }
      // Only non-worker grid nodes record APPLICATION_START.
      if(!gridLogic.isWorker())
      {
         auditLogic().logAudit( AuditEntryBuilder.create(auditSession)
            , AuditTemplateType.APPLICATION_START
            , gridLogic.getSystemAuditId()
            , Version.desc(null));
      }
   }

   private boolean isOsUserAnAdmin() throws PermissionException {
      final Subject subject = Authorisation.getLoginSubject();
      // A missing login subject is treated as an error rather than as a non-admin user.
      if (subject == null) {
         LOG.error("CheckStartupPermissions: Error retrieving login subject");
         throw new PermissionException("Error retrieving login subject");
      }
      Authorisation.reportSubject(subject);
      return Authorisation.isOsAdminSubject(subject);
   }

   private void initialiseLicences() throws FileNotFoundException {
      // LicenceLogic must exist before the RTSP setup, because that step reads the licensed
      // features.
      licenceLogic = LicenceLogic.create(this, listeners);
      setupRtspAuthModeIfRequired();
   }

   private void setupRtspAuthModeIfRequired() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         // The RTSP auth mode is chosen once. It is NONE when no RTSP server user is set,
         // BASIC_WITH_ONVIF_AUTH only when the init setting enables it and the ONVIF_PSS_AUTH
         // feature is licensed, and BASIC otherwise. The flag is set even when it was already
         // true.
         if (installationFlags.getHaveSetupRtspAuthMode() == false) {
            final Settings s = settingsLogic.getSettings().get();
            if (StringUtil.isEmpty(s.getRtspServerUser())) {
               s.setRtspAuthMode(Settings.RtspAuthMode.NONE);
            } else if (initSettings.enableOnvifPssAuthByDefault() && licenceLogic.getLicencedFeatures().contains(PssOptionalFeature.ONVIF_PSS_AUTH)) {
               s.setRtspAuthMode(Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH);
            } else {
               s.setRtspAuthMode(Settings.RtspAuthMode.BASIC);
            }
            ctxt.db.settings.update(s);
         }
         installationFlags.setHaveSetupRtspAuthMode(true);
         ctxt.commit();
      }
   }

   /**
    * Migrates Use Web Sockets from init settings to settings.
    */
   private void migrateUseWebSocketsInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedUseWebSockets()) {
            // The settings change is deferred until this context commits, so it is applied only
            // once the flag transaction succeeds. The flag below is set whether or not the
            // migration ran, so it runs at most once per installation.
            ctxt.onCommit(() -> {
               try (final SettingsController.SettingsUpdateLock lockedSettings = settingsLogic
                  .getSettings()
                  .lockForUpdate()) {
                  final Settings s = lockedSettings.getNew();
                  s.setServerUseWebSocketFeeds(initSettings.getUseWebSocketFeeds());
                  settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
                  LOG.info("Migrated Use Web Socket Feeds (%s) from init settings to settings.", initSettings
                     .getUseWebSocketFeeds());
               }
            });
         }
         installationFlags.setMovedUseWebSockets(true);
         ctxt.commit();
      }
   }

   private void migrateDownloadOldestFirstInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedDownloadOldestFirst()) {
            ctxt.onCommit(() -> {
               try (final SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                  final Settings s = lockedSettings.getNew();
                  s.setDownloadOldestFilesFirst(initSettings.getLegacyDownloadOldestFilesFirst());
                  settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
                  LOG.info("Migrated Download Oldest Files First (%s) from init settings to settings.", initSettings.getLegacyDownloadOldestFilesFirst());
               }
            });
         }
         installationFlags.setMovedDownloadOldestFirst(true);
         ctxt.commit();
      }
   }


   /**
    * Migrates the Assisted Redaction settings from init settings to settings.
    */
   private void migrateAiRedactionInitSettingsToSettings() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if (!installationFlags.getMovedAiRedactionSettings()) {
            AiRedactionSettings aiRedactionSettings = new AiRedactionSettings();
            // Assisted Redaction is enabled only when an API key is present in the init settings.
            // The tenant, base URL and project group are copied only in that case.
            aiRedactionSettings.aiRedactionEnabled = (initSettings.getCalipsaRedactionConfigurationApiKey()) !=null;
            if(aiRedactionSettings.aiRedactionEnabled){
               try {
                  // The API key is stored encrypted. Any Throwable from encryption or from reading
                  // the other values turns the feature off rather than aborting startup.
                  aiRedactionSettings.apiKey = certificateLogic()
                     .getEncryptor()
                     .encrypt(initSettings.getCalipsaRedactionConfigurationApiKey());
                  aiRedactionSettings.tenantId = initSettings.getCalipsaRedactionConfigurationTenantId();
                  aiRedactionSettings.baseUrlCalipsaService = initSettings.getCalipsaRedactionConfigurationBaseUrl();
                  aiRedactionSettings.projectGroupName = initSettings.getCalipsaRedactionConfigurationProjectGroup();
                  LOG.info("Assisted Redaction enabled");
               }
               catch (Throwable e)
               {
                  // Any failure while processing the key leaves Assisted Redaction disabled.
                  aiRedactionSettings.aiRedactionEnabled = false;
                  LOG.error(e,"Error processing Assisted Redaction API key. Assisted Redaction disabled. Manual configuration needed.");
               }
            }
            else{
               LOG.info("Assisted Redaction disabled");
            }
            LOG.info("Migrated Assisted Redaction settings from init settings to settings.");
                // The settings are written only after the flag commit succeeds. If encrypting the
                // key failed above, the disabled settings are still stored and the flag is still
                // set, so the key is never retried at startup and must be configured by hand.
                ctxt.onCommit(() -> {
                   try (final SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                      lockedSettings.getNew().setAiRedactionSettings(aiRedactionSettings);
                      settingsLogic.updateSettings(lockedSettings, AuditSession.SYSTEM);
                   }
                });
         }
         installationFlags.setMovedAiRedactionSettings(true);
         ctxt.commit();
      }
   }

   /**
    * Handles the migration from hashed thru to encrypted thru storage.
    */
   private void convertVehicleAdminPasswordHashToEncryptedIfRequired() {

      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         // The default vehicle admin password "admin" is stored both encrypted and hashed. A
         // failure throws an Error before the flag is set and committed, so startup stops and the
         // conversion is attempted again on the next start.
         if(!installationFlags.isStoreEncryptedVehicleAdminPassword()) {
            try {
               final Settings s = settingsLogic.getSettings().get();
               s.setDeviceSecurityAdminPasswordEncrypted(certificateLogic.getEncryptor().encrypt("admin"));
               s.setDeviceSecurityAdminPasswordHashed(WgPasswordUtil.pbkdf2Hash("admin"));
               ctxt.db.settings.update(s);
               LOG.info("Set initial vehicle admin password -> encrypted to " + s.getDeviceSecurityAdminPasswordEncrypted());
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
               throw new Error("Failed to encrypt default vehicle admin password", e);
            } catch (PasswordStorage.HashFailedException e) {
               throw new Error("Failed to hash default vehicle admin password", e);
            }
         }
         installationFlags.setStoreEncryptedVehicleAdminPassword(true);
         ctxt.commit();
      }
   }

   private void setParGroupKeyEncrypted() {

      try (PssHibernateThreadContext ctxt = getContext()) {
         Settings s = settingsLogic.getSettings().get();
         if(StringUtil.isEmpty(s.getParGroupKeyEncrypted())) {
            try {
               // A random UUID string becomes the group key and is stored encrypted. It is
               // generated only while the stored value is empty, so an existing key survives
               // restarts. An encryption failure throws an Error and stops startup.
               s.setParGroupKeyEncrypted(certificateLogic.getEncryptor().encrypt(UUID.randomUUID().toString()));
               ctxt.db.settings.update(s);
            } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
               throw new Error("Failed to setup PAR Group Key Encrypted", e);
            }
         }
         ctxt.commit();
      }
   }

   /**
    * The built-in audit users are created and committed before the roles, users and relations are
    * initialised. This method uses licenceLogic, so that field must already be set when it runs.
    */
   private void initialiseUserAndRoleLogic() {
      roleLogic = new RoleLogic(this, listeners);
      passwordComplexityLogic = PasswordComplexityLogic.create(this, listeners);
      userAndGroupLogic = new UserAndGroupLogic(this, listeners);
      userRelationsLogic = new UserRelationsLogic(this, listeners);
      setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_USER_ACCOUNTS, "Initialising User Accounts");
      try (PssHibernateThreadContext ctxt = getContext()) {
         db.auditUsers.initialiseBuiltInAuditUsers();
         ctxt.commit();
      }
      roleLogic.initialise();
      setInitDetails(LogicInitDetails.InitDetailsStatus.INITIALISING_DEVICE_OPERATORS, "Initialising Device Operators");
      userAndGroupLogic.initialise();
      userRelationsLogic.initialise();
      // The asset import user capacity is computed after users and relations are loaded, so the
      // count includes them.
      licenceLogic.computeAssetImportUserCapacityUsed();
   }

   private void fixupV200DeviceProfileAudioSettingsIfRequired() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isV200DeviceProfileAudioDefaultCorrect()) {
            List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
            deviceProfiles
               .stream()
               .filter(profile -> profile.getFamily() == DeviceProfileFamily.V200)
               .forEach(deviceProfile -> {
                  // Profiles using the PCM audio codec or the OUTDOOR audio profile are switched
                  // to AAC and INDOOR, and their configuration is saved again.
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  if (DeviceProfileAudioCodec.PCM == configuration.v200.audioCodec
                     || DeviceProfileAudioProfile.OUTDOOR == configuration.v200.audioProfile) {
                     deviceProfile.updateConfiguration(profile -> {
                        profile.v200.audioCodec = DeviceProfileAudioCodec.AAC;
                        profile.v200.audioProfile = DeviceProfileAudioProfile.INDOOR;
                     });
                     deviceProfile.setParsedConfiguration(configuration);
                  }
               });
            // The flag is set only after all V200 profiles have been processed. The single commit
            // below stores the profile changes and the flag together.
            installationFlags.setV200DeviceProfileAudioDefaultCorrect(true);
         }
         ctxt.commit();
      }
   }


   private void updateV200DeviceProfileIdleBehaviour() {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         // Every V200 profile is set to SHUTDOWN regardless of its current idle behaviour, once
         // per installation.
         if(!installationFlags.isV200DeviceProfileIdleBehaviourCorrect()) {
            List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
            deviceProfiles
               .stream()
               .filter(profile -> profile.getFamily() == DeviceProfileFamily.V200)
               .forEach(deviceProfile -> {
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  deviceProfile.updateConfiguration(profile -> profile.v200.idleBehaviour = DeviceProfileIdleBehaviour.SHUTDOWN);
                  deviceProfile.setParsedConfiguration(configuration);
               });

            installationFlags.setV200DeviceProfileIdleBehaviourCorrect(true);
         }
         ctxt.commit();
      }
   }

   private void updateV500DeviceProfileMobileNetworkConnectionOptions()
   {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags installationFlags = ctxt.db.installationFlags.get();
         if(!installationFlags.isV500DeviceProfileMobileNetworkConnection()) {
            final List<DeviceProfile> v500DeviceProfiles = ctxt.db.deviceProfiles.getProfilesByFamily(DeviceProfileFamily.V500);
            // Each V500 profile gets either MANUAL or ALWAYS_ON, so every V500 profile is
            // rewritten once, whatever it held before.
            v500DeviceProfiles.forEach(dp -> {
               final DeviceProfileConfiguration config = dp.getParsedConfiguration();
               // If any configured gesture can control the mobile network connection, the connection
               // must be manual; otherwise it is always on.
               if(config.getPssxConfiguration(DeviceProfileFamily.V500).hasGestureIntent(GestureIntent.TOGGLE_MOBILE_NETWORK
                  , GestureIntent.START_MOBILE_NETWORK
                  , GestureIntent.STOP_MOBILE_NETWORK)){
                  dp.updateConfiguration(profile -> profile.v500.mobileNetworkConnection = GsmPowerBehaviour.MANUAL);
                  dp.setParsedConfiguration(config);
               }
               else{
                  dp.updateConfiguration(profile -> profile.v500.mobileNetworkConnection = GsmPowerBehaviour.ALWAYS_ON);
                  dp.setParsedConfiguration(config);
               }
            });
            installationFlags.setV500DeviceProfileMobileNetworkConnection(true);
         }
         ctxt.commit();
      }
   }

   /// Disables menu navigation in all V200 device profiles, once per installation.
   private void updateV200MenuNavigationDeviceProfile()
   {
      try (PssHibernateThreadContext ctxt = getContext()) {
         final InstallationFlags flags = ctxt.db.installationFlags.get();
         if(!flags.isV200DeviceProfileMenuNavigationCorrect()) {
            final List<DeviceProfile> v200Profiles = ctxt.db.deviceProfiles.getProfilesByFamily(DeviceProfileFamily.V200);
            v200Profiles.forEach(p -> p.updateConfiguration(dp -> dp.v200.menuEnabled = false));
            flags.setV200DeviceProfileMenuNavigationCorrect(true);
         }
         ctxt.commit();
      }
   }


   private void upgradeDeviceProfilesOnStartup() {
      //skipped when unit testing after the first logic startup.
      if(unitTestingAndNotFirstLogicStartup) return;

      fixupV200DeviceProfileAudioSettingsIfRequired();
      updateV200DeviceProfileIdleBehaviour();
      updateV500DeviceProfileMobileNetworkConnectionOptions();
      updateV200MenuNavigationDeviceProfile();

      //do this last
      try (PssHibernateThreadContext ctxt = getContext()) {
         // Unlike the steps above, this is not guarded by an installation flag. It runs on every
         // startup for each profile whose family is a WG family, after the one-time fixups have
         // committed.
         List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.findAll();
         deviceProfiles
            .forEach(deviceProfile -> {
               if( deviceProfile.getFamily().isWgDeviceProfileFamily())
               {
                  DeviceProfileConfiguration configuration = deviceProfile.getParsedConfiguration();
                  deviceProfile.setParsedConfiguration(configuration);
               }
            });
            ctxt.commit();
      }
   }

   @Override
   public LicenceLogic licenceLogic() {
      return licenceLogic;
   }

   @Override
   public LocaleLogic localeLogic() {
      return localeLogic;
   }


   private boolean initialiseAppMonitor() {
      // The monitor is created only on the first call, and later calls keep the existing instance.
      // The method always returns true.
      if (appMonitor == null) {
         appMonitor = new AppMonitor(logicExecutor, listeners);
      }
      return true;
   }

   private void initialiseEncryption() {
      VideoEncryption.initialise();
      // The flag records whether VideoEncryption is currently initialised, and shutdownEncryption
      // clears it.
      encryptionInitialised = true;
   }

   private void shutdownEncryption() {
      VideoEncryption.shutdown();
      encryptionInitialised = false;
   }
}
