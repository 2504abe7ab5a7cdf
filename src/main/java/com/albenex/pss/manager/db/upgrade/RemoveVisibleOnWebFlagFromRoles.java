/*
 * Drops the visible_on_website column from pss_group. The table is marked as restructured, and the
 * rename hook returns null for that column while deferring all others to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveVisibleOnWebFlagFromRoles extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables(
        "pss_group");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "pss_group", "visible_on_website"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

}
