/*
 * Keeps one pac4j SAML2Client and one SAML2Configuration per realm, built on first request and
 * reused until a realm configuration change clears both maps. getClient obtains its configuration
 * through getConfiguration. Every configuration shares a single HTTP client, created on first use
 * with the configured connection timeout. Map and HTTP client access happens while the instance
 * lock is held, so concurrent first requests for a realm build it only once.
 */
package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.authentication.RealmSettingsProvider;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.io.CloseMode;
import org.apache.hc.core5.io.ModalCloseable;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;
import org.pac4j.saml.util.SAML2HttpClientBuilder;

/**
 * Central component for managing SAML 2.0 integration with PAC4J.
 * This class maintains realm-specific SAML clients and configurations, caching them
 * per realm in a thread-safe way until the realm configuration changes.
 *
 */
public class SamlLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {

    /**
     * Plain HashMaps: every access to them is inside synchronized methods or blocks.
     */
    private final Map<String, SAML2Client> clientsByRealm = new HashMap<>();
    private final Map<String, SAML2Configuration> configurationsByRealm = new HashMap<>();

    private final RealmSettingsProvider realmSettingsProvider;
    private final SamlPropertyProvider samlPropertyProvider;

    private final int samlHttpClientConnectionTimeoutSeconds;

    /**
     * Created lazily by createSamlConfiguration and set back to null by shutdown; shared by every
     * realm's configuration.
     */
    private HttpClient samlHttpClient;

    private SamlLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        this.realmSettingsProvider = new RealmSettingsProvider(logic);
        this.samlPropertyProvider = new SamlPropertyProvider(logic);
        this.samlHttpClientConnectionTimeoutSeconds = logic.getInitSettings().getSamlHttpClientTimeoutSeconds();
    }

    public static SamlLogic create(Logic proxy, PssServerListenerSet listeners) {
        return new SamlLogic(proxy, listeners);
    }

    /**
     * The lock is reentrant, which lets createSamlClient call the synchronized getConfiguration
     * while it is held. If creation throws, nothing is cached, so the next call tries again.
     */
    public synchronized SAML2Client getClient(String realmId) throws SamlConfigurationException {
        SAML2Client client = clientsByRealm.get(realmId);
        if (client == null) {
            client = createSamlClient(realmId);
            clientsByRealm.put(realmId, client);
        }
        return client;
    }

    public synchronized SAML2Configuration getConfiguration(String realmId) throws SamlConfigurationException {
        SAML2Configuration configuration = configurationsByRealm.get(realmId);
        if (configuration == null) {
            configuration = createSamlConfiguration(realmId);
            configurationsByRealm.put(realmId, configuration);
        }
        return configuration;
    }

    private SAML2Client createSamlClient(String realmId) throws SamlConfigurationException {
        SamlRealmProperties samlProperties = samlPropertyProvider.get(realmId);

        SAML2Configuration configuration = getConfiguration(realmId);
        SAML2Client client = new SAML2Client(configuration);
        client.setCallbackUrl(samlProperties.acsUrl());
        // init runs once here, after the callback URL is set to the realm's ACS URL, so every
        // cached client is already initialised.
        client.init();
        return client;
    }

    private SAML2Configuration createSamlConfiguration(String realmId) throws SamlConfigurationException {
        if (this.samlHttpClient == null) {
            final SAML2HttpClientBuilder httpClientBuilder = new SAML2HttpClientBuilder();
            httpClientBuilder.setConnectionTimeout(Duration.ofSeconds(this.samlHttpClientConnectionTimeoutSeconds));
            this.samlHttpClient = httpClientBuilder.build();
        }
        // A new builder is made for each configuration, and it reads the maximum authentication
        // lifetime from the init settings every time.
        SamlConfigurationBuilder samlConfigurationBuilder = new SamlConfigurationBuilder(samlHttpClient, realmSettingsProvider, samlPropertyProvider,
                logic.getInitSettings().getSamlMaximumAuthenticationLifetimeSeconds());
        return samlConfigurationBuilder.build(realmId);
    }

    public void shutdown() {
        // Releases the shared HTTP client; SAML configuration is initialised on first access
        synchronized (this) {
            // The client is closed only when it implements ModalCloseable, using a graceful rather
            // than an immediate close.
            if (samlHttpClient instanceof ModalCloseable) {
                ((ModalCloseable) samlHttpClient).close(CloseMode.GRACEFUL);
            }
            // Clearing the field makes the next createSamlConfiguration build a fresh HTTP client.
            samlHttpClient = null;
        }
    }

    @Override
    public void configurationChanged(ConfigChangeInfo change) {
        // Only realm auth changes flush the caches. Both maps are cleared together, so a new
        // client is always built against a freshly built configuration.
        if (change.authRealmConfigChanged) {
            synchronized (this) {
                clientsByRealm.clear();
                configurationsByRealm.clear();
            }
        }
    }
}
