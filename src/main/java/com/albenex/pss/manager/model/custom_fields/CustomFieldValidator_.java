/*
 * Gives criteria queries typed, compile-checked handles on the persistent attributes of
 * CustomFieldValidator, and string constants with the same attribute names for APIs that take a
 * name.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for CustomFieldValidator, filled by the provider at startup.
 */
@StaticMetamodel(CustomFieldValidator.class)
public abstract class CustomFieldValidator_ extends SerializableHibernateEntity_ {
    /**
     * Like any JPA static metamodel field, these stay null until the persistence unit is
     * bootstrapped, so code must not read them from static initialisers.
     */
    public static volatile SingularAttribute<CustomFieldValidator, String> name;
    public static volatile SingularAttribute<CustomFieldValidator, String> pattern;
    public static volatile SingularAttribute<CustomFieldValidator, String> description;
    public static volatile SingularAttribute<CustomFieldValidator, CustomFieldValidatorType> type;
    public static volatile EntityType<CustomFieldValidator> class_;

    /**
     * Each constant must equal the name of the attribute field above; a renamed property needs
     * both changed.
     */
    public static final String NAME = "name";
    public static final String PATTERN = "pattern";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
}
