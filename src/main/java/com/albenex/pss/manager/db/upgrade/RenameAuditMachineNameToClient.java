/*
 * Renames the machine_name column of audit_log to client. audit_log is listed as restructured so
 * that its columns reach the rename hook; other columns are passed to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameAuditMachineNameToClient extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "audit_log", "machine_name"))
      return "client";
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("audit_log");
  }

}
