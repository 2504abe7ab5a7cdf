/*
 * Gathers deletion settings through chained setters, then build() splits them into four
 * sub-policies (media, incident, export, audit log) and wraps them in one DeletionPolicy. Setters
 * only store values, so call order does not matter and the last call for a setting wins; build()
 * reads the fields as they stand at that moment, so one builder can be changed and built again.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Builds a {@link DeletionPolicy} from individual settings; anything not set is off or zero,
 * and incidents are never deleted unless a configuration type is given.
 */
public class DeletionPolicyBuilder {

	/**
	 * The long periods here are in seconds and, like every other field, go to the sub-policy
	 * constructors unchecked: zero, negative or very large values pass through as given.
	 */
	private long keepForSecsAfterRecord;
	private long keepForSecsAfterRemovedFromIncident;
	private long keepForSecsAfterDeleteRequested;
	private long keepForSecsAfterOffload;
	private boolean forceDeleteFootage;
	private long forceDeleteSecsAfterRecord;
	private boolean keepNonExportedFootage;
	private boolean keepRecordingFootage;
	/**
	 * BookmarkPolicyMode.forConfig picks the mode from flags of these names: with enable false the
	 * mode is normalPolicy whatever the second flag says, and with both true it is keepForPeriod.
	 */
	private boolean enableBookmarkedDeletionPolicy;
	private boolean autoDeleteBookmarkedFootage;
	private long keepBookmarkedForSecsAfterRecord;
	private boolean autoDeleteRecordingDate;
	private boolean autoDeleteOffloadDate;
	private boolean protectFootageAfterRemovedFromIncident;
	private boolean protectFootageAfterDeleteRequested;
	private boolean autoDeleteExports;
	private long keepExportsForSecs;
	/**
	 * Starts at never_delete, so a build() without incidentConfigurationType(...) deletes no
	 * incidents; a null set later is also read as never_delete by
	 * IncidentDeletionPolicy.getConfigurationType.
	 */
	private IncidentDeletionPolicy.ConfigurationType incidentConfigurationType = IncidentDeletionPolicy.ConfigurationType.never_delete;
	private boolean autoDeleteAuditLogs;
	private long keepAuditLogsForSecs;
	private boolean autoAnnualDeleteAuditLogs;
	/**
	 * Counted in whole years as an int, unlike the other periods, which are seconds held as longs.
	 */
	private int keepAuditLogsForAtLeastYears;

	public DeletionPolicyBuilder() {
	}

	/**
	 * Each setter overwrites one field and returns this so settings chain; for example
	 * keepForSecsAfterRecord(86400).keepForSecsAfterRecord(3600) leaves 3600.
	 */
	public DeletionPolicyBuilder keepForSecsAfterRecord(long value) {
		this.keepForSecsAfterRecord = value;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterRemovedFromIncident(long value) {
		this.keepForSecsAfterRemovedFromIncident = value;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterDeleteRequested(long value) {
		this.keepForSecsAfterDeleteRequested = value;
		return this;
	}

	public DeletionPolicyBuilder keepForSecsAfterOffload(long value) {
		this.keepForSecsAfterOffload = value;
		return this;
	}

	public DeletionPolicyBuilder forceDeleteFootage(boolean value) {
		this.forceDeleteFootage = value;
		return this;
	}

	public DeletionPolicyBuilder forceDeleteSecsAfterRecord(long value) {
		this.forceDeleteSecsAfterRecord = value;
		return this;
	}

	public DeletionPolicyBuilder keepNonExportedFootage(boolean value) {
		this.keepNonExportedFootage = value;
		return this;
	}

	public DeletionPolicyBuilder keepRecordingFootage(boolean value) {
		this.keepRecordingFootage = value;
		return this;
	}

	public DeletionPolicyBuilder enableBookmarkedDeletionPolicy(boolean value) {
		this.enableBookmarkedDeletionPolicy = value;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteBookmarkedFootage(boolean value) {
		this.autoDeleteBookmarkedFootage = value;
		return this;
	}

	public DeletionPolicyBuilder keepBookmarkedForSecsAfterRecord(long value) {
		this.keepBookmarkedForSecsAfterRecord = value;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteRecordingDate(boolean value) {
		this.autoDeleteRecordingDate = value;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteOffloadDate(boolean value) {
		this.autoDeleteOffloadDate = value;
		return this;
	}

	public DeletionPolicyBuilder protectFootageAfterRemovedFromIncident(boolean value) {
		this.protectFootageAfterRemovedFromIncident = value;
		return this;
	}

	public DeletionPolicyBuilder protectFootageAfterDeleteRequested(boolean value) {
		this.protectFootageAfterDeleteRequested = value;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteExports(boolean value) {
		this.autoDeleteExports = value;
		return this;
	}

	public DeletionPolicyBuilder keepExportsForSecs(long value) {
		this.keepExportsForSecs = value;
		return this;
	}

	public DeletionPolicyBuilder incidentConfigurationType(IncidentDeletionPolicy.ConfigurationType value) {
		this.incidentConfigurationType = value;
		return this;
	}

	public DeletionPolicyBuilder autoDeleteAuditLogs(boolean value) {
		this.autoDeleteAuditLogs = value;
		return this;
	}

	public DeletionPolicyBuilder keepAuditLogsForSecs(long value) {
		this.keepAuditLogsForSecs = value;
		return this;
	}

	public DeletionPolicyBuilder autoAnnualDeleteAuditLogs(boolean value) {
		this.autoAnnualDeleteAuditLogs = value;
		return this;
	}

	public DeletionPolicyBuilder keepAuditLogsForAtLeastYears(int value) {
		this.keepAuditLogsForAtLeastYears = value;
		return this;
	}

	public DeletionPolicy build() {
		// Arguments go by position: fifteen settings in the order of the fields above, then false,
		// an empty string and two new empty maps that no setter reaches. Two long or two boolean
		// arguments swapped here would still compile, so keep this order matched to the
		// MediaDeletionPolicy constructor.
		MediaDeletionPolicy media = new MediaDeletionPolicy(keepForSecsAfterRecord, keepForSecsAfterRemovedFromIncident,
				keepForSecsAfterDeleteRequested, keepForSecsAfterOffload, forceDeleteFootage, forceDeleteSecsAfterRecord,
				keepNonExportedFootage, keepRecordingFootage, enableBookmarkedDeletionPolicy, autoDeleteBookmarkedFootage,
				keepBookmarkedForSecsAfterRecord, autoDeleteRecordingDate, autoDeleteOffloadDate,
				protectFootageAfterRemovedFromIncident, protectFootageAfterDeleteRequested, false, "",
				new LinkedHashMap<>(), new HashMap<>());
		// Only the configuration type is set; the other incident settings keep the
		// IncidentDeletionPolicy field defaults, such as no notification, no selected category and
		// a zero retention period.
		IncidentDeletionPolicy incident = new IncidentDeletionPolicy(incidentConfigurationType);
		ExportDeletionPolicy export = new ExportDeletionPolicy(autoDeleteExports, keepExportsForSecs);
		AuditLogDeletionPolicy audit = new AuditLogDeletionPolicy(autoDeleteAuditLogs, keepAuditLogsForSecs,
				autoAnnualDeleteAuditLogs, keepAuditLogsForAtLeastYears);
		return new DeletionPolicy(media, incident, export, audit);
	}
}
