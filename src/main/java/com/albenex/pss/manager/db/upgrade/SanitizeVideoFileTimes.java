/*
 * Recomputes duration and end_time_stamp for every video file that has a start_time_stamp,
 * treating the time values as ticks of 1/90000 second.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class SanitizeVideoFileTimes extends SimpleUpgrader {

    public SanitizeVideoFileTimes() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags",
                "sanitized_video_file_times", true));
    }
    
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        super.doPostUpgradeOperations(sql);
        
        // Both assignments read the row's values from before the update, so the end_time_stamp
        // branch tests the old duration. For example, min_cts 0 and next_cts 450000 give a
        // duration of 450000 and an end of start plus 5 seconds. If next_cts is null or not above
        // min_cts, duration is kept, and end_time_stamp is derived from it only when it is
        // positive.
        sql.addExecute("update video_file set "
                + "duration = case "
                + "  when next_cts > min_cts then next_cts - min_cts "
                + "  else duration end, "
                + "end_time_stamp = case "
                + "  when next_cts > min_cts then start_time_stamp + ((next_cts-min_cts) / 90000.0 * interval '1 second') "
                + "  when duration > 0 then start_time_stamp + (duration / 90000.0 * interval '1 second') else end_time_stamp end "
                + "where start_time_stamp is not null");
    }
}
