package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;
import java.util.List;

import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.model.BurninDefaultVisibilityPolicy;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;

/**
 * Web API JSON for the video file: what the media lists show of a recording file, and with full
 * details also its frame size and signature check result.
 */
public class VideoFileAdto {

    public Long id;
    public String urn;
    public String path;
    public String originalName;
    public Date startTime;
    public Date endTime;
    public long durationMs;
    public String deviceName;
    public UserNameAdto operator;
    public VideoFileMediaType mediaType;
    public boolean restricted;
    public boolean preRecording;
    public boolean bookmarked;
    public boolean local;
    public List<CustomFieldAdto> customFields;
    public ThumbnailAdto thumbnail;
    /** What the caller may do with the file (VideoFileAllowedActions.asString). */
    public String allowedActions;
    /** Whether the burn-in metadata is shown by default when the file is played. */
    public boolean showBurninByDefault;
    public PlayRecordingAdto.PlayAssetInfo playAssetInfo;
    public List<GeoFixEntryAdto> locationEntries;
    public GeoFixEntryAdto startLocation;

    // full details only
    public Integer frameWidth;
    public Integer frameHeight;
    public Float fps;
    public String verificationResult;
    public String verificationMessage;

    public VideoFileAdto() {
    }

    /**
     * @param fieldSet the media fields the custom field values were worked out from (taken for
     *                 the callers' sake; the values come in customFields)
     */
    public VideoFileAdto(VideoFile vf, List<CustomFieldAdto> customFields, ThumbnailAdto thumbnail, boolean fullDetails,
            SignatureVerificationResult currentVerificationResult, VideoFileAllowedActions actions,
            BurninDefaultVisibilityPolicy burninVisibilityPolicy, CustomFieldSet fieldSet, PlayRecordingAdto.PlayAssetInfo playAssetInfo) {
        this.id = vf.getId();
        this.urn = vf.getUrn();
        this.originalName = vf.getOriginalName();
        this.startTime = vf.getStartTimeStamp();
        this.endTime = vf.getEndTimeStamp();
        this.durationMs = vf.getDuration() / 90; // the file keeps its duration in 90 kHz ticks
        this.deviceName = vf.getDevice() == null ? null : vf.getDevice().getDisplayId();
        this.operator = UserNameAdto.convert(vf.getOperator());
        this.mediaType = vf.getMediaType();
        this.restricted = vf.isRestricted();
        this.preRecording = vf.isPreRecording();
        this.bookmarked = StringUtil.isNotEmpty(vf.getBookmarkConfig());
        this.local = vf.isLocal();
        this.customFields = customFields;
        this.thumbnail = thumbnail;
        this.allowedActions = actions == null ? null : actions.asString();
        this.showBurninByDefault = burninVisibilityPolicy != null && burninVisibilityPolicy.showMetadataByDefault(vf);
        this.playAssetInfo = playAssetInfo;
        if (fullDetails) {
            this.frameWidth = vf.getFrameWidth();
            this.frameHeight = vf.getFrameHeight();
            this.fps = vf.getFps();
            if (currentVerificationResult != null) {
                this.verificationResult = String.valueOf(currentVerificationResult.getResult());
                this.verificationMessage = currentVerificationResult.getMessage();
            }
        }
    }
}
