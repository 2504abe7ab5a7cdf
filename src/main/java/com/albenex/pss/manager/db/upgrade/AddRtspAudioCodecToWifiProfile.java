/*
 * Adds rtsp_audio_codec to wifi_profile; its default is passed as the four-character string
 * "null", not a Java null reference.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspAudioCodecToWifiProfile extends SimpleUpgrader {

	public AddRtspAudioCodecToWifiProfile() {
		super(new DefaultValueSet.DefaultValueEntry("wifi_profile", "rtsp_audio_codec", "null"));
	}
}
