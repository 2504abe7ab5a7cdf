/*
 * Snapshot of an IVR recording for the API. Most fields are read from a recording controller at
 * construction time; the thumbnail, custom fields and allowed actions JSON are supplied by the
 * caller. A detailed flag adds the channel ids and a bookmark JSON built from the recording's
 * media marks. equals and hashCode each work on a subset of the fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.ivr.IvrRecordingController;
import com.albenex.pss.manager.model.IvrRecording;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.List;

public class IvrRecordingAdto
{
	public Long								id;
	public Instant							startTimestamp;
	public Instant							endTimestamp;
	public IvrRecording.IvrRecordingState	state;
	public int								totalUploadPercentage;
	public ThumbnailAdto					thumbnail;
	public boolean							highPriority;
	public String							incidentName;
	public boolean							hasCustomFields;
	public List<CustomFieldAdto>			customFields;
	public String							allowedActions;
	public List<Integer>					channelIds;
	public String							bookmarkConfig;

	/**
	 * Only channelIds and bookmarkConfig depend on detailed; every other field is filled on each
	 * call from the controller or from the arguments.
	 */
	public IvrRecordingAdto(IvrRecordingController recording, ThumbnailAdto thumbnail, List<CustomFieldAdto> customFields,
			String allowedActionsJson, boolean detailed) {
		this.id = recording.getId();
		this.startTimestamp = recording.getStartTimeStamp();
		this.endTimestamp = recording.getEndTimeStamp();
		this.state = recording.getState();
		this.totalUploadPercentage = recording.getTotalUploadPercentage();
		this.thumbnail = thumbnail;
		this.highPriority = recording.isHighPriority();
		this.incidentName = recording.getIncidentName();
		this.customFields = customFields;
		this.allowedActions = allowedActionsJson;
		this.hasCustomFields = recording.hasCustomFields();

		// When detailed is false, channelIds and bookmarkConfig stay null. equals still compares
		// bookmarkConfig but never compares channelIds.
		if ( detailed ) {
			this.channelIds = recording.getChannelIds();
			this.bookmarkConfig = VideoBookmarkConfig.toJson( recording.getMediaMarks() );
		}
	}

	/**
	 * Compares id, both timestamps, custom fields, state, priority, upload percentage, allowed
	 * actions, bookmark JSON and the custom field flag. Thumbnail, incidentName and channelIds are
	 * ignored, so two snapshots that differ only in incident name compare equal.
	 */
	@Override
	public boolean equals(Object rhs) {
		if ( this == rhs ) return true;
		if ( rhs == null || getClass() != rhs.getClass() ) return false;
		IvrRecordingAdto that = (IvrRecordingAdto) rhs;
		return ObjectUtil.areEqual( this.id, that.id ) &&
				ObjectUtil.areEqual( this.startTimestamp, that.startTimestamp ) &&
				ObjectUtil.areEqual( this.endTimestamp, that.endTimestamp ) &&
				ObjectUtil.areEqual( this.customFields, that.customFields ) &&
				this.state == that.state &&
				this.highPriority == that.highPriority &&
				this.totalUploadPercentage == that.totalUploadPercentage &&
				StringUtil.areEqual( this.allowedActions, that.allowedActions ) &&
				ObjectUtil.areEqual( this.bookmarkConfig, that.bookmarkConfig ) &&
				this.hasCustomFields == that.hasCustomFields;
	}

	/**
	 * Hashes seven of the fields that equals compares and leaves out customFields, bookmarkConfig
	 * and hasCustomFields. Any field added here must also be compared in equals.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode( this.id, this.startTimestamp, this.endTimestamp, this.state, this.highPriority,
				this.totalUploadPercentage, this.allowedActions );
	}
}
