/*
 * Gets a Microsoft Graph token for the configured Azure AD application through the
 * client-credentials flow, using the client id, client secret and tenant from the configuration.
 */
package com.albenex.pss.user.importer.tool.readers.azure.auth;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.model.azure.AzureActiveDirectory;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.util.Set;

/**
 * Signs the tool in to Azure AD as the configured application (client credentials) and returns the
 * token result for Microsoft Graph.
 */
final class AuthenticationManager {
    private static final Log LOG = Log.makeLog();

    /**
     * The tenant id and a trailing "/" are appended, giving the tenant-specific authority.
     */
    private static final String AUTHORITY_PREFIX = "https://login.microsoftonline.com/";
    /**
     * The ".default" scope asks for the Graph permissions already granted to the application.
     */
    private static final Set<String> GRAPH_SCOPES = Set.of("https://graph.microsoft.com/.default");

    private AuthenticationManager() {
    }

    /**
     * Throws IllegalStateException when the configuration has no Azure AD section or the sign-in
     * fails.
     */
    static IAuthenticationResult authenticate(Configuration configuration) {
        AzureActiveDirectory azure = configuration.getAzureActiveDirectory();
        if (azure == null) {
            throw new IllegalStateException("No Azure Active Directory configuration");
        }
        try {
            ConfidentialClientApplication application = ConfidentialClientApplication
                    .builder(azure.getClientId(), ClientCredentialFactory.createFromSecret(azure.getClientSecret()))
                    .authority(AUTHORITY_PREFIX + azure.getTenantId() + "/")
                    .build();
            LOG.info("Authenticating with Azure Active Directory...");
            // acquireToken is asynchronous, and get() blocks until the token arrives or the call
            // fails.
            return application.acquireToken(ClientCredentialParameters.builder(GRAPH_SCOPES).build()).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while authenticating with Azure Active Directory", e);
        } catch (Exception e) {
            // Wraps every other failure, such as a failed token request or a malformed authority,
            // with its message.
            throw new IllegalStateException("Cannot authenticate with Azure Active Directory: " + e.getMessage(), e);
        }
    }
}
