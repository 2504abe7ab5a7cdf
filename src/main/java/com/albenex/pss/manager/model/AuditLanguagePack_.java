/*
 * JPA static metamodel for AuditLanguagePack: the persistence provider fills volatile attributes
 * for its language pack link, its yaml content as bytes and its enabled flag.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.hibernate.LanguagePack;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuditLanguagePack.class)
public class AuditLanguagePack_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<AuditLanguagePack, LanguagePack> languagePack;
    public static volatile SingularAttribute<AuditLanguagePack, byte[]> yaml;
    public static volatile SingularAttribute<AuditLanguagePack, Boolean> enabled;
}
