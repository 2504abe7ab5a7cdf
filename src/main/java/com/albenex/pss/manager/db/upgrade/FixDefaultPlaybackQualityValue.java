package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.mediaserver.PlayQuality;

import java.sql.SQLException;

//Shifts default_playback_quality values between INVALID and LOWEST up by one position,
//undoing an earlier shift of these values.
public class FixDefaultPlaybackQualityValue extends AbstractUpgrader {

	@Override
	public void doPostUpgradeOperations( Sql sql )throws SQLException{
		super.doPostUpgradeOperations( sql );
		// Only values strictly between INVALID and LOWEST move, so those two end values are never
		// changed.
		sql.addExecute( "" +
				"update settings " +
				"set default_playback_quality = default_playback_quality + 1 " +
				"where " +
				"default_playback_quality > " + PlayQuality.INVALID.ordinal() + " and " +
				"default_playback_quality < " + PlayQuality.LOWEST.ordinal()
		);
	}
}
