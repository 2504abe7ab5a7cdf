/*
 * Replaces the three group tables with pss_role, pss_role_device_profile and pss_user_roles, and
 * rebuilds api_key with pss_group_id renamed to pss_role_id. The pre-upgrade step and the
 * post-upgrade step share the three temporary tables troles, troleprofiles and tugroups by name.
 * The pre step must run while the old tables exist, and the post step must run after the new
 * tables are created.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

// Moves groups and their links into the new role tables by way of temporary tables.
public class RenamePssGroupToPssRole extends AbstractUpgrader {

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    // Only these columns are saved. In the insert below, add_new_users_to_this_group and
    // group_type feed add_new_users_to_this_role and role_type.
    sql.addExecute(D.selectIntoTemporaryTable("troles", "id, version, " +
        "add_new_users_to_this_group, central_role_id, creation_date, " +
        "description, group_type, last_state_change_date, name, " +
        "requires_alternate_password, state, two_factor_authentication_type") +
        " from pss_group");
    sql.addExecute(D.selectIntoTemporaryTable("troleprofiles", "pss_group_id, device_profile_id") +
        " from pss_group_device_profile");
    sql.addExecute(D.selectIntoTemporaryTable("tugroups", "pss_user_id, pss_group_id") +
        " from pss_group_pss_user");
    // The copies are added before the base operations, so they read pss_group before it is
    // removed.
    super.doPreUpgradeOperations(sql);
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Columns are paired by position, not by name. requires_escalation has no source column and is
    // set to false for every migrated role. Because id is copied, each role keeps its old group
    // id.
    sql.addExecute("insert into pss_role (id, version, add_new_users_to_this_role, central_role_id, " +
        "creation_date, description, last_state_change_date, name, " +
        "requires_alternate_password, role_type, state, two_factor_authentication_type, requires_escalation) " +
        "select id, version, add_new_users_to_this_group, central_role_id, " +
        "creation_date, description, last_state_change_date, name, " +
        "requires_alternate_password, group_type, state, two_factor_authentication_type, " + D._false() + " " +
        "from " + D.tmpTable("troles"));
    // Each temporary table is dropped right after its rows are inserted.
    sql.addExecute("drop table " + D.tmpTable("troles"));
    // pss_group_id values go straight into pss_role_id. This is valid only because the roles above
    // reuse the group ids.
    sql.addExecute("insert into pss_role_device_profile (pss_role_id, device_profile_id) " +
        "select pss_group_id, device_profile_id from " + D.tmpTable("troleprofiles"));
    sql.addExecute("drop table " + D.tmpTable("troleprofiles"));
    sql.addExecute("insert into pss_user_roles (pss_user_id, pss_role_id) " +
        "select pss_user_id, pss_group_id from " + D.tmpTable("tugroups"));
    sql.addExecute("drop table " + D.tmpTable("tugroups"));
    // The base-class post operations are added after the data moves.
    super.doPostUpgradeOperations(sql);
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("pss_role", "pss_role_device_profile", "pss_user_roles");
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("pss_group", "pss_group_device_profile", "pss_group_pss_user");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("api_key");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    // user_supervised_user is only reconstrained; none of its columns are renamed or dropped here.
    return namesOfReconstrainedTables("api_key", "user_supervised_user");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Returning a name keeps the link column's data under pss_role_id. That matches the ids
    // preserved in pss_role.
    if (column.namesMatch(table, "api_key", "pss_group_id"))
      return "pss_role_id";
    return super.getRenamedColumnName(table, column);
  }

}
