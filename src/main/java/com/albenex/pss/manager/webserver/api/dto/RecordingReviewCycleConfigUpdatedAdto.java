/*
 * Pairs a RecordingReviewCycleConfig with a flag telling whether saving it should open a new
 * review cycle. setShouldStartNewCycle derives that flag by comparing the stored config with the
 * incoming one.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.util.DateUtil;

/**
 * Used to include whether a RecordingReviewCycle should be created as part of updating RecordingReviewCycleConfig.
 */
public class RecordingReviewCycleConfigUpdatedAdto {

    public RecordingReviewCycleConfig config;
    public boolean shouldStartNewCycle;

    public RecordingReviewCycleConfigUpdatedAdto() {
    }

    public RecordingReviewCycleConfigUpdatedAdto(RecordingReviewCycleConfig config, boolean shouldStartNewCycle) {
        this.config = config;
        this.shouldStartNewCycle = shouldStartNewCycle;
    }

    // if any of the parameters that impact cycle starts are updated, we should start a new cycle
    public void setShouldStartNewCycle(RecordingReviewCycleConfig oldConfig, RecordingReviewCycleConfig newConfig) {
        // A null newConfig returns without touching the flag, keeping the value from the
        // constructor or an earlier call. oldConfig must be non-null.
        if (newConfig == null) return;

        // Only scheduling fields count here. For example, cycleFrequency going from 2 to 3, or
        // cycleType from WEEKLY to MONTHLY, sets true. A change limited to enableMediaDuration,
        // the duration limits or advancedFilter leaves it false. Start dates go through
        // DateUtil.areEqual rather than reference comparison.
        shouldStartNewCycle = oldConfig.isEnabled != newConfig.isEnabled ||
            oldConfig.cycleType != newConfig.cycleType ||
            !DateUtil.areEqual(oldConfig.cycleStartDate, newConfig.cycleStartDate) ||
            oldConfig.startDayOfWeek != newConfig.startDayOfWeek ||
            oldConfig.startDayOfMonth != newConfig.startDayOfMonth ||
            oldConfig.cycleFrequency != newConfig.cycleFrequency;
    }
}
