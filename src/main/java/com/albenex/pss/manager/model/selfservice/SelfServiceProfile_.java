/*
 * Typed attribute handles for criteria queries over self-service profiles; the id comes from the
 * inherited base metamodel.
 */
package com.albenex.pss.manager.model.selfservice;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for SelfServiceProfile, filled by the provider at startup.
 */
@StaticMetamodel(SelfServiceProfile.class)
public abstract class SelfServiceProfile_ extends SerializableHibernateEntity_ {
	/**
	 * Holds the stored pattern text, a domain or a slash-led regular expression, not an address.
	 */
	public static volatile SingularAttribute<SelfServiceProfile, String> addressPattern;
	public static volatile SingularAttribute<SelfServiceProfile, PssUserOrGroup> group;
	public static volatile SingularAttribute<SelfServiceProfile, Boolean> enabledForSelfService;
	/**
	 * Lets queries order profiles by it, since the first match in that order wins.
	 */
	public static volatile SingularAttribute<SelfServiceProfile, Integer> orderIndex;
	public static volatile EntityType<SelfServiceProfile> class_;
}
