package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

/**
 * Removes the unique short ID constraint from the device table.
 * 
 */
public class RemoveUniqueShortIdConstraint extends AbstractUpgrader {

  public RemoveUniqueShortIdConstraint() {
  }

  /**
   * Only device constraints are rebuilt; no columns are dropped.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("device");
  }

}
