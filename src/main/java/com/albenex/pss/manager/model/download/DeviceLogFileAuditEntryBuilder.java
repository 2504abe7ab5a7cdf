package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;

/**
 * Collects what one line of a device event log says before it becomes an audit entry.
 *
 * <p>The device log parser creates one builder per line, picks an event type and the optional
 * details, and then asks {@link #isToBeLogged()} whether an entry is wanted at all. A line is
 * logged only if an event type was chosen and the line was not suppressed. The user of the entry
 * is chosen by the parser, which passes it in through the session given to
 * {@link #formEvent(AuditSession)}.
 */
public class DeviceLogFileAuditEntryBuilder {

	private final Device device;
	private final Date timestamp;
	private final String detail;

	private EventType eventType;
	private String videoFileUrn;
	private Digest digest;
	private boolean operatorEvent;
	private boolean includeAffectedOperator;
	private boolean suppressed;
	private PssUserOrGroup eventOperator;
	private AuditUser affectedUser;

	private DeviceLogFileAuditEntryBuilder(Device device, Date timestamp, String detail) {
		this.device = device;
		this.timestamp = timestamp;
		this.detail = detail;
	}

	/** Starts a builder for one log line of the given device; detail is the text of the line. */
	public static DeviceLogFileAuditEntryBuilder entryWith(Device device, Date timestamp, String detail) {
		return new DeviceLogFileAuditEntryBuilder(device, timestamp, detail);
	}

	/** Sets the event type. Later calls replace earlier ones. */
	public DeviceLogFileAuditEntryBuilder withEventType(EventType eventType) {
		this.eventType = eventType;
		return this;
	}

	/**
	 * Names the device file that the line is about. The file is recorded as the URN that the
	 * downloaded video file will have, so the entry links to it once it is stored. A null name
	 * leaves the entry without a file.
	 */
	public DeviceLogFileAuditEntryBuilder withLogVideoFile(String deviceFileName) {
		if (deviceFileName == null || device == null) {
			this.videoFileUrn = null;
		} else {
			this.videoFileUrn = VideoFile.generateUrn(device, DownloadFileName.fromDeviceFileName(deviceFileName));
		}
		return this;
	}

	/** Records a digest of the file the line is about; null records none. */
	public DeviceLogFileAuditEntryBuilder withDigest(Digest digest) {
		this.digest = digest;
		return this;
	}

	/** Marks the line as an action of the operator who has the device at that time. */
	public DeviceLogFileAuditEntryBuilder isToBeAnOperatorEvent() {
		this.operatorEvent = true;
		return this;
	}

	/** Asks for the current operator to be recorded as the affected user of the entry. */
	public DeviceLogFileAuditEntryBuilder willIncludeAffectedOperator() {
		this.includeAffectedOperator = true;
		return this;
	}

	/** Stops the line from being logged, whatever else is set. */
	public DeviceLogFileAuditEntryBuilder suppressEvent() {
		this.suppressed = true;
		return this;
	}

	/** Names a user the event belongs to when it is not taken from the current operator. */
	public DeviceLogFileAuditEntryBuilder withEventOperator(PssUserOrGroup operator) {
		this.eventOperator = operator;
		return this;
	}

	public DeviceLogFileAuditEntryBuilder withAffectedUser(AuditUser affectedUser) {
		this.affectedUser = affectedUser;
		return this;
	}

	public boolean isOperatorEvent() {
		return operatorEvent;
	}

	public boolean shouldIncludeAffectedUser() {
		return includeAffectedOperator;
	}

	public PssUserOrGroup getEventOperator() {
		return eventOperator;
	}

	public EventType getEventType() {
		return eventType;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getDetail() {
		return detail;
	}

	/** True when an event type was chosen and the line was not suppressed. */
	public boolean isToBeLogged() {
		return !suppressed && eventType != null;
	}

	/** Builds the audit entry; the session supplies the user and client of the entry. */
	public AuditEntry formEvent(AuditSession session) {
		AuditEntry entry = new AuditEntry(timestamp, eventType, session, detail == null ? "" : detail);
		entry.setAffectedDevice(device);
		if (videoFileUrn != null)
			entry.setAffectedVideoFileUrn(videoFileUrn);
		if (affectedUser != null)
			entry.setAffectedUser(affectedUser);
		if (digest != null) {
			entry.setDigestType(digest.type);
			entry.setDigestBytes(digest.digest);
		}
		return entry;
	}
}
