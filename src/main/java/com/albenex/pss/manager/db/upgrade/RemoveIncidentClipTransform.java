/*
 * Schema upgrade step that folds incident_video_clip.transform into the JSON text of
 * annotation_config and then drops transform. The merge is queued before the superclass's
 * pre-upgrade work, while the column still exists. After that, the column mapping returns null for
 * transform.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/**
 * Removes the old transform column, after merging it into the
 * annotation_config field.
 * 
 */
public class RemoveIncidentClipTransform extends AbstractUpgrader {
  
  /**
   * Merge transform and annotation config first
   */
  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    // Example: transform 90 with '{"color":"red"}' gives '{"transform":90,"color":"red"}', because
    // the substring from position 2 drops the opening brace. A value such as '{}' that does not
    // start with '{"' becomes '{"transform":90}'. Rows with transform 0, or that already hold a
    // transform key, are skipped.
    sql.addExecute(
        "update incident_video_clip set " +
        "annotation_config =  concat(" +
        "    '{\"transform\":'," +
        "    cast(transform as " + D.string() + ")," +
        "     case " +
        "      when annotation_config like '{\"%}' then " +
        "        concat(',', substring( annotation_config, 2, " + D.strLen("annotation_config") + " - 1 )) " +
        "    else " +
        "      '}' " +
        "    end  " +
        " ) where transform <> 0 and annotation_config not like '{%\"transform\":%}'"
        );
    super.doPreUpgradeOperations(sql);
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "incident_video_clip", "transform")) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return super.namesOfRestructuredTables("incident_video_clip");
  }

}
