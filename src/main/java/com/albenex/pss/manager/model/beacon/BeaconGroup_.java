/*
 * JPA static metamodel for BeaconGroup. The persistence provider fills the volatile attribute
 * fields at startup, and the string constants give the same attribute names for string-based
 * criteria.
 */
package com.albenex.pss.manager.model.beacon;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BeaconGroup.class)
public abstract class BeaconGroup_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<BeaconGroup, String> name;
	public static volatile SingularAttribute<BeaconGroup, String> beaconsJson;

	public static final String NAME = "name";
	public static final String BEACONS_JSON = "beaconsJson";
}
