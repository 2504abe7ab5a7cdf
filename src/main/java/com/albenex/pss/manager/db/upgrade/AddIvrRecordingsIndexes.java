/*
 * Names ivr_recording_video_file as the only table this upgrade reindexes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIvrRecordingsIndexes extends AbstractUpgrader {
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("ivr_recording_video_file");
  }
}
