/*
 * Typed attribute handles for OfficerPreferences in criteria queries. This metamodel extends no
 * base metamodel, so id and version are declared here directly.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

/**
 * JPA static metamodel for OfficerPreferences, filled by the provider at startup.
 */
@StaticMetamodel(OfficerPreferences.class)
public abstract class OfficerPreferences_ {
	public static volatile SingularAttribute<OfficerPreferences, Long> id;
	public static volatile SingularAttribute<OfficerPreferences, Long> version;
	/**
	 * The user association shares the id column, because the entity maps it with MapsId.
	 */
	public static volatile SingularAttribute<OfficerPreferences, PssUserOrGroup> user;
	public static volatile SingularAttribute<OfficerPreferences, Instant> editTimestamp;
	public static volatile EntityType<OfficerPreferences> class_;
}
