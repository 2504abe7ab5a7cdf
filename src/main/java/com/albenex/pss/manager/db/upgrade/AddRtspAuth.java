/*
 * Adds rtsp_server_user and rtsp_server_pass to settings, each passed with a Java null reference
 * as its default value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspAuth extends SimpleUpgrader
{
	public AddRtspAuth()
	{
		super( new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_server_user", null ), new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_server_pass", null ) ); 
	}
}
