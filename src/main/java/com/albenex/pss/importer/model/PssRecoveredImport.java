/*
 * Records one recovered import as an entity keyed by a recovery id, with a required creation time,
 * an optional completion time and the filenames recovered so far. The filenames live in the nested
 * RecoveredResources holder, which RecoveredResourcesUserType maps as a single column value.
 * addResource and containsResource reach that holder through getResources. A new instance starts
 * with an empty holder, so files can be added before the first save.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class PssRecoveredImport extends SerializableHibernateEntity {
  private static final long serialVersionUID = -6421296210945446202L;
  
  public static class RecoveredResources implements Serializable {
    private static final long serialVersionUID = 882408064461011642L;

    /**
     * Public and mutable; add appends without checking for duplicates, and hashCode follows
     * List.hashCode, so it depends on the order of insertion.
     */
    public List<String> files = new ArrayList<>();
    
    public void add(String filename) {
      files.add(filename);
    }
    
    @Override
    public boolean equals(Object obj) {
      if(this == obj) return true;
      if(obj == null || getClass() != obj.getClass()) return false;
      RecoveredResources other = (RecoveredResources) obj;
      return ObjectUtil.areEqual(files, other.files);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(files);
    }
  }
  
  public static class RecoveredResourcesUserType extends JsonUserType<RecoveredResources> {
    public RecoveredResourcesUserType() {
      super(RecoveredResources.class);
    }
  }
  
  private String recoveryId;
  private Date createdTimestamp;
  private Date completedTimestamp;
  private RecoveredResources resources = new RecoveredResources();
  
  /**
   * No-arg constructor for the persistence provider; other code creates instances through the
   * two-argument constructor.
   */
  protected PssRecoveredImport() {}
  
  public PssRecoveredImport(String recoveryId, Date createdTimestamp) {
    this.recoveryId = recoveryId;
    this.createdTimestamp = createdTimestamp;
  }
  
  @JdbcTypeCode(2005) @NotNull
  public String getRecoveryId() {
    return recoveryId;
  }
  
  public void setRecoveryId(String recoveryId) {
    this.recoveryId = recoveryId;
  }
  
  @Temporal(TemporalType.TIMESTAMP) @NotNull
  public Date getCreatedTimestamp() {
    return createdTimestamp;
  }
  
  public void setCreatedTimestamp(Date createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }
  
  @Temporal(TemporalType.TIMESTAMP)
  public Date getCompletedTimestamp() {
    return completedTimestamp;
  }
  
  public void setCompletedTimestamp(Date completedTimestamp) {
    this.completedTimestamp = completedTimestamp;
  }
  
  @Type(RecoveredResourcesUserType.class) @NotNull
  public RecoveredResources getResources() {
    return resources;
  }
  
  public void setResources(RecoveredResources resources) {
    this.resources = resources;
  }
  
  @Transient
  public void addResource(String filename) {
    getResources().add(filename);
  }
  
  @Transient
  public boolean containsResource(String filename) {
    // Matches without regard to case, so "A.MP4" finds a stored "a.mp4"; addResource does no such
    // check, so adding both keeps two entries.
    return getResources().files.stream().anyMatch(f -> StringUtil.areEqualIgnoringCase(f, filename));
  }
}
