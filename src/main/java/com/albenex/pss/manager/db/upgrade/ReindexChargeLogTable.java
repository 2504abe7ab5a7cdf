/*
 * A simple upgrader with no default values that lists charge_log as its one reindexed table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class ReindexChargeLogTable  extends SimpleUpgrader {
  public ReindexChargeLogTable() {
    super();
  }
  
  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables( "charge_log" );
  }
}
