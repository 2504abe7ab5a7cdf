/*
 * Schema upgrade step that drops pss_user.predefined and then adjusts the recorderadmin account.
 * The column mapping returns null for predefined. After restructuring, the post-upgrade hook
 * queues two updates for that username ahead of the superclass's post-upgrade statements.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/**
 * Removes the predefined column from PSS user.
 * 
 */
public class RemovePredefinedFromPssUser extends SimpleUpgrader {

  public RemovePredefinedFromPssUser() {
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "pss_user", "predefined")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("pss_user");
  }
  
  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Force a password change for recorderadmin, and mark it deleted if it was disabled
    sql.addExecute( "update pss_user set temporary_password = " + D._true() + " where username = 'recorderadmin'" );
    // The state column holds PssUserState ordinals, so the values written here follow that enum's
    // declaration order. A recorderadmin row in any state other than DISABLED keeps its state.
    sql.addExecute( 
        "update pss_user set state = " + PssUserOrGroup.PssUserState.DELETED.ordinal() + " where username = 'recorderadmin' and state = " + PssUserOrGroup.PssUserState.DISABLED.ordinal() );
    super.doPostUpgradeOperations(sql);
  }

}
