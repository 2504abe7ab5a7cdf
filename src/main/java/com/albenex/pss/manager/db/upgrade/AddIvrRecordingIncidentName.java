/*
 * Registers null as the default for the incident_name column on ivr_recording, leaving existing
 * recordings without one.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIvrRecordingIncidentName extends SimpleUpgrader {
  public AddIvrRecordingIncidentName() {
    super(new DefaultValueSet.DefaultValueEntry("ivr_recording", "incident_name", null));
  }
}
