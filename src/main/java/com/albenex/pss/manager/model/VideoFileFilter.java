/*
 * Holds the criteria for selecting video files and tests them against a single VideoFile in
 * memory. Fields are set directly or through Builder. matches() runs one check per criterion in a
 * fixed order and rejects at the first failure; a null or false field turns its check off.
 * canMatchInMemory() reports whether any criterion is set that matches() does not test. Builder
 * also computes the permission-based visibility through getPermittedVideoFileVisibility and
 * renders the criteria as an audit string.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.Expression;
import com.albenex.pss.manager.incident.ExpressionEvaluator;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Query by example object for video files
 */
public class VideoFileFilter implements CollectionUtil.Filter<VideoFile> {
	public static final int FIVE_SECONDS_MS = 5000;

	/**
	 * A video is kept when its span overlaps [start, end]: start is compared with the video's end
	 * timestamp and end with its start timestamp.
	 */
	public Date start, end;

	public boolean availableOnly;

	/** Only include videos operated by the specified users (or their groups) */
	public List<PssUserOrGroup> operators;

	/** Only include videos owned by the specified users (or their groups) */
	public List<PssUserOrGroup> owners;

	/** Restrict the set of items by the visibility of the logged-in user */
	public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;

	/**
	 * Null means no device restriction, but an empty list rejects every video, because contains()
	 * is then always false. The same holds for operators and owners.
	 */
	public List<Device> devices;
	/**
	 * Null skips the check; true keeps videos with at least one incident, false keeps videos with
	 * none.
	 */
	public Boolean incidentStatus;
	public boolean includeRemote = true;
	public boolean includeRestricted = true;
	public boolean includeUnbookmarked = true;
	public boolean includeRedacted = false;
	public boolean includeRoutineRecording = false;
	public boolean audioOnly = false;
	public String urn;
	/**
	 * Defaults to false, so pre-recordings are dropped unless this is set.
	 */
	public boolean includePreRecordings;
	public Long videoFileId;
	/** Restrict videos to those within a radius of a point in the map */
	public GeoLocation location;
	/**
	 * In metres. setLocation defaults it to 10 and build() sets 20,000,000 for the default
	 * location.
	 */
	public double radius;

	public boolean operatorsOrDevices;

	/** Only include shared videos (ones not owned but in the visibility permission) */
	public boolean onlySharedVideos;

	public UUID recordingId;
	/** Only used if we are doing a lookup by recording id */
	public Integer recordingIndex;

	public List<String> downloadLocation;
	/**
	 * Must be non-null whenever customFields is non-empty, because matches() calls it without a
	 * null check.
	 */
	public CustomFieldSet customFieldSet;
	public Map<CustomField, Variant.Pair> customFields;

	/** Advanced filter expression */
	public Expression expression;

	/**
	 * Used by the expression and custom-field evaluation and by the date formatting in
	 * createAuditString, so it must be set before any of these run.
	 */
	public UiBundle.Accessor accessor;

	/** Fuzzy string-based search applied on the filename and the text search custom fields */
	public String text;
	public List<CustomField> textFields;

	/**
	 * This field and the next three are not tested by matches(); setting any of them makes
	 * canMatchInMemory() return false.
	 */
	public Double deletedNextDays;
	public String importSignature;
	public boolean newlyShared;
	public boolean newlyOwned;
	public boolean newlyDownloaded;

	public Integer minDuration;
	public Integer maxDuration;

	/**
	 * Seconds, like minDuration. Only positive values count, and only canMatchInMemory() and the
	 * audit string read them.
	 */
	public Integer minRecordingDuration;
	public Integer maxRecordingDuration;

	public String transcriptTextContains;

	public boolean excludeReviewedRecordings;

	/** Only include videos that belong to a recording (have a recording id) */
	public boolean requireRecordingId;

	/** Only include videos whose owner is supervised by one of these users (or groups) */
	public List<PssUserOrGroup> supervisors;

	public PssUserStats loggedInUserStats;


	/**
	 * Returns true only if every enabled criterion passes. Location, deletion window, import
	 * signature, the newly-* flags, the transcript text, supervisors and the recording durations
	 * are not checked here.
	 */
	public boolean matches(final VideoFile vf) {
		if (start != null && DateUtil.isAfter(start, vf.safeGetEndTimeStamp())) return false;
		if (end != null && DateUtil.isBefore(end, vf.getStartTimeStamp())) return false;
		if (availableOnly && !vf.isAvailable()) return false;

		final boolean durationRange = minDuration != null && minDuration > 0 && maxDuration != null && maxDuration > 0;
		// Both bounds together are inclusive, as in the query: with 10 and 60, a 10-second and a
		// 60-second video are kept.
		if (durationRange && (vf.getDurationInSeconds() < minDuration || vf.getDurationInSeconds() > maxDuration)) return false;
		// A single bound is exclusive, as in the query. With minDuration 10 alone, a 10-second
		// video is rejected. A null, zero or negative bound is ignored.
		if (!durationRange && minDuration != null && minDuration > 0 && vf.getDurationInSeconds() <= minDuration) return false;
		if (!durationRange && maxDuration != null && maxDuration > 0 && vf.getDurationInSeconds() >= maxDuration) return false;

		// A video with no operator is rejected whenever an operator list is given. The same
		// applies to owners on the next line.
		if (operators != null && (vf.getOperator() == null || !operators.contains(vf.getOperator()))) return false;
		if (owners != null && (vf.getOwner() == null || !owners.contains(vf.getOwner()))) return false;
		// The deletion-requested and deleted states are passed so the visibility can use its live
		// or deleted rules.
		if (visibility != null && !visibility.isItemVisible(vf, vf.isDeletionRequested(), vf.getDeletionTimeStamp() != null)) return false;
		if (devices != null && !devices.contains(vf.getDevice())) return false;
		if (!includeRemote && !vf.isLocal()) return false;
		if (incidentStatus != null && ((vf.getIncidentCount() > 0) != incidentStatus.booleanValue())) return false;
		if (urn != null && !SqlUtil.sqlIlike(vf.getUrn(), urn)) return false;
		if (!includeRestricted && vf.isRestricted()) return false;
		if (!includePreRecordings && vf.isPreRecording()) return false;
		if (videoFileId != null && !videoFileId.equals(vf.getId())) return false;
		if (requireRecordingId && vf.getRecordingIdentifier() == null) return false;
		// With includeUnbookmarked false, only videos with a non-empty bookmark config pass.
		if (!includeUnbookmarked && StringUtil.isEmpty(vf.getBookmarkConfig())) return false;
		if (!includeRedacted && vf.isAiRedacted()) return false;
		if (!includeRoutineRecording && vf.isRoutineRecording()) return false;
		// audioOnly keeps only videos whose video codec value is 0.
		if (audioOnly && vf.getVideoCodec() != 0) return false;

		if (recordingId != null) {
			if (!recordingId.equals(vf.getRecordingIdentifier())) return false;
			// The index is compared only as part of a recording-id lookup; on its own it filters
			// nothing.
			if (recordingIndex != null && recordingIndex != vf.getIndex()) return false;
		}

		final List<String> downloadLocationFilters = this.downloadLocation;
		if (!CollectionUtil.isEmpty(downloadLocationFilters)) {
			final AuditLocation vfDownloadLocation = vf.getDownloadLocation();
			// When any location filter is given, a video without a download location can never
			// match. One matching entry is enough to keep it.
			if (vfDownloadLocation == null) return false;
			boolean match = false;
			for (final String downloadLocationFilter : downloadLocationFilters) {
				if (vfDownloadLocation.matchesFilterString(downloadLocationFilter)) {
					match = true;
					break;
				}
			}
			if (!match) return false;
		}

		if (expression != null) {
			final ExpressionEvaluator eval = new ExpressionEvaluator(vf, accessor);
			final Object o = eval.evaluate(expression);
			// The expression must evaluate to Boolean.TRUE. A null result or one of any other type
			// rejects the video.
			if (!(o instanceof Boolean) || !((Boolean) o).booleanValue()) return false;
		}

		if (customFields != null) {
			for (final Map.Entry<CustomField, Variant.Pair> e : customFields.entrySet()) {
				// All custom-field conditions must hold, not just one.
				if (!customFieldSet.matches(vf, e.getKey(), e.getValue(), accessor)) return false;
			}
		}

		if (text != null) {
			// The filename is tried first. The text-search custom fields are evaluated only when
			// it fails, and fields whose value or text is null are skipped.
			boolean match = SqlUtil.sqlIlike(vf.getOriginalName(), text);
			if (!match && textFields != null && customFieldSet != null) {
				for (final CustomField cf : textFields) {
					final Variant v = customFieldSet.evaluate(vf, cf, accessor);
					if (v == null) continue;
					final String val = v.getText();
					if (val == null) continue;
					if (SqlUtil.sqlIlike(v.getText(), text)) {
						match = true;
						break;
					}
				}
			}
			if (!match) return false;
		}

		return true;
	}

	/**
	 * Determine if we are able to match in-memory rather than doing a DB search.
	 */
	public boolean canMatchInMemory() {
		// True only when none of the criteria that matches() ignores are set. A null, zero or
		// negative recording-duration bound counts as unset, and an expression counts only if it
		// reports that it can be evaluated in memory.
		return !Objects.nonNull(location)
			&& !Objects.nonNull(deletedNextDays)
			&& !Objects.nonNull(importSignature)
			&& !newlyShared
			&& !newlyOwned
			&& !newlyDownloaded
			&& !StringUtil.isNotEmpty(transcriptTextContains)
			&& supervisors == null
			&& Optional.ofNullable(minRecordingDuration).orElse(0) <= 0
			&& Optional.ofNullable(maxRecordingDuration).orElse(0) <= 0
			&& (!Objects.nonNull(expression) || expression.canEvaluateInMemory());
	}

	@Override
	public VideoFile filter(final VideoFile vf) {
		// Adapts matches() to CollectionUtil.Filter: returns the same instance on a match and null
		// otherwise.
		return matches(vf) ? vf : null;
	}

	/**
	 * Accumulates criteria into a single filter instance. The live, deleted, owned, shared,
	 * supervised and playable flags stay on the builder and only take effect in build(). build()
	 * returns that same instance, so setters called afterwards still change it.
	 */
	public static class Builder {
		private VideoFileFilter filter;
		private UserPermissionProvider provider;

		private boolean includeLive;
		private boolean includeDeleted;
		private boolean owned;
		private boolean shared;
		private boolean supervised;
		private boolean playableOnly;

		private boolean includeNoLocation;
		private String rawExpression;

		/**
		 * With a null provider, build() keeps the filter's default visibility. setText, however,
		 * passes the provider to the custom field set.
		 */
		public Builder(final UserPermissionProvider provider, final UiBundle.Accessor accessor) {
			this.provider = provider;
			filter = new VideoFileFilter();
			filter.accessor = accessor;
		}

		public VideoFileFilter build() {
			if (provider != null) filter.visibility = getPermittedVideoFileVisibility(provider, includeLive, includeDeleted, owned, shared, supervised, playableOnly);
			// Without an explicit location, a circle of 20,000,000 m around 0,0 is used, which
			// spans about half the Earth's circumference and so reaches every point. Because
			// location is then non-null, canMatchInMemory() returns false unless
			// setIncludeNoLocation(true) was called.
			if (filter.location == null && !includeNoLocation) {
				filter.location = new GeoLocation(0, 0);
				filter.radius = 20000000;
			}
			return filter;
		}

		/**
		 * Reads both the builder flags and the filter fields, so it can be called with or without
		 * build(). After build(), the default location also appears. Keys keep insertion order;
		 * flag entries carry a null value. For example, a start date plus incidentStatus true
		 * yields "earliest" followed by "includeIncidentVideos".
		 */
		public String createAuditString() {
			final LinkedHashMap<String, String> args = new LinkedHashMap<>();
			if (filter.start != null) args.put("earliest", filter.accessor.formatLongDateTimeSecs(filter.start));
			if (filter.end != null) args.put("latest", filter.accessor.formatLongDateTimeSecs(filter.end));
			if (filter.operators != null) {
				final List<String> operatorNames = filter.operators.stream().map(PssUserOrGroup::toString).collect(Collectors.toList());
				args.put("deviceOperators", String.join(", ", operatorNames));
			}
			if (filter.owners != null) {
				final List<String> ownerNames = filter.owners.stream().map(PssUserOrGroup::toString).collect(Collectors.toList());
				args.put("owners", String.join(", ", ownerNames));
			}
			if (filter.devices != null) {
				final List<String> deviceIds = filter.devices.stream().map(Device::getDisplayId).collect(Collectors.toList());
				args.put("devices", String.join(", ", deviceIds));
			}
			if (filter.urn != null && !filter.urn.isEmpty()) args.put("urn", filter.urn);
			if (filter.incidentStatus != null) {
				if (filter.incidentStatus.booleanValue()) args.put("includeIncidentVideos", null);
				else args.put("includeNonIncidentVideos", null);
			}
			if (!filter.includeUnbookmarked) args.put("onlyBookmarked", null);
			if (includeDeleted) {
				// includeDeleted without includeLive is reported as onlyIncludeDeleted, matching
				// the visibility build() derives, where the live mask stays 0.
				if (!includeLive) args.put("onlyIncludeDeleted", null);
				else args.put("includeDeleted", null);
			}
			if (filter.includeRedacted) args.put("includeRedacted", null);
			if (filter.includeRoutineRecording) args.put("includeRoutineRecording", null);
			if (filter.audioOnly) args.put("audioOnly", null);
			if (owned) args.put("myVideos", null);
			if (shared) args.put("sharedVideos", null);
			if (supervised) args.put("supervisedVideos", null);
			// The double radius is concatenated as is, so a radius of 10 appears as "10.0m".
			if (filter.location != null) args.put("location", filter.location + "; " + filter.radius + "m");
			if (filter.onlySharedVideos) args.put("onlySharedVideos", null);
			if (!CollectionUtil.isEmpty(filter.downloadLocation)) args.put("downloadLocation", String.join(", ", filter.downloadLocation));
			if (filter.customFields != null && !filter.customFields.isEmpty()) args.putAll(CustomField.customFieldsToString(filter.customFields, filter.accessor));
			if (filter.text != null) args.put("text", filter.text);
			if (!StringUtil.isEmpty(rawExpression)) args.put("advancedFilter", rawExpression);
			if (filter.recordingId != null) args.put("recordingUuid", filter.recordingId.toString());
			if (filter.deletedNextDays != null) {
				// "0.#" keeps at most one decimal: 3.0 becomes "3" and 1.5 stays "1.5".
				final DecimalFormat format = new DecimalFormat("0.#");
				args.put("deletedWithinDays", format.format(filter.deletedNextDays));
			}
			if (filter.importSignature != null) args.put("importedSignature", filter.importSignature);
			// Only positive bounds are recorded, in line with the positive-only checks in
			// matches().
			if (Optional.ofNullable(filter.minDuration).orElse(0) > 0) args.put("minDuration", filter.minDuration + "s");
			if (Optional.ofNullable(filter.maxDuration).orElse(0) > 0) args.put("maxDuration", filter.maxDuration + "s");

			if (Optional.ofNullable(filter.minRecordingDuration).orElse(0) > 0) args.put("minRecordingDuration", filter.minRecordingDuration + "s");
			if (Optional.ofNullable(filter.maxRecordingDuration).orElse(0) > 0) args.put("maxRecordingDuration", filter.maxRecordingDuration + "s");

			if (filter.audioOnly) args.put("audioOnly", null);
			if (StringUtil.isNotBlank(filter.transcriptTextContains)) args.put("transcriptTextContains", filter.transcriptTextContains);
			return StringUtil.createKeyValueAuditString(args);
		}

		/** Only include videos with an end timestamp at or after this date */
		public Builder setStart(final Date start) {
			filter.start = start;
			return this;
		}

		/** Only include videos with a start timestamp at or before this date */
		public Builder setEnd(final Date end) {
			filter.end = end;
			return this;
		}

		/** Only include videos operated by the specified users (or their groups) */
		public Builder setOperators(final List<PssUserOrGroup> operators) {
			filter.operators = operators;
			return this;
		}

		/** Only include videos owned by the specified users (or their groups) */
		public Builder setOwners(final List<PssUserOrGroup> owners) {
			filter.owners = owners;
			return this;
		}

		public Builder setDevices(final List<Device> devices) {
			filter.devices = devices;
			return this;
		}

		public Builder setIncidentStatus(final Boolean incidentStatus) {
			filter.incidentStatus = incidentStatus;
			return this;
		}

		public Builder setAvailableOnly(final boolean availableOnly) {
			filter.availableOnly = availableOnly;
			return this;
		}

		public Builder setUrn(final String urn) {
			filter.urn = urn;
			return this;
		}

		public Builder setIncludeRestricted(final boolean includeRestricted) {
			filter.includeRestricted = includeRestricted;
			return this;
		}

		/**
		 * Applied in build(): without it, the live visibility mask is 0 and no live video is
		 * visible.
		 */
		public Builder setIncludeLive(final boolean includeLive) {
			this.includeLive = includeLive;
			return this;
		}

		public Builder setIncludeDeleted(final boolean includeDeleted) {
			this.includeDeleted = includeDeleted;
			return this;
		}

		public Builder setIncludeRedacted(final boolean includeRedacted) {
			filter.includeRedacted = includeRedacted;
			return this;
		}

		public Builder setIncludeRoutineRecording(final boolean includeRoutineRecording) {
			filter.includeRoutineRecording = includeRoutineRecording;
			return this;
		}

		public Builder setAudioOnly(final boolean audioOnly) {
			filter.audioOnly = audioOnly;
			return this;
		}

		/**
		 * Owned, shared and supervised are combined in build() into a mask that can only narrow
		 * the permitted visibility.
		 */
		public Builder setOwned(final boolean owned) {
			this.owned = owned;
			return this;
		}

		public Builder setShared(final boolean shared) {
			this.shared = shared;
			return this;
		}

		public Builder setSupervised(final boolean supervised) {
			this.supervised = supervised;
			return this;
		}

		public Builder setIncludePreRecordings(final boolean includePreRecordings) {
			filter.includePreRecordings = includePreRecordings;
			return this;
		}

		public Builder setIncludeUnbookmarked(final boolean includeUnbookmarked) {
			filter.includeUnbookmarked = includeUnbookmarked;
			return this;
		}

		/** Restrict videos to those within a radius of a point in the map */
		public Builder setLocation(final GeoLocation location, final Double radiusMetres) {
			filter.location = location;
			if (location != null) filter.radius = radiusMetres == null ? 10f : radiusMetres.doubleValue();
			return this;
		}

		public Builder setIncludeNoLocation(final boolean includeNoLocation) {
			this.includeNoLocation = includeNoLocation;
			return this;
		}

		/** Only include shared videos (ones not owned but in the visibility permission) */
		public Builder setOnlySharedVideos(final boolean onlySharedVideos) {
			filter.onlySharedVideos = onlySharedVideos;
			return this;
		}

		/**
		 * A null or empty list is stored unchanged; otherwise a new trimmed list without blank
		 * entries is stored.
		 */
		public Builder setDownloadLocation(final List<String> downloadLocation) {
			// Entries are trimmed and blank entries are dropped into a new list, so the caller's
			// list itself is not changed.
			filter.downloadLocation = CollectionUtil.isEmpty(downloadLocation) ? downloadLocation
				: downloadLocation.stream().map(StringUtil::trimToNull).filter(Objects::nonNull).collect(Collectors.toList());
			return this;
		}

		public Builder setCustomFields(final CustomFieldSet customFieldSet, final Map<CustomField, Variant.Pair> customFields) {
			filter.customFieldSet = customFieldSet;
			// An empty map is stored as null, so matches() skips the custom-field loop entirely.
			filter.customFields = customFields == null || customFields.isEmpty() ? null : customFields;
			return this;
		}

		/** Advanced filter expression, along with its raw text for auditing */
		public Builder setAdvancedFilter(final Expression expression, final String rawExpression) {
			filter.expression = expression;
			this.rawExpression = rawExpression;
			return this;
		}

		/** Fuzzy string-based search applied on the filename and the text search custom fields */
		public Builder setText(final String text, final CustomFieldSet customFieldSet) {
			filter.text = StringUtil.trimToNull(text);
			if (filter.text != null) {
				filter.text = SqlUtil.globToLike(filter.text);
				filter.textFields = customFieldSet.getTextSearchFields(provider);
				if (filter.customFieldSet == null) filter.customFieldSet = customFieldSet;
			}
			return this;
		}

		public Builder setRecordingUuid(final UUID recordingUuid) {
			filter.recordingId = recordingUuid;
			return this;
		}

		/**
		 * This and the import-signature and newly-* setters make canMatchInMemory() false.
		 */
		public Builder setDeletedNextDays(final Double deletedNextDays) {
			filter.deletedNextDays = deletedNextDays;
			return this;
		}

		public Builder setImportSignature(final String importSignature) {
			filter.importSignature = importSignature;
			return this;
		}

		public Builder setNewlyShared(final boolean newlyShared) {
			filter.newlyShared = newlyShared;
			return this;
		}

		public Builder setNewlyOwned(final boolean newlyOwned) {
			filter.newlyOwned = newlyOwned;
			return this;
		}

		public Builder setNewlyDownloaded(final boolean newlyDownloaded) {
			filter.newlyDownloaded = newlyDownloaded;
			return this;
		}

		public Builder setPssUserStats(final PssUserStats loggedInUserStats) {
			filter.loggedInUserStats = loggedInUserStats;
			return this;
		}

		public Builder setMinDuration(final Integer minDuration) {
			filter.minDuration = minDuration;
			return this;
		}

		public Builder setMaxDuration(final Integer maxDuration) {
			filter.maxDuration = maxDuration;
			return this;
		}

		public Builder setMinRecordingDuration(final Integer minRecordingDuration) {
			filter.minRecordingDuration = minRecordingDuration;
			return this;
		}

		public Builder setMaxRecordingDuration(final Integer maxRecordingDuration) {
			filter.maxRecordingDuration = maxRecordingDuration;
			return this;
		}

		public Builder setTranscriptTextContains(final String transcriptTextContains) {
			filter.transcriptTextContains = transcriptTextContains;
			return this;
		}
	}

	/**
	 * Builds two masks: bit 1 for owned, 2 for shared and 8 for supervised. Playback permissions
	 * and the owned/shared/supervised choice can only clear bits. For example, with includeLive,
	 * VIDEO_ACCESS_OWNED and VIDEO_ACCESS_SHARED give 3; playableOnly with only VIDEO_PLAY_OWNED
	 * reduces this to 1; shared alone then gives 1 & 2 = 0, so no live video is visible.
	 */
	public static OwnedItemVisibility getPermittedVideoFileVisibility(
		final UserPermissionProvider provider,
		final boolean includeLive,
		final boolean includeDeleted,
		final boolean owned,
		final boolean shared,
		final boolean supervised,
		final boolean playableOnly) {

		// bit flags: 1 = owned, 2 = shared, 8 = supervised, 0x1f = all
		int liveVisibility = 0;
		int deletedVisibility = 0;

		// get visibility for live videos
		if (includeLive) {
			// An ALL permission sets 0x1f and skips the individual checks. It also sets bits 4 and
			// 16, which no individual permission grants and which any narrowing mask below clears.
			if (provider.hasPermission(PssPermission.VIDEO_ACCESS_ALL)) liveVisibility |= 0x1f;
			else {
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_OWNED)) liveVisibility |= 1;
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_SHARED)) liveVisibility |= 2;
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_SUPERVISED)) liveVisibility |= 8;
			}
		}

		// get visibility for deleted videos
		if (includeDeleted) {
			if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_ALL)) deletedVisibility |= 0x1f;
			else {
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_OWNED)) deletedVisibility |= 1;
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_SHARED)) deletedVisibility |= 2;
				if (provider.hasPermission(PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED)) deletedVisibility |= 8;
			}
		}

		// restrict to video files that are playable by the user
		if (playableOnly) {
			int playableFilter = 0;

			if (provider.hasPermission(PssPermission.VIDEO_PLAY_ALL)) playableFilter |= 0x1f;
			else {
				if (provider.hasPermission(PssPermission.VIDEO_PLAY_OWNED)) playableFilter |= 1;
				if (provider.hasPermission(PssPermission.VIDEO_PLAY_SHARED)) playableFilter |= 2;
				if (provider.hasPermission(PssPermission.VIDEO_PLAY_SUPERVISED)) playableFilter |= 8;
			}

			// Applied to both masks, so playback rights narrow live and deleted visibility alike.
			liveVisibility &= playableFilter;
			deletedVisibility &= playableFilter;
		}

		// restrict to video files that are owned, shared or supervised by the user
		if (owned || shared || supervised) {
			int filter = 0;
			if (owned) filter |= 1;
			if (shared) filter |= 2;
			if (supervised) filter |= 8;

			liveVisibility &= filter;
			deletedVisibility &= filter;
		}

		// The masks are tied to the logged-in user, since owned, shared and supervised are judged
		// relative to that user.
		return new OwnedItemVisibility(provider.getLoggedInUser(), liveVisibility, deletedVisibility, false);
	}
}
