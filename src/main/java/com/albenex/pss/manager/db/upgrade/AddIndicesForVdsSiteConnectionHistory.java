/*
 * Marks vds_site_connection_history for reindexing, restructuring and reconstraining in one
 * upgrade, with one column renamed during the restructure.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class AddIndicesForVdsSiteConnectionHistory extends AbstractUpgrader {

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("vds_site_connection_history");
  }

  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("vds_site_connection_history");
  }

  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("vds_site_connection_history");
  }

  public String getRenamedColumnName(Table t, Column c) {
    // The old vds_site_account column maps to vds_site_account_id; every other column falls back
    // to the superclass mapping.
    if (c.namesMatch(t, "vds_site_connection_history", "vds_site_account")) return "vds_site_account_id";
    return super.getRenamedColumnName(t, c);
  }
}
