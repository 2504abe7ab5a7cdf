/*
 * Derives each video file's display aspect ratio and ticks per frame from its video_std code, then
 * drops video_std and audio_std. The values are computed into a temporary table before the schema
 * change and copied into the new columns afterward.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;
import java.util.stream.Collectors;

/**
 * Replaces the video standard of each file with its picture aspect ratio and frame duration.
 */
public class ReplaceVideoStdWithDarAndFps extends SimpleUpgrader {

  /**
   * The new dar and ticks_per_frame columns default to 0. That value stays for rows the temporary
   * table skips: deleted files and files with video_std 0 or less.
   */
  public ReplaceVideoStdWithDarAndFps() {
    super(
        new DefaultValueSet.DefaultValueEntry("video_file", "dar", 0L),
        new DefaultValueSet.DefaultValueEntry("video_file", "ticks_per_frame", 0L));
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "video_file", "video_std"))
      return null;
    if (column.namesMatch(table, "video_file", "audio_std"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    // dar is 4:3 for PAL or NTSC and 0 otherwise. tpf groups standards by their shared
    // mpegTicksPerFrame. If standards a and b share t and c has u, the text is case when video_std
    // in (a,b) then t when video_std in (c) then u else 0 end.
    sql.addExecute(
        D.selectIntoTemporaryTable(
            "dar_and_fps",
            "id, " +
                "case   when video_std in (" + VideoStd.PAL.value + "," + VideoStd.NTSC.value + ")   then " + VideoDar.FOUR_BY_THREE.toPacked() + "  else 0 end as dar, " +
                "case " +
                VideoStd.getAll()
                    .stream()
                    .mapToInt(s -> s.mpegTicksPerFrame)
                    .distinct()
                    .mapToObj(tpf -> " when video_std in (" + VideoStd.getAll().stream().filter(s -> s.mpegTicksPerFrame == tpf).map(s -> "" + s.value).collect(Collectors.joining(",")) + ") then " + tpf)
                    .collect(Collectors.joining(" ")) +
                " else 0 end as tpf")
            + " from video_file where video_std > 0 and deletion_time_stamp is null");

    // Stats for the temporary table are updated before the base operations run.
    sql.addExecute(D.updateTempTableStats("dar_and_fps"));

    super.doPreUpgradeOperations(sql);
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    String tmpTable = D.tmpTable("dar_and_fps");
    // The rows are joined on id. Files absent from the temporary table keep their column defaults.
    sql.addExecute(
        "update video_file set " +
            "dar = x.dar, " +
            "ticks_per_frame = x.tpf " +
            "from " + tmpTable + " x " +
            "where video_file.id = x.id");

    // The temporary table is dropped only after its values are copied.
    sql.addExecute("drop table " + tmpTable);

    super.doPostUpgradeOperations(sql);
  }

}
