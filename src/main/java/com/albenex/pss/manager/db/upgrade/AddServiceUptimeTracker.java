/*
 * Declares service_uptime_record as an added object; it extends AbstractUpgrader directly and
 * supplies no column defaults.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddServiceUptimeTracker extends AbstractUpgrader
{
	@Override
	public String[] getNamesOfAddedObjects()
	{
		return namesOfAddedObjects( "service_uptime_record" );
	}
}
