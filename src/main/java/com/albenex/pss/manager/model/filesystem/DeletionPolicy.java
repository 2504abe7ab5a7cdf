/*
 * Holds the retention and auto-deletion settings for footage, incidents, exports and audit logs as
 * four sub-policy objects, and presents them as one flat set of getters and setters that each
 * forward to the matching sub-policy. The four references are final, so after construction the
 * settings change only in place, through the forwarding setters or copyFrom. The nested user type
 * binds this class to the generic JsonUserType from the hibernate package. Equality and hashing
 * cover all four parts together, while the matches methods use PolicyMatcher to compare one area
 * at a time, and getSummary and summarizeDiff turn the settings into text.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.AuditLogDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.DeletionPolicyBuilder;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.ExportDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaDeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.PolicyMatcher;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * <p>Deletion policies for media files and related content.</p>
 *
 * <p>Split into sub-components for each type of content covered by a policy. See
 * {@link com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaDeletionPolicy} for footage
 * and {@link IncidentDeletionPolicy} for incidents. The {@link ExportDeletionPolicy} handles properties
 * specific to exported footage. There's also {@link AuditLogDeletionPolicy} that handles the deletion of audit log
 * events.</p>
 */
public class DeletionPolicy implements Serializable {

  /**
   * Changing this value makes instances serialized under the old value fail to deserialize with an
   * InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Passing DeletionPolicy.class to the superclass gives the generic JsonUserType its concrete
   * target type at runtime, which type erasure would otherwise hide. The public no-argument
   * constructor is what lets Hibernate instantiate the user type itself.
   */
  public static class DeletionPolicyUserType extends JsonUserType<DeletionPolicy> {
    public DeletionPolicyUserType() {
      super(DeletionPolicy.class);
    }
  }

  /**
   * Deletion policies for media footage.
   */
  private final MediaDeletionPolicy media;

  /**
   * <p>Deletion policies for incidents, similar in scope to {@link MediaDeletionPolicy}.
   */
  private final IncidentDeletionPolicy incident;

  /**
   * <p>Deletion policies for exports, similar in scope to {@link MediaDeletionPolicy}.
   */
  private final ExportDeletionPolicy export;

  /**
   * Handles auto-deletion of audit log events.
   */
  private final AuditLogDeletionPolicy audit;

  /**
   * Each call creates its own four sub-policies with their own defaults, so two
   * default-constructed policies never share state and a setter on one cannot change the other.
   */
  public DeletionPolicy() {
    media = new MediaDeletionPolicy();
    incident = new IncidentDeletionPolicy();
    export = new ExportDeletionPolicy();
    audit = new AuditLogDeletionPolicy();
  }

  /**
   * Stores the given references as they are, with no copy and no null check. A null argument only
   * fails later, with a NullPointerException in whichever forwarding method touches it. Passing
   * the same sub-policy to two DeletionPolicy instances makes them share it, so a setter on one
   * also changes the other.
   */
  public DeletionPolicy(
      MediaDeletionPolicy media,
      IncidentDeletionPolicy incident,
      ExportDeletionPolicy export,
      AuditLogDeletionPolicy audit
  ) {
    this.media = media;
    this.incident = incident;
    this.export = export;
    this.audit = audit;
  }

  /**
   * Copies values into the existing sub-policies instead of replacing the references, so code
   * already holding this instance sees the new settings. The argument must be non-null, because
   * its fields are read directly.
   */
  public void copyFrom(DeletionPolicy policy) {
    media.copyFrom(policy.media);
    incident.copyFrom(policy.incident);
    audit.copyFrom(policy.audit);
    export.copyFrom(policy.export);
  }

  /**
   * Read-only: there is no matching setter, because the value is derived by the media sub-policy
   * from its own settings.
   */
  public boolean getAutoDeleteFootage() {
    return media.isAutoDeleteConfigured();
  }

  public boolean getAutoDeleteRecordingDate() {
    return media.isAutoDeleteRecordingDate();
  }

  public void setAutoDeleteRecordingDate(boolean autoDeleteRecordingDate) {
    media.setAutoDeleteRecordingDate(autoDeleteRecordingDate);
  }

  public boolean getAutoDeleteOffloadDate() {
    return media.isAutoDeleteOffloadDate();
  }

  public void setAutoDeleteOffloadDate(boolean autoDeleteOffloadDate) {
    media.setAutoDeleteOffloadDate(autoDeleteOffloadDate);
  }

  public boolean getAutoDeleteFootageRemovedFromIncident() {
    return media.isProtectFootageRemovedFromIncident();
  }

  public void setProtectFootageAfterRemovedFromIncident(boolean autoDeleteFootageRemovedFromIncident) {
    media.setProtectFootageRemovedFromIncident(autoDeleteFootageRemovedFromIncident);
  }

  public boolean getWhetherToProtectFootageAfterDeletionRequest() {
    return media.isFootageProtectedAfterDeleteRequested();
  }

  public void setWhetherToProtectFootageAfterDeletionRequest(boolean protect) {
    media.setWhetherToProtectFootageAfterDeletionRequest(protect);
  }

  public long getKeepForSecsAfterRecord() {
    return media.getKeepForSecsAfterRecord();
  }

  public void setKeepForSecsAfterRecord(long keepForSecsAfterRecord) {
    media.setKeepForSecsAfterRecord(keepForSecsAfterRecord);
  }

  public long getKeepForSecsAfterDownload() {
    return media.getKeepForSecsAfterDownload();
  }

  public void setKeepForSecsAfterDownload(long keepForSecsAfterDownload) {
    media.setKeepForSecsAfterDownload(keepForSecsAfterDownload);
  }

  public long getKeepForSecsAfterRemovedFromIncident() {
    return media.getKeepForSecsAfterRemovedFromIncident();
  }

  public void setKeepForSecsAfterRemovedFromIncident(long keepForSecsAfterRemovedFromIncident) {
    media.setKeepForSecsAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident);
  }

  public boolean getForceDeleteFootage() {
    return media.isForceDeleteFootage();
  }

  public void setForceDeleteFootage(boolean forceDeleteFootage) {
    media.setForceDeleteFootage(forceDeleteFootage);
  }

  public long getForceDeleteSecsAfterRecord() {
    return media.getForceDeleteSecsAfterRecord();
  }

  public void setForceDeleteSecsAfterRecord(long forceDeleteSecsAfterRecord) {
    media.setForceDeleteSecsAfterRecord(forceDeleteSecsAfterRecord);
  }

  public long getKeepForSecsAfterDeleteRequested() {
    return media.getKeepForSecsAfterDeleteRequested();
  }

  public void setKeepForSecsAfterDeleteRequested(long keepForSecsAfterDeleteRequested) {
    media.setKeepForSecsAfterDeleteRequested(keepForSecsAfterDeleteRequested);
  }

  public boolean getAutoDeleteExports() {
    return export.isAutoDeleteExports();
  }

  public void setAutoDeleteExports(boolean autoDeleteExports) {
    export.setAutoDeleteExports(autoDeleteExports);
  }

  public long getKeepExportsForSecs() {
    return export.getKeepExportsForSecs();
  }

  public void setKeepExportsForSecs(long keepExportsForSecs) {
    export.setKeepExportsForSecs(keepExportsForSecs);
  }

  public boolean getKeepNonExportedFootage() {
    return media.isKeepNonExportedFootage();
  }

  public void setKeepNonExportedFootage(boolean keepNonExportedFootage) {
    media.setKeepNonExportedFootage(keepNonExportedFootage);
  }

  public boolean getKeepRecordingFootage() {
    return media.isKeepRecordingFootage();
  }

  public void setKeepRecordingFootage(boolean keepRecordingFootage) {
    media.setKeepRecordingFootage(keepRecordingFootage);
  }

  /**
   * The configuration type drives getAutoDeleteIncidents and
   * getIncidentRetentionDefinedByAutoDeleteField below, so setting it changes what both of them
   * report.
   */
  public IncidentDeletionPolicy.ConfigurationType getIncidentRetentionConfigurationType() {
    return incident.getConfigurationType();
  }

  public String getSelectedIncidentCategory() {
    return incident.getSelectedCategoryForProtection();
  }

  public void setSelectedIncidentCategory(String selected) {
    incident.setSelectedCategoryForProtection(selected);
  }

  public void setIncidentRetentionConfigurationType(IncidentDeletionPolicy.ConfigurationType newType) {
    incident.setConfigurationType(newType);
  }

  public Duration getIncidentRetentionLongPeriod() {
    return incident.getIncidentRetentionLongPeriod();
  }

  public void setIncidentRetentionLongPeriod(Duration incidentRetentionLongPeriod) {
    incident.setIncidentRetentionLongPeriod(incidentRetentionLongPeriod);
  }

  public LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> getIncidentCategorySpecificDeletionPolicies() {
    return incident.getIncidentCategorySpecificDeletionProtections();
  }

  /**
   * Looks up the selected category in the category-specific map and never returns null. If there
   * is no entry, for example when the selected category is "Traffic" and the map has no "Traffic"
   * key, it returns a new empty HashMap. That map is not attached to the policy, so anything put
   * into it is lost.
   */
  public Map<String, IncidentDeleteRestriction> getIncidentDeletionPolicyForSelectedCategory() {
    String selected = incident.getSelectedCategoryForProtection();
    return Optional.ofNullable(
        incident.getIncidentCategorySpecificDeletionProtections().get(selected)).orElse(new HashMap<>());
  }

  /**
   * Unlike the method above, this returns null when the selected category has no default entry.
   * Callers must check for that before using the result.
   */
  public IncidentDeleteRestriction getDefaultIncidentDeletionPolicyForSelectedCategory() {
    String selected = incident.getSelectedCategoryForProtection();
    return incident.getIncidentCategoryDefaultDeletionProtections().get(selected);
  }


  /**
   * Replaces the whole map in the incident sub-policy. The caller's map object is handed on, so
   * later changes the caller makes to it may show up in this policy.
   */
  public void setIncidentCategorySpecificDeletionPolicies(
      LinkedHashMap<String, Map<String, IncidentDeleteRestriction>> newValue)
  {
    incident.setIncidentCategorySpecificDeletionProtections(newValue);
  }

  public Map<String, IncidentDeleteRestriction> getIncidentCategoryDefaultDeletionPolicies() {
    return incident.getIncidentCategoryDefaultDeletionProtections();
  }

  public void setIncidentCategoryDefaultDeletionPolicies(Map<String, IncidentDeleteRestriction> newValue) {
    incident.setIncidentCategoryDefaultDeletionProtections(newValue);
  }

  public IncidentDeleteRestriction getIncidentRetentionPeriod() {
    return incident.getIncidentRetentionPeriod();
  }

  public void setIncidentRetentionPeriod(IncidentDeleteRestriction newPeriod) {
    incident.setIncidentRetentionPeriod(newPeriod);
  }

  /**
   * True unless incidents are never deleted automatically.
   */
  public boolean getAutoDeleteIncidents() {
    // Compares by identity against never_delete, so any other value, including a null
    // configuration type, counts as auto-deleting.
    return incident.getConfigurationType() != IncidentDeletionPolicy.ConfigurationType.never_delete;
  }

  public boolean getIncidentRetentionDefinedByAutoDeleteField() {
    // Calls equals on the configuration type itself, so a null configuration type throws a
    // NullPointerException here instead of returning false.
    return incident.getConfigurationType().equals(IncidentDeletionPolicy.ConfigurationType.advanced_config);
  }

  public boolean getNotifyWhenIncidentsNearDeletion() {
    // Reads the sub-policy's field directly instead of through a getter. That only compiles while
    // the field stays public, since IncidentDeletionPolicy lives in another package.
    return incident.notifyWhenIncidentsNearDeletion;
  }

  public void setNotifyWhenIncidentsNearDeletion(boolean notifyWhenIncidentsNearDeletion) {
    incident.setNotifyWhenIncidentsNearDeletion(notifyWhenIncidentsNearDeletion);
  }

  public long getKeepBookmarkedForSecsAfterRecord() {
    return media.getKeepBookmarkedForSecsAfterRecord();
  }

  public void setKeepBookmarkedForSecsAfterRecord(long keepBookmarkedForSecsAfterRecord) {
    media.setKeepBookmarkedForSecsAfterRecord(keepBookmarkedForSecsAfterRecord);
  }

  public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> getMediaCategorySpecificDeletionPolicies() {
    return media.getMediaCategorySpecificDeletionPolicies();
  }

  public void setMediaCategorySpecificDeletionPolicies(
      LinkedHashMap<String, Map<String, MediaCategoryRestriction>> newValue)
  {
    media.setMediaCategorySpecificDeletionPolicies(newValue);
  }

  public Map<String, MediaCategoryRestriction> getMediaCategoryDefaultDeletionPolicies() {
    return media.getMediaCategoryDefaultDeletionPolicies();
  }

  public void setMediaCategoryDefaultDeletionPolicies(Map<String, MediaCategoryRestriction> newValue) {
    media.setMediaCategoryDefaultDeletionPolicies(newValue);
  }

  public boolean getAutoDeleteBookmarkedFootage() {
    return media.isAutoDeleteBookmarkedFootage();
  }

  public void setAutoDeleteBookmarkedFootage(boolean autoDeleteBookmarkedFootage) {
    media.setAutoDeleteBookmarkedFootage(autoDeleteBookmarkedFootage);
  }

  public boolean getEnableBookmarkedDeletionPolicy() {
    return media.isEnableBookmarkedFootage();
  }

  public void setEnableBookmarkedDeletionPolicy(boolean enableBookmarkedDeletionPolicy) {
    media.setEnableBookmarkedFootage(enableBookmarkedDeletionPolicy);
  }

  public boolean getAutoDeleteAuditLogs() {
    return audit.isAutoDeleteAuditLogs();
  }

  public void setAutoDeleteAuditLogs(boolean autoDeleteAuditLogs) {
    audit.setAutoDeleteAuditLogs(autoDeleteAuditLogs);
  }

  public long getKeepAuditLogsForSecs() {
    return audit.getKeepAuditLogsForSecs();
  }

  public void setKeepAuditLogsForSecs(long keepAuditLogsForSecs) {
    audit.setKeepAuditLogsForSecs(keepAuditLogsForSecs);
  }

  public int getKeepAuditLogsForAtLeastYears() {
    return audit.getKeepAuditLogsForAtLeastYears();
  }

  public void setKeepAuditLogsForAtLeastYears(int keepAuditLogsForAtLeastYears) {
    audit.setKeepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears);
  }

  public boolean getAutoAnnualDeleteAuditLogs() {
    return audit.isAutoAnnualDeleteAuditLogs();
  }

  public void setAutoAnnualDeleteAuditLogs(boolean autoAnnualDeleteAuditLogs) {
    audit.setAutoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs);
  }

  public boolean isMediaUsingCategoryProtectionAutoDeletion() {
    return media.isProtectByCategory();
  }


  public void setMediaUsingCategoryBasedAutoDeletion(boolean on) {
    media.setProtectByCategory(on);
  }

  public String getSelectedMediaCategory() {
    return media.getSelectedCategory();
  }


  public void setSelectedMediaCategory(String selected) {
    media.setSelectedCategory(selected);
  }

  /**
   * Each matches method builds a new PolicyMatcher around this policy and compares only one
   * content area with the other policy. Two policies can therefore match on footage while
   * differing elsewhere, and so not be equal.
   */
  public boolean matchesFootagePolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesFootagePolicy(other);
  }

  public boolean matchesExportsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesExportsPolicy(other);
  }

  public boolean matchesIncidentsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesIncidentsPolicy(other);
  }

  public boolean matchesAuditLogsPolicy(DeletionPolicy other) {
    return PolicyMatcher.matcherFor(this).matchesAuditLogsPolicy(other);
  }

  /**
   * Joins the four sub-policy summaries with "\n" in the order media, incident, export, audit.
   * Each part is therefore at least one line, even when a sub-policy's summary is empty.
   */
  public String getSummary() {
    return String.join("\n", media.getSummary(), incident.getSummary(), export.getSummary(), audit.getSummary());
  }

  /**
   * The template uses %n, which formats to the platform line separator, while getSummary joins
   * with "\n". On a platform whose separator is "\r\n" the result mixes both separators. For
   * summaries "A" and "B" on such a platform, the output is "Deletion policies changed from
   * [A]\r\nto\r\n[B]".
   */
  public static String summarizeDiff(DeletionPolicy current, DeletionPolicy updated) {
    return "Deletion policies changed from [%s]%nto%n[%s]".formatted(current.getSummary(), updated.getSummary());
  }

  /**
   * Copying is left to ObjectUtil.serialisedCopy, so the copy follows whatever that helper does
   * with each sub-policy, and it relies on this class being Serializable.
   */
  public DeletionPolicy clonePolicy() {
    return ObjectUtil.serialisedCopy(this);
  }

  /**
   * Pattern-matching instanceof returns false for null and accepts subclasses. Two policies are
   * equal when all four sub-policies are equal by their own equals.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;

    if (o instanceof DeletionPolicy that) {
      return Objects.equals(media, that.media)
            && Objects.equals(export, that.export)
            && Objects.equals(incident, that.incident)
            && Objects.equals(audit, that.audit);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, which keeps the two consistent. The sub-policies can be
    // changed through the setters, so changing a policy after adding it to a hash-based collection
    // changes its hash and can make it impossible to find.
    return Objects.hash(media, export, incident, audit);
  }

  @Override
  public String toString() {
    // Each section's text comes from the sub-policy's own toString, placed under a banner line in
    // the order media, incident, export, audit. Note that this order differs from the media,
    // incident, export, audit order used by equals.
    return ("DeletionPolicy{\n" +
        "\"========media========\n" +
        "%s\n\n" +
        "========incident========\n" +
        "%s\n\n" +
        "========export========\n" +
        "%s\n\n" +
        "========audit========\n" +
        "%s\n" +
        "}").formatted(media, incident, export, audit);
  }

  /**
   * Returns a new builder on each call, so builders are never shared between callers.
   */
  public static DeletionPolicyBuilder builder() {
    return new DeletionPolicyBuilder();
  }

}
