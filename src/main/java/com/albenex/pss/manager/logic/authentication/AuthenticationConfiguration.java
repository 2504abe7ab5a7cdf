/*
 * Builds the authentication beans, namely realm settings and the SAML redirect, metadata,
 * group-extraction, assertion-consumer and property components, all from one injected Logic. Calls
 * between @Bean methods go through Spring's configuration proxy, so samlPropertyProvider() gives
 * the redirect handler and metadata builder one shared instance.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.logic.authentication.saml.SamlAssertionConsumerServiceHandler;
import com.albenex.pss.manager.logic.authentication.saml.SamlAuthnRedirectHandler;
import com.albenex.pss.manager.logic.authentication.saml.SamlMetadataBuilder;
import com.albenex.pss.manager.logic.authentication.saml.SamlPropertyProvider;
import com.albenex.pss.manager.logic.authentication.saml.SamlUserGroupsExtractor;
import com.albenex.pss.manager.model.Logic;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/***
 * Spring config for the authentication components 
 */
@Configuration
public class AuthenticationConfiguration {

    /**
     * Shared application logic that every bean here is built from.
     */
    private final Logic logic;

    public AuthenticationConfiguration(final Logic logic) {
        this.logic = logic;
    }

    @Bean
    public RealmSettingsProvider realmSettingsProvider() {
        return new RealmSettingsProvider(logic);
    }

    @Bean
    public SamlAuthnRedirectHandler samlAuthnRedirectHandler() {
        // Uses only the SAML part of the logic, plus the shared property provider.
        return new SamlAuthnRedirectHandler(logic.samlLogic(), samlPropertyProvider());
    }

    @Bean
    public SamlMetadataBuilder samlMetadataBuilder() {
        return new SamlMetadataBuilder(samlPropertyProvider());
    }

    @Bean
    public SamlUserGroupsExtractor samlUserGroupsExtractor() {
        return new SamlUserGroupsExtractor();
    }

    @Bean
    public SamlAssertionConsumerServiceHandler samlAssertionConsumerServiceHandler() {
        // Gets the full logic along with its server listeners, read once when the bean is created.
        return new SamlAssertionConsumerServiceHandler(logic, logic.getServerListeners());
    }

    @Bean
    public SamlPropertyProvider samlPropertyProvider() {
        return new SamlPropertyProvider(logic);
    }

}
