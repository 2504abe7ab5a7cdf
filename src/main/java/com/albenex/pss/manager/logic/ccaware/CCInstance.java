package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.logic.ccvault.OAuthAccessToken;

/**
 * One configured connection to the Aware service: the settings it was made from, the HTTP client
 * it talks through (requests carry full URLs) and its current access token.
 */
public class CCInstance {
    /**
     * The device type in the SAS generation path; the code names no value, so the plainest one
     * for body-worn cameras.
     */
    static final String DEVICE_TYPE = "bwc";

    private final CCAwareConfig config;
    private final String clientSecret;
    private final CCVaultHttpClient client;
    private OAuthAccessToken accessToken;

    /**
     * @param clientSecret the client secret in plain text (the settings hold it encrypted)
     */
    public CCInstance(CCAwareConfig config, String clientSecret, CCVaultHttpClient client) {
        this.config = config;
        this.clientSecret = clientSecret;
        this.client = client;
    }

    public CCVaultHttpClient getClient() {
        return client;
    }

    public CCAwareConfig getConfig() {
        return config;
    }

    public String getCustomerId() {
        return config.customerId;
    }

    public String getAgencyId() {
        return config.agencyId;
    }

    public String getClientId() {
        return config.clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /**
     * The OAuth scope asked for; the code names none, so the client-credentials default scope of
     * the client's own application.
     */
    public String getClientScope() {
        return config.clientId + "/.default";
    }

    /** The token endpoint of the identity service. */
    public String getIdManagementUrl() {
        return config.authenticationHost;
    }

    public String getServiceHost() {
        String host = config.serviceHost;
        return host != null && host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    synchronized OAuthAccessToken getAccessToken() {
        return accessToken;
    }

    synchronized void setAccessToken(OAuthAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "CCInstance [customerId=" + config.customerId + ", serviceHost=" + config.serviceHost + "]";
    }
}
