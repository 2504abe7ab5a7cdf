/*
 * Drops the playback_watermark_signature column from audit_log. The table is marked as
 * restructured, and the rename hook returns null for that column; other columns go to the base
 * class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveWatermarkSignatureToAuditLog extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "audit_log", "playback_watermark_signature"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("audit_log");
  }

}
