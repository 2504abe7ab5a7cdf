/*
 * A JPA entity that records, for each call ID and import profile, whether that call has been
 * imported and when the record was created. It is written through the getter-annotated properties,
 * and the index on callId supports lookups by call. The no-argument constructor is for JPA.
 * Application code uses the two-argument one, which stamps the current time.
 */
package com.albenex.pss.manager.logic.crs.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

@Entity
@Table(
  indexes = {
    @Index(name = "crs_import_progress_idx", columnList = "callId")
  }
)
public class CrsImportProgress extends SerializableHibernateEntity {

  private static final long serialVersionUID = -4750139649248669703L;

  private String callId;
  private ImportProfile profile;
  private boolean imported;
  private Date timestamp;

  /**
   * Required by JPA
   */
  public CrsImportProgress() {
  }

  // The timestamp is set to creation time, and imported keeps its default of false until
  // setImported is called.
  public CrsImportProgress(String callId, ImportProfile profile) {
    this.timestamp = DateUtil.getNow();
    this.callId = callId;
    this.profile = profile;
  }

  @NotNull
  @Column(length = 255)
  public String getCallId() {
    return callId;
  }

  public void setCallId(String callId) {
    this.callId = callId;
  }

  // The profile is loaded lazily, so reading it outside an open persistence session depends on how
  // the caller manages that session.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "profile_id")
  @NotNull
  public ImportProfile getProfile() {
    return profile;
  }

  public void setProfile(ImportProfile profile) {
    this.profile = profile;
  }

  @NotNull
  public boolean isImported() {
    return imported;
  }

  public void setImported(boolean imported) {
    this.imported = imported;
  }

  @NotNull
  public Date getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }
}
