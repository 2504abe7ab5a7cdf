/*
 * Adds rtsp_auth_mode to settings, defaulting to the ordinal of Settings.RtspAuthMode.NONE, and in
 * the same upgrade a have_setup_rtsp_auth_mode installation flag defaulting to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspAuthMode extends SimpleUpgrader
{
	public AddRtspAuthMode()
	{
		super( 
			new DefaultValueSet.DefaultValueEntry( "settings", "rtsp_auth_mode", Settings.RtspAuthMode.NONE.ordinal() ),
            new DefaultValueSet.DefaultValueEntry( "installation_flags", "have_setup_rtsp_auth_mode", false ) 
		); 
	}
}
