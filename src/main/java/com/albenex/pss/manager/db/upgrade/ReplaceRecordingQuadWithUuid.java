/*
 * Converts video_file.recording_identifier into a uuid built from four integer identifiers. The
 * three other identifier columns are dropped in the rebuild, and video_file is both restructured
 * and reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class ReplaceRecordingQuadWithUuid extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "video_file", "recorder_identifier"))
      return null;
    if (column.namesMatch(table, "video_file", "field_trip_identifier"))
      return null;
    if (column.namesMatch(table, "video_file", "basestation_identifier"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public AlteredColumnType getAlteredColumnType(Table table, Column column) {
    // Each of the four ids becomes 8 hex digits, and together they form 32 hex digits cast to
    // uuid. For example, basestation 1, recorder 2, field trip 3 and recording 4 give
    // 00000001000000020000000300000004, which is 00000001-0000-0002-0000-000300000004. If
    // basestation, recorder or field trip is 0, the result is null; recording_identifier itself is
    // not checked.
    if (column.namesMatch(table, "video_file", "recording_identifier"))
      return new AlteredColumnType(
          table, column,
          Types.OTHER,
          "uuid",
          "using " +
              "case " +
              "   when basestation_identifier <> 0 and recorder_identifier <> 0 and field_trip_identifier <> 0 " +
              "then " +
              "     cast( lpad(to_hex(basestation_identifier),8, '0') || " +
              "           lpad(to_hex(recorder_identifier),8, '0') || " +
              "           lpad(to_hex(field_trip_identifier),8, '0') || " +
              "           lpad(to_hex(recording_identifier),8, '0') as uuid) " +
              "   else null end");
    return super.getAlteredColumnType(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("video_file");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("video_file");
  }

}
