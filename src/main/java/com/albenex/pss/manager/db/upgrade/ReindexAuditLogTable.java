/*
 * Lists audit_log as the only table to be reindexed, with no data or structural changes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class ReindexAuditLogTable extends AbstractUpgrader {
  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables( "audit_log" );
  }
}
