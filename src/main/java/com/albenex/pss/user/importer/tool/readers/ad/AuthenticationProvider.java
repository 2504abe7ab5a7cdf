package com.albenex.pss.user.importer.tool.readers.ad;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.ad.LocalActiveDirectory;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.login.AppConfigurationEntry;

/**
 * Connects to the configured on-premises directory over LDAP, binding with the configured
 * authentication type ("simple" by default), principal and secret. The nested login configuration
 * is the JAAS configuration of the tool, used by Kerberos (GSSAPI) binds.
 */
public final class AuthenticationProvider {
    private static final Log LOG = Log.makeLog();

    private static final String DEFAULT_AUTHENTICATION_TYPE = "simple";
    private static final String KERBEROS_LOGIN_MODULE = "com.sun.security.auth.module.Krb5LoginModule";

    private AuthenticationProvider() {
    }

    /**
     * An LDAP context bound to the configured directory.
     */
    public static DirContext authenticate(Configuration configuration) throws NamingException {
        LocalActiveDirectory directory = configuration.getLocalActiveDirectory();
        if (directory == null) {
            throw new NamingException("No local Active Directory configuration");
        }
        String authenticationType = StringsUtil.isNullOrWhiteSpace(directory.getAuthenticationType())
                ? DEFAULT_AUTHENTICATION_TYPE : directory.getAuthenticationType().trim();

        Hashtable<String, Object> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, directory.getDomainUrl());
        environment.put(Context.SECURITY_AUTHENTICATION, authenticationType);
        environment.put(Context.REFERRAL, "follow");
        if (directory.getPrincipal() != null) {
            environment.put(Context.SECURITY_PRINCIPAL, directory.getPrincipal());
        }
        if (directory.getSecret() != null) {
            environment.put(Context.SECURITY_CREDENTIALS, directory.getSecret());
        }

        LOG.info("Connecting to " + directory.getDomainUrl() + " using '" + authenticationType + "' authentication...");
        return new InitialDirContext(environment);
    }

    /**
     * The JAAS configuration of the tool: every login uses the Kerberos login module with the
     * ticket cache and keytab of the operating system user, so a GSSAPI bind needs no password
     * prompt.
     */
    public static class UitLoginConfiguration extends javax.security.auth.login.Configuration {

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
            return new AppConfigurationEntry[] {
                new AppConfigurationEntry(KERBEROS_LOGIN_MODULE,
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        Map.of("useTicketCache", "true", "doNotPrompt", "true"))
            };
        }
    }
}
