/*
 * Start time, end time and status of one recording review cycle.
 */
package com.albenex.pss.manager.webserver.api.dto.compliance;

import com.albenex.pss.manager.model.recordingreview.CycleStatus;

import java.util.Date;

public class RecordingReviewReportCycleAdto {
	public long id;
	public Date startTime;
	public Date endTime;
    public CycleStatus status;
}
