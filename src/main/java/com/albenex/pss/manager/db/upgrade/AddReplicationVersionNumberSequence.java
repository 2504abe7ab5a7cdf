/*
 * Declares replicate_version_sequence as the one object this upgrader adds, using the
 * namesOfAddedObjects helper from AbstractUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddReplicationVersionNumberSequence extends AbstractUpgrader
{

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects("replicate_version_sequence");
	}
}
