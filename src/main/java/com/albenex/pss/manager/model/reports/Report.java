package com.albenex.pss.manager.model.reports;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the report data that handlers build and write out as JSON or through templates: the
 * period the report covers (start inclusive, end exclusive) and the report job's version.
 */
public class Report implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Date startTime;
	protected Date endTime;
	protected Long version;

	protected Report() {
	}

	protected Report(Date startTime, Date endTime, Long version) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.version = version;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Long getVersion() {
		return version;
	}
}
