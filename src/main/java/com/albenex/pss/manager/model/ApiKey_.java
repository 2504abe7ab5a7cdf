/*
 * JPA static metamodel for ApiKey: the persistence provider fills the volatile attribute fields at
 * startup so criteria queries can name ApiKey properties with types checked, and the string
 * constants give the same property names for lookups by name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssRole;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ApiKey.class)
public abstract class ApiKey_ extends SerializableHibernateEntity_ {
    /**
     * keyRole is the Java property name; its database column is role, as mapped on
     * ApiKey.getKeyRole.
     */
    public static volatile SingularAttribute<ApiKey, ApiKeyRole> keyRole;
    public static volatile SingularAttribute<ApiKey, PssRole> role;
    public static volatile SingularAttribute<ApiKey, Boolean> audit;
    public static volatile SingularAttribute<ApiKey, String> name;
    public static volatile SingularAttribute<ApiKey, String> secret;
    public static volatile EntityType<ApiKey> class_;
    public static volatile SingularAttribute<ApiKey, String> key;
    public static volatile SingularAttribute<ApiKey, Date> expiryTimeStamp;
    public static volatile SingularAttribute<ApiKey, String> securityToken;

    public static final String KEY_ROLE = "keyRole";
    public static final String ROLE = "role";
    public static final String AUDIT = "audit";
    public static final String NAME = "name";
    public static final String SECRET = "secret";
    public static final String SILO = "silo";
    public static final String KEY = "key";
    public static final String EXPIRY_TIME_STAMP = "expiryTimeStamp";
    public static final String SECURITY_TOKEN = "securityToken";
}
