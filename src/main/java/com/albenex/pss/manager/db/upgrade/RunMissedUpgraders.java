/*
 * Runs three catch-up data fixes after the superclass post-upgrade work; the constructor passes an
 * installation_flags entry for missed_upgraders_run. The fixes copy missing trip random ids, fill
 * a null video_file end_time_stamp as start plus duration/90 milliseconds (900000 gives 10
 * seconds), and rescale small recorder pre-start values.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class RunMissedUpgraders extends SimpleUpgrader {

    public RunMissedUpgraders() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "missed_upgraders_run", true));
    }
    
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        
        // A trip whose random_id is null never passes the not-in test. The not-in test also skips
        // ids already copied, so a rerun adds nothing.
        sql.addExecute("insert into device_field_trip_random_id ( id, version, random_id ) "
            + "select "
            + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + " as id, 0 as version, random_id from device_field_trip t where t.random_id not in ( "
            + "   select random_id from device_field_trip_random_id )");
        
        // update end_time_stamp on video files
        sql.addExecute("update video_file set end_time_stamp = start_time_stamp + ((duration/90) * interval '1 millisecond') "
                + "where "
                + "  start_time_stamp is not null and "
                + "  duration is not null and "
                + "  end_time_stamp is null");
        
        // Values 1 to 4 are multiplied by 60, so 3 becomes 180. Every result is at least 60, so a
        // rerun leaves it alone.
        sql.addExecute("update recorder_profile set pre_start_seconds = pre_start_seconds * 60 where pre_start_seconds > 0 and pre_start_seconds < 5");
    }
}
