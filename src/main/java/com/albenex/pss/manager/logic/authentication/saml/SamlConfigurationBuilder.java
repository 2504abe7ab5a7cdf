package com.albenex.pss.manager.logic.authentication.saml;

import com.albenex.pss.manager.logic.authentication.RealmSettingsProvider;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.SamlSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.classic.HttpClient;
import org.pac4j.saml.config.SAML2Configuration;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.UrlResource;

/**
 * Builds SAML 2.0 configuration for PAC4J integration with the Identity Provider.
 * This component is responsible for:
 * <ul>
 * <li>Creating {@link SAML2Configuration} instances from realm settings</li>
 * <li>Loading IDP metadata from URL or XML content</li>
 * <li>Setting SP entity IDs and assertion consumer service URLs</li>
 * </ul>
 *
 */
public class SamlConfigurationBuilder {

    private final static Log LOG = Log.makeLog();

    private final HttpClient samlHttpClient;
    private final RealmSettingsProvider realmSettingsProvider;

    private final SamlPropertyProvider samlPropertyProvider;

    private final int maximumAuthenticationLifetimeSeconds;

    public SamlConfigurationBuilder(HttpClient samlHttpClient, RealmSettingsProvider realmSettingsProvider, SamlPropertyProvider samlPropertyProvider,
                                    int maximumAuthenticationLifetimeSeconds) {
        this.samlHttpClient = samlHttpClient;
        this.realmSettingsProvider = realmSettingsProvider;
        this.samlPropertyProvider = samlPropertyProvider;
        this.maximumAuthenticationLifetimeSeconds = maximumAuthenticationLifetimeSeconds;
    }

    /**
     * Fails if the realm is not an enabled SAML realm; entity id and ACS URL come from the server
     * URI rather than realm settings.
     */
    public SAML2Configuration build(String realmId) throws SamlConfigurationException {
        RealmSettings realmSettings = realmSettingsProvider.findEnabledRealm(realmId, RealmSettings.RealmAuthType.SAML);
        SamlRealmProperties samlProperties = samlPropertyProvider.get(realmId);

        final SAML2Configuration cfg = new SAML2Configuration();
        cfg.setHttpClient(samlHttpClient);

        applyConfiguration(realmSettings.samlSettings, cfg);

        // Limits how old the identity provider authentication may be when the assertion arrives.
        cfg.setMaximumAuthenticationLifetime(this.maximumAuthenticationLifetimeSeconds);
        cfg.setServiceProviderEntityId(samlProperties.entityId());
        cfg.setAssertionConsumerServiceUrl(samlProperties.acsUrl());

        // SP keystore: pac4j creates it on first use and writes the generated certificate and private
        // key beside it, so it is kept in the private app config folder with the product's other keys.
        // The passwords are fixed; changing them makes pac4j fail to read a keystore it created before.
        try {
            cfg.setKeystorePath(new File(OsUtil.getAppConfigDir(), "saml/saml-sp-keystore.jks").getPath());
        } catch (FileNotFoundException e) {
            throw new SamlConfigurationException("No app config folder for the SP keystore", e);
        }
        cfg.setKeystorePassword("changeit");
        cfg.setPrivateKeyPassword("changeit");

        // Send the user's browser to the Identity Provider via HTTP-REDIRECT
        // rather than HTTP-POST.
        cfg.setAuthnRequestBindingType("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");

        return cfg;
    }

    private void applyConfiguration(SamlSettings samlSettings, SAML2Configuration configuration)
            throws SamlConfigurationException {
        final SamlSettings.ConfigurationType configurationType = getConfigurationType(samlSettings);

        // The metadata URL is fetched through the configured HTTP client; XML metadata is used
        // directly from settings.
        if (configurationType == SamlSettings.ConfigurationType.METADATA_URL) {
            try {
                configuration.setIdentityProviderMetadataResource(new UrlResource(samlSettings.metadataUrl));
            } catch (MalformedURLException e) {
                LOG.error(e, "IDP Metadata URL is invalid: %s", e.getMessage());
                throw new SamlConfigurationException("Invalid metadata URL", e);
            }
        } else {
            configuration.setIdentityProviderMetadataResource(new ByteArrayResource(samlSettings.metadata.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * An explicit type wins; otherwise non-empty inline XML implies XML, and anything else falls
     * back to URL.
     */
    private SamlSettings.ConfigurationType getConfigurationType(SamlSettings samlSettings) {
        if (samlSettings.configurationType != null) {
            return samlSettings.configurationType;
        }
        final SamlSettings.ConfigurationType configurationType;
        if (StringUtil.isNotEmpty(samlSettings.metadata)) {
            configurationType = SamlSettings.ConfigurationType.METADATA_XML;
        } else {
            configurationType = SamlSettings.ConfigurationType.METADATA_URL;
        }
        return configurationType;
    }
}
