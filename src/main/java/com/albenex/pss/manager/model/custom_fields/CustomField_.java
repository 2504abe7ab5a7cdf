/*
 * Gives criteria queries typed handles on the persistent attributes of CustomField, including the
 * reference to its validator and its list of conditions, with string constants that carry the same
 * names.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for CustomField, filled by the provider at startup.
 */
@StaticMetamodel(CustomField.class)
public abstract class CustomField_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<CustomField, String> name;
    /**
     * Typed by the nested enum CustomField.CustomFieldPurpose, so comparisons in criteria code use
     * enum constants.
     */
    public static volatile SingularAttribute<CustomField, CustomField.CustomFieldPurpose> purpose;
    public static volatile SingularAttribute<CustomField, Boolean> deleted;
    public static volatile SingularAttribute<CustomField, Integer> index;
    /**
     * The attribute is named isEventCategory, with the prefix, and string-based queries must use
     * that spelling, as the constant below does.
     */
    public static volatile SingularAttribute<CustomField, Boolean> isEventCategory;
    public static volatile SingularAttribute<CustomField, CustomFieldValidator> validator;
    /**
     * A ListAttribute, so criteria code reaches the conditions through a list join, not a singular
     * get.
     */
    public static volatile ListAttribute<CustomField, CustomFieldCondition> conditions;
    public static volatile EntityType<CustomField> class_;

    /**
     * These names must stay equal to the attribute field names above.
     */
    public static final String NAME = "name";
    public static final String PURPOSE = "purpose";
    public static final String DELETED = "deleted";
    public static final String INDEX = "index";
    public static final String IS_EVENT_CATEGORY = "isEventCategory";
    public static final String VALIDATOR = "validator";
    public static final String CONDITIONS = "conditions";
}
