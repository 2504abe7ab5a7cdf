package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.reports.devices.DevicePeriod;

import java.io.Serializable;
import java.util.Date;

/**
 * A copy of the parts of a device audit entry that a report shows: when, what, the text, and the
 * device operator (the entry's affected user), plus the device period the entry opened.
 */
public class AuditReportEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Date timestamp;
	private final AuditEntry.EventType eventType;
	private final String text;
	private final String deviceOperatorName;
	private final Long deviceOperatorId;
	private DevicePeriod period;

	public AuditReportEntry(AuditEntry entry) {
		this.timestamp = entry.getTimestamp();
		this.eventType = entry.getEventType();
		this.text = entry.getText();
		AuditUser operator = entry.getAffectedUser();
		this.deviceOperatorName = operator == null ? null : operator.getUserName();
		this.deviceOperatorId = operator == null ? null : operator.getId();
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public AuditEntry.EventType getEventType() {
		return eventType;
	}

	public String getText() {
		return text;
	}

	public String getDeviceOperatorName() {
		return deviceOperatorName;
	}

	public Long getDeviceOperatorId() {
		return deviceOperatorId;
	}

	public DevicePeriod getPeriod() {
		return period;
	}

	public void setPeriod(DevicePeriod period) {
		this.period = period;
	}
}
