/*
 * Adds an idx column with default 0 to incident_video_clip and then fills in each clip's position
 * within its incident.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddIncidentClipOrdering extends SimpleUpgrader {

    public AddIncidentClipOrdering() {
        super(new DefaultValueEntry("incident_video_clip", "idx", 0L));
    }

    // number the existing clips within each incident
    @Override
    public void doPostUpgradeOperations(Sql theSqlHelper) throws SQLException {
        // The superclass step runs before the numbering update. row_number() minus 1 gives
        // positions from 0, ordered by deletion_time_stamp descending, then start time, then
        // device. For example, three clips in one incident get 0, 1 and 2, and only the last two
        // are written, because rows computed as 0 keep the default.
        super.doPostUpgradeOperations(theSqlHelper);
        theSqlHelper.addExecute("update incident_video_clip set idx = x.newidx from (   select id,   (row_number() over (partition by incident_id order by deletion_time_stamp desc, start_time_stamp asc, device_id asc) - 1) as newidx   from incident_video_clip ) x where incident_video_clip.id = x.id and x.newidx > 0 ");
    }

}
