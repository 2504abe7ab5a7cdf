/*
 * Typed handles for AuditUser's user type, user name, domain and domain user name, for use in
 * criteria queries. They stay null until the persistence unit starts, so static initialisers must
 * not read them.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for AuditUser, filled by the provider at startup.
 */
@StaticMetamodel(AuditUser.class)
public abstract class AuditUser_ extends SerializableHibernateEntity_ {
	/**
	 * Its values are AuditUser.UserType constants.
	 */
	public static volatile SingularAttribute<AuditUser, AuditUser.UserType> userType;
	public static volatile SingularAttribute<AuditUser, String> userName;
	public static volatile SingularAttribute<AuditUser, String> domain;
	public static volatile SingularAttribute<AuditUser, String> domainUserName;
	public static volatile EntityType<AuditUser> class_;
}

