/*
 * One recording review row in a compliance report: recording, operator, reviewer, status, last
 * change time and the custom-field results.
 */
package com.albenex.pss.manager.webserver.api.dto.compliance;

import com.albenex.pss.manager.model.recordingreview.ReviewStatus;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RecordingReportReviewAdto {
    public long id;
    public UUID recordingId;
    public String operatorName;
    public Date lastModifiedTimestamp;
    public String reviewerName;
    public ReviewStatus status;
    public List<CustomFieldAdto> results;
}
