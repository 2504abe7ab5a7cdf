/*
 * Names incident_video_file_removal as the only table this upgrade reindexes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIncidentFileRemovalIndexes extends AbstractUpgrader {
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("incident_video_file_removal");
  }
}
