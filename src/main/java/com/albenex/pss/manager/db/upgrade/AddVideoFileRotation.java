/*
 * Gives video_file, incident_video_clip and export_job_segment a transform column with a default
 * of 0, and moves video_file's frame size columns to an integer type.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddVideoFileRotation extends SimpleUpgrader
	{
	public AddVideoFileRotation()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("video_file",         "transform", 0L),
				new DefaultValueSet.DefaultValueEntry("incident_video_clip","transform", 0L),
				new DefaultValueSet.DefaultValueEntry("export_job_segment", "transform", 0L)
				);
		}

	/**
	 * Only frame_width and frame_height of video_file get AlteredColumnType.Int; any other column,
	 * in any table, defers to the inherited choice.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "video_file", "frame_width" ) ||
		       col.namesMatch(newTable, "video_file", "frame_height")
				?	new AlteredColumnType.Int(newTable, col)
				:	super.getAlteredColumnType(newTable, col);
		}
	}
