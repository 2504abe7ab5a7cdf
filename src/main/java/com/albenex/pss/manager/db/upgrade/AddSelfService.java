/*
 * Adds self_service_profile as an added object, plus user_id on temporary_access_url and
 * self_service_settings on settings, both with null reference defaults, and names
 * temporary_access_url as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSelfService extends SimpleUpgrader
{
	public AddSelfService()
	{
		super(
				new DefaultValueSet.DefaultValueEntry( "temporary_access_url", "user_id", null ),
				new DefaultValueSet.DefaultValueEntry( "settings", "self_service_settings", null ) 
			); 
	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects( "self_service_profile" );
	}

	@Override
	public String[] getNamesOfReconstrainedTables()
	{
		return namesOfReconstrainedTables( "temporary_access_url" );
	}	
}
