/*
 * Static JPA metamodel for StoredPrivateKey. The persistence provider fills its volatile attribute
 * fields at startup so that criteria queries can name the key id, scrambled bytes, type, algorithm
 * and creation time without strings. The constants hold the same attribute names for string-based
 * query building. They must stay equal to the entity's getter-derived property names.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;
import java.util.UUID;

@StaticMetamodel(StoredPrivateKey.class)
public abstract class StoredPrivateKey_ extends HibernateEntity_ {

    public static volatile SingularAttribute<StoredPrivateKey, UUID> keyId;
    public static volatile SingularAttribute<StoredPrivateKey, byte[]> scrambledPrivateKey;
    public static volatile SingularAttribute<StoredPrivateKey, Instant> createdDate;
    public static volatile SingularAttribute<StoredPrivateKey, StoredPrivateKeyType> type;
    public static volatile EntityType<StoredPrivateKey> class_;
    public static volatile SingularAttribute<StoredPrivateKey, String> privateKeyAlgorithm;

    public static final String KEY_ID = "keyId";
    public static final String SCRAMBLED_PRIVATE_KEY = "scrambledPrivateKey";
    public static final String CREATED_DATE = "createdDate";
    public static final String TYPE = "type";
    public static final String PRIVATE_KEY_ALGORITHM = "privateKeyAlgorithm";
}
