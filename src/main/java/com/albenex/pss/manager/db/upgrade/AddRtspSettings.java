/*
 * Adds rtsp_server_enabled to settings defaulting to false, and reports rtsp_outputs as a newly
 * added object through getNamesOfAddedObjects.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspSettings extends SimpleUpgrader
{
	public AddRtspSettings()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_server_enabled", false ) ); 
	}

	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects( "rtsp_outputs" );
	}	
}
