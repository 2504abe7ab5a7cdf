/*
 * A mutable filter for VdsSiteExport objects whose setters return this, so criteria can be chained
 * before calling matches. matches rejects an export as soon as one enabled criterion fails. It
 * checks completion state, failure state, site id, whether the site is enabled, and the minimum
 * completion time. A null or false criterion imposes no restriction. By default, completed and
 * cancelled exports are excluded and failed ones are kept.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.util.DateUtil;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

public class VdsSiteExportFilter {

  /**
   * CANCELLED is grouped with COMPLETE, so setIncludeCompleted also decides whether cancelled
   * exports pass.
   */
  private static EnumSet<VdsSiteExport.VdsSiteExportState> COMPLETE_STATES =
      EnumSet.of(VdsSiteExport.VdsSiteExportState.COMPLETE, VdsSiteExport.VdsSiteExportState.CANCELLED);
  private static EnumSet<VdsSiteExport.VdsSiteExportState> FAILED_STATES =
      EnumSet.of(VdsSiteExport.VdsSiteExportState.FAILED);

  /**
   * Default: completed and cancelled exports are filtered out unless this is switched on.
   */
  private boolean includeCompleted = false;
  private boolean includeFailed = true;
  private Date minCompleteTime = null;
  private Long siteid = null;
  private ExportProfileType exportProfileType = null;
  private Set<Long> videoFileIds = null;
  private boolean includeOnlyEnabledSites;

  public Long getSiteId() {
    return siteid;
  }

  public VdsSiteExportFilter setSiteId(Long siteid) {
    this.siteid = siteid;
    return this;
  }

  public boolean includeCompleted() {
    return includeCompleted;
  }

  public VdsSiteExportFilter setIncludeCompleted(boolean include) {
    this.includeCompleted = include;
    return this;
  }

  public boolean includeFailed() {
    return includeFailed;
  }

  public VdsSiteExportFilter setIncludeFailed(boolean include) {
    this.includeFailed = include;
    return this;
  }

  public Date getMinCompleteTime() {
    return minCompleteTime;
  }

  public VdsSiteExportFilter setMinCompleteTime(Date minCompleteTime) {
    this.minCompleteTime = minCompleteTime;
    return this;
  }

  public ExportProfileType getExportProfileType() {
    return exportProfileType;
  }

  public VdsSiteExportFilter setExportProfileType(ExportProfileType profileType) {
    this.exportProfileType = profileType;
    return this;
  }

  public Set<Long> getVideoFileIds() {
    return videoFileIds;
  }

  public VdsSiteExportFilter setVideoFileIds(Set<Long> videoIds) {
    this.videoFileIds = videoIds;
    return this;
  }
  
  public boolean includeOnlyEnabledSites() {
    return includeOnlyEnabledSites;
  }
  
  public VdsSiteExportFilter setIncludeOnlyEnabledSites(boolean includeOnlyEnabledSites) {
    this.includeOnlyEnabledSites = includeOnlyEnabledSites;
    return this;
  }
  
  /**
   * For example, with the defaults, a FAILED export passes while a CANCELLED one is rejected by
   * the first check.
   */
  public boolean matches(VdsSiteExport export) {

    if (!includeCompleted && isComplete(export)) {
      return false;
    }

    if (!includeFailed && isFailed(export)) {
      return false;
    }

    // Exports without a site do not match when a site id is set.
    if (siteid != null && (export.getSite() == null || !siteid.equals(export.getSite().getId()))) {
      return false;
    }
    
    // An export with no site passes this check, even when only enabled sites are requested.
    if (includeOnlyEnabledSites && export.getSite() != null && !export.getSite().isEnabled()) {
      return false;
    }

    // An export with no completion timestamp is never rejected by the time criterion.
    if (minCompleteTime != null && export.getCompletionTimeStamp() != null
        && DateUtil.isAfter(minCompleteTime, export.getCompletionTimeStamp())) {
      // completed before the minimum completion time
      return false;
    }

    return true;
  }

  private boolean isComplete(VdsSiteExport export) {
    return COMPLETE_STATES.contains(export.getState());
  }

  private boolean isFailed(VdsSiteExport export) {
    return FAILED_STATES.contains(export.getState());
  }
}
