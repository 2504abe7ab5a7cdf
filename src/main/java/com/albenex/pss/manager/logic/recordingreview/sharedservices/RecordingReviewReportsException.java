/*
 * Checked exception thrown by review report service operations, carrying only a message.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

public class RecordingReviewReportsException extends Exception {

  private static final long serialVersionUID = 5190160660384483028L;

  public RecordingReviewReportsException(String message) {
    super(message);
  }
}
