/*
 * Adds the ivr_recording and ivr_recording_video_file objects together in one upgrade.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIvrRecordings extends AbstractUpgrader {
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("ivr_recording", "ivr_recording_video_file");
  }
}
