/*
 * Registers false, given as SQL text, as the default for the clean_odd_deleted_video_files column
 * on installation_flags.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagsCleanOddDeletedVideoFiles extends SimpleUpgrader {
  public AddInstallationFlagsCleanOddDeletedVideoFiles() {
    super(
        new DefaultValueSet.DefaultValueEntry("installation_flags", "clean_odd_deleted_video_files", "false")
    );
  }
}
