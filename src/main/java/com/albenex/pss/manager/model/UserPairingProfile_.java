package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for UserPairingProfile, filled by the provider at startup. Names and types
 * follow UserPairingProfileDao (owner, pairing type and host MAC address).
 */
@StaticMetamodel(UserPairingProfile.class)
public abstract class UserPairingProfile_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<UserPairingProfile, PssUserOrGroup> user;
	public static volatile SingularAttribute<UserPairingProfile, UserPairingType> type;
	public static volatile SingularAttribute<UserPairingProfile, String> hostMacAddress;
	public static volatile SingularAttribute<UserPairingProfile, String> peripheralsConfigJson;
	public static volatile EntityType<UserPairingProfile> class_;
}

