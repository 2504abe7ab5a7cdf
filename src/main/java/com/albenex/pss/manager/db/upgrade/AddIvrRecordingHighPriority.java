/*
 * Registers false as the default for the high_priority column on ivr_recording, so existing
 * recordings are not high priority.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIvrRecordingHighPriority extends SimpleUpgrader {
  public AddIvrRecordingHighPriority() {
    super(new DefaultValueSet.DefaultValueEntry("ivr_recording", "high_priority", false));
  }
}
