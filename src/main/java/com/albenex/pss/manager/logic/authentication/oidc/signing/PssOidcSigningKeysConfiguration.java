/*
 * Registers the OIDC signing-key JWKSource as a Spring bean, built from the Logic bean and its key
 * encryptor.
 */
package com.albenex.pss.manager.logic.authentication.oidc.signing;

import com.albenex.pss.manager.model.Logic;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Spring wiring for the persistent OIDC signing key. The JWKSource is lazy so it
 * is provisioned on first use.
 */
@Configuration(proxyBeanMethods = false)
public class PssOidcSigningKeysConfiguration {

    @Lazy
    @Bean
    public JWKSource<SecurityContext> oidcProviderSigningKeys(Logic logic) {
        return new PssOidcSigningKeys(logic, logic.getKeyEncryptor()).loadOrCreate();
    }
}
