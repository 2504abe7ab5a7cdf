/*
 * Gives criteria queries type-checked handles to the expression attribute and the entity type of
 * the auto-delete computed field; these stay null until persistence is set up.
 */
package com.albenex.pss.manager.model.custom_fields;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for CustomComputedAutoDeleteField, filled by the provider at startup.
 */
@StaticMetamodel(CustomComputedAutoDeleteField.class)
public abstract class CustomComputedAutoDeleteField_ extends CustomField_ {
    public static volatile SingularAttribute<CustomComputedAutoDeleteField, String> computeExpression;
    public static volatile EntityType<CustomComputedAutoDeleteField> class_;

    /**
     * The attribute name as a plain string, usable even before the handles are set.
     */
    public static final String COMPUTE_EXPRESSION = "computeExpression";
}
