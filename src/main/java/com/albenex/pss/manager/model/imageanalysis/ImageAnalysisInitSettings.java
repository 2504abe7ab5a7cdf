/*
 * Reads the image-analysis settings from an InitSettingsConfig, passing a default for each key: a
 * scan timeout in minutes, a retry delay in seconds, a handler type that defaults to ftp, and a
 * debug flag that defaults to false.
 */
package com.albenex.pss.manager.model.imageanalysis;

import com.albenex.pss.manager.logic.imageanalysis.ImageScanHandlerType;
import com.albenex.pss.manager.model.InitSettingsConfig;

import java.io.Serializable;

public record ImageAnalysisInitSettings(InitSettingsConfig properties) implements Serializable {
    public int timeoutPeriodForImageScansMins() {
        // The default of 12 * 60 is 720 minutes, or twelve hours.
        return properties.getIntegerProperty("image.analysis.timeout.mins", 12 * 60);
    }

    public int retryDelayForFailuresSecs() {
        return properties.getIntegerProperty("image.analysis.retry.wait.secs", 10);
    }

    public ImageScanHandlerType getHandlerType() {
        return ImageScanHandlerType.forName(properties.getProperty("image.analysis.type",
                ImageScanHandlerType.ftp.name()));
    }

    public boolean isDebugLogging() {
        return properties.getProperty("image.analysis.debug", false);
    }
}
