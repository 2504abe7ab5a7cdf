package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;

import java.util.Date;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Which export recordings a search or subscription wants: each field that is set narrows the match, unset fields
 * match everything.
 */
public class ExportRecordingFilter {
	public UUID recordingId;
	public String evidenceId;
	public Set<ExportRecordingState> exportRecordingState;
	public Date recordingStartTimeFrom;
	public Date recordingStartTimeTo;

	/**
	 * The states named in a comma separated list (names as in ExportRecordingState, any case, blanks ignored), or
	 * null for a null or blank list. An unknown name throws IllegalArgumentException.
	 */
	public static Set<ExportRecordingState> getStates(String csv) {
		if (csv == null || csv.isBlank()) {
			return null;
		}
		Set<ExportRecordingState> states = EnumSet.noneOf(ExportRecordingState.class);
		for (String name : csv.split(",")) {
			if (!name.isBlank()) {
				states.add(ExportRecordingState.valueOf(name.trim().toUpperCase()));
			}
		}
		return states;
	}

	public boolean matches(ExportRecording recording) {
		if (recordingId != null && !recordingId.equals(recording.getRecordingId())) {
			return false;
		}
		if (evidenceId != null && !Objects.equals(evidenceId, recording.getEvidenceId())) {
			return false;
		}
		if (exportRecordingState != null && !exportRecordingState.isEmpty() && !exportRecordingState.contains(recording.getState())) {
			return false;
		}
		Date start = recording.getRecordingStartTime();
		if (recordingStartTimeFrom != null && (start == null || start.before(recordingStartTimeFrom))) {
			return false;
		}
		return recordingStartTimeTo == null || (start != null && start.before(recordingStartTimeTo));
	}
}
