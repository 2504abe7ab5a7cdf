/*
 * Holds the search criteria of a video-file subscription as public fields, and it is Serializable.
 * These fields cover time range, people and device names, flags, location, durations and text.
 * equals and hashCode are built over exactly the fields declared here, so two subscriptions with
 * the same criteria are equal and hash alike. Fields inherited from CreateSubscriptionRequestAdto
 * play no part in either method. The nested user type lets Hibernate keep the whole object in one
 * column through JsonUserType.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.ThumbnailMode;
import com.albenex.pss.util.json.adapters.StringToListTypeAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class VideoFilesSubscriptionAdto extends CreateSubscriptionRequestAdto implements Serializable {

	/**
	 * Fixed so Java serialization does not derive an ID from the class layout.
	 */
	private static final long serialVersionUID = 1L;
	public Long savedSearchId;
	public Date start;
	public Date end;
	public int limit;
	public boolean fixedLength;
	public List<String> ownerNames;
	public List<String> operatorNames;
	public List<String> supervisorNames;
	public List<String> deviceNames;
	public String urn;
	public boolean owned;
	public boolean shared;
	public boolean supervised;
	/**
	 * The boxed Booleans here can be null, and equals treats null as different from false; for
	 * example, includeLive null versus FALSE makes two otherwise identical subscriptions unequal.
	 */
	public Boolean incidentStatus;
	public Boolean includeUnbookmarked;
	public Boolean includeLive;
	public boolean includeDeleted;
	public Boolean includeNoLocation;
	public ThumbnailMode thumbnail;
	public Double thumbnailOffset;
	public GeoLocationAdto location;
	public Double radius;
	public String order;
	public boolean onlySharedVideos;
	/**
	 * Gson reads and writes this field through StringToListTypeAdapter instead of its default list
	 * handling.
	 */
	@JsonAdapter(StringToListTypeAdapter.class)
	public List<String> downloadLocation;
	public String mgroupid;
	public String advancedFilter;
	public List<CustomFieldValueAdto> customValues;
	public String searchAs;
	public String text;
	public Double deletedNextDays;
	public String recordingUuid;
	public String importSignature;
	public boolean newlyShared;
	public boolean newlyOwned;
	public boolean newlyDownloaded;
	public boolean includeRedacted;
	public boolean includeRoutineRecording;
	public boolean audioOnly;
	public Integer minDuration;
	public Integer maxDuration;
	public String mediaDurationType;
	public String mediaDurationUnit;
	public Integer minRecordingDuration;
	public Integer maxRecordingDuration;
	public String transcriptTextContains;

	/**
	 * Binds JsonUserType to this class. Hibernate creates user types by reflection, so the public
	 * no-argument constructor must stay.
	 */
	public static class VideoFilesSubscriptionAdtoUserType extends JsonUserType<VideoFilesSubscriptionAdto> {

		public VideoFilesSubscriptionAdtoUserType() {
			super(VideoFilesSubscriptionAdto.class);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance of a subclass never equals an instance of this
		// class, even with identical fields.
		if (getClass() != obj.getClass())
			return false;
		VideoFilesSubscriptionAdto other = (VideoFilesSubscriptionAdto) obj;
		// thumbnail is an enum, so == is enough; Dates are compared through Date.equals, which
		// compares millisecond values.
		return Objects.equals(start, other.start) && Objects.equals(end, other.end) && limit == other.limit
				&& fixedLength == other.fixedLength && Objects.equals(ownerNames, other.ownerNames)
				&& Objects.equals(operatorNames, other.operatorNames)
				&& Objects.equals(supervisorNames, other.supervisorNames)
				&& Objects.equals(deviceNames, other.deviceNames) && Objects.equals(urn, other.urn)
				&& owned == other.owned && shared == other.shared && supervised == other.supervised
				&& Objects.equals(incidentStatus, other.incidentStatus)
				&& Objects.equals(includeUnbookmarked, other.includeUnbookmarked)
				&& Objects.equals(includeLive, other.includeLive) && includeDeleted == other.includeDeleted
				&& Objects.equals(includeNoLocation, other.includeNoLocation) && thumbnail == other.thumbnail
				&& Objects.equals(thumbnailOffset, other.thumbnailOffset) && Objects.equals(location, other.location)
				&& Objects.equals(radius, other.radius) && Objects.equals(order, other.order)
				&& onlySharedVideos == other.onlySharedVideos
				&& Objects.equals(downloadLocation, other.downloadLocation) && Objects.equals(mgroupid, other.mgroupid)
				&& Objects.equals(advancedFilter, other.advancedFilter)
				&& Objects.equals(customValues, other.customValues) && Objects.equals(searchAs, other.searchAs)
				&& Objects.equals(text, other.text) && Objects.equals(deletedNextDays, other.deletedNextDays)
				&& Objects.equals(recordingUuid, other.recordingUuid)
				&& Objects.equals(importSignature, other.importSignature) && newlyShared == other.newlyShared
				&& newlyOwned == other.newlyOwned && newlyDownloaded == other.newlyDownloaded
				&& Objects.equals(savedSearchId, other.savedSearchId) && includeRedacted == other.includeRedacted
				&& includeRoutineRecording == other.includeRoutineRecording && audioOnly == other.audioOnly
				&& Objects.equals(minDuration, other.minDuration) && Objects.equals(maxDuration, other.maxDuration)
				&& Objects.equals(minRecordingDuration, other.minRecordingDuration)
				&& Objects.equals(maxRecordingDuration, other.maxRecordingDuration)
				&& Objects.equals(mediaDurationType, other.mediaDurationType)
				&& Objects.equals(mediaDurationUnit, other.mediaDurationUnit)
				&& Objects.equals(transcriptTextContains, other.transcriptTextContains);
	}

	@Override
	public int hashCode() {
		// Lists the same fields as equals, so equal objects always share a hash. The fields are
		// public and mutable, so changing one after the object becomes a HashSet element or
		// HashMap key changes its hash and can make it unfindable.
		return Objects.hash(savedSearchId, start, end, limit, fixedLength, ownerNames, operatorNames, supervisorNames,
				deviceNames, urn, owned, shared, supervised, incidentStatus, includeUnbookmarked, includeLive,
				includeDeleted, includeNoLocation, thumbnail, thumbnailOffset, location, radius, order,
				onlySharedVideos, downloadLocation, mgroupid, advancedFilter, customValues, searchAs, text,
				deletedNextDays, recordingUuid, importSignature, newlyShared, newlyOwned, newlyDownloaded,
				includeRedacted, includeRoutineRecording, audioOnly, minDuration, maxDuration, minRecordingDuration,
				maxRecordingDuration, mediaDurationType, mediaDurationUnit, transcriptTextContains);
	}
}
