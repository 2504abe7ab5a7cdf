package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.manager.hibernate.JsonUserType;

/**
 * Watermarks drawn on thumbnails, stored as one JSON column of the settings row: the same shape as the export
 * watermark settings (enabled, and the configuration as serialized WatermarkProfileConfig). New settings have
 * thumbnail watermarks off.
 */
public class ThumbnailWatermarkSettings extends WatermarkSettings {
    private static final long serialVersionUID = 1L;

    /**
     * Binds this class to a JSON column.
     */
    public static class ThumbnailWatermarkSettingsUserType extends JsonUserType<ThumbnailWatermarkSettings> {
        public ThumbnailWatermarkSettingsUserType() {
            super(ThumbnailWatermarkSettings.class);
        }
    }
}
