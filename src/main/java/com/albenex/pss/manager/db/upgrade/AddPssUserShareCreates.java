/*
 * Adds two objects, user_create_video_shares_for and user_create_incident_shares_for; the
 * constructor supplies no default-value entries to the base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPssUserShareCreates extends SimpleUpgrader
{

	public AddPssUserShareCreates()
	{
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects(
			"user_create_video_shares_for",
			"user_create_incident_shares_for"
		);
	}
}
