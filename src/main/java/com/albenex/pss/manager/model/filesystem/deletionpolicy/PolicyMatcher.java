/*
 * Wraps one deletion policy and compares it with another, setting by setting, in four separate
 * groups: footage, exports, incidents and audit logs. Each match method returns false when the
 * other policy is null and true only when every setting in its group agrees. Getters are compared
 * with ==, except category selections, category policy collections and incident periods, which go
 * through Objects.equals, so two nulls match and otherwise the values' own equals decides. The
 * matcher keeps no state beyond the wrapped policy, so the groups can be tested in any order and
 * any number of times.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.Objects;

/**
 * Tells whether another deletion policy has the same rules as this one for one kind of content,
 * so callers can find out which parts of a policy an update changed.
 */
public class PolicyMatcher {

	/**
	 * The policy every comparison is made against; it must be non-null for calls with a non-null
	 * other policy, since its getters are called directly.
	 */
	private final DeletionPolicy policy;

	private PolicyMatcher(DeletionPolicy policy) {
		this.policy = policy;
	}

	/**
	 * The only way to build a matcher, since the constructor is private; nothing is copied, so
	 * later changes to the policy show in later comparisons.
	 */
	public static PolicyMatcher matcherFor(DeletionPolicy policy) {
		return new PolicyMatcher(policy);
	}

	/** Same rules for footage, including bookmarks and categories. */
	public boolean matchesFootagePolicy(DeletionPolicy other) {
		// A missing policy never matches, so callers see the whole footage group as changed.
		if (other == null)
			return false;
		DeletionPolicy p = policy;
		// The && chain stops at the first differing setting; for example, two policies that differ
		// only in getKeepBookmarkedForSecsAfterRecord give false, and the three category checks
		// after it are not run.
		return p.getAutoDeleteRecordingDate() == other.getAutoDeleteRecordingDate()
				&& p.getAutoDeleteOffloadDate() == other.getAutoDeleteOffloadDate()
				&& p.getAutoDeleteFootageRemovedFromIncident() == other.getAutoDeleteFootageRemovedFromIncident()
				&& p.getWhetherToProtectFootageAfterDeletionRequest() == other.getWhetherToProtectFootageAfterDeletionRequest()
				&& p.getKeepForSecsAfterRecord() == other.getKeepForSecsAfterRecord()
				&& p.getKeepForSecsAfterDownload() == other.getKeepForSecsAfterDownload()
				&& p.getKeepForSecsAfterRemovedFromIncident() == other.getKeepForSecsAfterRemovedFromIncident()
				&& p.getKeepForSecsAfterDeleteRequested() == other.getKeepForSecsAfterDeleteRequested()
				&& p.getForceDeleteFootage() == other.getForceDeleteFootage()
				&& p.getForceDeleteSecsAfterRecord() == other.getForceDeleteSecsAfterRecord()
				&& p.getKeepNonExportedFootage() == other.getKeepNonExportedFootage()
				&& p.getKeepRecordingFootage() == other.getKeepRecordingFootage()
				&& p.getEnableBookmarkedDeletionPolicy() == other.getEnableBookmarkedDeletionPolicy()
				&& p.getAutoDeleteBookmarkedFootage() == other.getAutoDeleteBookmarkedFootage()
				&& p.getKeepBookmarkedForSecsAfterRecord() == other.getKeepBookmarkedForSecsAfterRecord()
				&& p.isMediaUsingCategoryProtectionAutoDeletion() == other.isMediaUsingCategoryProtectionAutoDeletion()
				&& Objects.equals(p.getSelectedMediaCategory(), other.getSelectedMediaCategory())
				&& Objects.equals(p.getMediaCategorySpecificDeletionPolicies(), other.getMediaCategorySpecificDeletionPolicies())
				&& Objects.equals(p.getMediaCategoryDefaultDeletionPolicies(), other.getMediaCategoryDefaultDeletionPolicies());
	}

	/** Same rules for exports. */
	public boolean matchesExportsPolicy(DeletionPolicy other) {
		// The null check comes first, so the getters of other are reached only when it exists.
		return other != null && policy.getAutoDeleteExports() == other.getAutoDeleteExports()
				&& policy.getKeepExportsForSecs() == other.getKeepExportsForSecs();
	}

	/** Same rules for incidents. */
	public boolean matchesIncidentsPolicy(DeletionPolicy other) {
		// Same null rule as the footage group.
		if (other == null)
			return false;
		DeletionPolicy p = policy;
		// Configuration type and near-deletion notification are compared with ==; the category,
		// both periods and both category policy collections use Objects.equals, so a setting null
		// on both sides counts as equal.
		return p.getIncidentRetentionConfigurationType() == other.getIncidentRetentionConfigurationType()
				&& p.getNotifyWhenIncidentsNearDeletion() == other.getNotifyWhenIncidentsNearDeletion()
				&& Objects.equals(p.getSelectedIncidentCategory(), other.getSelectedIncidentCategory())
				&& Objects.equals(p.getIncidentRetentionLongPeriod(), other.getIncidentRetentionLongPeriod())
				&& Objects.equals(p.getIncidentRetentionPeriod(), other.getIncidentRetentionPeriod())
				&& Objects.equals(p.getIncidentCategorySpecificDeletionPolicies(), other.getIncidentCategorySpecificDeletionPolicies())
				&& Objects.equals(p.getIncidentCategoryDefaultDeletionPolicies(), other.getIncidentCategoryDefaultDeletionPolicies());
	}

	/** Same rules for audit log entries. */
	public boolean matchesAuditLogsPolicy(DeletionPolicy other) {
		// All four audit log settings must agree, both the keep-for-seconds pair and the annual
		// at-least-years pair.
		return other != null && policy.getAutoDeleteAuditLogs() == other.getAutoDeleteAuditLogs()
				&& policy.getKeepAuditLogsForSecs() == other.getKeepAuditLogsForSecs()
				&& policy.getAutoAnnualDeleteAuditLogs() == other.getAutoAnnualDeleteAuditLogs()
				&& policy.getKeepAuditLogsForAtLeastYears() == other.getKeepAuditLogsForAtLeastYears();
	}
}
