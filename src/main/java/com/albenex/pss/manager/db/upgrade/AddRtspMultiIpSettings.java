/*
 * Declares rtsp_output_ips as an added object; the empty constructor supplies no column defaults.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRtspMultiIpSettings extends SimpleUpgrader {

	public AddRtspMultiIpSettings() {
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects( "rtsp_output_ips" );
	}
}
