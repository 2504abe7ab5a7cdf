package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for PlatformPrivateKey, filled by the provider at startup. Keys are looked
 * up by their keyId string (PlatformPrivateKeyDao).
 */
@StaticMetamodel(PlatformPrivateKey.class)
public abstract class PlatformPrivateKey_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<PlatformPrivateKey, String> keyId;
	public static volatile EntityType<PlatformPrivateKey> class_;
}
