/*
 * Criteria handles for role queries, both as typed attributes and as plain property names, with
 * the id attributes inherited from the replicatable base metamodel.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.DeviceProfile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for PssRole, filled by the provider at startup.
 */
@StaticMetamodel(PssRole.class)
public abstract class PssRole_ extends SerializableReplicatableHibernateEntity_ {
    public static volatile SingularAttribute<PssRole, String> name;
    public static volatile SingularAttribute<PssRole, PssRole.PssRoleType> roleType;
    public static volatile SingularAttribute<PssRole, PssRole.PssRoleState> state;
    public static volatile ListAttribute<PssRole, DeviceProfile> defaultDeviceProfiles;
    public static volatile EntityType<PssRole> class_;

    /**
     * These names must equal the PssRole property names, so renaming a getter means changing them
     * too; unlike the typed fields, they can be used before the provider fills anything.
     */
    public static final String NAME = "name";
    public static final String ROLE_TYPE = "roleType";
    public static final String STATE = "state";
    public static final String DEFAULT_DEVICE_PROFILES = "defaultDeviceProfiles";
}
