/*
 * Groups the video clips and media fields of one recording inside an incident for the API, keyed
 * by a recording group id. The public constructor sets the id and an empty, mutable clips list for
 * the caller to fill. The other public fields are left for the caller to assign.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Schema(description = "Represents a recording associated with an incident, containing video clips and metadata.")
public class IncidentRecordingAdto {

    @Schema(description = "Unique identifier for the recording group.")
    public String recordingGroupId;

    @Schema(description = "The operator who created the recording.")
    public UserNameAdto operator;

    @Schema(description = "Name of the device that captured the recording.")
    public String deviceName;

    @Schema(description = "Type of device that captured the recording.")
    public VideoClipAdto.SpecialDeviceType deviceType;

    @Schema(description = "Start time of the recording.")
    public Date startTime;

    /**
     * This is a primitive, so it reads 0 when unset. The visible duration below is nullable, so it
     * can be absent when the duration field is hidden from the caller.
     */
    @Schema(description = "Duration of the recording in seconds.")
    public double durationInSeconds;

    @Schema(description = "Visible duration of the recording in seconds, may differ from actual duration.")
    public Double visibleDurationSeconds;
    
    @ArraySchema(schema = @Schema(implementation = CustomFieldAdto.class, description = "Custom fields associated with the media."))
    public List<CustomFieldAdto> mediaFields;
    
    @ArraySchema(schema = @Schema(implementation = IncidentVideoClipAdto.class, description = "Video clips contained in this recording."))
    public List<IncidentVideoClipAdto> clips;

    @Schema(description = "Allowed actions for this recording.")
    public String allowedActions;
    

    @SuppressWarnings("unused")
    protected IncidentRecordingAdto() {

    }

    public IncidentRecordingAdto(String recordingGroupId) {
        this.recordingGroupId = recordingGroupId;
        // Starts as an empty list, so callers can add clips without a null check.
        clips = new ArrayList<IncidentVideoClipAdto>();
    }
}
