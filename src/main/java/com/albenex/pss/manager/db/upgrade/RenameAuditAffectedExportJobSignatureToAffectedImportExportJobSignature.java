/*
 * Renames audit_log.affected_export_job_signature to affected_import_export_job_signature.
 * audit_log is listed as restructured, and the hook returns the new name as a string rather than
 * null, which keeps the column under its new name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameAuditAffectedExportJobSignatureToAffectedImportExportJobSignature extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "audit_log", "affected_export_job_signature"))
      return "affected_import_export_job_signature";
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("audit_log");
  }

}
