/*
 * Upgrade step adding rtsp_video_codec to settings, defaulting to the ordinal of
 * Settings.RtspVideoCodec.H264, so reordering that enum would change what stored values mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoCodecToRtspSettings extends SimpleUpgrader {
    public AddVideoCodecToRtspSettings() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "rtsp_video_codec",
                        Settings.RtspVideoCodec.H264.ordinal()
                )
        );
    }
}
