/*
 * The only sort key, id, accepted by the review listing methods.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

public enum RecordingReviewReportsReviewOrder {
  ID,
  ;
}
