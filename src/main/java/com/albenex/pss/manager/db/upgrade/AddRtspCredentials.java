/*
 * Adds rtsp_credentials to device_field_trip with a null reference as its default, via a single
 * DefaultValueEntry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspCredentials extends SimpleUpgrader
{
	public AddRtspCredentials()
	{
		super( new DefaultValueSet.DefaultValueEntry( "device_field_trip", "rtsp_credentials", null ) ); 
	}
}
