/*
 * Registers transcript, transcript_job and transcript_segment as objects that this upgrader adds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTranscriptions extends SimpleUpgrader
{
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("transcript", "transcript_job", "transcript_segment");
	}
}
