/*
 * Holds the deletion state of one device file: a reason, an optional detail, the date the file is
 * due for deletion, and the base date and seconds that produced that date. Same-package code
 * changes the state through four rules: replace clears the schedule, replaceAsOverride sets it
 * unconditionally, replaceIfEarlier keeps the soonest date, and replaceIfLater keeps the latest
 * date. getDeletionReason builds fixed English text, while getDeleteDateExplanation builds
 * localised text from UiBundle keys and hands the time-based reasons to private helpers. Every
 * text method reads the fields the last mutator left behind.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.deletion.DeletionReasonDetail;
import com.albenex.pss.manager.model.deletion.Reason;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.function.Function;

public class DeviceFileDeletionInfo implements Serializable {
	private static final long serialVersionUID = -5287208998418865175L;
	private Reason reason;
	private DeletionReasonDetail reasonDetail;
	/**
	 * Null means no deletion is scheduled, and each conditional replace treats null as beaten by
	 * any candidate date.
	 */
	private Date scheduledDeletionDate;
	private Date relatedDate;
	/**
	 * Seconds added to relatedDate to get the scheduled date; 0 after replace or construction.
	 */
	private long relatedNumSecs;

	public Reason getReason() {
		return reason;
	}

	public Date getScheduledDeletionDate() {
		return scheduledDeletionDate;
	}

	public long getRelatedNumSecs() {
		return relatedNumSecs;
	}

	/**
	 * Only the reason is set; dates and detail start null and relatedNumSecs starts at 0, the same
	 * state replace leaves.
	 */
	DeviceFileDeletionInfo(final Reason reason) {
		this.reason = reason;
	}

	/*
	 * Try to use the specialised methods to be sure we're implementing the
	 * rules correctly.
	 */

	void replace(final Reason reason) {
		// The current detail survives only when the reason is unchanged: replacing BOOKMARKED with
		// BOOKMARKED keeps it, while any other reason drops it to null.
		replace(reason, this.reason == reason ? reasonDetail : null);
	}

	/**
	 * After this, getScheduledDeletionDate returns null and getRelatedNumSecs returns 0, so
	 * toString uses its short form.
	 */
	void replace(final Reason reason, final DeletionReasonDetail detail) {
		this.reason = reason;
		this.scheduledDeletionDate = null;
		this.relatedDate = null;
		this.relatedNumSecs = 0;
		this.reasonDetail = detail;
	}

	void replaceAsOverride(final Reason reason, final Date relatedDate, final long relatedNumSecs) {
		// Seconds are converted to milliseconds in long arithmetic, so 10:00:00 with 3600 seconds
		// gives 11:00:00. Unlike the conditional replaces, a null relatedDate is not skipped here
		// and fails at getTime.
		final var newScheduledDate = new Date(relatedDate.getTime() + relatedNumSecs * 1000);
		// Detail is cleared even when the reason stays the same, unlike replaceIfEarlier.
		this.reasonDetail = null;
		this.reason = reason;
		this.scheduledDeletionDate = newScheduledDate;
		this.relatedDate = relatedDate;
		this.relatedNumSecs = relatedNumSecs;
	}

	void replaceIfEarlier(final Reason reason, final Date relatedDate, final long relatedNumSecs) {
		// A null base date makes the whole call do nothing, leaving the current schedule in place.
		if (relatedDate != null) {
			final var newScheduledDate = new Date(relatedDate.getTime() + relatedNumSecs * 1000);
			// The comparison is strict, so a tie keeps the existing reason. With a current date of
			// 12:00, a new 11:00 wins and a new 12:00 does not.
			if (this.scheduledDeletionDate == null || DateUtil.isBefore(newScheduledDate, this.scheduledDeletionDate)) {
				// Same detail rule as replace(Reason): the detail is kept only for an unchanged
				// reason.
				if (reason != this.reason)
					this.reasonDetail = null;
				this.reason = reason;
				this.scheduledDeletionDate = newScheduledDate;
				this.relatedDate = relatedDate;
				this.relatedNumSecs = relatedNumSecs;
			}
		}
	}

	/**
	 * Some reasons have more information conveyed through reasonDetail. The
	 * given detail replaces the current one whenever the new scheduled date is
	 * later, so later events update the information.
	 */

	void replaceIfLater(final Reason reason, final Date relatedDate, final long protectionPeriodSeconds,
			final DeletionReasonDetail detail) {
		if (relatedDate != null) {
			// The date comes from the DateUtil helper rather than the millisecond multiplication
			// used by the other replaces.
			final var newScheduledDate = DateUtil.nSecondsAfterDefaulted(relatedDate, protectionPeriodSeconds);
			// Strictly later wins, so an equal date keeps the earlier event's reason and detail.
			if (this.scheduledDeletionDate == null || DateUtil.isAfter(newScheduledDate, this.scheduledDeletionDate)) {
				this.reason = reason;
				this.scheduledDeletionDate = newScheduledDate;
				this.relatedDate = relatedDate;
				this.relatedNumSecs = protectionPeriodSeconds;
				// The detail is overwritten even with null, so a later event without detail erases
				// an earlier one.
				this.reasonDetail = detail;
			}
		}
	}

	@Override
	public String toString() {
		// The short form is used whenever no date is scheduled, because the date fields are null
		// then.
		if (scheduledDeletionDate != null)
			return "DeviceFileDeletionInfo [reason=" + reason + ", scheduledDeletionDate=" + scheduledDeletionDate
					+ ", relatedDate=" + relatedDate + ", relatedNumSecs=" + relatedNumSecs + "]";
		return "DeviceFileDeletionInfo [reason=" + reason + "]";
	}

	public String getDeletionReason() {
		final String s;
		// A null reason throws NullPointerException here. Constants not listed, such as
		// UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION, reach the default case and print the
		// constant name.
		switch (reason) {
		case DELETE_REQUESTED:
			s = "Deletion requested " + FormatUtil.getDateFormat().format(relatedDate);
			break;
		case INCIDENT_DELETED:
			s = "Incident deleted " + FormatUtil.getDateFormat().format(relatedDate);
			break;
		case REMOVED_FROM_INCIDENT:
			s = "Removed from incident " + FormatUtil.getDateFormat().format(relatedDate);
			break;
		// The ">" text says the base date lies more than relatedNumSecs before deletion; the
		// date-based cases format relatedDate, which replace leaves null.
		case TIME_SINCE_DOWNLOADED:
			s = "Download date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
					+ DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago";
			break;
		case TIME_SINCE_RECORDED:
			s = "Record date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
					+ DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago";
			break;
		// Same wording as TIME_SINCE_RECORDED with "(forced)" appended.
		case FORCED_DELETION:
			s = "Record date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
					+ DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago (forced)";
			break;
		case RECORDING_INCIDENT_DELETED:
			s = "Recording incident deleted " + FormatUtil.getDateFormat().format(relatedDate);
			break;
		case RECORDING_REMOVED_FROM_INCIDENT:
			s = "Recording removed from incident " + FormatUtil.getDateFormat().format(relatedDate);
			break;
		case ALREADY_DELETED:
			s = "The file is already deleted";
			break;
		case REMOTE_FILE:
			s = "Deletion of this file is not under control of the local system";
			break;
		case NO_AUTO_DELETION:
			s = "Auto deletion is not enabled";
			break;
		case USED_IN_INCIDENT:
			s = "The file is part of an incident";
			break;
		case TIMES_UNKNOWN:
			s = "None of the times associated with the video are known";
			break;
		case UNACKNOWLEDGED_IN_NVR:
			s = "The file has not yet been acknowledged in existing NVR";
			break;
		case AWAITING_EXPORT:
			s = "The file has not been auto exported yet";
			break;
		case CONVERTED_FILE_DELETED:
			s = "Corresponding converted video file has been deleted";
			break;
		case BOOKMARKED:
			s = "The file is bookmarked";
			break;
		case RECORDING_IN_INCIDENT:
			s = "Another file in the recording is part of an incident";
			break;
		default:
			s = "Reason unknown " + reason;
		}
		return s;
	}

	/*
	 * Localised explanation of the deletion date. When no date formatter is
	 * given, the short date format of the UI bundle is used.
	 *
	 * This code assumes the caller has verified that a deletion date exists.
	 *
	 * TODO: "is earlier/later" include in translation?
	 */

	public String getDeleteDateExplanation(Function<Date, String> dateFormatter, UiBundle.Accessor ui,
			final boolean includeBaseDate) {
		// Reassigning the parameter gives every branch below the same formatter.
		if (dateFormatter == null)
			dateFormatter = ui::formatShortDate;
		// A switch expression over an enum without default must be exhaustive, so any new Reason
		// constant needs a case here before this compiles.
		return switch (reason) {
		case DELETE_REQUESTED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationDeleteRequested,
					dateFormatter.apply(relatedDate));
		case INCIDENT_DELETED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationIncidentDeleted,
					dateFormatter.apply(relatedDate));
		case REMOVED_FROM_INCIDENT ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationRemovedFromIncident,
					dateFormatter.apply(relatedDate));
		case TIME_SINCE_DOWNLOADED ->
			timeSinceDownloaded(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs, reasonDetail);
		case TIME_SINCE_RECORDED ->
			timeSinceRecorded(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs, reasonDetail);
		case FORCED_DELETION ->
			forcedDeletion(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs);
		case RECORDING_INCIDENT_DELETED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationRecordingIncidentDeleted,
					dateFormatter.apply(relatedDate));
		case RECORDING_REMOVED_FROM_INCIDENT ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationRecordingRemovedFromIncident,
					dateFormatter.apply(relatedDate));
		case ALREADY_DELETED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationAlreadyDeleted);
		case REMOTE_FILE ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationRemoteFile);
		case NO_AUTO_DELETION ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationNoAutoDeletion);
		case USED_IN_INCIDENT ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationUsedInIncident);
		case TIMES_UNKNOWN ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationTimesUnknown);
		case UNACKNOWLEDGED_IN_NVR ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationUnacknowledgedInNvr);
		case AWAITING_EXPORT ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationAwaitingExport);
		case CONVERTED_FILE_DELETED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationConvertedFileDeleted);
		case BOOKMARKED ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationBookmarked);
		case RECORDING_IN_INCIDENT ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationRecordingInIncident);
		// reasonDetail must be non-null for this case, because reasonDetailToString dereferences
		// it.
		case UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationUnknownCategory,
					reasonDetailToString(ui, reasonDetail));
		};
	}

	/**
	 * One of four keys is chosen by whether a detail exists and whether the base date is shown;
	 * the detail variants add the detail text as the last argument. The period is formatted with
	 * secondsToString, whereas the recorded and forced variants use durationToString.
	 */
	private String timeSinceDownloaded(final Function<Date, String> dateFormatter, final UiBundle.Accessor ui,
			final boolean includeBaseDate, final Date relatedDate, final long relatedNumSecs,
			DeletionReasonDetail reasonDetail) {
		if (reasonDetail != null)
			if (includeBaseDate)
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedDetail,
						dateFormatter.apply(relatedDate),
						DateUtil.secondsToString(Long.valueOf(relatedNumSecs)),
						reasonDetailToString(ui, reasonDetail));
			else
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDateDetail,
						DateUtil.secondsToString(Long.valueOf(relatedNumSecs)),
						reasonDetailToString(ui, reasonDetail));
		else
			if (includeBaseDate)
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloaded,
						dateFormatter.apply(relatedDate),
						DateUtil.secondsToString(Long.valueOf(relatedNumSecs)));
			else
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDate,
						DateUtil.secondsToString(Long.valueOf(relatedNumSecs)));
	}

	private String timeSinceRecorded(final Function<Date, String> dateFormatter, final UiBundle.Accessor ui,
			final boolean includeBaseDate, final Date relatedDate, final long relatedNumSecs,
			final DeletionReasonDetail reasonDetail) {

		// Both strings are built before branching, so dateFormatter runs even when includeBaseDate
		// is false and the date is not shown.
		final var s = DateUtil.durationToString(Duration.ofSeconds(relatedNumSecs));
		final var t = dateFormatter.apply(relatedDate);
		if (reasonDetail != null)
			if (includeBaseDate)
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedDetail,
						t, s, reasonDetailToString(ui, reasonDetail));
			else
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDateDetail,
						s, reasonDetailToString(ui, reasonDetail));
		else
			if (includeBaseDate)
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceRecorded,
						t, s);
			else
				return ui.formatString(
						UiBundle.Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDate,
						s);
	}

	/**
	 * Forced deletion has no detail variant, so any reasonDetail is ignored for this reason.
	 */
	private String forcedDeletion(final Function<Date, String> dateFormatter, final UiBundle.Accessor ui,
			final boolean includeBaseDate, final Date relatedDate, final long relatedNumSecs) {

		final var s = DateUtil.durationToString(Duration.ofSeconds(relatedNumSecs));
		final var t = dateFormatter.apply(relatedDate);
		if (includeBaseDate)
			return ui.formatString(
					UiBundle.Key.DeletionPolicyDeletionDateExplanationForcedDeletion,
					t, s);
		else
			return ui.formatString(
					UiBundle.Key.DeletionPolicyDeletionDateExplanationForcedDeletionNoDate, s);
	}

	private String reasonDetailToString(final UiBundle.Accessor ui, final DeletionReasonDetail reason) {
		// The detail kind picks the key: CATEGORY passes the category value as the format
		// argument, while BOOKMARK takes no argument.
		return switch (reason.reasonDetail()) {
		case CATEGORY ->
			ui.formatString(
					UiBundle.Key.DeletionPolicyDeletionDateExplanationCategory,
					reason.category());
		case BOOKMARK ->
			ui.formatString(UiBundle.Key.DeletionPolicyDeletionDateExplanationBookmark);
		};
	}

}
