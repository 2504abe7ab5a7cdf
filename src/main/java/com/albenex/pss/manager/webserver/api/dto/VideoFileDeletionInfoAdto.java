package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.DeviceFileDeletionInfo;
import com.albenex.pss.manager.model.deletion.Reason;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

/**
 * Web API JSON for when a video file is due to be deleted and why, with the reason explained in
 * the caller's language. A reason without a date (e.g. the file is in an incident) has a null
 * date.
 */
@Schema(description = "Scheduled deletion information of a video file.")
public class VideoFileDeletionInfoAdto {

    @Schema(description = "Why the file will be deleted, or kept.")
    public Reason reason;

    @Schema(description = "When the file is scheduled to be deleted; null when no date applies.")
    public Date scheduledDeletionDate;

    @Schema(description = "The reason explained in the caller's language.")
    public String explanation;

    public VideoFileDeletionInfoAdto(DeviceFileDeletionInfo info, UiBundle.Accessor ui) {
        this.reason = info.getReason();
        this.scheduledDeletionDate = info.getScheduledDeletionDate();
        this.explanation = info.getDeleteDateExplanation(null, ui, true);
    }
}
