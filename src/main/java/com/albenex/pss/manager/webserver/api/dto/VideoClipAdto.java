package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * Web API JSON details shared by clips of media: the recording device and operator, when the clip
 * starts and how long it is, its thumbnail and streams, whether its media is held on this server
 * and whether it is restricted. Subclasses fill the start time, duration and location entries for
 * their kind of clip; the operator is the first video's operator.
 */
public class VideoClipAdto {

    /** Recording devices the client shows specially. */
    public enum SpecialDeviceType {
        /** A source device (footage imported rather than recorded by a body camera). */
        SOURCE
    }

    @Schema(description = "Name of the device that recorded the clip")
    public String deviceName;

    @Schema(description = "Set when the recording device is of a kind the client shows specially")
    public SpecialDeviceType deviceType;

    @Schema(description = "The operator of the device when the clip was recorded")
    public UserNameAdto operator;

    @Schema(description = "Start time of the clip")
    public Date startTime;

    @Schema(description = "Duration of the clip in seconds")
    public double durationSeconds;

    @Schema(description = "Duration of the clip in seconds, when the caller may see it")
    public Double visibleDurationSeconds;

    @Schema(description = "Thumbnail of the clip")
    public ThumbnailAdto thumbnail;

    @Schema(description = "True if the clip's media is held on this server")
    public boolean isLocal;

    @Schema(description = "True if the clip is restricted")
    public boolean isRestricted;

    @Schema(description = "The audio and video streams of the clip's media")
    public PlayRecordingAdto.PlayAssetInfo playAssetInfo;

    @ArraySchema(schema = @Schema(implementation = GeoFixEntryAdto.class, description = "Locations recorded during the clip"))
    public List<GeoFixEntryAdto> locationEntries;

    protected VideoClipAdto() {
    }

    /**
     * @param firstVideo the clip's first video file, or null
     * @param device the recording device, or null
     */
    protected VideoClipAdto(VideoFile firstVideo, Device device, ThumbnailAdto thumbnail, boolean isLocal,
            boolean isRestricted, PlayRecordingAdto.PlayAssetInfo playAssetInfo) {
        if (device != null) {
            this.deviceName = device.getDisplayId();
            if (device.isSource()) {
                this.deviceType = SpecialDeviceType.SOURCE;
            }
        }
        if (firstVideo != null) {
            this.startTime = firstVideo.getStartTimeStamp();
            if (firstVideo.getOperator() != null) {
                this.operator = UserNameAdto.convert(firstVideo.getOperator());
            }
        }
        this.thumbnail = thumbnail;
        this.isLocal = isLocal;
        this.isRestricted = isRestricted;
        this.playAssetInfo = playAssetInfo;
    }
}
