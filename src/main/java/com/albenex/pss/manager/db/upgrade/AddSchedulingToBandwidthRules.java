/*
 * Adds a scheduling column to vds_site_bandwidth_rule, using D.boolValue(true) as its default
 * entry value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSchedulingToBandwidthRules extends SimpleUpgrader
{
	public AddSchedulingToBandwidthRules()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("vds_site_bandwidth_rule", "scheduling", D.boolValue(true)));
	}
}
