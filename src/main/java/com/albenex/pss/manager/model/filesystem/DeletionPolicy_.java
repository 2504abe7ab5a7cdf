/*
 * Declares the JPA static metamodel for DeletionPolicy: typed attribute handles and matching
 * string constants for its footage, export, incident, bookmark and audit-log settings, so criteria
 * queries and other name-based lookups can refer to attributes without hand-typed strings. The
 * volatile static fields start as null and are filled in by the JPA provider when the persistence
 * unit starts, so reading them earlier yields null. The String constants are compile-time values
 * and can be used at any time.
 */
package com.albenex.pss.manager.model.filesystem;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DeletionPolicy.class)
public abstract class DeletionPolicy_ {

  /**
   * The value types are written as Boolean and Long because the SingularAttribute generic
   * parameters need reference types, even where the matching DeletionPolicy getter returns a
   * primitive.
   */
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteFootage;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> keepNonExportedFootage;

  public static volatile SingularAttribute<DeletionPolicy, Boolean> keepRecordingFootage;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepForSecsAfterRecord;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepForSecsAfterDownload;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepForSecsAfterRemovedFromIncident;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> forceDeleteFootage;
  public static volatile SingularAttribute<DeletionPolicy, Long> forceDeleteSecsAfterRecord;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepForSecsAfterDeleteRequested;

  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteExports;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepExportsForSecs;

  /**
   * DeletionPolicy has only a getter for this attribute, and it derives the value from the
   * incident configuration type rather than from a stored flag.
   */
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteIncidents;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> notifyWhenIncidentsNearDeletion;

  public static volatile SingularAttribute<DeletionPolicy, Boolean> enableBookmarkedDeletionPolicy;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteBookmarkedFootage;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepBookmarkedForSecsAfterRecord;

  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoDeleteAuditLogs;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepAuditLogsForSecs;
  public static volatile SingularAttribute<DeletionPolicy, Long> keepAuditLogsForAtLeastYears;
  public static volatile SingularAttribute<DeletionPolicy, Boolean> autoAnnualDeleteAuditLogs;

  /**
   * Typed as EmbeddableType, so the metamodel describes DeletionPolicy as an embeddable rather
   * than an entity. Like the attributes above, it is null until the provider fills it in.
   */
  public static volatile EmbeddableType<DeletionPolicy> class_;

  /**
   * Each constant holds exactly the name of the attribute field with the same meaning, so renaming
   * one of them means renaming its partner as well, or name-based lookups will stop resolving.
   */
  public static final String AUTO_DELETE_FOOTAGE = "autoDeleteFootage";
  public static final String KEEP_NON_EXPORTED_FOOTAGE = "keepNonExportedFootage";

  public static final String KEEP_RECORDING_FOOTAGE = "keepRecordingFootage";
  public static final String KEEP_FOR_SECS_AFTER_RECORD = "keepForSecsAfterRecord";
  public static final String KEEP_FOR_SECS_AFTER_DOWNLOAD = "keepForSecsAfterDownload";
  public static final String KEEP_FOR_SECS_AFTER_REMOVED_FROM_INCIDENT = "keepForSecsAfterRemovedFromIncident";
  public static final String KEEP_FOR_SECS_AFTER_DELETE_REQUESTED = "keepForSecsAfterDeleteRequested";
  public static final String FORCE_DELETE_FOOTAGE = "forceDeleteFootage";
  public static final String FORCE_DELETE_SECS_AFTER_RECORD = "forceDeleteSecsAfterRecord";

  public static final String AUTO_DELETE_EXPORTS = "autoDeleteExports";
  public static final String KEEP_EXPORTS_FOR_SECS = "keepExportsForSecs";

  public static final String AUTO_DELETE_INCIDENTS = "autoDeleteIncidents";
  public static final String NOTIFY_WHEN_INCIDENTS_NEAR_DELETION = "notifyWhenIncidentsNearDeletion";

  public static final String ENABLE_BOOKMARKED_DELETION_POLICY = "enableBookmarkedDeletionPolicy";
  public static final String AUTO_DELETE_BOOKMARKED_FOOTAGE = "autoDeleteBookmarkedFootage";
  public static final String KEEP_BOOKMARKED_FOR_SECS_AFTER_RECORD = "keepBookmarkedForSecsAfterRecord";

  public static final String AUTO_DELETE_AUDIT_LOGS = "autoDeleteAuditLogs";
  public static final String KEEP_AUDIT_LOGS_FOR_SECS = "keepAuditLogsForSecs";
  public static final String KEEP_AUDIT_LOGS_FOR_AT_LEAST_YEARS = "keepAuditLogsForAtLeastYears";
  public static final String AUTO_ANNUAL_DELETE_AUDIT_LOGS = "autoAnnualDeleteAuditLogs";

}
