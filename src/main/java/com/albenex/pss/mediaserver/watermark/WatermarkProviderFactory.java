package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;

import java.util.List;

/**
 * Makes a {@link WatermarkProvider} from a watermark profile configuration, or from watermark
 * settings (whose stored configuration is parsed).
 */
public class WatermarkProviderFactory {

    public WatermarkProvider create(WatermarkProfileConfig config) {
        return new WatermarkProviderImpl(config);
    }

    /**
     * Settings that are missing or hold no configuration give a provider without watermarks.
     */
    public WatermarkProvider create(WatermarkSettings settings) {
        WatermarkProfileConfig config = settings == null ? null : settings.getParsedConfiguration();
        if (config == null) {
            return () -> List.of();
        }
        return create(config);
    }
}
