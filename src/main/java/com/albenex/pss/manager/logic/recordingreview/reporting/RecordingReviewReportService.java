/*
 * Declares one query returning review report DTOs, filtered by supervisor and operator IDs, a
 * timestamp range and an incomplete-review flag.
 */
package com.albenex.pss.manager.logic.recordingreview.reporting;

import com.albenex.pss.manager.webserver.api.dto.RecordingReviewReportAdto;

import java.util.Date;
import java.util.List;

public interface RecordingReviewReportService {
    List<RecordingReviewReportAdto> getReviewsForReports(Long supervisorId, Long operatorId, Date startTimestamp, Date endTimestamp, boolean returnIncompleteReviews);
}
