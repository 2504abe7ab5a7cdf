package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for AuditLogTranslation, filled by the provider at startup. AuditEntryDao
 * searches the translated text.
 */
@StaticMetamodel(AuditLogTranslation.class)
public abstract class AuditLogTranslation_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<AuditLogTranslation, String> languageLocaleCode;
	public static volatile SingularAttribute<AuditLogTranslation, String> text;
	public static volatile SingularAttribute<AuditLogTranslation, String> eventTypeMessage;
	public static volatile EntityType<AuditLogTranslation> class_;
}

