/*
 * Lists the two states a recording review can have: PENDING or COMPLETE.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum RecordingReviewState {
    PENDING,
    COMPLETE
}
