/*
 * Adds the incident_video_clip_file table and, once it exists, fills it with the video files that
 * cover each existing incident video clip.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddIncidentVideoClipFile extends AbstractUpgrader {
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects("incident_video_clip_file");
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Links each clip and incident that both lack a deletion time stamp to every undeleted video
    // file with content from the same device, on an undeleted file space, whose time range
    // overlaps the clip. idx numbers a clip's files from 0 in start-time order, e.g. starts 100,
    // 200, 300 give 0, 1, 2.
    sql.addExecute("insert into incident_video_clip_file ( video_file_id, idx, incident_video_clip_id ) " +
                   "select vf.id as video_file_id, " +
                   "( row_number() over ( partition by ivc.id order by vf.start_time_stamp asc ) - 1 ) as idx, " +
                   "ivc.id as incident_video_clip_id " +
                   "from incident i " +
                   "inner join incident_video_clip ivc " +
                   "on i.id = ivc.incident_id " +
                   "and i.deletion_time_stamp is null " +
                   "and ivc.deletion_time_stamp is null " +
                   "inner join video_file vf " +
                   "on ivc.device_id = vf.device_id " +
                   "and ivc.start_time_stamp <= vf.end_time_stamp " +
                   "and ivc.end_time_stamp >= vf.start_time_stamp " +
                   "and vf.content_found = true " +
                   "and vf.deletion_time_stamp is null " +
                   "inner join file_space fs " +
                   "on vf.file_space_id = fs.id " +
                   "and fs.deletion_time_stamp is null");
    super.doPostUpgradeOperations(sql);
  }
}
