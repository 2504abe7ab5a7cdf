/*
 * Builds platform change requests for the DomainUser given to the constructor, each tagged with
 * audit metadata from getAuditUser. createSiteSettings is the main path: in central-manager mode
 * it creates or resets the site account "ec-<serial>" with a fresh random password and returns the
 * connection details and credentials that site needs. getEstateKey reads the stored "estate"
 * platform key.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;

public class ManagerChangeRequestGenerator extends ManageWithDb {
    private static final Log LOG = Log.makeLog();

    public ManagerChangeRequestGenerator(DomainUser user) throws SchemaUpgradeFailed, SQLException, IOException, DatabaseConnectionException {
        super(user);
    }

    public SiteSettings createSiteSettings(String ecSerialNo, boolean enable, boolean confirmCreate, boolean confirmReset) {
        // For example, serial "1234" gives the account identifier "ec-1234".
        String siteIdentifier = "ec-" + ecSerialNo;

        AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
        if (!enable) {
            // Disabling needs no database access and returns settings with every connection field
            // null.
            return new SiteSettings(user, false, null, null, null, null, null, null);
        }

        String serverHost = null;
        int serverPort = 0;
        boolean serverUseSsl = false;

        VdsSiteAccount site;

        // All checks happen in a read-only context before anything changes: central mode, a public
        // address, and explicit confirmation either to create a missing site or to reset an
        // existing site's password. A disabled site is refused. Each failure logs and returns null
        // rather than throwing.
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            Settings settings = ctxt.db.settings.get(getSettings(), null);

            if (!settings.isVdsCentralManager()) {
                LOG.error("Cannot request site settings unless in central mode");
                return null;
            }

            WebServerConfig webServerConfig = settings.getWebServerConfig();

            PublicAddressConfig publicAddressConfig = webServerConfig.getCvmPublicAddress();
            if (publicAddressConfig == null) {
                LOG.error("Cannot request site settings without server public address configuration.");
                return null;
            }

            site = ctxt.db.vdsSiteAccounts.find(siteIdentifier);
            if (site == null) {
                if (!confirmCreate) {
                    LOG.error("Please confirm new site creation.");
                    return null;
                }
            } else {
                if (!site.isEnabled()) {
                    LOG.error("Cannot request site settings for disabled site account.");
                    return null;
                }

                if (!confirmReset) {
                    LOG.error("Please confirm site password reset.");
                    return null;
                }
            }

            // The public address is parsed into the host, port and SSL flag handed to the site.
            ServerAddress publicAddress = publicAddressConfig.parse();
            serverHost = publicAddress.host;
            serverPort = publicAddress.port;
            serverUseSsl = publicAddress.useSsl;
        }

        // The password is generated only after all checks pass; the plaintext goes back in
        // SiteSettings while the account receives Credentials built from it.
        String password = StringUtil.generateSecureRandom(16);
        Credentials credentials = Credentials.forAppUser(siteIdentifier, password.toCharArray());

        boolean fetchSiteSecret;
        // A second, writable context performs the create or update, committed before returning.
        try (PssHibernateThreadContext ctxt = createContext()) {
            if (site == null) {
                site = new VdsSiteAccount(null, siteIdentifier, siteIdentifier, credentials, VdsSiteAccount.VdsSiteState.ENABLED);
                ctxt.db.vdsSiteAccounts.save(site);

                // A new account has no site secret, so the site is told not to fetch one; an
                // existing account requests it only when a secret is already set.
                fetchSiteSecret = false;
            } else {
                site.update(null, true, null, credentials, null, null, null, null, false, null, false, null, null);
                ctxt.db.vdsSiteAccounts.update(site);

                fetchSiteSecret = site.isSiteSecretSet();
            }

            ctxt.commit();
        }

        return new SiteSettings(user, true, serverHost, serverPort, serverUseSsl, siteIdentifier, password, fetchSiteSecret);
    }

    public WebServerSettings createWebServerSettings(ServerAddress publicAddress, ServerAddress listenAddress) {
        AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
        return new WebServerSettings(user, publicAddress, listenAddress);
    }

    public EnableRecorderadmin createEnableRecorderadmin() {
        AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
        return new EnableRecorderadmin(user);
    }

    public PlatformKey getEstateKey() {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            PlatformPrivateKey key = ctxt.db.platformPrivateKeys.find("estate");
            // A missing estate key throws an Error instead of returning null.
            if (key == null) throw new Error("Estate key not found in database");
            return key.getKey();
        }
    }
}
