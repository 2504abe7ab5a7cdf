/*
 * Sort keys by id or by name for recording review report queries.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

public enum RecordingReviewReportsGroupOrder {
  ID,
  
  NAME,
;
}
