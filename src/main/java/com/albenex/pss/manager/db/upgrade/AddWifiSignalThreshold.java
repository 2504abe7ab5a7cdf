/*
 * Adds three signal threshold columns to both wifi_profile_network and pss_user_wifi_networks,
 * giving the two tables identical defaults: disabled, a percent converted from -80 dBm, and 8
 * seconds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.util.ConversionUtil;

public class AddWifiSignalThreshold extends SimpleUpgrader
	{
	/**
	 * The percent default is computed by ConversionUtil.signalThresholdDbmToPercent(-80) once for
	 * each table's entry when this upgrader is built; changing the dBm figure means editing both
	 * entries to keep the tables alike.
	 */
	public AddWifiSignalThreshold()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "signal_threshold_enabled", false),
				new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "signal_threshold_percent", ConversionUtil.signalThresholdDbmToPercent(-80)),
				new DefaultValueSet.DefaultValueEntry("wifi_profile_network", "signal_threshold_time_s", 8L),
				new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "signal_threshold_enabled", false),
				new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "signal_threshold_percent", ConversionUtil.signalThresholdDbmToPercent(-80)),
				new DefaultValueSet.DefaultValueEntry("pss_user_wifi_networks", "signal_threshold_time_s", 8L)
				);
		}
	}
