/*
 * Registers false, given as SQL text, as the default for the mark_generating_reposrt_as_failed
 * column on installation_flags.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagsMarkGeneratingReportsAsFailed extends SimpleUpgrader {
  public AddInstallationFlagsMarkGeneratingReportsAsFailed() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "mark_generating_reposrt_as_failed", "false"));
  }
}
