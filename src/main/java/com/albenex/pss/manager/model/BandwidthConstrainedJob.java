/*
 * A job that supplies a DownloadBandwidthManager and the AuditLocation recorded for it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;

public interface BandwidthConstrainedJob {

  public DownloadBandwidthManager getBandwidthManager();

  public AuditLocation getAuditLocation();
}
