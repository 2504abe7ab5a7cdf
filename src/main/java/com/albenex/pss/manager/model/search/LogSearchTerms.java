package com.albenex.pss.manager.model.search;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.ui.search.SearchLogDialog.DateRange;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The terms of a search of the audit log in the desktop audit log viewer.
 *
 * <p>A search can be fixed to one device, video file, incident or export job when the viewer is
 * opened from that object. Fixed terms cannot be changed in the search dialog and survive
 * {@link #clear()}; every other term is chosen by the user.
 *
 * <p>For a range of the last few days, the start date is worked out again each time the search
 * runs ({@link #startDate()}), so a viewer left open keeps showing the last days.
 */
public class LogSearchTerms implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DateRange initialDateRange;
	private DateRange dateRange;
	private Date startDate;
	private Date endDate;

	private DeviceShim device;
	private final boolean deviceFixed;
	private String videoFileUrn;
	private final boolean videoFileFixed;
	private IncidentReference incidentReference;
	private final boolean incidentFixed;
	private Basestation exportBasestation;
	private String exportSignature;
	private final boolean exportFixed;

	private AuditEntry.EventType eventType;
	private AuditFilterUser auditableUserShim;
	private String signatureOrUserText;
	private String messageText;

	private LogSearchTerms(DateRange dateRange, DeviceShim device, String videoFileUrn,
			IncidentReference incidentReference, Basestation exportBasestation, String exportSignature) {
		this.initialDateRange = dateRange;
		this.dateRange = dateRange;
		this.device = device;
		this.deviceFixed = device != null;
		this.videoFileUrn = videoFileUrn;
		this.videoFileFixed = videoFileUrn != null;
		this.incidentReference = incidentReference;
		this.incidentFixed = incidentReference != null;
		this.exportBasestation = exportBasestation;
		this.exportSignature = exportSignature;
		this.exportFixed = exportSignature != null;
	}

	/** Entries of the last 7 days, with nothing fixed. */
	public static LogSearchTerms forLastWeek() {
		return new LogSearchTerms(DateRange.LAST_7_DAYS, null, null, null, null, null);
	}

	/** Every entry about one video file, given by its URN. */
	public static LogSearchTerms forVideoFile(String videoFileUrn) {
		return new LogSearchTerms(DateRange.ANY_TIME, null, videoFileUrn, null, null, null);
	}

	/** Every entry about one export job, given by its basestation and signature. */
	public static LogSearchTerms forExport(Basestation basestation, String signature) {
		return new LogSearchTerms(DateRange.ANY_TIME, null, null, null, basestation, signature);
	}

	/** Every entry about one device. */
	public static LogSearchTerms forDevice(DeviceShim device) {
		return new LogSearchTerms(DateRange.ANY_TIME, device, null, null, null, null);
	}

	/** Every entry about one incident. */
	public static LogSearchTerms forIncident(IncidentReference incidentReference) {
		return new LogSearchTerms(DateRange.ANY_TIME, null, null, incidentReference, null, null);
	}

	/** Resets every term that is not fixed, and the date range to the one the terms began with. */
	public void clear() {
		dateRange = initialDateRange;
		startDate = null;
		endDate = null;
		if (!deviceFixed)
			device = null;
		eventType = null;
		auditableUserShim = null;
		signatureOrUserText = null;
		messageText = null;
	}

	/** A title for a viewer of these terms, naming the fixed object if there is one. */
	public String getFixSearchDescription() {
		if (deviceFixed)
			return "Audit Log for device " + device.getDisplayId();
		if (videoFileFixed)
			return "Audit Log for video file " + videoFileUrn;
		if (incidentFixed)
			return "Audit Log for incident " + incidentReference.signature;
		if (exportFixed)
			return "Audit Log for export job " + exportSignature;
		return "Audit Log";
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange == null ? DateRange.ANY_TIME : dateRange;
	}

	/**
	 * The start of the search as it should run now: for a range of the last few days, the start
	 * of the day that many days ago; otherwise the stored start date.
	 */
	public Date startDate() {
		if (dateRange != null && dateRange.hasDays()) {
			return DateUtil.startOfDay(DateUtil.nDaysBefore(new Date(), dateRange.getDays(),
					TimeZone.getDefault(), Locale.getDefault()));
		}
		return startDate;
	}

	/** The stored start date, null for an open start. */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public boolean hasStartDate() {
		return startDate != null;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean hasEndDate() {
		return endDate != null;
	}

	public DeviceShim getDevice() {
		return device;
	}

	/** Ignored when the device is fixed. */
	public void setDevice(DeviceShim device) {
		if (!deviceFixed)
			this.device = device;
	}

	public boolean hasDevice() {
		return device != null;
	}

	public boolean isDeviceFixed() {
		return deviceFixed;
	}

	public String getVideoFileUrn() {
		return videoFileUrn;
	}

	public boolean hasVideoFileUrn() {
		return videoFileUrn != null;
	}

	public boolean isVideoFileFixed() {
		return videoFileFixed;
	}

	public IncidentReference getIncidentReference() {
		return incidentReference;
	}

	public boolean hasIncidentReference() {
		return incidentReference != null;
	}

	public boolean isIncidentFixed() {
		return incidentFixed;
	}

	public Basestation getExportBasestation() {
		return exportBasestation;
	}

	public String getExportSignature() {
		return exportSignature;
	}

	public boolean hasExportSignature() {
		return exportSignature != null;
	}

	public boolean isExportFixed() {
		return exportFixed;
	}

	public AuditEntry.EventType getEventType() {
		return eventType;
	}

	public void setEventType(AuditEntry.EventType eventType) {
		this.eventType = eventType;
	}

	public boolean hasEventType() {
		return eventType != null;
	}

	public AuditFilterUser getAuditableUserShim() {
		return auditableUserShim;
	}

	public void setAuditableUserShim(AuditFilterUser auditableUserShim) {
		this.auditableUserShim = auditableUserShim;
	}

	public boolean hasAuditableUserShim() {
		return auditableUserShim != null;
	}

	public String getSignatureOrUserText() {
		return signatureOrUserText;
	}

	/** Blank text is stored as none. */
	public void setSignatureOrUserText(String signatureOrUserText) {
		this.signatureOrUserText = StringUtil.trimToNull(signatureOrUserText);
	}

	public boolean hasSignatureOrUserText() {
		return signatureOrUserText != null;
	}

	public String getMessageText() {
		return messageText;
	}

	/** Blank text is stored as none. */
	public void setMessageText(String messageText) {
		this.messageText = StringUtil.trimToNull(messageText);
	}

	public boolean hasMessageText() {
		return messageText != null;
	}

	/**
	 * The message text as the server's "like" filter takes it: the user's text, which the server
	 * turns into a pattern, or null for no filter.
	 */
	public String getMessageLikeText() {
		return messageText;
	}
}
