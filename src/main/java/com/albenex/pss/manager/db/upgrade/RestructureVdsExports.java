/*
 * Drops the task, task_step, vds_site_audit_entry and vds_site_log_upload tables and adds
 * vds_site_export. export_job is rebuilt without its external_task_step_name column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RestructureVdsExports extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("task", "task_step", "vds_site_audit_entry", "vds_site_log_upload");
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("vds_site_export");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("export_job");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Returning null keeps this column out of the rebuilt export_job; other columns are passed to
    // the base class.
    if (column.namesMatch(table, "export_job", "external_task_step_name"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

}
