/*
 * Turns a stored or transient incident clip into its API form and hides fields according to the
 * caller's allowed actions. The constructor first passes the first video file, the device, and the
 * local and restricted flags to VideoClipAdto through static helpers. It then clears device,
 * operator, notes and visible duration when their singleton custom fields are not visible. Next it
 * computes the duration, the allowed-action strings, the annotation JSON and the video id lists.
 * associateWithAssistedRedaction may be called afterwards to attach redaction details, which
 * isAiRedactionClip then reads.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.TrackedExportStatus;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.ProjectStatus;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.model.calipsa.RedactionProjectRender;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.IncidentAllowedActions;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IncidentVideoClipAdto extends VideoClipAdto {

	/**
	 * Left null for a transient clip
	 */
	@Schema(description = "Unique identifier of the clip which has been saved")
	public Long id;

    @Schema(description = "Unique identifier for the clip that clip was cloned from")
    public Long clonedFromId;

	@Schema(description = "List video ids in the clip")
	public List<Long> videoIds;

    @Schema(description = "List video ids in the clip, except that pre-record videos are replaced with the subsequent real video to which they relate")
    public List<Long> publicVideoIds;

	@Schema(description = "Notes relating to the incident video clip")
	public String notes;

	@Hidden
	public String allowedActions;

	@Hidden
	public String allowedActionsIfCloned;

	@Schema(description = "JSON configuration to describe various annotations during playback")
	public String annotationConfig;

	@Schema(description = "JSON configuration to describe bookmarks available during web playback")
	public String bookmarks;

	@ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "List of user defined fields"))
	public List<CustomFieldAdto> mediaFields;

	@Schema(description = "Unique id for the recording")
	public String recordingUuid;

	@Schema(description = "Unique id for grouping incident clips together")
    public String recordingGroupId;

	@Schema(description = "Describes if the clip has had its bounds adjusted")
	public boolean isClipped;

	@Schema(description = "The audio channel to use in this clip")
	public int audioStreamIndex;

	@Schema(description = "The video channel to use in this clip")
	public int videoStreamIndex;

	@Schema(description = "If known, estimated time in ms to redact the clip using AI service")
    public double estimatedAiRedactionTimeMs;

	@Schema(description = "Identifies order index for a clip within all the clips listed for the owner incident")
	public int indexInIncident;

	@Schema(description = "If set, defines the reference for an associated assisted redaction project")
	public RedactionProjectAdto redactionProject;

	@Schema(description = "If set, defines the latest Assisted Redaction render of this clip")
	public IncidentVideoClipAdto redactedClip;

	@Schema(description = "If set, defines a composed clip consisting of all videos associated with the clip, clipped")
	public IncidentVideoClipAdto composedClip;

	@Schema(description = "Describes the tracked export status of the clip")
	public TrackedExportStatus exportStatus;

	@Schema(description = "Indicates if the clip is available. The clip is considered available if all associated video files are available (content okay and not deleted).")
	public boolean isAvailable;

	@SuppressWarnings("unused")
    protected IncidentVideoClipAdto() {

	}

	public IncidentVideoClipAdto(IncidentVideoClip clip, ThumbnailAdto thumbnail, IncidentAllowedActions actions, IncidentAllowedActions.ClipEditMode clipEditMode,
			List<GeoFixEntry> locationEntries, List<CustomFieldAdto> mediaFields, String recordingGroupId, boolean isClipped, CustomFieldSet customFieldSet, PlayRecordingAdto.PlayAssetInfo playAssetInfo, 
			int audioStreamIndex, int videoStreamIndex) {

		// Java allows only static calls inside a super(...) argument list, so the helpers below
		// are static. A clip with no video files passes null as its first file.
		super(getFirstVideoFile(clip), clip.getDevice(), thumbnail, isLocalClip(clip), isRestrictedClip(clip), playAssetInfo);

		// A transient clip keeps a null id, and isAiRedactionClip compares against that id.
		if (!clip.isTransient()) {
			this.id = clip.getId();
		}
		// Both lists are presized to the file count. publicVideoIds ends up shorter by the number
		// of pre-recording files.
		this.videoIds = new ArrayList<Long>(clip.getVideoFiles().size());
        this.publicVideoIds = new ArrayList<Long>(clip.getVideoFiles().size());
		this.startTime = clip.getStartTimeStamp();
        this.audioStreamIndex = audioStreamIndex;
        this.videoStreamIndex = videoStreamIndex;
        this.isAvailable = clip.isAvailable();

        // deviceName and operator are fields of VideoClipAdto. They are nulled here when the
        // matching clip field is hidden from this caller.
        if (!actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DEVICE))) {
			this.deviceName = null;
		}
		if (!actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_OPERATOR))) {
			this.operator = null;
		}
		else {
		    // When the operator field is visible but no operator was filled in, an empty
		    // UserNameAdto is sent. In this constructor a null operator therefore means hidden.
		    if (this.operator == null) {
		        this.operator = new UserNameAdto();
		    }
		}
		if (!actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_NOTES))) {
			this.notes = null;
		}
		else if (StringUtil.isEmpty(clip.getNotes())) {
			this.notes = "";
		}
		else {
			this.notes = clip.getNotes();
		}
		
		// The duration comes from a VideoFileClipBuffer over the whole clip and is set whether or
		// not the field is visible. visibleDurationSeconds is copied from it only when the
		// duration field is visible.
		this.durationSeconds = new VideoFileClipBuffer(clip).getDuration();

		if (actions.isVisibleCustomField(customFieldSet.findSingletonField(CustomField.CustomFieldFieldType.CLIP_DURATION))) {
			this.visibleDurationSeconds = durationSeconds;
		}

		// Allowed actions depend on whether the first video file can be viewed
		VideoFile firstVideoFile = getFirstVideoFile(clip);
		// With no video files, canView is false.
		boolean canView = firstVideoFile != null && firstVideoFile.canViewFile();
		this.allowedActions = actions.asClipString(clip, clipEditMode, canView);
		// The second string is worked out as if the clip were in CLONED edit mode. This gives the
		// actions a copy of the clip would allow.
		this.allowedActionsIfCloned = actions.asClipString(clip, IncidentAllowedActions.ClipEditMode.CLONED, canView);

		// A missing or empty config becomes "{}".
		String anno = StringUtil.defaultIfEmpty(clip.getAnnotationConfig(), "{}");
		// Example: a stored config "[{...}]" is sent as "{ \"annotations\": [{...}]}", so
		// array-shaped configs reach the client as objects.
		if (anno.startsWith("[")) {
			// Wrap a plain array configuration in an object under "annotations"
			anno = "{ \"annotations\": " + anno + "}";
		}
		this.annotationConfig = anno;
		this.bookmarks = clip.getBookmarkConfig();
		this.locationEntries = GeoFixEntryAdto.fromEntries(locationEntries);
		this.mediaFields = mediaFields;
		for (VideoFile vf : clip.getVideoFiles()) {
			this.videoIds.add(vf.getId());

	        // Pre-recording files go into videoIds but are left out of publicVideoIds. For
	        // example, files pre 5, 6 and 7 give videoIds [5, 6, 7] and publicVideoIds [6, 7].
	        if (!vf.isPreRecording()) {
	            this.publicVideoIds.add(vf.getId());
	        }
		}
		// Stays null when the clip has no recording identifier; otherwise it holds the
		// identifier's string form.
		this.recordingUuid = clip.getRecordingIdentifier() == null ? null : clip.getRecordingIdentifier().toString();

		this.recordingGroupId = recordingGroupId;
		this.isClipped = isClipped;
		// The constructor has no position information, so every clip built here starts at index 0.
		this.indexInIncident = 0;
		// A missing export status is reported as NO, so this field is never null after
		// construction.
		this.exportStatus = clip.getExportStatus() == null ? TrackedExportStatus.NO : clip.getExportStatus();
	}


	/**
	 * Associate an assisted redaction-related project with the original incident clip
	 */
	public void associateWithAssistedRedaction(RedactionProject r) {

		// Each call builds a new RedactionProjectAdto and replaces any earlier one. The original
		// clip is dereferenced directly, while the composed clip may be absent and then gives a
		// null id.
		RedactionProjectAdto redactionProjectAdto = new RedactionProjectAdto();
		redactionProjectAdto.originalIncidentClipId = r.getOriginalClip().getId();
		redactionProjectAdto.composedClipId = r.getComposedClip() != null ? r.getComposedClip().getId() : null;
		redactionProjectAdto.projectId = r.getProjectId();
		redactionProjectAdto.projectName = r.getProjectName();
		// REDACTED_CLONED is reported to the client as REDACTED
		redactionProjectAdto.projectStatus = r.getProjectStatus().equals(ProjectStatus.REDACTED_CLONED)
				? ProjectStatus.REDACTED
				: r.getProjectStatus();

		RedactionProjectRender latestRender = r.getLatestRender();
		// latestRedactedClipId stays null when the project has no render yet. The redactedClip
		// field is not set here.
		if (latestRender != null) {
			redactionProjectAdto.latestRedactedClipId = latestRender.getRedactedClip().getId();
		}

		this.redactionProject = redactionProjectAdto;
	}

	public boolean isAiRedactionClip() {
		// True only when a project is attached and this clip is not its original. For example, a
		// project with originalIncidentClipId 10 gives true on clip 12 and false on clip 10.
		// Objects.equals means a transient clip (null id) gives true whenever the project's
		// original id is not null.
		return this.redactionProject != null && !Objects.equals(this.redactionProject.originalIncidentClipId, this.id);
	}

	/**
	 * Function exists because static needed before super call
	 * @return null if no video files
	 */
	static VideoFile getFirstVideoFile(IncidentVideoClip clip) {
		// Returns the first file in list order, or null for an empty list, as the Javadoc states.
		return clip.getVideoFiles().size() == 0 ? null : clip.getVideoFiles().get(0);
	}

	/**
	 * Function exists because static needed before super call
	 */
	static boolean isRestrictedClip(IncidentVideoClip clip) {
		return IncidentAllowedActions.isRestrictedClip(clip);
	}

	/**
	 * Function exists because static needed before super call
	 */
	static boolean isLocalClip(IncidentVideoClip clip) {
		// A clip counts as local exactly when the shared check finds no remote files in it.
		return !IncidentAllowedActions.clipContainsRemoteFiles(clip);
	}
}
