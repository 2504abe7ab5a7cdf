/*
 * Registers null as the default for the media_mark_config column on ivr_recording, leaving
 * existing recordings without a config.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIvrRecordingMediaMarkConfig extends SimpleUpgrader {
  public AddIvrRecordingMediaMarkConfig() {
    super(new DefaultValueSet.DefaultValueEntry("ivr_recording", "media_mark_config", null));
  }
}
