/*
 * Adds webstream_format to three tables: vds_video and settings both get a default of 1, while the
 * export_job entry carries null instead of a number.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddWebstreamFormat extends SimpleUpgrader
	{
	public AddWebstreamFormat()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("vds_video",   "webstream_format", 1L),
				new DefaultValueSet.DefaultValueEntry("settings",    "webstream_format", 1L),
				new DefaultValueSet.DefaultValueEntry("export_job",  "webstream_format", null)
				);
		}
	}
