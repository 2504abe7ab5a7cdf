/*
 * Adds audio_codec to device_profile through SimpleUpgrader, with a null default for existing
 * rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAudioCodecToDeviceProfile extends SimpleUpgrader {

   public AddAudioCodecToDeviceProfile() {
      super( new DefaultValueSet.DefaultValueEntry( "device_profile", "audio_codec", null ));
   }
}
