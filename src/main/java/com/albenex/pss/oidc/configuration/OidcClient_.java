/*
 * Provides the JPA static metamodel for OidcClient, giving typed attribute handles and their names
 * as string constants for criteria queries. The persistence provider fills the volatile attribute
 * fields when the persistence unit starts, so they are null before then. The string constants can
 * be used at any time. Attributes shared by all entities come from HibernateEntity_.
 */
package com.albenex.pss.oidc.configuration;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OidcClient.class)
public abstract class OidcClient_ extends HibernateEntity_ {

    public static volatile SingularAttribute<OidcClient, String> clientId;
    public static volatile SingularAttribute<OidcClient, String> displayName;
    public static volatile SingularAttribute<OidcClient, Boolean> enabled;
    public static volatile SingularAttribute<OidcClient, OidcClientAuthenticationMethod> authenticationMethod;
    public static volatile SingularAttribute<OidcClient, String> secretHash;
    public static volatile SetAttribute<OidcClient, String> redirectUris;
    public static volatile SetAttribute<OidcClient, String> postLogoutRedirectUris;
    public static volatile SingularAttribute<OidcClient, String> audience;
    public static volatile SetAttribute<OidcClient, OidcScope> scopes;

    /**
     * Each constant must equal the matching OidcClient field name exactly. A criteria lookup by a
     * wrong string fails only at runtime.
     */
    public static final String CLIENT_ID = "clientId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String ENABLED = "enabled";
    public static final String AUTHENTICATION_METHOD = "authenticationMethod";
    public static final String SECRET_HASH = "secretHash";
    public static final String REDIRECT_URIS = "redirectUris";
    public static final String POST_LOGOUT_REDIRECT_URIS = "postLogoutRedirectUris";
    public static final String AUDIENCE = "audience";
    public static final String SCOPES = "scopes";
}
