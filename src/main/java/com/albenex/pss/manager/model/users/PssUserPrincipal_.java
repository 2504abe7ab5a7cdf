/*
 * Typed handles for criteria queries on the user-principal link, exposing each side both as its
 * raw id and as the joined PssUserOrGroup.
 */
package com.albenex.pss.manager.model.users;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for PssUserPrincipal, filled by the provider at startup.
 */
@StaticMetamodel(PssUserPrincipal.class)
public abstract class PssUserPrincipal_ {
	/**
	 * These id attributes mirror the fields of PssUserPrincipalId, the composite key.
	 */
	public static volatile SingularAttribute<PssUserPrincipal, Long> userId;
	public static volatile SingularAttribute<PssUserPrincipal, Long> principalId;
	public static volatile SingularAttribute<PssUserPrincipal, PssUserOrGroup> user;
	public static volatile SingularAttribute<PssUserPrincipal, PssUserOrGroup> principal;
	public static volatile EntityType<PssUserPrincipal> class_;
}

