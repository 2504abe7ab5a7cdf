/*
 * JPA static metamodel for LanguagePack, used to build type-safe Criteria queries. The provider
 * fills the volatile attribute fields when the persistence unit starts, so they are null before
 * that. The String constants give the same attribute names for string-based queries and can be
 * used at any time.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.AttachedFile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LanguagePack.class)
public abstract class LanguagePack_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<LanguagePack, String> localeCode;
    public static volatile SingularAttribute<LanguagePack, String> displayName;
    public static volatile SingularAttribute<LanguagePack, AttachedFile> helpFile;
    public static volatile EntityType<LanguagePack> class_;
    public static volatile SingularAttribute<LanguagePack, Boolean> enabled;
    public static volatile SingularAttribute<LanguagePack, byte[]> yaml;

    public static final String LOCALE_CODE = "localeCode";
    public static final String DISPLAY_NAME = "displayName";
    public static final String HELP_FILE = "helpFile";
    public static final String ENABLED = "enabled";
    public static final String YAML = "yaml";
}
