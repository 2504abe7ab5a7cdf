package com.albenex.pss.manager.logic.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;

import java.util.List;

/**
 * Resolves watermark settings (playback or export) into the watermarks to draw. It holds no state,
 * so a new instance may be made for each use.
 */
public class WatermarkLogic {

    private final WatermarkProviderFactory providerFactory = new WatermarkProviderFactory();

    /**
     * The watermarks of the settings; empty when the settings are null, disabled or have no
     * configuration.
     */
    public List<Watermark> getWatermarks(WatermarkSettings settings) {
        if (settings == null || !settings.enabled) {
            return List.of();
        }
        return providerFactory.create(settings).getWatermarks();
    }

    public boolean isEnabled(WatermarkSettings settings) {
        return !getWatermarks(settings).isEmpty();
    }
}
