/*
 * Adds creation_time to both incident_share and video_file_share, each defaulting to the SQL date
 * literal '2000-01-01' written with its single quotes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSharingDetailsCreationTime extends SimpleUpgrader {

	public AddSharingDetailsCreationTime() {
		super(
			new DefaultValueSet.DefaultValueEntry( "incident_share", "creation_time", "'2000-01-01'" ),
			new DefaultValueSet.DefaultValueEntry( "video_file_share", "creation_time", "'2000-01-01'" )
		);
	}
}
