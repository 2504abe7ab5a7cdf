/*
 * JPA static metamodel for DockControllerSavedSearch, giving typed attribute handles that the
 * persistence provider assigns at startup for use in criteria queries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.DockControllersResource.DockControllersSubscriptionAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DockControllerSavedSearch.class)
public class DockControllerSavedSearch_ extends SerializableHibernateEntity_ {
    /**
     * filter is typed as the subscription object itself, matching the getter that is mapped
     * through a custom user type. Queries therefore see the object type rather than its stored
     * column form.
     */
    public static volatile SingularAttribute<DockControllerSavedSearch, DockControllersSubscriptionAdto> filter;
    public static volatile SingularAttribute<DockControllerSavedSearch, Integer> positionInList;
    public static volatile SingularAttribute<DockControllerSavedSearch, CustomField.FieldPermGroup> permissionGroup;
    public static volatile SingularAttribute<DockControllerSavedSearch, String> name;
    public static volatile SingularAttribute<DockControllerSavedSearch, String> category;
    public static volatile EntityType<DockControllerSavedSearch> class_;
}
