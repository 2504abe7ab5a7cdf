/*
 * Describes one review cycle of a review group against a goal, with its times and status. It also
 * carries target, completed, skipped and allocated counts, which are ints defaulting to 0.
 */
package com.albenex.pss.manager.webserver.api.dto.compliance;

import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;

import java.util.Date;

public class RecordingReviewReportGroupCycleAdto {
	public long id;
	public long reviewGroupId;
	public UserNameAdto reviewGroup;
	public long goalId;
	public String goalName;
	public Date startTime;
	public Date endTime;
	public Date createdTime;
	public CycleStatus status;
    public int target;
    public int completed;
    public int skipped;
    public int allocated;
}
