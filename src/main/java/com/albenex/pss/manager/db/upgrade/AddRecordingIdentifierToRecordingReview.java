/*
 * Adds a recording_identifier column to recording_review with a null default, and lists
 * recording_review among the reindexed tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRecordingIdentifierToRecordingReview extends SimpleUpgrader
{
	public AddRecordingIdentifierToRecordingReview()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("recording_review", "recording_identifier", null));
	}
	
	@Override
	public String[] getNamesOfReindexedTables()
	{
		return namesOfReindexedTables("recording_review");
	}
}
