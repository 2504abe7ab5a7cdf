/*
 * Schema upgrade step that drops two_factor_authentication_enabled from pss_user. The column
 * mapping returns null for that column and defers all others to the superclass, and pss_user is
 * the one table declared restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the two-factor authentication enabled flag from PSS user.
 * 
 */
public class RemoveTFAEnabledFromPssUser extends SimpleUpgrader {

  public RemoveTFAEnabledFromPssUser() {
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "pss_user", "two_factor_authentication_enabled")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("pss_user");
  }

}
