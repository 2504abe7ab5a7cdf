/*
 * Adds allow_recording_in_hush_mode to device_profile through the SimpleUpgrader base, with
 * existing rows defaulting to true.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAllowRecordingInHushModeToDeviceProfile extends SimpleUpgrader {

   public AddAllowRecordingInHushModeToDeviceProfile() {
      super(new DefaultValueSet.DefaultValueEntry("device_profile","allow_recording_in_hush_mode",true));
   }

}
