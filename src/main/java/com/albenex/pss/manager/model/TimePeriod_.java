package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for TimePeriod, filled by the provider at startup.
 */
@StaticMetamodel(TimePeriod.class)
public abstract class TimePeriod_ {
	public static volatile SingularAttribute<TimePeriod, TimePeriod.Period> period;
	public static volatile SingularAttribute<TimePeriod, Integer> quantity;
	public static volatile EmbeddableType<TimePeriod> class_;
}

