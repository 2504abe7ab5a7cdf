/*
 * Schema upgrade step whose one override names the video_file table as the table to reindex.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class UpdateVideoFileIndex extends AbstractUpgrader {

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("video_file");
  }

}
