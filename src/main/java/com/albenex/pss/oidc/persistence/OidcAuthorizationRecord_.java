/*
 * Static metamodel for OidcAuthorizationRecord, giving typed attribute handles and property-name
 * constants for criteria queries. The JPA provider fills the volatile fields at startup, so they
 * are null until then.
 */
package com.albenex.pss.oidc.persistence;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(OidcAuthorizationRecord.class)
public abstract class OidcAuthorizationRecord_ extends HibernateEntity_ {
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> authorizationKey;
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> payload;
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> stateHash;
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> codeHash;
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> accessTokenHash;
    public static volatile SingularAttribute<OidcAuthorizationRecord, String> idTokenHash;
    /**
     * Typed as Long, the wrapper of the entity's primitive long.
     */
    public static volatile SingularAttribute<OidcAuthorizationRecord, Long> expiresAt;

    /**
     * These strings must match the property names derived from the entity's getters.
     */
    public static final String AUTHORIZATION_KEY = "authorizationKey";
    public static final String PAYLOAD = "payload";
    public static final String STATE_HASH = "stateHash";
    public static final String CODE_HASH = "codeHash";
    public static final String ACCESS_TOKEN_HASH = "accessTokenHash";
    public static final String ID_TOKEN_HASH = "idTokenHash";
    public static final String EXPIRES_AT = "expiresAt";
}
