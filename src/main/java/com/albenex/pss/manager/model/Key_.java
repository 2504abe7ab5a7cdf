/*
 * Typed attribute handles for criteria queries over the four persisted properties of Key, next to
 * plain-string names of the same properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for Key, filled by the provider at startup.
 */
@StaticMetamodel(Key.class)
public abstract class Key_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<Key, String> description;
    public static volatile SingularAttribute<Key, String> keyText;
    public static volatile SingularAttribute<Key, String> fingerprint;
    public static volatile SingularAttribute<Key, Boolean> shareable;
    public static volatile EntityType<Key> class_;

    /**
     * These strings match the property names behind Key's getters, so renaming a property there
     * means changing the matching constant here too.
     */
    public static final String DESCRIPTION = "description";
    public static final String KEY_TEXT = "keyText";
    public static final String FINGERPRINT = "fingerprint";
    public static final String SHAREABLE = "shareable";
}
