/*
 * A JPA static metamodel for CrsImportProgress that gives typed attribute handles and
 * attribute-name constants for building criteria queries. The persistence provider fills the
 * volatile static fields at startup, so they are null before that.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.importer.model.ImportProfile;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(CrsImportProgress.class)
public abstract class CrsImportProgress_ extends SerializableHibernateEntity_ {

  public static volatile SingularAttribute<CrsImportProgress, String> callId;
  public static volatile SingularAttribute<CrsImportProgress, ImportProfile> profile;
  public static volatile SingularAttribute<CrsImportProgress, Boolean> imported;
  public static volatile EntityType<CrsImportProgress> class_;
  public static volatile SingularAttribute<CrsImportProgress, Date> timestamp;

  /**
   * Each constant must match a persistent property name of CrsImportProgress, or string-based
   * queries will not find the attribute.
   */
  public static final String CALL_ID = "callId";
  public static final String PROFILE = "profile";
  public static final String IMPORTED = "imported";
  public static final String TIMESTAMP = "timestamp";
}
