/*
 * Adds rtsp_audio_codec to settings with the ordinal of G711_ULAW as its default, so the stored
 * number depends on the order of the RtspAudioCodec constants.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAudioCodecToRtspSettings extends SimpleUpgrader {

   public AddAudioCodecToRtspSettings() {
      super( new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_audio_codec", Settings.RtspAudioCodec.G711_ULAW.ordinal() ));
   }
}
