/*
 * Presents the recording review cycle settings to the API, together with the base settings handled
 * by BaseSettingsAdto. The Settings constructor copies every field from the stored
 * RecordingReviewCycleConfig. It adds the server's time zone, so a client can read cycleStartDate
 * and the start days in the zone the server uses.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.ZoneId;
import java.util.Date;

public class RecordingReviewCycleConfigAdto extends BaseSettingsAdto {

    @Schema(description = "Whether the random review feature is currently enabled")
    public boolean isEnabled;
    @Schema(description = "How many recordings each user is to review in a cycle")
    public int userReviewTarget;
    @Schema(description = "The type of interval on which a cycle will repeat")
    public CycleType cycleType;
    @Schema(description = "The start date of the initial recording review cycle associated with this config")
    public Date cycleStartDate;
    @Schema(description = "The system time zone used to interpret recording review cycle dates",
            accessMode = Schema.AccessMode.READ_ONLY)
    public String cycleTimeZone;
    @Schema(description = "Nullable day of the week to start the review goal cycle, for weekly only. 1: Monday - 7: Sunday",
            nullable = true)
    public int startDayOfWeek;
    @Schema(description = "Nullable  day of the month to start the review goal cycle, for monthly only. 1-31",
            nullable = true)
    public int startDayOfMonth;
    @Schema(description = "How often the cycle restarts, e.g. every 3 (cycleFrequency) weeks (cycleType)")
    public int cycleFrequency;
    @Schema(description = "Whether to enable a specific length range for media eligible for random review")
    public boolean enableMediaDuration;
    @Schema(description = "Minimum duration of recordings eligible for review", nullable = true)
    public Integer minRecordingDuration;
    @Schema(description = "Maximum duration of recordings eligible for review", nullable = true)
    public Integer maxRecordingDuration;
    @Schema(description = "Custom predicate language for video filtering")
    public String advancedFilter;

    /**
     * Used with cycleFrequency: WEEKLY with a frequency of 2 repeats every second week.
     * startDayOfWeek applies to WEEKLY and startDayOfMonth to MONTHLY.
     */
    public enum CycleType {
        DAILY, WEEKLY, MONTHLY;
    }

    /**
     * Leaves every field at its Java default; since the fields are public, a deserializer or
     * caller can fill them directly.
     */
    public RecordingReviewCycleConfigAdto() {
    }

    /**
     * The base constructor runs first with the same settings and readOnly flag. Settings must hold
     * a non-null RecordingReviewCycleConfig, because its fields are read without a check.
     */
    public RecordingReviewCycleConfigAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        RecordingReviewCycleConfig recordingReviewCycleConfigTmp = settings.getRecordingReviewCycleConfig();
        this.isEnabled = recordingReviewCycleConfigTmp.isEnabled;
        this.userReviewTarget = recordingReviewCycleConfigTmp.userReviewTarget;
        this.cycleType = recordingReviewCycleConfigTmp.cycleType;
        this.cycleStartDate = recordingReviewCycleConfigTmp.cycleStartDate;
        // Not part of the stored config: it is read from the JVM default zone each time an
        // instance is built, so it follows the server's zone setting.
        this.cycleTimeZone = ZoneId.systemDefault().getId();
        this.startDayOfWeek = recordingReviewCycleConfigTmp.startDayOfWeek;
        this.startDayOfMonth = recordingReviewCycleConfigTmp.startDayOfMonth;
        this.cycleFrequency = recordingReviewCycleConfigTmp.cycleFrequency;
        this.enableMediaDuration = recordingReviewCycleConfigTmp.enableMediaDuration;
        this.minRecordingDuration = recordingReviewCycleConfigTmp.minRecordingDuration;
        this.maxRecordingDuration = recordingReviewCycleConfigTmp.maxRecordingDuration;
        this.advancedFilter = recordingReviewCycleConfigTmp.advancedFilter;
    }
}
