/*
 * Adds audio_consent_required to device_profile through SimpleUpgrader, with existing rows
 * defaulting to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAudioConsentToDeviceProfile extends SimpleUpgrader {

   public AddAudioConsentToDeviceProfile() {
      super( new DefaultValueSet.DefaultValueEntry( "device_profile", "audio_consent_required", false ));
   }

}
