/*
 * JPA static metamodel for Apn: the persistence provider fills the volatile attributes at startup
 * for typed criteria queries, and the string constants repeat the property names for code that
 * looks attributes up by name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Apn.class)
public abstract class Apn_ extends SerializableHibernateEntity_ {
    /**
     * mobileCountryCode and mobileNetworkCode together form the unique pair on the Apn table, so
     * both are needed to single out one row.
     */
    public static volatile SingularAttribute<Apn, String> mobileCountryCode;
    public static volatile SingularAttribute<Apn, String> mobileNetworkCode;
    public static volatile SingularAttribute<Apn, Integer> priority;
    public static volatile SingularAttribute<Apn, String> apn;
    public static volatile SingularAttribute<Apn, String> userName;
    public static volatile SingularAttribute<Apn, String> password;
    public static volatile EntityType<Apn> class_;

    public static final String MOBILE_COUNTRY_CODE = "mobileCountryCode";
    public static final String MOBILE_NETWORK_CODE = "mobileNetworkCode";
    public static final String PRIORITY = "priority";
    public static final String APN = "apn";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";
}
