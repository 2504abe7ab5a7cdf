/*
 * Strips the video vault from the schema in three steps. First, the three vds_video tables are
 * dropped. Second, seven tables are rebuilt without the columns listed in getRenamedColumnName.
 * Third, after the upgrade, file spaces of the vault category are deleted and the vds_mode setting
 * is shifted down.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RemoveVideoVault extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects(
        "vds_video",
        "vds_video_segment",
        "vds_video_pss_user");
  }

  /**
   * Both tables are also in the restructured list below, and each loses a column in the rename
   * hook: video_id and vds_site_account respectively.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables(
        "pss_user",
        "vds_site_export");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables(
        "vds_site_export",
        "pss_user",
        "export_job",
        "settings",
        "vds_site_group",
        "vds_site_account",
        "audit_log");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Each match returns null, so that column is not carried over. The pairs cover every table in
    // the restructured list.
    if (column.namesMatch(table, "vds_site_export", "video_id"))
      return null;
    if (column.namesMatch(table, "pss_user", "scope"))
      return null;

    if (column.namesMatch(table, "pss_user", "vds_site_account"))
      return null;
    if (column.namesMatch(table, "export_job", "webstream_format"))
      return null;
    if (column.namesMatch(table, "export_job", "allow_anonymous_access"))
      return null;
    if (column.namesMatch(table, "settings", "webstream_format"))
      return null;
    if (column.namesMatch(table, "vds_site_group", "web_logo_path"))
      return null;
    if (column.namesMatch(table, "vds_site_group", "web_logo"))
      return null;
    if (column.namesMatch(table, "vds_site_group", "storage_space"))
      return null;

    if (column.namesMatch(table, "vds_site_account", "web_logo_path"))
      return null;
    if (column.namesMatch(table, "vds_site_account", "web_logo"))
      return null;
    if (column.namesMatch(table, "vds_site_account", "storage_space"))
      return null;

    if (column.namesMatch(table, "audit_log", "affected_vds_video_signature"))
      return null;

    return super.getRenamedColumnName(table, column);
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // The base-class operations are added before the cleanup statements below.
    super.doPostUpgradeOperations(sql);
    // Dumps the rows before the delete on the next line removes them. The category is compared
    // with the enum ordinal, so reordering FileSpaceCategory would change which rows match.
    sql.addDebugDump("select * from file_space where category = " + Filesystem.FileSpaceCategory.XXX_VDS.ordinal());
    sql.addExecute("delete from file_space where category = " + Filesystem.FileSpaceCategory.XXX_VDS.ordinal());
    // Shifts vds_mode down by one, clamped at zero: 2 becomes 1, 1 becomes 0, and 0 stays 0
    // instead of becoming -1.
    sql.addExecute("update settings set vds_mode = greatest(0, vds_mode - 1)");
  }

}
