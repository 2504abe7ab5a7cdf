/*
 * Sort keys for review cycle listings: id, scheduled start, scheduled end.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

public enum RecordingReviewReportsCycleOrder {
  ID,

  SCHEDULED_START,

  SCHEDULED_END,
}
