/*
 * Applies manager change requests to the manager's stored settings and user records. The two
 * settings overloads each pass a callback to updateSettings, which locks the settings, lets the
 * callback edit the new copy, and submits it for validation and saving. The recorderadmin overload
 * reads the user and admin group in a read-only context, creates the user if none exists, then
 * changes it and saves it through the user logic. Every save carries the audit session given to
 * the constructor.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.ManagerChange;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.StringUtil;

public class ManagerSettingsUpdater {
    private Logic logic;
    private ContextLogger logger;
    private AuditSession auditSession;

    public ManagerSettingsUpdater(Logic logic, ContextLogger logger, AuditSession auditSession) {
        this.logic = logic;
        this.logger = logger;
        this.auditSession = auditSession;
    }

    /**
     * Callback that edits the new settings copy while the update lock is held, so every change in
     * one request is validated and saved together.
     */
    private interface SettingsUpdater {
        void update(Settings settings);
    }

    private void updateSettings(ManagerChange request, SettingsUpdater updater) {
        // The try-with-resources closes the update lock whether this method returns normally or
        // throws, including the Error thrown below.
        try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            updater.update(settings);

            // The locked settings are validated and saved here, so the callback must finish all
            // its edits before this call.
            SettingsValidator.SettingsUpdateReport report = logic.settingsLogic().updateSettings(lockedSettings, auditSession);

            // A report that is not ok stops the request with an Error, so no success message is
            // logged.
            if (!report.isOk()) {
                throw new Error("Settings update failed");
            }
            logger.info("Settings updated successfully");
        }
    }

    public void update(SiteSettings request) {
        // The central manager flag is cleared in the same locked update as the site fields, so
        // both are saved or neither is.
        updateSettings(request, new SettingsUpdater() {
            @Override
            public void update(Settings settings) {
                // make sure we're not the central manager
                settings.setVdsCentralManager(false);
                // now update the site settings
                settings.updateVdsSiteSettings(request.enabled, request.serverHost, request.serverPort,
                        request.serverUseSsl, request.siteIdentifier, request.sitePassword,
                        request.fetchSiteSecret);
            }
        });
    }

    public void update(WebServerSettings request) {
        updateSettings(request, new SettingsUpdater() {
            @Override
            public void update(Settings settings) {
                WebServerConfig webServerConfig = settings.getWebServerConfig();

                if (request.listenAddress != null) {
                    // The list is cleared before the add, so any existing listen addresses (for
                    // example two) are replaced by this single one.
                    webServerConfig.listenAddresses.clear();
                    ListenAddressConfig listenAddressConfig = ListenAddressConfig.create();
                    listenAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
                    listenAddressConfig.host = request.listenAddress.host;
                    listenAddressConfig.port = request.listenAddress.port;
                    listenAddressConfig.useSsl = request.listenAddress.useSsl;
                    webServerConfig.listenAddresses.add(listenAddressConfig);
                }

                // web server config changes may have filtered the cvm public address, so only overwrite address if
                // the change request contains a non null host (which is required)
                if (request.publicAddress != null && StringUtil.trimToNull(request.publicAddress.host) != null) {
                    // As with listen addresses, all existing public addresses are replaced by one
                    // whose URL getWebUri builds from the requested host, port and SSL flag.
                    webServerConfig.publicAddresses.clear();
                    PublicAddressConfig publicAddressConfig = PublicAddressConfig.create();
                    publicAddressConfig.functions = WebServerConfig.DEFAULT_FUNCTIONS;
                    publicAddressConfig.url = WebServerConfig.getWebUri(request.publicAddress.host,
                            request.publicAddress.port, request.publicAddress.useSsl);
                    webServerConfig.publicAddresses.add(publicAddressConfig);
                }

                // The edited web server config is applied even when neither address was given, in
                // which case the config is unchanged.
                settings.updateVdsServerSettings(webServerConfig, null);
            }
        });
    }

    public void update(EnableRecorderadmin request) {
        PssUserOrGroup adminUser;
        PssRole adminGroup;

        // find or create the recorderadmin user in the db
        try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
            // Both lookups finish before the context closes, and the objects are used after it.
            adminUser = ctx.db.pssUsers.findUserByNameInitialized("recorderadmin", true);
            adminGroup = ctx.db.pssRoles.getAdminGroup();
        }
        // When no stored user matches the name, a new user is built here, and the steps below then
        // apply to it as to an existing one.
        if (adminUser == null) {
            Credentials credentials = Credentials.forAppUser("recorderadmin", null);
            adminUser = PssUserOrGroup.user(credentials, "recorderadmin");
        }

        // add admin group and enable the user
        adminUser.addRole(adminGroup);
        adminUser.updateState(PssUserOrGroup.PssUserState.ENABLED);
        // reset any existing user password
        adminUser.setPassword("", false);

        // persist the changes
        logic.userAndGroupLogic().updatePssUserOrGroup(adminUser, auditSession);

        logger.info("recorderadmin enabled");
    }
}
