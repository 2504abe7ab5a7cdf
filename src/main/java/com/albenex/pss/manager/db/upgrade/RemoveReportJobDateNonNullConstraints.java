package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

/**
 * The report job date fields shouldn't have non-null
 * constraints.
 * 
 */
public class RemoveReportJobDateNonNullConstraints extends SimpleUpgrader {

  /**
   * Only report_job constraints are rebuilt; no columns change.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("report_job");
  }

}
