/*
 * Adds the ivr_recording_property object and makes no other schema change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIvrRecordingProperties extends AbstractUpgrader {
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("ivr_recording_property");
  }
}
