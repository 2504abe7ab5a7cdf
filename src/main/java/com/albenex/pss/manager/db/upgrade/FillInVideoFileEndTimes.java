/*
 * Adds an installation flag defaulting to true and, after the schema upgrade, derives missing
 * video_file end times from the start time plus the duration.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/**
 * This upgrader changes null end times of video files to be start time + duration.
 */
public class FillInVideoFileEndTimes extends SimpleUpgrader{

	public FillInVideoFileEndTimes(){
		super( new DefaultValueSet.DefaultValueEntry( "installation_flags", "filled_in_video_file_end_times", true ) );
	}

	@Override
	public void doPostUpgradeOperations( Sql sql ) throws SQLException{
		super.doPostUpgradeOperations( sql );
		// Duration is divided by 90 to get milliseconds: a duration of 90000 gives 1000 ms, so the
		// end is one second after the start. Rows that already have an end time, or that lack a
		// start or duration, are left alone.
		sql.addExecute(
				"update video_file set end_time_stamp = start_time_stamp + ((duration/90) * interval '1 millisecond') where "+
				"  start_time_stamp is not null and "+
				"  duration is not null and "+
				"  end_time_stamp is null"
		);
	}
}
